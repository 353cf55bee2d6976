/*
 * Stands in for the host file manager under Robolectric. The constructor creates the plug-in
 * service, binds it and registers progress and dialog callbacks that write into log and dialogs.
 * Dialog requests are answered from the answers queue or, for the two password modes, from the
 * passwords map. Intent requests build the named activity, which becomes screen, and type, tick
 * and click then act on that screen or its latest showing dialog. Static helpers read files
 * straight from the WebDAV server and write local ones, so tests can check results outside the
 * plug-in.
 */
package com.android.tcplugins.FileSystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host file manager (under Robolectric): binds PluginService with the host's action,
 * hands in its two callbacks, answers the plug-in's dialogs from a queue, keeps the passwords of
 * requests 101/102 and starts the screens the plug-in asks for, where a user can type and click.
 */
public class Host {
	public static final String SERVER = "127.0.0.1:18080/basic";
	public static final String USER = "test", PASSWORD = "secret";
	/**
	 * The tests look for their p12 files under this folder, taken from the webdav.run property
	 * when it is set.
	 */
	public static final String RUN = System.getProperty("webdav.run", "/tmp/webdav-plugin-server");

	public final PluginService service;
	public final IPluginFunctions plugin;
	/**
	 * Answers are used one per question in first-in, first-out order. An empty queue makes poll
	 * return null, so the plug-in gets no answer.
	 */
	public final Deque<String> answers = new ArrayDeque<>();
	/**
	 * Keyed by dialog title: mode 101 stores the text under the title and mode 102 reads it back,
	 * giving null if nothing was stored.
	 */
	public final Map<String, String> passwords = new HashMap<>();
	/**
	 * The log and dialogs lists are synchronized because callbacks can arrive on plug-in worker
	 * threads while the test thread reads and clears them.
	 */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	public final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
	public Activity screen;

