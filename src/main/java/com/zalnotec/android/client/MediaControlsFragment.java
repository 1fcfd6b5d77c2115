/*
 * Fragment showing the now-playing title and author, with previous, next, play/pause and playlist
 * buttons. onCreateView registers its listeners with the MediaPlayerController singleton, and
 * onDestroyView removes them, so they last only as long as the view. A separate updater object
 * keeps the play/pause icon in step with play-state changes, while now-playing changes go through
 * updateNowPlaying.
 */
package com.zalnotec.android.client;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;

public class MediaControlsFragment extends Fragment implements MediaPlayerController.OnNowPlayingChangedListener {	
	ImageButton playlist;
	TextView title;
	TextView author;
	ImageButton previousButton;
	ImageButton nextButton;
	ImageButton playPauseButton;
	PlayStatePlayPauseButtonUpdater playPauseButtonUpdater;
	ArtworkRepository artworkRepository;
	ContentFileRepository contentFileRepository;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MediaPlayerController.getInstance().addNowPlayingChangedListener(this);
		
		Context context = this.getActivity().getBaseContext();
		artworkRepository = new ArtworkRepository(context);
		contentFileRepository = new ContentFileRepository(context);
		
        View view = inflater.inflate(R.layout.fragment_media_controls, container, false);
        playlist = view.findViewById(R.id.view_media_controls_playlist);
        playlist.setImageResource(R.drawable.ic_playlist_off);
        // Opens PlaylistActivity from this fragment's activity.
        playlist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent playlistIntent = new Intent(getActivity(), PlaylistActivity.class);
				startActivity(playlistIntent);
			}
		});
        title = view.findViewById(R.id.view_media_controls_title);
        author = view.findViewById(R.id.view_media_controls_author);
        previousButton = view.findViewById(R.id.view_media_controls_previous);
        previousButton.setOnClickListener(new PreviousButtonOnClickListener());
        nextButton = view.findViewById(R.id.view_media_controls_next);
        nextButton.setOnClickListener(new NextButtonOnClickListener());
        playPauseButton = view.findViewById(R.id.view_media_controls_play_pause);
        playPauseButton.setOnClickListener(new PlayPauseButtonOnClickListener());
        // Kept in a field so onDestroyView can unregister the same instance.
        playPauseButtonUpdater = new PlayStatePlayPauseButtonUpdater(playPauseButton);
        MediaPlayerController.getInstance().addPlayStateChangedListener(playPauseButtonUpdater);
        
        // Fills the labels from whatever is already playing, since change events only arrive
        // later.
        updateNowPlaying(MediaPlayerController.getInstance().getNowPlaying());
        return view;
    }

	/**
	 * Both listeners go with the view, so the controller keeps no old view alive.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MediaPlayerController.getInstance().removeNowPlayingChangedListener(this);
		MediaPlayerController.getInstance().removePlayStateChangedListener(playPauseButtonUpdater);
	}

	@Override
	public void onNowPlayingChanged(ContentItem contentItem) {
		updateNowPlaying(contentItem);
	}
	
	private void updateNowPlaying(ContentItem contentItem)
	{
		// When nothing is playing, the labels keep whatever text they already had.
		if(contentItem != null) {
			title.setText(contentItem.getName());
			author.setText(contentItem.getAuthor());
		}
	}
}
