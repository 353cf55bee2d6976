/*
 * Holds one connection's settings in memory. The loading constructor reads every key from
 * MultiServer.prefs and resolves the proxy entry, save writes them all back in one commit, and
 * parseHost splits the host text the user typed. Keys are prefixed with the connection name and a
 * slash, so two connections never share keys. The certificate is the one field that is also
 * written on its own, through setSavedCertificate.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of one saved connection, stored by MultiServer under keys "name/key". The password
 * is stored encrypted: "\t" means the host keeps it, "\n" that its dialog was cancelled. The proxy
 * fields come from the HTTPFIREWALLS entry named by firewall ("host[:port]\tuser\tencrypted
 * password") and are not stored with the connection.
 */
public class ConnectSettings {
	final Context context;
	String connectionName;
	/** server name, may start with "LOG>"/"TEST>" and may be "domain\server" */
	String host = "";
	int port = 80;
	boolean hasPort = false;
	/** start folder, without leading slash as typed after host[:port]/ */
	String startPath = "";
	boolean useHttps = false;
	String userName = "";
	String password = "";
	boolean useKeyStore = false;
	String keyStorePath = "";
	boolean unicodeNames = true;
	boolean deleteBeforeUpload = false;
	boolean useOkHttp = true;
	String firewall = "";
	String proxyHost = "";
	int proxyPort = 80;
	String proxyUser = "";
	String proxyPassword = "";
	/** the server certificate the user accepted */
	private String certificate = "";

	/** A new connection, not yet saved. */
	ConnectSettings(Context context, String name, String host) {
		this.context = context;
		connectionName = name;
		this.host = host;
	}

	/** Loads a saved connection; throws when there is none of that name or it can't be read. */
	public ConnectSettings(Context context, String name) {
		// Runs the new-connection constructor first so that context and connectionName are set;
		// host is then overwritten from storage.
		this(context, name, "");
		SharedPreferences p = MultiServer.prefs(context);
		String k = name + "/";
		// The host key marks a saved connection; every other key falls back to its default when
		// absent.
		if (!p.contains(k + "host")) throw new IllegalArgumentException("no connection " + name);
		host = p.getString(k + "host", "");
		port = p.getInt(k + "port", 80);
		hasPort = p.getBoolean(k + "hasPort", false);
		startPath = p.getString(k + "startPath", "");
		useHttps = p.getBoolean(k + "useHttps", false);
		userName = p.getString(k + "userName", "");
		password = Utilities.decryptPassword(p.getString(k + "password", ""));
		useKeyStore = p.getBoolean(k + "useKeyStore", false);
		keyStorePath = p.getString(k + "keyStorePath", "");
		unicodeNames = p.getBoolean(k + "unicodeNames", true);
		deleteBeforeUpload = p.getBoolean(k + "deleteBeforeUpload", false);
		useOkHttp = p.getBoolean(k + "useOkHttp", true);
		firewall = p.getString(k + "firewall", "");
		certificate = p.getString(k + "certificate", "");

		// An empty or unknown firewall name yields an empty entry, which leaves all proxy fields
		// at their defaults.
		String fw = context.getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE).getString(firewall, "");
		if (fw.length() > 0) {
			String[] f = fw.split("\t", 3);
			proxyHost = f[0];
			// The port is split off only when the last colon lies after any closing bracket, so
			// "[::1]" keeps its colons while "[::1]:3128" gives port 3128; a non-numeric tail
			// leaves the whole text as proxyHost and the port at 80.
			int c = proxyHost.lastIndexOf(':');
			if (c > proxyHost.lastIndexOf(']')) try {
				proxyPort = Integer.parseInt(proxyHost.substring(c + 1));
				proxyHost = proxyHost.substring(0, c);
			} catch (NumberFormatException e) {}
			proxyUser = f.length > 1 ? f[1] : "";
			proxyPassword = f.length > 2 ? Utilities.decryptPassword(f[2]) : "";
		}
	}

	public void save() {
		String k = connectionName + "/";
		// commit writes synchronously, so the values are stored by the time save returns.
		MultiServer.prefs(context).edit()
				.putString(k + "host", host)
				.putInt(k + "port", port)
				.putBoolean(k + "hasPort", hasPort)
				.putString(k + "startPath", startPath)
				.putBoolean(k + "useHttps", useHttps)
				.putString(k + "userName", userName)
				.putString(k + "password", Utilities.encryptPassword(password))
				.putBoolean(k + "useKeyStore", useKeyStore)
				.putString(k + "keyStorePath", keyStorePath)
				.putBoolean(k + "unicodeNames", unicodeNames)
				.putBoolean(k + "deleteBeforeUpload", deleteBeforeUpload)
				.putBoolean(k + "useOkHttp", useOkHttp)
				.putString(k + "firewall", firewall)
				.putString(k + "certificate", certificate)
				.commit();
	}

	/**
	 * Splits what the user typed into host: [LOG>|TEST>][http://|https://]host[:port][/path].
	 * The LOG>/TEST> prefixes stay at the front of host. The port defaults to 443 for https://,
	 * else 80. With resetSsl, useHttps follows the scheme (false when none is typed); otherwise
	 * only https:// changes it.
	 */
	public void parseHost(boolean resetSsl) {
		String h = host;
		String prefix = "";
		// Loops so that a chain like "LOG>TEST>" is kept whole in prefix.
		while (h.startsWith("LOG>") || h.startsWith("TEST>")) {
			int n = h.indexOf('>') + 1;
			prefix += h.substring(0, n);
			h = h.substring(n);
		}
		boolean https = h.regionMatches(true, 0, "https://", 0, 8);
		if (https)
			h = h.substring(8);
		else if (h.regionMatches(true, 0, "http://", 0, 7))
			h = h.substring(7);
		useHttps = https || (!resetSsl && useHttps);

		int slash = h.indexOf('/');
		startPath = slash < 0 ? "" : h.substring(slash + 1);
		if (slash >= 0) h = h.substring(0, slash);

		int c = h.lastIndexOf(':');
		hasPort = c > h.lastIndexOf(']');
		// The default is set before parsing, so a failed parse still leaves 80 or 443.
		port = useHttps ? 443 : 80;
		if (hasPort) {
			try {
				port = Integer.parseInt(h.substring(c + 1));
				h = h.substring(0, c);
			} catch (NumberFormatException e) {
				hasPort = false;
			}
		}
		host = prefix + h;
	}

	public String getSavedCertificate() {
		return certificate;
	}

	/** Keeps the accepted server certificate with the saved connection at once. */
	public void setSavedCertificate(String certificate) {
		this.certificate = certificate;
		MultiServer.setSetting(context, connectionName, "certificate", certificate);
	}
}
