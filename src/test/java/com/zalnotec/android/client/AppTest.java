/*
 * Shared setup for Robolectric tests of the client. Each test gets a temporary folder served over
 * HTTP with the stub files, a loaded catalogue, and helpers that open activities and act on list
 * rows. tearDown destroys every activity opened through open before it resets PlaylistController
 * and MediaPlayerController, because both singletons outlive a single test.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Serves a copy of stubs/files, with an 8 MiB "long-single.mp3" beside it, and loads the sample
 * catalogue with one more top-level item, the single (content id 6), that plays it. Launcher rows:
 * 0 album, 1 video, 2 book, 3 single.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	Context context;
	/**
	 * Every activity opened by open, kept so tearDown can destroy it.
	 */
	ArrayList<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	
	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		for(File file : new File("stubs/files").listFiles()) {
			Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
		}
		try(RandomAccessFile single = new RandomAccessFile(new File(folder.getRoot(), "long-single.mp3"), "rw")) {
			// 8 << 20 is 8388608 bytes, the length the catalogue row below gives for this file;
			// setLength extends the file to that size without writing any audio.
			single.setLength(8 << 20);
		}
		server = Start.serve(folder.getRoot(), Start.USER, Start.PASSWORD);
		// Catalogue rows are tab-separated. In the Content row the empty third field leaves the
		// root id empty, and 300 is the duration, which shows as "5:00".
		Start.load(new String(Files.readAllBytes(Paths.get("stubs/catalogue.tsv")), "UTF-8")
			+ "Content\t6\t\tLong Single\tThe Quiet Band\tMusic\tSingle\t300\n"
			+ "ContentFile\t6\talbum.png\tSmall Image\t159\nContentFile\t6\tlong-single.mp3\tAudio\t8388608");
	}
	
	@After
	public void tearDown() {
		// Destroying first lets PlaylistActivity unregister before the playlist is reset, so it is
		// not refreshed during teardown.
		for(ActivityController<?> controller : controllers) {
			controller.destroy();
		}
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
		PlaylistController.getInstance().setCurrentPlaylist(new Playlist());
		// Releases any player a test left, so the next test starts with nothing playing.
		MediaPlayerController.getInstance().terminateAllActivity();
	}
	
	Activity open(Class<? extends Activity> type, Intent intent) {
		// setup() drives the activity through create, start and resume, so its list is built
		// before the test looks at it.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}
	
	Intent nextStarted(Activity activity, Class<? extends Activity> type) {
		// Robolectric removes the intent from its queue as it returns it, so each call sees the
		// next start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}
	
	static ListView list(Activity activity) {
		// Running queued main-thread work first lets the list lay out its rows.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.activity_content_items_list);
	}
	
	static HorizontalContentItemView row(Activity activity, int position) {
		// getChildAt counts visible children, which match adapter positions only while the list is
		// scrolled to the top.
		return (HorizontalContentItemView)list(activity).getChildAt(position);
	}
	
	static void tap(Activity activity, int position) {
		// Goes through the list's click listener, and so through the row's onClicked.
		list(activity).performItemClick(row(activity, position), position, position);
	}
	
	static void longPress(Activity activity, int position) {
		ListView list = list(activity);
		// Calls the long-click listener directly instead of simulating a press.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position), position, position);
	}
	
	static void action(HorizontalContentItemView row) {
		row.findViewById(R.id.view_horizontal_content_item_action).performClick();
	}
	
	static int icon(HorizontalContentItemView row) {
		ImageButton action = row.findViewById(R.id.view_horizontal_content_item_action);
		// Gives the drawable resource the button was last set to, for comparison with R.drawable
		// ids.
		return shadowOf(action.getDrawable()).getCreatedFromResId();
	}
	
	File content(String name) {
		return new ContentFileRepository(context).getFile(name);
	}
	
	/**
	 * Puts served files into the content folder, as a finished download would.
	 */
	void downloaded(String... names) throws IOException {
		for(String name : names) {
			// Files.copy without options throws if the file is already in the content folder.
			Files.copy(new File(folder.getRoot(), name).toPath(), content(name).toPath());
		}
	}
}
