package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ghisler.tcplugins.WebDAV.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

/** Represents single session (open connection) to a server or to a folder on a server. 
 * 
 *
 */
public abstract class DavConnection {
	/** settings that were originally passed in when creating the class */
	ConnectSettings settings;
		
	/** Preferences */
	public boolean allowMobileData=true;
	
	/** when set, the network is treated as available without checking */ 
	public boolean forceConnected = false;

	protected static final int bufferSize=32*1024;
	DAVjniLib nativeLib = null;

	String charsetName = Utilities.getCharsetName(-1); // used when the server's names are not UTF-8

	protected int itemParcelSize = 0;
	boolean connected=false;  // can be updated more than one thread
	boolean wifiReady=false; // set when wifi was just turned on and is ready  	

	protected boolean rememberPassword=false;
	protected String keyPassword="";
	
	protected boolean testMode=false; // set by the "TEST>" prefix of the url
	protected boolean logMode=false; // set by the "LOG>" prefix of the url
	
	protected boolean mkcolNeedsSlash = false;
	protected boolean copyNeedsSlash=false;

	public boolean passwordWasGood = false;
	
	/** Could be used by subclass */
	PluginFunctions pluginFunctions;

	protected static final int codeZero = 0;
	protected static final int codeOne = 1;
	protected static final int codeTwo = 2;
	protected static final int codeThree = 3;
	protected static final int codeFour = 4;
	protected static final int codeFive = 5;
	protected static final int codeSix = 6;
	protected static final int codeSeven = 7;

	private static String hexDigits = "0123456789ABCDEF";
	
	/** Android context*/
	ContextWrapper context;

	public DavConnection(ContextWrapper context, PluginFunctions pluginFunctions, ConnectSettings settings, boolean allowMobileData) {
		this.context = context;
		this.pluginFunctions = pluginFunctions;
		this.allowMobileData = allowMobileData;
		this.settings = settings;
		// TEST> is stripped before LOG> is checked, so "TEST>LOG>url" sets both modes, while
		// "LOG>TEST>url" leaves "TEST>" in the url.
		if(settings.host.startsWith("TEST>")) {
			testMode = true;
			this.settings.host = this.settings.host.substring(5);
		}
		if(this.settings.host.startsWith("LOG>")) {
			logMode = true;
			this.settings.host = this.settings.host.substring(4);
		}
		itemParcelSize = PluginItem.measureParcelSize();
		// When the native library cannot load, nativeLib stays null and every user of it must
		// check for that.
		try {
			nativeLib = new DAVjniLib();
		} catch(UnsatisfiedLinkError | Exception e) {
			nativeLib = null;
		}
	}

	/** Translates byte into two digit string in hex*/
	protected static String byteToHex(byte b) {
		// Converting to 0..255 first keeps the shift from carrying the sign; byte -1 becomes 255
		// and yields "FF".
		int twobytes = unsignedByte(b);
		int msn = twobytes >> 4; // most significant nibble
		int lsn = twobytes & 0xf; // least significant nibble
		return ""+hexDigits.charAt(msn)+hexDigits.charAt(lsn);
	}

	/** Changes to positive from bytes in range 128..255. Example: -100 becomes 156.*/
	protected static int unsignedByte(byte b) {
		return b<0?b+256:b;
	}

	private String unsafeChars=" %<>\"{}|^[]~`@=&#"; // characters escaped by urlEncode
	/** Replaces '%' followed by two hex digits with the byte they encode*/
	protected byte[] urlDecode(byte[] s) {
		int len = s.length;
		byte[] temp = new byte[len+1]; // decoded data is never longer than the input
		int out = 0;
		int i = 0;
		while (i < len) {
			byte c = s[i++];
			// A '%' is decoded only when two more bytes follow, so a trailing "%" or "%4" is
			// copied as is. Example: "a%41" becomes "aA".
			if (c == '%' && (i<len-1)) {
				int u = decodeHexPair(s[i++], s[i++]);
				temp[out++] = (byte)u;
			} else {
				temp[out++] = c;
			}
		}
		// copy exactly 'out' bytes
		byte[] ret = new byte[out];
		System.arraycopy(temp, 0, ret, 0, out);
		return ret;
		
	}
	
