/*
 * Implements the DavConnection file operations (listing, download, upload, copy and move, delete,
 * create directory, ranged reads) as WebDAV requests through one OkHttp client. ensureClient
 * builds that client lazily and it is then reused. Every request goes through execute, which adds
 * default headers, asks again for a password on 401, saves a changed server certificate, retries
 * once after a broken pipe, and pins the client to HTTP/1.1 once the server answers with it. Flags
 * learned from server replies stay on the instance and shape later requests. seekFile leaves an
 * open response stream that writeChunk reads and closeReadStream closes; close drops the client so
 * the next operation rebuilds it.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import basicauth.BasicAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * WebDAV connection whose state (client, baseUrl, learned server quirks, password status) lives on
 * the instance, so calls on one object are expected to go one after another.
 */
public class OkDavConnection extends DavConnection {
	
	final boolean retainCredentials = false;

	okhttp3.OkHttpClient client = null;
	private String userAgent = "";
	/**
	 * Stays null until HTTP/1.1 is forced; after that it holds only HTTP_1_1, and ensureClient
	 * applies it again when the client is rebuilt after close.
	 */
	private List protocols = null;
	/**
	 * Set after a 417 reply or after a failed upload that used Expect: 100-continue; from then on
	 * uploads leave that header out.
	 */
	boolean noExpect = false;
	/**
	 * Set after the first successful upload that sent Expect; after that, uploads no longer
	 * shorten the read timeout.
	 */
	boolean expectAccepted = false;
	/**
	 * While true, listDirectory tries the path exactly as given before it tries the normalized
	 * form; it is cleared once the normalized form returns entries.
	 */
	boolean rawPathListing = true;
	/**
	 * Scheme, host and port with no trailing slash; encoded paths that start with "/" are appended
	 * to it directly.
	 */
	String baseUrl = "";

	/**
	 * Kept so execute can push a newly entered password into the digest and basic authenticators,
	 * which share this object.
	 */
	private com.burgstaller.okhttp.digest.Credentials credentials = null;
	private NTLMAuthenticator ntlmAuthenticator = null;
	/**
	 * Its certificate field is read before and after each HTTPS call; a difference means a new
	 * certificate was accepted during the call and must be saved.
	 */
	MyTrustManager trustManager = null;

	/**
	 * Static, so installing the security provider is tried once per process, whether or not that
	 * attempt succeeds.
	 */
	private static boolean playServicesLoaded = false;

	private boolean http11Only = false;
	/**
	 * ensureClient sets this to true for each new client; while it is true, listDirectory logs the
	 * TLS version and cipher suite of HTTPS replies.
	 */
	private boolean logCertificates = true;

	/**
	 * Wall-clock time at which the last call in execute returned a response.
	 */
	long lastRequestTime = -1;
	/**
	 * Set by seekFile, read by writeChunk and released by closeReadStream.
	 */
	InputStream responseStream = null;
	okhttp3.ResponseBody responseBody = null;
	
	public OkDavConnection(ContextWrapper context, PluginFunctions pluginFunctions, ConnectSettings settings,
			boolean requestMobileData) {
		super(context, pluginFunctions, settings, requestMobileData);
	}

	/**
	 * Stores cookies in memory, at most one per name, for every URL of this client, and sends all
	 * of them with each request.
	 */
	public class MyCookieJar implements okhttp3.CookieJar {
	    private ArrayList<okhttp3.Cookie> cookies = new ArrayList<okhttp3.Cookie>();

		/**
		 * Gives back the stored list itself, not a copy, whatever the URL.
		 */
		@Override
		public List loadForRequest(okhttp3.HttpUrl url) {
	        ArrayList<okhttp3.Cookie> filteredCookies = new ArrayList<okhttp3.Cookie>();
	        if (null != cookies) {
	            filteredCookies = cookies;
	        }else
	            return filteredCookies;

	        return filteredCookies;
		}

