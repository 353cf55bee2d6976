package com.android.tcplugins.FileSystem;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ghisler.tcplugins.WebDAV.R;

/**
 * IntentService that holds the foreground notification while PluginService.foregroundActive stays
 * true, because its handler thread blocks in onHandleIntent until then.
 */
public class ForegroundService extends IntentService {
	public static final String STRING_EXTRA = "EXTRA";
	public static final String VALUE_EXTRA = "VALUE";
	private static final Class[] BOOLEAN_PARAM_TYPES;
	private static final Class[] INT_NOTIFICATION_PARAM_TYPES;
	private static final Class[] SET_FOREGROUND_PARAM_TYPES;

	static {
		Class[] arrayOfClass = new Class[1];
		arrayOfClass[0] = Boolean.TYPE;
		BOOLEAN_PARAM_TYPES = arrayOfClass;
		Class[] arrayOfClass2 = new Class[2];
		arrayOfClass2[0] = Integer.TYPE;
		arrayOfClass2[1] = Notification.class;
		INT_NOTIFICATION_PARAM_TYPES = arrayOfClass2;
		Class[] arrayOfClass1 = new Class[1];
		arrayOfClass1[0] = Boolean.TYPE;
		SET_FOREGROUND_PARAM_TYPES = arrayOfClass1;
	}

	private int foregroundState = -1;

	private int pendingState = -1;

	private boolean isForeground = false;

	private NotificationManager notificationManager = null;

