package com.valnorel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * The mobile clients' logins on the server started behind the licence check: the WAP login (/wap)
 * with its main and home cards, the micro client's calls (/micro, MicroServlet), and a Pocket PC
 * browser on the login page, served the web pages through the pocket layout.
 */
public class WapLoginTest {
	@Test
	public void wapLoginShowsTheMainAndHomeCards() throws Exception {
		BehindLicenceCheck.Browser phone = new BehindLicenceCheck.Browser();
		String main = phone.post("/wap", "u", "admin", "p", "password");
		assertTrue(main, main.contains("<card id=\"main\" title=\"ValnoRel\">") && main.contains("Welcome admin"));
		String home = phone.get("/home.do?Action=Home");
		assertTrue(home, home.contains("<card id=\"home\" title=\"Home\">") && home.contains("Welcome admin"));

		String wrong = new BehindLicenceCheck.Browser().post("/wap", "u", "admin", "p", "wrong");
		assertTrue(wrong, wrong.contains("Invalid password for user admin"));
		// without a password the start deck comes back
		String empty = new BehindLicenceCheck.Browser().post("/wap", "u", "admin", "p", "");
		assertTrue(empty, empty.contains("<card id=\"login\""));
	}

	@Test
	public void pocketBrowserLogsInSendsAndReadsMail() throws Exception {
		BehindLicenceCheck.Browser pocket = new BehindLicenceCheck.Browser();
		pocket.userAgent = "Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320)";
		// the login form as served, without its script: the pocket layout logs in with the password itself
		String main = pocket.submit(new BehindLicenceCheck.Form(pocket.get("/login"), "home.do").set("username", "admin", "password", "password"));
		assertTrue(main, main.contains("<title>ValnoRel</title>") && main.contains("account_username</th><td>admin<"));
		String home = pocket.follow("[^\"]*Action=Home", main);
		assertTrue(home, home.contains("<title>Home</title>"));
		String mail = pocket.follow("[^\"]*mail.do\\?Action=ViewBase", home);
		String compose = pocket.follow("[^\"]*Action=Compose", mail);
		String sent = pocket.submit(new BehindLicenceCheck.Form(compose, "Action=Send")
			.set("To", "admin@localhost", "Subject", "From the pocket", "Body", "Sent on a small screen"));
		assertTrue(sent, sent.contains("Email sent"));

		String inboxLink = "mail.do\\?IDFolder=" + BehindLicenceCheck.id("emailfolder", "namepath", "in", mail) + "&Action=ViewFolder[^\"]*";
		String inbox = pocket.follow(inboxLink, mail);
		for (int i = 0; i < 60 && !inbox.contains("email_subject</th><td>From the pocket<"); i++) {
			Thread.sleep(500);
			inbox = pocket.follow(inboxLink, mail);
		}
		String read = pocket.follow("mail.do\\?IDFolder=\\d+&IDItem=" + BehindLicenceCheck.id("email", "subject", "From the pocket", inbox)
			+ "&Action=ViewItem[^\"]*", inbox);
		assertTrue(read, read.contains("<title>Message</title>") && read.contains("email_body</th><td>Sent on a small screen<"));

		BehindLicenceCheck.Browser wrong = new BehindLicenceCheck.Browser();
		wrong.userAgent = pocket.userAgent;
		String refused = wrong.submit(new BehindLicenceCheck.Form(wrong.get("/login"), "home.do").set("username", "admin", "password", "wrong"));
		assertTrue(refused, refused.contains("Invalid password for user admin"));
	}

	@Test
	public void microClientLogsInAndReadsItsInbox() throws Exception {
		BehindLicenceCheck.Browser micro = new BehindLicenceCheck.Browser();
		// version 1, service CLDCMain, method, then the arguments: a user/password pair (tag 11), ...
		String tree = micro.post("/micro", "pm", "1,8:CLDCMain5:login1,11,5:admin8:password");
		assertTrue(tree, tree.startsWith("10,") && tree.contains("admin@localhost"));
		Matcher inbox = Pattern.compile(",(\\d+),2:in").matcher(tree);
		assertTrue(tree, inbox.find());
		String folder = micro.post("/micro", "pm", "1,8:CLDCMain13:getMailFolder3,11,5:admin8:password6," + inbox.group(1) + ",5,0,");
		assertEquals("10,0,0," + inbox.group(1) + ",2:in0,0,0,", folder);

		assertEquals("99,31:Invalid password for user admin", micro.post("/micro", "pm", "1,8:CLDCMain5:login1,11,5:admin5:wrong"));
	}
}
