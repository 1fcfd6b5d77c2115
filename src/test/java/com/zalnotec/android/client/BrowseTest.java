/*
 * Tests browsing: the launcher's list of top-level catalogue items, opening an album into its
 * children, the ContentCache queries behind both, and the size and duration strings each row
 * shows. The tests start from the catalogue, server and content folder that AppTest prepares.
 * Artwork and file downloads run in the background, so any test that checks files on disk first
 * calls Start.waitForDownloads.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentItem;

import org.junit.Test;

public class BrowseTest extends AppTest {
	
	/**
	 * A null intent opens the launcher at the top level: four rows, matching the four items the
	 * cache gives for a null root id.
	 */
	@Test
	public void launcherListsTopLevelItemsWithTheirTextAndArtwork() throws Exception {
		Activity launcher = open(ContentItemActivity.class, null);
		// Artwork arrives in the background, so the test waits before it checks that book.png is
		// stored and that row 2's ImageView has a drawable.
		Start.waitForDownloads();
		assertEquals(4, list(launcher).getCount());
		HorizontalContentItemView single = row(launcher, 3);
		assertEquals("Long Single", Start.text(single, R.id.view_horizontal_content_item_title));
		assertEquals("The Quiet Band", Start.text(single, R.id.view_horizontal_content_item_author));
		assertEquals("8.0 MB", Start.text(single, R.id.view_horizontal_content_item_size));
		// A length of 5:00 is 300 seconds in the minutes:seconds form that is used below one hour.
		assertEquals("5:00", Start.text(single, R.id.view_horizontal_content_item_length));
		// Row 2 has no length text at all, so the length field can be empty rather than show a
		// formatted time.
		assertEquals("", Start.text(row(launcher, 2), R.id.view_horizontal_content_item_length));
		assertTrue(new ArtworkRepository(context).getFile("book.png").exists());
		assertNotNull(((ImageView)row(launcher, 2).findViewById(R.id.view_horizontal_content_item_artwork)).getDrawable());
	}
	
	@Test
	public void tapOnAlbumOpensItsChildrenWhichDownloadOneByOne() throws Exception {
		// The extra Content row is inserted before the launcher opens, so it is already in the
		// cache when the album's children are listed; with it the album shows three children.
		Start.load("Content\t7\t1\tNo Artwork\tThe Quiet Band\tMusic\tTrack\t60");
		Activity launcher = open(ContentItemActivity.class, null);
		tap(launcher, 0);
		// nextStarted hands back the intent that the tap on row 0 started, and opening that intent
		// gives the children screen.
		Activity children = open(ContentItemActivity.class, nextStarted(launcher, ContentItemActivity.class));
		assertEquals(3, list(children).getCount());
		assertEquals("Long Road Home", Start.text(row(children, 1), R.id.view_horizontal_content_item_title));
		// Tapping only the first child downloads only its own file, so long-road-home.mp3 stays
		// absent.
		tap(children, 0);
		Start.waitForDownloads();
		assertTrue(content("first-light.mp3").exists());
		assertFalse(content("long-road-home.mp3").exists());
	}
	
	@Test
	public void cacheGivesTopLevelItemsOrChildrenWhoseFilesCountWithTheirParent() {
		ContentCache cache = new ContentCache(context, "");
		ContentItem[] items = cache.getContentByRootContentId(null);
		assertEquals(4, items.length);
		ContentItem album = items[0];
		assertEquals("album.png", album.getFileName("Small Image"));
		// The album owns no downloadable file itself. After setChildren, true counts its
		// children's two files and false still gives none, so the flag decides whether children's
		// files are counted.
		assertEquals(0, album.getDownloadableFiles(true).length);
		album.setChildren(cache.getContentByRootContentId(1L));
		assertEquals(2, album.getDownloadableFiles(true).length);
		assertEquals(0, album.getDownloadableFiles(false).length);
		// Item 3 is one of the album's children. Item 4 is the top-level video, so isChild gives
		// false for it.
		assertTrue(album.isChild(3L));
		assertFalse(album.isChild(4L));
		assertEquals("Video", cache.getContentItem(4L).getContentType());
	}
	
	@Test
	public void sizeIsMegabytesOfDownloadableFilesAndDurationGainsHoursFromOneHour() {
		// The sizes are 12 MiB (12 << 20 bytes), 0.5 MiB (1 << 19) and 1 MiB (1 << 20). The
		// expected 12.5 MB leaves out the 1 MiB image, so only the two audio files are counted, in
		// units of 2^20 bytes.
		ContentFile[] files = { new ContentFile(9L, "a.mp3", "Audio", 12L << 20),
			new ContentFile(9L, "b.mp3", "Audio", 1L << 19), new ContentFile(9L, "c.png", "Small Image", 1L << 20) };
		assertEquals("12.5 MB", new ContentItem(9L, null, "", "", "Music", "Single", 0L, files).getFileSizeString());
		// 3599 s is 59 min 59 s, giving "59:59". 3605 s is 1 h 0 min 5 s, giving "1:00:05", so
		// once hours appear the minutes are padded to two digits.
		assertEquals("59:59", new ContentItem(9L, null, "", "", "Music", "Single", 3599L, files).getDurationString());
		assertEquals("1:00:05", new ContentItem(9L, null, "", "", "Music", "Single", 3605L, files).getDurationString());
	}
}
