/*
 * Edits the connection named by the launching intent's URI. When ConnectSettings can load that
 * name, the form is filled from it; otherwise a fresh server from MultiServer is used, and
 * saveSettings writes the form back. HTTP firewall entries live in the HTTPFIREWALLS shared
 * preferences as host, user and encrypted password joined by tabs. loadFirewalls lists these
 * entries in a spinner, and showFirewallDialog and saveFirewallSettings edit or rename them. A
 * client certificate path comes either from the document picker, answered in onActivityResult, or
 * from a file dialog that first needs storage permission, answered in onRequestPermissionsResult.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

import java.util.Map;

public class ConnectActivity extends Activity {

	private ConnectSettings settings = null;
	/**
	 * Preference key of the firewall open in the dialog; saveFirewallSettings compares it with the
	 * submitted name to tell a rename from a save in place.
	 */
	String editingFirewall;

	Handler handler = new Handler();
	String connectionName;

	/**
	 * Request code shared by the document picker launch and the check in onActivityResult.
	 */
	private int certRequestCode = 1;

	/**
	 * Spinner entries: index 0 is "-" for no firewall, index 1 is the new_firewall string, and
	 * stored keys start at index 2; saveSettings maps the selected position back through this
	 * array.
	 */
	String[] firewallNames;

	private void removeFirewall(String firewall) {
		SharedPreferences sp = getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(firewall);
		editor.commit();
	}

	private void loadFirewalls() {
		Spinner sp = findViewById(R.id.firewallSpinner);

		if (sp != null) {
			SharedPreferences s = getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE);
			// Keys arrive in whatever order getAll's map yields them, and the array gets two extra
			// slots for the fixed items.
			Map<String, ?> firewalls = s.getAll();
			int selection = 0;
			firewallNames = new String[firewalls.size() + 2];
			firewallNames[0] = "-";
			firewallNames[1] = getString(R.string.new_firewall);

			int ii = 2;

			for (String key : firewalls.keySet()) {
				firewallNames[ii] = key;
				// Example: with keys p1 and p2 and settings.firewall "p2", the array holds "-",
				// the new item and both keys, and the selection becomes p2's index; with no match
				// the selection stays 0.
				if (settings.firewall != null && key.equals(settings.firewall))
					selection = ii;
				ii++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, firewallNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			sp.setSelection(selection, false);
			sp.setOnItemSelectedListener(new ConnectItemSelectedListener(this));

			Button b = findViewById(R.id.firewallButton);
			b.setOnClickListener(new FirewallClickListener(this));
		}
	}

	private boolean readFirewall(String key, String[] server, String[] user, String[] password) {
		SharedPreferences sp = getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE);
		// The stored value is host, user and encrypted password separated by tabs; an absent key
		// reads as empty, clears all outputs and returns false.
		String x = sp.getString(key, "");
		if (server != null)
			server[0] = "";
		if (user != null)
			user[0] = "";
		if (password != null)
			password[0] = "";
		if (x.length() == 0)
			return false;

		int pos = x.indexOf('\t');
		if (pos < 0)
			pos = x.length();

		// Example: "h:8080\tu\tE" gives server "h:8080", user "u" and the decryption of "E".
		if (server != null)
			server[0] = x.substring(0, pos);

		x = x.substring(pos + 1);
		pos = x.indexOf('\t');

		if (pos < 0)
			pos = x.length();

		if (user != null)
			user[0] = x.substring(0, pos);

		x = x.substring(pos + 1);

		if (password != null)
			password[0] = Utilities.decryptPassword(x);

		return server[0].length() > 0;
	}

	/**
	 * The key is server and the stored first field is host; saveFirewallSettings passes the same
	 * name for both.
	 */
	private void saveFirewall(String server, String host, String user, String password) {
		String pwCrypt = Utilities.encryptPassword(password);

		// host, user and encrypted password, separated by tabs
		String x = host + '\t' + user + '\t' + pwCrypt;

		SharedPreferences sp = getSharedPreferences("HTTPFIREWALLS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(server, x);
		editor.commit();
	}

	protected void pickCertFile() {
		// There are two routes: the system document picker, whose result returns through
		// onActivityResult, or a file dialog filtered to .p12 that needs storage permission first.
		if (Utilities.useDocumentPicker()) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			startActivityForResult(intent, certRequestCode);
		} else {

			if (Utilities.getSdkVersion() >= Build.VERSION_CODES.M) {
				if (!AndroidMFunctions.hasStoragePermissions(this)) {
					// Request code 2 lets onRequestPermissionsResult reopen this picker once
					// permission is granted.
					AndroidMFunctions.requestStoragePermissions(this, 2);
					return;
				}
			}

			new FileOpenDialog(this, getString(R.string.usercert), ".p12", new CertFileCallback(this));
		}
	}

	public void showFirewallDialog(String server) {
		editingFirewall = server;

		final String[] host = new String[1];
		final String[] user = new String[1];
		final String[] password = new String[1];

		// For an unknown key the arrays are filled with empty strings, so the dialog opens with
		// blank fields.
		readFirewall(server, host, user, password);

		final Dialog d = new Dialog(this);

		d.setTitle(getString(R.string.title_firewall));
		d.setContentView(R.layout.firewall);

		TextView tv = d.findViewById(R.id.serverName);
		tv.setText(host[0]);

		tv = d.findViewById(R.id.userName);
		tv.setText(user[0]);

		EditText et = d.findViewById(R.id.password);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et.setText(password[0]);

		Button button = d.findViewById(R.id.OK);
		button.setOnClickListener(new ConnectSubmitListener(this, d));

		button = d.findViewById(R.id.Cancel);
		button.setOnClickListener(new DismissClickListener(this, d));

		d.show();
	}

	public void saveFirewallSettings(String server, String user, String password) {
		boolean changed = false;

		// A non-empty original name that differs from the submitted one means a rename, so the old
		// entry is deleted before the new one is written.
		if (editingFirewall != null && editingFirewall.length() > 0
				&& !editingFirewall.equals(server)) {
			removeFirewall(editingFirewall);
			changed = true;
		}

		// Example: editing "a" and submitting "b" removes "a", stores "b" and selects it;
		// submitting an empty name only deletes the old entry.
		if (server.length() > 0) {
			saveFirewall(server, server, user, password);
			settings.firewall = server;
			changed = true;
		}

		if (changed)
			loadFirewalls();
	}

	public boolean saveSettings(boolean doRefresh) {
		TextView et = findViewById(R.id.serverName);
		String hostAndPort = et.getText().toString();

		// An empty server field returns false and keeps the activity open.
		if (hostAndPort.length() == 0)
			return false;

		settings.host = Utilities.normalizeInput(hostAndPort);
		settings.parseHost(true);

		CheckBox cb = findViewById(R.id.sslTls);
		if (cb.isChecked()) {
			settings.useHttps = true;
			// Port 443 applies only when settings.hasPort is false after parsing.
			if (!settings.hasPort)
				settings.port = 443;
		}

		et = findViewById(R.id.userName);
		settings.userName = Utilities.normalizeInput(et.getText().toString());

		et = findViewById(R.id.password);
		// A single tab marks the password as not held in the form; onCreate reads the same marker
		// to hide the field or substitute the "pass" extra.
		if (doRefresh || et.getVisibility() == View.GONE)
			settings.password = "\t";
		else
			settings.password = Utilities.normalizeInput(et.getText().toString());

		cb = findViewById(R.id.certCheck);
		settings.useKeyStore = cb.isChecked();

		et = findViewById(R.id.userCert);
		settings.keyStorePath = et.getText().toString();

		Spinner sp = findViewById(R.id.firewallSpinner);
		int n = sp.getSelectedItemPosition();
		// Positions 0 and 1 are the no-firewall and new-firewall items, so both save an empty
		// firewall name.
		if (n > 1)
			settings.firewall = firewallNames[n];
		else
			settings.firewall = "";

		cb = findViewById(R.id.unicodeNames);
		settings.unicodeNames = cb.isChecked();

		cb = findViewById(R.id.deleteBeforeUpload);
		settings.deleteBeforeUpload = cb.isChecked();

		CompoundButton cb2 = findViewById(R.id.useOkHttp);
		// If the layout has no OkHttp radio button, OkHttp is used.
		settings.useOkHttp = (cb2 == null || cb2.isChecked());

		settings.save();
		// Example: a visible, checked cryptPass with a non-empty password posts "storepass";
		// otherwise "refresh" is posted after 100 ms, and a call with doRefresh posts nothing.
		if (!doRefresh) {
			CheckBox c = findViewById(R.id.cryptPass);
			String cmd = "refresh";

			if (c.getVisibility() != View.GONE) {
				if (c.isChecked() && settings.password.length() > 0)
					cmd = "storepass";
			}

			handler.postDelayed(new DelayedSaveRunnable(this, cmd), 100);
		}

		finish();
		return true;
	}

	protected void showHelp(String help) {
		ConnectDialogClickListener listener = new ConnectDialogClickListener(this);

		new AlertDialog.Builder(this).setTitle(getString(R.string.title_help)).setMessage(help)
			.setNegativeButton(getString(R.string.OK), listener).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		if (requestCode == certRequestCode) {
			try {
				// Any failure, including absent result data, is swallowed and leaves the
				// certificate fields unchanged.
				Uri uri = resultData.getData();

				if (uri != null) {
					String path = Utilities.getPathFromUri(this, uri.toString());
					if (path != null && path.length() > 0) {
						EditText et = findViewById(R.id.userCert);
						et.setText(path);
						CheckBox cb = findViewById(R.id.certCheck);
						cb.setChecked(true);
					}
				}
			} catch (Throwable th) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it takes effect on the views created
		// afterwards.
		PluginService ps = PluginService.getInstance();

		if (ps != null)
			ps.applyTheme(this);
		else
			setTheme(R.style.MainThemeBlack);

		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		setContentView(R.layout.connect);

		Intent intent = getIntent();
		if (intent == null) {
			Utilities.showMessage(this, getString(R.string.lanConnectError) + " no intent");
			finish();
			return;
		}

		Uri uri = intent.getData();
		if (uri == null) {
			Utilities.showMessage(this, getString(R.string.lanConnectError) + " missing url");
			finish();
			return;
		}

		connectionName = uri.getSchemeSpecificPart();
		String savedPassword = intent.getStringExtra("pass");

		boolean existingConnection = false;

		// The ConnectSettings constructor throws for a name it cannot load, and that is taken as a
		// new connection built by MultiServer.createServer with an empty second argument.
		try {
			settings = new ConnectSettings(this, connectionName);
			setTitle(getString(R.string.title_editConnection) + ": " + connectionName);
			existingConnection = true;
		} catch (Exception e) {
			settings = MultiServer.createServer(this, connectionName, "");
			setTitle(R.string.title_newConnection);
		}

		Button btn = findViewById(R.id.help1);
		btn.setOnClickListener(new HelpClickListener(this));

		if (existingConnection) {
			EditText etext = findViewById(R.id.serverName);
			String servername = settings.host;
			// Example: host "h", port 8080 and startPath "dav" rebuild the field as "h:8080/dav";
			// without an explicit port, the ":port" part is left out.
			if (settings.hasPort)
				servername += ":" + settings.port;
			if (settings.startPath.length() > 0)
				servername += '/' + settings.startPath;
			etext.setText(servername);
			CheckBox cb = findViewById(R.id.sslTls);

			if (settings.useHttps)
				cb.setChecked(true);

			cb.setOnClickListener(new CertCheckClickListener(this));

			btn = findViewById(R.id.browseUserCert);
			btn.setOnClickListener(new DoneClickListener(this));

			etext = findViewById(R.id.userCert);
			etext.setText(settings.keyStorePath);

			cb = findViewById(R.id.certCheck);

			if (settings.useKeyStore)
				cb.setChecked(true);

			// Client certificate controls are hidden for connections that do not use https.
			if (!settings.useHttps) {
				cb.setVisibility(View.GONE);
				LinearLayout l = findViewById(R.id.linearLayoutCert);
				l.setVisibility(View.GONE);
			}

			RadioButton cb2 = findViewById(R.id.useOkHttp);
			if (cb2 != null && settings.useOkHttp)
				cb2.setChecked(true);

			cb2 = findViewById(R.id.useApache);
			if (cb2 != null && !settings.useOkHttp)
				cb2.setChecked(true);

			etext = findViewById(R.id.userName);
			etext.setText(settings.userName);

			etext = findViewById(R.id.password);
			etext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etext.setTransformationMethod(PasswordTransformationMethod.getInstance());
			// There are three cases. A tab marker with a "pass" extra fills the field and ticks
			// cryptPass. A tab marker without it hides the field and cryptPass and hands editPass
			// to ConnectClickListener. Any other value is shown as it is, with cryptPass ticked
			// when the value is empty.
			if (settings.password.equals("\t")) {
				if (savedPassword != null) {
					settings.password = savedPassword;
					etext.setText(savedPassword);

					cb = findViewById(R.id.cryptPass);
					cb.setChecked(true);

					Button b = findViewById(R.id.editPass);
					b.setVisibility(View.GONE);
				} else {
					etext.setVisibility(View.GONE);

					cb = findViewById(R.id.cryptPass);
					cb.setVisibility(View.GONE);

					btn = findViewById(R.id.editPass);
					btn.setOnClickListener(new ConnectClickListener(this));
				}
			} else {
				btn = findViewById(R.id.editPass);
				btn.setVisibility(View.GONE);
				etext.setText(settings.password);

				if (settings.password.length() == 0) {
					cb = findViewById(R.id.cryptPass);
					cb.setChecked(true);
				}
			}

			cb = findViewById(R.id.unicodeNames);
			cb.setChecked(settings.unicodeNames);

			cb = findViewById(R.id.deleteBeforeUpload);
			cb.setChecked(settings.deleteBeforeUpload);
		}

		Button b = findViewById(R.id.OK);
		b.setOnClickListener(new ConnectProbeClickListener(this));
		b = findViewById(R.id.Cancel);
		b.setOnClickListener(new CancelClickListener2(this));

		loadFirewalls();

		// Below Froyo, LegacyRefreshRunnable is posted 100 ms later on a separate Handler.
		if (Utilities.getSdkVersion() < Build.VERSION_CODES.FROYO) {
			Handler handler = new Handler();
			handler.postDelayed(new LegacyRefreshRunnable(this), 100);
		}

		try {
			// Storage permission is requested up front with code 1 only when the legacy file
			// dialog would be used; unlike code 2, that result is not acted on.
			if (Utilities.getSdkVersion() >= Build.VERSION_CODES.M && !Utilities.useDocumentPicker())
				if (!AndroidMFunctions.hasStoragePermissions(this))
					AndroidMFunctions.requestStoragePermissions(this, 1);
		} catch (Throwable th) {
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permList, int[] grantList) {
		try {
			// Only code 2 reopens the certificate picker, and grantList[0] is the read permission
			// because it was requested first; an empty result array throws and is swallowed.
			if (requestCode == 2) {
				if (grantList[0] == PackageManager.PERMISSION_GRANTED) {
					pickCertFile();
				}
			}
		} catch (Throwable th) {
		}
	}
}
