/*
 * File filter that reads dialog.filter at every call, so changing the filter changes the next
 * listing.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.FileFilter;

/** Lists readable folders and the files whose name ends with the dialog's filter (any case). */
class ReadableFileFilter implements FileFilter {
	final FileOpenDialog dialog;

	ReadableFileFilter(FileOpenDialog dialog) {
		this.dialog = dialog;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return f.canRead();
		// Files are not checked for read permission; only folders are.
		return f.getName().toLowerCase().endsWith(dialog.filter.toLowerCase());
	}
}
