/*
 * Keeps saved connections in one private SharedPreferences file and splits plug-in paths into
 * connection name and remote path. getServerList scans every key for the "/host" suffix.
 * copyServer and deleteServer work on all keys with the "name/" prefix, and the setting getter and
 * setter build the same "name/key" form, so every method depends on that key shape. Loading and
 * saving a single connection is left to ConnectSettings.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved connections and the plug-in paths "/name/dir/file" that address them. All connections
 * live in the preferences file CONNECTIONS under keys "name/key" (names never hold '/'); a
 * connection exists when its "name/host" key does.
 */
public class MultiServer {

	/** Action of the password broadcasts sent by the settings screen (see CredentialBroadcastReceiver). */
	public static final String BROADCAST_ACTION = "com.ghisler.tcplugins.WebDAV.PASSWORD";

	static final String PREFS = "CONNECTIONS";

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** "/name/dir/f" gives "name"; "/" gives "". */
	public static String getServerId(String path) {
		// Only one leading slash is dropped. Example: "//x" becomes "/x", whose slash at index 0
		// gives "".
		if (path.startsWith("/")) path = path.substring(1);
		int p = path.indexOf('/');
		return p < 0 ? path : path.substring(0, p);
	}

	/** "/name" gives "", "/name/dir/f" gives "/dir/f". */
	public static String getRemotePath(String path) {
		if (path.startsWith("/")) path = path.substring(1);
		int p = path.indexOf('/');
		// The remote path keeps its leading slash. Example: "/name/a" gives "/a".
		return p < 0 ? "" : path.substring(p);
	}

	/** A streaming request path "/name/dir/f" to the remote path "/dir/f" of the connection. */
	public static String normalizePath(String path) {
		return getRemotePath(path);
	}

	/** Entry 0 is a slot that list() names "new connection", then the saved connections by name. */
	public static List getServerList(Context ctx) {
		ArrayList<PluginItem> servers = new ArrayList<PluginItem>();
		for (String key : prefs(ctx).getAll().keySet()) {
			int p = key.indexOf('/');
			// Keys with any other suffix are skipped, including nested ones: "a/b/host" has suffix
			// "b/host".
			if (p < 0 || !key.substring(p + 1).equals("host")) continue;
			PluginItem item = new PluginItem();
			item.name = key.substring(0, p);
			item.path = " ";
			item.isDirectory = true;
			servers.add(item);
		}
		// Sorting happens before the slot is inserted, so entry 0 is always the slot whatever the
		// names are. PluginItem must be Comparable for this call.
		Collections.sort(servers);
		PluginItem slot = new PluginItem();
		slot.name = "";
		slot.path = " ";
		servers.add(0, slot);
		return servers;
	}

	/** A new unsaved connection with the given server address. */
	public static ConnectSettings createServer(Context ctx, String name, String host) {
		return new ConnectSettings(ctx, name, host);
	}

	public static void saveServer(ConnectSettings settings) {
		settings.save();
	}

	public static boolean serverExists(Context ctx, String name) {
		// Only the host key counts. Leftover keys under the name do not make the connection exist.
		return prefs(ctx).contains(name + "/host");
	}

	/** Copies every key of connection from to connection to; false when from is not saved. */
	public static boolean copyServer(Context ctx, String from, String to) {
		SharedPreferences sp = prefs(ctx);
		if (!sp.contains(from + "/host")) return false;
		SharedPreferences.Editor editor = sp.edit();
		for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			// The prefix includes the slash, so copying "a" does not pick up the keys of "ab".
			if (!e.getKey().startsWith(from + "/")) continue;
			// Example: from "a" to "b" turns "a/host" into "b/host".
			String key = to + e.getKey().substring(from.length());
			Object v = e.getValue();
			// Booleans and ints keep their type. Every other value, longs and floats included, is
			// stored as its string form.
			if (v instanceof Boolean) editor.putBoolean(key, (Boolean) v);
			else if (v instanceof Integer) editor.putInt(key, (Integer) v);
			else editor.putString(key, String.valueOf(v));
		}
		// Keys of the target connection that the source lacks are left in place.
		return editor.commit();
	}

	public static boolean deleteServer(Context ctx, String name) {
		SharedPreferences sp = prefs(ctx);
		boolean existed = sp.contains(name + "/host");
		SharedPreferences.Editor editor = sp.edit();
		for (String key : sp.getAll().keySet())
			if (key.startsWith(name + "/")) editor.remove(key);
		// Returns true only when the commit succeeds and the host key existed beforehand. The keys
		// are removed in either case.
		return editor.commit() && existed;
	}

	/** "http[s]://host[:port]/path" of a saved connection, "" when it can't be read. */
	public static String getServerUrl(Context ctx, String name) {
		try {
			ConnectSettings s = new ConnectSettings(ctx, name);
			return (s.useHttps ? "https://" : "http://") + s.host + (s.hasPort ? ":" + s.port : "")
					+ "/" + s.startPath;
		} catch (Exception e) {
			return "";
		}
	}

	/** A stored string setting as saved (the password stays encrypted), "" when missing. */
	public static String getSetting(Context ctx, String name, String key) {
		return prefs(ctx).getString(name + "/" + key, "");
	}

	public static void setSetting(Context ctx, String name, String key, String value) {
		// commit writes synchronously, and its result is ignored.
		prefs(ctx).edit().putString(name + "/" + key, value).commit();
	}
}
