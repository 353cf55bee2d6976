/*
 * Builds TLS sockets for the Apache HTTP client from a private SSLContext whose only trust manager
 * is CertificateCheck. Each server check copies the factory's current functions, serverName,
 * serverPath and context into the one MyTrustManager, then copies the certificate it accepted back
 * into serverName. Those fields therefore need their values before a handshake, and serverName
 * then feeds the host name check.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * https sockets of the Apache connection: the client certificate comes from the given key managers,
 * the server certificate is decided by MyTrustManager (the one saved with the connection, one the
 * platform trusts, or one the user accepts through the host). serverName holds the accepted
 * certificate exactly as MyTrustManager.certificate does; serverPath is the server shown to the user.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
	PluginFunctions functions;
	String serverName = "";
	String serverPath;
	Context context;
	/** Host name check: the accepted certificate (serverName) passes, any other must name the host. */
	final X509HostnameVerifier hostnameCheck = new HostnameCheck();

	private final MyTrustManager trustManager = new MyTrustManager();
	private final javax.net.ssl.SSLSocketFactory factory;

	public CustomSSLSocketFactory(KeyManager[] keyManagers) throws Exception {
		// The base class is given no trust store; all sockets come from factory instead.
		super((KeyStore) null);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider pick its default source.
		sslContext.init(keyManagers, new TrustManager[]{new CertificateCheck()}, null);
		factory = sslContext.getSocketFactory();
	}

	/** Without client certificate. */
	public static CustomSSLSocketFactory createDefault() throws Exception {
		return new CustomSSLSocketFactory(null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket; connecting and the handshake are left to the caller.
		return factory.createSocket();
	}

	/** TLS over an open socket (https through a proxy), with the host name check of direct connections. */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		// The handshake runs first so that the session and the peer certificate exist for the
		// verifier; a rejected certificate ends it with an exception before the name is checked.
		sslSocket.startHandshake();
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	/** Hands the server check to MyTrustManager with this factory's fields and keeps what it accepted. */
	private class CertificateCheck implements X509TrustManager {
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The fields are copied on every check, so values set on the factory after
			// construction take effect at the next handshake.
			trustManager.functions = functions;
			trustManager.certificate = serverName;
			trustManager.host = serverPath;
			trustManager.context = context;
			trustManager.checkServerTrusted(chain, authType);
			// Only reached when the check did not throw, so serverName changes only when a
			// certificate is accepted.
			serverName = trustManager.certificate;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustManager.checkClientTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return trustManager.getAcceptedIssuers();
		}
	}

	private class HostnameCheck implements X509HostnameVerifier {
		public boolean verify(String host, SSLSession session) {
			return MyTrustManager.hostMatches(host, session, serverName, BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}

		public void verify(String host, SSLSocket ssl) throws IOException {
			if (!verify(host, ssl.getSession()))
				throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the server certificate");
		}

		/**
		 * These two overloads apply only the browser-compatible rule, without the exception for
		 * the accepted certificate.
		 */
		public void verify(String host, X509Certificate cert) throws SSLException {
			BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
		}

		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
		}
	}
}
