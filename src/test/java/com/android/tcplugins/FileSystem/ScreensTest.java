/*
 * Drives the plug-in's activities, dialogs and foreground notification under Robolectric through
 * the Host helper, which records log lines, dialogs and the current screen. Work started by a
 * listing or a click goes on other threads and posts back to the main looper, so waitFor keeps
 * draining that looper until a condition holds. Static state that listings leave behind
 * (PluginService.foregroundActive and Utilities.permissionResult) is reset before and after each
 * test. Where a listing blocks on a screen, as for the permission request, it runs on its own
 * thread while the test thread works the screen.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The plug-in's own screens and its foreground notification (certificate file picker, disconnect, options, password broadcasts, preferences, about, permission and config screens). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The notification permission name; tests deny or grant it through the application shadow.
	 */
	static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after each test, so neither earlier tests nor this one leak the flags.
	 */
	@Before
	@After
	public void reset() {
		PluginService.foregroundActive = false; // static: left over from other tests' listings
		Utilities.permissionResult = 0;
	}

	/**
	 * Up to 500 rounds of draining the main looper and sleeping 10 ms, at least 5 s in all; then
	 * it asserts, so a condition that never comes true fails the test instead of hanging it.
	 */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(ok.getAsBoolean());
	}

	/**
	 * Appending "" turns a missing text into "null", so a missing text fails the comparison
	 * instead of throwing.
	 */
	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT) + "";
	}

	@Test
	public void foregroundNotificationAndDisconnectAll() throws Exception {
		Host host = new Host();
		// The ForegroundService that PluginService starts and binds (Robolectric only records both).
		ServiceController<ForegroundService> fc = Robolectric.buildService(ForegroundService.class).create();
		ForegroundService fs = fc.get();
		// Registers the service's binder, so a bindService to ForegroundService receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), fs.onBind(null));
		host.createConnection("scr16a", Host.SERVER, false, true);
		host.createConnection("scr16b", Host.SERVER, false, true);
		assertNotNull(host.plugin.list("/scr16a/basic"));
		host.idle();
		// Robolectric does not run a started service, so the recorded intent is replayed into the
		// controller by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
		fc.withIntent(started).startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification id is 1; it appears only after the replayed start command has run on
		// the service's own thread.
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("scr16a", text(shadowOf(nm).getNotification(1)));
		assertEquals("WebDAV server:", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		assertNotNull(host.plugin.list("/scr16b/basic"));
		host.idle();
		// The notification text lists the open connections joined by ", " in the order they were
		// opened.
		assertEquals("scr16a, scr16b", text(shadowOf(nm).getNotification(1)));
		// After the disconnect, the text must shrink to the remaining connection.
		assertEquals("/", host.plugin.disconnect("/scr16a"));
		assertTrue(host.log.contains("2 DISCONNECT scr16a"));
		assertNull(host.service.functions.getConnection("scr16a"));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("scr16b", text(n));

		// The notification's "disconnect" opens LoadingActivity with disconnectAll.
		Intent di = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(LoadingActivity.class.getName(), di.getComponent().getClassName());
		assertTrue(di.getBooleanExtra("disconnectAll", false));
		Robolectric.buildActivity(LoadingActivity.class, di).setup().get();
		// LoadingActivity.running is static and clears when the disconnect-all work is done.
		waitFor(() -> !LoadingActivity.running);
		assertTrue(host.log.contains("2 DISCONNECT scr16b"));
		assertTrue(host.service.functions.connections.isEmpty());
		assertFalse(PluginService.foregroundActive);
		// Once the last connection is gone, the notification is removed and the service leaves the
		// foreground.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(shadowOf(fs).isForegroundStopped());
		// The worker thread is taken from the service before destroy, so it can be joined
		// afterwards.
		Thread worker = ((Looper) ReflectionHelpers.getField(fs, "mServiceLooper")).getThread();
		fc.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive()); // the worker thread ends with the service
	}

	@Test
	public void languageThemeCapabilitiesLink() throws Exception {
		Host host = new Host();
		// A language code switches the service's locale; the notice shown on the first listing
		// must then be in German.
		host.plugin.setOption("de", 0, 4096);
		assertEquals("de", host.service.locale.getLanguage());
		// open() still knows the rebuilt new-item label; the first listing's notice is in German.
		host.createConnection("scr17", Host.SERVER, false, true);
		assertNotNull(host.plugin.list("/scr17/basic"));
		assertTrue(host.dialogs.toString(), host.dialogs.stream().anyMatch(d -> d.startsWith("8 WebDAV: Dieses Plugin")));
		host.plugin.setOption("ar", 0, 4096);
		// Arabic sets the right-to-left flag.
		assertTrue(PluginService.isRtlLanguage());
		// An empty language goes back to the system locale.
		host.plugin.setOption("", 0, 4096);
		assertEquals(host.service.systemLocale, host.service.locale);

		host.plugin.setOption("LIGHT", 0, 4097);
		// Opening the root's properties starts MainPreferenceActivity; idle lets the start take
		// place before the screen is checked.
		assertEquals(0, host.plugin.open(new String[] { "/" }, "properties"));
		host.idle();
		assertTrue(host.screen instanceof MainPreferenceActivity);
		// The theme name chosen by setOption sets both the preference screen's theme and the
		// dialog theme, and a later change is picked up at once.
		assertEquals(R.style.MainThemeLight, (int) shadowOf(host.screen).callGetThemeResId());
		assertEquals(R.style.DialogLight, host.service.getThemeResId());
		host.plugin.setOption("DARK", 0, 4097);
		assertEquals(R.style.DialogDark, host.service.getThemeResId());

		// The whole bitmask is compared, so adding or removing any capability bit fails here.
		assertEquals(0x10c7fff | 0x20000, host.plugin.getCapabilities());
		// No link is given for a file.
		assertNull(host.plugin.getLink("/scr17/basic/hello.txt"));
	}

	@Test
	public void passwordBroadcasts() throws Exception {
		Host host = new Host();
		// OK with "encrypt" ticked: storepass hands the password to the host (101), "\t" is stored.
		host.createConnection("scr18", Host.SERVER, false, true);
		assertEquals(Host.PASSWORD, host.passwords.get("scr18"));
		assertEquals("\t", MultiServer.getSetting(app, "scr18", "password"));
		assertNotNull(host.plugin.list("/scr18/basic"));
		assertTrue(host.log.contains("1 CONNECT scr18"));

		// getpass: the screen opens without the password; edit-password fetches it (102) and reopens it.
		assertEquals(0, host.plugin.open(new String[] { "/scr18" }, "properties"));
		host.idle();
		Activity first = host.screen;
		// The field stays hidden until the password has been fetched from the host.
		assertEquals(View.GONE, host.view("password").getVisibility());
		host.click("editPass");
		assertTrue(host.dialogs.contains("102 scr18"));
		// Fetching the password rebuilds the screen as a new activity, now showing the password
		// with the encrypt box ticked.
		assertNotSame(first, host.screen);
		assertEquals(Host.PASSWORD, ((TextView) host.view("password")).getText().toString());
		assertTrue(((CheckBox) host.view("cryptPass")).isChecked());
		assertEquals(View.GONE, host.view("editPass").getVisibility());

		// refresh: OK without "encrypt" reports "refresh list" and drops the cached connection.
		host.log.clear();
		// Unticked, OK has to store the password itself rather than hand it to the host.
		host.tick("cryptPass", false);
		host.click("OK");
		assertTrue(host.log.toString(), host.log.contains("8 refresh list"));
		// The cached connection is dropped, so the next listing has to log a fresh CONNECT.
		assertTrue(host.service.functions.connections.isEmpty());
		assertNotNull(host.plugin.list("/scr18/basic"));
		assertTrue(host.log.contains("1 CONNECT scr18"));
	}

	@Test
	public void preferenceAllowViaPhoneReadByListing() throws Exception {
		Host host = new Host();
		host.createConnection("scr20", Host.SERVER, false, true);
		List<PluginItem> root = host.plugin.list("/");
		// The last entry of the root listing opens the main preference screen.
		assertEquals(0, host.plugin.open(new String[] { "/" + root.get(root.size() - 1).name }, "open"));
		host.idle();
		CheckBoxPreference p = (CheckBoxPreference) ((MainPreferenceActivity) host.screen).findPreference("allowViaPhone");
		assertTrue(p.isChecked());
		// setChecked writes the preference, which the next listing reads.
		p.setChecked(false);
		// Robolectric's network is mobile: the listing asks to turn on Wi-Fi and, unanswered, fails.
		assertNull(host.plugin.list("/scr20/basic"));
		assertTrue(host.dialogs.toString(), host.dialogs.stream().anyMatch(d -> d.startsWith("9 WebDAV\n***")));
		// "***" allows mobile data for this listing and stores the preference again.
		host.answers.add("***");
		assertNotNull(host.plugin.list("/scr20/basic"));
		// The answer also writes the preference back to true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("allowViaPhone", false));
	}

	@Test
	public void aboutScreen() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Button b1 = a.findViewById(R.id.Button01);
		// While the host app is not installed, the first button does not say "switch".
		assertNotEquals(a.getString(R.string.switchToTC), b1.getText().toString());
		a.findViewById(R.id.Button03).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String privacy;
		try (InputStream in = a.getResources().openRawResource(R.raw.privacy)) {
			privacy = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The privacy text is the raw resource shown unchanged.
		assertEquals(privacy, shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// Host not installed: the switch button opens the store page and closes the screen.
		b1.performClick();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		assertTrue(a.isFinishing());

		// Installed (its launcher activity has an icon): the button says so and switches to it.
		String pkg = market.getData().getQueryParameter("id");
		// The host's launcher activity is the package name plus its own last segment; for "a.b.C"
		// that gives "a.b.C.C".
		ComponentName host = new ComponentName(pkg, pkg + pkg.substring(pkg.lastIndexOf('.')));
		// An icon registered for that activity makes the package manager report the host as
		// installed.
		shadowOf(a.getPackageManager()).addActivityIcon(host, new ColorDrawable());
		AboutActivity b = Robolectric.buildActivity(AboutActivity.class).setup().get();
		b1 = b.findViewById(R.id.Button01);
		assertEquals(b.getString(R.string.switchToTC), b1.getText().toString());
		b1.performClick();
		assertEquals(host, shadowOf(b).getNextStartedActivity().getComponent());
		// The second button opens the same store link.
		b.findViewById(R.id.Button02).performClick();
		assertEquals(market.getData(), shadowOf(b).getNextStartedActivity().getData());
	}

	@Test
	public void permissionScreenCancelAndGrant() throws Exception {
		Host host = new Host();
		host.createConnection("scr22", Host.SERVER, false, true);
		// Both rounds start with the permission denied.
		shadowOf(app).denyPermissions(NOTIFY);
		for (boolean grant : new boolean[] { false, true }) {
			host.screen = null;
			List<Object> result = new ArrayList<>();
			// The listing waits on the permission screen, so it runs on its own thread while the
			// test thread answers that screen.
			Thread t = new Thread(() -> {
				try {
					result.add(host.plugin.list("/scr22/basic"));
				} catch (Exception e) {
					result.add(e);
				}
			});
			t.start();
			waitFor(() -> host.screen instanceof PermissionRequestActivity);
			PermissionRequestActivity pa = (PermissionRequestActivity) host.screen;
			assertArrayEquals(new String[] { NOTIFY }, shadowOf(pa).getLastRequestedPermission().requestedPermissions);
			if (grant) {
				shadowOf(app).grantPermissions(NOTIFY);
				pa.onRequestPermissionsResult(1, new String[] { NOTIFY }, new int[] { PackageManager.PERMISSION_GRANTED });
			} else {
				((ViewGroup) ((ViewGroup) pa.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
				new Instrumentation().callActivityOnStop(pa); // what the system does after finish()
			}
			assertTrue(pa.isFinishing());
			waitFor(() -> !t.isAlive());
			// The result is 1 when granted and -1 when not.
			assertEquals(grant ? 1 : -1, Utilities.permissionResult);
			// From API 33 on the listing goes on either way.
			assertTrue(result.get(0) instanceof List);
		}
	}

	@Test
	public void configActivity() throws Exception {
		Host host = new Host();
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// The activity registers itself with the service when it is created.
		assertSame(c, host.service.activity);
		// Button01 finishes the screen with RESULT_CANCELED.
		c.findViewById(R.id.Button01).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}

	@Test
	public void certificateFilePicker() throws Exception {
		Host host = new Host();
		host.createConnection("scr4", "127.0.0.1:18444/basic", true, true);
		File root = Environment.getExternalStorageDirectory(), certs = new File(root, "certs");
		certs.mkdirs();
		// The filter must show a.p12 and certs, show c.P12 despite its upper-case extension, and
		// hide b.txt.
		for (File f : new File[] { new File(root, "a.p12"), new File(root, "b.txt"), new File(certs, "c.P12") })
			Files.write(f.toPath(), new byte[] { 1 });
		assertEquals(0, host.plugin.open(new String[] { "/scr4" }, "properties"));
		host.idle();
		// The own file dialog is used below API 29 (the system picker from then on).
		int sdk = Build.VERSION.SDK_INT;
		// The version is restored in finally, so later code and tests see the real level even if
		// the click throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			host.click("browseUserCert");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.fileList);
		TextView dir = d.findViewById(R.id.curDir);
		List<String> names = names(lv);
		assertEquals(root.getAbsolutePath() + "/*.p12", dir.getText().toString());
		assertTrue(names.toString(), names.contains("certs") && names.contains("a.p12") && !names.contains("b.txt"));
		lv.performItemClick(null, names.indexOf("certs"), 0);
		// A subfolder lists ".." first; clicking it at index 0 goes back up.
		assertEquals(List.of("..", "c.P12"), names(lv));
		assertEquals(certs.getAbsolutePath() + "/*.p12", dir.getText().toString());
		lv.performItemClick(null, 0, 0);
		assertEquals(root.getAbsolutePath() + "/*.p12", dir.getText().toString());
		// Picking a file closes the dialog, puts its path into userCert and ticks certCheck.
		lv.performItemClick(null, names(lv).indexOf("a.p12"), 0);
		assertFalse(d.isShowing());
		assertEquals(new File(root, "a.p12").getAbsolutePath(), ((TextView) host.view("userCert")).getText().toString());
		assertTrue(((CheckBox) host.view("certCheck")).isChecked());
	}

	/**
	 * Reads each list entry as TwoRowText and collects its name, the way the dialog shows it.
	 */
	static List<String> names(ListView lv) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			r.add(((TwoRowText) lv.getItemAtPosition(i)).getName());
		return r;
	}
}
