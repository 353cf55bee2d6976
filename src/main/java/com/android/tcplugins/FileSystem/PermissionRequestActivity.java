/*
 * Shows a screen with a single Cancel button while asking for a runtime permission. On Android 13
 * and later it asks for notification permission; otherwise it asks for storage permissions with
 * request code 1. For request code 1, the answer is stored in Utilities.permissionResult as 1 for
 * granted and -1 otherwise. The activity finishes as soon as any permission answer arrives.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

//requests permissions, shows only a cancel button
public class PermissionRequestActivity extends Activity {
	    @Override	    
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);

			// Set first so every exit path reports RESULT_CANCELED, since nothing here sets
			// another result.
			setResult(RESULT_CANCELED);

	    	setTitle("WebDAV");

            LinearLayout layout=new LinearLayout(this);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            Button btn=new Button(this);
            btn.setText("Cancel");
            layout.addView(btn, params);
            setContentView(layout);

	 		btn.setOnClickListener(new CancelClickListener(this));	    	

			if (Utilities.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU)
				AndroidMFunctions.requestNotificationPermission(this);
			else
				AndroidMFunctions.requestStoragePermissions(this,1);
	    }

		@Override
	    protected void onPause() {
			super.onPause();
		}

		@Override
		protected void onStop() {
			// This activity's own handler stores only 1 or -1, so a value equal to
			// PERMISSION_GRANTED is replaced by -1 when the activity stops.
			if (Utilities.permissionResult == android.content.pm.PackageManager.PERMISSION_GRANTED)
				Utilities.permissionResult = -1;
			super.onStop();
    	}

	    @Override
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    	if (requestCode == 1) {	    		
	    		try {
	    			// An empty grantResults throws here and leaves permissionResult unchanged, but
	    			// the activity still finishes.
	    			Utilities.permissionResult = (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED ? 1 : -1);
	    		} catch (Throwable e) {
	    		}	    		
	    	}
			finish();
		}
	};
