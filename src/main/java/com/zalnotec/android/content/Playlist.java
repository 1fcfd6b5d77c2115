/*
 * An ordered list of content items with lookup by content id, so two ContentItem objects read
 * separately for the same id count as the same entry.
 */
package com.zalnotec.android.content;

import java.util.ArrayList;

/**
 * Ordered content items; items match by content id.
 */
public class Playlist
{
    private ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    
    public void addItem(ContentItem contentItem)
    {
        // Duplicates are allowed; indexOf and removeItem then see only the first.
        items.add(contentItem);
    }
    
    public void removeItem(ContentItem contentItem)
    {
        int index = indexOf(contentItem);
        if (index >= 0)
        {
            items.remove(index);
        }
    }
    
    public Boolean isInPlaylist(ContentItem contentItem)
    {
        return indexOf(contentItem) >= 0;
    }
    
    /**
     * Returns -1 when the item is absent, which isInPlaylist and playNeighbour rely on.
     */
    public int indexOf(ContentItem contentItem)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            if (items.get(i).getContentId().equals(contentItem.getContentId()))
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The live list, not a copy: changes made through it alter the playlist and notify no one.
     */
    public ArrayList<ContentItem> getItems()
    {
        return items;
    }
}
