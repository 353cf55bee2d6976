/*
 * Client-side X509KeyManager that offers a single alias: the first key entry the store enumerates.
 * chooseClientAlias and getClientAliases offer it whatever key type or issuers are asked for, and
 * the chain and private key are then read under that alias. The password given at construction
 * unlocks the key. No server alias is ever offered.
 */
package com.android.tcplugins.FileSystem;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;

/** Offers the first key of the user's PKCS12 store as client certificate, unlocked with password. */
public class MyKeyManager implements X509KeyManager {
	private final KeyStore keyStore;
	private final char[] password;

	public MyKeyManager(KeyStore keyStore, String password) {
		this.keyStore = keyStore;
		// password must not be null. It is kept as a char array because KeyStore.getKey takes one.
		this.password = password.toCharArray();
	}

	/**
	 * Rescans the store on every call. A store that cannot enumerate, or one that holds only
	 * certificate entries, gives null.
	 */
	private String keyAlias() {
		try {
			for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (keyStore.isKeyEntry(alias))
					return alias;
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return keyAlias();
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String alias = keyAlias();
		return alias == null ? null : new String[] { alias };
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// For an unknown alias the chain is null. The resulting exception, or a failed cast,
			// ends in null.
			X509Certificate[] result = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
				result[i] = (X509Certificate) chain[i];
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			return (PrivateKey) keyStore.getKey(alias, password);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
