/*
 * Stores content files in getFilesDir()/Content. Its static State is apart from the artwork
 * repository's, so it gets its own lock, queues and thread.
 */
package com.zalnotec.android.content;

import android.content.Context;

/**
 * The downloaded content files, in getFilesDir()/Content, with the requests and listeners of every instance.
 */
public class ContentFileRepository extends SharedStateRepository
{
    private static State state = new State();
    
    public ContentFileRepository(Context context)
    {
        super(context, state);
    }
    
    @Override
    public String getRepositoryPath(Context context)
    {
        return getFolderPath(context, "Content");
    }
}