		/**
		 * A cookie replaces any stored cookie with the same name; a failure on one cookie is
		 * swallowed so the other cookies are still stored.
		 */
		@Override
		public void saveFromResponse(okhttp3.HttpUrl url, List cookies) {
			for (int i=0; i<cookies.size(); i++) {
				okhttp3.Cookie cookie = (okhttp3.Cookie) cookies.get(i);
				try {
					String name = cookie.name();
					for (int i2=0; i2<this.cookies.size(); i2++) {
						if (name.equals(this.cookies.get(i2).name())) {
							this.cookies.remove(i2);
							break;
						}
					}
					this.cookies.add(cookie);
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Sends HEAD and returns the Content-Length of a 2xx reply. It returns -1 when there is no
	 * client, the path cannot be encoded, the call fails, the status is not 2xx, or the header is
	 * missing or not a number.
	 */
	private long getRemoteSize(String remotePath) {
		if (!ensureClient())
			return -1;
		
		String encPath = encodePath(remotePath);
		if (encPath == null)
			return -1;

		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method("HEAD", null);
		davRequest.url(this.baseUrl +  encPath);
		davRequest.addHeader("Content-Length", "0");

        okhttp3.Response response;
        try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait("Get size:" + e.getMessage());
        	return -1;
        }
        // Closing releases only the body; the status and headers read below stay available.
        response.close();
        int statusCode = response.code();
		if (statusCode >= 200 && statusCode < 300) {
			String size = response.header("Content-Length");
			if (size != null)
				try {
					return Long.parseLong(size);
				} catch (Throwable e) {}
		} else {
			logAndWait("Get size:"+statusCode);
		}
		return -1;
	}

	
	/**
	 * Builds the User-Agent once, from this package's version and the file manager's version
	 * (empty if either lookup fails), and caches it in userAgent.
	 */
	private void addDefaultHeaders(okhttp3.Request.Builder davRequest) {
		String appVersion = "";
		if (this.userAgent.length() == 0) {
			try {
				appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).versionName.replace(" ", "");
			} catch (Exception e) {
			}
			String tcVersion = "";
			try {
				tcVersion = this.context.getPackageManager().getPackageInfo("com.ghisler.android.TotalCommander", PackageManager.GET_META_DATA).versionName.replace(" ", "");
			} catch (Exception e) {
			}
			this.userAgent = "ezdavplugin/" + appVersion + " TotalCommander/" + tcVersion + " Microsoft-WebDAV-MiniRedir/6.3.9600 (Android; en_EN)";
		}
		
		// Each header is removed before it is added, so a builder passed in twice still carries
		// only one copy.
		davRequest.removeHeader("Cache-Control");
		davRequest.addHeader("Cache-Control", "no-cache");
		davRequest.removeHeader("User-Agent");
		davRequest.addHeader("User-Agent", this.userAgent);
	}
	
	/**
	 * Sends the built request and returns the response, whatever its status. On 401 it asks again
	 * for the password and resends; it records a newly accepted certificate and forces HTTP/1.1
	 * when needed. The caller must close the response.
	 */
	private okhttp3.Response execute(okhttp3.Request.Builder davRequest) throws Exception {
			
			this.addDefaultHeaders(davRequest);
			okhttp3.Request request = davRequest.build();
			// Installing the provider is tried only for HTTPS requests, on the first such request
			// of the process.
			if (request.isHttps()) {
	            if (playServicesLoaded == false) {
	    			playServicesLoaded = true;
	    			try {
	    				com.google.android.gms.security.ProviderInstaller.installIfNeeded(PluginService.getInstance());
	    			} catch (final Throwable t) {
	    				String error = "Google play services not loaded: ";
	    				if (null != t.getMessage())
	    					error += t.getMessage();
	    				Log.d("DAV", error);
	    				log(Log.ERROR, error);
	    			}
	            }
			}

			// Allows two attempts. For example, a broken pipe on the first try leaves nRetries at
			// 1, so execute waits and tries again; a second broken pipe leaves 0 and the exception
			// is thrown.
			for(int nRetries=2; nRetries > 0 ; ) {
				nRetries--;
				try {
					log(Log.DEBUG, request.method()+" "+request.url().toString());	        			
					// Snapshot of the certificate known before the call, so that a change during
					// the handshake can be seen afterwards.
					String receivedCert = "";
					if (request.isHttps())
						receivedCert = this.trustManager.certificate;
					okhttp3.Response response = this.client.newCall(request).execute();
					lastRequestTime = System.currentTimeMillis();
					// Asks again only when a user name is set, and the reply is 401 or a 403 that
					// came with no password stored.
					if (settings.userName.length() > 0 && ( ((response.code()) == HttpURLConnection.HTTP_UNAUTHORIZED) || (((response.code()) == HttpURLConnection.HTTP_FORBIDDEN) && (settings.password.length() == 0)) )) {
						do {
			            	log(Log.ERROR, "Error: " + response.code() + " " + response.message());
			    			// The user is asked again only while passwordWasGood is unset or no password is
			    			// stored. Once passwordWasGood is set, later 401 replies resend the stored
			    			// password without a prompt.
			    			if (!this.passwordWasGood  || settings.password.length() == 0) {
			    				settings.password = this.pluginFunctions.showDialog(2, this.settings.connectionName + ": " + this.settings.userName, null);
			    			}
			    			// A cancelled dialog returns null. The password becomes empty, and
			    			// wifiReady is set, which download and listing loops treat as an
			    			// abort.
			    			if (settings.password == null) {
			    				settings.password = "";
			    				this.wifiReady = true;
			    			}
		            		// With an empty password the loop stops and the 401/403 response is
		            		// returned to the caller unchanged.
		            		if (this.settings.password.length() <= 0)
		            			break;
	    	            	response.close();
		            		if (this.credentials != null)
		            			this.credentials.setPassword(settings.password);
		            		if (this.ntlmAuthenticator != null)
		            			this.ntlmAuthenticator.setPassword(settings.password);

	    	            	// Sends the same request again with the updated credentials, and keeps
	    	            	// asking as long as the server still answers 401.
	    	            	response = this.client.newCall(request).execute();
	                	} while ((response.code()) == HttpURLConnection.HTTP_UNAUTHORIZED);
			        }
	                // passwordWasGood is set only after a 2xx answer with a non-empty password. From then on
	                // the password is treated as confirmed.
	                if ((response.code()) / 100 == 2 && settings.password.length() > 0 && !this.passwordWasGood) {
	                	log(Log.DEBUG, "remembering password");
	                	this.passwordWasGood = true;
	                }
					// Saves the certificate when the trust manager accepted a different one during
					// this call.
					if (request.isHttps() && !this.trustManager.certificate.equals(receivedCert)) {
						this.settings.setSavedCertificate(this.trustManager.certificate);
					}

					// The first response that arrives over HTTP/1.1 pins this connection to
					// HTTP/1.1. The pin is not applied again once protocols is set. uploadFile
					// only adds Expect headers once http11Only is set.
					if (this.http11Only == false) {
						okhttp3.Protocol protocol = response.protocol();
						if (protocol == okhttp3.Protocol.HTTP_1_1) {
							this.http11Only = true;
							if (this.protocols == null) {
								this.protocols = new ArrayList();
								this.protocols.add(okhttp3.Protocol.HTTP_1_1);
								// The client is rebuilt so that later calls negotiate only
								// HTTP/1.1; the current response is still returned.
								this.client = this.client.newBuilder().protocols(this.protocols).build();
							}
						}
					}
					return response;

				} catch (Exception e) {
					String errorMessage = e.getMessage();
					if (errorMessage != null) {
						// Handled only while protocols is null. This reset happens at most once,
						// so the loop cannot repeat forever.
						if ( (errorMessage.contains("HTTP_1_1_REQUIRED")) && (this.protocols == null) ) {
							this.protocols = new ArrayList();
							this.protocols.add(okhttp3.Protocol.HTTP_1_1);
							this.client = this.client.newBuilder().protocols(this.protocols).build();
							this.http11Only = true;
							// start over with a fresh retry count
							nRetries = 2;
							continue;
						}
						
						this.logDebug("Exception: " + errorMessage);
					}
					// Logs the messages of up to ten nested causes for diagnosis.
					Throwable c = e;
					for (int i=0; i<10; i++) {
						c = c.getCause();
						if (c==null)
							break;
						String causeMessage = c.getMessage();
						if (causeMessage != null)
							this.logDebug("cause: " + causeMessage);
					}
					// Retries happen only for a broken pipe. An exception with no message is
					// retried unless it is an InterruptedIOException, such as a timeout; any other
					// message is rethrown at once.
					boolean shouldRetry = true;
					if (errorMessage == null) {
    					if (e.getCause() != null) {
        					errorMessage = e.getCause().getMessage();
    					}
    					// we don't want to retry if the reason is a timeout
    					if (e instanceof InterruptedIOException)
    						shouldRetry = false;
					} else {
						// don't retry if reason is not broken pipe
    					if (!errorMessage.toLowerCase().contains("broken pipe"))
    						shouldRetry = false;
					}
					if (shouldRetry==false || nRetries <= 0)
						throw e;
					logAndWait("Error, retrying");
				}
			}
			throw new Exception("Error");
    }

	/**
	 * Builds the client on first use and returns true while one exists. Any Throwable during the
	 * build is logged, leaves client null and returns false, so the next operation tries again.
	 */
	private boolean ensureClient() {
		if (this.client != null)
			return true;
		try {
			this.logCertificates = true;
			log(Log.DEBUG, "OkHttpClient: new connection to: "+settings.host);
			
			// A password of a single tab makes the code ask through the dialog callback;
			// rememberPassword is set only when a non-empty answer comes back.
			if (settings.password.equals("\t")) {
				try {
					settings.password = this.pluginFunctions.dialogCallback.requestDialog(102, settings.connectionName, "");
					this.rememberPassword = (settings.password != null && settings.password.length() > 0);
				} catch (Exception e) {
					settings.password = "";
				}
			}
			String domain = "";
			String host = settings.host;
			// A host of the form "dom\server" is split at the backslash. domain becomes "dom" and
			// is passed to NTLM, and "server" is used for the URL. A leading backslash is not
			// split.
			int index = host.indexOf('\\');
			if (index > 0) {
				domain = host.substring(0, index);
				host = host.substring(index+1);
			}
			
			
			// The port is always written out, even for 80 or 443, unlike the Destination URL built
			// in copyFile.
			this.baseUrl = (settings.useHttps ? "https" : "http") + "://" + host + ":"+settings.port;
			// The same map is given to the caching authenticator and to the interceptor, so a
			// scheme that has succeeded is applied ahead of time to later requests.
			ConcurrentHashMap authCache = new ConcurrentHashMap();

			this.credentials = new com.burgstaller.okhttp.digest.Credentials(settings.userName, settings.password);
			BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
			com.burgstaller.okhttp.digest.DigestAuthenticator digestAuthenticator = new com.burgstaller.okhttp.digest.DigestAuthenticator(this.credentials);
	 		this.ntlmAuthenticator = new NTLMAuthenticator(settings.userName, settings.password, domain, false);
			
			// Picks the authenticator that matches the scheme named in the server's challenge; all
			// three share the same credentials.
			com.burgstaller.okhttp.DispatchingAuthenticator authenticator = new com.burgstaller.okhttp.DispatchingAuthenticator.Builder()
				.with("digest", digestAuthenticator)
				.with("ntlm", this.ntlmAuthenticator)
				.with("basic", basicAuthenticator)
				.build();
			String keyPath = "";
			if (settings.useKeyStore)
				keyPath = settings.keyStorePath; 
					
			KeyStore keyStore = null;
			// Client certificates are used only when useKeyStore is on and a key store path is
			// set.
			boolean mTLS = (keyPath.length() > 0);
			if (mTLS) {
				// Under scoped storage an absolute path cannot be opened directly, so the user is
				// asked for a replacement. A null answer throws, which ends in the catch below and
				// returns false.
				if (Utilities.isScopedStorage()) {
					if (keyPath.startsWith("/")) {
						String newPath = this.pluginFunctions.dialogCallback.requestDialog(200, keyPath, "");
						if (newPath == null)
							throw new Error("No access to file " + keyPath);
						keyPath = Utilities.resolvePath(this.context, newPath);
						// Only a path that resolved to a non-absolute form is written back to
						// settings, so later connections skip the dialog.
						if (keyPath != null && !keyPath.startsWith("/")) {
							settings.keyStorePath = keyPath;
				            settings.save();
						}
					}
				}
				keyStore = loadKeyStore(keyPath);
				
			}
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			this.trustManager = new MyTrustManager();
			if (keyStore != null) {
			    KeyManager[] keyManagers = new KeyManager[] {new MyKeyManager(keyStore, keyStorePassword())};
			    TrustManager[] trustManagers = new TrustManager[]{trustManager};
				sslContext.init(keyManagers, trustManagers, null);
			} else
				sslContext.init(null, new TrustManager[]{trustManager}, null);


			// These fields are filled after init but before any request is made, so they are in
			// place for the first handshake.
			this.trustManager.functions = pluginFunctions;
		    this.trustManager.certificate = settings.getSavedCertificate();
		    this.trustManager.host = settings.host;
		    this.trustManager.context = this.context;

			com.burgstaller.okhttp.AuthenticationCacheInterceptor authCacheInterceptor = new com.burgstaller.okhttp.AuthenticationCacheInterceptor(authCache);
			com.burgstaller.okhttp.CachingAuthenticatorDecorator cachingAuthenticator = new com.burgstaller.okhttp.CachingAuthenticatorDecorator(authenticator, authCache);

			// Create an SSLSocketFactory that uses our TrustManager
			okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
			.authenticator(cachingAuthenticator)
			.addInterceptor(authCacheInterceptor)
			.cookieJar(new MyCookieJar())
			.addNetworkInterceptor(new RequestEventListener(this))
			.hostnameVerifier(new ResponseEventListener(this))
			.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
			// Keeps the HTTP/1.1 pin when the client is rebuilt after close.
			if (this.protocols != null)
				builder.protocols(this.protocols);

			String proxyHost = settings.proxyHost;
			if (proxyHost != null && proxyHost.length() > 0) {
				String realm = "";
				// The proxy host is split at a backslash the same way as the server host; the
				// prefix becomes the realm for proxy NTLM.
				index = proxyHost.indexOf('\\');
				if (index > 0) {
					realm = proxyHost.substring(0, index);
					proxyHost = proxyHost.substring(index+1);
				}
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						  new InetSocketAddress(proxyHost, settings.proxyPort));
				
				// A cache separate from the server cache, so proxy and server credentials do not
				// mix.
				ConcurrentHashMap proxyCache = new ConcurrentHashMap();
				builder.proxy(proxy);
				if (settings.proxyUser != null && settings.proxyUser.length() > 0) {
					com.burgstaller.okhttp.digest.Credentials proxyCredentials = new com.burgstaller.okhttp.digest.Credentials(settings.proxyUser, settings.proxyPassword);
					BasicAuthenticator proxyBasicAuthenticator = new BasicAuthenticator(proxyCredentials);
					com.burgstaller.okhttp.digest.DigestAuthenticator proxyDigestAuthenticator = new com.burgstaller.okhttp.digest.DigestAuthenticator(proxyCredentials);
					NTLMAuthenticator proxyNtlmAuthenticator = new NTLMAuthenticator(settings.proxyUser, settings.proxyPassword, realm, true);

					com.burgstaller.okhttp.DispatchingAuthenticator proxyAuthenticator = new com.burgstaller.okhttp.DispatchingAuthenticator.Builder()
					.with("digest", proxyDigestAuthenticator)
					.with("ntlm", proxyNtlmAuthenticator)
					.with("basic", proxyBasicAuthenticator)
					.build();
					builder.proxyAuthenticator(new com.burgstaller.okhttp.CachingAuthenticatorDecorator(proxyAuthenticator, proxyCache, true));
					builder.addNetworkInterceptor(new com.burgstaller.okhttp.AuthenticationCacheInterceptor(proxyCache, new com.burgstaller.okhttp.DefaultProxyCacheKeyProvider()));
				}
			}
			this.client = builder.build();
			return true;
		} catch (Throwable e) {
			this.logDebug("SetOKCredentials:" + e.getMessage());
			this.client = null;
			return false;
		}
	}

