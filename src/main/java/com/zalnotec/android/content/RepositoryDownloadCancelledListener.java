/*
 * Registered on a repository to hear that a file's download was cancelled.
 */
package com.zalnotec.android.content;

public interface RepositoryDownloadCancelledListener
{
    void onRepositoryDownloadCancelled(Long rootId, Long contentId, String fileName);
}
