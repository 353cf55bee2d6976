/*
 * HostnameVerifier for OkHttp that optionally logs the TLS session details and then delegates the
 * decision to MyTrustManager.hostMatches. It passes along the fingerprint that the connection's
 * trust manager has accepted and OkHttp's own name verifier.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Host name check of the OkHttp client's https connections. The server certificate itself is
 * checked by MyTrustManager (platform-trusted, saved or accepted by the user); the one saved or
 * accepted passes as it is, any other must name the host, as with the Apache client. In "LOG>"
 * mode the server's name, certificate subject, protocol and cipher go to the host's log.
 */
public class ResponseEventListener implements HostnameVerifier {
	private final OkDavConnection connection;

	public ResponseEventListener(OkDavConnection connection) {
		this.connection = connection;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (connection.logMode)
			try {
				connection.log(Log.DEBUG, "TLS " + hostname + ": " + session.getPeerPrincipal().getName() + ", "
						+ session.getProtocol() + ", " + session.getCipherSuite());
			} catch (Exception e) {
			}
		// certificate is read at each verification, which follows the handshake's trust check, so
		// a certificate the user has just accepted already passes.
		return MyTrustManager.hostMatches(hostname, session, connection.trustManager.certificate, OkHostnameVerifier.INSTANCE);
	}
}
