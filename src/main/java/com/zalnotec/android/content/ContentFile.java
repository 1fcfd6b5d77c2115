/*
 * Immutable record of one row of the ContentFile table. ContentItem.getFileSizeString sums length
 * as bytes, and the name is what the repositories resolve to a file.
 */
package com.zalnotec.android.content;

/**
 * One file of a content item; type is, for example, "Small Image" for its artwork.
 */
public class ContentFile
{
    /**
     * Id of the content item this file belongs to.
     */
    private Long contentId;
    private String name;
    private String type;
    private Long length;
    
    public ContentFile(Long contentId, String name, String type, Long length)
    {
        this.contentId = contentId;
        this.name = name;
        this.type = type;
        this.length = length;
    }
    
    public Long getContentId()
    {
        return contentId;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getType()
    {
        return type;
    }
    
    public Long getLength()
    {
        return length;
    }
}
