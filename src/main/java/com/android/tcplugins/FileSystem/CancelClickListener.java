/*
 * Finishes PermissionRequestActivity on click without setting a result here, so unless the
 * activity set one, its caller receives RESULT_CANCELED.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

/** The Cancel button of the permission screen: leaves it, reporting cancellation. */
class CancelClickListener implements View.OnClickListener {
	final PermissionRequestActivity activity;

	CancelClickListener(PermissionRequestActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
