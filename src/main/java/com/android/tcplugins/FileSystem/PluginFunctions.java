/*
 * Implements the Binder interface that a host file manager calls to browse, upload, download,
 * copy, move and delete files on saved server connections, and to run a local streaming server and
 * back up or restore preference files. Incoming paths look like "/serverid/remote/path".
 * MultiServer splits them into a connection id and a remote path, and a table of live
 * DavConnection objects keyed by id carries state between calls. list() on a server path creates
 * and caches that connection, so put, get, mkdir, move, copyWithCallback and delete2 on files fail
 * with a no-connection result until a listing has succeeded. setCallbacks must come first, because
 * the progress and dialog callbacks are used without null checks. The fields aborted, pendingList
 * and lastListPath also carry state from one call to the next.
 */
package com.android.tcplugins.FileSystem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.ghisler.tcplugins.WebDAV.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PluginFunctions extends IPluginFunctions.Stub {

    private static final int FLAG_READ = 1;

    private static final int FLAG_WRITE = 2;

    private static final int FLAG_CREATE = 4;

    private static final int FLAG_DELETE = 8;

    private static final int FLAG_COPY = 16;

    private static final int FLAG_MOVE = 32;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_THREE = 3;

    public static final int STATUS_OK = 0;

    public static final int MODE_FOUR = 4;

    public static final int STATUS_ONE = 1;

    public static final int MODE_FIVE = 5;

    public static final int STATUS_TWO = 2;

    public static final int MODE_SIX = 6;

    public static final int STATUS_THREE = 3;

    public static final int MODE_SEVEN = 7;

    public static final int STATUS_FOUR = 4;

    public static final int MODE_EIGHT = 8;

    public static final int STATUS_FIVE = 5; // Copying aborted by user

    private static final int RESULT_ZERO = 0;

    public static final int STATUS_SIX = 6;

    private static final int RESULT_ONE = 1;

    public static final int STATUS_SEVEN = 7;

    private static final int RESULT_TWO = 2;

    public static final int DIALOG_MESSAGE = 8;

    private static final int RESULT_THREE = 3;

    public static final int DIALOG_QUESTION = 9;

    private static final int RESULT_FOUR = 4;

    public static final int STATUS_TEN = 10;

    private static final int RESULT_FIVE = 5;

    public static final int DIALOG_ONE_ZERO_ONE = 101;

    private static final int RESULT_SIX = 6;

    public static final int DIALOG_ONE_ZERO_TWO = 102;

    private static final int RESULT_SEVEN = 7;

    public static final int DIALOG_PASSWORD = 103;

    /**
     * Returned by put and copyWithCallback instead of STATUS_OK when the move and check-delete
     * bits are both set but the source was left in place.
     */
    private static final int STATUS_SOURCE_NOT_DELETED = 128;

    public static final int DIALOG_SERVER_COPIED = 104;

    private static final int SENTINEL_ZERO = 0;

    public static final int DIALOG_SERVER_RENAMED = 105;

    private static final int SENTINEL_ONE = 1;

    public static final int DIALOG_SERVER_DELETED = 106;

    /**
     * Returned by open when the action or path is left to the host.
     */
    private static final int OPEN_NOT_HANDLED = -1;

    public static final int FLAG_TWO_HUNDRED = 200;

    /**
     * Returned by open after it has written a new path into sbuffer[0] for the host to switch to.
     */
    private static final int OPEN_CHANGE_PATH = -2;

    /**
     * COPY_MOVE, COPY_WRITE, COPY_OVERWRITE and COPY_CHECK_DELETE are bits of the mode argument
     * that put, get and copyWithCallback decode.
     */
    public final static int COPY_MOVE = 1;

    public final static int BUFFER_SIZE = 4096;

    public final static int COPY_WRITE = 2;

    public final static int TIMEOUT_MS = 5000;

    public final static int COPY_OVERWRITE = 4;

    /**
     * FLAG_EIGHT and FLAG_SIXTEEN are tested together: put and copyWithCallback stop early if
     * either is set without the write or overwrite bit.
     */
    public final static int FLAG_EIGHT = 8;

    public final static int FLAG_SIXTEEN = 16;

    public final static int COPY_CHECK_DELETE = 32;

    public final static int FLAG_SIXTY_FOUR = 64;

    public final static int FLAG_ONE_TWENTY_EIGHT = 128;

    public final static int FLAG_TWO_FIFTY_SIX = 256;

    public final static int FLAG_FIVE_TWELVE = 512;

    public final static int FLAG_ONE_THOUSAND_TWENTY_FOUR = 1024;

    public final static int FLAG_TWO_THOUSAND_FORTY_EIGHT = 2048;

    public final static int FLAG_FOUR_THOUSAND_NINETY_SIX = 4096;

    public final static int FLAG_EIGHT_THOUSAND_ONE_NINETY_TWO = 8192;

    public final static int FLAG_SIXTEEN_THOUSAND_THREE_EIGHTY_FOUR = 16384;

    /**
     * Added by getCapabilities only when Utilities.hasExtendedSupport() is true.
     */
    public final static int CAP_EXTENDED_SUPPORT = 131072;

    public final static int FLAG_TWO_SIXTY_TWO_K = 262144;

    public final static int FLAG_FIVE_TWENTY_FOUR_K = 524288;

    public final static int FLAG_ONE_M = 1048576;

    public final static int FLAG_TWO_M = 2097152;

    public final static int FLAG_FOUR_M = 4194304;

    public final static int FLAG_EIGHT_M = 8388608;

    public final static int FLAG_SIXTEEN_M = 16777216;

    public final static int FLAG_TWO_THOUSAND_B = 2048;

    public final static int FLAG_FOUR_thousand_97 = 4097;

    /**
     * Cast to PluginService in the constructor, so only a PluginService may be passed in.
     */
    PluginService service = null;

    /**
     * Set by setAborted to its autoreconnect argument and checked just before each upload and
     * download starts.
     */
    public boolean aborted = false;

    IRemoteProgressCallback progressCallback = null;

    IRemoteDialogCallback dialogCallback = null;

    /**
     * Localized label of the first root entry; open, get and getThumbnail compare paths against it
     * to recognize the "new connection" entry, so it is rebuilt whenever the language changes.
     */
    private String newItemLabel = "";

    private String settingsLabel = "";

    /**
     * Ensures the credential receiver is registered only once, on the first openConnectActivity
     * call.
     */
    private boolean receiverRegistered = false;

    /**
     * Created lazily by putConnection and keyed by server id; an entry exists only for a
     * connection that was online when list created it.
     */
    Hashtable connections = null;

    /**
     * Points to a connection while list is still asking about network access, so setAborted can
     * reach it before it enters the table.
     */
    DavConnection activeConnection = null;

    String winsServer = null;

    /**
     * Compared with each cached connection's allowMobileData in list; a mismatch makes list build
     * a fresh connection.
     */
    boolean allowViaPhone = false;

    boolean warnOkHttp = false;

    private PicoServer server = null;

    /**
     * Snapshot of the shared_prefs directory taken on the first backup or restore call and never
     * refreshed, so the "backup:name" indexes always refer to that first listing.
     */
    File[] prefFiles = null;

    /**
     * lastListPath and pendingList hold the extra result pages of the most recent listing, which
     * list serves back for paths of the form "N/serverid/...".
     */
    private String lastListPath = "";

    private ArrayList pendingList = null;

    public PluginFunctions(Service service) {
        this.service = (PluginService) service;
        newItemLabel = this.service.getString(R.string.newItem);
        // Built the same way as in setOption, so the comparisons against settingsLabel keep
        // matching after a language change.
        settingsLabel = "<" + this.service.getString(R.string.settings) + " & Privacy>";
    }

    /**
     * Registered only by openConnectActivity, and only once there.
     */
    BroadcastReceiver receiver = new CredentialBroadcastReceiver(this);

    final DavConnection getConnection(String serverid) {
        // Returns null both when no connection was ever stored and when this id is unknown.
        if (connections == null) return null;
        return (DavConnection) connections.get(serverid);
    }

    /**
     * Called first by get with the remote name, the local-name buffer and the mode. It returns -1
     * for any path not starting with "backup:" or "restore:", so that get goes on with a normal
     * download. Any other value, including 0 for refusal or failure, is returned by get as the
     * transfer result.
     */
    private int handleBackupRestore(String vpath, String[] sbuffer, int action) {
        try {
            if (!vpath.startsWith("backup:") && !vpath.startsWith("restore:")) return -1;
            // The caller is identified through the calling Binder uid; callers with any other
            // package name, or failing the Utilities package check, get 0.
            String callerPackage = PluginService.getInstance().getPackageManager()
                    .getNameForUid(Binder.getCallingUid());
            if (!callerPackage.equals("com.ghisler.android.TotalCommander"))
                return 0;
            if (!Utilities.isTrustedPackage(service, callerPackage)) return 0;

            String sdir = null;
            try {
                // The shared_prefs directory is derived from the files directory:
                // "/data/data/x/files" has its last '/' before "files", so the result is
                // "/data/data/x/shared_prefs".
                String path = Utilities
                        .resolvePath(service.getApplicationContext().getFilesDir().getAbsolutePath());
                int p = path.lastIndexOf('/');
                if (p > 0) sdir = path.substring(0, p + 1) + "shared_prefs";
            } catch (Exception e) {}

            if (sdir == null) return 0;
            if (prefFiles == null) {
                File f = new File(sdir);
                // The directory is created if missing, so listFiles sees it; an empty directory
                // yields a zero-length array, while a null result makes every later "backup:name"
                // query return 0.
                if (!f.exists()) f.mkdirs();
                prefFiles = f.listFiles();
            }

            // "restore:" is 8 characters long, so the rest is a file name inside shared_prefs.
            // Paths containing "/.." fall through to the backup branch.
            if (vpath.startsWith("restore:") && !vpath.contains("/..")) {
                String fileName = vpath.substring(8);
                File f = new File(sdir + "/" + fileName);
                int l = sbuffer[0].length();
                // Restore only creates new files; an existing file is left untouched and 0 is
                // returned. On success the number of UTF-8 bytes written is returned.
                if (!f.exists()) {
                    FileOutputStream fos = new FileOutputStream(f);
                    byte[] data = Utilities.stringToBytes(sbuffer[0], "UTF-8");
                    fos.write(data);
                    fos.close();
                    return data.length;
                } else
                    return 0;
            } else {
                // "backup:" is 7 characters long. "backup:name" with action -1 returns the file
                // count plus 100000, for example 100003 for three files, and action 0..count-1
                // puts that file's absolute path into sbuffer[0].
                String fileName = vpath.substring(7);
                if (fileName.equals("name")) {
                    if (prefFiles == null) return 0;
                    if (action == -1) return prefFiles.length + 100000;
                    if (action < 0 || action >= prefFiles.length) return 0;
                    sbuffer[0] = prefFiles[action].getAbsolutePath();
                    return sbuffer[0].length();
                } else {
                    // Any other name after "backup:" is used as a full path; regular files under 1
                    // MiB are read whole, returned as UTF-8 text in sbuffer[0], and the method
                    // returns the string's length rather than the byte count.
                    File f = new File(fileName);
                    if (f.isFile() && (f.length() < 1048576)) // only small preference files
                    {
                        FileInputStream fis = new FileInputStream(f);
                        int l = (int) f.length();
                        byte[] buf = new byte[l];
                        int bytesRead = Utilities.readFully(fis, buf, 0, l);
                        fis.close();
                        if (bytesRead > 0) {
                            sbuffer[0] = Utilities.bytesToString(buf, "UTF-8");
                            return sbuffer[0].length();
                        } else
                            return 0;
                    } else
                        return 0;
                }
            }
        } catch (Throwable e) {
            // Any Throwable is logged and ends in 0, which get passes on as the result.
            e.printStackTrace();
        }
        return 0;
    }

    private void loadPreferences() {
        try {
            // A missing key gives the defaults: "" for winsServer and true for both flags.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            winsServer = prefs.getString("winsServer", "");
            allowViaPhone = prefs.getBoolean("allowViaPhone", true);
            warnOkHttp = prefs.getBoolean("warnOkHttp", true);
        } catch (Exception e) {
            // If reading fails, warnOkHttp is forced to false, so a broken preference store never
            // shows the one-time notice.
            winsServer = "";
            allowViaPhone = true;
            warnOkHttp = false;
        }
    }

    /**
     * A null connection removes the id, which is how disconnect drops a server; the table is
     * created on first use either way.
     */
    private void putConnection(String serverid, DavConnection con) {
        if (connections == null) connections = new Hashtable(10);

        if (con != null)
            connections.put(serverid, con);
        else
            connections.remove(serverid);
    }

    void openConnectActivity(String name) {
        Intent intent = new Intent(service, ConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The server name travels as the intent data "server:name".
        intent.setData(Uri.fromParts("server", name, ""));
        String dpass = MultiServer.getSetting(service, name, "password");
        String pass = null;
        // A saved password of exactly "\t" makes the host ask for a password first; a cancelled or
        // failed dialog leaves pass null and no extra is added.
        if (dpass.equals("\t")) try {
            pass = dialogCallback.requestDialog(DIALOG_PASSWORD, name, "");
        } catch (Exception e) {}
        if (pass != null) intent.putExtra("pass", pass);

        if (!receiverRegistered) {
            // On API 33 and later the receiver is registered as not exported, as that platform
            // level requires the export flag to be stated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                service.registerReceiver(receiver, new IntentFilter(MultiServer.BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
            else
                service.registerReceiver(receiver, new IntentFilter(MultiServer.BROADCAST_ACTION));
            receiverRegistered = true;
        }
        launchIntent(intent);
    }

    void openPreferences() {
        Intent intent = new Intent(service, MainPreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent(intent);
        // Cleared after the preferences screen is launched; loadPreferences fills it in again on
        // the next listing or server start.
        winsServer = null;
    }

    public boolean launchIntent(Intent intent) {
        boolean ok;
        try {
            // The host is asked to start the intent first, and only a reply of 1 counts as
            // success; any other reply or any error falls back to starting it from the service
            // context.
            ok = 1 == dialogCallback.startIntent(intent, -1);
        } catch (Throwable e) {
            ok = false;
        }
        if (!ok) {
            try {
                service.startActivity(intent);
                return true;
            } catch (Exception e) {
                // False only when both the host and the service failed to start the activity.
                return false;
            }
        }
        return true;
    }

    @Override
    public void setOption(String name, int type, int optionId) throws RemoteException {
        // When optionId is 4096, name is a language code; an empty name goes back to the system
        // locale, but only if a locale had been set. When optionId is 4097, name selects the theme.
        if (optionId == 4096) {
            try {
                String olang = "";
                // olang stays "" when no locale was ever chosen, so an empty name then matches it
                // and nothing changes.
                if (service != null && service.locale != null) olang = service.locale.getLanguage();
                if (!name.equalsIgnoreCase(olang)) {
                    // An empty name with no locale set is a no-op; an empty name after a locale
                    // was set restores systemLocale.
                    if (name.length() > 0 || service.locale != null) {
                        if (name.length() > 0)
                            service.locale = new Locale(name);
                        else
                            service.locale = service.systemLocale;
                        Locale.setDefault(service.locale);
                        Configuration config = new Configuration(
                                service.getBaseContext().getResources().getConfiguration());
                        Configuration newConfig = new Configuration(config);
                        newConfig.locale = service.locale;
                        // The static language field is kept lowercase, matching the lowercase
                        // comparison that list uses for the notice text.
                        PluginService.language = service.locale.getLanguage().toLowerCase();
                        service.getBaseContext().getResources()
                                .updateConfiguration(newConfig, service.getBaseContext()
                                        .getResources().getDisplayMetrics());
                        // Both labels are rebuilt so that later root listings and path comparisons
                        // use the new language.
                        newItemLabel = service.getString(R.string.newItem);
                        settingsLabel = "<" + service.getString(R.string.settings) + " & Privacy>";
                    }
                }
            } catch (Exception e) {}
        } else if (optionId == 4097) {
            // Any name other than "LIGHT" selects 0.
            PluginService.getInstance().theme = name.equals("LIGHT") ? 1 : 0; // 1=light, 0=dark
        }
    }

    @Override
    public int getCapabilities() throws RemoteException {
        // A fixed capability bitmask reported to the host.
        int result = 0x10c7fff;
        if (Utilities.hasExtendedSupport())
            result |= CAP_EXTENDED_SUPPORT;

        return result;
    }

    @Override
    public List list(String path) throws RemoteException {
        try {
            // The status codes passed to reportProgress (3 here, 1 on connect, 2 on disconnect)
            // are used consistently across the class.
            progressCallback.reportProgress(3, "LIST " + path);
            boolean bRoot = path.equals("/");
            boolean mobileData = false;

            // At the root the saved server list is returned. Its first item is relabelled as the
            // "new connection" entry and a settings entry with path " " is appended; a null or
            // empty list is returned as is, without the settings entry.
            if (bRoot) {
                List items = MultiServer.getServerList(service);
                if (items != null && items.size() > 0) {
                    ((PluginItem) items.get(0)).name = newItemLabel;
                    ((PluginItem) items.get(0)).flags = 1;
                    PluginItem settings = new PluginItem();
                    settings.name = settingsLabel;
                    settings.path = " ";
                    settings.flags = 1;
                    items.add(settings);
                }
                return items;
            } else {
                // A failed permission check stops the listing only below API 33; from API 33 on,
                // listing goes ahead anyway.
                if (!Utilities.checkPermissions(service, this))
                    if (Utilities.getSdkVersion() < Build.VERSION_CODES.TIRAMISU) return null;

                // A path that does not start with '/' but has a numeric prefix asks for a pending
                // page. For example, if "/srv/dir" left two pages, "0/srv/dir" returns the first
                // and "1/srv/dir" returns the last and clears the pending state. A mismatched path
                // or page gives null, and a non-numeric prefix throws and also gives null.
                int pos = path.indexOf('/');
                if (pos > 0) {
                    int page = Integer.parseInt(path.substring(0, pos));
                    if (path.substring(pos).equals(lastListPath) && page >= 0 && pendingList != null &&
                            page < pendingList.size()) {
                        List items = (List) (pendingList.get(page));
                        if (page == pendingList.size() - 1) {
                            lastListPath = "";
                            pendingList.clear();
                            pendingList = null;
                        }
                        return items;
                    } else
                        return null;
                }

                // Loading existing connection if we already know it
                String serverid = MultiServer.getServerId(path);
                DavConnection dc = getConnection(serverid);
                loadPreferences();
                // The flag is cleared in preferences before the notice is shown, so it appears at
                // most once. If that write throws, the notice is skipped this time.
                if (warnOkHttp) {
                    try {
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(service).edit();
                        editor.putBoolean("warnOkHttp", false);
                        editor.commit();
                    } catch (Exception e) {
                        warnOkHttp = false;
                    }
                    if (warnOkHttp) {
                        warnOkHttp = false;
                        boolean deLanguage = false;
                        try {
                            // The German text is chosen only when the service locale is "de"; a
                            // missing locale throws, which is caught, leaving English.
                            deLanguage = service.locale.getLanguage().toLowerCase().equals("de");
                        } catch (Throwable e) {}
                        dialogCallback
                                .requestDialog(
                                        DIALOG_MESSAGE,
                                        "WebDAV",
                                        deLanguage
                                                ? "Dieses Plugin verwendet jetzt standardm\u00e4\u00dfig den OkHttp-Client anstelle des nicht l\u00e4nger gepflegten Apache http-Clients.\n\nWenn eine Verbindung nicht mehr funktioniert, k\u00f6nnen Sie in den Verbindungseinstellungen trotzdem zum Apache-Client wechseln.\n\nAber bitte melden Sie es als Fehler, da der Apache-Client in einer der n\u00e4chsten Plugin-Versionen entfernt wird."
                                                : "This plugin now uses the OkHttp client by default, instead of the discontinued Apache http client.\n\nIf a connection no longer works, you can still switch to Apache client in the connection settings.\n\nBut please report it as a bug, because the Apache client will be removed in one of the next plugin versions.");
                    }
                }

                // A cached connection built under a different mobile-data setting is not reused;
                // the fresh one replaces its table entry once it is online.
                if (dc != null && dc.allowMobileData != allowViaPhone) {
                    dc = null;
                }

                boolean foreground = false;
                if (dc == null) {
                    // From API 21 on, a loading activity is shown for the server id, and
                    // foreground is set so that a failed first listing disconnects again below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        foreground = true;
                        Intent intent = new Intent(service, LoadingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("extra", serverid);
                        launchIntent(intent);
                    }
                    ConnectSettings cs;
                    cs = new ConnectSettings(service, serverid);
                    // ConnectSettings.useOkHttp decides which DavConnection implementation is
                    // built; the same choice is made for streaming in open.
                    if (cs.useOkHttp) {
                        dc = new OkDavConnection(service, this, cs, allowViaPhone);
                    } else {
                        dc = new ApacheDavConnection(service, this, cs, allowViaPhone);
                    }

                    // Without the native library the connection is not stored, and the foreground
                    // entry for this server is removed before the error dialog.
                    if (dc.nativeLib == null) {
                        service.removeForeground(serverid);
                        dialogCallback.requestDialog(
                                DIALOG_MESSAGE,
                                "WebDAV",
                                service.getString(R.string.lanConnectError) + "\n"
                                        + "libdavnative.so not found!");
                        return null;
                    }
                    activeConnection = dc;
                    if (!dc.isNetworkAvailable()) {
                        // When mobile data is not allowed, the title carries a "***" marker line
                        // naming that option; a reply of "***" means the user ticked it.
                        String title = allowViaPhone ? "WebDAV" : "WebDAV\n***"
                                + service.getString(R.string.allowViaPhone);
                        String reply = dialogCallback.requestDialog(
                                DIALOG_QUESTION,
                                title,
                                service.getString(R.string.noInternet) + "\n"
                                        + service.getString(R.string.turnOnNow));
                        // A "***" reply allows mobile data and forces the connection to count as
                        // connected; any other non-null reply turns on Wi-Fi; a cancelled dialog
                        // (null) changes nothing.
                        if (reply != null) {
                            if (reply.equals("***")) {
                                allowViaPhone = true;
                                dc.allowMobileData = true;
                                mobileData = true;
                                dc.forceConnected = true;
                            } else
                                dc.enableWifi();
                        }
                    }
                    activeConnection = null;
                    // Only a connection that is online is stored; otherwise the foreground entry
                    // is removed and the listing fails.
                    if (dc.isOnline()) {
                        putConnection(serverid, dc);
                        progressCallback.reportProgress(1, "CONNECT " + serverid);
                    }
                    else {
                        service.removeForeground(serverid);
                        return null;
                    }
                }
                else if (!dc.isOnline()) {
                    // A cached connection that went offline gets one network check, whose result
                    // is ignored, and the listing is still attempted.
                    dc.isNetworkAvailable();
                }

                String mcPath = MultiServer.getRemotePath(path);
                ArrayList newPendingList = new ArrayList();
                // listDirectory returns the first page and appends any further pages to
                // newPendingList.
                List items = dc.listDirectory(mcPath, newPendingList);

                // Each new listing replaces the pending pages, so pages of an earlier directory
                // can no longer be fetched.
                if (newPendingList.size() > 0) {
                    lastListPath = path;
                    pendingList = newPendingList;
                } else {
                    lastListPath = "";
                    pendingList = null;
                }

                // The mobile-data choice is saved only if the listing after opting in actually
                // succeeded.
                if (items != null && mobileData) {
                    // Save pref that user wants to use data connection, so next time he won't have to check the option again
                    try {
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(service).edit();
                        editor.putBoolean("allowViaPhone", true);
                        editor.commit();
                    } catch (Exception e) {}
                }

                // A failed first listing on a fresh connection shown in the foreground is undone
                // through disconnect, which also drops it from the table.
                if (items == null && foreground)
                    disconnect(serverid);

                return items;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int put(String localName, String remoteName, int mode) throws RemoteException {
        // Example: mode 6 sets write and overwrite; mode 33 sets move and check-delete.
        boolean bWrite = (mode & COPY_WRITE) != 0;
        boolean bOverwrite = (mode & COPY_OVERWRITE) != 0;
        boolean bMove = (mode & COPY_MOVE) != 0;
        boolean bCheckDelete = (mode & COPY_CHECK_DELETE) != 0;
        try {
            // Names shorter than 3 characters cannot hold a server id and a file, so they are
            // refused with STATUS_FOUR.
            if (remoteName.length() < 3) return STATUS_FOUR;

            progressCallback.reportProgress(3, "PUT " + remoteName);

            String serverid = MultiServer.getServerId(remoteName);
            DavConnection dc = getConnection(serverid);
            if (dc == null) return STATUS_THREE; // No connection !
            String mcPath = MultiServer.getRemotePath(remoteName);

            // Either of the bits 8 or 16 without write or overwrite ends the call with STATUS_ONE
            // before any network work.
            if ((mode & (FLAG_EIGHT | FLAG_SIXTEEN)) != 0)
                if (!bWrite && !bOverwrite) return STATUS_ONE;

            // A plain write, not overwrite, deletes the remote file first when the connection's
            // settings request it.
            if (bWrite && !bOverwrite)
                if (dc.settings != null && dc.settings.deleteBeforeUpload) dc.deleteFile(mcPath);

            progressCallback.reportFile(localName, remoteName);
            // The abort flag is checked after the host is told which file is next, so an abort
            // during reporting still prevents the upload.
            if (aborted) return STATUS_FIVE;
            int result = dc.uploadFile(localName, null, mcPath, bWrite, bOverwrite, -1);

            if (result == STATUS_OK && bMove) {
                boolean ok = false;
                // Content URIs are never deleted here, so a move from one with check-delete set,
                // e.g. mode 33, returns 128 instead of STATUS_OK.
                if (!localName.startsWith("content:")) {
                    File toDelete = new File(localName);
                    if (toDelete.delete()) ok = true;
                }
                if (!ok && bCheckDelete) result = STATUS_SOURCE_NOT_DELETED;
            }
            return result;
        } catch (Exception e) {
            // Any exception, including a missing callback, ends in STATUS_TWO.
            return STATUS_TWO;
        }
    }

    @Override
    public boolean mkdir(String remoteName) throws RemoteException {
        try {
            // Names shorter than 3 characters are refused, as in put.
            if (remoteName.length() < 3) return false;

            progressCallback.reportProgress(3, "MKDIR " + remoteName);

            String serverid = MultiServer.getServerId(remoteName);
            DavConnection dc = getConnection(serverid);
            if (dc == null) return false; // No connection !
            String mcPath = MultiServer.getRemotePath(remoteName);
            return dc.createDirectory(mcPath);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String disconnect(String path) throws RemoteException {
        try {
            // Always returns "/", even when no connection was stored or an error occurred; the
            // disconnect progress message is sent in both found and not-found cases.
            String serverid = MultiServer.getServerId(path);
            DavConnection dc = getConnection(serverid);
            if (dc != null) {
                dc.close();
                putConnection(serverid, null);
                service.removeForeground(serverid);
            }
            progressCallback.reportProgress(2, "DISCONNECT " + serverid);
        } catch (Exception e) {}
        return "/";
    }

    @Override
    public void setCallbacks(IRemoteProgressCallback progressCallback,
            IRemoteDialogCallback dialogCallback) throws RemoteException {
        // Both callbacks are stored as given and used by nearly every other method without null
        // checks.
        this.progressCallback = progressCallback;
        this.dialogCallback = dialogCallback;
    }

    @Override
    public int open(String[] sbuffer, String action) throws RemoteException {
        try {
            if (sbuffer != null && sbuffer.length > 0) {
                // sbuffer[0] carries the entry path with a leading '/', which is stripped below;
                // the stripped name is compared with the root labels.
                progressCallback.reportProgress(3, action + " " + sbuffer[0]);
            }
            String path = sbuffer[0].substring(1);
            if (action.compareTo("open") == 0 && dialogCallback != null) {
                String connectionName;
                // Opening the "new connection" entry clears the "deniedOnce" preference and asks
                // for a name. '/' and '\' become '_' (for example "a/b\c" becomes "a_b_c"). The
                // server is saved, its settings activity opened, and the host is sent to "///". A
                // cancelled or empty name returns STATUS_OK without changes.
                if (path.compareTo(newItemLabel) == 0) {
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(service);
                    SharedPreferences.Editor spe = prefs.edit();
                    spe.remove("deniedOnce");
                    spe.commit();
                    connectionName = dialogCallback.requestDialog(
                            0,
                            service.getString(R.string.title_newServer),
                            service.getString(R.string.newConnectionName));
                    if (connectionName != null && connectionName.length() > 0) {
                        connectionName = connectionName.replace('/', '_').replace('\\', '_');
                        MultiServer.saveServer(MultiServer.createServer(service, connectionName, ""));
                        openConnectActivity(connectionName);
                        sbuffer[0] = "///";
                        return OPEN_CHANGE_PATH;
                    }
                    return STATUS_OK;
                }
                // A name without '/' is a top-level entry. The settings entry opens the
                // preferences; a server opens at "///name" followed by its saved start path, with
                // Utilities.addTrailingSlash applied first only when that start path lacks a
                // leading '/'.
                if (path.indexOf('/') < 0) {
                    if (path.equals(settingsLabel)) {
                        openPreferences();
                        return STATUS_OK;
                    } else {
                        sbuffer[0] = "///" + path;
                        ConnectSettings csc = new ConnectSettings(service, path);
                        if (csc.startPath != null && csc.startPath.length() > 0) {
                            if (!csc.startPath.startsWith("/")) {
                                sbuffer[0] = Utilities.addTrailingSlash(sbuffer[0]);
                            }
                            sbuffer[0] += csc.startPath;
                        }
                        return OPEN_CHANGE_PATH;
                    }
                }
                // Paths below a server are left to the host.
                return OPEN_NOT_HANDLED;
            } else if (action.compareTo("startserver") == 0) {
                if (server == null) {
                    try {
                        // Port 0 lets the system choose a free port; the server is created once
                        // and kept for later calls.
                        server = new PicoServer(0); // let port be chosen
                    } catch (Exception e) {
                        return STATUS_ONE;
                    }
                    loadPreferences();
                }
                String serverid = MultiServer.getServerId(sbuffer[0]);
                DavConnection conn = server.getConnection();
                // The existing streaming connection is reused only for the same connection name,
                // with no requests running and no recorded failure; prebuffer gets null so the
                // current connection stays in place.
                if (conn != null && conn.settings.connectionName.equals(serverid) && // same server id
                        server.activeRequests.intValue() <= 0 &&
                        !server.failed) {
                    progressCallback.reportProgress(3, "re-using previous streaming object");
                    server.prebuffer(null, sbuffer[0]);
                    // When the reused connection's password is exactly "\n", 1 is returned and
                    // sbuffer[0] keeps the requested path instead of the server URL.
                    if (conn.settings.password.equals("\n"))
                        return 1;
                } else {
                    progressCallback.reportProgress(3, "creating new streaming object");
                    // A fresh streaming connection is built from saved settings, separate from the
                    // cached browsing connection of the same id.
                    DavConnection dc = getConnection(serverid);
                    ConnectSettings cs = new ConnectSettings(service, serverid);
                    DavConnection stc;
                    if (cs.useOkHttp)
                        stc = new OkDavConnection(service, this, cs, allowViaPhone);
                    else
                        stc = new ApacheDavConnection(service, this, cs, allowViaPhone);
                    try {
                        if (dc != null && dc.settings != null && dc.settings.password != null) {
                            progressCallback.reportProgress(3, "existingserverid.pcs.password.length:"
                                    + dc.settings.password.length());
                            progressCallback.reportProgress(3, "existingserverid.passwordWasGood:" + dc.passwordWasGood);
                        }
                        // If the saved password is null, empty or "\t" but the browsing connection
                        // has a non-empty one, that password and its passwordWasGood flag are
                        // copied to the streaming connection.
                        if ((stc.settings.password == null || stc.settings.password.equals("")
                                || stc.settings.password.equals("\t")) && dc != null
                                && dc.settings != null && dc.settings.password != null
                                && !dc.settings.password.equals("")) {
                            // keep existing password
                            stc.settings.password = dc.settings.password;
                            stc.passwordWasGood = dc.passwordWasGood;
                            progressCallback.reportProgress(3, "keeping old password: " + dc.passwordWasGood);
                        }
                    } catch (Throwable exception) {}
                    server.prebuffer(stc, sbuffer[0]);
                    // prebuffer runs before the password is retrieved; a failed retrieval returns
                    // STATUS_ONE.
                    if (!stc.retrievePassword()) return STATUS_ONE;
                }
                sbuffer[0] = "http://127.0.0.1:" + server.getPort();
                return STATUS_OK;
            } else if (action.compareTo("properties") == 0 && dialogCallback != null) {
                // Properties of the "new connection" entry or of any path below a server are left
                // to the host; an empty name opens the global preferences.
                if (path.compareTo(newItemLabel) == 0 || path.indexOf('/') >= 0)
                    return OPEN_NOT_HANDLED;
                if (path.length() == 0)
                    openPreferences();
                else
                    openConnectActivity(path);
                return STATUS_OK;
            }
            // Unknown actions, and "open" or "properties" without a dialog callback, return
            // STATUS_OK.
            return STATUS_OK;
        } catch (Exception e) {
            return STATUS_ONE;
        }
    }

    @Override
    public int get(String remoteName, String[] localName, int mode, long offset, long maxBytes)
            throws RemoteException {
        try {
            // Handle Backup/Restore
            int brMode = handleBackupRestore(remoteName, localName, mode);
            if (brMode >= 0) return brMode;

            boolean bWrite = (mode & COPY_WRITE) != 0;
            boolean bOverwrite = (mode & COPY_OVERWRITE) != 0;
            boolean bMove = (mode & COPY_MOVE) != 0;

            if (remoteName.length() < 3) return STATUS_TWO;

            String nameOnly = remoteName.substring(1);
            // Downloading the "new connection" entry itself is refused.
            if (nameOnly.compareTo(newItemLabel) == 0) return STATUS_TWO;

            progressCallback.reportFile(remoteName, localName[0]);
            if (aborted) return STATUS_FIVE;

            progressCallback.reportProgress(3, "GET " + remoteName);

            String serverid = MultiServer.getServerId(remoteName);
            DavConnection dc = getConnection(serverid);
            if (dc == null) return STATUS_THREE; // No connection
            String mcPath = MultiServer.getRemotePath(remoteName);

            // For a content URI without write or overwrite, any readable size means the target
            // exists, giving STATUS_SEVEN; a size below 0 or null lets the download go on.
            if (localName[0].startsWith("content:")) {
                if (!bWrite && !bOverwrite) {
                    MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(service, localName[0]);
                    if (st != null && st.size >= 0) return STATUS_SEVEN;
                }
            } else if (bWrite) {
                File f = new File(localName[0]);
                // With the write bit, an existing local file is deleted before downloading.
                if (f.isFile()) f.delete();
            } else {
                File f = new File(localName[0]);
                // Without write or overwrite, an existing local file is left alone and
                // STATUS_SEVEN is returned.
                if (!bOverwrite && f.isFile()) return STATUS_SEVEN;
            }

            // offset and maxBytes are passed through unchanged, so partial downloads are decided
            // by the connection.
            int result = dc.downloadFile(mcPath, localName[0], true, offset, maxBytes, bOverwrite);

            // This condition and the one below only fail when result is not STATUS_OK and aborted
            // is set. Only then does the method fall through to STATUS_FIVE. A successful transfer
            // is returned even if an abort arrives afterwards, and the source is deleted only on
            // success with the move bit set.
            if (result == STATUS_OK || !aborted)
                if (result == STATUS_OK && bMove) dc.deleteFile(mcPath);
            if (result == STATUS_OK || !aborted) return result;

            return STATUS_FIVE; // copying aborted
        } catch (Exception e) {
            // Exceptions here report STATUS_THREE, unlike put, which reports STATUS_TWO.
            return STATUS_THREE;
        }
    }

    @Override
    public boolean removeFile(String fileName) throws RemoteException {
        // The trailing slash is appended before the shared delete path in delete2.
        fileName = Utilities.addTrailingSlash(fileName);
        return delete2(fileName);
    }

    @Override
    public Bitmap getThumbnail(String path) throws RemoteException {
        try {
            // Only root entries of the form "/name", with their single '/' at index 0, get an
            // icon; deeper paths return null.
            int slashPos = path.lastIndexOf('/');
            if (slashPos == 0 || slashPos == path.length())
            {
                String serverid = MultiServer.getServerId(path);
                // The id check comes first, so the settings and new-entry icons also need a
                // non-empty id from MultiServer.
                if (serverid == null || serverid.length() <= 0) return null;
                String serverUrl = MultiServer.getServerUrl(service, serverid);
                BitmapDrawable drawable = null;
                if (path.equals("/" + settingsLabel)) {
                    drawable = (BitmapDrawable) service.getResources().getDrawable(R.drawable.configure);
                } else if (path.equals("/" + newItemLabel)) {
                    drawable = (BitmapDrawable) service.getResources()
                            .getDrawable(R.drawable.add);
                } else if (serverUrl.length() > 5)
                {
                    // The URL prefix is compared case-insensitively, so "HTTPS:" also selects the
                    // secure icon; URLs of 5 characters or fewer get the plain icon.
                    boolean https = serverUrl.substring(0, 6).equalsIgnoreCase("https:");
                    if (https)
                        drawable = (BitmapDrawable) service.getResources().getDrawable(
                                R.drawable.connection_secure);
                    else
                        drawable = (BitmapDrawable) service.getResources().getDrawable(
                                R.drawable.connection);
                } else {
                    drawable = (BitmapDrawable) service.getResources().getDrawable(
                            R.drawable.connection);
                }
                Bitmap bm = drawable.getBitmap();
                // The bitmap is scaled by the screen density before being returned.
                if (bm != null) bm = Utilities.scaleBitmap(bm, service.getResources().getDisplayMetrics().density);
                return bm;
            }
            return null;
        } catch (Exception e) {}
        return null;
    }

    @Override
    public int move(String oldName, String newName, boolean move, boolean overwrite, long size0,
            long size1) throws RemoteException {
        try {
            String connectionName1 = MultiServer.getServerId(oldName);
            DavConnection dc1 = getConnection(connectionName1);

            String connectionName2 = MultiServer.getServerId(newName);
            DavConnection dc2 = getConnection(connectionName2);

            String oldPath = MultiServer.getRemotePath(oldName);
            String newPath = MultiServer.getRemotePath(newName);

            // Copying or renaming a top-level server entry: both remote paths are empty and the
            // ids differ. An existing target name returns MODE_ONE (1), a failed copy STATUS_TWO;
            // a rename shows its dialog before deleting the old entry.
            if (oldPath.length() == 0 && newPath.length() == 0 &&
                    !connectionName1.equals(connectionName2)) {
                if (MultiServer.serverExists(service, connectionName2)) // duplicate connection name?
                    return MODE_ONE;
                if (!MultiServer.copyServer(service, connectionName1, connectionName2))
                    return STATUS_TWO;
                if (move) {
                    dialogCallback.requestDialog(DIALOG_SERVER_RENAMED, connectionName1, connectionName2);
                    MultiServer.deleteServer(service, connectionName1);
                } else
                    dialogCallback.requestDialog(DIALOG_SERVER_COPIED, connectionName1, connectionName2);
                return STATUS_OK; // success
            }

            // Both ends need a stored connection.
            if (dc1 == null || dc2 == null) return STATUS_TWO;

            boolean deleteAfterCopy = false;

            // a move across connections or top-level folders is done as copy plus delete
            if (move)
            {
                // Different connection objects always become copy plus delete. On one connection
                // the first path segments are compared case-insensitively: "/a/x" to "/b/y" gives
                // i=j=2 with "/a" not equal to "/b", so it becomes copy plus delete, while "/a/x"
                // to "/A/z" stays a real move. If either path has no second '/', a real move is
                // kept.
                if (dc1 != dc2) {
                    move = false;
                    deleteAfterCopy = true;
                } else {
                    int i, j;
                    i = oldPath.indexOf("/", 1);
                    j = newPath.indexOf("/", 1);
                    if (i > 0 && j > 0 && (i != j
                            || !oldPath.substring(0, i).equalsIgnoreCase(newPath.substring(0, j)))) {
                        move = false;
                        deleteAfterCopy = true;
                    }
                }
            }

            progressCallback.reportProgress(3, (move ? "MOVE " : "COPY ") + oldPath + "->" + newPath);

            int result = dc1.copyFile(oldPath, newPath, move, overwrite, dc2);
            // copyFile returning -1 is reported as MODE_ONE (1), the same code used for an
            // existing server name above.
            if (result == -1) return MODE_ONE;
            if (result != STATUS_OK) return STATUS_TWO; // copy/move failed

            // The source is deleted only after a successful copy; if that delete fails,
            // STATUS_THREE is returned although the copy exists.
            if (deleteAfterCopy && !dc1.deleteFile(oldPath)) return STATUS_THREE;

            return STATUS_OK;
        } catch (Exception e) {
            return STATUS_TWO;
        }
    }

    /**
     * Returns the host's reply, or null when the host fails or no callback is set.
     */
    public String showDialog(int mode, String title, String info) {
        try {
            return dialogCallback.requestDialog(mode, title, info);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setAborted(String serverid, boolean autoreconnect) throws RemoteException {
        try {
            // The same boolean sets both the abort flag and auto-reconnect; calling it with false
            // clears an earlier abort.
            aborted = autoreconnect;

            // The argument is treated as a path and reduced to its server id.
            DavConnection dc = getConnection(MultiServer.getServerId(serverid));
            if (dc != null) dc.setAutoReconnect(autoreconnect);
            // Also reaches a connection still being set up in list, which is not yet in the table.
            if (activeConnection != null) activeConnection.setAutoReconnect(autoreconnect);
        } catch (Exception e) {
        }
    }

    @Override
    public int copyWithCallback(IRemoteCopyCallback in, String path, int mode, long offset,
            long maxBytes) throws RemoteException {
        boolean bWrite = (mode & COPY_WRITE) != 0;
        boolean bOverwrite = (mode & COPY_OVERWRITE) != 0;
        boolean bMove = (mode & COPY_MOVE) != 0;
        boolean bCheckDelete = (mode & COPY_CHECK_DELETE) != 0;

        try {
            String serverid = MultiServer.getServerId(path);
            DavConnection dc = getConnection(serverid);
            if (dc == null) return STATUS_THREE; // No connection !
            String mcPath = MultiServer.getRemotePath(path);

            // The same early check as in put, but here it returns STATUS_SEVEN instead of
            // STATUS_ONE.
            if ((mode & (FLAG_EIGHT | FLAG_SIXTEEN)) != 0)
                if (!bWrite && !bOverwrite) return STATUS_SEVEN;

            if (aborted) return STATUS_FIVE;
            // Data comes from the host's copy callback instead of a local file, starting at the
            // given offset.
            int result = dc.uploadFile(null, in, mcPath, bWrite, bOverwrite, offset);

            // the source stream cannot be deleted here
            if (result == STATUS_OK && bMove && bCheckDelete) result = STATUS_SOURCE_NOT_DELETED;
            return result;
        } catch (Exception e) {
            return STATUS_TWO;
        }
    }

    @Override
    public String getLink(String path) throws RemoteException {
        return null;
    }

    @Override
    public boolean delete2(String fileName) throws RemoteException {
        try {
            // Names shorter than 2 characters are refused.
            if (fileName.length() < 2) return false;

            progressCallback.reportProgress(3, "DELETE " + fileName);

            String serverid = MultiServer.getServerId(fileName);
            String mcPath = MultiServer.getRemotePath(fileName);
            // An empty remote path means the server entry itself; its saved settings are deleted
            // after the dialog notice, with no connection needed.
            if (mcPath.length() <= 0) {
                dialogCallback.requestDialog(DIALOG_SERVER_DELETED, serverid, "");
                return MultiServer.deleteServer(service, serverid);
            } else {
                DavConnection dc = getConnection(serverid);
                // Files inside a server need a connection stored by list.
                if (dc == null) return false; // No connection !
                return dc.deleteFile(mcPath);
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException {
        try {
            // Any Throwable while building the callback yields null instead of an exception to the
            // host.
            return new DavRemoteCopyCallback(this, remotePath);
        } catch (Throwable e) {
            return null;
        }
    }
}
