/*
 * Apache HttpClient request whose verb is a public mutable field defaulting to PROPFIND, so any
 * WebDAV or custom method name can be sent by calling setMethod before the request runs.
 */
package com.android.tcplugins.FileSystem;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpCustomMethod extends HttpRequestBase {

    public HttpCustomMethod() {
        super();
    }

    public HttpCustomMethod(final String uri) throws IllegalArgumentException {
        super();
        setURI(URI.create(uri));
	// Only this String constructor sets a User-Agent header. URI.create throws
	// IllegalArgumentException on a malformed string.
	setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.0; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
        
    }


	public HttpCustomMethod(URI uri) throws IllegalArgumentException {
		super();
		setURI(uri);
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public String method = "PROPFIND";
}
