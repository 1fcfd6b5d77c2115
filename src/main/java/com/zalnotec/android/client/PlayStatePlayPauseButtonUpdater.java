/*
 * Keeps one ImageButton's icon in step with the shared player once it is registered as a
 * play-state listener.
 */
package com.zalnotec.android.client;

import android.widget.ImageButton;

/**
 * Shows the pause icon while playing and the play icon otherwise.
 */
public class PlayStatePlayPauseButtonUpdater implements MediaPlayerController.OnPlayStateChangedListener {
	private ImageButton button;
	
	public PlayStatePlayPauseButtonUpdater(ImageButton button) {
		this.button = button;
	}
	
	@Override
	public void onPlayStateChanged(Boolean isPlaying) {
		// Runs on every notification, including after a failure or a release, when the flag is
		// false.
		button.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
	}
}
