/*
 * Covers saved connections end to end: the root list and its icons, the settings screen, the proxy
 * dialog, copying, renaming and deleting connections, and address parsing. Each test gets a fresh
 * Host whose service doubles as the Context for reading stored settings back through
 * ConnectSettings and MultiServer. UI steps run through Host helpers that find views by id name,
 * type, tick and click, with host.idle() needed after an open so the started screen exists before
 * its views are used. host.dialogs and host.log record what the plug-in asked and reported, so the
 * asserted dialog numbers and texts pin down which request was made.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saved connections: root list, settings screen, proxy dialog, copy/rename/delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionsTest {
	Host host;
	Context ctx;

	@Before
	public void bind() throws Exception {
		host = new Host();
		ctx = host.service;
	}

	/**
	 * Names in the order the plug-in lists them, used to check both order and count.
	 */
	List<String> rootNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (Object o : host.plugin.list("/")) names.add(((PluginItem) o).name);
		return names;
	}

	ConnectActivity settingsScreen(String name) throws Exception {
		// Opening with "properties" must return 0; after idle, host.screen is the settings
		// activity it started.
		assertEquals(0, host.plugin.open(new String[] { "/" + name }, "properties"));
		host.idle();
		return (ConnectActivity) host.screen;
	}

	String text(String id) { return ((TextView) host.view(id)).getText().toString(); }

	boolean shown(String id) { return host.view(id).getVisibility() == View.VISIBLE; }

	/**
	 * A thumbnail matches only if it equals the drawable scaled by the display density with
	 * Utilities.scaleBitmap, so a wrong drawable or a wrong scale both fail.
	 */
	boolean same(Bitmap bm, int drawable) {
		Bitmap b = ((BitmapDrawable) ctx.getResources().getDrawable(drawable)).getBitmap();
		return bm.sameAs(Utilities.scaleBitmap(b, ctx.getResources().getDisplayMetrics().density));
	}

	@Test
	public void newConnectionRootListIconsAndOpen() throws Exception {
		// The settings entry name is built from the resource string wrapped as "<...& Privacy>",
		// matching the last root entry.
		String newItem = ctx.getString(R.string.newItem), settings = "<" + ctx.getString(R.string.settings) + " & Privacy>";
		host.answers.add("my/dav");
		String[] buf = { "/" + newItem };
		assertEquals(-2, host.plugin.open(buf, "open"));
		assertEquals("///", buf[0]);
		host.idle();
		assertTrue(host.dialogs.contains("0 " + ctx.getString(R.string.title_newServer) + ": " + ctx.getString(R.string.newConnectionName)));
		// The typed name "my/dav" is saved as "my_dav", so the slash can't split the plug-in path.
		assertEquals("server:my_dav", host.screen.getIntent().getDataString());
		host.type("serverName", "127.0.0.1:18443/basic");
		host.tick("sslTls", true);
		host.click("OK");
		host.createConnection("Plain", Host.SERVER, false, true);

		assertEquals(Arrays.asList(newItem, "my_dav", "Plain", settings), rootNames());
		assertTrue(same(host.plugin.getThumbnail("/" + newItem), R.drawable.add));
		assertTrue(same(host.plugin.getThumbnail("/" + settings), R.drawable.configure));
		assertTrue(same(host.plugin.getThumbnail("/my_dav"), R.drawable.connection_secure));
		assertTrue(same(host.plugin.getThumbnail("/Plain"), R.drawable.connection));
		assertNull(host.plugin.getThumbnail("/Plain/dir"));

		// Opening a connection returns -2 and redirects to its start folder "basic"; opening a
		// folder inside it returns -1.
		buf[0] = "/my_dav";
		assertEquals(-2, host.plugin.open(buf, "open"));
		assertEquals("///my_dav/basic", buf[0]);
		buf[0] = "/my_dav/basic";
		assertEquals(-1, host.plugin.open(buf, "open"));
	}

	@Test
	public void settingsPasswordKeptByHostOrEncryptedAndSurviveNewService() throws Exception {
		host.createConnection("kept", "127.0.0.1:8080/dav/x", true, false);
		assertEquals("secret", host.passwords.get("kept"));
		// The stored password "\t" marks a password held by the host, while host.passwords keeps
		// the real one.
		assertEquals("\t", MultiServer.getSetting(ctx, "kept", "password"));

		ConnectActivity first = settingsScreen("kept");
		assertTrue(host.dialogs.contains("103 kept"));
		assertEquals("127.0.0.1:8080/dav/x", text("serverName"));
		assertTrue(((CompoundButton) host.view("sslTls")).isChecked());
		// createConnection's fourth argument false shows as useApache ticked, and reads back below
		// as useOkHttp false.
		assertTrue(((CompoundButton) host.view("useApache")).isChecked());
		assertFalse(shown("password") || shown("cryptPass"));
		host.click("editPass"); // saves with "\t", then asks the host (102) and reopens with the password
		assertTrue(first.isFinishing());
		assertNotSame(first, host.screen);
		assertEquals("secret", text("password"));
		assertTrue(((CompoundButton) host.view("cryptPass")).isChecked());
		assertFalse(shown("editPass"));
		host.tick("cryptPass", false);
		host.click("OK");
		// With cryptPass unticked and OK, the password is stored encrypted, not as "\t" or plain
		// text, and decrypts back to "secret".
		String stored = MultiServer.getSetting(ctx, "kept", "password");
		assertNotEquals("secret", stored);
		assertEquals("secret", Utilities.decryptPassword(stored));
		assertTrue(host.log.contains("8 refresh list"));

		// A second Host on the same stored preferences reads the connection back, so the settings
		// survive a new service.
		Host other = new Host();
		assertEquals(3, other.plugin.list("/").size());
		ConnectSettings cs = new ConnectSettings(other.service, "kept");
		assertEquals("127.0.0.1", cs.host);
		assertEquals(8080, cs.port);
		assertTrue(cs.hasPort && cs.useHttps && !cs.useOkHttp);
		assertEquals("dav/x", cs.startPath);
		assertEquals(Host.USER, cs.userName);
		assertEquals("secret", cs.password);
	}

	@Test
	public void settingsOkCancelHelp() throws Exception {
		host.createConnection("c", Host.SERVER, false, true);
		ConnectActivity a = settingsScreen("c");
		host.click("help1");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		// The help text ends with the "LOG>servername" hint.
		assertEquals(ctx.getString(R.string.helpServerDav) + "\nLOG>servername", shadowOf(help).getMessage().toString());
		help.dismiss();
		host.type("serverName", "");
		// An empty server name leaves nothing to save, so OK keeps the screen open; Cancel then
		// discards the typed "elsewhere".
		host.click("OK"); // nothing to save: stays open
		assertFalse(a.isFinishing());
		host.type("serverName", "elsewhere");
		host.click("Cancel");
		assertTrue(a.isFinishing());
		assertEquals("127.0.0.1", new ConnectSettings(ctx, "c").host);

		settingsScreen("c");
		host.type("serverName", "LOG>example.com/dav");
		host.tick("sslTls", true);
		host.click("OK");
		ConnectSettings cs = new ConnectSettings(ctx, "c");
		// The "LOG>" prefix stays part of host; https without a typed port gives port 443 and
		// hasPort false.
		assertEquals("LOG>example.com", cs.host);
		assertTrue(cs.useHttps && !cs.hasPort);
		assertEquals(443, cs.port);
		assertTrue(MultiServer.getServerUrl(ctx, "c").startsWith("https:"));

		// A name with no saved connection opens as a new one, and OK saves it under that name.
		settingsScreen("unsaved"); // no connection saved under that name: opens as a new one
		host.type("serverName", "example.org");
		host.click("OK");
		assertEquals("example.org", new ConnectSettings(ctx, "unsaved").host);
	}

	@Test
	public void proxyDialogAddEditRenameDelete() throws Exception {
		host.createConnection("px", Host.SERVER, false, true);
		android.content.SharedPreferences fw = ctx.getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE);
		settingsScreen("px");
		host.click("firewallButton");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.type("serverName", "127.0.0.1:18081");
		host.type("userName", "proxy");
		host.type("password", "proxysecret");
		host.click("OK");
		String v = fw.getString("127.0.0.1:18081", "");
		// The entry is keyed by host:port, holds name, user and password joined by tabs, and does
		// not end with the plain password.
		assertTrue(v, v.startsWith("127.0.0.1:18081\tproxy\t") && !v.endsWith("proxysecret"));
		assertEquals("127.0.0.1:18081", ((Spinner) host.view("firewallSpinner")).getSelectedItem());
		host.click("OK");
		ConnectSettings cs = new ConnectSettings(ctx, "px");
		assertEquals("127.0.0.1:18081", cs.firewall);
		assertEquals("127.0.0.1", cs.proxyHost);
		assertEquals(18081, cs.proxyPort);
		assertEquals("proxy", cs.proxyUser);
		assertEquals("proxysecret", cs.proxyPassword);

		settingsScreen("px"); // edit and rename
		host.click("firewallButton");
		assertEquals("127.0.0.1:18081", text("serverName"));
		assertEquals("proxysecret", text("password"));
		host.type("serverName", "localhost:18081");
		host.type("userName", "proxy2");
		host.click("OK");
		// Renaming in the dialog removes the old key and stores the entry under the new one.
		assertFalse(fw.contains("127.0.0.1:18081"));
		assertTrue(fw.getString("localhost:18081", "").startsWith("localhost:18081\tproxy2\t"));
		Spinner sp = (Spinner) host.view("firewallSpinner");
		assertEquals("localhost:18081", sp.getSelectedItem());

		host.click("firewallButton"); // Cancel keeps it, an emptied name deletes it
		host.type("serverName", "");
		host.click("Cancel");
		assertTrue(fw.contains("localhost:18081"));
		host.click("firewallButton");
		host.type("serverName", "");
		host.click("OK");
		// Cancel keeps an emptied entry; OK with an empty name deletes it, leaving no proxies
		// stored.
		assertTrue(fw.getAll().isEmpty());
		sp = (Spinner) host.view("firewallSpinner");
		// With no proxies left the spinner has two entries; selecting position 1 opens the dialog
		// for a new proxy with an empty name.
		assertEquals(2, sp.getCount());
		assertEquals(0, sp.getSelectedItemPosition());

		android.app.Dialog before = ShadowDialog.getLatestDialog();
		sp.setSelection(1); // "new proxy" opens the dialog
		host.idle();
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals("", text("serverName"));
		host.click("Cancel");
		// Saving with position 0 leaves the connection with an empty firewall and proxy host, as
		// asserted below.
		sp.setSelection(0);
		host.click("OK");
		cs = new ConnectSettings(ctx, "px");
		assertEquals("", cs.firewall);
		assertEquals("", cs.proxyHost);
	}

	@Test
	public void copyRenameDeleteSavedConnection() throws Exception {
		host.createConnection("a", Host.SERVER, false, true);
		IPluginFunctions p = host.plugin;
		// The third argument false copies: dialog 104 names both connections, and b gets a's host
		// and start path.
		assertEquals(0, p.move("/a", "/b", false, false, 0, 0));
		assertTrue(host.dialogs.contains("104 a: b"));
		assertEquals("127.0.0.1", new ConnectSettings(ctx, "b").host);
		assertEquals("basic", new ConnectSettings(ctx, "b").startPath);
		// With true the connection is renamed: dialog 105, and b no longer exists.
		assertEquals(0, p.move("/b", "/c", true, false, 0, 0));
		assertTrue(host.dialogs.contains("105 b: c"));
		assertFalse(MultiServer.serverExists(ctx, "b"));
		// A target name already in use returns 1 for a move and also with the fourth argument
		// true, and a is left in place.
		assertEquals(1, p.move("/a", "/c", true, false, 0, 0)); // duplicate name
		assertEquals(1, p.move("/a", "/c", false, true, 0, 0));
		assertTrue(MultiServer.serverExists(ctx, "a"));
		// A missing source returns 2 and creates nothing.
		assertEquals(2, p.move("/ghost", "/d", false, false, 0, 0));
		assertFalse(MultiServer.serverExists(ctx, "d"));

		assertTrue(p.delete2("/c"));
		assertTrue(host.dialogs.contains("106 c"));
		// After deleting c the root holds the new item, a and the settings entry, so a is at index
		// 1; a second delete returns false.
		assertEquals(Arrays.asList("a"), rootNames().subList(1, 2));
		assertEquals(3, rootNames().size());
		assertFalse(p.delete2("/c"));
	}

	@Test
	public void pathHelpersAndParseHost() {
		// The server id is the first path segment, "" for the root; the remote path is the rest
		// with its leading slash, "" for a bare name.
		assertEquals("name", MultiServer.getServerId("/name/dir/f"));
		assertEquals("name", MultiServer.getServerId("/name"));
		assertEquals("", MultiServer.getServerId("/"));
		assertEquals("", MultiServer.getRemotePath("/name"));
		assertEquals("/dir/f", MultiServer.getRemotePath("/name/dir/f"));

		// Columns: typed address, then expected host, port, hasPort, https and start path; no port
		// gives 443 or 80 by scheme, a "LOG>TEST>" prefix stays in host ahead of the parsed
		// scheme, and IPv6 brackets stay in host.
		String[][] cases = { // typed, host, port, hasPort, https, startPath
				{ "https://example.com/dav", "example.com", "443", "false", "true", "dav" },
				{ "HTTP://example.com:8080", "example.com", "8080", "true", "false", "" },
				{ "example.com/a/b", "example.com", "80", "false", "false", "a/b" },
				{ "LOG>TEST>https://h:8443/x", "LOG>TEST>h", "8443", "true", "true", "x" },
				{ "[::1]:8081/p", "[::1]", "8081", "true", "false", "p" },
				{ "[fe80::1]", "[fe80::1]", "80", "false", "false", "" },
		};
		for (String[] c : cases) {
			ConnectSettings s = MultiServer.createServer(null, "n", c[0]);
			s.useHttps = true; // a scheme-less address resets it
			s.parseHost(true);
			assertEquals(c[0], Arrays.asList(c).subList(1, 6),
					Arrays.asList(s.host, "" + s.port, "" + s.hasPort, "" + s.useHttps, s.startPath));
		}
		ConnectSettings s = MultiServer.createServer(null, "n", "example.com");
		s.useHttps = true;
		// With false, the https flag set beforehand survives a scheme-less address and the default
		// port follows it, 443.
		s.parseHost(false);
		assertTrue(s.useHttps);
		assertEquals(443, s.port);
	}
}