	public Host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front so the plug-in's permission checks pass without any prompt.
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
		service = Robolectric.buildService(PluginService.class).create().get();
		// The service is bound with the plug-in's action string, and asInterface wraps the
		// returned binder so calls go straight to the service.
		plugin = IPluginFunctions.Stub.asInterface(
				service.onBind(new Intent("com.android.tcplugins.FileSystem.IPluginFunctions")));
		plugin.setCallbacks(new IRemoteProgressCallback.Stub() {
			// Progress values are ignored, so this host never blocks a transfer. The abort test
			// installs its own callbacks to do that.
			public void setProgress(int progress) {}
			public void reportFile(String source, String target) { log.add("file " + source + " -> " + target); }
			public void reportProgress(int progress, String title) { log.add(progress + " " + title); }
		}, new IRemoteDialogCallback.Stub() {
			public String requestDialog(int mode, String title, String text) { return answer(mode, title, text); }
			public int startIntent(Intent intent, int requestCode) { return start(intent); }
		});
	}

	/**
	 * Synchronized because the deque and map are not thread-safe, and requests can come from
	 * several plug-in threads.
	 */
	synchronized String answer(int mode, String title, String text) {
		// Every request is recorded as "mode title: text", with the text part dropped when it is
		// null or empty; the tests match on strings such as "2 pw: test".
		dialogs.add(mode + " " + title + (text == null || text.isEmpty() ? "" : ": " + text));
		switch (mode) {
		case 101: passwords.put(title, text); return "";
		case 102: return passwords.get(title);
		// These modes take the next queued answer; any other mode gets null.
		case 0: case 2: case 9: case 103: case 200: return answers.poll();
		default: return null;
		}
	}

	int start(Intent intent) {
		// Only explicit intents aimed at the plug-in's own package start anything; every other
		// intent returns 0.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(service.getPackageName()))
			return 0;
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Runnable r = () -> screen = Robolectric.buildActivity(c, intent).setup().get();
			// Activities must be built on the main looper. Called there, screen is set before this
			// returns; from any other thread the build is posted and only happens on the next
			// idle, so callers idle before touching screen.
			if (Looper.myLooper() == Looper.getMainLooper()) r.run();
			else new android.os.Handler(Looper.getMainLooper()).post(r);
			return 1;
		} catch (Exception e) {
			// A class that cannot be found or is not an Activity also gives 0.
			return 0;
		}
	}

	/** Lets the main thread run what the plug-in posted (delayed saves, broadcasts, screens). */
	public void idle() {
		// Advances the paused main looper by 500 ms and runs tasks due in that window. Anything
		// scheduled later stays pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Creates a connection as a user does: the new-item entry, its name, the settings screen. */
	public void createConnection(String name, String server, boolean ssl, boolean okHttp) throws Exception {
		// Relies on the first root entry being the new-item entry. Opening it asks for a name,
		// taken from the queue, and must return -2; the settings screen is then posted and appears
		// on idle.
		List<PluginItem> root = plugin.list("/");
		answers.add(name);
		int r = plugin.open(new String[] { "/" + root.get(0).name }, "open");
		if (r != -2) throw new AssertionError("open new item gave " + r);
		idle();
		type("serverName", server);
		tick("sslTls", ssl);
		tick("useOkHttp", okHttp);
		// The two client checkboxes are always set opposite, so exactly one client is chosen.
		tick("useApache", !okHttp);
		type("userName", USER);
		type("password", PASSWORD);
		click("OK");
		idle();
	}

	View view(String idName) {
		// Id names are resolved at run time from the screen's package. An unknown name gives 0,
		// findViewById then finds nothing, and the casting callers fail.
		int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
		Dialog d = ShadowDialog.getLatestDialog();
		// A showing dialog takes priority over the activity, so an id present in both, such as OK
		// while the proxy dialog is open, reaches the dialog.
		View v = d != null && d.isShowing() ? d.findViewById(id) : null;
		return v != null ? v : screen.findViewById(id);
	}

	public void type(String idName, String text) { ((TextView) view(idName)).setText(text); }

	public void tick(String idName, boolean on) { ((CompoundButton) view(idName)).setChecked(on); }

	/**
	 * Idles after the click so the click's posted work, such as closing a dialog or screen, has
	 * already run.
	 */
	public void click(String idName) { view(idName).performClick(); idle(); }

	/** Draws the current screen (or its open dialog) into a PNG. */
	public void png(String file) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		View root = (d != null && d.isShowing() ? d.getWindow() : screen.getWindow()).getDecorView();
		// The width is fixed at 480 px and the height capped at 800 px. Layout then uses the
		// measured size, so the bitmap fits the content.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** name -> item of a listing, null if missing */
	public static PluginItem item(List<PluginItem> items, String name) {
		for (PluginItem i : items) if (i.name.equals(name)) return i;
		return null;
	}

	/** A file as the WebDAV server gives it ("/basic/..."), null if missing. */
	public static byte[] raw(String path) throws Exception {
		// Only spaces are percent-encoded, so the path must otherwise be ready for a URL.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path.replace(" ", "%20")).openConnection();
		// These credentials are the same as USER and PASSWORD.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:secret".getBytes()));
		// Only 404 maps to null; any other error status makes getInputStream throw.
		if (c.getResponseCode() == 404) return null;
		try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
	}

	/** The file name in dir, written with data unless data is null. */
	public static File local(File dir, String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		// With null data the file is left as it is, possibly absent, so it can serve as a download
		// target.
		if (data != null) Files.write(f.toPath(), data);
		return f;
	}

	public static String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

	/** A content provider on the files of dir, for the host's content: targets. */
	public static class Docs extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider. Every instance
		 * shares it.
		 */
		static File dir;
		File file(Uri u) { return new File(dir, u.getLastPathSegment()); }
		public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
			// The cursor has a single _size column, with one row holding the length when the file
			// exists and no rows otherwise.
			MatrixCursor m = new MatrixCursor(new String[] { "_size" });
			if (file(u).exists()) m.addRow(new Object[] { file(u).length() });
			return m;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			// parseMode turns mode strings such as "w" or "rw" into descriptor flags. Opening a
			// missing file for reading throws FileNotFoundException.
			return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
