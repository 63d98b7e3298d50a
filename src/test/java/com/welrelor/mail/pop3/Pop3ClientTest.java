package com.welrelor.mail.pop3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The POP3 client that fetches an external account's mail (DownloadTask's connect with a read
 * timeout), against a scripted server on a free port of 127.0.0.1.
 */
public class Pop3ClientTest {

	/** Answers the greeting and then each command line with the next reply. */
	private static int serve(final String greeting, final String... replies) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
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
}
