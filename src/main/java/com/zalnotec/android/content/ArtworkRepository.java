/*
 * Stores artwork in getFilesDir()/Artwork. Its static State is apart from the content
 * repository's, so artwork gets its own lock, queues and thread.
 */
package com.zalnotec.android.content;

import android.content.Context;

/**
 * The downloaded artwork, in getFilesDir()/Artwork, with the requests and listeners of every instance.
 */
public class ArtworkRepository extends SharedStateRepository
{
    private static State state = new State();
    
    public ArtworkRepository(Context context)
    {
        super(context, state);
    }
    
    @Override
    public String getRepositoryPath(Context context)
    {
        return getFolderPath(context, "Artwork");
    }
}
