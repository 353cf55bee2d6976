/*
 * Checks the plug-in's WebDAV operations end to end through Host, against a local WebDAV server,
 * on a connection named ok that uses the OkHttp client. setUp creates that connection, checks that
 * the share lists, and makes a randomly named folder so tests do not touch each other's files.
 * tearDown clears any abort flag and removes that folder. Results are checked through plug-in
 * calls and also by reading the server directly with raw. Several tests create further
 * connections, and since saving one drops the open ones, SHARE is listed again before further use.
 */
package com.android.tcplugins.FileSystem;

import static com.android.tcplugins.FileSystem.Host.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The WebDAV calls with connections on the default OkHttp client, against the local WebDAV server. */
@RunWith(RobolectricTestRunner.class)
public class OkDavTest {
	/**
	 * A plug-in path: the connection name followed by the server path.
	 */
	static final String SHARE = "/ok/basic";
	Host host;
	IPluginFunctions p;
	String dir; // own folder on the share, as plug-in path
	File tmp;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		p = host.plugin;
		host.createConnection("ok", Host.SERVER, false, true);
		assertNotNull(p.list(SHARE));
		// The random int is written in hex as unsigned, so -1 gives okhttp-test-ffffffff.
		dir = SHARE + "/okhttp-test-" + Integer.toHexString(new Random().nextInt());
		assertTrue(p.mkdir(dir));
		tmp = Files.createTempDirectory("okhttp-test").toFile();
	}

	@After
	public void tearDown() throws Exception {
		// Clears any abort flag a test left on the share, so the folder removal runs with no abort
		// set.
		p.setAborted(dir, false);
		p.list(SHARE); // saving another connection dropped the open ones
		assertTrue(p.removeFile(dir));
	}

	/** get with the host's size argument; local is a path or content: URI */
	int get(String remote, String local, int mode, long size) throws Exception {
		// Wraps the local target in the one-element array get takes, passing the expected size
		// through and -1 as the last argument.
		return p.get(remote, new String[] { local }, mode, size, -1);
	}

	/**
	 * Only right for paths on the ok connection, whose prefix is exactly three characters.
	 */
	String rel(String path) { return path.substring(3); } // "/ok/basic/x" -> "/basic/x"

	@Test
	public void listAuthLogAndErrors() throws Exception {
		List<PluginItem> items = p.list(SHARE);
		// These sizes are those of the server's fixture files. The name "grün 100%.txt" covers
		// non-ASCII and percent characters in listings.
		assertEquals(13, item(items, "hello.txt").size);
		assertEquals(300000, item(items, "big.bin").size);
		assertEquals(7, item(items, "grün 100%.txt").size);
		assertTrue(item(items, "folder one").isDirectory);
		assertTrue(item(items, "hello.txt").modified > 0);

		host.createConnection("dg", "127.0.0.1:18080/digest", false, true);
		assertNotNull(item(p.list("/dg/digest"), "hello.txt"));
		assertNotNull(item(p.list("/dg/digest/folder one"), "inner file.txt")); // signed with the kept digest

		// the host keeps a wrong password (102): the server's 401 asks again (2)
		host.createConnection("pw", Host.SERVER, false, true);
		// Replacing the kept password makes the mode-102 lookup return a wrong one, which the
		// server refuses. The plug-in then asks with mode 2, and the queued right password lets
		// the listing succeed.
		host.passwords.put("pw", "wrong");
		host.answers.add(Host.PASSWORD);
		host.dialogs.clear();
		assertNotNull(item(p.list("/pw/basic"), "hello.txt"));
		assertTrue(host.dialogs.toString(), host.dialogs.contains("102 pw") && host.dialogs.contains("2 pw: test"));

		host.log.clear();
		// A missing folder lists as null, and the server's status text reaches the log.
		assertNull(p.list(SHARE + "/no such folder"));
		assertTrue(host.log.toString(), host.log.toString().contains("Not Found"));
		host.createConnection("bad", "no-such-host.invalid", false, true);
		// The assertions below show that this LOG>-prefixed server name writes request lines
		// marked > and response lines marked < to the log.
		host.createConnection("lg", "LOG>" + Host.SERVER, false, true);
		host.log.clear();
		assertNull(p.list("/bad"));
		assertTrue(host.log.toString(), host.log.toString().contains("no-such-host.invalid"));
		assertNotNull(item(p.list("/lg/basic"), "hello.txt"));
		String log = host.log.toString();
		assertTrue(log, log.contains("> PROPFIND http://127.0.0.1:18080/basic") && log.contains("< http/1.1 207"));
	}

	@Test
	public void httpsCertificateAcceptedOnceThenRemembered() throws Exception {
		host.createConnection("tls", "127.0.0.1:18443/basic", true, true);
		// No answer is queued, so the certificate question recorded with mode 9 gets null.
		assertNull(p.list("/tls/basic")); // no answer = refused
		assertTrue(host.dialogs.toString().contains("9 "));
		host.answers.add("yes");
		assertNotNull(item(p.list("/tls/basic"), "hello.txt"));
		p.disconnect("/tls");
		host.dialogs.clear();
		assertNotNull(item(p.list("/tls/basic"), "hello.txt")); // a new connection object
		// A second Host means a new service instance. With the kept passwords copied over, no
		// mode-9 question in either host shows that the accepted certificate outlived the service.
		Host h2 = new Host();
		h2.passwords.putAll(host.passwords);
		assertNotNull(item(h2.plugin.list("/tls/basic"), "hello.txt")); // a new service
		host.dialogs.addAll(h2.dialogs);
		assertFalse(host.dialogs.toString(), host.dialogs.toString().contains("9 "));
	}

	@Test
	public void clientCertificate() throws Exception {
		host.createConnection("cc", "127.0.0.1:18444/basic", true, true);
		host.answers.add("yes");
		assertNull(p.list("/cc/basic")); // no client certificate yet
		p.open(new String[] { "/cc" }, "properties");
		host.idle();
		host.tick("certCheck", true);
		host.type("userCert", Host.RUN + "/client.p12");
		host.click("OK");
		host.answers.add(Host.RUN + "/client.p12"); // access to the local file (dialog 200)
		host.answers.add("yes"); // kept only after a first answer from the server
		assertNotNull(item(p.list("/cc/basic"), "hello.txt")); // p12 opened with the connection password
	}

	/** A p12 under its own password: asked once, kept by the host (101/102), its key unlocked with it; both clients. */
	@Test
	public void clientCertificateWithOwnPassword() throws Exception {
		// The same scenario runs for both clients, under different connection names, so both
		// connections stay saved.
		for (boolean okHttp : new boolean[] { true, false }) {
			String name = okHttp ? "ccok" : "ccap", p12 = Host.RUN + "/client-other.p12";
			host.createConnection(name, "127.0.0.1:18444/basic", true, okHttp);
			p.open(new String[] { "/" + name }, "properties");
			host.idle();
			host.tick("certCheck", true);
			host.type("userCert", p12);
			host.click("OK");
			Host h2 = new Host(); // a second listing: a new service, the key-store password from the host (102)
			for (Host h : new Host[] { host, h2 }) {
				// The first host answers the file access, the p12's own password "other" and the
				// certificate question. The second host only answers the file access, since the
				// password comes from the copied map and the certificate was already accepted.
				h.answers.addAll(h == host ? Arrays.asList(p12, "other", "yes") : Arrays.asList(p12));
				if (!okHttp) h.answers.add(Host.PASSWORD); // the Apache client logs in with an empty password first
				h.dialogs.clear();
				assertNotNull(item(h.plugin.list("/" + name + "/basic"), "hello.txt"));
				// Copied after each round, so after the first round h2 holds the key-store
				// password the plug-in stored with mode 101.
				h2.passwords.putAll(host.passwords);
			}
			assertTrue(host.dialogs.toString(), host.dialogs.contains("101 " + name + "_vendor_keystore_pkcs12: other"));
			// The second host was never asked with mode 2 for the p12, which shows the kept
			// password unlocked it.
			assertFalse(h2.dialogs.toString(), h2.dialogs.contains("2 " + name + ": client-other.p12"));
		}
	}

	@Test
	public void proxyWithLogin() throws Exception {
		host.createConnection("px", Host.SERVER, false, true);
		p.open(new String[] { "/px" }, "properties");
		host.idle();
		host.click("firewallButton"); // the proxy dialog
		host.type("serverName", "127.0.0.1:18081");
		host.type("userName", "proxy");
		host.type("password", "proxysecret");
		host.click("OK");
		// The first OK hits the proxy dialog, which is the latest showing dialog. Once that
		// closes, the second OK hits the settings screen.
		host.click("OK"); // the settings screen
		assertNotNull(item(p.list("/px/basic"), "hello.txt"));
		p.disconnect("/px");
		// Overwrites the saved proxy entry, keyed by the proxy address with tab-separated address,
		// user and encrypted password, using a wrong password. The failing list below shows the
		// plug-in reads the proxy log-in from this store.
		host.service.getSharedPreferences("HTTPFIREWALLS", 0).edit()
				.putString("127.0.0.1:18081", "127.0.0.1:18081\tproxy\t" + Utilities.encryptPassword("wrong")).commit();
		assertNull(p.list("/px/basic")); // the proxy is used: its log-in counts
	}

	/** NTLM log-in scripted on a MockWebServer; the upload headers (X-OC-MTIME, Content-Range) on the same connection. */
	@Test
	public void ntlmAndUploadHeaders() throws Exception {
		MockWebServer mock = new MockWebServer();
		try {
			// Built field by field in little-endian order; the mock sends it base64-encoded in its
			// second 401.
			ByteBuffer t2 = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN); // a type-2 challenge
			t2.put("NTLMSSP\0".getBytes()).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48)
					.putInt(0x00008201).put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }).putLong(0)
					.putShort((short) 0).putShort((short) 0).putInt(48);
			// Three responses play out in order: a bare NTLM 401, a 401 carrying the challenge,
			// then a multistatus listing a.txt with 5 bytes.
			mock.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "NTLM"));
			mock.enqueue(new MockResponse().setResponseCode(401)
					.setHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(t2.array())));
			mock.enqueue(new MockResponse().setResponseCode(207).setHeader("Content-Type", "text/xml; charset=utf-8")
					.setBody("<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/</D:href><D:propstat><D:prop>"
							+ "<D:resourcetype><D:collection/></D:resourcetype></D:prop></D:propstat></D:response><D:response>"
							+ "<D:href>/a.txt</D:href><D:propstat><D:prop><D:getcontentlength>5</D:getcontentlength>"
							+ "</D:prop></D:propstat></D:response></D:multistatus>"));
			host.createConnection("nt", "127.0.0.1:" + mock.getPort(), false, true);
			assertEquals(5, item(p.list("/nt"), "a.txt").size);
			// takeRequest returns requests in arrival order. The first has no Authorization
			// header, the second and third carry NTLM messages with different prefixes, and the
			// third is the PROPFIND itself.
			assertNull(mock.takeRequest().getHeader("Authorization"));
			assertTrue(mock.takeRequest().getHeader("Authorization").startsWith("NTLM TlRMTVNTUAABAAAA"));
			RecordedRequest r = mock.takeRequest();
			assertTrue(r.getHeader("Authorization").startsWith("NTLM TlRMTVNTUAADAAAA"));
			assertEquals("PROPFIND", r.getMethod());

			File f = local(tmp, "a.txt", "12345".getBytes());
			// A modification time of 1500000000000 ms is expected in the header as 1500000000
			// seconds.
			f.setLastModified(1500000000000L);
			mock.enqueue(new MockResponse().setResponseCode(201));
			assertEquals(0, p.put(f.getPath(), "/nt/a.txt", 0));
			r = mock.takeRequest();
			assertEquals("PUT /a.txt", r.getMethod() + " " + r.getPath());
			assertEquals("1500000000", r.getHeader("X-OC-MTIME"));
			assertEquals("12345", r.getBody().readUtf8());

			// For resume, HEAD reports 3 bytes already on the server, so the PUT sends only bytes
			// 3-4 of the 5-byte file: body "45" with Content-Range bytes 3-4/5.
			mock.enqueue(new MockResponse().setResponseCode(200).setHeader("Content-Length", "3"));
			mock.enqueue(new MockResponse().setResponseCode(204));
			assertEquals(0, p.put(f.getPath(), "/nt/a.txt", 4)); // resume
			assertEquals("HEAD", mock.takeRequest().getMethod());
			r = mock.takeRequest();
			assertEquals("bytes 3-4/5", r.getHeader("Content-Range"));
			assertEquals("45", r.getBody().readUtf8());

			// more than 2 GiB on the server; over 100 KiB goes with Expect and a short timeout for that request only
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(3000000005L); } // sparse
			mock.enqueue(new MockResponse().setResponseCode(200).setHeader("Content-Length", "3000000000"));
			// With this policy the mock answers 100 Continue before reading the body.
			mock.enqueue(new MockResponse().setResponseCode(201).setSocketPolicy(SocketPolicy.EXPECT_CONTINUE));
			assertEquals(0, p.put(f.getPath(), "/nt/a.txt", 4));
			mock.takeRequest();
			r = mock.takeRequest();
			assertEquals("100-continue", r.getHeader("Expect"));
			assertEquals("bytes 3000000000-3000000004/3000000005", r.getHeader("Content-Range"));
			// The listing still succeeds despite a 3-second header delay, which shows the short
			// timeout did not stay on the connection after the upload.
			mock.enqueue(new MockResponse().setResponseCode(207).setBody("<D:multistatus xmlns:D=\"DAV:\"/>")
					.setHeadersDelay(3, TimeUnit.SECONDS));
			assertNotNull(p.list("/nt"));
		} finally {
			mock.shutdown();
		}
	}

	@Test
	public void getRules() throws Exception {
		// A reference copy of the 300000-byte file, read straight from the server.
		byte[] big = raw("/basic/big.bin");
		File f = local(tmp, "hello.txt", null);
		assertEquals(0, get(SHARE + "/hello.txt", f.getPath(), 0, 13));
		assertEquals("Hello WebDAV\n", text(f));
		// Mode 0 onto an existing file returns 7 and leaves it alone. Mode 2 overwrites it, and
		// the longer old content is cut back to the 13 downloaded bytes.
		assertEquals(7, get(SHARE + "/hello.txt", f.getPath(), 0, 13)); // exists
		Files.write(f.toPath(), "old content, longer".getBytes());
		assertEquals(0, get(SHARE + "/hello.txt", f.getPath(), 2, 13)); // overwrite
		assertEquals("Hello WebDAV\n", text(f));

		File b = local(tmp, "big.bin", Arrays.copyOf(big, 100000));
		// The local file already holds the first 100000 bytes, so mode 4 fetches only the
		// remaining 200000.
		assertEquals(0, get(SHARE + "/big.bin", b.getPath(), 4, 300000)); // resume after the 100000 bytes
		assertArrayEquals(big, Files.readAllBytes(b.toPath()));

		assertEquals(0, p.put(f.getPath(), dir + "/m.txt", 0));
		// Mode 1 removes the remote file after the download, which raw confirms by returning null.
		assertEquals(0, get(dir + "/m.txt", local(tmp, "m.txt", null).getPath(), 1, 13)); // move
		assertNull(raw(rel(dir) + "/m.txt"));

		Docs.dir = tmp;
		Robolectric.setupContentProvider(Docs.class, "okdavtest");
		assertEquals(0, get(SHARE + "/hello.txt", "content://okdavtest/c.txt", 0, 13));
		assertEquals("Hello WebDAV\n", text(new File(tmp, "c.txt")));
		assertEquals(7, get(SHARE + "/hello.txt", "content://okdavtest/c.txt", 0, 13));
	}

	@Test
	public void putMkdirDeleteMoveCopy() throws Exception {
		// Random content, so misplaced or truncated bytes cannot compare equal by chance.
		byte[] data = new byte[50000];
		new Random().nextBytes(data);
		File f = local(tmp, "up.bin", data);
		assertEquals(0, p.put(f.getPath(), dir + "/up.bin", 0));
		assertArrayEquals(data, raw(rel(dir) + "/up.bin"));
		assertEquals(0, p.put(local(tmp, "part.bin", Arrays.copyOf(data, 20000)).getPath(), dir + "/r.bin", 0));
		// Mode 4 continues after the 20000 bytes already on the server, giving all 50000.
		assertEquals(0, p.put(f.getPath(), dir + "/r.bin", 4)); // resume after the 20000 bytes there
		assertArrayEquals(data, raw(rel(dir) + "/r.bin"));
		// Mode 1 deletes the local source after a successful upload.
		assertEquals(0, p.put(f.getPath(), dir + "/mv.bin", 1)); // move
		assertFalse(f.exists());

		assertTrue(p.mkdir(dir + "/sub"));
		assertEquals(0, p.move(dir + "/mv.bin", dir + "/sub/renamed.bin", true, false, 0, 0));
		assertNull(raw(rel(dir) + "/mv.bin"));
		assertEquals(0, p.move(dir + "/up.bin", dir + "/copy.bin", false, false, 0, 0));
		assertArrayEquals(data, raw(rel(dir) + "/copy.bin"));
		// Copying onto the existing copy.bin with the overwrite flag off returns 1.
		assertEquals(1, p.move(dir + "/up.bin", dir + "/copy.bin", false, false, 0, 0)); // exists, no overwrite
		host.createConnection("ok2", Host.SERVER, false, true);
		assertNotNull(p.list("/ok2/basic"));
		assertNotNull(p.list(SHARE)); // again: saving a connection drops the open ones
		// The same folder reached through the ok2 connection: dropping "/ok" and prefixing "/ok2"
		// keeps the share path. Both connections point at the same server, so across.bin appears
		// under dir.
		String dir2 = "/ok2" + dir.substring(3);
		assertEquals(0, p.move(dir + "/copy.bin", dir2 + "/sub/across.bin", true, false, 0, 0)); // copy + delete
		assertNull(raw(rel(dir) + "/copy.bin"));
		assertArrayEquals(data, raw(rel(dir) + "/sub/across.bin"));

		assertTrue(p.delete2(dir + "/up.bin"));
		assertNull(raw(rel(dir) + "/up.bin"));
		assertTrue(p.removeFile(dir + "/sub"));
		// The trailing slash addresses the removed folder as a collection.
		assertNull(raw(rel(dir) + "/sub/"));
	}

	@Test
	public void copyBetweenPlugins() throws Exception {
		// The read side is a callback on big.bin in this connection, the write side is the new
		// path, and the size is 300000.
		assertEquals(0, p.copyWithCallback(p.createCopyCallback(SHARE + "/big.bin"), dir + "/big copy.bin", 0, 300000, -1));
		assertArrayEquals(raw("/basic/big.bin"), raw(rel(dir) + "/big copy.bin"));
		// the read side fails: an upload error
		assertEquals(4, p.copyWithCallback(p.createCopyCallback(SHARE + "/missing.bin"), dir + "/missing.bin", 0, 10, -1));
	}

	@Test
	public void streaming() throws Exception {
		String[] buf = { SHARE + "/big.bin" };
		// startserver replaces buf[0] with the local server root, which has no path.
		assertEquals(0, p.open(buf, "startserver"));
		assertTrue(buf[0], buf[0].matches("http://127\\.0\\.0\\.1:\\d+"));
		byte[] big = raw("/basic/big.bin");
		for (String range : new String[] { "1000-1999", "299000-" }) {
			HttpURLConnection c = (HttpURLConnection) new URL(buf[0] + SHARE + "/big.bin").openConnection();
			c.setRequestProperty("Range", "bytes=" + range);
			// A closed range 1000-1999 expects bytes 1000 up to but not including 2000. The open
			// range 299000- expects everything up to 300000, the last 1000 bytes.
			int from = Integer.parseInt(range.split("-")[0]), to = range.endsWith("-") ? 300000 : from + 1000;
			try (InputStream s = c.getInputStream()) {
				assertEquals(206, c.getResponseCode());
				assertArrayEquals(range, Arrays.copyOfRange(big, from, to), s.readAllBytes());
			}
		}
	}

	@Test
	public void abortStopsDownload() throws Exception {
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		// The first setProgress call signals started and then blocks the download thread until go,
		// so the abort is set while the transfer is in progress. Later calls return at once
		// because go is already at zero.
		p.setCallbacks(new IRemoteProgressCallback.Stub() {
			public void setProgress(int progress) throws android.os.RemoteException {
				started.countDown();
				try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
			public void reportFile(String source, String target) {}
			public void reportProgress(int progress, String title) {}
		}, new IRemoteDialogCallback.Stub() {
			public String requestDialog(int mode, String title, String text) { return host.answer(mode, title, text); }
			public int startIntent(Intent intent, int code) { return 0; }
		});
		File b = local(tmp, "big.bin", null);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// Runs on another thread because the progress callback blocks it. An expected size of 1
		// gives a progress call on every block.
		Future<Integer> r = ex.submit(() -> get(SHARE + "/big.bin", b.getPath(), 0, 1)); // progress on every block
		assertTrue(started.await(10, TimeUnit.SECONDS));
		p.setAborted(SHARE, true);
		go.countDown();
		// The aborted download returns 5 and leaves only part of the file locally.
		assertEquals(5, (int) r.get(10, TimeUnit.SECONDS));
		assertTrue(b.length() < 300000);
		p.setAborted(SHARE, false);
		// With the flag cleared, mode 2 overwrites the partial file and the full 300000 bytes
		// arrive.
		assertEquals(0, (int) ex.submit(() -> get(SHARE + "/big.bin", b.getPath(), 2, 1)).get(10, TimeUnit.SECONDS));
		assertEquals(300000, b.length());
		ex.shutdown();
	}
}
