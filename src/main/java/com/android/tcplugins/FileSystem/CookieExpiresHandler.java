/*
 * Handles a cookie's expires attribute for DavCookieSpec. An empty value clears the expiry date,
 * and other values are parsed with the date patterns given to the constructor.
 */
package com.android.tcplugins.FileSystem;

import android.text.TextUtils;

import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;

class CookieExpiresHandler extends BasicExpiresHandler
{
    final DavCookieSpec spec;
    final ApacheDavConnection connection;
    
    CookieExpiresHandler(DavCookieSpec spec, String[] dates, ApacheDavConnection connection)
    {
        super(dates);
        this.spec=spec;
        this.connection = connection;
    }
    
    @Override
    public void parse(SetCookie cookie, String value) throws MalformedCookieException
    {
        // TextUtils.isEmpty is true for null and for "". In both cases the base parser is never
        // called.
        if(TextUtils.isEmpty(value))
        {
            // A null expiry date makes the cookie a session cookie rather than one that can be
            // persisted.
            cookie.setExpiryDate(null);
        }
        else
        {
            // Throws MalformedCookieException when the value matches none of the patterns passed
            // to super.
            super.parse(cookie, value);
        }
    }
    
}
