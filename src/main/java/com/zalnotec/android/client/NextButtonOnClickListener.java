/*
 * Steps to the next playlist item, resolving files through the tapped view's Context.
 */
package com.zalnotec.android.client;

import android.view.View;

public class NextButtonOnClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		MediaPlayerController.getInstance().next(v.getContext());
	}
}
