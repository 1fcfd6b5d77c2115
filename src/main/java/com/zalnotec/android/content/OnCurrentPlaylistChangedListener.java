/*
 * Told by PlaylistController after it stores a new current playlist.
 */
package com.zalnotec.android.content;

public interface OnCurrentPlaylistChangedListener
{
    void OnCurrentPlaylistChanged(Playlist playlist);
}
