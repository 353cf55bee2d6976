/*
 * Wraps permission and settings calls that exist only from API 23 (Marshmallow) onward, so calling
 * them on older systems would fail; ConnectActivity checks the SDK level before using them.
 * Storage access counts as granted only when both the read and the write permission are held.
 */
package com.android.tcplugins.FileSystem;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidMFunctions {

	private static String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static String notificationPermission = "android.permission.POST_NOTIFICATIONS";


	public static boolean canWriteSettings(Context c)
	{
		return( Settings.System.canWrite(c));
	}
	
	public static boolean hasStoragePermissions(Context c) {
		boolean writeGranted = c.checkSelfPermission(writeStoragePermission)
				== PackageManager.PERMISSION_GRANTED;
		boolean readGranted = c.checkSelfPermission(readStoragePermission)
				== PackageManager.PERMISSION_GRANTED;
		return writeGranted && readGranted;
	}

	public static boolean hasNotificationPermission(Context c) {
		return c.checkSelfPermission(notificationPermission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestNotificationPermission(Activity a) {
		// Always uses request code 1; the result arrives in the calling activity's
		// onRequestPermissionsResult.
		a.requestPermissions(new String[] { notificationPermission }, 1);
	}

	public static void requestStoragePermissions(Activity a, int requestCode) {
		// Read is requested first, so grantList[0] in the result refers to the read permission.
		a.requestPermissions(new String[] { readStoragePermission, writeStoragePermission }, requestCode);
	}
}
