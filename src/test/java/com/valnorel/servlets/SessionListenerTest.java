package com.valnorel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.welrelor.freedom.web.WebSessionRegistry;

/**
 * The session listener of web.xml (ValnoRelSessionManager) keeps the open sessions: a login's session
 * is counted until the logout ends it.
 */
public class SessionListenerTest {
	@Test
	public void loginSessionIsKeptUntilLogout() throws Exception {
		BehindLicenceCheck.Browser user = new BehindLicenceCheck.Browser();
		assertTrue(user.login("admin", "password").contains("account_username"));
		WebSessionRegistry sessions = WebSessionRegistry.getInstance();
		assertNotNull(sessions);
		int open = sessions.getSessionCount();
		assertTrue(open >= 1);

		assertTrue(user.get("/home.do?Action=Logout").contains("Logged out"));
		assertEquals(open - 1, sessions.getSessionCount());
	}
}
