/*
 * Toggles the shared player on click; does nothing while no player is loaded.
 */
package com.zalnotec.android.client;

import android.view.View;

public class PlayPauseButtonOnClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().playPause();
	}
}
