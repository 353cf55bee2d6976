/*
 * Puts the chosen file's path into ConnectActivity's certificate field and ticks the certificate
 * checkbox, so picking a file also turns the option on in the form.
 */
package com.android.tcplugins.FileSystem;

import android.widget.CheckBox;
import android.widget.EditText;

import com.ghisler.tcplugins.WebDAV.R;

/** Takes the file chosen in FileOpenDialog as the client certificate and ticks its checkbox. */
class CertFileCallback implements FileOpenDialog.OnOpenListener {
	final ConnectActivity activity;

	CertFileCallback(ConnectActivity activity) {
		this.activity = activity;
	}

	public void onFileSelected(String fileName) {
		EditText et = activity.findViewById(R.id.userCert);
		et.setText(fileName);
		CheckBox cb = activity.findViewById(R.id.certCheck);
		cb.setChecked(true);
	}
}
