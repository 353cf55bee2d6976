/*
 * Calls the plug-in's binder with raw Parcels and Binder.transact, as a host in another process
 * would, and checks the wire layout of listing, opening, downloading and the copy callback. data()
 * writes the interface token that the stubs check first, and call() transacts and rethrows any
 * exception written into the reply. Transaction codes and the order of written fields must match
 * the stub's reading order exactly, since Parcels carry no field names. A second test passes the
 * host's callbacks as plain Binders to show the plug-in reaches them only through transact, and a
 * third checks that mismatched tokens are refused with SecurityException.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Binding: the host's calls as another process makes them, marshalled through Binder.transact. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	static final String PKG = "com.android.tcplugins.FileSystem.";
	Host host;
	IBinder plugin;

	@Before
	public void bind() throws Exception {
		host = new Host();
		plugin = host.plugin.asBinder();
	}

	/**
	 * Every request starts with the interface token; with the wrong interface name the stub throws
	 * SecurityException, as wrongInterfaceTokenRefused shows.
	 */
	static Parcel data(String iface) {
		Parcel p = Parcel.obtain();
		p.writeInterfaceToken(PKG + iface);
		return p;
	}

	/**
	 * readException rethrows an exception written by the remote side and leaves the reply
	 * positioned at the return value.
	 */
	static Parcel call(IBinder b, int code, Parcel data) throws Exception {
		Parcel reply = Parcel.obtain();
		assertTrue(b.transact(code, data, reply, 0));
		reply.readException();
		return reply;
	}

	@SuppressWarnings("unchecked")
	List<PluginItem> list(String path) throws Exception {
		Parcel d = data("IPluginFunctions");
		d.writeString(path);
		// Code 3 takes the path and answers with a typed list built with PluginItem.CREATOR.
		return call(plugin, 3, d).createTypedArrayList(PluginItem.CREATOR);
	}

	@Test
	public void listOpenGetAndCopyCallbackThroughParcels() throws Exception {
		assertEquals(PKG + "IPluginFunctions", plugin.getInterfaceDescriptor());
		host.createConnection("dav", Host.SERVER, false, true);
		List<PluginItem> root = list("/");
		// The root list holds three entries, with the saved connection at index 1 between the
		// first and last fixed entries.
		assertEquals(3, root.size());
		assertEquals("dav", root.get(1).name);

		Parcel d = data("IPluginFunctions");
		d.writeStringArray(new String[] { "/dav" });
		d.writeString("open");
		Parcel r = call(plugin, 8, d);
		// The reply carries the int result first and then the array as rewritten by open, here
		// redirected to the connection's start folder.
		assertEquals(-2, r.readInt());
		assertArrayEquals(new String[] { "///dav/basic" }, r.createStringArray());

		boolean found = false;
		for (PluginItem i : list("/dav/basic"))
			found |= i.name.equals("hello.txt") && i.size == 13 && !i.isDirectory;
		assertTrue(found);

		File local = new File(host.service.getCacheDir(), "hello.txt");
		d = data("IPluginFunctions");
		d.writeString("/dav/basic/hello.txt");
		d.writeStringArray(new String[] { local.getPath() });
		// Mode, then two longs, in the same order as p.get(remote, targets, mode, 0, -1) in
		// ApacheDavTest.
		d.writeInt(0);
		d.writeLong(0);
		d.writeLong(-1);
		r = call(plugin, 9, d);
		assertEquals(0, r.readInt());
		assertArrayEquals(new String[] { local.getPath() }, r.createStringArray());
		assertEquals("Hello WebDAV\n", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

		d = data("IPluginFunctions");
		d.writeString("/dav/basic/hello.txt");
		// Code 17 answers with a copy-callback binder, which has its own interface token.
		IBinder cb = call(plugin, 17, d).readStrongBinder();
		assertEquals(PKG + "IRemoteCopyCallback", cb.getInterfaceDescriptor());
		d = data("IRemoteCopyCallback");
		// Code 1 with offset 6 returns 1, and reading then starts after "Hello ", so "Hello
		// WebDAV\n" yields "WebDAV\n", 7 bytes.
		d.writeLong(6);
		assertEquals(1, call(cb, 1, d).readInt());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// n starts at 1 to enter the loop; each code-2 call sends a 4-byte buffer, gets back a
		// count and the filled buffer, and the loop stops at a count of 0 or less.
		for (int n = 1; n > 0;) {
			byte[] buf = new byte[4];
			d = data("IRemoteCopyCallback");
			d.writeByteArray(buf);
			d.writeInt(buf.length);
			r = call(cb, 2, d);
			n = r.readInt();
			r.readByteArray(buf);
			if (n > 0) got.write(buf, 0, n);
		}
		assertEquals("WebDAV\n", got.toString("UTF-8"));
		// Code 3 on the callback runs last, after the reads.
		call(cb, 3, data("IRemoteCopyCallback"));
	}

	@Test
	public void hostCallbacksAsBindersReachPlugin() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// Plain binders without a local interface, as the host's objects arrive from another process.
		Binder progress = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
				d.enforceInterface(PKG + "IRemoteProgressCallback");
				// Code 3 carries an int and a string, recorded as "3 LIST /" when the root is
				// listed.
				if (code == 3) seen.add(d.readInt() + " " + d.readString());
				return true;
			}
		};
		Binder dialog = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
				d.enforceInterface(PKG + "IRemoteDialogCallback");
				if (code == 1) {
					seen.add("dialog " + d.readInt() + " " + d.readString());
					r.writeNoException();
					r.writeString("viaBinder");
				} else {
					// A leading non-zero int marks a present Intent; the trailing int after it is
					// recorded too and -1 is expected below.
					Intent i = d.readInt() != 0 ? Intent.CREATOR.createFromParcel(d) : null;
					seen.add("start " + i.getComponent().getClassName() + " " + i.getData() + " " + d.readInt());
					r.writeNoException();
					r.writeInt(1);
				}
				return true;
			}
		};
		Parcel d = data("IPluginFunctions");
		d.writeStrongBinder(progress);
		d.writeStrongBinder(dialog);
		// Code 7 hands both binders to the plug-in, after which listing and opening report through
		// them.
		call(plugin, 7, d);

		// Entry 0 of the root list is the new-connection item; opening it asks dialog 0 through
		// the binder, whose answer "viaBinder" becomes the saved connection's name.
		String newItem = list("/").get(0).name;
		assertTrue(seen.contains("3 LIST /"));
		d = data("IPluginFunctions");
		d.writeStringArray(new String[] { "/" + newItem });
		d.writeString("open");
		Parcel r = call(plugin, 8, d);
		assertEquals(-2, r.readInt());
		assertArrayEquals(new String[] { "///" }, r.createStringArray());
		assertTrue(seen.toString(), seen.contains("dialog 0 " + host.service.getString(com.ghisler.tcplugins.WebDAV.R.string.title_newServer)));
		assertTrue(seen.toString(), seen.contains("start " + PKG + "ConnectActivity server:viaBinder -1"));
		assertTrue(MultiServer.serverExists(host.service, "viaBinder"));
		// No dialog went through the Host's own callback, so the Binder path alone served the
		// request.
		assertTrue(host.dialogs.isEmpty());
	}

	@Test
	public void wrongInterfaceTokenRefused() throws Exception {
		assertNull(host.service.onBind(new Intent().setClassName(host.service, PKG + "PluginService"))); // no action
		// An IRemoteCopyCallback token on the plug-in's code 3 is refused, and nothing reaches the
		// log as a listing.
		Parcel d = data("IRemoteCopyCallback");
		d.writeString("/");
		Parcel reply = Parcel.obtain();
		try {
			plugin.transact(3, d, reply, 0);
			reply.readException();
			fail("wrong token accepted");
		} catch (SecurityException expected) {}
		assertFalse(host.log.toString(), host.log.contains("3 LIST /"));

		d = data("IPluginFunctions");
		d.writeString("/none/x");
		// Even for a connection that does not exist, code 17 returns a callback binder, whose own
		// token check is tested next.
		IBinder cb = call(plugin, 17, d).readStrongBinder();
		d = data("IPluginFunctions");
		d.writeLong(0);
		try {
			cb.transact(1, d, reply = Parcel.obtain(), 0);
			reply.readException();
			fail("wrong token accepted");
		} catch (SecurityException expected) {}
	}
}
