package com.valnorel.servlets;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Signing up on a fresh data folder (the shipped defaults), on the server started behind the
 * licence check: a single user on /register, a domain on selfregister.do.
 */
public class RegistrationTest {
	@Test
	public void singleUserRegistersAndLogsIn() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		String done = browser.post("/register", "username", "solo", "password", "solopw", "disclaimer", "on");
		assertTrue(done, done.contains("<title>Registered</title>") && done.contains("email: solo@localhost"));
		String main = new BehindLicenceCheck.Browser().login("solo", "solopw");
		assertTrue(main, main.contains("account_username</th><td>solo<") && main.contains("account_communityname</th><td>Default<"));

		String again = browser.post("/register", "username", "solo", "password", "other", "disclaimer", "on");
		assertTrue(again, again.contains("Name &#39;solo&#39; already in use"));
		String noDisclaimer = browser.post("/register", "username", "nodisc", "password", "nodiscpw");
		assertTrue(noDisclaimer, noDisclaimer.contains("registration impossible without accepting the disclaimer"));
	}

	@Test
	public void domainRegistersItselfAndUsersMayNotAsShipped() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		// the shipped SelfRegistration.cfg allows no domain self registration until the admin sets it
		String refused = browser.post("/selfregister.do", "Action", "RegisterDomain", "domain", "club.test", "password", "clubpw");
		assertTrue(refused, refused.contains("Operation not authorized"));
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");
		String set = admin.post("/home.do", "Action", "UpdateConfiguration", "CFG.SelfRegistration.AllowDomainSelfRegistration", "TRUE");
		assertTrue(set, set.contains("Configuration updated"));
		String done = browser.post("/selfregister.do", "Action", "RegisterDomain", "domain", "club.test", "password", "clubpw",
			"firstname", "Nora");
		assertTrue(done, done.contains("Domain: club.test, user name: admin"));
		String main = new BehindLicenceCheck.Browser().login("admin@club.test", "clubpw");
		assertTrue(main, main.contains("account_domainname</th><td>club.test<") && main.contains("account_fullname</th><td>Nora<"));

		String again = browser.post("/selfregister.do", "Action", "RegisterDomain", "domain", "club.test", "password", "otherpw");
		assertTrue(again, again.contains("Domain 'club.test' already existing"));
		// the shipped SelfRegistration.cfg allows no user self registration
		String user = browser.post("/selfregister.do", "Action", "RegisterUser", "username", "sam", "password", "sampw");
		assertTrue(user, user.contains("Operation not authorized"));
	}
}
