package com.welrelor.util;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Makes the socket factories of the SSL listeners from a Java key store.
 */
public class SslSocketFactories {

	/**
	 * The key store is read (and closed) here; its password also unlocks the key.
	 */
	public static ServerSocketFactory createServerSocketFactory(InputStream keyStore, String password)
			throws Exception {
		char[] pass = password.toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			ks.load(keyStore, pass);
		} finally {
			keyStore.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}
}
