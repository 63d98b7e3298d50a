package com.welrelor.mail.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.valnorel.start.ServerStart;
import com.welrelor.freedom.web.MailFolderTest;

/**
 * The embedded SMTP/POP3 server, switched on in the data folder's Mail.cfg on free ports of
 * 127.0.0.1 (plain and SSL, SMTP AUTH on), with mail to other domains forwarded to an SMTP sink of
 * this test: delivery to a local user, POP3 retrieval, refused logins, outgoing mail and a forward
 * filter, tried through the sockets and /admin as a mail client and an admin script reach them.
 */
public class EmbeddedMailServerTest {
	private static int smtp, pop3, smtpSsl, pop3Ssl;
	/** What the sink received: the commands of each connection and the message, one entry a message. */
	private static final List<String> sunk = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket sink = new ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"));
		Thread sinkThread = new Thread(() -> {
			while (true) {
				try (Socket s = sink.accept()) {
					sinkSession(s);
				}
				catch (Exception e) {
					return;
				}
			}
		});
		sinkThread.setDaemon(true);
		sinkThread.start();
		smtp = ServerStart.freePort();
		pop3 = ServerStart.freePort();
		smtpSsl = ServerStart.freePort();
		pop3Ssl = ServerStart.freePort();
		Path cfg = new File(BehindLicenceCheck.dataBeforeStart(), "cfg/Mail.cfg").toPath();
		String mail = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8)
			.replace("EmbeddedServer.use\t\tFALSE", "EmbeddedServer.use\t\tTRUE")
			.replace("SMTPDaemonPort\t\t2525", "SMTPDaemonPort\t\t" + smtp)
			.replace("POP3DaemonPort\t\t1110", "POP3DaemonPort\t\t" + pop3)
			.replace("useSMTPSSL\t\tFALSE", "useSMTPSSL\t\tTRUE")
			.replace("SMTPSSLDaemonPort\t\t2465", "SMTPSSLDaemonPort\t\t" + smtpSsl)
			.replace("usePOP3SSL\t\tFALSE", "usePOP3SSL\t\tTRUE")
			.replace("POP3SSLDaemonPort\t\t1995", "POP3SSLDaemonPort\t\t" + pop3Ssl)
			.replace("SMTPForwardPort\t\t25", "SMTPForwardPort\t\t" + sink.getLocalPort())
			.replace("SMTP.port\t\t25", "SMTP.port\t\t" + sink.getLocalPort())
			+ "EmbeddedServer.acceptSMTPAuthentication\t\tTRUE\n";
		Files.write(cfg, mail.getBytes(StandardCharsets.UTF_8));
		BehindLicenceCheck.base();
	}

	@Test
	public void smtpDeliversToALocalUserAndPop3RetrievesAndDeletesIt() throws Exception {
		try (Line s = new Line(new Socket("127.0.0.1", smtp))) {
			s.expect(null, "220");
			s.expect("HELO test", "250");
			s.expect("MAIL FROM:<bob@example.org>", "250");
			// an unknown local user is refused
			s.expect("RCPT TO:<nobody@localhost>", "550");
		}
		deliver(null, "bob@example.org", "admin@localhost", "Subject: pop me\r\n\r\nfirst body");
		int number = waitForPop3Message("Subject: pop me");
		try (Line p = pop3Login("admin", "password")) {
			assertTrue(("\n" + p.multiLine("LIST")).contains("\n" + number + " "));
			String message = p.multiLine("RETR " + number);
			assertTrue(message, message.contains("first body"));
			// the envelope sender stands in the message as DirectIn stored it
			assertTrue(message, message.contains("Return-Path: <bob@example.org>"));
			p.expect("DELE " + number, "+OK");
			p.expect("QUIT", "+OK");
		}
		assertEquals(0, findPop3Message("Subject: pop me"));
	}

	@Test
	public void wrongPasswordsAreRefused() throws Exception {
		try (Line p = new Line(new Socket("127.0.0.1", pop3))) {
			p.expect(null, "+OK");
			p.expect("USER admin", "+OK");
			p.expect("PASS wrong", "-ERR");
		}
		try (Line s = new Line(new Socket("127.0.0.1", smtp))) {
			s.expect(null, "220");
			assertTrue(s.expect("EHLO test", "250").contains("AUTH"));
			s.expect("AUTH PLAIN " + plain("admin", "wrong"), "535");
			s.expect("AUTH PLAIN " + plain("admin", "password"), "235");
		}
	}

	@Test
	public void mailToAnotherDomainGoesToTheForwardHostAndPort() throws Exception {
		deliver("admin", "admin@localhost", "carol@example.net", "Subject: going out\r\n\r\nout body");
		String out = sunkWith("Subject: going out");
		assertTrue(out, out.contains("RCPT TO:<carol@example.net>"));
		assertTrue(out, out.contains("out body"));
	}

	@Test
	public void aForwardFilterSendsMatchingIncomingMailOn() throws Exception {
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.post("/admin", "pwd", "password", "action", "mail_createfilter", "username", "admin", "name", "fwd");
		admin.post("/admin", "pwd", "password", "action", "mail_addfiltermatch", "username", "admin", "filtername", "fwd",
			"field", "subject", "pattern", "forwardme");
		admin.post("/admin", "pwd", "password", "action", "mail_addfilteraction", "username", "admin", "filtername", "fwd",
			"filteraction", "forward", "destination", "dave@example.net");
		assertEquals(200, admin.status);
		deliver(null, "bob@example.org", "admin@localhost", "Subject: please forwardme\r\n\r\nforwarded body");
		String forwarded = sunkWith("Subject: please forwardme");
		assertTrue(forwarded, forwarded.contains("RCPT TO:<dave@example.net>"));
	}

	@Test
	public void inlineImageOfAReceivedMessageIsServedWithItsLength() throws Exception {
		// an HTML message whose image is a part of its own (Content-ID), read on mail.do
		deliver(null, "bob@example.org", "admin@localhost", "Subject: with image\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/related; boundary=\"XX\"\r\n\r\n--XX\r\nContent-Type: text/html\r\n\r\n<img src=\"cid:img1@x\">\r\n"
			+ "--XX\r\nContent-Type: image/gif\r\nContent-ID: <img1@x>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ "R0lGODlhAQABAAAAACw=\r\n--XX--");
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");
		String in = MailFolderTest.folderId(admin, "in");
		String id = MailFolderTest.messageId(admin, in, "with image");
		// the message opened, its page fetches the image; the answer names the file's length
		admin.get("/mail.do?Action=ViewItem&IDFolder=" + in + "&IDItem=" + id);
		HttpResponse<String> image = admin.exchange(HttpRequest.newBuilder(URI.create(BehindLicenceCheck.base()
			+ "/mail.do?Action=GetInlineAtt&IDFolder=" + in + "&IDItem=" + id + "&FileSrcCid=img1@x")));
		assertEquals(200, image.statusCode());
		assertEquals("14", image.headers().firstValue("Content-Length").orElse(""));
		assertTrue(image.body(), image.body().startsWith("GIF89a"));
	}

	@Test
	public void sslListenersUseTheShippedKeyStore() throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		try (Line s = new Line(tls.getSocketFactory().createSocket("127.0.0.1", smtpSsl))) {
			s.expect(null, "220");
			s.expect("EHLO test", "250");
		}
		try (Line p = new Line(tls.getSocketFactory().createSocket("127.0.0.1", pop3Ssl))) {
			p.expect(null, "+OK");
			p.expect("USER admin", "+OK");
			p.expect("PASS password", "+OK");
			p.expect("QUIT", "+OK");
		}
		// Patch20040115 copied the key store, and Patch20030912 the language files, without a failure
		String init = "";
		for (File log : new File(BehindLicenceCheck.data(), "log").listFiles((dir, name) -> name.startsWith("log.Init"))) {
			init += new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(init, init.contains("Applying Patch 20030912"));
		assertFalse(init, init.contains("Could not setup"));
	}

	/** Sends message by SMTP, signed in as user (with admin's password) unless user is null. */
	private static void deliver(String user, String from, String to, String message) throws Exception {
		try (Line s = new Line(new Socket("127.0.0.1", smtp))) {
			s.expect(null, "220");
			s.expect("EHLO test", "250");
			if (user != null) s.expect("AUTH PLAIN " + plain(user, "password"), "235");
			s.expect("MAIL FROM:<" + from + ">", "250");
			s.expect("RCPT TO:<" + to + ">", "250");
			s.expect("DATA", "354");
			s.expect(message + "\r\n.", "250");
			s.expect("QUIT", "221");
		}
	}

	private static int waitForPop3Message(String text) throws Exception {
		for (int i = 0; i < 60; i++) {
			int number = findPop3Message(text);
			if (number > 0) return number;
			Thread.sleep(500);
		}
		throw new AssertionError("no message with " + text + " in the POP3 inbox");
	}

	/** The number of admin's first POP3 message that holds text, 0 if none does. */
	private static int findPop3Message(String text) throws Exception {
		try (Line p = pop3Login("admin", "password")) {
			int count = Integer.parseInt(p.expect("STAT", "+OK").split(" ")[1]);
			int found = 0;
			for (int i = 1; i <= count && found == 0; i++) {
				if (p.multiLine("RETR " + i).contains(text)) found = i;
			}
			p.expect("QUIT", "+OK");
			return found;
		}
	}

	private static Line pop3Login(String user, String password) throws Exception {
		Line p = new Line(new Socket("127.0.0.1", pop3));
		p.expect(null, "+OK");
		p.expect("USER " + user, "+OK");
		p.expect("PASS " + password, "+OK");
		return p;
	}

	private static String sunkWith(String text) throws Exception {
		for (int i = 0; i < 120; i++) {
			for (String m : sunk) {
				if (m.contains(text)) return m;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("the sink got no message with " + text);
	}

	private static String plain(String user, String password) {
		return Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** The sink's side of one SMTP connection. */
	private static void sinkSession(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.print("220 sink\r\n");
		out.flush();
		StringBuilder message = new StringBuilder();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			message.append(line).append('\n');
			String reply = "250 ok";
			if (line.toUpperCase().startsWith("DATA")) {
				out.print("354 go on\r\n");
				out.flush();
				for (line = in.readLine(); line != null && !line.equals("."); line = in.readLine()) {
					message.append(line).append('\n');
				}
				sunk.add(message.toString());
				message = new StringBuilder();
			}
			else if (line.toUpperCase().startsWith("QUIT")) {
				reply = "221 bye";
			}
			out.print(reply + "\r\n");
			out.flush();
			if (reply.startsWith("221")) return;
		}
	}

	/** A line protocol client: sends a command and reads the (possibly multi-line) reply. */
	private static class Line implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		Line(Socket socket) throws Exception {
			this.socket = socket;
			socket.setSoTimeout(30000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		/** Sends command (none if null) and checks that the reply begins with code; returns the reply. */
		String expect(String command, String code) throws Exception {
			if (command != null) {
				out.print(command + "\r\n");
				out.flush();
			}
			String reply = "";
			String line;
			do {
				line = in.readLine();
				assertNotNull("connection closed after " + command, line);
				reply += line + "\n";
			} while (line.length() > 3 && line.charAt(3) == '-');
			assertTrue(command + " -> " + reply, reply.startsWith(code));
			return reply;
		}

		/** A POP3 command whose answer ends with a line holding a dot. */
		String multiLine(String command) throws Exception {
			expect(command, "+OK");
			StringBuilder text = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.equals("."); line = in.readLine()) {
				text.append(line).append('\n');
			}
			return text.toString();
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
