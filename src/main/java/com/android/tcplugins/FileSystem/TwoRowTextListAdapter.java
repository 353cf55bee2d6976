/*
 * List adapter for FileOpenDialog that keeps TwoRowText rows in an ArrayList. Callers add or clear
 * rows, sortItems reorders them and triggers a redraw, and getView shows each row as one TextView
 * with its icon on the left.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/** The rows of FileOpenDialog, each shown as its icon beside the name and the second line. */
public class TwoRowTextListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<TwoRowText> items = new ArrayList<TwoRowText>();

	public TwoRowTextListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(TwoRowText item) {
		// Adding does not redraw. sortItems, or notifyDataSetChanged, must follow.
		items.add(item);
	}

	public void clearItems() {
		items.clear();
	}

	/** Sorts through FileSortComparator, see there for the meaning of the arguments. */
	public void sortItems(int sortType, boolean descending, boolean foldersFirst) {
		FileSortComparator c = new FileSortComparator();
		c.setSortOrder(sortType, descending, foldersFirst);
		Collections.sort(items, c);
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is sorted.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView. Text, icon, gravity and padding
		// are all reset below, so no earlier row's data remains.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		TwoRowText t = items.get(position);
		// An empty info shows the name alone on a single line.
		tv.setText(t.info.length() > 0 ? t.name + "\n" + t.info : t.name);
		tv.setCompoundDrawablesWithIntrinsicBounds(t.icon, null, null, null);
		tv.setCompoundDrawablePadding(10);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(10, 10, 10, 10);
		return tv;
	}
}
