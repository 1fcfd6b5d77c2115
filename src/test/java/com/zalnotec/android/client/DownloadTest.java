/*
 * Tests downloads started from the launcher rows: an album downloading together with its children,
 * a cap on concurrent requests, cancelling by long press, a request without a size, failure on bad
 * credentials, the path check in ContentFileRepository.getFile, and the progress percentage. A
 * fresh ContentFileRepository sees the requests that the screens started, so its request lists are
 * shared. A test that adds to them must take the entry out again, or later waits would find the
 * repository busy.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.RepositoryRequest;

import org.junit.Test;

import java.io.File;

public class DownloadTest extends AppTest {
	
	@Test
	public void actionDownloadsAlbumWithItsChildrenAndShowsItDownloaded() throws Exception {
		Activity launcher = open(ContentItemActivity.class, null);
		HorizontalContentItemView album = row(launcher, 0);
		action(album);
		// The progress bar is already visible right after the action, before any waiting.
		assertEquals(View.VISIBLE, album.findViewById(R.id.view_horizontal_content_item_progress_bar).getVisibility());
		Start.waitForDownloads();
		assertTrue(content("first-light.mp3").exists() && content("long-road-home.mp3").exists());
		assertEquals(View.INVISIBLE, album.findViewById(R.id.view_horizontal_content_item_progress_bar).getVisibility());
		// Once everything is downloaded the action icon changes from download to the playlist
		// toggle.
		assertEquals(R.drawable.ic_playlist_off, icon(album));
		assertTrue(new ContentFileRepository(context).getRequests().isEmpty());
	}
	
	@Test
	public void atMostFourDownloadsRunAndTheRestStartAsOthersFinish() throws Exception {
		ListView list = list(open(ContentItemActivity.class, null));
		// The actions on the four rows ask for five files: the album's two, the video, the book
		// and the single. Four run at once, and the single's file, requested last, waits first in
		// the buffer.
		for(int i = 0; i < 4; ++i) {
			action((HorizontalContentItemView)list.getChildAt(i));
		}
		ContentFileRepository repository = new ContentFileRepository(context);
		assertEquals(4, repository.getRequests().size());
		assertEquals("long-single.mp3", repository.getBufferedRequests().get(0).getFileName());
		Start.waitForDownloads();
		for(String name : new String[] { "first-light.mp3", "long-road-home.mp3", "harbour-at-dawn.mp4",
			"notes-on-rivers.epub", "long-single.mp3" }) {
			assertTrue(name, content(name).exists());
		}
	}
	
	@Test
	public void longPressCancelsRunningDownloadAndLeavesNoFile() throws Exception {
		Activity launcher = open(ContentItemActivity.class, null);
		action(row(launcher, 3));
		// The running download is long-pressed twice. Afterwards neither the file nor a partial
		// copy with .tmp appended may remain, and the row offers the download again.
		longPress(launcher, 3);
		longPress(launcher, 3);
		Start.waitForDownloads();
		assertFalse(content("long-single.mp3").exists());
		assertFalse(new File(content("long-single.mp3").getPath() + ".tmp").exists());
		assertEquals(R.drawable.ic_download, icon(row(launcher, 3)));
		// A cancelled item can be requested again and then downloads in full.
		action(row(launcher, 3));
		Start.waitForDownloads();
		assertTrue(content("long-single.mp3").exists());
	}
	
	@Test
	public void requestOfUnknownLengthDownloads() throws Exception {
		// The last argument, the size, is null here, and the download must still finish.
		new ContentFileRepository(context).requestFile(6L, 6L, "long-single.mp3", null);
		Start.waitForDownloads();
		assertTrue(content("long-single.mp3").exists());
	}
	
	@Test
	public void wrongCredentialsLeaveNoFile() throws Exception {
		// Start.serve gives the app the password "wrong", while FileServer still demands
		// Start.PASSWORD, so every request is answered with 401.
		server.stop(0);
		server = Start.serve(folder.getRoot(), Start.USER, "wrong");
		Activity launcher = open(ContentItemActivity.class, null);
		tap(launcher, 1);
		Start.waitForDownloads();
		assertFalse(content("harbour-at-dawn.mp4").exists());
		// After the failed download the row falls back to the download icon.
		assertEquals(R.drawable.ic_download, icon(row(launcher, 1)));
	}
	
	@Test
	public void getFileRefusesNamesThatLeaveTheFolder() {
		// "../x" and "../Content2/x" climb out of the content folder, and "." names the folder
		// itself. Each must throw IllegalArgumentException, and fail(name) reports any name that
		// gets through.
		for(String name : new String[] { "../x", "../Content2/x", "." }) {
			try {
				content(name);
				fail(name);
			} catch(IllegalArgumentException expected) {
			}
		}
	}
	
	@Test
	public void percentageCountsEachRequestedOrDownloadedFileAsAnEqualShare() throws Exception {
		// Four equal files: file0 and file1 are on disk, file2 is requested with 50 of 100 done,
		// and file3 is neither. The expected 83.33 is (1 + 1 + 0.5) / 3, so a file that is neither
		// requested nor downloaded is left out of the total, not counted as zero.
		ContentFile[] files = new ContentFile[4];
		for(int i = 0; i < 4; ++i) {
			files[i] = new ContentFile(7L, "file" + i, "Audio", 100L);
		}
		ContentItem item = new ContentItem(7L, null, "", "", "Music", "Single", 0L, files);
		ContentFileRepository repository = new ContentFileRepository(context);
		content("file0").createNewFile();
		content("file1").createNewFile();
		RepositoryRequest request = new RepositoryRequest(7L, 7L, "file2", 100d);
		request.setDownloadedSize(50d);
		repository.getRequests().add(request);
		try {
			assertEquals(83.33, repository.calculatePercentage(item), 0.01);
		} finally {
			// The request goes straight into the shared list, so it is removed in finally even
			// when the assertion fails.
			repository.getRequests().remove(request);
		}
	}
}