	/** Decodes two characters into a single byte. Example: 'fa' becomes 250.*/
	protected int decodeHexPair(byte high, byte low) {
		// Example: 'f','a' gives 15*16 + 10 = 250.
		int sum=0;
		if (high>='0' && high<='9') sum = (high - '0') << 4;
		else if (high >='a' && high<='z') sum=(high-'a'+10)*16;
		else if (high>='A' && high<='Z') sum = (high-'A'+10)*16;
		
		if ((low)>='0' && low<='9') sum |= low - '0';
		else if (low >='a' && low<='z') sum|=low-'a'+10;
		else if (low >='A' && low<='Z') sum|=low-'A'+10;
		return sum;
	}

	/** Logs a finished copy together with the transfer speed */
	protected void logCopyProgress(String source,String target,long bytes,long timeSpend) {
		String speedReport = "";
		if(timeSpend>0) {
			long bytesPerSec;
			// The result is bytes per second with timeSpend in milliseconds. Above 1,000,000 ms
			// the time is reduced to seconds first. Shorter times multiply the bytes first so
			// integer division keeps precision: 5000 bytes in 2 ms gives 2,500,000 bytes/s.
			if(timeSpend>1*1000*1000) bytesPerSec = bytes/(timeSpend/1000);
			else bytesPerSec = bytes*1000/timeSpend;
			if(bytesPerSec<1000)	speedReport = bytesPerSec+" bytes/s";
			else speedReport = (int)(bytesPerSec/1024)+"."+((int)(bytesPerSec*10/1024))%10+" kbytes/s";
		}
		String s = context.getString(R.string.copied)+" "+source+" -> "+target+", "+bytes+" bytes, "+speedReport;
		log(4,s);
	}

