/*
 * Checks the plug-in's rules that need no screen, under Robolectric. mockHost installs a
 * dispatcher and starts a MockWebServer that answers PROPFIND with 207 for the paths a test has
 * put into answers, and records every requested path. The listing test runs the same answers
 * through two connections, "ok" and "ap", so both clients must parse alike. The other tests call
 * OkDavConnection, Utilities and the plug-in's put and get directly, with no server request at
 * all.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the host calls rest on: multistatus parsing, DavConnection's own rules, Utilities, binder argument checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Each test gets its own server, because JUnit builds a new instance per test; stop shuts it
	 * down afterwards.
	 */
	private final MockWebServer mock = new MockWebServer();
	/** path -> {content type, body, "t" to send it in small throttled blocks} */
	private final Map<String, String[]> answers = new HashMap<>();
	/**
	 * Synchronized because the dispatcher adds paths on the server's threads while the test thread
	 * reads and clears the list.
	 */
	private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

	@After
	public void stop() throws Exception { mock.shutdown(); }

	/**
	 * The dispatcher must be set before start; tests fill answers after this call, which is fine
	 * because the dispatcher looks them up on every request.
	 */
	private Host mockHost() throws Exception {
		mock.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest r) {
				paths.add(r.getPath());
				String[] a = answers.get(r.getPath());
				// Unknown paths and any method other than PROPFIND get 404. For example, the
				// decomposed "/dav/gru%CC%88n" has no answer, which forces the retry checked
				// below.
				if (a == null || !"PROPFIND".equals(r.getMethod())) return new MockResponse().setResponseCode(404);
				MockResponse m = new MockResponse().setResponseCode(207).setHeader("Content-Type", a[0]).setBody(a[1]);
				// Sends 48 bytes, then waits 1 ms, so the parser sees the body in many small reads
				// and must join them.
				return a.length > 2 ? m.throttleBody(48, 1, TimeUnit.MILLISECONDS) : m;
			}
		});
		mock.start();
		return new Host();
	}

	private static String resp(String href, String props) {
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop>" + props
				+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
	}

	/**
	 * The leading " \r\n" before the XML declaration checks that whitespace ahead of it is
	 * tolerated; decl is either empty or an encoding attribute.
	 */
	private static String ms(String decl, String responses) {
		return " \r\n<?xml version=\"1.0\"" + decl + "?>\n<D:multistatus xmlns:D=\"DAV:\">" + responses + "</D:multistatus>";
	}

	/**
	 * Renders each item as name, a "/" for folders, size and modified time, each item ending in
	 * "|"; a -1 in the expected strings means the property was absent.
	 */
	private static String show(List<PluginItem> items) {
		StringBuilder s = new StringBuilder();
		for (PluginItem i : items)
			s.append(i.name).append(i.isDirectory ? "/" : "").append(' ').append(i.size).append(' ').append(i.modified).append('|');
		return s.toString();
	}

	/** PROPFIND answers parsed by the listing of both clients, the body arriving in small blocks. */
	@Test
	public void listingParsesMultistatus() throws Exception {
		Host host = mockHost();
		String dir = "<D:resourcetype><D:collection/></D:resourcetype>";
		// The first response is the folder itself and must not appear in the listing. The other
		// hrefs mix a relative path, a full URL with host and port, escapes such as %25 for "%",
		// raw non-ASCII characters, and %E4, which is not valid UTF-8 yet is expected to come out
		// as "ä".
		answers.put("/dav/dir", new String[] { "text/xml; charset=\"utf-8\"", ms(" encoding=\"utf-8\"",
				resp("/dav/dir/", dir)
				+ resp("/dav/dir/a%20b.txt", "<D:getcontentlength>13</D:getcontentlength><D:resourcetype/>"
						+ "<D:getlastmodified>Mon, 01 Jan 2024 10:00:00 GMT</D:getlastmodified>")
				+ resp("http://127.0.0.1:" + mock.getPort() + "/dav/dir/gr%C3%BCn%20100%25.txt", "<D:getcontentlength>7</D:getcontentlength>")
				+ resp("/dav/dir/sub%20folder/", dir)
				+ resp("/dav/dir/\u20acuro \u00f1.txt", "<D:getcontentlength>0</D:getcontentlength>")
				+ resp("/dav/dir/l%E4tin", "<D:getcontentlength>2</D:getcontentlength>")), "t" });
		// only the composed (NFC) form of the folder exists: the listing retries with it, then keeps it
		answers.put("/dav/gr%C3%BCn", new String[] { "text/xml; charset=utf-8", ms("",
				resp("/dav/gr%C3%BCn/", dir) + resp("/dav/gr%C3%BCn/f.txt", "<D:getcontentlength>1</D:getcontentlength>")) });
		// no charset anywhere: names in the connection's charset (ISO-8859-1)
		answers.put("/dav/latin", new String[] { "text/xml", ms("",
				resp("/dav/latin", dir) + resp("/dav/latin/gr%FCn.txt", "<D:getcontentlength>1</D:getcontentlength>")) });
		// Malformed multistatus with a closing propstat that has no opening tag; the listing must
		// return null rather than partial items.
		answers.put("/dav/broken", new String[] { "text/xml; charset=utf-8", ms("",
				"<D:response><D:href>/dav/broken/x</D:href></D:propstat></D:response>") });
		// The last argument is true only for "ok"; both runs share the same answers, so every
		// expectation holds for both connections.
		for (String name : new String[] { "ok", "ap" }) {
			host.createConnection(name, "127.0.0.1:" + mock.getPort() + "/dav", false, name.equals("ok"));
			assertEquals(name, "a b.txt 13 1704103200000|gr\u00fcn 100%.txt 7 -1|sub folder/ -1 -1|\u20acuro \u00f1.txt 0 -1|l\u00e4tin 2 -1|",
					show(host.plugin.list("/" + name + "/dav/dir")));
			assertEquals(name, "gr\u00fcn.txt 1 -1|", show(host.plugin.list("/" + name + "/dav/latin")));
			assertNull(name, host.plugin.list("/" + name + "/dav/broken"));
			// Cleared so that only the two following listings' requests are compared.
			paths.clear();
			assertEquals(name, "f.txt 1 -1|", show(host.plugin.list("/" + name + "/dav/gru\u0308n")));
			assertEquals(name, "f.txt 1 -1|", show(host.plugin.list("/" + name + "/dav/gru\u0308n")));
			// The first listing sends the decomposed path, gets 404 and retries composed, which is
			// two requests. The second goes straight to the composed form it kept, so there are
			// three in all.
			assertEquals(name, List.of("/dav/gru%CC%88n", "/dav/gr%C3%BCn", "/dav/gr%C3%BCn"), paths);
		}
		// Every stored preference value is scanned, so the password must be stored only in some
		// changed form.
		for (Object v : MultiServer.prefs(host.service).getAll().values())
			assertNotEquals("password stored as plain text", Host.PASSWORD, v);
	}

	/** Listing pages and the argument rules of put and get: huge folders come in pages "N/path"; bad names and modes are refused. */
	@Test
	public void pagingAndTransferArguments() throws Exception {
		Host host = mockHost();
		StringBuilder b = new StringBuilder(resp("/dav/big/", ""));
		// 236 'x' characters make every name 240 characters long. With 2500 of them the answer is
		// large enough to be split into pages.
		String pad = new String(new char[236]).replace('\0', 'x');
		// Zero-padded numbers keep the names in order, so the first and last names of the pages
		// can be checked.
		for (int i = 0; i < 2500; i++) b.append(resp("/dav/big/" + String.format("%04d", i) + pad, ""));
		answers.put("/dav/big", new String[] { "text/xml; charset=utf-8", ms("", b.toString()) });
		host.createConnection("ok", "127.0.0.1:" + mock.getPort() + "/dav", false, true);
		List<PluginItem> first = host.plugin.list("/ok/dav/big");
		// A "\t" item at the end of the first page marks that more pages follow; it is not a real
		// entry.
		assertEquals("\t", first.get(first.size() - 1).name);
		assertEquals("0000" + pad, first.get(0).name);
		// Asking for page 1 of a path that was never listed yields null.
		assertNull(host.plugin.list("1/ok/dav/other"));
		List<PluginItem> last = host.plugin.list("1/ok/dav/big");
		// The marker is subtracted, so the two pages together must hold exactly the 2500 entries.
		assertEquals(2500, first.size() - 1 + last.size());
		assertEquals("2499" + pad, last.get(last.size() - 1).name);
		// Once the last page has been handed out, the stored pages are dropped, so neither page 1
		// nor page 0 can be fetched again.
		assertNull("pages dropped after the last one", host.plugin.list("1/ok/dav/big"));
		assertNull(host.plugin.list("0/ok/dav/big"));

		int requests = mock.getRequestCount();
		File local = File.createTempFile("rules", ".txt");
		// Each refused call returns its own code. The names cover "/o", the new-connection entry,
		// a connection that does not exist, and mode values 8 and 16|1 on a valid path.
		assertEquals(4, host.plugin.put(local.getPath(), "/o", 2));
		assertEquals(2, host.plugin.get("/o", new String[] { local.getPath() }, 2, 0, -1));
		assertEquals(2, host.plugin.get("/<New connection>", new String[] { local.getPath() }, 2, 0, -1));
		assertEquals(3, host.plugin.put(local.getPath(), "/none/x.txt", 2));
		assertEquals(3, host.plugin.get("/none/x.txt", new String[] { local.getPath() }, 2, 0, -1));
		assertEquals(1, host.plugin.put(local.getPath(), "/ok/dav/x.txt", 8));
		assertEquals(1, host.plugin.put(local.getPath(), "/ok/dav/x.txt", 16 | 1));
		assertEquals("refused calls reach no server", requests, mock.getRequestCount());
		// A refused put leaves the local source file in place.
		assertTrue(local.exists());
	}

	/** DavConnection's own rules through a connection object built as list() builds it. */
	@Test
	public void connectionRules() throws Exception {
		Host host = new Host();
		PluginFunctions f = (PluginFunctions) host.plugin;
		// The prefixes are stripped in a fixed order: "TEST>LOG>h" sets both flags and leaves host
		// "h". "LOG>TEST>h" only sets logMode, because TEST is not looked for after LOG, so
		// "TEST>h" stays as the host.
		OkDavConnection c = new OkDavConnection(host.service, f, new ConnectSettings(host.service, "b", "TEST>LOG>h"), true);
		assertTrue(c.testMode && c.logMode);
		assertEquals("h", c.settings.host);
		OkDavConnection d = new OkDavConnection(host.service, f, new ConnectSettings(host.service, "b", "LOG>TEST>h"), true);
		assertTrue(d.logMode && !d.testMode);
		assertEquals("TEST>h", d.settings.host);

		// Space, %, <>"{}|^[]~`@=&# and non-ASCII are escaped, the latter as UTF-8 bytes (ü
		// becomes %C3%BC), while / ? + ; stay as they are.
		assertEquals("a%20b%25%3C%3E%22%7B%7D%7C%5E%5B%5D%7E%60%40%3D%26%23%C3%BC/?+;", c.urlEncode("a b%<>\"{}|^[]~`@=&#\u00fc/?+;"));
		assertEquals("/x%20y/z", c.encodePath("/x y/z"));
		assertEquals("/x", c.encodePath("x"));
		assertEquals("/", c.encodePath(""));
		// With unicodeNames off, characters are encoded as single bytes instead, so ü becomes %FC.
		c.settings.unicodeNames = false;
		assertEquals("gr%FCn", c.urlEncode("gr\u00fcn"));
		// Decoding works on bytes, accepts both hex cases, and leaves the truncated escape "%4"
		// unchanged.
		assertEquals("aA\u00fc%4", new String(c.urlDecode("a%41%c3%BC%4".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8));
		// Counts path segments, so a trailing slash adds nothing; "/" and "" both give 0.
		assertEquals(2, c.pathDepth("/a/b/"));
		assertEquals(2, c.pathDepth("/a/b"));
		assertEquals(0, c.pathDepth("/"));
		assertEquals(0, c.pathDepth(""));
		// The declaration is found even with spaces around "="; 1 stands for UTF-8, 0 for
		// ISO-8859-1 and 2 for no declaration.
		assertEquals(1, c.detectXmlEncoding("<?xml version=\"1.0\" encoding = \"UTF-8\"?><D:multistatus>"));
		assertEquals(0, c.detectXmlEncoding("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><D:multistatus>"));
		assertEquals(2, c.detectXmlEncoding("<D:multistatus xmlns:D=\"DAV:\">"));

		// Bytes and milliseconds. 5000 bytes in 2 ms is 2500000 bytes/s, or 2441.4 kbytes/s. 999
		// bytes in 1000 ms stays in bytes/s. 3000000 bytes in 2000000 ms is 1500 bytes/s, which is
		// 1.46 kbytes/s, shown truncated as 1.4. A time of 0 gives no rate.
		c.logCopyProgress("/a", "/b", 5000, 2);
		c.logCopyProgress("/a", "/b", 999, 1000);
		c.logCopyProgress("/a", "/b", 3000000, 2000000);
		c.logCopyProgress("/a", "/b", 10, 0);
		String p = "4 Copied /a -> /b, ";
		assertEquals(List.of(p + "5000 bytes, 2441.4 kbytes/s", p + "999 bytes, 999 bytes/s",
				p + "3000000 bytes, 1.4 kbytes/s", p + "10 bytes, "), host.log.subList(host.log.size() - 4, host.log.size()));

		// "\t" as the password marks one held by the host; retrievePassword fetches it from
		// host.passwords under the connection name.
		c.settings.password = "\t";
		host.passwords.put("b", "kept");
		assertTrue(c.retrievePassword());
		assertEquals("kept", c.settings.password);
		c.settings.password = "\t";
		host.passwords.clear();
		// When the host has none, the call fails and stores "\n". The third call sees "\n" and
		// returns true without opening another dialog; the last dialog stays the one request, "102
		// b".
		assertFalse(c.retrievePassword());
		assertEquals("\n", c.settings.password);
		int asked = host.dialogs.size();
		assertTrue("a cancelled password is not asked again", c.retrievePassword());
		assertEquals(asked, host.dialogs.size());
		assertEquals("102 b", host.dialogs.get(asked - 1));
	}

	/** The Utilities rules that saving, listing and transfers use. */
	@Test
	public void utilities() throws Exception {
		for (String s : new String[] { "secret", "p\u00e4ss w\u00f6rd \u20ac" }) {
			// Round trip for ASCII and for non-ASCII text; the encrypted form must not contain the
			// plain text.
			String e = Utilities.encryptPassword(s);
			assertFalse(e.contains(s));
			assertEquals(s, Utilities.decryptPassword(e));
		}
		// The empty password and the "\t" marker must pass through both directions unchanged, so
		// the marker survives saving.
		for (String s : new String[] { "", "\t" }) {
			assertEquals(s, Utilities.encryptPassword(s));
			assertEquals(s, Utilities.decryptPassword(s));
		}
		byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII), buf = new byte[10];
		// Returns at most 3 bytes per read, so readFully has to loop.
		FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(data)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException { return super.read(b, off, Math.min(len, 3)); }
		};
		// 3 + 3 + 2 bytes fill buf from offset 2. The next call finds only "89" left and returns
		// the short count 2 at end of stream.
		assertEquals(8, Utilities.readFully(slow, buf, 2, 8));
		assertEquals("01234567", new String(buf, 2, 8, StandardCharsets.US_ASCII));
		assertEquals(2, Utilities.readFully(slow, buf, 0, 8));
		assertEquals("/a/", Utilities.addTrailingSlash("/a"));
		assertEquals("/a/", Utilities.addTrailingSlash("/a/"));
		assertEquals("b.txt", Utilities.lastPart("/a/b.txt", '/'));
		assertEquals("b.txt", Utilities.lastPart("b.txt", '/'));
		// A u followed by a combining diaeresis is composed into a single ü.
		assertEquals("/gr\u00fcn", Utilities.normalizePath("/gru\u0308n"));
	}

	/** Backup/restore from a caller that is not the trusted host package is refused and writes nothing. */
	@Test
	public void backupRestoreRefused() throws Exception {
		Host host = new Host();
		// shared_prefs is the sibling of the app's files directory, where a restore would write
		// its XML file.
		File prefs = new File(host.service.getFilesDir().getCanonicalFile().getParentFile(), "shared_prefs");
		String[] buf = { "<map><string name=\"x\">y</string></map>" };
		// A refused restore returns 0 and must not create the file.
		assertEquals(0, host.plugin.get("restore:rules.xml", buf, 0, 0, -1));
		assertFalse(new File(prefs, "rules.xml").exists());
		String[] name = { "" };
		// Backup is refused with both -1 and 0 as the third argument, and the name array is left
		// as it was.
		assertEquals(0, host.plugin.get("backup:name", name, -1, 0, -1));
		assertEquals(0, host.plugin.get("backup:name", name, 0, 0, -1));
		assertEquals("", name[0]);
	}
}
