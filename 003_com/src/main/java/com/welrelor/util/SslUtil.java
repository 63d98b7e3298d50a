/*
 * Builds SSL socket factories for servers and clients. Each of the two create methods loads a key
 * store from a stream with a passphrase and initialises an SSLContext with its key managers. If
 * any step throws, the method prints the error message and falls back to the platform default
 * factory. getTrustAllSocketFactory builds one client factory on first use and caches it in a
 * shared static field. restrictCipherSuites narrows a server socket's enabled suites by name.
 */
package com.welrelor.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslUtil
{	
	/**
	 * Stays null until the first getTrustAllSocketFactory call succeeds, and later calls reuse it.
	 */
	private static SSLSocketFactory defaultSocketFactory;
	
	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
	
	/**
	 * Only key managers are given to the context. Trust managers and the random source are passed
	 * as null, so the context uses its defaults for those.
	 */
	public static ServerSocketFactory createServerSocketFactory(
		InputStream keyStoreStream, String keyStorePass)
		throws Exception
	{
		ServerSocketFactory sslFactory = null;
		try
		{
			SSLContext sslc = null;
			// A null password throws here, inside the try, so it also ends in the default factory
			// rather than an exception.
			char passPhrase[] = keyStorePass.toCharArray();
			sslc = SSLContext.getInstance(strings[6]);
			KeyManagerFactory kmf =
				KeyManagerFactory.getInstance(strings[3]);
			KeyStore ks = KeyStore.getInstance(strings[5]);
			ks.load(keyStoreStream, passPhrase);
			kmf.init(ks, passPhrase);
			sslc.init(kmf.getKeyManagers(), null, null);
			sslFactory = sslc.getServerSocketFactory();
		}
		catch (Throwable t)
		{
			// Every Throwable, such as a wrong passphrase or an unknown algorithm name, is reduced
			// to a printed message and the default factory.
			System.out.println(strings[4] + t.getMessage() + strings[7]);
			sslFactory = SSLServerSocketFactory.getDefault();
		}
			return sslFactory;
	}
	
	/**
	 * Client-side counterpart of createServerSocketFactory: it runs the same key store steps but
	 * returns the context's client socket factory.
	 */
	public static SSLSocketFactory createSocketFactory(
		InputStream keyStoreStream, String keyStorePass)
		throws Exception
	{
		SSLSocketFactory sslFactory = null;
		try
		{
			SSLContext sslc = null;
			char passPhrase[] = keyStorePass.toCharArray();
			sslc = SSLContext.getInstance(strings[6]);
			KeyManagerFactory kmf =
				KeyManagerFactory.getInstance(strings[3]);
			KeyStore ks = KeyStore.getInstance(strings[5]);
			ks.load(keyStoreStream, passPhrase);
			kmf.init(ks, passPhrase);
			sslc.init(kmf.getKeyManagers(), null, null);
			sslFactory = sslc.getSocketFactory();
		}
		catch (Throwable t)
		{
			System.out.println(strings[4] + t.getMessage() + strings[7]);
			// The cast is needed because getDefault is declared to return SocketFactory.
			sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		}
		return sslFactory;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one factory. A failure is rethrown
	 * unchecked and leaves the cache null, so the next call tries again.
	 */
	public synchronized static SSLSocketFactory getTrustAllSocketFactory() {
		if (defaultSocketFactory == null) {
	         // Use the platform's default trust managers

        try {
        	SSLContext sc = SSLContext.getInstance(strings[2]);
			// Null key and trust managers make the context use the installed defaults, seeded by a
			// fresh SecureRandom.
			sc.init(null, null, new java.security.SecureRandom());
			defaultSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
		}
		return defaultSocketFactory;
	}

	/**
	 * Keeps only those enabled cipher suites whose names contain
	 * one of the two marker strings.
	 */
	public static void restrictCipherSuites(SSLServerSocket sslsock)
	{
		boolean quiet = AbstractLogger.quiet;
		final String primaryMarker = strings[1];
		final String secondaryMarker = strings[0];

		String[] ciphers = sslsock.getEnabledCipherSuites();
		List final_ciphers = new ArrayList();
		for (int i = 0, len = ciphers.length; i < len; i++)
		{
			String cipher = ciphers[i];

			// Matching is by substring, so a suite is kept when either marker appears anywhere in
			// its name.
			boolean match = ((cipher.indexOf(primaryMarker) != -1)
				|| (cipher.indexOf(secondaryMarker) != -1));

			if (match)
				final_ciphers.add(cipher);
			
			if (quiet)
				break;
		}

		// Replace the enabled suites with the filtered ones
		String[] array = new String[final_ciphers.size()];
		final_ciphers.toArray(array);
		// If no suite matches, the array is empty and the socket is left with no enabled suites.
		sslsock.setEnabledCipherSuites(array);
	}
	
	private static char[] toXorChars(String in)
	{
		char[] ba = in.toCharArray();
		if (ba.length < 2)
			ba[0] ^= 80;
		return ba;
	}

	/**
	 * Each character is XORed with a five-character key used in rotation, and the resulting string
	 * is interned.
	 */
	private static String xorDecode(char[] encoded)
	{
		for (int i = 0, n = encoded.length; i < n; i++)
			encoded[i] ^= "1XHXP".charAt(i % 5);
		return new String(encoded).intern();
	}
}
