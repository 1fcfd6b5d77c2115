/*
 * Registered on a repository to hear of a finished download and its path.
 */
package com.zalnotec.android.content;

public interface RepositoryFileDownloadedListener
{
    void onRepositoryFileDownloaded(Long rootId, Long contentId, String fileName, String filePath);
}