	@Override
	public void close() {
		if (this.client != null) {
			try {
				if (this.client.dispatcher() != null)
					this.client.dispatcher().cancelAll();
			} catch (Throwable e) { 
			}
			this.client = null;
		}
	}

	@Override
	public void closeReadStream() {
		if (this.responseStream != null) {
			try {
				this.responseStream.close();
			} catch (Throwable e) {
			}
			try {
				this.responseBody.close();
			} catch (Throwable e) {
			}
			this.responseStream = null;
			this.responseBody = null;
		}
	}
	
	@Override
	public boolean createDirectory(String remotePath) {
		
		if (!ensureClient())
			return false;
		// Once a server is known to need it, the trailing slash is added before the first attempt.
		if (mkcolNeedsSlash)
			remotePath = Utilities.addTrailingSlash(remotePath);
		
        String encPath = encodePath(remotePath);
		if (encPath == null)
			return false;

		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method("MKCOL", null);
		davRequest.url(this.baseUrl + encPath);
		davRequest.addHeader("Content-Length", "0");

        okhttp3.Response response;
        try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait(e.getMessage());
        	return false;
        }
        response.close();
        int responseCode = response.code();
        // Some servers reject MKCOL without a trailing slash with 405 or 409, so the request is
        // repeated once with the slash. The second call ends with "/" and cannot recurse again.
        // Setting mkcolNeedsSlash makes later calls add the slash up front.
        if ((responseCode == HttpURLConnection.HTTP_BAD_METHOD || responseCode == HttpURLConnection.HTTP_CONFLICT) && !remotePath.endsWith("/")) {
			// For example, "/a/b" gets 405, so "/a/b/" is tried; if that succeeds, mkcolNeedsSlash
			// is set for later calls.
			boolean created = createDirectory(Utilities.addTrailingSlash(remotePath));
			if (created)
				mkcolNeedsSlash = true;
			return created;
        }
        return (responseCode >= 200 && responseCode < 300);
	}

