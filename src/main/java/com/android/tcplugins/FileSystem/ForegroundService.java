/*
 * Keeps the plugin process in the foreground with an ongoing notification while
 * PluginService.foregroundActive stays true. Each delivered intent carries an int state and a text
 * in its extras; onHandleIntent hands them to updateForeground and then blocks its worker thread,
 * polling that flag once a second. A nonzero state posts notification id 1, whose content opens an
 * external launcher activity and whose second PendingIntent opens LoadingActivity with a
 * disconnectAll extra. A zero state stops foreground mode and cancels the notification. Bound
 * clients reach the instance through LocalBinder and may call updateNotification, which only
 * refreshes a notification that is already shown; onDestroy tears everything down and clears the
 * flag.
 */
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

public class ForegroundService extends IntentService {
	public static final String STRING_EXTRA = "EXTRA";
	public static final String VALUE_EXTRA = "VALUE";
	private static final Class[] BOOLEAN_PARAM_TYPES;
	private static final Class[] INT_NOTIFICATION_PARAM_TYPES;
	private static final Class[] SET_FOREGROUND_PARAM_TYPES;

	static {
		BOOLEAN_PARAM_TYPES = new Class[1];
		BOOLEAN_PARAM_TYPES[0] = Boolean.TYPE;
		INT_NOTIFICATION_PARAM_TYPES = new Class[2];
		INT_NOTIFICATION_PARAM_TYPES[0] = Integer.TYPE;
		INT_NOTIFICATION_PARAM_TYPES[1] = Notification.class;
		SET_FOREGROUND_PARAM_TYPES = new Class[1];
		SET_FOREGROUND_PARAM_TYPES[0] = Boolean.TYPE;
	}

	private int foregroundState = -1;

	private int pendingState = -1;

	private boolean isForeground = false;

	private NotificationManager notificationManager = null;

	private final IBinder localBinder = new LocalBinder();

	/**
	 * getService returns the outer instance, so a client in the same process can call the
	 * package-private update methods directly.
	 */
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
	 * A null intent or missing extras are ignored. An absent VALUE_EXTRA reads as 0 from
	 * Bundle.getInt, which stops foreground mode if it is active.
	 */
	private void processIntentExtras(Intent intent) {
		if (intent == null)
			return;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			updateForeground(extras.getInt(VALUE_EXTRA), extras.getString(STRING_EXTRA));
		}
	}

	/**
	 * A nonzero state shows or refreshes notification 1 with names as its text. Zero removes it,
	 * but only if currently in the foreground.
	 */
	void updateForeground(int state, String names) {
		try {
			if (notificationManager == null) {
				notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
			}
			if (state != 0) {
				String text = getString(R.string.serverName);
				// The title is the serverName text cut before the first '/' with a colon added, so
				// "WebDAV/HTTP" becomes "WebDAV:". If there is no '/' or it sits at index 0, the
				// whole text is used.
				int i = text.indexOf('/');
				String title;
				if (i > 0)
					title = text.substring(0, i) + ":";
				else
					title = text;
				Intent intent = new Intent();
				intent.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				intent.setAction("android.intent.action.MAIN");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra("ghisler_fileName", "///WebDAV");
				intent.putExtra("plugin", true);
				// FLAG_IMMUTABLE is only added from API 23. Both PendingIntents use request code 0
				// but target different components, so they stay distinct, and FLAG_UPDATE_CURRENT
				// replaces only their extras.
				int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?  PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent launchTC = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT|intentFlags);
				intent = new Intent();
				intent.setClass(this, LoadingActivity.class);
				intent.setAction("android.intent.action.MAIN");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("disconnectAll", true);
				intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?  PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent disconnect = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT|intentFlags);
				Notification notification = Utilities.createNotification(this,
						null, title, names, launchTC, disconnect, com.ghisler.tcplugins.WebDAV.R.drawable.notification, true, notificationManager, null);
				// ongoing, not clearable
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

				// The first nonzero call must go through startForeground to promote the service,
				// and later calls only repost id 1 through notify. From API 33 the data-sync
				// service type is also passed.
				if (!isForeground) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
	 * Builds the same notification as updateForeground but never calls startForeground. With a
	 * nonzero state and the service not in the foreground, the built notification is dropped
	 * unused.
	 */
	void updateNotification(int state, String names) {
		try {
			if (this.notificationManager == null) {
				this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
			}
			if (state != 0) {
				String title = getString(R.string.serverName);
				int k = title.indexOf('/');
				if (k > 0) {
					title = title.substring(0, k) + ":";
				}
				Intent tcIntent = new Intent();
				tcIntent.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				tcIntent.setAction("android.intent.action.MAIN");
				tcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				tcIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				tcIntent.putExtra("ghisler_fileName", "///WebDAV");
				tcIntent.putExtra("plugin", true);
				int tcFlags;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					tcFlags = PendingIntent.FLAG_IMMUTABLE;
				else
					tcFlags = 0;
				PendingIntent tcLaunchIntent = PendingIntent.getActivity(this, 0, tcIntent,
						tcFlags | PendingIntent.FLAG_UPDATE_CURRENT);
				Intent disconnectAllIntent = new Intent();
				disconnectAllIntent.setClass(this, LoadingActivity.class);
				disconnectAllIntent.setAction("android.intent.action.MAIN");
				disconnectAllIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				disconnectAllIntent.putExtra("disconnectAll", true);
				int disconnectFlags;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					disconnectFlags = 0;
				else
					disconnectFlags = PendingIntent.FLAG_IMMUTABLE;
				PendingIntent disconnectIntent = PendingIntent.getActivity(this, 0, disconnectAllIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | disconnectFlags);
				Notification notification = Utilities.createNotification(this,
						null, title, names, tcLaunchIntent, disconnectIntent, com.ghisler.tcplugins.WebDAV.R.drawable.notification, true, notificationManager, null);
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				// only refresh the notification while running in the foreground
				if (isForeground) {
					notificationManager.notify(1, notification);
				}
			} else if (isForeground) {
				foregroundState = 0;
				stopForegroundCompat();
				try {
					notificationManager.cancel(1);
				} catch (Throwable ex) {
				}
				isForeground = false;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Exceptions are swallowed so that the callers still cancel the notification and reset
	 * isForeground afterwards.
	 */
	void stopForegroundCompat() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// STOP_FOREGROUND_REMOVE is available from API 24. Older versions remove the
				// notification via the boolean overload.
				stopForeground(STOP_FOREGROUND_REMOVE);
			} else {
				stopForeground(true);
			}

		} catch (Throwable ex) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	@Override
	public void onDestroy() {
		// The state-0 path removes the notification. Clearing foregroundActive also ends any
		// polling loop that is still running.
		updateNotification(0, "");
		PluginService.foregroundActive = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		processIntentExtras(intent);
		// IntentService handles intents one at a time on a single worker thread. While this loop
		// runs, later intents wait in the queue, and the service stops itself only after
		// foregroundActive turns false and the queue is empty.
		while (PluginService.foregroundActive) {
			try {
				Thread.sleep(1000L);
			} catch (Throwable ex) {
			}
		}
	}
}
