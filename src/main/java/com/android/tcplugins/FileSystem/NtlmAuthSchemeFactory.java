/*
 * Factory that httpclient calls for each authentication. It returns a new NTLMScheme every time,
 * so handshake state is never shared between requests.
 */
package com.android.tcplugins.FileSystem;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/** Creates httpclient's NTLM scheme for the Apache connection. */
class NtlmAuthSchemeFactory implements AuthSchemeFactory
{
    final ApacheDavConnection connection;

    NtlmAuthSchemeFactory(ApacheDavConnection connection)
    {
        this.connection = connection;
    }

    public AuthScheme newInstance(HttpParams params)
    {
        return new NTLMScheme();
    }
}
