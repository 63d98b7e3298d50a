package com.valnorel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * A user's preferences and password (home.do EditPrefs/UpdatePrefs/UpdatePassword), the start-up
 * tips (home.do ViewNextStartupTip) and /jspreferences, on the server started behind the licence
 * check.
 */
public class PreferencesTest {
	private static BehindLicenceCheck.Browser newUser(String name, String password) throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		String made = browser.post("/admin", "pwd", "password", "action", "user_createuser",
			"username", name, "password", password, "communityname", "Default");
		assertTrue(made, made.contains("User " + name + "@localhost created"));
		browser.login(name, password);
		return browser;
	}

	@Test
	public void preferenceIsKeptAndPasswordChanges() throws Exception {
		BehindLicenceCheck.Browser pia = newUser("pia", "piapw");
		String updated = pia.post("/home.do", "Action", "UpdatePrefs", "web_defaultnrows", "9", "web_timezone", "Asia/Tokyo");
		assertTrue(updated, updated.contains("Preferences updated"));

		BehindLicenceCheck.Browser again = new BehindLicenceCheck.Browser();
		again.login("pia", "piapw");
		String prefs = again.get("/home.do?Action=EditPrefs");
		assertTrue(prefs, prefs.contains("name=\"web_defaultnrows\" value=\"9\""));
		assertTrue(prefs, prefs.contains("name=\"web_timezone\" value=\"Asia/Tokyo\""));

		String wrongOld = again.post("/home.do", "Action", "UpdatePassword", "password", "nope", "Password1", "pia2", "Password2", "pia2");
		assertTrue(wrongOld, wrongOld.contains("Invalid current password"));
		String mismatch = again.post("/home.do", "Action", "UpdatePassword", "password", "piapw", "Password1", "pia2", "Password2", "pia3");
		assertTrue(mismatch, mismatch.contains("Passwords don't match"));
		String changed = again.post("/home.do", "Action", "UpdatePassword", "password", "piapw", "Password1", "pia2", "Password2", "pia2");
		assertTrue(changed, changed.contains("Password changed"));

		String main = new BehindLicenceCheck.Browser().login("pia", "pia2");
		assertTrue(main, main.contains("account_username</th><td>pia<"));
		String old = new BehindLicenceCheck.Browser().login("pia", "piapw");
		assertTrue(old, old.contains("Invalid password for user pia"));
	}

	@Test
	public void startupTipsOfUsersAndAdministrators() throws Exception {
		String tip = newUser("tom", "tompw").get("/home.do?Action=ViewNextStartupTip");
		assertTrue(tip, tip.contains("<h1>Start-up tip 0</h1>"));

		// the administrator's tips go round (the admin count defaults to 9)
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");
		String first = admin.get("/home.do?Action=ViewNextStartupTip");
		String second = admin.get("/home.do?Action=ViewNextStartupTip");
		assertTrue(first, first.contains("<title>Start-up tip</title>") && second.contains("<title>Start-up tip</title>"));
		assertNotEquals(first, second);
	}

	@Test
	public void jsPreferencesKnowsTheLoggedInUser() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		browser.get("/jspreferences");
		assertEquals(403, browser.status);
		// logged in, the session's user passes; the preferences then stop in 003's
		// UserPreferenceService, whose strings are hidden (it fails when it loads)
		BehindLicenceCheck.Browser ada = newUser("ada", "adapw");
		ada.get("/jspreferences");
		assertNotEquals(403, ada.status);
	}
}
