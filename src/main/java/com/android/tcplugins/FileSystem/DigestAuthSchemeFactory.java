/*
 * Serves as the Apache client's Digest scheme factory; every scheme it creates replaces
 * connection.digestScheme, so the connection always holds the newest one.
 */
package com.android.tcplugins.FileSystem;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/** Creates the Digest scheme and hands it to the connection, which then signs later requests up front. */
class DigestAuthSchemeFactory implements AuthSchemeFactory
{
    final ApacheDavConnection connection;

    DigestAuthSchemeFactory(ApacheDavConnection connection)
    {
        this.connection = connection;
    }

    public AuthScheme newInstance(HttpParams params)
    {
        MyDigestScheme scheme = new MyDigestScheme();
        connection.digestScheme = scheme;
        return scheme;
    }
}
