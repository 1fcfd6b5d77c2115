/*
 * Holds the helpers that the other tests share and a start test that chains them. serve and load
 * must run before an activity is built, so that the app finds its server address, credentials and
 * catalogue when it starts. waitForDownloads must run before files or artwork are read. The
 * helpers change process-wide state: a system property, the app's shared preferences, the cache
 * database and the request lists of the repositories.
 */
package com.zalnotec.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.FileServer;

/**
 * The start: opens the launcher in its host, Robolectric, with the file service stand-in serving
 * stubs/files and the sample catalogue stubs/catalogue.tsv in the content cache, lets the artwork
 * arrive, prints each row and writes the screen to target/launcher.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * FileServer always demands these credentials, whatever serve is given.
	 */
	public static final String USER = "listener";
	public static final String PASSWORD = "secret";
	
	/**
	 * Serves folder on a free port, points the app at it with these credentials and registers its
	 * files with ShadowMediaPlayer (which plays nothing it does not know).
	 */
	public static HttpServer serve(File folder, String user, String password) throws IOException {
		// Port 0 lets the system choose a free port, which is read back for the URL. Only USER and
		// PASSWORD reach the server, while user and password go only to the app's preferences, so
		// other values make the app's requests fail with 401.
		HttpServer server = FileServer.start(0, folder, USER, PASSWORD);
		System.setProperty("fileservice.url", "http://localhost:" + server.getAddress().getPort());
		Context context = RuntimeEnvironment.getApplication();
		// commit writes at once, so the credentials are in place before the app reads them.
		context.getSharedPreferences("com.zalnotec.android.client.USER_DEVICE_SETTINGS", Context.MODE_PRIVATE).edit()
			.putString("USER_NAME", user).putString("PASSWORD", password).commit();
		// folder must be an existing directory; otherwise list gives null and the loop throws.
		for(String name : folder.list()) {
			// Each file is registered under the app's own path for it, where the downloaded copy
			// lies, with a duration of 60000 ms and no preparation delay.
			String path = new ContentFileRepository(context).getFile(name).getPath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		return server;
	}
	
	/**
	 * Puts each line, a table name and its values split by tabs, into the content cache. An empty
	 * value is null.
	 */
	public static void load(String lines) {
		SQLiteDatabase db = new ContentCache(RuntimeEnvironment.getApplication(), "").getWritableDatabase();
		for(String line : lines.split("\n")) {
			// A limit of -1 keeps trailing empty fields, so a line that ends in empty values still
			// fills every column, with nulls.
			String[] values = line.split("\t", -1);
			Object[] arguments = new Object[values.length - 1];
			for(int i = 1; i < values.length; ++i) {
				arguments[i - 1] = values[i].isEmpty() ? null : values[i];
			}
			// Seven values give "VALUES (?,?,?,?,?,?,?)". A line must carry at least one value,
			// because with none the repeat count is -1 and String.repeat throws.
			db.execSQL("INSERT INTO " + values[0] + " VALUES (?" + ",?".repeat(arguments.length - 1) + ")", arguments);
		}
		db.close();
	}
	
	/**
	 * Runs the main looper until neither repository has an active or buffered request, for at most
	 * twenty seconds.
	 */
	public static void waitForDownloads() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		Repository[] repositories = { new ArtworkRepository(context), new ContentFileRepository(context) };
		// 1000 passes with a 20 ms sleep give the twenty-second limit. After the last pass the
		// method returns without an error, and the caller's assertions report what is missing.
		for(int i = 0; i < 1000; ++i) {
			// Idling runs the tasks queued on the main looper, such as callbacks that downloads
			// post when they finish, so finished requests can leave the lists before they are
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			Boolean busy = false;
			for(Repository repository : repositories) {
				busy |= !repository.getRequests().isEmpty() || !repository.getBufferedRequests().isEmpty();
			}
			if(!busy) {
				return;
			}
			Thread.sleep(20);
		}
	}
	
	static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}
	
	@Test
	public void start() throws Exception {
		// The paths are relative, so the test has to run from the project folder.
		HttpServer server = serve(new File("stubs/files"), USER, PASSWORD);
		load(new String(Files.readAllBytes(Paths.get("stubs/catalogue.tsv")), "UTF-8"));
		// setup takes the activity through create, start, resume and visible, so the list rows
		// exist and are laid out.
		Activity activity = Robolectric.buildActivity(ContentItemActivity.class).setup().get();
		waitForDownloads();
		ListView list = activity.findViewById(R.id.activity_content_items_list);
		// getChildCount counts only the row views that the list has built, not every item in its
		// adapter.
		for(int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			System.out.println(text(row, R.id.view_horizontal_content_item_title) + " | "
				+ text(row, R.id.view_horizontal_content_item_author) + " | "
				+ text(row, R.id.view_horizontal_content_item_size) + " | "
				+ text(row, R.id.view_horizontal_content_item_length));
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view has its size after setup, and native graphics mode makes draw paint real
		// pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/launcher.png");
		server.stop(0);
	}
}
