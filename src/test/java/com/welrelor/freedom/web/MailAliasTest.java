package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * mail.do's alias pages (MailAliasService): an alias is created, saved again unchanged, listed and
 * deleted, on the server started behind the licence check.
 */
public class MailAliasTest {
	@Test
	public void aliasesAreCreatedListedAndDeleted() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		browser.login("admin", "password");
		browser.get("/mail.do?Action=ListAliases");
		assertTrue(browser.get("/mail.do?Action=EditAlias&IDItem=0").contains("name=\"AliasValue\""));
		String saved = browser.post("/mail.do?Action=UpdateAlias", "IDItem", "0", "AliasName", "boss", "AliasValue", "admin");
		assertTrue(saved, saved.contains("mailalias_alias</th><td>boss<"));
		saved = browser.post("/mail.do?Action=UpdateAlias", "IDItem", "0", "AliasName", "boss", "AliasValue", "admin");
		assertTrue(saved, saved.contains("mailalias_alias</th><td>boss<"));
		assertTrue(browser.post("/mail.do?Action=UpdateAlias", "IDItem", "0", "AliasName", "chief", "AliasValue", "nobody")
			.contains("User 'nobody' not found"));

		Matcher id = Pattern.compile("mailalias_id</th><td>(\\d+)<").matcher(browser.get("/mail.do?Action=ListAliases"));
		assertTrue(id.find());
		String deleted = browser.post("/mail.do?Action=DeleteAliases", "select_" + id.group(1), "on");
		assertFalse(deleted, deleted.contains("mailalias_alias</th><td>boss<"));
	}
}
