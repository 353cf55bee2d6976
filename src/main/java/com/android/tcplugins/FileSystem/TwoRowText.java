/*
 * Immutable row data for the file dialog. The constructors build the second-line text once, and
 * the compare methods give name, size, date and extension orderings for sorting.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.util.Date;

/** One row of FileOpenDialog: the name on top, size and date (or a given text) below, and an icon. */
public class TwoRowText {
	final String name;
	final String info;
	final Drawable icon;
	final boolean dir;
	final long size;
	final long date;

	/** A row with a fixed second line, such as "..". */
	public TwoRowText(String name, String info, Drawable icon, boolean dir) {
		this.name = name;
		this.info = info;
		this.icon = icon;
		this.dir = dir;
		// Fixed-text rows have size and date 0, so they sort as the smallest by either.
		size = 0;
		date = 0;
	}

	/** A file or folder; folders show only the date. The last argument is not used. */
	public TwoRowText(String name, boolean dir, long size, long date, Drawable icon, int unused) {
		this.name = name;
		this.dir = dir;
		this.size = size;
		this.date = date;
		this.icon = icon;
		// date is milliseconds since 1970, shown in the default locale's short style. size is
		// shown as a plain number, two spaces before the date.
		String d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(date));
		info = dir ? d : size + "  " + d;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return dir;
	}

	public int compareName(TwoRowText other) {
		// Case is ignored, so "a.txt" and "A.TXT" compare equal.
		return name.compareToIgnoreCase(other.name);
	}

	public int compareSize(TwoRowText other) {
		return Long.compare(size, other.size);
	}

	public int compareDate(TwoRowText other) {
		return Long.compare(date, other.date);
	}

	/** By the text after the last dot (none for names without one), then by name. */
	public int compareExtension(TwoRowText other) {
		int r = extension().compareToIgnoreCase(other.extension());
		return r != 0 ? r : compareName(other);
	}

	private String extension() {
		int i = name.lastIndexOf('.');
		// Example: "x.tar.gz" gives "gz", ".profile" gives "profile", and "a." gives "".
		return i >= 0 ? name.substring(i + 1) : "";
	}
}
