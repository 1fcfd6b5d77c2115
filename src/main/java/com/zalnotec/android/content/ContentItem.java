/*
 * Holds one content row with its files and, once set, its children, and derives the strings a row
 * shows. Children start unloaded (null) and are filled only by setChildren. getDownloadableFiles
 * and getFileSizeString then include them, while everything else reads this item alone. Files of
 * type "Small Image" count as artwork and are left out of downloads and sizes.
 */
package com.zalnotec.android.content;

import java.util.ArrayList;

/**
 * A piece of content (an album, a track, a video, a book). Top-level items have no root content
 * id; the children of an item are the items whose root content id is its content id.
 */
public class ContentItem
{
    private Long contentId;
    private Long rootContentId;
    private String name;
    private String author;
    private String store;
    private String contentType;
    /**
     * Split as seconds by getDurationString.
     */
    private Long duration;
    private ContentFile[] files;
    /**
     * Null until setChildren is called; an empty array means loaded but childless.
     */
    private ContentItem[] children;
    
    public ContentItem(Long contentId, Long rootContentId, String name, String author, String store,
        String contentType, Long duration, ContentFile[] files)
    {
        this.contentId = contentId;
        this.rootContentId = rootContentId;
        this.name = name;
        this.author = author;
        this.store = store;
        this.contentType = contentType;
        this.duration = duration;
        this.files = files;
    }
    
    public Long getContentId()
    {
        return contentId;
    }
    
    public Long getRootContentId()
    {
        return rootContentId;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getAuthor()
    {
        return author;
    }
    
    public String getStore()
    {
        return store;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    /**
     * Every file but the artwork, with those of the loaded children when includeChildren is true.
     */
    public ContentFile[] getDownloadableFiles(Boolean includeChildren)
    {
        ArrayList<ContentFile> downloadableFiles = new ArrayList<ContentFile>();
        for (ContentFile file : files)
        {
            if (!file.getType().equals("Small Image"))
            {
                downloadableFiles.add(file);
            }
        }
        if (includeChildren && children != null)
        {
            for (ContentItem child : children)
            {
                // Each child adds only its own files, so grandchildren are never included.
                for (ContentFile file : child.getDownloadableFiles(false))
                {
                    downloadableFiles.add(file);
                }
            }
        }
        return downloadableFiles.toArray(new ContentFile[downloadableFiles.size()]);
    }
    
    /**
     * Returns the name of the first file of exactly that type, or null when none matches; "Small
     * Image", for example, gives the artwork.
     */
    public String getFileName(String type)
    {
        for (ContentFile file : files)
        {
            if (file.getType().equals(type))
            {
                return file.getName();
            }
        }
        return null;
    }
    
    public String getFileSizeString()
    {
        long length = 0;
        for (ContentFile file : getDownloadableFiles(true))
        {
            length += file.getLength();
        }
        // Example: one 8388608-byte file gives 8388608 / 1048576 = "8.0 MB". The decimal mark
        // follows the default locale.
        return String.format("%.1f MB", length / (1024d * 1024d));
    }
    
    public String getDurationString()
    {
        // Example: 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05". 300
        // gives "5:00", since hours are left out when zero.
        long hours = duration / 3600;
        long minutes = duration / 60 % 60;
        long seconds = duration % 60;
        if (hours > 0)
        {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
    
    public Boolean hasLoadedChildren()
    {
        return children != null;
    }
    
    public void setChildren(ContentItem[] children)
    {
        this.children = children;
    }
    
    public Boolean hasChildren()
    {
        // After setChildren with an empty array, hasLoadedChildren is true but this is false.
        return getChildCount() > 0;
    }
    
    public ContentItem[] getChildren()
    {
        return children;
    }
    
    public Integer getChildCount()
    {
        return children == null ? 0 : children.length;
    }
    
    /**
     * Compares ids by value, and gives false while children are unloaded.
     */
    public Boolean isChild(Long contentId)
    {
        if (children != null)
        {
            for (ContentItem child : children)
            {
                if (child.getContentId().equals(contentId))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
