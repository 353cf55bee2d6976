/*
 * Static helpers that share no state except permissionResult, which checkPermissions resets and
 * polls while PermissionRequestActivity writes it from elsewhere. They cover SDK-version switches,
 * path and URI conversion, charset conversion, the reversible password scrambling used for stored
 * settings, the check of another package's signing certificates, and building notifications and
 * bitmaps.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.Normalizer;

/** Small static helpers shared by the connections, the service and the screens. */
public class Utilities {

	/** Set by PermissionRequestActivity: 0 waiting, 1 granted, -1 refused. */
	public static volatile int permissionResult = 0;

	/** SHA-256 of the trusted host's signing certificate, upper-case hex. Empty: no package passes. */
	static final String TRUSTED_SIGNER_SHA256 = "";

	/** Fixed key of the reversible password scrambling (XOR, then hex). */
	private static final byte[] PASSWORD_KEY = {0x57, 0x65, 0x62, 0x44, 0x41, 0x56, 0x21, 0x3f, 0x6b, 0x2d, 0x39, 0x13};

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** Apps targeting API 29+ see local files only through scoped storage from Android 10 on. */
	public static boolean isScopedStorage() {
		return getSdkVersion() >= 29;
	}

	/** The file dialog cannot browse under scoped storage, so the system picker is used there. */
	public static boolean useDocumentPicker() {
		return isScopedStorage();
	}

	/** The plug-in handles content: URIs as local names on every version it runs on. */
	public static boolean hasExtendedSupport() {
		return true;
	}

	public static String addTrailingSlash(String s) {
		return s.endsWith("/") ? s : s + "/";
	}

	/** The folder as shown in the file dialog's header, ready for the "*filter" behind it. */
	public static String displayPath(String s) {
		return addTrailingSlash(s);
	}

	/** The text after the last c, or all of s when c does not occur. */
	public static String lastPart(String s, char c) {
		// lastIndexOf gives -1 when c is absent, and the +1 turns that into 0. Example: "/a/b.txt"
		// with '/' gives "b.txt".
		return s.substring(s.lastIndexOf(c) + 1);
	}

	/** Typed text without tabs and line breaks, which the settings use as separators and markers. */
	public static String normalizeInput(String s) {
		// Example: "ab\tc\n" gives "abc". Spaces are kept.
		return s.replaceAll("[\t\r\n]", "");
	}

