/*
 * Routes list taps through FileOpenDialog.selectItem, which returns null when the tap only changed
 * folder. For a file, the dialog is dismissed before onFileSelected is called with the chosen
 * path.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.AdapterView;

/** A tap on a folder or ".." opens it; a tap on a file closes the dialog and hands the file on. */
class FileItemClickListener implements AdapterView.OnItemClickListener {
	final FileOpenDialog dialog;
	final FileOpenDialog.OnOpenListener listener;

	FileItemClickListener(FileOpenDialog dialog, FileOpenDialog.OnOpenListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String file = dialog.selectItem(position);
		if (file != null) {
			dialog.dialog.dismiss();
			listener.onFileSelected(file);
		}
	}
}
