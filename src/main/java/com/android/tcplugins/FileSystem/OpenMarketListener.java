/*
 * Click handler that forwards every click to the activity's openMarket, ignoring which view was
 * clicked.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

/** Button02 of the about screen: opens the host app's store page. */
class OpenMarketListener implements View.OnClickListener {
	final AboutActivity activity;

	OpenMarketListener(AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.openMarket();
	}
}
