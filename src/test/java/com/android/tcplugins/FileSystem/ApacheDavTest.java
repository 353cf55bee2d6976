/*
 * Runs the plug-in's WebDAV calls over its Apache-client connections against local servers and
 * checks listing, logins, certificates, proxies, transfers, resume, moves, streaming and aborts
 * end to end. Each test works through the same IPluginFunctions object that Host exposes. setUp
 * opens the "ap" connection and makes a randomly named folder on the share, and tearDown removes
 * it again. Helpers from Host (item, local, text, raw) build local files and fetch server bytes
 * for comparison. Plug-in paths start with the connection name, so dir.substring(3) strips "/ap"
 * and leaves the path that raw() and other connections see on the server.
 */
package com.android.tcplugins.FileSystem;

import static com.android.tcplugins.FileSystem.Host.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The WebDAV calls with connections on the Apache client, against the local WebDAV server. */
@RunWith(RobolectricTestRunner.class)
public class ApacheDavTest {
	/**
	 * First segment "ap" is the connection name made in setUp; the rest is the folder on the
	 * server.
	 */
	static final String SHARE = "/ap/basic";
	Host host;
	IPluginFunctions p;
	String dir; // own folder on the share, as plug-in path
	/**
	 * Root of the TemporaryFolder rule, fresh for every test, so local file names can repeat
	 * across tests.
	 */
	File tmp;
	@Rule public TemporaryFolder tf = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// The list is asserted before mkdir, so a broken connection fails here and not as a
		// confusing mkdir failure; the random hex suffix keeps folders from separate runs apart.
		host = new Host();
		p = host.plugin;
		host.createConnection("ap", Host.SERVER, false, false);
		assertNotNull(p.list(SHARE));
		dir = SHARE + "/apache-test-" + Integer.toHexString(new Random().nextInt());
		assertTrue(p.mkdir(dir));
		tmp = tf.getRoot();
	}

	@After
	public void tearDown() throws Exception {
		// The abort flag is cleared first so the cleanup calls below still run after a test that
		// left the share aborted; abortStopsRunningDownload shows that calls are refused with 5
		// while it is set.
		p.setAborted(dir, false);
		p.list(SHARE); // saving a connection drops the open ones
		// Only mkdirDeleteMoveCopy creates the "-b" folder; in other tests this removal targets a
		// missing folder and its result is ignored.
		p.removeFile(dir);
		p.removeFile(dir + "-b");
	}

	/**
	 * Wraps the one local target in the array form get expects, passes the mode through and fixes
	 * the last two arguments at 0 and -1; returns the plug-in's result code.
	 */
	int get(String remote, File f, int mode) throws Exception {
		return p.get(remote, new String[] { f.getPath() }, mode, 0, -1);
	}

	@Test
	public void listBasicDigestAndErrors() throws Exception {
		List<PluginItem> items = p.list(SHARE);
		// "Hello WebDAV\n" is 13 bytes (12 characters plus the newline), and the same text is
		// checked by content in getToFileAndContentUri.
		assertEquals(13, item(items, "hello.txt").size);
		assertEquals(300000, item(items, "big.bin").size);
		// The umlaut, the space and the percent sign in this name check that the plug-in encodes
		// and decodes paths on the way to and from the server.
		assertEquals(7, item(items, "grün 100%.txt").size);
		assertTrue(item(items, "folder one").isDirectory);
		assertTrue(item(items, "hello.txt").modified > 0);
		assertNotNull(item(p.list(SHARE + "/folder one"), "inner file.txt"));

		host.createConnection("dg", "127.0.0.1:18080/digest", false, false);
		// The queued answer is consumed by the second password request, so an empty queue
		// afterwards proves the plug-in asked again after the refusal.
		host.passwords.put("dg", "wrong"); // the server refuses it: asked again (dialog 2)
		host.answers.add(Host.PASSWORD);
		assertNotNull(item(p.list("/dg/digest"), "hello.txt"));
		assertTrue(host.answers.isEmpty());
		// Appending dir minus the SHARE prefix puts the test folder's name under the digest share,
		// so upload and download run with digest login.
		String dg = "/dg/digest" + dir.substring(SHARE.length()) + "/d.txt";
		assertEquals(0, p.put(local(tmp, "d.txt", "digest".getBytes()).getPath(), dg, 0));
		assertEquals(0, get(dg, local(tmp, "d2.txt", null), 0));
		assertEquals("digest", text(new File(tmp, "d2.txt")));

		// Clearing the log before each failing call makes the contains check see only that call's
		// error text.
		host.log.clear();
		assertNull(p.list(SHARE + "/no such folder"));
		assertTrue(host.log.toString(), host.log.toString().contains("Not Found"));
		// A name under .invalid never resolves, so the listing fails at connect and the log must
		// name the host.
		host.createConnection("bad", "no-such-host.invalid", false, false);
		host.log.clear();
		assertNull(p.list("/bad"));
		assertTrue(host.log.toString(), host.log.toString().contains("no-such-host.invalid"));
	}

	@Test
	public void httpsCertificateAcceptedOnceThenRemembered() throws Exception {
		host.createConnection("tls", "127.0.0.1:18443/basic", true, false);
		String[] buf = { "/tls/basic/hello.txt" };
		assertEquals(0, p.open(buf, "startserver")); // streaming asks for the certificate too
		// "9 " is matched as the dialog-number prefix in host.dialogs, here the certificate
		// question.
		assertTrue(host.dialogs.toString().contains("9 "));
		host.dialogs.clear();
		assertNull(p.list("/tls/basic")); // refused: no answer
		assertTrue(host.dialogs.toString().contains("9 "));
		host.answers.add("yes");
		assertNotNull(item(p.list("/tls/basic"), "hello.txt"));
		p.disconnect("/tls");
		host.dialogs.clear();
		// After disconnect a fresh connection is made, and no certificate dialog this time shows
		// the earlier "yes" outlived the connection.
		assertNotNull(item(p.list("/tls/basic"), "hello.txt"));
		assertFalse(host.dialogs.toString(), host.dialogs.toString().contains("9 "));
	}

	@Test
	public void clientCertificate() throws Exception {
		host.createConnection("cc", "127.0.0.1:18444/basic", true, false);
		host.answers.add("yes"); // self-signed server
		assertNull(p.list("/cc/basic")); // no client certificate yet
		// Opens the connection's settings screen; host.idle() lets the started activity come up
		// before its views are ticked and typed.
		p.open(new String[] { "/cc" }, "properties");
		host.idle();
		host.tick("certCheck", true);
		host.type("userCert", Host.RUN + "/client.p12");
		host.click("OK");
		// The answers are queued in the order the plug-in asks for them, as the comments name; a
		// different order would hand the wrong text to a dialog.
		host.answers.add(Host.RUN + "/client.p12"); // access to the local file (dialog 200)
		host.answers.add("yes"); // not saved yet: the first connection failed
		host.answers.add(Host.PASSWORD); // log-in: the connection password opened the p12 (dialog 2)
		assertNotNull(item(p.list("/cc/basic"), "hello.txt"));
	}

	@Test
	public void proxyWithLogin() throws Exception {
		host.createConnection("px", Host.SERVER, false, false);
		p.open(new String[] { "/px" }, "properties");
		host.idle();
		host.click("firewallButton");
		host.type("serverName", "127.0.0.1:18081");
		host.type("userName", "proxy");
		host.type("password", "proxysecret");
		host.click("OK"); // the proxy dialog
		host.click("OK"); // the settings screen
		assertNotNull(item(p.list("/px/basic"), "hello.txt"));
		host.createConnection("pxs", "127.0.0.1:18443/basic", true, false); // https through the proxy
		// The second connection gets its proxy by setting the "firewall" key directly instead of
		// through the screen, using the same HTTPFIREWALLS entry the dialog saved.
		MultiServer.setSetting(host.service, "pxs", "firewall", "127.0.0.1:18081");
		host.answers.add("yes");
		assertNotNull(item(p.list("/pxs/basic"), "hello.txt"));
		p.disconnect("/px");
		p.disconnect("/pxs");
		// The stored value is name, user and encrypted password joined by tabs; swapping in a
		// wrong password makes both lists fail, which proves both connections send the proxy
		// login.
		host.service.getSharedPreferences("HTTPFIREWALLS", 0).edit()
				.putString("127.0.0.1:18081", "127.0.0.1:18081\tproxy\t" + Utilities.encryptPassword("wrong")).commit();
		assertNull(p.list("/px/basic")); // the proxy is used: its log-in counts
		assertNull(p.list("/pxs/basic"));
	}

	@Test
	public void getToFileAndContentUri() throws Exception {
		// Raw server bytes of big.bin, used to check the resumed tail and the streamed ranges.
		byte[] big = raw("/basic/big.bin");
		File f = local(tmp, "hello.txt", null);
		assertEquals(0, get(SHARE + "/hello.txt", f, 0));
		assertEquals("Hello WebDAV\n", text(f));
		assertEquals(7, get(SHARE + "/hello.txt", f, 0)); // exists, no overwrite bit
		Files.write(f.toPath(), new byte[] { 1 });
		assertEquals(0, get(SHARE + "/hello.txt", f, 2)); // write: replaced
		assertEquals(13, f.length());

		// Mode 4 with a 100000-byte local file resumes from offset 100000, so the first 100000
		// bytes stay zero and bytes 100000..299999 must match the server, 300000 in all.
		File g = local(tmp, "big.bin", new byte[100000]); // resume after 100000 bytes
		assertEquals(0, get(SHARE + "/big.bin", g, 4));
		byte[] got = Files.readAllBytes(g.toPath());
		assertArrayEquals(new byte[100000], Arrays.copyOf(got, 100000));
		assertArrayEquals(Arrays.copyOfRange(big, 100000, 300000), Arrays.copyOfRange(got, 100000, got.length));

		assertEquals(0, p.put(f.getPath(), dir + "/moved.txt", 0));
		// Mode 1 deletes the remote file after downloading it, so it is gone from the next
		// listing.
		assertEquals(0, get(dir + "/moved.txt", local(tmp, "moved.txt", null), 1)); // move
		assertNull(item(p.list(dir), "moved.txt"));

		// Registers Docs under the authority "apache.test" with tmp as its folder, so the content
		// URI target below lands in tmp/c.txt.
		Robolectric.buildContentProvider(Docs.class).create("apache.test");
		Docs.dir = tmp;
		assertEquals(0, p.get(SHARE + "/hello.txt", new String[] { "content://apache.test/c.txt" }, 0, 0, -1));
		assertEquals("Hello WebDAV\n", text(new File(tmp, "c.txt")));

		// Runs on another thread with a 20 s limit so that a connection held by an error shows up
		// as a timeout rather than a hung test: three failed downloads returning 3, then a listing
		// that must still get a connection.
		ExecutorService ex = Executors.newSingleThreadExecutor(); // an error answer frees its connection
		Future<List<PluginItem>> r = ex.submit(() -> {
			for (int i = 0; i < 3; i++)
				assertEquals(3, get(SHARE + "/missing.txt", local(tmp, "m.txt", null), 2));
			return p.list(SHARE);
		});
		assertNotNull(r.get(20, TimeUnit.SECONDS));
		ex.shutdown();
	}

	@Test
	public void putResumeAndMove() throws Exception {
		byte[] data = new byte[200000];
		new Random().nextBytes(data);
		// The first upload is 100000 zero bytes; the local file is then replaced by 200000 random
		// bytes.
		File f = local(tmp, "up.bin", new byte[100000]);
		assertEquals(0, p.put(f.getPath(), dir + "/up.bin", 0));
		Files.write(f.toPath(), data);
		assertEquals(0, p.put(f.getPath(), dir + "/up.bin", 4)); // resume: only the rest is sent
		byte[] remote = raw(dir.substring(3) + "/up.bin");
		assertEquals(200000, remote.length);
		// The first half on the server is still zeros, so the resume left it untouched and only
		// bytes 100000..199999 came from the new data.
		assertArrayEquals(new byte[100000], Arrays.copyOf(remote, 100000));
		assertArrayEquals(Arrays.copyOfRange(data, 100000, 200000), Arrays.copyOfRange(remote, 100000, 200000));
		assertEquals(1, p.put(f.getPath(), dir + "/up.bin", 8)); // target exists, neither write nor overwrite
		// Mode 1 uploads and then deletes the local source, so the file is gone and up2.bin holds
		// all 200000 bytes.
		assertEquals(0, p.put(f.getPath(), dir + "/up2.bin", 1)); // move
		assertFalse(f.exists());
		assertArrayEquals(data, raw(dir.substring(3) + "/up2.bin"));
	}

	@Test
	public void mkdirDeleteMoveCopy() throws Exception {
		File f = local(tmp, "a.txt", "abc".getBytes());
		// The second mkdir of the same folder returns false, and the "-b" folder is the target for
		// a cross-folder move.
		assertTrue(p.mkdir(dir + "/sub"));
		assertFalse(p.mkdir(dir + "/sub"));
		assertTrue(p.mkdir(dir + "-b"));
		assertEquals(0, p.put(f.getPath(), dir + "/a.txt", 0));
		// The third argument selects move (true) or copy (false); the copy onto an existing c.txt
		// returns 1, and size 3 below is the length of "abc".
		assertEquals(0, p.move(dir + "/a.txt", dir + "/sub/b.txt", true, false, 0, 0)); // rename/move
		assertEquals(0, p.move(dir + "/sub/b.txt", dir + "/c.txt", false, false, 0, 0)); // copy
		assertEquals(1, p.move(dir + "/sub/b.txt", dir + "/c.txt", false, false, 0, 0)); // exists
		assertEquals(0, p.move(dir + "/c.txt", dir + "-b/d.txt", true, false, 0, 0)); // other folder: copy + delete
		assertEquals(0, p.move(dir + "/sub", dir + "/sub2", true, false, 0, 0)); // folder
		List<PluginItem> l = p.list(dir);
		assertNull(item(l, "a.txt"));
		assertNull(item(l, "c.txt"));
		assertNull(item(l, "sub"));
		assertEquals(3, item(p.list(dir + "/sub2"), "b.txt").size);
		assertEquals(3, item(p.list(dir + "-b"), "d.txt").size);
		assertTrue(p.delete2(dir + "-b/d.txt"));
		// Deleting a missing file returns false, and the folder is empty once sub2 is removed.
		assertFalse(p.delete2(dir + "-b/d.txt"));
		assertTrue(p.removeFile(dir + "/sub2"));
		assertEquals(0, p.list(dir).size());
	}

	@Test
	public void copyBetweenPlugins() throws Exception {
		// A second connection to the same server; "/ap2" plus dir.substring(3) names the test
		// folder through that connection, so the copy runs from one connection into the other.
		host.createConnection("ap2", Host.SERVER, false, false);
		assertNotNull(p.list("/ap2/basic"));
		assertNotNull(p.list(SHARE)); // saving a connection dropped the open ones
		IRemoteCopyCallback from = p.createCopyCallback(SHARE + "/big.bin"); // this plug-in is read
		// 300000 is passed as the size of big.bin, and the result is compared byte for byte with
		// the source on the server.
		assertEquals(0, p.copyWithCallback(from, "/ap2" + dir.substring(3) + "/big.bin", 0, 300000, -1));
		assertArrayEquals(raw("/basic/big.bin"), raw(dir.substring(3) + "/big.bin"));
		from = p.createCopyCallback(SHARE + "/missing.bin"); // the read side fails: an upload error
		// With a missing source the read side fails, and the writing side reports 4.
		assertEquals(4, p.copyWithCallback(from, "/ap2" + dir.substring(3) + "/missing.bin", 0, 10, -1));
	}

	/** MKCOL refused without the trailing slash, then made with it; a resume after more than 2 GiB on the server. */
	@Test
	public void mkdirWithSlashAndLargeResume() throws Exception {
		// The dispatcher acts as a minimal WebDAV server: an empty 207 multistatus lets listings
		// succeed, MKCOL /new gets 409 and MKCOL /new/ gets 201, HEAD reports 3000000000 bytes
		// (above 2147483647, the largest int), every PUT gets 201 and all else 404.
		MockWebServer mock = new MockWebServer();
		mock.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest r) {
				String m = r.getMethod() + " " + r.getPath();
				if (m.startsWith("PROPFIND")) return new MockResponse().setResponseCode(207).setBody("<D:multistatus xmlns:D=\"DAV:\"/>");
				if (m.equals("MKCOL /new")) return new MockResponse().setResponseCode(409);
				if (m.equals("HEAD /big.bin")) return new MockResponse().setHeader("Content-Length", "3000000000");
				return new MockResponse().setResponseCode(m.startsWith("PUT") || m.equals("MKCOL /new/") ? 201 : 404);
			}
		});
		try {
			host.createConnection("mk", "127.0.0.1:" + mock.getPort(), false, false);
			assertNotNull(p.list("/mk"));
			assertTrue(p.mkdir("/mk/new"));
			File f = local(tmp, "big.bin", null);
			// Sets a length of 3000000005 bytes without writing them, so the file costs no real
			// disk space.
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(3000000005L); } // sparse
			assertEquals(0, p.put(f.getPath(), "/mk/big.bin", 4));
			RecordedRequest put;
			// Skips the MKCOL, PROPFIND and HEAD requests recorded before the upload.
			while (!(put = mock.takeRequest()).getMethod().equals("PUT")) {}
			// The server holds 3000000000 bytes, so only the last 5 are sent, at offsets
			// 3000000000..3000000004 of 3000000005; this needs long arithmetic throughout.
			assertEquals("bytes 3000000000-3000000004/3000000005", put.getHeader("Content-Range"));
			assertEquals(5, put.getBodySize());
		} finally {
			mock.shutdown();
		}
	}

	@Test
	public void streamingServesRanges() throws Exception {
		byte[] big = raw("/basic/big.bin");
		String[] buf = { SHARE + "/big.bin" };
		// "startserver" rewrites buf[0] to the base URL of the local streaming server, which the
		// next line checks.
		assertEquals(0, p.open(buf, "startserver"));
		assertTrue(buf[0], buf[0].matches("http://127\\.0\\.0\\.1:\\d+"));
		// End -1 leaves the range open: the first case gets all 300000 bytes, the second 1000
		// bytes because the end is inclusive (hence r[1] + 1), and the third the last 1000 bytes.
		for (int[] r : new int[][] { { 0, -1 }, { 1000, 1999 }, { 299000, -1 } }) { // the last: length from the first
			HttpURLConnection c = (HttpURLConnection) new URL(buf[0] + SHARE + "/big.bin").openConnection();
			c.setRequestProperty("Range", "bytes=" + r[0] + "-" + (r[1] < 0 ? "" : r[1]));
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(Arrays.copyOfRange(big, r[0], r[1] < 0 ? big.length : r[1] + 1), in.readAllBytes());
			}
		}
	}

	@Test
	public void abortStopsRunningDownload() throws Exception {
		// The cast gives access to the progressCallback field, so a callback can be installed
		// directly without binding.
		PluginFunctions pf = (PluginFunctions) p;
		CountDownLatch inTransfer = new CountDownLatch(1), aborted = new CountDownLatch(1);
		pf.progressCallback = new IRemoteProgressCallback.Stub() { // holds the download at its first progress
			public void setProgress(int progress) throws android.os.RemoteException {
				inTransfer.countDown();
				// Blocks the download thread inside its first progress report until the abort is
				// set, so setAborted lands during a running transfer; the 10 s wait keeps a broken
				// test from hanging.
				try { aborted.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
			public void reportFile(String source, String target) {}
			public void reportProgress(int progress, String title) {}
		};
		File f = local(tmp, "big.bin", null);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// 300000 is passed as the fourth argument, the size of big.bin.
		Future<Integer> r = ex.submit(() -> p.get(SHARE + "/big.bin", new String[] { f.getPath() }, 0, 300000, -1));
		assertTrue(inTransfer.await(10, TimeUnit.SECONDS));
		p.setAborted(SHARE, true);
		aborted.countDown();
		assertEquals(5, (int) r.get(10, TimeUnit.SECONDS));
		ex.shutdown();
		// The abort flag stays on the share after the aborted download ends, so the next small
		// download also returns 5 until it is cleared.
		assertEquals(5, get(SHARE + "/hello.txt", local(tmp, "h.txt", null), 0)); // still aborted
		p.setAborted(SHARE, false);
		assertEquals(0, get(SHARE + "/hello.txt", local(tmp, "h2.txt", null), 0));
	}
}
