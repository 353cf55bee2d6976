/*
 * Finishes ConfigActivity when its button is clicked, so no click ever leaves the screen open.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

/** Button01 of ConfigActivity: closes the screen. */
class ButtonClickListener implements View.OnClickListener {
	final ConfigActivity activity;

	ButtonClickListener(ConfigActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
