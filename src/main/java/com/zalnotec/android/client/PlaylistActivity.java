/*
 * Lists PlaylistController's current playlist instead of looking items up in the cache, and
 * rebuilds the list whenever a new playlist is set. It registers with the controller on create and
 * unregisters on destroy, so the singleton does not keep calling a destroyed activity.
 */
package com.zalnotec.android.client;

import android.os.Bundle;

import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.OnCurrentPlaylistChangedListener;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

/**
 * Lists the current playlist's items, anew whenever the playlist changes.
 */
public class PlaylistActivity extends ContentItemActivity implements OnCurrentPlaylistChangedListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate already lists the playlist, because its showContentItems call
		// reaches the getContentItems override below.
		super.onCreate(savedInstanceState);
		PlaylistController.getInstance().addOnCurrentPlaylistChangedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		PlaylistController.getInstance().removeOnCurrentPlaylistChangedListener(this);
		super.onDestroy();
	}
	
	@Override
	protected ContentItem[] getContentItems() {
		return PlaylistController.getInstance().getCurrentPlaylist().getItems().toArray(new ContentItem[0]);
	}
	
	@Override
	public void OnCurrentPlaylistChanged(Playlist playlist) {
		// Reads the controller rather than the argument; setCurrentPlaylist stores the playlist
		// before telling listeners, so the two match.
		showContentItems();
	}
}
