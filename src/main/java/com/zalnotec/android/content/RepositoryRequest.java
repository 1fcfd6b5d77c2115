/*
 * Mutable record of one file transfer, identified by root id, content id and file name, the same
 * three values the repository listeners receive. The total size is fixed at creation; the
 * downloaded size is updated as the transfer goes on.
 */
package com.zalnotec.android.content;

/**
 * One file that a repository downloads, or has buffered or been asked to cancel.
 */
public class RepositoryRequest
{
    private Long rootId;
    private Long contentId;
    private String fileName;
    private Long totalSize;
    /**
     * Zero until progress is set.
     */
    private Double downloadedSize = 0d;
    
    public RepositoryRequest(Long rootId, Long contentId, String fileName, Double totalSize)
    {
        this.rootId = rootId;
        this.contentId = contentId;
        this.fileName = fileName;
        // The Double is truncated toward zero, so 1536.9 becomes 1536; a null size stays null.
        this.totalSize = totalSize == null ? null : totalSize.longValue();
    }
    
    public Long getRootId()
    {
        return rootId;
    }
    
    public Long getContentId()
    {
        return contentId;
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    public Long getTotalSize()
    {
        return totalSize;
    }
    
    public Double getDownloadedSize()
    {
        return downloadedSize;
    }
    
    public void setDownloadedSize(Double downloadedSize)
    {
        this.downloadedSize = downloadedSize;
    }
}
