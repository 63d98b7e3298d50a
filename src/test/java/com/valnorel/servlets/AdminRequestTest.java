package com.valnorel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.scriptingtool.DNScript;
import com.valnorel.start.BehindLicenceCheck;

/**
 * The /admin page (AdminServlet, AdminRequest) and DNScript posting to it, on the server started
 * behind the licence check.
 */
public class AdminRequestTest {
	private final BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();

	private String admin(String... pairs) throws Exception {
		String[] all = new String[pairs.length + 2];
		all[0] = "pwd";
		all[1] = "password";
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		return browser.post("/admin", all);
	}

	@Test
	public void garbageCollectionAndTranslationReload() throws Exception {
		String gc = admin("action", "main_gc");
		assertTrue(gc, gc.contains("Memory usage after garbage collection"));
		String reload = admin("action", "main_i18nreload");
		assertTrue(reload, reload.contains("Internationalization key translations re-loaded"));
	}

	@Test
	public void domainWithCommunityAndUserIsMadeAndRemoved() throws Exception {
		assertTrue(admin("action", "user_createdomain", "domain", "shop.example", "adminpassword", "shoppw")
			.contains("Domain shop.example created with admin account"));
		// the new domain is known at once (the directory's domain cache is refreshed)
		String user = admin("action", "user_createuser", "domain", "shop.example", "username", "olga",
			"password", "olgapw", "communityname", "Default");
		assertTrue(user, user.contains("User olga@shop.example created"));
		assertTrue(admin("action", "user_createcommunity", "domain", "shop.example", "communityname", "staff",
			"managerusername", "admin").contains("Community staff created in domain shop.example"));
		assertTrue(new BehindLicenceCheck.Browser().login("olga@shop.example", "olgapw")
			.contains("account_domainname</th><td>shop.example<"));

		assertTrue(admin("action", "user_deleteuser", "domain", "shop.example", "username", "olga")
			.contains("User olga@shop.example removed"));
		String again = admin("action", "user_deleteuser", "domain", "shop.example", "username", "olga");
		assertTrue(again, again.contains("User &#39;olga&#39; unknown in domain"));

		String removed = admin("action", "user_deletedomain", "domain", "shop.example");
		assertTrue(removed, removed.contains("Domain shop.example removed"));
		String gone = admin("action", "user_createuser", "domain", "shop.example", "username", "paul",
			"password", "paulpw", "communityname", "Default");
		assertEquals(500, browser.status);
		assertTrue(gone, gone.contains("Domain &#39;shop.example&#39; not found"));
	}

	@Test
	public void authenticateChecksThePassword() throws Exception {
		admin("action", "user_createuser", "username", "tom", "password", "tompw", "communityname", "Default");
		String right = admin("action", "user_authenticate", "username", "tom", "password", "tompw");
		assertTrue(right, right.contains("User tom@localhost authenticated"));
		String wrong = admin("action", "user_authenticate", "username", "tom", "password", "other");
		assertEquals(403, browser.status);
		assertTrue(wrong, wrong.contains("User tom@localhost AUTHENTICATION FAILED"));
	}

	@Test
	public void broadcastGoesToAllDomainsOrOne() throws Exception {
		assertTrue(admin("action", "im_sendbroadcast", "message", "hello")
			.contains("Message sent to all online users in all domains"));
		assertTrue(admin("action", "im_sendbroadcast", "message", "hello", "domain", "localhost")
			.contains("Message sent to all online users in domain localhost"));
	}

	@Test
	public void wrongAdminPasswordAndMissingParameterAreRefused() throws Exception {
		String wrong = browser.post("/admin", "pwd", "wrong", "action", "main_gc");
		assertEquals(500, browser.status);
		assertTrue(wrong, wrong.contains("Invalid password for user admin"));
		String missing = admin("action", "user_createuser", "password", "x", "communityname", "Default");
		assertTrue(missing, missing.contains("Missing parameter: username"));
	}

	@Test
	public void dnScriptPostsToAdmin() throws Exception {
		DNScript.main(new String[] {"action=user_createuser", "username=rita", "password=ritapw",
			"communityname=Default", "pwd=password", "webapp=" + BehindLicenceCheck.base()});
		assertTrue(new BehindLicenceCheck.Browser().login("rita", "ritapw").contains("account_username</th><td>rita<"));

		// a failure ends the tool with exit status 1, so it runs in a JVM of its own
		Process script = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), DNScript.class.getName(), "action=main_gc", "pwd=wrong",
			"webapp=" + BehindLicenceCheck.base()).redirectErrorStream(true).start();
		String printed = new String(script.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(printed, 1, script.waitFor());
		assertTrue(printed, printed.contains("Error returned by server: Invalid password for user admin"));
	}

	@Test
	public void authenticateTakesTheLoginInAnyLetterCase() throws Exception {
		admin("action", "user_createuser", "username", "vera", "password", "verapw", "communityname", "Default");
		String mixed = admin("action", "user_authenticate", "username", "Vera", "password", "verapw");
		assertTrue(mixed, mixed.contains("User Vera@localhost authenticated"));
	}

	@Test
	public void taskWithEmptyDueFieldIsSaved() throws Exception {
		admin("action", "user_createuser", "username", "tina", "password", "tinapw", "communityname", "Default");
		assertTrue(admin("action", "calendar_createcalendar", "username", "tina", "name", "jobs")
			.contains("Calendar jobs created"));
		String task = admin("action", "calendar_createtask", "username", "tina", "calendarname", "jobs",
			"title", "Call back", "due", "");
		assertTrue(task, task.contains("Event saved in calendar jobs."));
	}
}
