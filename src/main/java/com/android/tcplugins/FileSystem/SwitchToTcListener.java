/*
 * Click handler that checks the activity's tcInstalled flag at click time and either switches to
 * the host app or opens its store page.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

/** Button01 of the about screen: switches to the host app when it is installed, else opens its store page. */
class SwitchToTcListener implements View.OnClickListener {
	final AboutActivity activity;

	SwitchToTcListener(AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.tcInstalled)
			activity.switchToTotalCommander();
		else
			activity.openMarket();
	}
}
