/*
 * Forwards each tap on the attached view to the shared media player controller's previous action,
 * passing the view's context.
 */
package com.zalnotec.android.client;

import android.view.View;

public class PreviousButtonOnClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().previous(v.getContext());
	}
}
