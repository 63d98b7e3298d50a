package com.welrelor.freedom.web;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Web mail (mail.do): a message to a local user read, replied to and forwarded to an outside
 * address, which goes to the outgoing SMTP host and port set on the configuration page (an SMTP
 * sink of this test on 127.0.0.1), on the server started behind the licence check.
 */
public class WebMailTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public WebMailTest() throws Exception {
		admin.login("admin", "password");
	}

	/** Accepts SMTP on a free port of 127.0.0.1 and queues each message: envelope lines, then the data. */
	private static int sink(BlockingQueue<String> received) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.print("220 sink\r\n");
					out.flush();
					StringBuilder message = new StringBuilder();
					for (String line; (line = in.readLine()) != null;) {
						message.append(line).append('\n');
						if (line.toUpperCase().startsWith("DATA")) {
							out.print("354 go\r\n");
							out.flush();
							while (!(line = in.readLine()).equals(".")) message.append(line).append('\n');
							received.add(message.toString());
							message.setLength(0);
						}
						out.print(line.toUpperCase().startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
						out.flush();
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void localMailIsReadRepliedAndForwardedOutside() throws Exception {
		BlockingQueue<String> outside = new LinkedBlockingQueue<>();
		String set = admin.post("/home.do", "Action", "UpdateConfiguration", "CFG.Mail.SMTP.host", "127.0.0.1",
			"CFG.Mail.SMTP.port", Integer.toString(sink(outside)));
		assertTrue(set, set.contains("Configuration updated"));

		String sent = admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "Lunch", "Body", "At noon?");
		assertTrue(sent, sent.contains("Email sent"));
		String in = MailFolderTest.folderId(admin, "in");
		String id = MailFolderTest.messageId(admin, in, "Lunch");
		String read = admin.get("/mail.do?Action=ViewItem&IDFolder=" + in + "&IDItem=" + id);
		assertTrue(read, read.contains("email_body</th><td>At noon?") && read.contains("Delivered-To: admin@localhost"));

		String reply = admin.get("/mail.do?Action=Reply&IDFolder=" + in + "&IDItem=" + id);
		assertTrue(reply, reply.contains("email_subject</th><td>Re: Lunch<") && reply.contains("email_to</th><td>admin <admin@localhost><"));
		admin.post("/mail.do", "Action", "Send", "IDFolder", in, "To", "admin <admin@localhost>", "Subject", "Re: Lunch", "Body", "Yes");
		assertNotNull(MailFolderTest.messageId(admin, in, "Re: Lunch"));

		String forward = admin.get("/mail.do?Action=Forward&IDFolder=" + in + "&IDItem=" + id);
		assertTrue(forward, forward.contains("email_subject</th><td>FW: Lunch<") && forward.contains("At noon?"));
		sent = admin.post("/mail.do", "Action", "Send", "IDFolder", in, "To", "far@example.net", "Subject", "FW: Lunch", "Body", "See below");
		assertTrue(sent, sent.contains("Email sent"));
		String message = outside.poll(30, TimeUnit.SECONDS);
		assertNotNull("nothing reached the outgoing SMTP host", message);
		assertTrue(message, message.contains("RCPT TO:<far@example.net>") && message.contains("Subject: FW: Lunch")
			&& message.contains("See below"));

		// the recipient is checked: none, or a local one that does not exist
		assertTrue(admin.post("/mail.do", "Action", "Send", "To", "", "Subject", "x", "Body", "y").contains("Missing parameter: To"));
		assertTrue(admin.post("/mail.do", "Action", "Send", "To", "nobody@localhost", "Subject", "x", "Body", "y")
			.contains("No user found for nobody@localhost"));
	}
}
