/*
 * Factory that httpclient calls whenever it needs a cookie spec. Every call returns a new
 * DavCookieSpec bound to the one connection given at construction.
 */
package com.android.tcplugins.FileSystem;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.params.HttpParams;

/** Gives the "lenient" cookie policy of the Apache connection: DavCookieSpec. */
class LenientCookieSpecFactory implements CookieSpecFactory
{
    final ApacheDavConnection connection;

    LenientCookieSpecFactory(ApacheDavConnection connection)
    {
        this.connection = connection;
    }

    public CookieSpec newInstance(HttpParams params)
    {
        return new DavCookieSpec(connection);
    }
}