	/** Checks whether internet is available by checking connectivity status */
	public boolean isNetworkAvailable() {
		// forceConnected skips the system check entirely and marks the connection as online.
		if (forceConnected)
        {
            this.connected = true;
			return true;
        }
		// Reset first so a missing service or an exception leaves the result false.
		connected=false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			connected = info!=null;
			// Without mobile data only wifi and ethernet count as connected.
			if(!allowMobileData && connected) {
				int type = info.getType();
				connected = type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_ETHERNET;
			}
		} catch(Exception ex) {
			connected=false;
		}
		return connected;
	}

	/** Fetches the password when it is still marked with "\t" as not entered. Returns false when none was given.*/
	public boolean retrievePassword() {
		// Returns false without asking when the network is down or settings is null.
		if(isNetworkAvailable() && settings!=null) {
			if(settings.password.equals("\t")) {
				try {
					settings.password = pluginFunctions.dialogCallback.requestDialog(102, settings.connectionName, "");
					// A cancelled dialog stores "\n", which no longer matches "\t", so later calls
					// return true without asking again.
					if(settings.password==null) {
						settings.password = "\n";
						return false;
					}
					return true;
				} catch(Throwable ex) {
					settings.password = "";
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/** Closes the stream that seekFile opened. Does nothing here.*/
	public void closeReadStream() {}

	/** Closes the connection.*/
	public abstract void close();

	public abstract boolean createDirectory(String path);

	public abstract boolean deleteFile(String path);

	/** Copies a single file from the remote host to a target path. */
	public abstract int downloadFile(String source, String target, boolean overwrite, long totalSize, long lastModified,
		boolean resume);
	
	/** Copies or moves a single file, returns a result code.*/
	public abstract int copyFile(String source, String target, boolean move, boolean overwrite,
		DavConnection destination);
	
	/** Returns a stream containing contents of file fileName and size in bytes of that file*/
	public abstract StreamData openReadStream(String source, long startAt, long available);
	
	/** Copies a local file, or what a copy callback hands in, to a target path on the remote host. */
	public abstract int uploadFile(String source, IRemoteCopyCallback copyCallback, String target, boolean overwrite,
			boolean resume,long totalSize);

	/** Allows the subclass to reconnect after a network error. */
	public abstract void setAutoReconnect(boolean autoConnect);
	
	/** Percent-encodes non-ASCII and unsafe characters. */
	protected String urlEncode(String s) {
		// Without settings the text is encoded as UTF-8.
		boolean switchToUtf8=settings==null || settings.unicodeNames;
		
		byte[] ss = Utilities.stringToBytes(s,switchToUtf8?"utf-8":charsetName);
		// Worst case every byte becomes the three bytes "%XX".
		byte[] ret = new byte[ss.length*3];
		int len = ss.length;
		int out=0;
		for(int i=0;i<len;i++) {
			int b=ss[i];   // be careful with 'signedness' of bytes
			// Every byte of 128 or more is negative here, so all non-ASCII bytes are escaped. For
			// example, "é" in UTF-8 becomes "%C3%A9" and a space becomes "%20".
			if(b<0 || unsafeChars.indexOf(b)>=0) { // java bytes can be negative!
				ret[out++]='%';
				b=unsignedByte((byte)b);
				ret[out++]=(byte)hexDigits.charAt(b>>4);
				ret[out++]=(byte)hexDigits.charAt(b&15);
			} else {
				ret[out++]=(byte)b;
			}
		}
		// The output holds only ASCII, so the conversion back to a string is one byte per
		// character.
		return Utilities.bytesToString(ret,0,out,"UTF-8"); // ASCII is one byte in UTF-8 so "one-to-one"
	}
	
	/**
	 * Slashes are not in unsafeChars, so path separators survive. The result always starts with
	 * one '/', or is null when encoding throws.
	 */
	protected String encodePath(String s) {
		String name=s;
		if(name.startsWith("/")) name = name.substring(1);
		try {
			name = urlEncode(name);
			return "/"+name;
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Returns 1 if the xml header names UTF-8, 0 for another encoding, 2 if no encoding is given*/
	protected int detectXmlEncoding(String s) {
		String ss=s.toLowerCase();
		int ie = ss.indexOf("encoding");
		int len = ss.length();
		if(ie>=0) {
			// Skips the blanks, '=' and quote after "encoding", so encoding="UTF-8",
			// encoding='UTF-8' and encoding = "utf-8" return 1.
			ie+=8;
			while(ie<len && " \t\n\r=\"'".indexOf(ss.charAt(ie))>=0) ie++;
			if(len>ie+5 && ss.substring(ie,ie+5).equals("utf-8")) return 1;
			return 0;
		}
		return 2; // no encoding given
	}

	/** Base implementation returns null*/ 
	public List listDirectory(String name, ArrayList infoList) {
		return null;
	}
	

	public class StreamData {
		String lastModified;
		long size;
		InputStream stream;
		boolean chunked;
	}

	/** Counts the slashes in the path, ignoring a trailing one */
	protected int pathDepth(String name) {
		// Example: "/a/b/" and "/a/b" both give 2; an empty name gives 0.
		int depth=0;
		int len = name.length();
		for(int i=0;i<len-1;i++) {
			if(name.charAt(i)=='/') depth++;
		}
		return depth;
	}

	/**
	 * Reports the last result of isNetworkAvailable or enableWifi; it does not query the system.
	 */
	public boolean isOnline() {
		return connected || forceConnected;
	}

	/** The password the key store is opened with first and its key unlocked with: the key-store password if known, else the connection's. */
	protected String keyStorePassword() {
		return keyPassword.length()>0?keyPassword:settings.password;
	}

	/** Loads a PKCS12 key store from file, asking for the password if the known one doesn't fit. Throws exception on error. */
	protected KeyStore loadKeyStore(String keyFile) throws Exception {
		
		InputStream inputStream = Utilities.openInputStream(context,keyFile);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try {
			// A non-empty keyPassword is tried before the connection password.
			keyStore.load(inputStream,keyStorePassword().toCharArray()); // keyPassword is user-supplied and has priority
		} catch(Exception ex) {
			// wrong password, retry
			String pass="";

			// The stored key password is looked up only when passwords are remembered and the
			// connection has one. Otherwise pass stays null and the original exception is rethrown
			// below.
			if(rememberPassword && settings.password.length()>0) {
				try {
					String stored = pluginFunctions.dialogCallback.requestDialog(102, settings.connectionName+"_vendor_keystore_pkcs12", "");
					if(stored==null) stored="";
					if(stored.length()>0) {
						// The failed load consumed the stream, so it is reopened before each new
						// attempt.
						inputStream.close();
						inputStream = Utilities.openInputStream(context,keyFile);
						keyStore.load(inputStream,stored.toCharArray());
						keyPassword=stored;
						return keyStore; // success!
					}
					pass=stored;
				} catch(Exception ex2) {
				}
			} else pass=null;
			
			// An empty stored password, or a failed lookup, falls through to asking the user.
			if(pass!=null && pass.length()==0) { // ask the user
				pass = pluginFunctions.showDialog(2, settings.connectionName + ": "+Utilities.lastPart(keyFile,'/'),null);
			}

			// A null pass rethrows the exception of the first load.
			if(pass==null) throw ex;
			
			inputStream.close();
			inputStream=Utilities.openInputStream(context,keyFile);

			// If this password is also wrong, the new exception goes to the caller.
			keyStore.load(inputStream, pass.toCharArray());
			// The entered password is stored only when passwords are remembered and it differs
			// from the connection password.
			if(rememberPassword && pass.length()>0 && !pass.equals(settings.password)) {
				keyPassword=pass;
				try {
					pluginFunctions.dialogCallback.requestDialog(101, settings.connectionName+"_vendor_keystore_pkcs12",keyPassword);
				} catch(Exception ex3) {
				}
			}
		}
		
		return keyStore;
	}

	/** Writes the message to the plugin log and to the Android log */
	protected void logDebug(String s) {
		if(s!=null) {
			log(6,s);
			Log.d("DAV",s);
		}
	}
	
	/** Write debug message, but sleep for a while afterwards*/
	protected void logAndWait(String s) {
		log(6,s);
		Log.d("DAV",s);
        // Blocks the calling thread for 1.5 seconds.
        try { Thread.sleep(1500); } catch(Exception ex) { }
	}

	/** Sends a message to the log of the progress callback */  
	protected void log(int flags,String s) {
		// Exceptions from the callback, including a missing one, are dropped so logging never
		// interrupts the caller.
		try {
			pluginFunctions.progressCallback.reportProgress(flags,s);
		} catch(Exception ex) {
		}
	}

	protected long absolute(long l) {
		return l>=0?l:-l;
	}
	public abstract int seekFile(String path, long pos);

	public abstract int writeChunk(byte[] buf, int len);


	/** Turns on wifi, waits until the network is available.*/
	public boolean enableWifi() {
		WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			wifiReady=false;
			// When wifi cannot be switched on directly, API 29 and later open the internet
			// connectivity panel instead. In that case connected only says whether the panel was
			// launched.
			if(!(connected = wm.setWifiEnabled(true))){
				if (Build.VERSION.SDK_INT >= 29) {
					Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
					connected = pluginFunctions.launchIntent(intent);
				}
			}
			if(connected) {
				// Polls up to 20 times, one second apart, ending early once the network is
				// available or another thread sets wifiReady.
				int tries=20;
				while(tries>0) {
					if(this.isNetworkAvailable()) break;
					tries--;
					 Thread.sleep(1000,0);
					 if(wifiReady) break;
				}
			}
		} catch(Exception ex) {
			connected=false;
		}
		// After polling, the result is the last availability check, since isNetworkAvailable
		// overwrites connected.
		return connected;
	}



}
