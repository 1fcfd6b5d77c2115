/*
 * Shows one content item as full-screen video. onCreate looks the item up in every store, resolves
 * its first non-artwork file in the content folder, and starts a VideoView that is the whole
 * layout.
 */
package com.zalnotec.android.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;

/**
 * Plays the first file of the item of the extra "ContentId".
 */
public class VideoActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// Without the extra, the id 0 is looked up.
		ContentItem contentItem = new ContentCache(this, "").getContentItem(getIntent().getLongExtra("ContentId", 0));
		String fileName = contentItem.getDownloadableFiles(false)[0].getName();
		videoView.setVideoPath(new ContentFileRepository(this).getFile(fileName).getPath());
		// start may come before the video is prepared; VideoView begins playback once it is.
		videoView.start();
	}
}
