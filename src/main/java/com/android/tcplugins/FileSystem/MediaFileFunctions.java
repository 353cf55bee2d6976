/*
 * Wraps ContentResolver calls for content: URIs. getSizeTime reads one row of the URI's query for
 * size and time. The open methods parse the string into a Uri and return the resolver's descriptor
 * or stream.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/** Access to local files given as content: URIs, through the ContentResolver. */
public class MediaFileFunctions {

	/** size -1: the entry does not exist or its size is unknown; time in ms since 1970, -1 if unknown. */
	public static class SizeTime {
		long size = -1;
		long time = -1;
	}

	public static SizeTime getSizeTime(Context ctx, String uri) {
		SizeTime st = new SizeTime();
		// try-with-resources closes the cursor. Any failure, such as an unparsable URI or a
		// refused query, leaves both values at -1.
		try (Cursor c = ctx.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex("_size");
				if (i >= 0 && !c.isNull(i))
					st.size = c.getLong(i);
				// date_modified is tried only when last_modified is missing or null. Example:
				// date_modified 1000 gives time 1000000.
				i = c.getColumnIndex("last_modified"); // documents: milliseconds
				if (i >= 0 && !c.isNull(i))
					st.time = c.getLong(i);
				else if ((i = c.getColumnIndex("date_modified")) >= 0 && !c.isNull(i))
					st.time = c.getLong(i) * 1000; // media store: seconds
			}
		} catch (Throwable e) {
		}
		return st;
	}

	public static ParcelFileDescriptor openFileDescriptor(Context ctx, String uri, String mode) throws FileNotFoundException {
		// mode is the resolver's mode string, such as "r" or "rw".
		return ctx.getContentResolver().openFileDescriptor(Uri.parse(uri), mode);
	}

	public static InputStream openInputStream(Context ctx, String uri) throws FileNotFoundException {
		return ctx.getContentResolver().openInputStream(Uri.parse(uri));
	}

	/** null when the URI cannot be opened for writing. */
	public static OutputStream openOutputStream(Context ctx, String uri, String mode) {
		try {
			// Any throwable, a security exception included, becomes null, so callers must check
			// the result.
			return ctx.getContentResolver().openOutputStream(Uri.parse(uri), mode);
		} catch (Throwable e) {
			return null;
		}
	}
}
