/*
 * Dismisses the dialog on OK; the held AboutActivity plays no part in the click.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

/** OK of the privacy policy dialog: closes it. */
class DismissPrivacyListener implements DialogInterface.OnClickListener {
	final AboutActivity activity;

	DismissPrivacyListener(AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
