/*
 * Performs WebDAV operations over an Apache HttpClient that ensureConnected builds lazily from the
 * connection settings: PROPFIND listings, HEAD size queries, MKCOL, DELETE, COPY/MOVE, whole and
 * ranged GET downloads, and PUT uploads. Each operation first calls ensureConnected, encodes its
 * path, records the request in currentRequest so setAutoReconnect can abort it, and sends it
 * through executeWithRetry. That method adds default headers and digest authorization, prompts for
 * a password on 401, stores cookies and retries once. Learned server quirks are kept in flags that
 * later calls read. A remote file is read piecewise by calling seekFile, then writeChunk
 * repeatedly, then closeReadStream. The wifiReady flag doubles as an abort signal that the
 * transfer loops poll.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.ghisler.tcplugins.WebDAV.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EncodingUtils;

/**
 * Connection backed by Apache HttpClient.
 */
public class ApacheDavConnection extends DavConnection {

	/**
	 * Built once by addDefaultHeaders on the first request and reused afterwards; an empty value
	 * means it has not been computed yet.
	 */
	private String userAgent = "";
	/**
	 * Host and port scope of the target credentials, set in ensureConnected; the 401 password
	 * prompt in executeWithRetry stores new credentials under the same scope.
	 */
	private AuthScope authScope;
	/**
	 * Domain taken from the part of settings.host before a backslash; it is reused as the NT
	 * domain when the password prompt rebuilds the credentials.
	 */
	private String authRealm;
	/**
	 * Target credentials; executeWithRetry signs requests with them through digestScheme, and the
	 * 401 prompt replaces them after each non-empty password.
	 */
	private Credentials credentials = null;
	/**
	 * Stays null until ensureConnected has finished, and executeWithRetry only offers the 401
	 * password prompt when it is set.
	 */
	private CredentialsProvider credentialsProvider = null;
	/**
	 * Set by listDirectory once the negotiated scheme turns out to be Basic. From then on,
	 * PROPFIND and PUT carry a preemptive Basic header and executeWithRetry skips digest signing.
	 */
	boolean basicAuthEnabled = false;
	/**
	 * Set by uploadFile after a PUT receives 417; every later PUT then turns Expect: 100-continue
	 * off.
	 */
	boolean expectContinueDisabled = false;
	/**
	 * While true, listDirectory first tries the path unchanged and falls back to the normalized
	 * path only on a non-2xx reply; it is cleared once a normalized listing yields entries.
	 */
	boolean firstPageRequest = true;
	/**
	 * Set once a COPY/MOVE has worked only with trailing slashes on both names, so later copies
	 * add the slashes before the first attempt.
	 */
	boolean copyTrailingSlash = false;
	
	/**
	 * Request now in flight, which setAutoReconnect may abort from another call; every caller
	 * clears it whether executeWithRetry returns or throws.
	 */
	private HttpUriRequest currentRequest = null;

	/**
	 * Static, so the security provider install is attempted only on the first https request in the
	 * process, even if that attempt fails.
	 */
	private static boolean sslProviderInitialized=false;
	
	/**
	 * Null means not connected. ensureConnected builds the client and close resets it to null, so
	 * the next operation rebuilds the whole client.
	 */
	DefaultHttpClient httpClient = null;
    /**
     * Shared context for all requests; it holds the cookie store and the target auth state that
     * listDirectory inspects.
     */
    HttpContext httpContext = null;
    HttpHost httpHost = null;
    /**
     * Cookies of type Cookie that storeCookies parses by hand on older platforms, at most one per
     * name; addCookieHeaders sends them.
     */
    ArrayList cookies = new ArrayList();
    /**
     * Its serverName is compared before and after every exchange, and a changed value is saved to
     * settings.
     */
    CustomSSLSocketFactory sslSocketFactory = null;
    /**
     * Not assigned in this class; executeWithRetry only signs requests when it is non-null.
     */
    MyDigestScheme digestScheme = null;
    final boolean supportsRange = false; 
    /**
     * Last request that received a digest Authorization header from executeWithRetry.
     */
    HttpRequest authorizedRequest = null;
    /**
     * Parses Set-Cookie headers in storeCookies.
     */
    CookieSpec cookieSpec = new BrowserCompatSpec();
    
