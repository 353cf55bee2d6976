/*
 * A browser-compatible cookie spec whose expires handler is CookieExpiresHandler instead of the
 * default one. The handler gets the pattern list below and the connection.
 */
package com.android.tcplugins.FileSystem;

import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.cookie.BrowserCompatSpec;

class DavCookieSpec extends BrowserCompatSpec
{
    final ApacheDavConnection connection;

    /** BrowserCompatSpec's own expiry date patterns (private in httpclient 4.5.14). */
    static final String[] DATE_PATTERNS = {
        DateUtils.PATTERN_RFC1123, DateUtils.PATTERN_RFC1036, DateUtils.PATTERN_ASCTIME,
        "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH-mm-ss z", "EEE, dd MMM yy HH:mm:ss z",
        "EEE dd-MMM-yyyy HH:mm:ss z", "EEE dd MMM yyyy HH:mm:ss z", "EEE dd-MMM-yyyy HH-mm-ss z",
        "EEE dd-MMM-yy HH:mm:ss z", "EEE dd MMM yy HH:mm:ss z", "EEE,dd-MMM-yy HH:mm:ss z",
        "EEE,dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MM-yyyy HH:mm:ss z" };

    public DavCookieSpec(ApacheDavConnection connection)
    {
        super();
        this.connection=connection;
        // Registering under "expires" after super() replaces the handler that BrowserCompatSpec
        // installed for that attribute.
        this.registerAttribHandler("expires", new CookieExpiresHandler(this, DATE_PATTERNS, connection));
    }
}