	private final IBinder localBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		ForegroundService getService() {
			return ForegroundService.this;
		}
	}

	public ForegroundService() {
		super("TCPluginForegroundService");
	}

	public ForegroundService(String name) {
		super(name);
	}

	/**
	 * A null intent or one without extras changes nothing. A missing VALUE extra reads as 0, which
	 * takes the service out of the foreground.
	 */
	private void processIntentExtras(Intent paramIntent) {
		if (paramIntent == null)
			return;
		Bundle localBundle = paramIntent.getExtras();
		if (localBundle != null) {
			updateForeground(localBundle.getInt(VALUE_EXTRA), localBundle.getString(STRING_EXTRA));
		}
	}

	/**
	 * A nonzero idText shows or refreshes notification 1 with flag as its text. Zero removes it,
	 * but only if currently in the foreground.
	 */
	void updateForeground(int idText, String flag) {
		try {
			if (notificationManager == null) {
				notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
			}
			if (idText != 0) {
				String text = getString(R.string.serverName);
				// Only a slash after the first character shortens the title, e.g. "ab/cd" becomes
				// "ab:". Text without a slash, or starting with one, is used whole.
				int i = text.indexOf('/');
				String str1;
				if (i > 0)
					str1 = text.substring(0, i) + ":";
				else
					str1 = text;
				Intent localObject = new Intent();
				localObject.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				localObject.setAction("android.intent.action.MAIN");
				localObject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				localObject.addCategory(Intent.CATEGORY_LAUNCHER);
				localObject.putExtra("ghisler_fileName", "///WebDAV");
				localObject.putExtra("plugin", true);
				// FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
				int intentFlags = Build.VERSION.SDK_INT >= 23?  PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent launchTC = PendingIntent.getActivity(this, 0, (Intent) localObject,
						PendingIntent.FLAG_UPDATE_CURRENT|intentFlags);
				localObject = new Intent();
				((Intent) localObject).setClass(this, LoadingActivity.class);
				((Intent) localObject).setAction("android.intent.action.MAIN");
				((Intent) localObject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Intent) localObject).putExtra("disconnectAll", true);
				intentFlags = Build.VERSION.SDK_INT >= 23?  PendingIntent.FLAG_IMMUTABLE : 0;
				// Request code 0 again does not collide with launchTC because the target component
				// differs. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
				PendingIntent disconnect = PendingIntent.getActivity(this, 0, (Intent) localObject,
						PendingIntent.FLAG_UPDATE_CURRENT|intentFlags);
				Notification notification = Utilities.createNotification(this,
						null, str1, flag, launchTC, disconnect, com.ghisler.tcplugins.WebDAV.R.drawable.notification, true, notificationManager, null);
				// ongoing, not clearable
				notification.flags = 0x22;

				// startForeground runs only on the first show. Later calls repost under the same
				// id 1, which cancel also uses.
				if (!isForeground) {
					// The three-argument overload with a service type exists only from API 29.
					if (Build.VERSION.SDK_INT >= 33) {
						this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
					} else {
						this.startForeground(1, notification);
					}
				} else {
					notificationManager.notify(1, notification);
				}
				isForeground = true;
			} else if (isForeground) {
				foregroundState = 0;
				stopForegroundCompat();
				// A failing cancel is ignored so isForeground is still reset.
				try {
					notificationManager.cancel(1);
				} catch (Throwable ex) {
				}
				isForeground = false;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike updateForeground, this never enters the foreground. A nonzero value only refreshes an
	 * already shown notification.
	 */
	void updateNotification(int paramInt, String paramString) {
		try {
			if (this.notificationManager == null) {
				this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
			}
			if (paramInt != 0) {
				String localObject = getString(R.string.serverName);
				int k = localObject.indexOf('/');
				if (k > 0) {
					localObject = localObject.substring(0, k) + ":";
				}
				Intent localIntent1 = new Intent();
				localIntent1.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				localIntent1.setAction("android.intent.action.MAIN");
				localIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				localIntent1.addCategory(Intent.CATEGORY_LAUNCHER);
				localIntent1.putExtra("ghisler_fileName", "///WebDAV");
				localIntent1.putExtra("plugin", true);
				int i1;
				// 67108864 is 0x04000000, the value of PendingIntent.FLAG_IMMUTABLE.
				if (Build.VERSION.SDK_INT >= 23)
					i1 = 67108864;
				else
					i1 = 0;
				PendingIntent tcLaunchIntent = PendingIntent.getActivity(this, 0, localIntent1,
						i1 | PendingIntent.FLAG_UPDATE_CURRENT);
				Intent localIntent2 = new Intent();
				localIntent2.setClass(this, LoadingActivity.class);
				localIntent2.setAction("android.intent.action.MAIN");
				localIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				localIntent2.putExtra("disconnectAll", true);
				int i2;
				if (Build.VERSION.SDK_INT < 23)
					i2 = 0;
				else
					i2 = 67108864;
				PendingIntent disconnectIntent = PendingIntent.getActivity(this, 0, localIntent2,
						PendingIntent.FLAG_UPDATE_CURRENT | i2);
				Notification localNotification = Utilities.createNotification(this,
						null, localObject, paramString, tcLaunchIntent, disconnectIntent, com.ghisler.tcplugins.WebDAV.R.drawable.notification, true, notificationManager, null);
				localNotification.flags = 2 | 32;
				// only refresh the notification while running in the foreground
				if (isForeground) {
					notificationManager.notify(1, localNotification);
				}
			} else if (isForeground) {
				foregroundState = 0;
				stopForegroundCompat();
				try {
					notificationManager.cancel(1);
				} catch (Throwable localThrowable1) {
				}
				isForeground = false;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	void stopForegroundCompat() {
		try {
			if (Build.VERSION.SDK_INT >= 24) {
				// 1 is STOP_FOREGROUND_REMOVE, available from API 24. Older versions remove the
				// notification via the boolean overload.
				stopForeground(1);
			} else {
				stopForeground(true);
			}

		} catch (Throwable ex) {
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return localBinder;
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets the polling loop in onHandleIntent end.
		updateNotification(0, "");
		PluginService.foregroundActive = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent paramIntent) {
		processIntentExtras(paramIntent);
		// Intents are handled one at a time, so later intents wait until this loop ends. It checks
		// once per second, so the flag change may take effect up to a second late.
		while (PluginService.foregroundActive) {
			try {
				Thread.sleep(1000L);
			} catch (Throwable localThrowable) {
			}
		}
	}
}