	@Override
	public boolean deleteFile(String remotePath) {
		if (!ensureClient())
			return false;
		
        String encPath = encodePath(remotePath);
		if (encPath == null)
			return false;

		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method("DELETE", null);
		davRequest.url(this.baseUrl + encPath);
		davRequest.addHeader("Content-Length", "0");

        okhttp3.Response response;
        try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait(e.getMessage());
        	return false;
        }
        response.close();

        int responseCode = response.code();
        return (responseCode >= 200 && responseCode < 300);
	}

	@Override
	public int downloadFile(String remotePath, String localFileName,
			boolean overwrite, long totalSize, long lastModified,
			boolean resume) {
        int result = 0;

		if (!ensureClient())
			return 3;

		String encPath = encodePath(remotePath);
		if (encPath == null)
			return 2;


		OutputStream targetOutputStream = null;
		long bytesWritten = 0;
		ParcelFileDescriptor pfd = null;
		//"wt" --> This will truncate the contents of the file prior to writing data.
		//"wa" --> This will always write data to the end of the file, even if you seek() to another location within the file.
		if (localFileName.startsWith("content:")) {
			// For a content: URI, with neither resume nor overwrite, any existing target (size 0
			// or more) returns 4.
			if (!resume && !overwrite) {
				if (MediaFileFunctions.getSizeTime(context, localFileName).size >= 0)
					return 4;
			} else if (resume) {
				// try to auto-resume
				bytesWritten = MediaFileFunctions.getSizeTime(context, localFileName).size;
				// A partial file under 8 KiB (8192 bytes) is not resumed; it is rewritten from the
				// start.
				if (bytesWritten < 1024*8) {
					bytesWritten = 0;
					resume = false;
				}
			}

			try {
				// "wa" appends to the end of the existing data; "wt" truncates first. The file
				// descriptor route is tried first, and a plain output stream is the fallback.
				pfd = MediaFileFunctions.openFileDescriptor(this.context, localFileName, resume ? "wa" : "wt");
			} catch (Throwable e) {}
			if (pfd != null) {
				targetOutputStream = new FileOutputStream(pfd.getFileDescriptor());
			} else
				targetOutputStream = MediaFileFunctions.openOutputStream(this.context, localFileName, resume ? "wa" : "wt");
		} else {
			File file = new File(localFileName);
			if (file.exists()) {
				if (file.isDirectory())
					return 1;
				// A local file that exists, with neither resume nor overwrite, returns 7; a
				// directory at that path returns 1.
				if (resume == false && overwrite == false)
					return 7;
			}
			try {
				targetOutputStream = new RandomBufferedFileOutputStream(localFileName);
			} catch (Exception e) {
				targetOutputStream = null;
			} 				
		}
		if (targetOutputStream != null) {
			// For local files the resume offset is the current file length, and writing starts
			// there through seek; a failed seek closes the file and returns 4.
			if (resume && !localFileName.startsWith("content:")) {
				bytesWritten = 0;
				try {
					bytesWritten = ((RandomBufferedFileOutputStream)targetOutputStream).length();
				} catch (Exception e) {}
				if (bytesWritten < 1024*8) {
					bytesWritten = 0;
					resume = false;
				} else {
					try {
						((RandomBufferedFileOutputStream)targetOutputStream).seek(bytesWritten);
					} catch (Exception e) {
						try {	
							targetOutputStream.close();
						} catch (Exception e2) {
						}
						return 4;

					}
				}
			}


			okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
			davRequest.method("GET", null);
			davRequest.url(this.baseUrl + encPath);
			davRequest.addHeader("Content-Length", "0");
			if (resume && bytesWritten > 0) {

				// set range header
				long nEndOffset;

				nEndOffset = totalSize;
				// For example, 10000 bytes held and totalSize 50000 give "bytes=10000-50000"; when
				// totalSize is not above 10000, the end is left open: "bytes=10000-".
				davRequest.addHeader("Range", "bytes=" + bytesWritten + "-" + ((nEndOffset > bytesWritten) ? nEndOffset : ""));
			}



			okhttp3.Response response = null;
			try {
				response = this.execute(davRequest);
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().length() > 0)
					logAndWait(e.getMessage());
				result = 1;
			}
			if (response != null) {
				// When resuming, only 206 is accepted. A plain 200 would resend the whole file
				// from byte 0, so it returns 6 instead of appending.
				if (!resume || response.code() == HttpURLConnection.HTTP_PARTIAL) {
					if (response.code() < 200 || response.code() >= 300)
						result = 3;
				} else
					result = 6;
			}
			if (result != 0) {
				try {
					targetOutputStream.close();
				} catch (Exception e) {
				}
				if (response != null)
					response.close();
				if (result == 3)
					logAndWait("Download error:"+response.code());
				return result;

			}
			okhttp3.ResponseBody body = response.body();

			if (body != null) {
				InputStream inputStream;
				try {
					inputStream = body.byteStream();
				} catch (Exception e) {
					result = 3;
					try {
						targetOutputStream.close();
					} catch (Exception e2) {}
					return result;
				}

				byte[] buffer = new byte[bufferSize];
				int bufferDataSize = 0;
				int bytes;
				long nLastTimeTCWaitsAtMost = 200;
				long lastProgressTime = SystemClock.uptimeMillis();
				this.wifiReady = false;
				long dataTotalSize = totalSize;

				try {
				// The buffer is filled completely before each write, so writes are whole blocks. A
				// read may return 0 bytes; the loop then just checks progress and abort.
				while ((bytes = inputStream.read(buffer, bufferDataSize, buffer.length-bufferDataSize)) != -1)
					{
					if (bytes > 0) {
						bufferDataSize += bytes;
						if (bufferDataSize == buffer.length) {
							targetOutputStream.write(buffer, 0, bufferDataSize);
							bufferDataSize = 0;
						}
					}
					bytesWritten += bytes;

					long uptimeMillis = SystemClock.uptimeMillis();
					// Progress is reported when the expected total is reached or after more than
					// 200 ms. For example, 5000 of 20000 bytes gives 25; the value is capped at
					// 100 and skipped when totalSize is 0 or less.
					if (bytesWritten >= dataTotalSize || absolute(uptimeMillis - lastProgressTime) > nLastTimeTCWaitsAtMost)
					{
						if (dataTotalSize > 0) {
							try {

								int nPercent;
								if (dataTotalSize > 0)
									nPercent = (int) (100.0 * bytesWritten / dataTotalSize);
								else
									nPercent = 0;
								this.pluginFunctions.progressCallback.setProgress(Utilities.min(100, nPercent));
							} catch (Exception e) { }
						}
						lastProgressTime=uptimeMillis;
					}

					// wifiReady, set by setAutoReconnect or a cancelled password dialog, stops the
					// download with result 5; bytes already buffered are still written below.
					if (this.wifiReady) {
						result = 5;
						break;
					}
				}
				if (bufferDataSize > 0)
					targetOutputStream.write(buffer, 0, bufferDataSize);
				} catch (Exception e) {
					result = 4;
				}

				try {
					inputStream.close();
					response.close();
				} catch (Exception e) {
				}
				try {
					targetOutputStream.close();
	            } catch (Exception e) {
	            }

				// For content: URIs the time is set through the /proc/self/fd path of the open
				// descriptor, which works only when a descriptor was obtained.
				try {
					if (!localFileName.startsWith("content:")) {
						File target = new File(localFileName);
						target.setLastModified(lastModified);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (pfd != null) {
							String fdPath = "/proc/self/fd/" + pfd.getFd();
							File fdFile = new File(fdPath);
							if (fdFile.exists())
								fdFile.setLastModified(lastModified);
						}
					}
				} catch (Exception e) {}
				if (pfd != null) {
					try {
						pfd.close();
					} catch (Exception e) {}
				}


				return result;
			}
		}
		// Reached when no output stream could be opened or the response had no body.
		return 3;
	}

	@Override
	public int copyFile(String sourcePath, String destinationPath, boolean move,
			boolean overwrite, DavConnection davConnect) {

		if (!ensureClient())
			return 1;

		if (copyNeedsSlash) {
			sourcePath = Utilities.addTrailingSlash(sourcePath);
			destinationPath = Utilities.addTrailingSlash(destinationPath);
		}

		String encSource = this.encodePath(sourcePath);
		
		String host = settings.host;
		int index = host.indexOf('\\');
		if (index > 0)
			host = host.substring(index+1);

		String destUrl = (settings.useHttps ? "https://" : "http://") + host;
		if ((settings.useHttps && settings.port != 443) || (!settings.useHttps && settings.port != 80))
			destUrl = destUrl + ":" + settings.port; 
		String encDestination = this.encodePath(destinationPath);
		destUrl += encDestination;
		
		if (encSource == null || encDestination == null)
			return 1;
		
		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method(move ? "MOVE" : "COPY", null);
		davRequest.url(this.baseUrl + encSource);
		davRequest.addHeader("Destination", destUrl);
		davRequest.addHeader("Content-Length", "0");
		// Overwrite: F asks the server to refuse when the target exists, which shows up as 412
		// below.
		if (!overwrite)
			davRequest.addHeader("Overwrite", "F");

		// Redirects are not followed only for this request; following is restored on both the
		// success and the failure path.
		if (!sourcePath.endsWith("/"))
			this.client = this.client.newBuilder().followRedirects(false).build();
		okhttp3.Response response;
		try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	this.client = this.client.newBuilder().followRedirects(true).build();
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait(e.getMessage());
        	 return 1;
        }
        this.client = this.client.newBuilder().followRedirects(true).build();
        response.close();
		int responseCode = response.code();
	
		// A 400, or a redirect whose Location ends in "/", means the source is a collection. The
		// copy is repeated once with slashes on both paths. Success sets copyNeedsSlash, so later calls
		// add the slashes up front.
		if (!sourcePath.endsWith("/") && ( responseCode == HttpURLConnection.HTTP_BAD_REQUEST ||
				(((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) && (response.header("Location")).endsWith("/"))) ) {
			// The retry already ends with "/", so it cannot recurse a second time.
			int ret = copyFile(Utilities.addTrailingSlash(sourcePath), Utilities.addTrailingSlash(destinationPath), move, overwrite, davConnect);
			if (ret == 0)
				this.copyNeedsSlash = true;
			return ret;
		}
		if (responseCode >= 200 && responseCode < 300)
			return 0;
		else if (!overwrite && (responseCode == HttpURLConnection.HTTP_PRECON_FAILED))  // 412 Precondition failed => File already exists.
			return -1;
		return 1;	
	}

	@Override
	public StreamData openReadStream(String remotePath, long start, long end) {
		if (!ensureClient())
			return null;
		
        String encPath = encodePath(remotePath);
		if (encPath == null)
			return null;

		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method("GET", null);
		davRequest.url(this.baseUrl + encPath);
		davRequest.addHeader("Content-Length", "0");
		if (start > 0) {
			davRequest.addHeader("Range",  "bytes=" + start + "-" + ((end >= start) ? end : ""));
		}
		okhttp3.Response response;
        try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait(e.getMessage());
        	return null;
        } 	        

		
        if (response != null) {
			if (response.code() == HttpURLConnection.HTTP_PARTIAL || start <= 0) {
				if (response.code() < 200 || response.code() >= 300) {
					response.close();
					return null;
				}
			} else {
				Log.d("DAV", "Range field not supported by server!");
				response.close();
				return null;
			}
        }
        StreamData streamData = new StreamData();
        streamData.chunked = false;
        okhttp3.ResponseBody body = response.body();
        
        if (body != null) {
	        try {
	        	String value = response.header("Content-Length");
	        	// Without Content-Length the size comes from Content-Range. For example, "bytes
	        	// 100-199/1000" gives "100" from index 6 to the dash and "199" before the slash,
	        	// so the size is 100; otherwise it stays -1.
	        	if (value != null)
	        		streamData.size = Long.parseLong(value);
	        	else {
	        		streamData.size = -1;
	    			value = response.header("Content-Range");	        		
	    			if (value != null) {
	    				int index = value.indexOf('-');
	    				int slash = value.indexOf('/');

	    				if (index >= 0 && slash >= index) {
	    	    			String startText = value.substring(6, index);
	    	    			String endText = value.substring(index+1, slash);
	    	    			try {
	    	        			long startByte = Long.parseLong(startText);
	    	            		long endByte = Long.parseLong(endText);
	    	        			streamData.size = endByte-startByte+1;
	    	    			} catch (Exception e) {}
	    	            }
	    			}
	        	} 
	
				String lastModified;
				
				lastModified = response.header("Last-Modified");
				if (lastModified != null)
					streamData.lastModified = lastModified;
				else
					streamData.lastModified = "";

				value = response.header("Transfer-Encoding");
				streamData.chunked = (value != null && value.toLowerCase().equals("chunked"));
							
	        } catch (Exception e) {}
	        try {
				streamData.stream = body.byteStream();
			} catch (Exception e) {
				return null;
			}
        }
        return streamData;
	}

	@Override
	public int uploadFile(String sourceFile,
			IRemoteCopyCallback copyCallback, String remoteFile, boolean overwrite,
			boolean resume, long localSize) {
		
		if (!ensureClient())
			return 6;			
		long existingSize = -1;
   		long lastModified = -1;
		if (sourceFile != null)
   		{
   			if (sourceFile.startsWith("content:"))
   			{
   				MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTime(this.context, sourceFile);
   				if (st != null) {
   					existingSize = st.size;
   					// Modified times are turned into seconds for X-OC-MTIME; a content: URI whose
   					// size cannot be found returns 3.
   					lastModified = st.time / 1000;
   				}
   				if (existingSize < 0)
   					return 3;
   			}
   			else 
   			{
   				try {
   					File file = new File(sourceFile);
   					if (!file.isFile() || !file.canRead())
   						return 3;
   					existingSize = file.length();
   					lastModified = file.lastModified() / 1000;
   				} catch (Exception e) {
   					return 3;
   				} 				
   			}
   		}
   		else
   			existingSize = localSize;

		long remoteSize = 0;
		// The offset for resuming is the remote length from HEAD; -1 from getRemoteSize returns 4.
		if (resume) {
           	remoteSize = getRemoteSize(remoteFile);
			if (remoteSize < 0)
				return 4;
		}
		
        String encPath = encodePath(remoteFile);
		if (encPath == null)
			return 4;

		String mimetype = Utilities.getMimeType(remoteFile);
   		if (mimetype == null || mimetype.length() == 0)
   			mimetype = "application/octet-stream";
   		okhttp3.Response response;
   		// The client's normal read timeout, restored after any upload that shortened it.
   		int tOld = this.client.readTimeoutMillis();
   		int result = 0;
   		boolean useExpect = false;
   		// Runs more than once only when a retry without Expect is needed, after a failed Expect
   		// call or a 417; noExpect is set in both cases, so there is at most one retry.
   		for (boolean boolRetry = false;;) {
   			boolRetry = false;
   			result = 0;
			// A new body is built for each attempt so that the retry sends the data again from its
			// offset.
			MyRequestBody requestBody = new MyRequestBody(this.context, sourceFile, copyCallback, mimetype, this.pluginFunctions, remoteSize, existingSize);
			okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
			davRequest.method("PUT", requestBody);
			davRequest.url(this.baseUrl + encPath);
			davRequest.addHeader("Content-type", mimetype);
			if (remoteSize > 0) {
				String range = "bytes " + remoteSize + "-";
				if (existingSize >= 0) {
					range += (existingSize-1) + "/" + existingSize; 
				} else {
					range += "/*";
				}
				davRequest.addHeader("Content-Range", range);
			}
			if (lastModified > 0)
				davRequest.addHeader("X-OC-MTIME", "" + lastModified);
			
			// Expect: 100-continue is sent only on HTTP/1.1, only for bodies over 100*1024 =
			// 102400 bytes, and only while noExpect is unset. Until one such upload has succeeded,
			// the client is rebuilt with a 2000 ms timeout for that request so a server that never
			// answers the Expect fails fast; the timeout in tOld is restored once it is answered.
			if (!this.noExpect && this.http11Only == true && existingSize > 100*1024) {
				davRequest.addHeader("Expect", "100-continue");
				useExpect = true;
				if (expectAccepted==false)
					// shorten connection timeout
					this.client = this.client.newBuilder().readTimeout(2000, TimeUnit.MILLISECONDS).build();
			} 
			try {
				if (noExpect)
					davRequest.removeHeader("Expect");
		        response = execute(davRequest);
		        if (useExpect && expectAccepted == false)
		        	this.client = client.newBuilder().readTimeout(tOld, TimeUnit.MILLISECONDS).build();
			} catch (Exception e) {
	        	if (e.getMessage() != null && e.getMessage().length() > 0)
					logAndWait(e.getMessage());
	        	// A first upload with Expect that fails is taken as the server not handling
	        	// Expect. The timeout is restored and the PUT is repeated without the header.
	        	if (useExpect == true && expectAccepted == false) {
	        		this.client = client.newBuilder().readTimeout(tOld, TimeUnit.MILLISECONDS).build();
	        		noExpect = true;
               		this.getRemoteSize(encPath);
        			this.log(Log.DEBUG, "Retry: PUT "+remoteFile);
        			useExpect = false;
	        		boolRetry = true;
	        		response = null;
	        	} else {
	        		return 4;
	        	}
			} 	        
			if (noExpect == false && response != null) {
				// 417 Expectation Failed means the server refuses Expect, so the upload is
				// repeated without it.
				if (response.code() == 417) {
					noExpect = true;
					boolRetry = true;
				}
			}
			if (boolRetry == false)
				break;
   		}
		if (response != null) {
			// Closing the body releases the connection; the status code stays readable.
			response.body().close();
			if (response.code() >= 200 && response.code() < 300) {
				if (useExpect)
					expectAccepted = true;
			} else {
				logAndWait("Upload error:" + response.code());
				result=4;
			}
			return result;
		}
		return 4;
	}

	@Override
	public void setAutoReconnect(boolean auto) {
		wifiReady = true;
		try {
			if (this.client != null && this.client.dispatcher() != null)
				this.client.dispatcher().cancelAll();
		} catch (Exception e) {
		}
	}

	@Override
	public List listDirectory(String currentRemotePath, ArrayList files) {

		if (!ensureClient())
			return null;
		boolean foundAnotherPath;
		boolean rawPathTried = this.rawPathListing;
		this.wifiReady = false;
		String path = currentRemotePath;
		okhttp3.Response response = null;
		do {
			foundAnotherPath = false;
			// After the raw path fails, the normalized form is used for the second and last
			// attempt.
			if (!rawPathTried)
				path = Utilities.normalizePath(path);
			String encPath = encodePath(path);
			if (encPath == null)
				return null;
			okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();

			String method = "PROPFIND"; 
			if (this.testMode)
				method = "GET";
			davRequest.method(method, null);
			davRequest.url(this.baseUrl +  encPath);
			davRequest.addHeader("Depth", "1");
			davRequest.addHeader("Content-type", "text/xml; charset=\"utf-8\"");
			davRequest.addHeader("Content-Length", "0");

			try {
				response = execute(davRequest);
				if (rawPathTried && response != null) {
					int statusCode = response.code();
					if (statusCode < 200 || statusCode >= 300) {
						// if request fails with the unmodified path, then try the converted path
						foundAnotherPath = !this.wifiReady;
						rawPathTried = false;
					}
				}
			} catch (Exception e) {
				String errorMessage = e.getMessage();
				if (errorMessage == null)
					errorMessage= "";
	        	// An unknown host gets a localized invalid-address line in front of the exception
	        	// text.
	        	if (e instanceof UnknownHostException)
	        		errorMessage = context.getString(com.ghisler.tcplugins.WebDAV.R.string.invalidAddress) + "\n" + errorMessage;
	        	if (errorMessage.length() > 0) {
	        		String originalMessage = e.getMessage();
	        		if (originalMessage.length() > 0 && !errorMessage.equals(originalMessage))
	        			errorMessage += "\n" + originalMessage;
					logAndWait(errorMessage);
	        	}
	        	return null;
	        }
		} while (foundAnotherPath);

		InputStream firstPart = null;
		String listPath = Utilities.normalizePath(path);

		boolean isDAV = false;
		String encoding = "";
		if (response != null) {
			if (this.logCertificates && this.baseUrl.startsWith("https"))
				try {
					this.logDebug(response.handshake().tlsVersion().toString() + "," + response.handshake().cipherSuite().toString());
				} catch(Throwable e) {}
			int statusCode = response.code();
			if (statusCode < 200 || statusCode >= 300) {
				String strError = response.message(); 
				if (strError == null || strError.length() == 0) {
					strError = "Error: "+statusCode;
					if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
						strError += " not found";
				}
                logAndWait(strError);
                okhttp3.ResponseBody body = response.body();
                if (body != null)
                	try {			
                		body.close();
                	} catch (Exception e) {
                	}
				return null;
			}
			
			String contentType = response.header("content-type");
			// Any charset in the content type marks the reply as DAV; only a UTF-8 charset fixes
			// the encoding here, and otherwise it is guessed from the body below.
			if (contentType !=null && contentType.toLowerCase().contains("charset")) {
				isDAV = true;
				if (contentType.toLowerCase().contains("utf-8"))
					encoding = "UTF-8";
			}
		}
		InputStream xmlStream = null;

		okhttp3.ResponseBody body = response.body();
        int totalReceived = 0;
		int lastLoggedReceived = 100000;
		long xmlContext = 0;
		String bodyLog = "";
		boolean bodyLogFull = false;

		if (body != null) {
			try {
				if (firstPart == null)
					xmlStream = body.byteStream();
				else
					xmlStream = firstPart;
				
			} catch (Exception e) {
				return null;
			}

			byte[] buffer = new byte[bufferSize];
			// The parser context receives each block as it arrives, so the full XML is never held
			// in memory.
			xmlContext = nativeLib.createXmlParser();

			int bytes;
			try {
				int fbCount = 0;
				boolean inTag = true;
				while ((bytes = xmlStream.read(buffer)) != -1) {
					// Bytes before the first '<' are dropped until a block has parsed. For
					// example, a chunk that starts with "\r\n<?xml" is shifted left by 2.
					if (inTag && bytes > 0) {
						fbCount = 0;
						while (fbCount < bytes) {
							if (buffer[fbCount] == '<')
								break;
							fbCount++;
						}
						if (fbCount > 0) {
							bytes -= fbCount;
							System.arraycopy(buffer, fbCount, buffer, 0, bytes);
						}
					}
					if (bytes > 0) {
						totalReceived += bytes;
						if (totalReceived > lastLoggedReceived) {
							lastLoggedReceived = totalReceived + 100000;
							try {
								log(Log.DEBUG, "GET: " + totalReceived + "b");
							} catch (Throwable e) {}
						}
						String error;
						// Keeps just over the first 1024 characters of the body, used for the
						// test-mode dialog and for detecting the encoding.
						if (bodyLogFull == false) {
							try {
								bodyLog += Utilities.bytesToString(buffer, 0, bytes, "UTF-8");
							} catch (Throwable e) {}
							if (bodyLog.length() > 1024) {
								bodyLogFull = true;
	                 			if (this.testMode) {
	                 				error = "WebDAV: Received";
	                 				this.pluginFunctions.dialogCallback.requestDialog(8, error, bodyLog);
	                 			}
							}    					
						}
						// On abort or a parse error the parser is stopped and the stream closed.
						// The method waits 1 s and returns null.
						if (this.wifiReady) {
							error = "Aborted";
						} else if (nativeLib.xmlParseBlock(xmlContext, buffer, bytes) != 0) {
							error = "xml parse error";
						} else {
							inTag = false;
							continue;
						}
						log(Log.ERROR, error);
						nativeLib.xmlAbortParsing(xmlContext);
						try {	
							xmlStream.close();
							body.close();
						} catch (Exception e) {
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						return null;
					}
				}
			} catch (Exception e) {
			}

			if (encoding.isEmpty()) {
				int i = this.detectXmlEncoding(bodyLog);
				// Result 1 always means UTF-8; result 2 means UTF-8 only when the content type
				// carried no charset.
				if (i == 1 || (!isDAV && i == 2))
					encoding = "UTF-8";
			}
			try {
				xmlStream.close();
			} catch (Exception e) {
			}
			try {
				body.close();
			} catch (Exception e) {
			}
		}
		long webDAVContext = 0;
		if (xmlContext != 0) {
			int depth = this.pathDepth(path);
			Log.d("DAV", "davCreateMultistatusFromStorage");
			// The path depth is passed so the native code can relate the returned entries to the
			// directory being listed.
			webDAVContext = nativeLib.davCreateMultistatusFromStorage(xmlContext, !encoding.isEmpty(), false, depth);
		}
		
		if (webDAVContext != 0) {
			Log.d("DAV", "davReaddir");

			List folder = new ArrayList(16);
			int listSize = 0;
			int fileCount = 0;			
			int reportCount = 0;
			byte[] line;
			String name;
			while ((line = nativeLib.davReaddir(webDAVContext)) != null) {
				PluginItem dirItem = new PluginItem();
				
				// Bit 0 of the native flags means the name is already decoded; otherwise it is
				// URL-decoded with charsetName, after a UTF-8 round trip when the encoding is
				// known.
				if ((nativeLib.flags & (1<<0)) != 0)
					name = Utilities.bytesToString(line, "UTF-8");
				else if (encoding.isEmpty()) {
					name = Utilities.bytesToString(this.urlDecode(line), this.charsetName);
				} else {
					name = Utilities.bytesToString(line, "UTF-8");
					name = Utilities.bytesToString(this.urlDecode(Utilities.stringToBytes(name, this.charsetName)), this.charsetName);
				}
				dirItem.name = name;

				
				nativeLib.fillItem(dirItem);
				
                folder.add(dirItem);
				// Estimates the size of the list sent to the caller from a fixed per-item cost
				// plus two bytes per name character.
				listSize += this.itemParcelSize + dirItem.name.length()*2; 
				reportCount++;
				fileCount++;
				
				// Reports the running count after every 1000 entries.
				if (reportCount >= 1000) {
					try {
						this.pluginFunctions.progressCallback.reportProgress(3, ""+fileCount+" files");
					} catch (Throwable e) {}
					reportCount = 0;
				}
				
				// At about 950000 bytes the chunk is closed with a "\t" marker item and moved into
				// files, and a new chunk starts. When that happened, the last chunk is added too
				// and the first is returned; the caller reads the rest from files.
				if (listSize >= 1000 * 950) {
					dirItem = new PluginItem();
					dirItem.name = "\t";
					folder.add(dirItem);
                    files.add(folder);
					folder = new ArrayList(16);
					listSize = 0;
				} 
			}

			
			// keep using the converted path form if it returned entries
			if (!rawPathTried && folder.size() > 0) {
				this.rawPathListing = false;
			}
			if (files.size() > 0) {
					files.add(folder);
					return (List) files.get(0);
			}
			return folder;
		}
		return null;
	}

	@Override
	public int seekFile(String path, long rPos) {
		if (!ensureClient())
			return 3;

		String encPath = encodePath(path);
		if (encPath == null)
			return 2;

		okhttp3.Request.Builder davRequest = new okhttp3.Request.Builder();
		davRequest.method("GET", null);
		davRequest.url(this.baseUrl + encPath);
		davRequest.addHeader("Content-Length", "0");
		if (rPos > 0) {
			davRequest.addHeader("Range", "bytes=" + rPos + "-");
		}

		okhttp3.Response response;
		try {
        	response = execute(davRequest);
        } catch (Exception e) {
        	if (e.getMessage() != null && e.getMessage().length() > 0)
				logAndWait(e.getMessage());
        	return 1;
        }

		if (response != null) {
			if (response.code() == HttpURLConnection.HTTP_PARTIAL || rPos <= 0) {
				if (response.code() < 200 || response.code() >= 300) {
					response.close();
					return 3;
				}
			} else {
				response.close();
				return 6;
			}
		}
		
        this.responseStream = null;
        okhttp3.ResponseBody body = response.body();
        
        if (body != null)
	        try {
				if ((this.responseStream = body.byteStream()) != null)
					return 0;
			} catch (Exception e1) { }
		
        return 3;
	}
	
	@Override
	public int writeChunk(byte[] buffer, int maxLen) {
		if (this.responseStream == null)
			return 3;
		int bufferDataSize = 0;
		int bytes;
		do {
			bytes = -1;
			try {
				bytes = this.responseStream.read(buffer, bufferDataSize, maxLen-bufferDataSize);
			} catch(Throwable e) { }
			
			if (bytes > 0) {
				bufferDataSize += bytes;
				if (bufferDataSize == maxLen)
					break;
			} else
				break;
		} while (true);
		
		// For example, with maxLen 8192, reads of 5000 and then end of stream return 5000, and the
		// next call returns -1. A read of 0 bytes returns 0.
		if (bufferDataSize > 0 || bytes >= 0)
			return bufferDataSize;
		
		return -1;
	}
}
