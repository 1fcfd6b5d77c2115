/*
 * Keeps one MediaPlayer, and the item it plays, in a process-wide singleton, and tells registered
 * listeners after each change. playItem replaces any earlier player; playPause and stop act on the
 * current one. next and previous step through PlaylistController's current playlist. Every notify
 * call walks a copy of its listener list, so a listener may remove itself while it is being told.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

import java.util.ArrayList;

/**
 * Plays one content item at a time and tells its listeners of each change of the item and of
 * the play state.
 */
public class MediaPlayerController {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static MediaPlayerController instance;
	/**
	 * Null when nothing is loaded; nowPlaying is non-null only while this is.
	 */
	private MediaPlayer mediaPlayer;
	private ContentItem nowPlaying;
	private ArrayList<OnNowPlayingChangedListener> nowPlayingChangedListeners = new ArrayList<OnNowPlayingChangedListener>();
	private ArrayList<OnPlayStateChangedListener> playStateChangedListeners = new ArrayList<OnPlayStateChangedListener>();
	
	public interface OnNowPlayingChangedListener {
		void onNowPlayingChanged(ContentItem contentItem);
	}
	
	public interface OnPlayStateChangedListener {
		void onPlayStateChanged(Boolean isPlaying);
	}
	
	public static MediaPlayerController getInstance() {
		if(instance == null) {
			instance = new MediaPlayerController();
		}
		return instance;
	}
	
	public void addNowPlayingChangedListener(OnNowPlayingChangedListener listener) {
		nowPlayingChangedListeners.add(listener);
	}
	
	public void removeNowPlayingChangedListener(OnNowPlayingChangedListener listener) {
		nowPlayingChangedListeners.remove(listener);
	}
	
	public void addPlayStateChangedListener(OnPlayStateChangedListener listener) {
		playStateChangedListeners.add(listener);
	}
	
	public void removePlayStateChangedListener(OnPlayStateChangedListener listener) {
		playStateChangedListeners.remove(listener);
	}
	
	public ContentItem getNowPlaying() {
		return nowPlaying;
	}
	
	/**
	 * A null start position plays from the start. A file that cannot be played leaves nothing
	 * playing.
	 */
	public void playItem(ContentItem contentItem, String filePath, Integer startPosition, Boolean startPaused) {
		// Releasing first clears nowPlaying, so a failure below leaves null rather than the
		// previous item.
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			// Positions are in milliseconds, so a start position of 90000 seeks 90 seconds in; the
			// player must already be prepared for this seek.
			mediaPlayer.seekTo(startPosition == null ? 0 : startPosition);
			if(!startPaused) {
				mediaPlayer.start();
			}
			// Set only after every step above has succeeded.
			nowPlaying = contentItem;
		} catch(Exception e) {
			Log.d("MediaPlayerController", "Error playing " + filePath, e);
			releasePlayer();
		}
		// Both notifications run on success and failure alike, so a failure is reported as a null
		// item and not playing.
		notifyNowPlayingChanged();
		notifyPlayStateChanged();
	}
	
	public void playPause() {
		if(mediaPlayer != null) {
			// The toggle reads the player's own state, and listeners then hear whatever the player
			// reports.
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}
			notifyPlayStateChanged();
		}
	}
	
	public void next(Context context) {
		playNeighbour(context, 1);
	}
	
	public void previous(Context context) {
		playNeighbour(context, -1);
	}
	
	/**
	 * Plays the item offset places from now-playing in the current playlist, if there is one.
	 */
	private void playNeighbour(Context context, int offset) {
		Playlist playlist = PlaylistController.getInstance().getCurrentPlaylist();
		// Example: in a three-item playlist with now-playing at position 2, next gives index 3,
		// which is out of range, so nothing happens; previous gives index 1. Nothing happens
		// either when nothing plays or when the item is not in the playlist, since position is
		// then -1.
		int position = nowPlaying == null ? -1 : playlist.indexOf(nowPlaying);
		int index = position + offset;
		if(position >= 0 && index >= 0 && index < playlist.getItems().size()) {
			ContentItem contentItem = playlist.getItems().get(index);
			// Plays the item's first non-artwork file from the content folder, from the start and
			// not paused.
			String fileName = contentItem.getDownloadableFiles(false)[0].getName();
			playItem(contentItem, new ContentFileRepository(context).getFile(fileName).getPath(), null, false);
		}
	}
	
	public void stop() {
		if(mediaPlayer != null) {
			// Unlike releasePlayer, this keeps the player and nowPlaying, so only the play-state
			// listeners are told.
			mediaPlayer.stop();
			notifyPlayStateChanged();
		}
	}
	
	public void terminateAllActivity() {
		// Resets everything: listeners hear a null item and not playing.
		releasePlayer();
		notifyNowPlayingChanged();
		notifyPlayStateChanged();
	}
	
	private void releasePlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared even when there was no player.
		nowPlaying = null;
	}
	
	private void notifyNowPlayingChanged() {
		for(OnNowPlayingChangedListener listener : new ArrayList<OnNowPlayingChangedListener>(nowPlayingChangedListeners)) {
			listener.onNowPlayingChanged(nowPlaying);
		}
	}
	
	private void notifyPlayStateChanged() {
		// False both when there is no player and when it is paused or stopped.
		Boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
		for(OnPlayStateChangedListener listener : new ArrayList<OnPlayStateChangedListener>(playStateChangedListeners)) {
			listener.onPlayStateChanged(isPlaying);
		}
	}
}
