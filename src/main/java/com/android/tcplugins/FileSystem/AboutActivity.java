package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

import java.io.InputStream;

public class AboutActivity extends Activity {
	boolean enabled = false;
	IPluginFunctions pluginFunctions = null;
	Activity activity = this;
	private static final String TOTAL_COMMANDER_SUFFIX = ".TotalCommander";
	private static final String TOTAL_COMMANDER_PACKAGE = "com.ghisler.android" + TOTAL_COMMANDER_SUFFIX;
	boolean tcInstalled = false;

	// Goto Total Commander in Google Play
	final void openMarket() {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ghisler.android.TotalCommander"));
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
		finish();
	}

	final void showPrivacyPolicy() {
		DismissPrivacyListener listener = new DismissPrivacyListener(this);

		Resources res = getResources();
		InputStream is = res.openRawResource(R.raw.privacy);

		// The resource is read in 1024-byte chunks, and each chunk is decoded as UTF-8 and
		// appended; a read or close error stops reading and keeps the text read so far.
		byte[] b = new byte[1024];
		int bytesRead;
		String s = "";
		try {
			while ((bytesRead = is.read(b)) > 0)
				s += Utilities.bytesToString(b, 0, bytesRead, "UTF-8");
		} catch (Exception e) {
		}
		try {
			is.close();
		} catch (Exception e) {
		}

		final AlertDialog alert = new AlertDialog.Builder(this).setTitle("Privacy Policy").setMessage(s)
				.setNegativeButton(getString(R.string.OK), listener).show();
		// Shrinking the message text is best effort; any failure leaves the default size.
		try {
			TextView t = alert.findViewById(android.R.id.message);
			t.setTextSize(14);
		} catch (Throwable th) {
		}
	}

	final void switchToTotalCommander() {
		Intent intent = new Intent();
		intent.setClassName(TOTAL_COMMANDER_PACKAGE, TOTAL_COMMANDER_PACKAGE + ".TotalCommander");
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PluginService ps = PluginService.getInstance();

		if (ps != null)
			ps.applyTheme(this);
		else
			setTheme(R.style.MainThemeBlack);

		super.onCreate(savedInstanceState);

		setResult(RESULT_CANCELED);
		setTitle(R.string.app_name_dav);

		setContentView(R.layout.main);

		Button button = findViewById(R.id.Button01);

		Intent intent = new Intent();
		Drawable d = null;

		intent.setClassName(TOTAL_COMMANDER_PACKAGE, TOTAL_COMMANDER_PACKAGE + ".TotalCommander");
		PackageManager pm = getPackageManager();
		// getActivityIcon throws when the target activity cannot be found, so a non-null icon
		// serves as the installed check.
		try {
			d = pm.getActivityIcon(intent);
		} catch (Exception e) {
		}

		if (d != null) {
			tcInstalled = true;
			button.setText(getString(R.string.switchToTC));
		}

		button.setOnClickListener(new SwitchToTcListener(this));

		button = findViewById(R.id.Button02);
		button.setOnClickListener(new OpenMarketListener(this));

		button = findViewById(R.id.Button03);
		if (button != null)
			button.setOnClickListener(new PrivacyListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

}
