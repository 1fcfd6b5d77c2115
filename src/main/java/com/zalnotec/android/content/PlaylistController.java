/*
 * Process-wide holder of the current playlist, which starts empty. Only replacing the playlist
 * through setCurrentPlaylist tells listeners. Adding or removing items of the current playlist
 * does not, so PlaylistActivity refreshes only on replacement.
 */
package com.zalnotec.android.content;

import java.util.ArrayList;

public class PlaylistController
{
    /**
     * Created on the first getInstance call and kept for the process, so its playlist and
     * listeners outlive activities and tests unless they are reset.
     */
    private static PlaylistController instance;
    private Playlist currentPlaylist = new Playlist();
    private ArrayList<OnCurrentPlaylistChangedListener> listeners = new ArrayList<OnCurrentPlaylistChangedListener>();
    
    public static PlaylistController getInstance()
    {
        if (instance == null)
        {
            instance = new PlaylistController();
        }
        return instance;
    }
    
    public Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Listeners may remove themselves while they are told, so a copy of the list is walked.
     */
    public void setCurrentPlaylist(Playlist playlist)
    {
        // Stored before the loop, so listeners that read getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        for (OnCurrentPlaylistChangedListener listener : new ArrayList<OnCurrentPlaylistChangedListener>(listeners))
        {
            listener.OnCurrentPlaylistChanged(playlist);
        }
    }
    
    public void addOnCurrentPlaylistChangedListener(OnCurrentPlaylistChangedListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeOnCurrentPlaylistChangedListener(OnCurrentPlaylistChangedListener listener)
    {
        listeners.remove(listener);
    }
}
