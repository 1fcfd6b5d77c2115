/*
 * Registered on a repository to hear that a file's download has progressed.
 */
package com.zalnotec.android.content;

public interface RepositoryFileDownloadProgressedListener
{
    void onRepositoryFileDownloadProgressed(Long rootId, Long contentId, String fileName);
}
