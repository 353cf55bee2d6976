/*
 * Android service that hands out a PluginFunctions binder and keeps shared UI settings. While
 * names are registered in notifiedNames it keeps a foreground notification listing them. The first
 * request starts and binds ForegroundService, later ones update it, and the last removal cancels
 * it. It also applies the chosen theme and locale to activities and installs a layout factory that
 * adjusts each created view. instance and mainHandler are set in onCreate for static access.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ghisler.tcplugins.WebDAV.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginService extends Service {
	static PluginService instance;
	public static Handler mainHandler;

	public static String language = "";
	public static boolean initialized = false;
	/**
	 * Static, so it outlives a single service instance; it is true once ForegroundService has been
	 * started.
	 */
	public static boolean foregroundActive = false;

	NotificationManager notificationManager;
	PluginFunctions functions = null;

	int theme = 0; //0=black, 1=light

	public Locale locale = null;
	public Locale systemLocale = null;
	public MyDigestScheme digestScheme = null;

	public String tag = "";

	boolean foreground = false;
	ServiceConnection foregroundConnection = null;
	ForegroundService foregroundService = null;
	ConfigActivity activity = null;

	/** ConfigActivity registers itself here when it is created. */
	void setActivity(ConfigActivity activity) {
		this.activity = activity;
	}

	/**
	 * Names shown in the notification, kept without duplicates and in insertion order.
	 */
	List notifiedNames = new ArrayList();

	public static PluginService getInstance() {
		return instance;
	}

	/**
	 * When language is still empty, takes the code of the custom locale, or of systemLocale if
	 * none is set; "iw" and "ar" count as right-to-left.
	 */
	public static boolean isRtlLanguage() {
		if (language.equals(""))
			if (instance != null) {
				Locale locale = instance.locale;
				if (locale == null)
					locale = instance.systemLocale;

				language = locale.getLanguage().toLowerCase();
			}

		return language.equals("iw") || language.equals("ar");
	}

	/**
	 * A nonzero isForeground adds fileName. Zero removes it, but the service stays foreground
	 * while other names remain: with a.txt and b.txt listed, removing a.txt keeps the notification
	 * showing "b.txt". Does nothing below Lollipop.
	 */
	void updateForeground(Context context, int isForeground, String fileName) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return;

		String names = "";
		int c = 0;
		boolean listed = false;

		if ((fileName != null) && (fileName.length() > 0)) {
			listed = notifiedNames.contains(fileName);
			if (isForeground != 0) {
				if (!listed)
					notifiedNames.add(fileName);
			}
			else {
				if (listed)
					notifiedNames.remove(fileName);
				if (notifiedNames.size() > 0)
					isForeground = 1;
			}

			if (isForeground != 0) {
				for (c = 0; c < notifiedNames.size(); c++) {
					if (c > 0)
						names += ", ";
					names += (String)notifiedNames.get(c); 
				}
			}
		}

		if (isForeground != 0) {
			// The first activation starts and binds ForegroundService; a failure resets
			// foregroundActive so the next call retries.
			if (!foregroundActive) {
				foreground = true;
				foregroundActive = true;

				if (context == null)
					context = this;

				Intent intent = new Intent(context, ForegroundService.class);
				intent.putExtra("VALUE", isForeground);
				intent.putExtra("EXTRA", names);
				try {
					context.startService(intent);
					ServiceConnection connection = new PluginServiceConnection(this, context);           
					foregroundConnection = connection;
					context.bindService(intent, connection, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT : 0);
				} catch (Throwable e) {
					foregroundActive = false;
				}
			}
			else {
				// Later calls only update the bound service; any error, such as foregroundService
				// not yet set, is ignored.
				if (foregroundConnection != null) {
					try {
						foregroundService.updateForeground(isForeground, names);
					} catch (Throwable e) {
					}
				}
			}
		}
		else {
			// Tear-down clears the list and removes the notification, through the service if it is
			// bound, else by cancelling notification id 2.
			notifiedNames.clear();
			foreground = false;
			try {
				if (foregroundService != null)
					foregroundService.updateNotification(0, "");
				else {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(2);
				}
			} catch (Throwable e) {
			}
			foregroundActive = false;
			foregroundService = null; 
		}
	}	

	/**
	 * Works like updateForeground but only removes; an empty or null name tears everything down,
	 * which onDestroy uses.
	 */
	void removeForeground(String fileName) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return;

		int isForeground;
		String names = "";
		boolean listed;
		int c;

		if ((fileName == null) || (fileName.length() == 0))
			isForeground = 0;
		else {
			listed = notifiedNames.contains(fileName);
			if (listed)
				notifiedNames.remove(fileName);
			if (notifiedNames.size() > 0)
				isForeground = 1;
			else
				isForeground = 0;

			if (isForeground != 0)
				for (c = 0; c < notifiedNames.size(); c++) {
					if (c > 0)
						names += ", ";
					names += (String)notifiedNames.get(c); 
				}
		}

		if (isForeground != 0) {
			if (foregroundConnection != null) {
				try {
					foregroundService.updateNotification(isForeground, names);
				} catch (Throwable e) {
				}
			}
		}
		else {
			notifiedNames.clear();
			foreground = false;
			try {
				if (foregroundService != null)
					foregroundService.updateNotification(0, "");
				else {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(2);
				}
			} catch (Throwable e) {
			}
			foregroundActive = false;
			foregroundService = null;
		}
	}	

	/**
	 * theme 1 gives DialogLight; any other value gives DialogDark from Honeycomb on and 0 below
	 * it.
	 */
	public int getThemeResId() {
		int result;
		boolean isDark = false;

		if (theme != 1)
			isDark = true;

		if (!isDark)
			result = R.style.DialogLight;
		else if (Utilities.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB)
			result = R.style.DialogDark;
		else
			result = 0;

		return result;
	}

	void installInflater(Context context) {
		try {            
			LayoutInflater li = LayoutInflater.from(context);

			li.setFactory(new ClassInflater());	            
		} catch (Throwable e) {
		}
	}

	/**
	 * Creates views by tag name: plain names like "Button" get the "android.widget." prefix,
	 * "View" and "ViewGroup" get "android.view.", and dotted names get none. Each view goes
	 * through Utilities.adjustView, and returning null on failure lets LayoutInflater create the
	 * view itself.
	 */
	public class ClassInflater implements LayoutInflater.Factory {

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			View v;

			try {
				LayoutInflater li = LayoutInflater.from(context);

				String prefix ="android.widget.";

				if (name.equals("View") || name.equals("ViewGroup"))
					prefix = "android.view.";
				else if (name.contains("."))
					prefix = "";

				v = li.createView(name, prefix, attrs);

				if (v != null)
					Utilities.adjustView(v, 1);

			} catch (Throwable e) {
				v = null;
			}

			return v;
		}

	}

	/**
	 * theme 0 and 1 select the black or light main theme, and a custom locale is copied into the
	 * activity's resource configuration. Errors are ignored.
	 */
	public void applyTheme(Activity activity) {
		try {
			if (theme == 0)
				activity.setTheme(R.style.MainThemeBlack);
			else if (theme == 1)
				activity.setTheme(R.style.MainThemeLight);

			Locale locale = this.locale;

			if (locale != null) {
				Configuration config = getBaseContext().getResources().getConfiguration();

				Configuration conf = new Configuration(config); 
				conf.locale = locale;
				activity.getResources().updateConfiguration(conf, activity.getResources().getDisplayMetrics());
			}
		} catch (Throwable e) {
		}

	}

	/**
	 * Binds only when the last dotted segment of the intent action equals the simple name of
	 * IPluginFunctions, e.g. "x.y.IPluginFunctions". The binder is created once and reused.
	 */
	@Override    
	public IBinder onBind(Intent intent) {                 
		String interfaceName = IPluginFunctions.class.getName();
		String action = intent.getAction();

		int nameDot = interfaceName.lastIndexOf('.');
		int actionDot = action == null ? -1 : action.lastIndexOf('.');

		if ((nameDot <= 0) || (actionDot <= 0) || (!interfaceName.substring(nameDot).equals(action.substring(actionDot))))
			return null;

		if (functions == null) 
			functions = new PluginFunctions(this);

		return functions;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);        

		// Refreshes systemLocale, then reapplies any custom locale as the default, to the service
		// resources and to the cached language.
		systemLocale = Locale.getDefault();

		Locale locale = this.locale;

		if ((locale != null) && (newConfig != null)) {
			Locale.setDefault(locale);
			Configuration conf = new Configuration(newConfig);
			conf.locale = locale;

			language = conf.locale.getLanguage().toLowerCase();

			getBaseContext().getResources().updateConfiguration(conf, 
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onCreate() {
		instance = this;

		systemLocale = Locale.getDefault();

		try {
			// PRNGFixes errors are ignored so service start continues.
			PRNGFixes.apply();
		} catch (Throwable e) {
		}

		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);        
		mainHandler = new Handler(this.getMainLooper());        	  
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}            

	@Override
	public void onDestroy() {
		// Cancel the notification.
		notificationManager.cancel(R.string.remote_service_started);
		removeForeground("");
	}


}
