package com.welrelor.mail.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnorel.start.ServerStart;
import com.welrelor.util.ConfigProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The embedded mail server (one per JVM) on free ports of 127.0.0.1: SMTP takes a message and
 * routes it to the local folder of its recipient; POP3 hands out a stored message.
 */
public class MailServerTest {

	private static MailServer server;
	private static int smtpPort;
	private static int pop3Port;
	private static final BlockingQueue<File> stored = new ArrayBlockingQueue<File>(4);

	private BufferedReader in;
	private OutputStream out;

	@BeforeClass
	public static void startServer() throws Exception {
		File root = Files.createTempDirectory("spool").toFile();
		smtpPort = ServerStart.freePort();
		pop3Port = ServerStart.freePort();
		final ConfigProperties config = new ConfigProperties();
		config.put("rootPath", root.getPath());
		config.put("routingThreads", "2");
		config.put("SMTPThreads", "2");
		config.put("POP3Threads", "2");
		config.put("remoteDeliveryThreads", "1");
		config.put("remoteDeliveryTimeout", "30");
		config.put("SMTPDaemonPort", Integer.toString(smtpPort));
		config.put("SMTPBindInterface", "127.0.0.1");
		config.put("useSMTPSSL", "false");
		config.put("usePOP3", "true");
		config.put("usePOP3SSL", "false");
		config.put("POP3DaemonPort", Integer.toString(pop3Port));
		config.put("POP3BindInterface", "127.0.0.1");
		config.put("DNSServer.1", "127.0.0.1");
		config.put("ServerName", "mail.example.org");
		ServerSettings settings = new ServerSettings() {
			private int id;
			public boolean allowSSL() { return true; }
			public boolean bounceOnVirus() { return false; }
			public boolean useVirusScan() { return false; }
			public String scan(String fileName) { return null; }
			public String checkSenderIPForImmediateReject(String ip) { return null; }
			public String resolveDomainAlias(String aliasDomain) { return aliasDomain; }
			public boolean allowExternalSend(String from, String remoteIP) { return false; }
			public String allowFaxDelivery() { return null; }
			public void notifyDirectStore(File file) { stored.add(file); }
			public void notifyPOP3Action(int actionCode, String[] actionDescription) { }
			public String getDefaultDomain() { return "example.org"; }
			public boolean isLocal(String domainName) { return domainName.equalsIgnoreCase("example.org"); }
			public String translateAddress(String user, String domain) {
				return user.equals("alice") ? user + '@' + domain : null;
			}
			public String deAlias(String user, String domain) { return user; }
			public String getInboxName(String user, String suffix) { return "inbox-" + user; }
			public boolean auhenticateUser(String username, String password, String session) {
				return username.equals("alice") && password.equals("secret");
			}
			public synchronized String getId() { return "m" + (++id); }
			public ConfigProperties getProperties() { return config; }
		};
		server = new MailServer(settings);
		server.init();
	}

	@AfterClass
	public static void stopServer() {
		server.shutdown();
	}

	private Socket connect(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = socket.getOutputStream();
		return socket;
	}

	private String say(String line) throws Exception {
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return in.readLine();
	}

	@Test
	public void smtpTakesMessageAndRoutesItToTheLocalFolder() throws Exception {
		try (Socket socket = connect(smtpPort)) {
			assertTrue(in.readLine().startsWith("220 mail.example.org"));
			assertTrue(say("HELO client.test").startsWith("250"));
			assertTrue(say("DATA").startsWith("503"));
			assertTrue(say("MAIL FROM:<bob@remote.test>").startsWith("250"));
			assertTrue(say("RCPT TO:<nobody@example.org>").startsWith("550"));
			assertTrue(say("RCPT TO:<alice@EXAMPLE.org>").startsWith("250"));
			assertTrue(say("DATA").startsWith("354"));
			out.write("Subject: hi\r\n\r\nfirst line\r\n..dotted\r\n".getBytes(StandardCharsets.ISO_8859_1));
			assertTrue(say(".").startsWith("250"));
			assertTrue(say("QUIT").startsWith("221"));
		}
		File delivered = stored.poll(20, TimeUnit.SECONDS);
		assertNotNull("message not routed to the local folder", delivered);
		String text = new String(Files.readAllBytes(delivered.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("Delivered-To: alice@EXAMPLE.org"));
		assertTrue(text.contains("Received: from client.test"));
		assertTrue(text.contains("\r\nSubject: hi\r\n\r\nfirst line\r\n.dotted\r\n"));
		assertEquals(0, server.queueStore.getDirectory(MailSpool.ERROR_INDEX).list().length);
	}

	@Test
	public void pop3HandsOutAStoredMessage() throws Exception {
		byte[] body = "Subject: stored\r\n\r\nhello pop\r\n".getBytes(StandardCharsets.ISO_8859_1);
		server.storeMessage("alice@example.org", "inbox-alice", new ByteArrayInputStream(body), "p1");
		try (Socket socket = connect(pop3Port)) {
			assertTrue(in.readLine().startsWith("+OK"));
			assertTrue(say("USER alice").startsWith("+OK"));
			assertTrue(say("PASS wrong").startsWith("-ERR"));
			assertTrue(say("USER alice").startsWith("+OK"));
			assertTrue(say("PASS secret").startsWith("+OK"));
			assertEquals("+OK 1 " + body.length, say("STAT"));
			assertTrue(say("RETR 1").startsWith("+OK"));
			assertEquals("Subject: stored", in.readLine());
			assertEquals("", in.readLine());
			assertEquals("hello pop", in.readLine());
			assertEquals(".", in.readLine());
			assertTrue(say("QUIT").startsWith("+OK"));
		}
	}

	@Test
	public void mailExchangersOfADomainWithoutMxRecordAreTheDomainItself() throws Exception {
		assertEquals(Arrays.asList("localhost"), server.database.getMailExchangers("localhost"));
	}
}
