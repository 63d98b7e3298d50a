package com.valnorel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * The mobile clients' logins on the server started behind the licence check: the WAP login (/wap)
 * with its main and home cards, and the micro client's calls (/micro, MicroServlet).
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
