/*
 * Tests playback through the PlaylistController and MediaPlayerController singletons. The row
 * action puts downloaded items into the current playlist and takes them out. A tap plays an item,
 * and the media controls show it and walk the playlist. A long press stops a playing item and
 * deletes its file, and a video opens VideoActivity. Each test marks its files as downloaded
 * before the launcher opens, so the rows offer playback rather than downloads.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class PlaybackTest extends AppTest {
	
	static Playlist playlist() {
		return PlaylistController.getInstance().getCurrentPlaylist();
	}
	
	/**
	 * This throws NullPointerException when nothing is playing, so the stop test reads
	 * getNowPlaying directly to check for null.
	 */
	static Long nowPlaying() {
		return MediaPlayerController.getInstance().getNowPlaying().getContentId();
	}
	
	@Test
	public void actionTogglesDownloadedItemsInAndOutOfThePlaylist() throws Exception {
		downloaded("first-light.mp3", "long-road-home.mp3", "long-single.mp3");
		Activity launcher = open(ContentItemActivity.class, null);
		HorizontalContentItemView album = row(launcher, 0);
		HorizontalContentItemView single = row(launcher, 3);
		// Each child gets its own playlist entry: the album adds two, and the single makes three.
		// Toggling the album again takes out both of its entries and leaves the single, id 6,
		// first. Toggling the single then empties the list.
		action(album);
		assertEquals(2, playlist().getItems().size());
		action(single);
		assertEquals(3, playlist().getItems().size());
		assertEquals(R.drawable.ic_playlist_on, icon(album));
		action(album);
		assertEquals(6L, playlist().getItems().get(0).getContentId().longValue());
		assertEquals(R.drawable.ic_playlist_off, icon(album));
		assertEquals(R.drawable.ic_playlist_on, icon(single));
		action(single);
		assertEquals(0, playlist().getItems().size());
		assertEquals(R.drawable.ic_playlist_off, icon(single));
	}
	
	@Test
	public void tapPlaysDownloadedItemHighlightsItsRowAndFillsTheControls() throws Exception {
		downloaded("long-single.mp3");
		// The first launcher's screen is kept and its activity destroyed before a second launcher
		// plays. The old controls must then stay blank with the play icon, so a destroyed screen
		// no longer receives playback updates.
		View closed = open(ContentItemActivity.class, null).getWindow().getDecorView();
		controllers.remove(0).destroy();
		Activity launcher = open(ContentItemActivity.class, null);
		tap(launcher, 3);
		assertEquals(6L, nowPlaying().longValue());
		assertEquals("", Start.text(closed, R.id.view_media_controls_title));
		assertEquals(R.drawable.ic_play, shadowOf(((ImageButton)closed.findViewById(R.id.view_media_controls_play_pause)).getDrawable()).getCreatedFromResId());
		// Only the playing row takes the now-playing background; the other rows keep the normal
		// colour.
		assertEquals(launcher.getColor(R.color.content_item_now_playing_background_color),
			((ColorDrawable)row(launcher, 3).getBackground()).getColor());
		assertEquals(launcher.getColor(R.color.content_item_background_color),
			((ColorDrawable)row(launcher, 0).getBackground()).getColor());
		assertEquals("Long Single", Start.text(launcher.getWindow().getDecorView(), R.id.view_media_controls_title));
		assertEquals("The Quiet Band", Start.text(launcher.getWindow().getDecorView(), R.id.view_media_controls_author));
	}
	
	@Test
	public void playPauseFlipsPlaybackAndItsIcon() throws Exception {
		downloaded("long-single.mp3");
		Activity launcher = open(ContentItemActivity.class, null);
		tap(launcher, 3);
		ImageButton playPause = launcher.findViewById(R.id.view_media_controls_play_pause);
		// Right after the tap the item is playing, so the button shows pause, and each click flips
		// the state and the icon.
		assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
	}
	
	@Test
	public void nextAndPreviousWalkThePlaylistAndStopAtItsEnds() throws Exception {
		downloaded("first-light.mp3", "long-road-home.mp3", "long-single.mp3");
		Activity launcher = open(ContentItemActivity.class, null);
		// The playlist becomes the album's children, ids 2 and 3, then the single, id 6, and the
		// tap plays 6. Next stays on 6 at the end, one previous goes to 3, two more stop at 2, and
		// next goes back to 3.
		action(row(launcher, 0));
		action(row(launcher, 3));
		tap(launcher, 3);
		View next = launcher.findViewById(R.id.view_media_controls_next);
		View previous = launcher.findViewById(R.id.view_media_controls_previous);
		next.performClick();
		assertEquals(6L, nowPlaying().longValue());
		previous.performClick();
		assertEquals(3L, nowPlaying().longValue());
		previous.performClick();
		previous.performClick();
		assertEquals(2L, nowPlaying().longValue());
		next.performClick();
		assertEquals(3L, nowPlaying().longValue());
	}
	
	@Test
	public void longPressOnPlayingItemStopsItAndRemovesItsFiles() throws Exception {
		downloaded("long-single.mp3");
		Activity launcher = open(ContentItemActivity.class, null);
		action(row(launcher, 3));
		tap(launcher, 3);
		// A long press on the item that is playing clears nowPlaying, empties the playlist,
		// deletes the file and restores the download icon.
		longPress(launcher, 3);
		assertNull(MediaPlayerController.getInstance().getNowPlaying());
		assertEquals(0, playlist().getItems().size());
		assertFalse(content("long-single.mp3").exists());
		assertEquals(R.drawable.ic_download, icon(row(launcher, 3)));
	}
	
	@Test
	public void playlistButtonOpensThePlaylistWhoseActionRemovesItems() throws Exception {
		downloaded("first-light.mp3", "long-road-home.mp3");
		Activity launcher = open(ContentItemActivity.class, null);
		action(row(launcher, 0));
		// The controls' playlist button starts PlaylistActivity, whose rows use the same view.
		// There the row action removes the first entry, so Long Road Home moves up to row 0.
		launcher.findViewById(R.id.view_media_controls_playlist).performClick();
		Activity playlist = open(PlaylistActivity.class, nextStarted(launcher, PlaylistActivity.class));
		assertEquals(2, list(playlist).getCount());
		action(row(playlist, 0));
		assertEquals(1, list(playlist).getCount());
		assertEquals("Long Road Home", Start.text(row(playlist, 0), R.id.view_horizontal_content_item_title));
	}
	
	@Test
	public void tapOnDownloadedVideoOpensVideoActivityPlayingIt() throws Exception {
		downloaded("harbour-at-dawn.mp4");
		Activity launcher = open(ContentItemActivity.class, null);
		// A tap on a downloaded video starts VideoActivity instead of playing it in the media
		// controls. The first child of that activity's content view is a VideoView, which gets the
		// downloaded file's path and is started.
		tap(launcher, 1);
		Intent intent = nextStarted(launcher, VideoActivity.class);
		ViewGroup screen = open(VideoActivity.class, intent).findViewById(android.R.id.content);
		ShadowVideoView video = shadowOf((VideoView)screen.getChildAt(0));
		assertEquals(content("harbour-at-dawn.mp4").getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
