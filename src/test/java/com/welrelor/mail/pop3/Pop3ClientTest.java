package com.welrelor.mail.pop3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The POP3 client that fetches an external account's mail (DownloadTask's connect with a read
 * timeout), against a scripted server on a free port of 127.0.0.1.
 */
public class Pop3ClientTest {

	/** Answers the greeting and then each command line with the next reply. */
	private static int serve(final String greeting, final String... replies) throws Exception {
		return serve(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")), greeting, replies);
	}

	/** The same on server, which listens on 127.0.0.1. */
	private static int serve(final ServerSocket server, final String greeting, final String... replies) throws Exception {
		Thread t = new Thread() {
			public void run() {
				try (ServerSocket s = server; Socket c = s.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
					OutputStream out = c.getOutputStream();
					out.write((greeting + "\r\n").getBytes(StandardCharsets.US_ASCII));
					for (String reply : replies) {
						if (in.readLine() == null)
							return;
						out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
				} catch (Exception e) {
					// the client closed the connection
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void logsInAndListsTheMailbox() throws Exception {
		int port = serve("+OK ready", "+OK", "+OK", "+OK 2 320", "+OK\r\n1 a1\r\n2 b2\r\n.", "+OK bye");
		Pop3Client client = new Pop3Client();
		client.connect("127.0.0.1", port, "user", "secret", 5000, false);
		assertEquals(2, client.getMessageCount());
		assertArrayEquals(new String[] { "a1", "b2" }, client.listUids());
		client.quit(true);
	}

	@Test
	public void refusedPasswordFailsTheLogin() throws Exception {
		int port = serve("+OK ready", "+OK", "-ERR invalid password");
		try {
			new Pop3Client().connect("127.0.0.1", port, "user", "wrong", 5000, false);
			fail("login with a refused password");
		} catch (Pop3Exception e) {
			// expected
		}
	}

	/** A server that hangs up in the middle of a message fails the retrieval instead of leaving it waiting. */
	@Test(timeout = 20000)
	public void aConnectionClosedDuringAMessageFailsTheRetrieval() throws Exception {
		int port = serve("+OK ready", "+OK", "+OK", "+OK 1 40", "+OK 40 octets\r\nSubject: cut\r\n\r\nfirst line");
		Pop3Client client = new Pop3Client();
		client.connect("127.0.0.1", port, "user", "secret", 5000, false);
		try {
			client.retrieve(1, new java.io.ByteArrayOutputStream(), false);
			fail("a message cut off by the server was retrieved");
		} catch (java.io.IOException e) {
			// expected
		}
	}

	/**
	 * Over SSL, with the shipped self-signed key pair (issued to localhost) as the server's and
	 * trusted by the client: the login goes through to localhost, and is refused when the server is
	 * named 127.0.0.1, which the certificate does not name.
	 */
	@Test
	public void sslLoginNeedsACertificateForTheHost() throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = Pop3ClientTest.class.getResourceAsStream("/resources/keystore/default.keystore")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext previous = SSLContext.getDefault();
		SSLContext.setDefault(ssl);
		try {
			int port = serve(ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")),
				"+OK ready", "+OK", "+OK", "+OK 0 0", "+OK bye");
			Pop3Client client = new Pop3Client();
			client.connect("localhost", port, "user", "secret", 5000, true);
			assertEquals(0, client.getMessageCount());
			client.quit(true);

			port = serve(ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")),
				"+OK ready", "+OK", "+OK", "+OK 0 0", "+OK bye");
			try {
				new Pop3Client().connect("127.0.0.1", port, "user", "secret", 5000, true);
				fail("login over SSL to a server whose certificate names another host");
			} catch (SSLHandshakeException e) {
				// expected
			}
		} finally {
			SSLContext.setDefault(previous);
		}
	}
}