	/**
	 * Beyond calling the base constructor, it only sets logging. Logger levels and system
	 * properties are process-wide, so the logMode of the most recently built connection applies to
	 * every connection.
	 */
	public ApacheDavConnection(ContextWrapper context,
            PluginFunctions pluginFunctions, ConnectSettings connectSettings,
            boolean allowMobileData) {
		super(context, pluginFunctions, connectSettings, allowMobileData);
		
        // In log mode the wire and header loggers go to FINEST and commons-logging SimpleLog to
        // debug; otherwise they are turned off or limited to ERROR.
        if(logMode) {
            Logger wireLog = Logger.getLogger("org.apache.http.wire"); //$NON-NLS-1$
            wireLog.setLevel(Level.FINEST);
            Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST); //$NON-NLS-1$
            System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog"); //$NON-NLS-1$
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true"); //$NON-NLS-1$
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","debug"); //$NON-NLS-1$
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","debug"); //$NON-NLS-1$
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers","debug"); //$NON-NLS-1$
		    Logger testLogger = Logger.getLogger("httpclient.wire.content"); //$NON-NLS-1$
		    testLogger.log(Level.CONFIG, "test apache logger"); //$NON-NLS-1$
        } 
        else {
            Logger.getLogger("org.apache.http.wire").setLevel(Level.OFF);
            Logger.getLogger("org.apache.http.headers").setLevel(Level.OFF);
            System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","ERROR");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","ERROR");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers","ERROR");
        }
	} 
	
	/**
	 * Wall-clock time of the last response received by executeWithRetry.
	 */
	long lastResponseTime=-1;
	/**
	 * Body stream opened by seekFile, drained by writeChunk and closed by closeReadStream; null
	 * means no stream is open.
	 */
	InputStream inputStream=null;
	/**
	 * GET request behind inputStream; closeReadStream aborts it only when wifiReady is set.
	 */
	HttpCustomMethod currentMethod=null;
	
	/**
	 * The Connection header doubles as a marker. A request that already has it skips everything
	 * here, so re-sending the same request in a retry or a second PUT does not duplicate these
	 * headers.
	 */
	private void addDefaultHeaders(HttpRequest request) 
	{
	    if(!request.containsHeader("Connection"))
	    {
		    request.addHeader("Connection", "Keep-Alive");
		    request.addHeader("Cache-Control", "no-cache");
	    
		    // Reads the version name of this package and of one other package. A package that
		    // cannot be read leaves its version empty instead of failing the request.
		    if(userAgent.length()==0)
		    {
		    	String version="";
		    	PackageInfo pinfo;
		    	try {
		    		pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    		version=pinfo.versionName;
		    		// Spaces are removed so that each version stays a single token inside the
		    		// User-Agent value.
		    		version=version.replace(" ", "");
		    	} catch (Exception e) {
		    	}

		    	String versionTC="";
		    	try {
		    		pinfo = context.getPackageManager().getPackageInfo("com.example.android.TotalCommander",PackageManager.GET_META_DATA);
		    		versionTC=pinfo.versionName;
		    		versionTC=versionTC.replace(" ", "");
		    	} catch (Exception e) {
		    	}
		    	
		    	userAgent= "ezdavplugin/"+version+" TotalCommander/"+versionTC+" Microsoft-WebDAV-MiniRedir/6.3.9600 (Android; en_EN)";
		    }

		    // Drops any User-Agent already on the request so that exactly one, the computed value,
		    // is sent.
		    request.removeHeaders("User-Agent");
		    request.addHeader("User-Agent", userAgent);
	    }
    }

    /**
     * Consuming the entity lets the pooled connection be reused; errors are ignored because the
     * caller has already decided the outcome from the status.
     */
    private void consumeQuietly(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the Content-Length of a 2xx HEAD reply. It returns -1 when the connection fails, the
     * path cannot be encoded, the request throws, the status is not 2xx, or the header is missing
     * or not a number. uploadFile uses it to find the resume offset.
     */
    private long getFileSize(String fileName)
    {
    	if(!ensureConnected())
    		return -1;
    	
    	String url=encodePath(fileName);
    	if(url==null)
    		return -1;
    	
	    HttpCustomMethod httpHead = new HttpCustomMethod(url);
	    httpHead.setMethod("HEAD");

	    httpHead.addHeader("Content-Length","0");
	    
	    HttpResponse response;
	    try {
	    	currentRequest=httpHead;
	        response= executeWithRetry(httpHost,httpHead,httpContext);
	        currentRequest=null;
	    } catch (Exception e) {
	        currentRequest=null;
	        String message=e.getMessage();
	        if (message!=null && message.length()>0)
	        	logAndWait("Get size:"+e.getMessage());
	        return -1;
	    }
   	    StatusLine statusLine=response.getStatusLine();
   	    HttpEntity httpEntity=response.getEntity();
	    // The body is released before the headers are read; the headers stay available on the
	    // response object.
	    if(httpEntity!=null)
	        consumeQuietly(httpEntity);
   	    if(statusLine!=null)
   	    {
   	    	int code=statusLine.getStatusCode();
   	    	// Only the first Content-Length header is used; a non-numeric value such as "abc"
   	    	// yields -1.
   	    	if(code>=200&&code<300)
   	    		{
   	    			Header[] cl=response.getHeaders("Content-Length");
   	    			if(cl!=null &&cl.length>=1)
   	    			{
   	    				String slen=cl[0].getValue();
   	    				if(slen!=null)
   	    				{	
   	    					long len;
   	    					try {
   	    						len=Long.parseLong(slen);
   	    					} catch (Throwable e) {
   	    						len=-1;
   	    					}
   	    					return len;
   	    				}
   	    			}
   	    		}
   	    	else
   	    	{
	        	logAndWait("Get size:"+statusLine.toString());
   	    	}
   	    }
    	return -1;
    }

    /**
     * Single send path for all requests. It adds default headers, an explicit Host for default
     * ports, a one-time security provider install, and up to two attempts. Each attempt may sign
     * the request with digest, executes it, runs the 401 password loop, saves a changed
     * certificate name and stores cookies. Callers own the returned response and must consume its
     * entity.
     */
    private HttpResponse executeWithRetry(HttpHost httpHost2, HttpRequest request2,HttpContext context2) throws Exception
   	{
   		HttpResponse response;
   		addDefaultHeaders(request2);
   		// Host gets the bare host name only on the default port of each scheme (http 80, https
   		// 443), where a value without a port is complete.
   		if(httpHost2.getSchemeName().equalsIgnoreCase("http") && httpHost2.getPort()==80 ||  
   		   httpHost2.getSchemeName().equalsIgnoreCase("https") && httpHost2.getPort()==443)
   			request2.addHeader("Host", httpHost2.getHostName());

   		// A missing or failing provider installer is only logged; the request continues with the
   		// platform's own provider.
   		if(httpHost2.getSchemeName().equalsIgnoreCase("https") && !sslProviderInitialized)   		
   		{
   			sslProviderInitialized=true;
			try {
				com.google.android.gms.security.ProviderInstaller.installIfNeeded(PluginService.getInstance());
			} catch (Throwable e2) {
				String msg = "Google play services not loaded: ";
				if(e2.getMessage()!=null)
					msg = msg +e2.getMessage();
				Log.d("DAV",msg);
        		log(Log.ERROR,msg);
			}
   		}
   		   		
   		HttpRequest request=request2;
   		// Allows two attempts. The first pass lowers the counter to 1, so a retryable failure
   		// loops once. The second pass lowers it to 0, so any failure there is rethrown.
   		int retry=2;
   		while(retry>0)
   		{
   			retry--;
   			try
   			{
   				// install authentication header ?
   			    String oldCertificate = sslSocketFactory.serverName;

   			    // Digest signing is skipped once Basic auth has been detected. Any earlier
   			    // Authorization header is removed first, so a retried request carries only one.
   			    if(!this.basicAuthEnabled && digestScheme!=null && credentials!=null)
   			    {
   			    	Header h=digestScheme.authenticate(this.credentials,request2);
	                if(h!=null)
	                {
	   					request=request2;
	   					request.removeHeaders("Authorization");
	   					request.addHeader(h);
	   			        authorizedRequest=request2;
	                }
   			    }
   			    else 
   			    {
   			    	request=request2;
   			    }

   			    response = httpClient.execute(httpHost2, request, context2);
                lastResponseTime=System.currentTimeMillis();
                   		    
   			    // On 401, dialog 2 asks for the password and the request is re-sent until the
   			    // status is no longer 401. A cancelled dialog becomes an empty password and sets
   			    // wifiReady, which ends the loop and hands the 401 response back to the caller.
   			    if(credentialsProvider!=null)
   			    {
   				    if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED)
   				    {
   				    	do {
   				    		settings.password = pluginFunctions.showDialog(2, settings.connectionName + ": " + settings.userName, null);//$NON-NLS-1$
   				    		if (settings.password == null) {
   				    			settings.password = "";
   				    			wifiReady=true;
   				    		}
   				    		if(settings.password.length()>0)
   				    		{	
   				    			// The previous 401 body must be consumed before the same client
   				    			// executes again, otherwise its connection is not released.
   				    			response.getEntity().consumeContent();
   				    			// New credentials reuse the NT domain remembered in authRealm and
   				    			// replace the old ones under the same authScope.
   				    			credentials = new NTCredentials(settings.userName, settings.password, "android", authRealm);
   				    			credentialsProvider.setCredentials(authScope, credentials);
    			    			response = httpClient.execute(httpHost2, request, context2);
    			    			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_UNAUTHORIZED)
    				    			break;
   				    		}
   				    		else
   				    			break;
   				    	} while(true);
   				    }
			    }

   			    if(!sslSocketFactory.serverName.equals(oldCertificate))
   			    	settings.setSavedCertificate(sslSocketFactory.serverName);

   		        // Cookies are captured from every successful response, including ones that end in
   		        // an error status.
   		        if(response!=null)
    		        storeCookies(httpHost2.toString(),response);

   			    return response;
   			} catch (Exception e) {
               // The cause chain is logged at most ten levels deep, which also bounds the walk if
               // causes ever form a loop.
               String message = e.getMessage();
               if( message!= null) {
                   logDebug("Exception: "+message);
               }
               Throwable cause = e;
               for (int i = 0; i < 10; i++) {
                   cause = cause.getCause();
                   if (cause == null) break;
                   String causeMessage = cause.getMessage();
                   if (causeMessage != null) {
                       logDebug("cause: "+causeMessage);
                   }
               }
               // Retries only an exception without a message that is not an
               // InterruptedIOException, or one whose message contains "broken pipe". Every other
               // exception sets retry to 0 and is rethrown at once.
               if( message== null ) {
                   if( e.getCause() != null )
                       message = e.getCause().getMessage();
                   if( e instanceof InterruptedIOException)
                       retry =0;
               } else if( ! message.toLowerCase().contains("broken pipe"))
                   retry = 0;

   				if(retry>0)
   					logAndWait("Error, retrying");
   				else
   					throw e;
   			}
   		}
   		throw new Exception("Error");
   	}
	 
    /**
     * Parses Set-Cookie headers into the cookies list for addCookieHeaders, and only runs on
     * platforms older than Lollipop. Each header is parsed on its own so that one bad header does
     * not drop the rest; any other failure ends the method silently.
     */
    private void storeCookies(String url, HttpResponse response) {
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
    		return;
        try {
            Uri u =Uri.parse(url);
            int port=u.getPort();
            // The URL here comes from HttpHost.toString; when it has no port, 80 is used for the
            // cookie origin.
            if(port<0)
                port=80;

            boolean isSecure="https".equals(u.getScheme());

            CookieOrigin co = new CookieOrigin(u.getHost(), port,u.getPath(), isSecure);
            Header[] hh = response.getHeaders("Set-Cookie");
            for(int idx=0;idx<hh.length;idx++) {
                Header h = hh[idx];
                try {
                    List<Cookie> parsed = cookieSpec.parse(h, co);
                    for (Cookie c : parsed) {
                        // Matching is by name only, so a new cookie replaces a stored one of the
                        // same name whatever its domain or path.
                        String name=c.getName();
                        // a cookie with the same name replaces the stored one
                        for(int idx2=0;idx2<cookies.size();idx2++) {
                            if(name.equals(((Cookie)cookies.get(idx2)).getName())) {
                                cookies.remove(idx2);
                                break;
                            }
                        }
                        cookies.add(c);
                    }
                } catch (Throwable ignore) { }
            }
        } catch (Throwable ignore){}
    }
    
    /**
     * Joins all stored cookies into one header such as "a=1; b=2". setHeader replaces any Cookie
     * header left from an earlier send of the same request, and an empty list adds nothing.
     */
    private void addCookieHeaders(HttpRequestBase request) 
    {
    	if(cookies==null)
    		return;
    	String buf="";
    	for(int idx=0;idx<cookies.size();idx++) 
    	{
    		Cookie ck=(Cookie)cookies.get(idx);
    		if(buf.length()>0)
    			buf=buf+"; ";
    		buf=buf+ck.getName()+"=";
    		String value=ck.getValue();
    		// Values containing a semicolon are quoted, so a=x;y is sent as a="x;y" and is not
    		// split into two cookies.
    		if(value.contains(";"))
    			buf=buf+"\""+value+"\"";
    		else
    			buf=buf+value;
    	}
    	if(buf.length()>0)
    		request.setHeader("Cookie",buf);
    }

	/**
	 * Builds the client, scheme registry, TLS factory, proxy and credentials once, and returns
	 * true at once when the client already exists. Any Throwable is logged, followed by a
	 * three-second pause and a false result; callers then return their own failure code.
	 */
	private boolean ensureConnected() {
		if (httpClient == null) {
			try {
				log(Log.DEBUG, "ApacheHttpClient: new connection to: "+settings.host);

				// A stored password of a single tab character means the password is asked for on
				// connect through dialog 102. A non-empty answer sets rememberPassword, and a
				// failing dialog leaves the password empty.
				if(settings.password.equals("\t")) {
					try {
						settings.password=pluginFunctions.dialogCallback.requestDialog(102, settings.connectionName, "");
						rememberPassword=settings.password!=null && settings.password.length()>0;
					} catch (Exception e) {
						settings.password="";
					}
				}

				// Pool of up to 100 connections, a 20-second connect timeout, HTTP/1.1, and
				// Expect: 100-continue with a 2000 ms wait for the interim reply before the body
				// is sent.
				HttpParams httpParams = new BasicHttpParams();
				ConnManagerParams.setMaxTotalConnections(httpParams, 100);
				HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				System.setProperty("http.keepAlive", "true");
				HttpProtocolParams.setUseExpectContinue(httpParams,true);
				
				httpParams.setIntParameter(CoreProtocolPNames.WAIT_FOR_CONTINUE,2000);
				
				// Adds these two date layouts to the patterns accepted for cookie expiry dates.
				httpParams.setParameter(org.apache.http.cookie.params.CookieSpecPNames.DATE_PATTERNS,
						new String[] {
							"EEE, dd-MMM-yyyy HH:mm:ss zzz",
							"EEE, dd MMM yyyy HH:mm:ss z"
						}
					);
				
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Both schemes use settings.port as their default port, so a request URL without a
				// port goes to the configured port.
				schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),settings.port));

				KeyManager[] keyManagers=null;
				// A client certificate is used only when useKeyStore is set and keyStorePath is
				// not empty; in that case the target credentials get an empty password.
				boolean clientCert = (settings.useKeyStore ? settings.keyStorePath : "").length()>0;
	
				KeyStore keyStore=null;
				if(clientCert)
				{
					String path=settings.keyStorePath;
					// Under scoped storage an absolute path is first mapped through dialog 200. A
					// null answer throws an Error, which the outer catch turns into a false
					// result. A resolved path that is no longer absolute is saved, so the next
					// connect skips the dialog.
					if(Utilities.isScopedStorage() && path.startsWith("/"))
					{
						path=pluginFunctions.dialogCallback.requestDialog(200,path,"");
						if(path==null)
							throw new Error("No access to file "+settings.keyStorePath);
							
						path=Utilities.resolvePath(context, path);
						if(path!=null && !path.startsWith("/"))
						{
							settings.keyStorePath=path;
							settings.save();
						}
					}
					keyStore = loadKeyStore(path);
				}
				
				// When the key store loads, the factory presents its keys as the client
				// certificate; otherwise the default factory is used.
				if (keyStore!=null)
				{
					keyManagers=new KeyManager[]{new MyKeyManager(keyStore,keyStorePassword())};
					sslSocketFactory = new CustomSSLSocketFactory(keyManagers);
				}
				else
				{
					sslSocketFactory = CustomSSLSocketFactory.createDefault();
				}
				// The factory receives the plugin callbacks, the saved certificate name and the
				// host, which it uses during the handshake; executeWithRetry later reads
				// serverName back.
				sslSocketFactory.setHostnameVerifier(sslSocketFactory.hostnameCheck);
				sslSocketFactory.functions = pluginFunctions;
				sslSocketFactory.serverName=settings.getSavedCertificate();
				sslSocketFactory.serverPath =settings.host;
				sslSocketFactory.context=context;
				schemeRegistry.register(new Scheme("https",sslSocketFactory,settings.port));
				
		        // The thread-safe manager lets pooled connections be shared by the requests this
		        // client runs, including one still reading a stream opened by seekFile.
		        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
				httpClient = new DefaultHttpClient(cm,httpParams);
				
				// This rfc2109 setting is overridden a few lines below, so the policy in effect is
				// the "lenient" one registered here.
				httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "rfc2109");

				httpClient.getCookieSpecs().register("lenient", new LenientCookieSpecFactory(this));
				HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

				NTCredentials proxyCredentials = null;
				AuthScope proxyAuthScope=null;
				// A proxy is used only when a proxy host is set; proxy credentials are added only
				// when a proxy user is also given.
				if(settings.proxyHost!=null && settings.proxyHost.length()>0)
				{
					httpClient.getParams().setParameter
					(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(settings.proxyHost,settings.proxyPort));

	    		    if(settings.proxyUser!=null && settings.proxyUser.length()>0)
	    			{    				
	    				proxyAuthScope=new AuthScope(settings.proxyHost,settings.proxyPort);
	    				proxyCredentials = new NTCredentials(settings.proxyUser, settings.proxyPassword, "android", "");
	    			}
				}
				CookieStore cookieStore = new BasicCookieStore();
				httpContext = new BasicHttpContext();
		        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		        testMode = false;

		        // settings.host may carry a domain before a backslash: "DOM\srv" gives domain
		        // "DOM" and host "srv". A leading backslash at index 0 does not split the value.
		        String roothost = settings.host;
		        String domain = "";
		        int ndx = roothost.indexOf('\\');
		        if(ndx> 0)
		        {
		            domain = roothost.substring(0,ndx);
		            roothost = roothost.substring(ndx+1);
		        }
		        
		        // The request target always uses settings.port with a scheme chosen by useHttps;
		        // all request URLs are paths relative to this host.
		        httpHost = new HttpHost(roothost,settings.port,settings.useHttps?"https":"http");
		        
			    authScope = new AuthScope(roothost,settings.port);
				// Digest and ntlm are registered with this class's own factories, which receive
				// this connection.
				httpClient.getAuthSchemes().register("Digest", new DigestAuthSchemeFactory(this));
				httpClient.getAuthSchemes().register("ntlm", new NtlmAuthSchemeFactory(this));

				// credentials		
				credentials = new NTCredentials(settings.userName, clientCert?"":settings.password, "android", domain);
				// One provider holds both the target and the proxy credentials; keeping it in the
				// field lets the 401 prompt update it later.
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(authScope,credentials);
				if(proxyAuthScope!=null)
					credentialsProvider.setCredentials(proxyAuthScope, proxyCredentials);
				httpClient.setCredentialsProvider(credentialsProvider);
				this.credentialsProvider = credentialsProvider;
				this.authRealm = domain;
			}
			catch (Throwable e1) {
	    		// httpClient may already be set when a later step throws, in which case subsequent
	    		// calls skip this setup.
	    		log(Log.DEBUG,e1.getMessage());
	    		try {
	    			Thread.sleep(3000);
	            } catch (Exception e) {
	            }
	    		return false;
			}
		}
	    return true;
	}

	/**
	 * Closes idle connections, shuts the pool down and drops the client, so the next operation
	 * reconnects with fresh settings. Cookies and learned flags are kept.
	 */
	@Override
    public void close() {
		if (httpClient != null) {
	        ClientConnectionManager connectionManager = httpClient.getConnectionManager();
	        if (connectionManager != null) {
	            connectionManager.closeIdleConnections(0, TimeUnit.SECONDS);
	            httpClient.getConnectionManager().shutdown();
	        }
			httpClient = null;
		}
    }

	/**
	 * Ends a stream opened by seekFile. When wifiReady is set the request is aborted before the
	 * stream is closed; both fields are cleared so writeChunk then returns 3.
	 */
	@Override
	public void closeReadStream() {
	    if(inputStream!=null)
	    {
	        try{
	            if(wifiReady)
	                currentMethod.abort();
	        } catch (Throwable e) {
	        }
	        try {
	            inputStream.close();
	        }
	        catch (Throwable e) {
	        }
	        inputStream=null;
	        currentMethod=null;
	    }
	}

	/**
	 * Sends MKCOL and returns true only on 2xx. If the server answers 405 or 409 to a name without
	 * a trailing slash, it tries once more with the slash, and a success there sets
	 * mkcolNeedsSlash for every later call.
	 */
	@Override
	public boolean createDirectory(String candidateName) 
	{
    	if(!ensureConnected())
    		return false;
    	
    	if(mkcolNeedsSlash)
    		candidateName=Utilities.addTrailingSlash(candidateName);
    	
    	String url=encodePath(candidateName);
    	if(url==null)
    		return false;
    	
	    HttpCustomMethod httpMkCol = new HttpCustomMethod(url);
	    httpMkCol.setMethod("MKCOL");

	    httpMkCol.addHeader("Content-Length","0");
	    
	    HttpResponse response;
	    try {
	        currentRequest=httpMkCol;
	        response= executeWithRetry(httpHost,httpMkCol,httpContext);
	        currentRequest=null;
	    } catch (Exception e) {
	        currentRequest=null;
	        if (e.getMessage()!=null && e.getMessage().length()>0)
	            logAndWait(e.getMessage());
	        return false;
	    }
   	    StatusLine statusLine=response.getStatusLine();
   	    HttpEntity httpEntity=response.getEntity();
	    if(httpEntity!=null)
	        consumeQuietly(httpEntity);
   	    if(statusLine!=null)
   	    {
   	    	int statusCode=statusLine.getStatusCode();
	    	// The recursive call passes a name ending in "/", which cannot enter this branch
	    	// again, so the recursion stops after one level.
	    	if((statusCode==HttpStatus.SC_METHOD_NOT_ALLOWED||statusCode==HttpStatus.SC_CONFLICT)&&!candidateName.endsWith("/"))
	    	{
	    		if(createDirectory(Utilities.addTrailingSlash(candidateName)))
	    		{
	    			mkcolNeedsSlash=true;
	    			return true;
	    		}
	    	}
   	    	// Also reached when the slashed retry failed; then the original status, for example
   	    	// 405, is not 2xx and false is returned.
   	    	if(statusCode>=200&&statusCode<300)
   	    		return true;
   	    }
    	return false;
	}

	/**
	 * Sends DELETE and reports success only for a 2xx status; any transport failure is logged and
	 * returns false.
	 */
	@Override
	public boolean deleteFile(String fileName) 
	{
    	if(!ensureConnected())
    		return false;
    	
    	String url=encodePath(fileName);
    	if(url==null)
    		return false;
    	
	    HttpDelete httpDelete = new HttpDelete(url);
	    httpDelete.addHeader("Content-Length","0");
	    HttpResponse response;
	    try {
			currentRequest=httpDelete;
	        response= executeWithRetry(httpHost,httpDelete,httpContext);
			currentRequest=null;
	    } catch (Exception e2) {
			currentRequest=null;
	        if (e2.getMessage()!=null && e2.getMessage().length()>0)
	            logAndWait(e2.getMessage());
	        return false;
	    }
   	    StatusLine statusLine=response.getStatusLine();
   	    HttpEntity httpEntity=response.getEntity();
	    if(httpEntity!=null)
	        consumeQuietly(httpEntity);
   	    if(statusLine!=null)
   	    {
   	    	int code=statusLine.getStatusCode();
   	    	if(code>=200&&code<300)
   	    		return true;
   	    }
   	    
    	return false;
	}

	/**
	 * Downloads a remote file to a path or content URI and returns a status code. Codes: 3 when
	 * not connected, on a non-2xx status or an unreadable body; 2 when the path cannot be encoded;
	 * 1 for a directory target or a failed request; 7 or 4 when a target exists without overwrite
	 * or resume; 6 when a resume gets no 206; 5 after an abort through wifiReady; 4 on read or
	 * write errors; 0 when complete.
	 */
	@Override
	public int downloadFile(String fileName, String path, boolean overWrite,
			long fileSize, long modTime, boolean resume)
	{
		if(!ensureConnected())
			return 3;
		
    	String url=encodePath(fileName);
    	if(url==null)
    		return 2;

    	long startPos=0;
    	OutputStream outStream=null;
    	ParcelFileDescriptor parcelFileDescriptor=null;
    	int result=3;
    	
   		// Content URIs are opened through a file descriptor, in append mode "wa" when resuming or
   		// truncate mode "wt" otherwise, falling back to an output stream in the same mode.
   		if(path.startsWith("content:"))
   		{
   			if(!overWrite && !resume)
   			{
   				if(MediaFileFunctions.getSizeTime(context, path).size>=0)
   	    			return 4;
   			}
   			if(resume)
   			{
   				MediaFileFunctions.SizeTime mf=MediaFileFunctions.getSizeTime(context, path);
   				startPos=mf.size;
   				// A partial file smaller than 8192 bytes is not resumed: for example, 5000
   				// existing bytes lead to a full download in truncate mode.
   				if(startPos<8192)
   	 			{
   	 				startPos=0;
   	 				resume=false;
   	 			}
   			}
   			try {
				parcelFileDescriptor = MediaFileFunctions.openFileDescriptor(context,path,resume?"wa":"wt");
			} catch (Throwable e) {
			}
	    	if (parcelFileDescriptor!=null)
	    		outStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
	    	else
	    		outStream = MediaFileFunctions.openOutputStream(context, path,resume?"wa":"wt");
		}
		else
		{	
    		// A local target that exists is refused unless resume or overWrite is set, and a
    		// directory always returns 1.
    		File file = new File(path);
    		if(file.exists())
    		{
    			if(file.isDirectory())
    				return 1;
    			
    			if(!resume && !overWrite)
    				return 7;
    		}
    		try
    		{
    			outStream=new RandomBufferedFileOutputStream(path);
    		} catch (Exception e)
    		{
    			outStream=null;
    		}
    	}
    	
   	     if(outStream!=null)
   	     {
	   		// A local resume starts at the current file length and seeks there. For example,
	   		// 100000 existing bytes with fileSize 250000 send "Range: bytes=100000-250000" and
	   		// append from offset 100000.
	   		if(resume && !path.startsWith("content:"))
	   		{
	   			startPos = 0;
	   			try {
	   				startPos=((RandomBufferedFileOutputStream)outStream).length();
	   			} catch (Exception e) {
	   			}
				if(startPos<8192)
	   			{
	   				startPos=0;
	   				resume=false;
	   			} else
	   			try {
		   			((RandomBufferedFileOutputStream)outStream).seek(startPos);
	   			} catch(Exception err) {
	   				try { outStream.close(); } catch (Exception e0) {}
	   				return 4;
	   			}
	   		}
	        HttpCustomMethod httpGet = new HttpCustomMethod(url);
	        httpGet.setMethod("GET");
	
	        // When fileSize is not beyond startPos the range is open-ended, for example
	        // "bytes=100000-".
	        if(resume&&startPos>0)
	            httpGet.addHeader("Range", "bytes=" + startPos + "-" + (fileSize>startPos?fileSize:""));

	        httpGet.addHeader("Content-Length","0");

	   	    HttpResponse response;
	        try {
	            currentRequest=httpGet;
		        response= executeWithRetry(httpHost,httpGet,httpContext);
	            currentRequest=null;
		    } catch (Exception e) {
	            currentRequest=null;
	            if (e.getMessage()!=null && e.getMessage().length()>0)
	                logAndWait(e.getMessage());
	            try { outStream.close(); } catch (Exception e0) {}
	            if(parcelFileDescriptor!=null)
	            	try {parcelFileDescriptor.close();} catch (Exception e0) {}
		        return 1;
		    }

	   	    StatusLine statusLine=response.getStatusLine();
	   	    if(statusLine!=null)
	   	    {
	   	    	int code=statusLine.getStatusCode();
	   	    	// A resumed transfer needs 206. A 200 would send the body from byte 0, which would
	   	    	// then be appended after the bytes already on disk.
	   	    	if(resume && code!=HttpStatus.SC_PARTIAL_CONTENT)
	   	    	{
	   	    		httpGet.abort();
	   	    		try { outStream.close(); } catch (Exception e) {}
	   	    		return 6;
	   	    	}
	   	    	if(code<200||code>=300)
	   	    	{
					consumeQuietly(response.getEntity());
					try {outStream.close();} catch (Exception e0) {}
			        logAndWait("Download error:"+statusLine.toString());
		
					return 3;
	   	    	}
	   	    }

   	    	HttpEntity entity=response.getEntity();
   	    	if(entity!=null)
   	    	{
   	    		InputStream inputStream=null;

   	    		try {
					inputStream=entity.getContent();
				} catch (Exception e) {
   	    			try { outStream.close(); } catch (Exception e1) {}
   	    		    return 3;
   	    		}

   	    		// wifiReady is cleared before the loop, so only an abort during this transfer
   	    		// stops it. Data is collected in buf until it is full and then written in one
   	    		// block.
   	    		long lastProgress=SystemClock.uptimeMillis();
				result=0;
				wifiReady=false;
	    	    int buflen=bufferSize;
	    	    byte[] buf=new byte[buflen];
	    	    int sofar=0;
	    	    int readcount=0;
				while(true)
				{
					try {
						// Each read fills the rest of buf, starting at offset sofar, so a short
						// read does not cause a short write.
						readcount=inputStream.read(buf,sofar,buflen-sofar);
					} catch (Exception e) {
						result=4;
						break;
					}
					if(readcount==-1)
					{
						result=0;
						break;
					}
					if(readcount>0)
					{
						sofar=sofar+readcount;
						if(sofar==buflen)
						{
							try {
								outStream.write(buf,0,sofar);
							} catch (Exception e) {
								result=4;
								break;
							}
							sofar=0;
						}
					}
					// startPos tracks the absolute file position, including any resumed offset.
					// With fileSize 1000 and startPos 250 the progress is 25 percent, capped at
					// 100.
					startPos=startPos+readcount;
					long now =SystemClock.uptimeMillis();
					// Progress is reported when the expected size is reached or at least 200 ms
					// after the last report; nothing is reported while fileSize is 0 or less.
					if(startPos >=fileSize || absolute(now-lastProgress)>200)
					{
						if(fileSize>0)
							try {
								pluginFunctions.progressCallback.setProgress(Utilities.min(100, (int)(startPos*100.0/fileSize)));
							} catch (Exception e) {
							}
						lastProgress=now;
					}
					if(wifiReady)
					{
						result=5;
						break;
					}
				}
				// the buffered rest is written on end of data and on abort, not after an error
	    	    if(result!=4 && sofar>0)
					try {
						outStream.write(buf,0,sofar);
					} catch (Exception e) {
		   				result=4;
					}
				try{
					// After an abort the GET is aborted before the stream is closed.
					if(wifiReady)
						httpGet.abort();
					inputStream.close();
				} catch (Exception e) {
				}
				try {
					outStream.close();
				} catch (Exception e) {
				}
	    		// The modification time is set on the local file, or for a content URI on the
	    		// descriptor's /proc/self/fd entry on HONEYCOMB_MR1 and later; failures are
	    		// ignored.
	    		try {
	    			if(path.startsWith("content:"))
	    			{
	    				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
	    				{
	    					if(parcelFileDescriptor!=null)
	    					{
	    		    			String procPath ="/proc/self/fd/"+parcelFileDescriptor.getFd();
	    		    			File realFile = new File(procPath);
	    		    			if(realFile.exists())
	    		    				realFile.setLastModified(modTime);

	    		    		}
	    				}	
	    			}
	    			else
	    				new File(path).setLastModified(modTime);
	    		} catch (Exception e) {
	    		}
	    	}
   	     }
	     // The descriptor is closed on paths that reach the end of the method.
	     if(parcelFileDescriptor!=null)
	     	try {parcelFileDescriptor.close();} catch (Exception e) {}

	     return result;
	}

	/**
	 * Sends COPY or MOVE with an absolute Destination URL. Returns 0 on 2xx, -1 on 412 when
	 * overwriting is off, and 1 otherwise. Redirect following is turned off for names without a
	 * slash so that a 301 or 302 is visible here, and it is turned back on in both the success and
	 * the failure path.
	 */
	@Override
	public int copyFile(String srcName, String dstName, boolean move,
			boolean overWrite, DavConnection dstConnection) 
    {
    	if(!ensureConnected())
    		return 1;

    	// Applies the trailing-slash form learned from an earlier redirected copy.
    	if(copyTrailingSlash)
    	{
    		srcName=Utilities.addTrailingSlash(srcName);
    		dstName=Utilities.addTrailingSlash(dstName);
    	}
    	
    	String url=encodePath(srcName);
    	String urlServerPart = settings.host;
    	int backSlashPos=urlServerPart.indexOf('\\');
        if(backSlashPos>0)
            urlServerPart=urlServerPart.substring(backSlashPos+1);
		urlServerPart=(settings.useHttps?"https://":"http://")+urlServerPart;
		if((settings.useHttps && settings.port!=443) || (!settings.useHttps && settings.port!=80))
			urlServerPart = urlServerPart+":"+settings.port;
	     
	    String dstUrl=encodePath(dstName);
	    if(dstUrl!=null)
	    	dstUrl=urlServerPart+dstUrl;
	    
    	if(url==null||dstUrl==null)
    		return 1;
    	
	    HttpCustomMethod request = new HttpCustomMethod(url);
	    request.setMethod(move?"MOVE":"COPY");
    	
	    request.addHeader("Destination", dstUrl);
	    // With "Overwrite: F" an existing destination yields 412, which becomes -1 below.
	    if(!overWrite)
	    	request.addHeader("Overwrite", "F");
	    
	    request.addHeader("Content-Length","0");
	    
	    // This is a client-wide parameter, so it also applies to any other request this client
	    // sends before it is reset.
	    if(!srcName.endsWith("/"))
	    	httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
	    
	    HttpResponse response;
	    try {
			currentRequest=request;
	        response= executeWithRetry(httpHost,request,httpContext);
			currentRequest=null;
	    } catch (Exception e2) {
	    	httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
			currentRequest=null;
	        if (e2.getMessage()!=null && e2.getMessage().length()>0)
	        	logAndWait(e2.getMessage());
	        return 1;
	    }
	    httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
   	    StatusLine statusLine=response.getStatusLine();
   	    HttpEntity httpEntity=response.getEntity();
	    if(httpEntity!=null)
	        consumeQuietly(httpEntity);
   	    if(statusLine!=null)
   	    {
   	    	int statusCode=statusLine.getStatusCode();

   	    	// redirect to a folder without trailing slash
   	    	if(!srcName.endsWith("/")&&(HttpStatus.SC_BAD_REQUEST==statusCode||
   	    			((HttpStatus.SC_MOVED_PERMANENTLY==statusCode||HttpStatus.SC_MOVED_TEMPORARILY==statusCode)
   	    					&& !srcName.endsWith("/") && response.getFirstHeader("Location").toString().endsWith("/"))))
   	    	{
		    	// Handles a 400, or a redirect whose Location ends in "/", for a source without a
		    	// slash: it retries once with both names slashed and sets copyTrailingSlash if
		    	// that works. The slashed names cannot enter this branch again.
		    	int fileStatus=copyFile(Utilities.addTrailingSlash(srcName),Utilities.addTrailingSlash(dstName),move,overWrite,dstConnection);
		    	if(fileStatus==0)
		    		copyTrailingSlash=true;
		    	return fileStatus;
   	    	}
   	    	if(statusCode>=200&&statusCode<300)
   	    	{
   	    		return 0;
   	    	}
    		if(!overWrite && statusCode==HttpStatus.SC_PRECONDITION_FAILED)
        		return -1;
   	    }
    	return 1;
    }

	/**
	 * Opens a GET body for the caller and returns a StreamData with stream, size, lastModified and
	 * chunked, or null on any failure. A request with startAt above 0 must get 206, otherwise the
	 * request is aborted. The caller owns the returned stream.
	 */
	@Override
	public DavConnection.StreamData openReadStream(String filename,long startAt,long endAt) {
    	if(!ensureConnected())
    		return null;
    	
    	String url=encodePath(filename);
    	if(url==null)
    		return null;
    	
	    HttpCustomMethod httpGet = new HttpCustomMethod(url);
	    httpGet.setMethod("GET");

        // An endAt below startAt gives an open range: startAt 100 and endAt 50 send "bytes=100-".
        if(startAt>0)
            httpGet.addHeader("Range", "bytes=" + startAt + "-" + (endAt>=startAt?endAt:""));	    
	    httpGet.addHeader("Content-Length","0");
	    
	    HttpResponse response;
	    try {
	    	currentRequest=httpGet;
	        response= executeWithRetry(httpHost,httpGet,httpContext);
	        currentRequest=null;
	    } catch (Exception e) {
	        currentRequest=null;
	        if (e.getMessage()!=null && e.getMessage().length()>0)
	            logAndWait(e.getMessage());
	        return null;
	    }
   	    StatusLine statusLine=response.getStatusLine();
   	    if(statusLine!=null)
   	    {
   	    	int code=statusLine.getStatusCode();

   	    	if(startAt>0 && code!=HttpStatus.SC_PARTIAL_CONTENT)
   	    	{
   	    		Log.d("DAV","Range field not supported by server!");
   	    		httpGet.abort();
   	    	    return null;
   	    	}
   	    	if(code<200||code>=300)
   	    	{
   	    		consumeQuietly(response.getEntity());
   	    		return null;
   	    	}
   	    }

   	    // If the response has no entity, the object is returned with chunked false and no stream
   	    // set.
   	    StreamData returnData = new StreamData();
   		returnData.chunked=false;

   		HttpEntity entity=response.getEntity();
   	    if(entity!=null)
   	    {
   	    	// Any exception while reading headers, such as a non-numeric Content-Length, skips the
   	    	// remaining header fields, but the stream is still opened below.
   	    	try {
   	    		Header h=response.getFirstHeader("Content-Length");  		
   	    		if(h!=null)
   	    			returnData.size = Long.parseLong(h.getValue());
   	    		else
   	    		{
   	    			returnData.size=-1;
   	    	    	// Without Content-Length, size comes from Content-Range: "bytes 100-199/1000"
   	    	    	// gives start 100 and end 199, so size is 100. Text from index 6 on is read as
   	    	    	// the start, which skips the "bytes " prefix.
   	    	    	h=response.getFirstHeader("Content-Range");
   	    	    	if(h!=null)
   	    	    	{
   	    	    		String cr=h.getValue();
   	    	    		int pos1=cr.indexOf('-');
   	    	    		int pos2=cr.indexOf('/');
   	    	    		if(pos1>=0&&pos2>=pos1)
   	    	    		{
   	    	    			String startText=cr.substring(6,pos1);
   	    	    			String endText=cr.substring(pos1+1,pos2);
   	    	    			try {
   	    	    				long start=Long.parseLong(startText);
   	    	    				returnData.size=Long.parseLong(endText)-start+1;
   	    	    			} catch (Exception e) {
   	    	    			}
   	    	    		}
   	    	    	}
   	    		}
                Header lastModified=response.getFirstHeader("Last-Modified");
   	    		returnData.lastModified=lastModified==null?"":lastModified.getValue();
   	    		
   	    		Header transferEncoding = response.getFirstHeader("Transfer-Encoding");
   	    		returnData.chunked=transferEncoding==null?false:transferEncoding.getValue().toLowerCase().equals("chunked");
   	    	} catch (Exception e) {
   	    	}
   	    	try {
   	    		returnData.stream=entity.getContent();
			} catch (Exception e) {
    	        return null;
			}
   	    }
    	return returnData;  
	}
	/**
	 * Uploads a file or content URI with PUT. Returns 6 when not connected, 3 when the source is
	 * unreadable, 4 for a failed size query, path encoding, request or a non-2xx status, and 0 on
	 * 2xx. When fileName is null, the caller's fileSize is kept and no modification time is sent.
	 */
	@Override
    public int uploadFile(String fileName, IRemoteCopyCallback iRemoteCopyCallback, String path, boolean overWrite,boolean resume,long fileSize) {
		if(!ensureConnected())
			return 6;
    	
    	long modTime = -1;
    	
    	if(fileName!=null)
        {
    		if(fileName.startsWith("content:")) {
    			MediaFileFunctions.SizeTime info=MediaFileFunctions.getSizeTime(context, fileName);
    			long targetSize=-1;
    			if(info!=null)
    			{
    				targetSize=info.size;
    				// For a content URI, size and time come from the media query, and a negative
    				// size returns 3.
    				modTime=info.time/1000;
    			}
    			if(targetSize<0) {
    		        return 3;
    	    	} 
    			fileSize=targetSize;
    		}
    		else
    		{
    			try {
    				File file=new File(fileName);
    				if(file.isFile()&&file.canRead())
    				{
    	    			fileSize=file.length();
    	    			// File.lastModified is in milliseconds; dividing by 1000 gives the seconds
    	    			// sent in X-OC-MTIME.
    	    			modTime = file.lastModified()/1000;
    				}
    				else
    			        return 3;

    			} catch(Exception e)
    			{
    		        return 3;
    			}
        	}
    	}    	

 	    long curSize=0;
	    // A resume first asks the server for the current remote size by HEAD. A failed query or a
	    // missing length gives -1 and returns 4; a remote size of 0 uploads the whole file without
	    // Content-Range.
	    if(resume)
	    {
	    	curSize=getFileSize(path);
	    	if(curSize<0)
	            return 4;
	    }
	    
    	String url=encodePath(path);
    	if(url==null)
	        return 4;

    	HttpPut httpPut = new HttpPut(url);
	    String mimeType=Utilities.getMimeType(path);
	    if(mimeType==null||mimeType.length()==0)
	    	mimeType="application/octet-stream";
	    httpPut.addHeader("Content-type",mimeType);

		if(curSize>0)
	    	httpPut.addHeader("Content-Range",fileSize>=0?"bytes "+curSize+"-"+(fileSize-1)+"/"+fileSize:"bytes "+curSize+"-/*");
			
	    if(modTime>0)
	    	httpPut.addHeader("X-OC-MTIME", ""+modTime);

	    AbstractHttpEntity entity=null;
	     
	    entity = new FileEntityWithProgress(context,fileName,iRemoteCopyCallback,mimeType,pluginFunctions,curSize,fileSize);

	    // The entity is sent with a fixed length instead of chunked transfer coding.
	    entity.setChunked(false);
	     
	    httpPut.setEntity(entity);
	     
	    HttpResponse response = null;
	    StatusLine statusLine=null;

	    boolean retry;
	    // The loop repeats at most once: a 417 sets expectContinueDisabled, and since the check
	    // below requires that flag to be false, the second reply ends the loop.
	    do {
	    	retry=false;
	         try {
	             currentRequest=httpPut;
	             // Cookies are set with setHeader, so a re-sent request carries a single Cookie
	             // header.
	             addCookieHeaders(httpPut);
	             if(this.basicAuthEnabled)
				 {
					 httpPut.addHeader("Authorization", "Basic "+Utilities.encodeBase64(settings.userName+":"+settings.password,Utilities.getCharsetFlag(-1)));
				 }
	             if(this.expectContinueDisabled)
	            	 httpPut.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	             response= executeWithRetry(httpHost,httpPut,httpContext);
	             currentRequest=null;
	         } catch (Exception e2) {
	             currentRequest=null;
	             if (e2.getMessage()!=null && e2.getMessage().length()>0)
	                 logAndWait(e2.getMessage());
	             return 4;
	         }
	    	 if(response!=null)
	    		 statusLine=response.getStatusLine();

	    	 if(!this.expectContinueDisabled && statusLine!=null && statusLine.getStatusCode()==HttpStatus.SC_EXPECTATION_FAILED)
	    	 {
	    		    retry=true;
	    		    this.expectContinueDisabled = true;
	    	 }

	    } while(retry);
	     
	    HttpEntity httpEntity=response.getEntity();
	     

	    // Created 201 or overwritten 204
	    int code=statusLine!=null?statusLine.getStatusCode():0;
	    // 201 Created and 204 No Content both count as success.
	    if(statusLine!=null&&code>=200&&code<300)
	    {
            consumeQuietly(httpEntity);
	         return 0;
	    }
     
		if(statusLine!=null)
		{
	         logAndWait("Upload error:"+statusLine.toString());
	         consumeQuietly(httpEntity);
		}
	     return 4;

	}
	
	/**
	 * The argument is not read. It sets wifiReady, which the download and listing loops poll to
	 * stop, and aborts the request in flight, if any, so that a blocked call returns.
	 */
	@Override
	public void setAutoReconnect(boolean autoReconnect)
	{
		wifiReady=true;
	    try {
	        if(currentRequest!=null)
	            currentRequest.abort();
        } catch (Exception e) {
        }
	}

	/**
	 * Lists a folder with a depth-1 PROPFIND (GET in testMode) and streams the reply into the
	 * native XML parser before reading entries with davReaddir. When the list is large, it is
	 * split into pages, each ending with an item named "\t"; all pages go into files and the first
	 * page is returned. Otherwise only the single list is returned and files is left untouched.
	 */
	@Override
	public List listDirectory(String fileName, ArrayList files) 
    {
    	if(!ensureConnected())
    		return null;
		// The first attempt uses the path as given and a non-2xx reply switches to the normalized
		// path; once firstPageRequest is false, the normalized path is used at once.
		boolean firstRequest = firstPageRequest;
		HttpResponse response=null;

		// Clears any earlier abort so that only one during this listing stops it.
		wifiReady=false;
		
		String filePath = fileName;
		for(;;)
		{
			if(!firstRequest)
				filePath=Utilities.normalizePath(filePath);
			
	    	String url=encodePath(filePath);
	    	if(url==null)
	    		return null;
	    		
		    HttpCustomMethod method = new HttpCustomMethod(url);
	    	if(testMode)
	    		method.setMethod("GET");
	    	else
	    		method.setMethod("PROPFIND");
		    method.addHeader("Depth","1");
		    method.addHeader("Content-type","text/xml; charset=\"utf-8\"");
		    method.addHeader("Content-Length","0");
	
		    try {
		        currentRequest=method;
		        addCookieHeaders(method);
		        if(this.basicAuthEnabled)
				{
					method.addHeader("Authorization", "Basic "+Utilities.encodeBase64(settings.userName+":"+settings.password,Utilities.getCharsetFlag(-1)));
				}
		        
				response= executeWithRetry(httpHost,method,httpContext);
				if(firstRequest)
				{
		   	    	StatusLine statusLine=response.getStatusLine();
		   	        if(statusLine!=null)
		   	        {
		   	        	int code=statusLine.getStatusCode();
		   	        	if(code<200||code>=300)
		   	        	{
		   	        		// retry once with the normalized path unless aborted
							firstRequest=false;
							// After an abort the loop ends with the error response, which the
							// status check after the loop reports and returns null.
							if(!wifiReady)
								continue;
							break;
		   	        	}
		   	        }
				}
	            
	            // Once an exchange has succeeded, a Basic scheme in the context sets
	            // basicAuthEnabled, so later PROPFIND and PUT requests send credentials
	            // preemptively.
	            AuthState authState = (AuthState)httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
	            if(authState!=null)
	            {
		            AuthScheme authScheme=authState.getAuthScheme();
	    	   		if(!this.basicAuthEnabled && authScheme!=null)
	    			{
		            	this.basicAuthEnabled = authState.getAuthScheme().toString().contains("Basic");
	    			}
	            }
	           	currentRequest=null;
            	break;
		    } catch (Exception e) {
	            currentRequest=null;
	            String message=e.getMessage();
	            if(message==null)
	            {
	            	message="";
	            }
	            // For an unknown host the localized invalid-address text is put in front of the
	            // message.
	            if(e instanceof UnknownHostException)
	            	message=context.getString(R.string.invalidAddress)+"\n"+message;
	            if (message.length()>0)
	            {
	            	String exceptionMessage=e.getMessage();
	            	if(exceptionMessage!=null && exceptionMessage.length()>0 && !message.equals(exceptionMessage))
	            		message=message+"\n"+exceptionMessage;
	            	logAndWait(message);
	            }
	            return null;
	        }
		}
		 
		boolean unicode=false;
		boolean encodingSet=false;
   	    StatusLine statusLine=response.getStatusLine();
   	    if(statusLine!=null)
   	    {
   	    	int code=statusLine.getStatusCode();
   	    	if(code<200||code>=300)
   	    	{
   	    		logAndWait(statusLine.getReasonPhrase());
   	    		HttpEntity httpEntity=response.getEntity();
   	    		if(httpEntity!=null)
	    	        consumeQuietly(httpEntity);

   	    		return null;
   	    	}

   	    	// A charset in Content-Type marks the encoding as set; only "utf-8" makes the names
   	    	// count as Unicode.
   	    	Header h=response.getFirstHeader("content-type");
   	    	if(h!=null)
   	    	{
   				String s=h.getValue();
   				if(s!=null && s.toLowerCase().contains("charset"))
   				{
   					encodingSet=true;
   					unicode=s.toLowerCase().contains("utf-8");
   				}
   	    	}

   	    }


	    HttpEntity entity=response.getEntity();
	     
	    long nativeObj=0;
	     
	    if(entity!=null)
	    {
	    	// The parser exists only when there is a body; a zero nativeObj makes the method
	    	// return null below.
	    	nativeObj=nativeLib.createXmlParser();
	    	InputStream inputStream;
			try {
				inputStream=entity.getContent();
			} catch (Exception e1) {
	            nativeLib.xmlAbortParsing(nativeObj);
				return null;
			}
			int readcount, totalread=0;
			byte[] buf=new byte[bufferSize];
			int logAt=100000;
			String firstBytes="";
			boolean isFirstBlock=true;
			boolean firstBlockLogged=false;
			while(true)
			{
			    try { 
			        readcount=inputStream.read(buf);
			    } catch (Exception e) {
			        break;
			    }
			    if(readcount==-1)
			    {
			        break;
			    }

			    // skip anything before the start of the XML document
			    if(isFirstBlock && readcount>0)
			    {
			    	// Bytes before the first '<' are dropped, for example three leading bytes
			    	// ahead of the XML start. If a block has no '<' at all it becomes empty, and
			    	// isFirstBlock stays true, so the next block is scanned as well.
			    	int skip=0;
			    	while(skip<readcount && buf[skip]!='<')
				    	skip++;
			    	if(skip>0)
			    	{
			    		readcount=readcount-skip;
			    		System.arraycopy(buf,skip,buf,0,readcount);
			    	}
			    }
			    
			    if(readcount>0)
			    {
			        totalread=totalread+readcount;
			        // Logs progress about every 100000 bytes received.
			        if(totalread>logAt)
			        {
			        	logAt=totalread+100000;
			        	try {
				        	try { 
				                log(Log.DEBUG,"GET: "+totalread+"b"); 
				            } catch (Throwable e) { }
			        	} catch (Exception e) {
					        break;
			        	}
			        }
			        
			        try {
				        // Collects the start of the body until it exceeds 1024 characters, for
				        // encoding detection after the loop; testMode also shows it in dialog 8.
				        if(!firstBlockLogged)
				        {
				        	try { 
				        		firstBytes=firstBytes+EncodingUtils.getString(buf,0,readcount,"UTF-8"); 
				        	} catch (Throwable e) { }
							
				        	if(firstBytes.length()>1024)
				        	{
				        		if(testMode)
				        			pluginFunctions.dialogCallback.requestDialog(8,"WebDAV: Received",firstBytes);
			        			firstBlockLogged=true;
				        	}
				        }

				        // A block the parser accepts continues the loop. A parse error, or an
				        // abort through wifiReady, cancels the parser, closes the body, waits one
				        // second and returns null.
				        if(!wifiReady && nativeLib.xmlParseBlock(nativeObj,buf,readcount)==0)
				        {
				        	isFirstBlock=false;
				        	continue;
				        }
				    	log(Log.ERROR, wifiReady?"Aborted":"xml parse error");
				    	nativeLib.xmlAbortParsing(nativeObj);
			        } catch (Exception e) {
				        break;
			        }
					try {
						inputStream.close();
						entity.consumeContent();
					} catch (Exception e) {
					}
					try {
						Thread.sleep(1000);
		            } catch (Exception e) {
		            }
					return null;
		        } 
			}
			// When the header did not already select UTF-8, detectXmlEncoding decides from the
			// first bytes. Result 1 always selects Unicode, while result 2 does so only when no
			// charset was declared.
			if(!unicode) {
				int enc=detectXmlEncoding(firstBytes);
                if(enc==1 || (!encodingSet && enc==2))
                   unicode=true;
			}
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
		        entity.consumeContent();
			} catch (Exception e) {
			}
	    }

	    if(nativeObj!=0)
	    {
	    	int depth=pathDepth(filePath);
	    	Log.d("DAV","davCreateMultistatusFromStorage");
	    	// Passes the path depth to the native builder along with the encoding decision.
	    	long nativeMultiStatus=nativeLib.davCreateMultistatusFromStorage(nativeObj, unicode, false, depth);
	    	if(nativeMultiStatus!=0)
	    	{
	    	 Log.d("DAV","davReaddir");
	    	 ArrayList<PluginItem> folder=new ArrayList<PluginItem>(16);
		     int listSize=0;
		     int reportCount=0; 
		     int filesInDir=0;
		     while(true)
		     {
		    	// A null result marks the end of the entries.
		    	byte[] tmp=nativeLib.davReaddir(nativeMultiStatus);

		    	if(tmp==null)	// eof of directory
		    		break;

	    		PluginItem dirItem=new PluginItem();

		    	// When the low bit of nativeLib.flags is set, names are already plain UTF-8.
		    	// Otherwise they are URL-decoded in charsetName, and in the Unicode case they are
		    	// first decoded from UTF-8 and re-encoded to charsetName.
		    	if(0!=(nativeLib.flags&1))
		    		dirItem.name=EncodingUtils.getString(tmp,"UTF-8");
		    	else if(!unicode) {
		    		tmp=urlDecode(tmp);
		    		dirItem.name = EncodingUtils.getString(tmp, charsetName);
				}
		    	else {
				    dirItem.name = EncodingUtils.getString(tmp, "UTF-8");
                    tmp = EncodingUtils.getBytes(dirItem.name, charsetName);
                    tmp = urlDecode(tmp);
                    dirItem.name = EncodingUtils.getString(tmp, charsetName);
				}

		    	nativeLib.fillItem(dirItem);

	   			folder.add(dirItem);
		    	// Size estimate per item: itemParcelSize plus two bytes per name character, so a
		    	// 10-character name adds itemParcelSize plus 20.
		    	listSize=listSize+itemParcelSize+dirItem.name.length()*2;
	   			filesInDir++;
	   			reportCount++;
	   			if(reportCount>=1000)
	   			{
	   				log(Log.DEBUG,filesInDir+" files");
	   				reportCount=0;
	   			}

		    	// When the estimate reaches 950000, the page is closed with a "\t" item, added to
		    	// files, and a new page begins.
		    	if(listSize>=950000)
		   		{
		   			PluginItem finalDir = new PluginItem();
		   			
		   			finalDir.name="\t";
		   			folder.add(finalDir);

		   			files.add(folder);
		   			listSize=0;
		   			folder=new ArrayList<PluginItem>(16);
		   		}
		     }

		     // Only a listing that succeeded on the normalized path and produced entries stops
		     // later calls from trying the raw path first.
		     if(!firstRequest && folder.size()>0)
		    	 firstPageRequest=false;
		     // When pages were split off, the last partial page is appended as well and the first
		     // page is returned.
		     if(files.size()>0)
		     {
		    	 files.add(folder);
		    	 return (List)files.get(0);
		     }
		     return folder;
	    	} else
	    	 return null;
	     }
	     else
	    	 return null;
	}		
	
	/**
	 * Opens a GET body from a byte position for writeChunk and closeReadStream. Returns 0 on
	 * success, 2 when the path cannot be encoded, 1 when the request fails, 6 when a position
	 * above 0 gets no 206, and 3 for other failures. inputStream is cleared before the body is
	 * opened, so after any failure writeChunk returns 3.
	 */
	@Override
	public int seekFile(String remoteName, long position) {
    	if(!ensureConnected())
    		return 3;
    	
    	String url=encodePath(remoteName);
    	if(url==null)
    		return 2;
    	
	    HttpCustomMethod httpGet = new HttpCustomMethod(url);
	    httpGet.setMethod("GET");

	    if(position>0)
       	    httpGet.addHeader("Range", "bytes=" + position + "-");	    

	    httpGet.addHeader("Content-Length","0");

	    HttpResponse response;
	    try {
	    	currentRequest=httpGet;
	        response= executeWithRetry(httpHost,httpGet,httpContext);
	        currentRequest=null;
	    } catch (Exception e) {
	        currentRequest=null;
	        if (e.getMessage()!=null && e.getMessage().length()>0)
	            logAndWait(e.getMessage());
	        return 1;
	    }
   	    StatusLine statusLine=response.getStatusLine();
   	    if(statusLine!=null)
   	    {
   	    	int code=statusLine.getStatusCode();

   	    	if(position>0 && code!=HttpStatus.SC_PARTIAL_CONTENT)
   	    	{
   	    		httpGet.abort();
   	    		return 6;
   	    	}
   	    	if(code<200||code>=300)
   	    	{
   	    		consumeQuietly(response.getEntity());
   	    		return 3;
   	    	}
   	    }

   	    inputStream = null;
   		HttpEntity entity=response.getEntity();
   	    if(entity!=null)
   	    {
   	    	try {
   	    		inputStream=entity.getContent();
   	    		if(inputStream==null)
   	    	        return 3;
			} catch (Exception e) {
    	        return 3;
			}

   	    	// currentMethod is set only on success, so closeReadStream can abort this GET.
   	    	currentMethod=httpGet;
   	    	return 0;
   	    }
    	return 3;
	}

	/**
	 * Fills buffer from the stream opened by seekFile with up to bufferSize bytes. It returns
	 * bufferSize when the buffer is full and the number of bytes read when the stream ends
	 * earlier. It returns -1 when nothing was read and the stream ended or failed, and 3 when no
	 * stream is open.
	 */
	@Override
	public int writeChunk(byte[] buffer, int bufferSize) 
	{
		if(inputStream==null)
 	        return 3;
		
		int sofar=0;
		while(true)
		{
			int readSize;
			// A read exception is treated as end of stream, so bytes already read are still
			// returned.
			try{readSize=inputStream.read(buffer,sofar,bufferSize-sofar);}catch(Throwable t){readSize=-1;}
			if(readSize<=0)
				return readSize<0 && sofar==0?-1:sofar;
			sofar=sofar+readSize;
			if(sofar==bufferSize)
				break;
		}
	
		return bufferSize;
	}
}
