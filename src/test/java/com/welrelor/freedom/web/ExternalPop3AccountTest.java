package com.welrelor.freedom.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.valnorel.start.ServerStart;

/**
 * External POP3 accounts (mail.do PostEmailAccount, CheckEmailAccount): a user's account on the
 * embedded POP3 server, switched on in Mail.cfg on free ports of 127.0.0.1, with another user's
 * login; the mail delivered to that user by SMTP is fetched into the first user's folder, by the
 * page's check and by the background fetcher.
 */
public class ExternalPop3AccountTest {
	private static int smtp, pop3;
	private static BehindLicenceCheck.Browser anna = new BehindLicenceCheck.Browser();

	@BeforeClass
	public static void start() throws Exception {
		smtp = ServerStart.freePort();
		pop3 = ServerStart.freePort();
		Path cfg = new File(BehindLicenceCheck.dataBeforeStart(), "cfg/Mail.cfg").toPath();
		Files.write(cfg, new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8)
			.replace("EmbeddedServer.use\t\tFALSE", "EmbeddedServer.use\t\tTRUE")
			.replace("SMTPDaemonPort\t\t2525", "SMTPDaemonPort\t\t" + smtp)
			.replace("POP3DaemonPort\t\t1110", "POP3DaemonPort\t\t" + pop3)
			.replace("ExternalPOP3.delay\t\t600", "ExternalPOP3.delay\t\t2").getBytes(StandardCharsets.UTF_8));
		for (String user : new String[] {"anna", "bert", "carl"}) {
			assertTrue(anna.post("/admin", "pwd", "password", "action", "user_createuser", "username", user,
				"password", user + "pw", "communityname", "Default").contains("User " + user + "@"));
		}
		anna.login("anna", "annapw");
	}

	@Test
	public void theCheckFetchesAnotherUsersMailIntoTheInbox() throws Exception {
		deliver("bert@localhost", "Subject: for bert\r\n\r\nfirst body");
		waitForPop3("bert", "bertpw", 1);
		String added = post("bert", "bertpw", "in");
		assertTrue(added, added.contains("emailaccountcheckresult_numnewmessages</th><td>1<")
			&& added.contains("emailaccount_serverName</th><td>127.0.0.1<"));
		String in = MailFolderTest.folderId(anna, "in");
		String id = MailFolderTest.messageId(anna, in, "for bert");
		assertTrue(anna.get("/mail.do?Action=ViewItem&IDFolder=" + in + "&IDItem=" + id).contains("first body"));

		deliver("bert@localhost", "Subject: again for bert\r\n\r\nsecond body");
		waitForPop3("bert", "bertpw", 1);
		String checked = anna.get("/mail.do?Action=CheckEmailAccount&IDEmailAccount=" + accountId(anna.get("/mail.do?Action=GetExternalAccounts"), "in"));
		assertTrue(checked, checked.contains("emailaccountcheckresult_numnewmessages</th><td>1<"));
		assertNotNull(MailFolderTest.messageId(anna, in, "again for bert"));
	}

	@Test
	public void theBackgroundFetcherLeavesMailOnTheServerAndFetchesItOnce() throws Exception {
		String account = accountId(post("carl", "carlpw", "Fetched", "leaveOnServer", "true", "asDaemon", "true"), "Fetched");
		String edit = anna.get("/mail.do?Action=EditEmailAccount&IDEmailAccount=" + account);
		assertTrue(edit, edit.contains("name=\"asDaemon\" value=\"true\" checked"));

		deliver("carl@localhost", "Subject: for carl\r\n\r\nthird body");
		String fetched = MailFolderTest.folderId(anna, "Fetched");
		MailFolderTest.messageId(anna, fetched, "for carl");
		// some more runs of the fetcher (every 2 s) find it fetched already
		Thread.sleep(6000);
		assertEquals(1, anna.get("/mail.do?Action=ViewFolder&IDFolder=" + fetched).split("<td>for carl<").length - 1);
		assertTrue(anna.get("/mail.do?Action=CheckEmailAccount&IDEmailAccount=" + account)
			.contains("emailaccountcheckresult_numnewmessages</th><td>0<"));
	}

	@Test
	public void aWrongPasswordIsReportedAndAnotherUsersAccountRefused() throws Exception {
		String wrong = post("bert", "wrong", "Wrong");
		assertTrue(wrong, wrong.contains("Error in communicating with POP3 server: Authentication failed."));
		assertFalse(anna.get("/mail.do?Action=GetExternalAccounts").contains("emailaccount_toFolder</th><td>Wrong<"));

		String own = accountId(post("anna", "annapw", "Own"), "Own");
		BehindLicenceCheck.Browser bert = new BehindLicenceCheck.Browser();
		bert.login("bert", "bertpw");
		assertTrue(bert.get("/mail.do?Action=CheckEmailAccount&IDEmailAccount=" + own).contains("Access unauthorized"));
	}

	/** Adds an account on the embedded POP3 server through the new account link's form; returns the answer. */
	private static String post(String user, String password, String folder, String... more) throws Exception {
		String accounts = anna.follow("[^\"]*Action=GetExternalAccounts", anna.get("/mail.do?Action=ViewBase"));
		String page = anna.follow("[^\"]*Action=NewEmailAccount[^\"]*", accounts);
		return anna.submit(new BehindLicenceCheck.Form(page, "PostEmailAccount").set("serverName", "127.0.0.1",
			"port", String.valueOf(pop3), "userName", user, "password", password, "toFolder", folder).set(more));
	}

	/** The id of the listed account that fetches into folder. */
	private static String accountId(String page, String folder) {
		Matcher m = Pattern.compile("(?s)emailaccount_id</th><td>(\\d+)<(?:(?!emailaccount_id<).)*emailaccount_toFolder</th><td>"
			+ Pattern.quote(folder) + "<").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Sends message to the embedded SMTP server for recipient. */
	private static void deliver(String recipient, String message) throws Exception {
		try (Socket s = new Socket("127.0.0.1", smtp)) {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String[][] dialog = {{null, "220"}, {"HELO test", "250"}, {"MAIL FROM:<dora@example.org>", "250"},
				{"RCPT TO:<" + recipient + ">", "250"}, {"DATA", "354"}, {message + "\r\n.", "250"}, {"QUIT", "221"}};
			for (String[] step : dialog) {
				if (step[0] != null) out.print(step[0] + "\r\n");
				out.flush();
				String reply = in.readLine();
				assertTrue(step[0] + " -> " + reply, reply != null && reply.startsWith(step[1]));
			}
		}
	}

	/** Waits up to 30 s for count messages in the user's POP3 inbox (the delivery runs behind SMTP's answer). */
	private static void waitForPop3(String user, String password, int count) throws Exception {
		for (int i = 0; i < 60; i++) {
			try (Socket s = new Socket("127.0.0.1", pop3)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				in.readLine();
				out.print("USER " + user + "\r\nPASS " + password + "\r\nSTAT\r\nQUIT\r\n");
				out.flush();
				in.readLine();
				in.readLine();
				if (Integer.parseInt(in.readLine().split(" ")[1]) >= count) return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no mail for " + user + " in the POP3 inbox");
	}
}
