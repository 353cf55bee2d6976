package com.android.tcplugins.FileSystem;

import org.apache.http.impl.cookie.BrowserCompatSpec;

class DavCookieSpec extends BrowserCompatSpec
{
    final ApacheDavConnection connection;

    public DavCookieSpec(ApacheDavConnection connection)
    {
        super();
        this.connection=connection;
        // Replaces the default "expires" handler so that an empty value does not fail parsing.
        this.registerAttribHandler("expires", new CookieExpiresHandler(this, DATE_PATTERNS, connection));
    }
}
