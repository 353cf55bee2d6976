/*
 * Preference screen that takes the running service's theme and then fills itself from the
 * preferences XML.
 */
package com.android.tcplugins.FileSystem;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ghisler.tcplugins.WebDAV.R;

/** The plug-in's preferences (R.xml.preferences), kept in the default shared preferences. */
public class MainPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it. Without a
		// service the default theme stays.
		PluginService ps = PluginService.getInstance();
		if (ps != null)
			ps.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
