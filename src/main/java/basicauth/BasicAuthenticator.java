/*
 * Adds HTTP Basic credentials to OkHttp requests through the digest library's CachingAuthenticator
 * interface. authenticate reacts to a challenge response and records whether it was a proxy
 * challenge (status 407). authenticateWithState signs a request ahead of any challenge and reuses
 * that recorded flag. Both methods delegate to buildAuthRequest, which chooses the header name
 * from the flag.
 */
package basicauth;

import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Authenticator implementing basic HTTP authentication.
 */
public class BasicAuthenticator implements CachingAuthenticator {

    private final Credentials credentials;
    private final Charset charset;
    /**
     * Written only by authenticate, then read by every later buildAuthRequest call, including
     * calls from authenticateWithState.
     */
    private boolean usingProxy;

    public BasicAuthenticator(Credentials credentials) {
        this(credentials, Charset.forName("ISO-8859-1"));
    }

    public BasicAuthenticator(Credentials credentials, Charset charset) {
        this.credentials = credentials;
        this.charset = charset == null ? Charset.forName("ISO-8859-1") : charset;
    }


    private Request buildAuthRequest(Request request) {
        String headername = usingProxy ? "Proxy-Authorization" : "Authorization";
        String user = credentials.getUserName();
        final String authHeaderValue = request.header(headername);
        // If the header already holds Basic credentials, null is returned, and OkHttp treats null
        // as giving up; after a 401 to a request that was already signed, this ends the retry
        // loop.
        if (authHeaderValue==null || !authHeaderValue.startsWith("Basic")) {
            final String auth = okhttp3.Credentials.basic(user, credentials.getPassword(), charset);
            return request.newBuilder().header(headername, auth).build();
        }
        return null;
    }

    @Override
    public Request authenticateWithState(Route route, Request request) throws IOException {
        return buildAuthRequest(request);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        final Request request = response.request();
        usingProxy = response.code() == HttpURLConnection.HTTP_PROXY_AUTH;
        return buildAuthRequest(request);
    }
}
