package com.valnorel.servlets;

import static org.junit.Assert.assertTrue;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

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
	public void loginPageScriptDigestLogsInWithRightPasswordOnly() throws Exception {
		for (String password : new String[] {"password", "pässwörd€"}) {
			BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
			String page = browser.get("/login"), token = BehindLicenceCheck.first("name=\"LoginToken\" value=\"([^\"]*)\"", page);
			ScriptEngine js = new ScriptEngineManager().getEngineByName("nashorn");
			js.eval("function btoa(s) { return java.util.Base64.getEncoder().encodeToString(new java.lang.String(s).getBytes('ISO-8859-1')); }");
			js.eval(BehindLicenceCheck.first("(?s)<script>(.*?)</script>", page));
			js.put("token", token);
			js.put("pw", password);
			String hash = (String)js.eval("var f = {LoginToken: {value: token}, password: {value: pw}, hpassword: {value: ''}}; hashLogin(f); f.hpassword.value");
			String done = browser.post("/home.do", "Action", "Login", "LoginToken", token, "hpassword", hash, "username", "admin");
			assertTrue(done, password.equals("password") ? done.contains("account_username</th><td>admin<") : done.contains("Invalid password"));
		}
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		String page = new BehindLicenceCheck.Browser().login("", "password");
		assertTrue(page, page.contains("Missing parameter: username"));
	}
}
