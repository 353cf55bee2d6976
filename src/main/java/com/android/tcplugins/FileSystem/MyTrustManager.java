/*
 * Decides server trust in three steps: an exact fingerprint match with the saved certificate, then
 * the platform's default trust managers, then a yes/no question to the user. A yes stores the
 * fingerprint in certificate, which hostMatches later compares against, so the same certificate
 * also passes the name check. fingerprint builds the colon-separated SHA-256 form used in both
 * places.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate that is the one saved with the connection or that the platform
 * trusts. Any other is shown to the user through the host (dialog 9, yes/no; null = no); once
 * accepted it is kept in certificate (the SHA-256 fingerprint of the server's own certificate),
 * which the connection then saves with its settings. Both clients use checkServerTrusted.
 */
public class MyTrustManager implements X509TrustManager {
	/**
	 * functions and host must be set before a handshake reaches the dialog step.
	 */
	PluginFunctions functions;
	/** fingerprint of the accepted certificate, "" for none */
	String certificate = "";
	/** server name shown in the dialog */
	String host;
	Context context;

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only the leaf certificate is fingerprinted. The rest of the chain plays no part in the
		// saved match.
		String fingerprint = fingerprint(chain[0]);
		if (fingerprint.equals(certificate))
			return;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// Only the first X509 trust manager is asked. If it throws, control falls through to
			// the dialog instead of failing.
			for (TrustManager tm : factory.getTrustManagers())
				if (tm instanceof X509TrustManager) {
					((X509TrustManager) tm).checkServerTrusted(chain, authType);
					return;
				}
		} catch (Exception e) {
			// not trusted by the platform: the user decides
		}
		X509Certificate cert = chain[0];
		String answer = null;
		try {
			// Any non-null answer counts as acceptance. A failing callback leaves answer null, and
			// the certificate is refused.
			answer = functions.dialogCallback.requestDialog(9, host,
					"Unknown server certificate:\n" + cert.getSubjectX500Principal().getName()
					+ "\nIssued by: " + cert.getIssuerX500Principal().getName()
					+ "\nValid until: " + cert.getNotAfter()
					+ "\nSHA-256: " + fingerprint + "\n\nAccept it?");
		} catch (Exception e) {
		}
		if (answer == null)
			throw new CertificateException("Server certificate not accepted: " + cert.getSubjectX500Principal().getName());
		// This changes memory only. A later handshake with the same certificate returns at the
		// first check.
		certificate = fingerprint;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not checked here");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * Host name check of both clients: the certificate saved with the connection or accepted by
	 * the user (fingerprint accepted) passes as it is; any other must name the host.
	 */
	static boolean hostMatches(String host, SSLSession session, String accepted, HostnameVerifier names) {
		// Any failure reading the peer certificate falls back to the name check.
		try {
			if (fingerprint((X509Certificate) session.getPeerCertificates()[0]).equals(accepted))
				return true;
		} catch (Exception e) {
		}
		return names.verify(host, session);
	}

	static String fingerprint(X509Certificate cert) throws CertificateException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(sb.length() > 0 ? ":" : "").append(DavConnection.byteToHex(b));
			return sb.toString();
		} catch (Exception e) {
			// Wrapping keeps the checked exception type of checkServerTrusted.
			throw new CertificateException(e);
		}
	}
}
