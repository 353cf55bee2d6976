/*
 * Click handler that forwards every click to the activity's showPrivacyPolicy, ignoring which view
 * sent it.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

/** Button03 of the about screen: shows the privacy policy. */
class PrivacyListener implements View.OnClickListener {
	final AboutActivity activity;

	PrivacyListener(AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.showPrivacyPolicy();
	}
}
