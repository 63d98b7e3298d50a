package com.valnorel.servlets;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Logging in and out through /login and home.do, and the Main and Home pages that follow, on the
 * server started behind the licence check.
 */
public class LoginTest {
	@Test
	public void adminLogsInSeesMainAndHomeAndLogsOut() throws Exception {
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		String main = admin.login("admin", "password");
		assertTrue(main, main.contains("account_username</th><td>admin<"));
		assertTrue(main, main.contains("account_domainname</th><td>localhost<"));
		assertTrue(main, main.contains("account_issuperadmin</th><td>true<"));
		String home = admin.get("/home.do?Action=Home");
		assertTrue(home, home.contains("<title>Home</title>") && home.contains("account_username</th><td>admin<"));

		assertTrue(admin.get("/home.do?Action=Logout").contains("Logged out"));
		assertTrue(admin.get("/home.do?Action=Home").contains("Session error"));
	}

	@Test
	public void newUserLogsInWithItsPasswordOnly() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		String made = browser.post("/admin", "pwd", "password", "action", "user_createuser",
			"username", "lena", "password", "lenapw", "communityname", "Default");
		assertTrue(made, made.contains("User lena@localhost created"));

		String main = browser.login("lena", "lenapw");
		assertTrue(main, main.contains("account_username</th><td>lena<"));
		assertTrue(main, main.contains("account_isadmin</th><td>false<"));

		String wrong = new BehindLicenceCheck.Browser().login("lena", "wrong");
		assertTrue(wrong, wrong.contains("Invalid password for user lena"));
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		String page = new BehindLicenceCheck.Browser().login("", "password");
		assertTrue(page, page.contains("Missing parameter: username"));
	}
}