	/** The path in Unicode composed form (NFC); listings retry with it when the raw form fails. */
	public static String normalizePath(String s) {
		// Decomposed text, such as an 'e' followed by a combining accent, becomes one composed
		// character.
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	/** The canonical form of a local path (symbolic links resolved); s itself if that fails. */
	public static String resolvePath(String s) {
		try {
			// A relative path is resolved against the process's working directory.
			return new File(s).getCanonicalPath();
		} catch (IOException e) {
			return s;
		}
	}

	/** Turns a host's answer to request 200 into the path or content: URI to open. */
	public static String resolvePath(Context ctx, String s) {
		if (s == null)
			return null;
		// file: URIs lose their scheme and percent-encoding through getPath, and absolute paths
		// are canonicalized. content: URIs and anything else pass through unchanged.
		if (s.startsWith("file:"))
			return Uri.parse(s).getPath();
		return s.startsWith("/") ? resolvePath(s) : s;
	}

	/** A picked document: a file: URI gives its path, any other URI stays. */
	public static String getPathFromUri(Context ctx, String s) {
		Uri uri = Uri.parse(s);
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		return s;
	}

	public static InputStream openInputStream(Context ctx, String path) throws IOException {
		// Anything not starting with content: is opened as a file, so a file: URI must be
		// converted first.
		if (path.startsWith("content:"))
			return MediaFileFunctions.openInputStream(ctx, path);
		return new FileInputStream(path);
	}

	/** Reads until len bytes are in buf or the stream ends; returns the count read. */
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			// read may return fewer bytes than asked, and -1 ends the loop. Example: with len 10,
			// reads of 4 and 6 return 10, while a 7-byte stream returns 7.
			int n = in.read(buf, off + done, len - done);
			if (n < 0)
				break;
			done += n;
		}
		return done;
	}

	public static String bytesToString(byte[] b, String charset) {
		return bytesToString(b, 0, b.length, charset);
	}

	public static String bytesToString(byte[] b, int off, int len, String charset) {
		// Charset.forName throws for an unknown name, and no fallback is tried.
		return new String(b, off, len, Charset.forName(charset));
	}

	public static byte[] stringToBytes(String s, String charset) {
		return s.getBytes(Charset.forName(charset));
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	/** Flag -1 stands for the default, 0: ISO-8859-1; any other flag is UTF-8. */
	public static int getCharsetFlag(int flag) {
		// Example: -1 and 0 give 0, while 1 and 2 stay as they are.
		return flag < 0 ? 0 : flag;
	}

	public static String getCharsetName(int flag) {
		return getCharsetFlag(flag) == 0 ? "ISO-8859-1" : "UTF-8";
	}

	public static String encodeBase64(String s, int charsetFlag) {
		// NO_WRAP inserts no line breaks, so the result stays on one line.
		return Base64.encodeToString(stringToBytes(s, getCharsetName(charsetFlag)), Base64.NO_WRAP);
	}

	/** The MIME type for the extension of the last path part, or null if unknown. */
	public static String getMimeType(String path) {
		String name = lastPart(path, '/');
		// Only the last path part is searched, so a dot in a folder name is ignored. Example:
		// "/d.x/readme" gives null, and "/a/B.PDF" looks up "pdf".
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
	}

	/** "" and "\t" (password kept by the host) are stored as they are. */
	public static String encryptPassword(String s) {
		// null is also returned as it is.
		if (s == null || s.length() == 0 || s.equals("\t"))
			return s;
		byte[] b = stringToBytes(s, "UTF-8");
		StringBuilder sb = new StringBuilder();
		// Each UTF-8 byte is XORed with the key byte at the same index modulo the key length and
		// written as two lower-case hex digits. Example: a 3-byte password gives 6 characters.
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02x", (b[i] ^ PASSWORD_KEY[i % PASSWORD_KEY.length]) & 0xff));
		return sb.toString();
	}

	public static String decryptPassword(String s) {
		if (s == null || s.length() == 0 || s.equals("\t"))
			return s;
		// Reverses encryptPassword: each hex pair becomes one byte, XORed with the same key
		// position. An odd trailing digit is dropped by the integer division, and a non-hex pair
		// throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16) ^ PASSWORD_KEY[i % PASSWORD_KEY.length]);
		return bytesToString(b, "UTF-8");
	}

	/**
	 * True when pkg is installed and every certificate it is signed with has the trusted digest.
	 */
	public static boolean isTrustedPackage(Context ctx, String pkg) {
		try {
			if (TRUSTED_SIGNER_SHA256.length() == 0)
				return false;
			PackageManager pm = ctx.getPackageManager();
			Signature[] signers;
			// API 28 and later read the current signers from signingInfo; older versions use the
			// signatures array.
			if (getSdkVersion() >= 28)
				signers = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
			else
				signers = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
			if (signers == null || signers.length == 0)
				return false;
			// Every signer must match, so a package signed with several certificates passes only
			// if each one hashes to the constant.
			for (Signature sig : signers) {
				byte[] d = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
				StringBuilder sb = new StringBuilder();
				for (byte x : d)
					sb.append(DavConnection.byteToHex(x));
				// The comparison is exact, so byteToHex and the constant must use the same letter
				// case.
				if (!sb.toString().equals(TRUSTED_SIGNER_SHA256))
					return false;
			}
			return true;
		} catch (Throwable e) {
			// Any failure, such as a package that is not installed, gives false.
			return false;
		}
	}

	/**
	 * Without the permission PermissionRequestActivity asks for (notifications from API 33, storage
	 * before), starts it and waits up to 30 seconds for its answer.
	 */
	public static boolean checkPermissions(Context ctx, PluginFunctions functions) {
		// Before API 23, permissions are granted at install time, so nothing is asked.
		if (getSdkVersion() < 23)
			return true;
		if (getSdkVersion() >= 33 ? AndroidMFunctions.hasNotificationPermission(ctx) : AndroidMFunctions.hasStoragePermissions(ctx))
			return true;
		// Reset before launching, so an answer left from an earlier request is not taken as this
		// one's.
		permissionResult = 0;
		Intent intent = new Intent(ctx, PermissionRequestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If the host cannot launch the activity, false is returned at once.
		if (!functions.launchIntent(intent))
			return false;
		// Polls every 100 ms, at most 300 times, about 30 seconds in all, blocking the calling
		// thread meanwhile.
		for (int i = 0; i < 300 && permissionResult == 0; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		// A timeout or an interruption leaves 0, and a refusal leaves -1. Both give false.
		return permissionResult == 1;
	}

	/** The ongoing notification while connected: tapping opens launch, its action disconnects. */
	public static Notification createNotification(Context ctx, Bitmap largeIcon, String title, String text,
			PendingIntent launch, PendingIntent disconnect, int icon, boolean ongoing, NotificationManager nm,
			String channelId) {
		if (channelId == null)
			channelId = "connection";
		Notification.Builder b;
		if (getSdkVersion() >= 26) {
			// From API 26 on, a notification needs a channel. Creating one that already exists
			// with the same id is allowed, so this runs on every call.
			nm.createNotificationChannel(new NotificationChannel(channelId, ctx.getString(com.ghisler.tcplugins.WebDAV.R.string.app_name_dav), NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(ctx, channelId);
		} else
			b = new Notification.Builder(ctx);
		b.setSmallIcon(icon).setContentTitle(title).setContentText(text).setContentIntent(launch).setOngoing(ongoing);
		if (largeIcon != null)
			b.setLargeIcon(largeIcon);
		// The disconnect action reuses the small icon. Without a disconnect intent, no button is
		// added.
		if (disconnect != null)
			b.addAction(icon, "Disconnect", disconnect);
		return b.build();
	}

	/** The bitmap at the screen's density (density 1 = 160 dpi; a bitmap without density counts as 160). */
	public static Bitmap scaleBitmap(Bitmap bmp, float density) {
		// Example: density 2.0 gives target 320, so a 48x48 bitmap at 160 becomes 96x96. Integer
		// division rounds the new size down.
		int target = Math.round(density * 160);
		int have = bmp.getDensity() > 0 ? bmp.getDensity() : 160;
		if (have == target)
			return bmp;
		Bitmap b = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * target / have, bmp.getHeight() * target / have, true);
		// The new bitmap is marked with the target density, so a later call with the same density
		// returns it unchanged.
		b.setDensity(target);
		return b;
	}

	public static void showMessage(Activity activity, String text) {
		// Toast needs a thread with a Looper, so this must be called on the main thread.
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}

	/** Called for each view the inflater factory creates; no view needs a change. */
	public static void adjustView(View v, int mode) {
	}
}
