/*
 * OkHttp Authenticator that answers NTLM challenges by driving httpclient's NTLMScheme. For each
 * response it picks the NTLM challenge header and decides, from that header and from the one
 * already sent, whether to go on. It then returns a copy of the request carrying the next NTLM
 * message. Server and proxy use differ only in header names. setPassword replaces the password for
 * later rounds.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * NTLM log-in for OkHttp (server, or proxy with isProxy). A bare "NTLM" challenge is answered with
 * a type 1 message, "NTLM token" (the server's type 2) with a type 3 message. A bare challenge to a
 * request that already carried NTLM means the log-in failed: null stops OkHttp.
 */
public class NTLMAuthenticator implements Authenticator {
	private final String user;
	private final String domain;
	private final boolean isProxy;
	private String password;

	public NTLMAuthenticator(String user, String password, String domain, boolean isProxy) {
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.isProxy = isProxy;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		String challengeHeader = isProxy ? "Proxy-Authenticate" : "WWW-Authenticate";
		String authHeader = isProxy ? "Proxy-Authorization" : "Authorization";
		String challenge = null;
		for (String h : response.headers(challengeHeader))
			if (h.regionMatches(true, 0, "NTLM", 0, 4) && (h.length() == 4 || h.charAt(4) == ' ')) {
				challenge = h.trim();
				break;
			}
		if (challenge == null)
			return null;
		String sent = response.request().header(authHeader);
		// After trimming, a length over 4 means a token follows "NTLM ".
		boolean hasToken = challenge.length() > 4;
		if (!hasToken && sent != null && sent.regionMatches(true, 0, "NTLM", 0, 4))
			return null;
		try {
			// The scheme is led through its states: type 1 first, then type 3 from the server's token.
			NTLMScheme scheme = new NTLMScheme();
			// "android" is sent as the workstation name.
			NTCredentials credentials = new NTCredentials(user, password, "android", domain);
			BasicHttpRequest request = new BasicHttpRequest(response.request().method(), response.request().url().toString());
			scheme.processChallenge(new BasicHeader(challengeHeader, "NTLM"));
			String value = scheme.authenticate(credentials, request).getValue();
			if (hasToken) {
				scheme.processChallenge(new BasicHeader(challengeHeader, challenge));
				value = scheme.authenticate(credentials, request).getValue();
			}
			return response.request().newBuilder().header(authHeader, value).build();
		} catch (Exception e) {
			// Failures become IOException, so OkHttp reports them as a failed call.
			throw new IOException("NTLM: " + e.getMessage(), e);
		}
	}
}
