package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * whitelist.do (WhiteListAction): addresses added, listed and deleted, on the server started behind
 * the licence check.
 */
public class WhiteListTest {
	@Test
	public void addressesAreAddedListedAndDeleted() throws Exception {
		BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
		browser.login("admin", "password");
		assertTrue(browser.get("/whitelist.do?Action=NewItem").contains("name=\"address\""));
		String added = browser.post("/whitelist.do?Action=UpdateItem", "IDItem", "0", "address", "friend@example.org");
		assertTrue(added, added.contains("friend@example.org") && added.contains("added to whitelist"));
		browser.post("/whitelist.do?Action=UpdateItem", "IDItem", "0", "address", "other@example.net");

		String list = browser.get("/whitelist.do?Action=ViewBase");
		assertTrue(list, list.contains("whitelistaddress_address</th><td>other@example.net<"));
		Matcher id = Pattern.compile("(?s)whitelistaddress_id</th><td>(\\d+)<(?:(?!whitelistaddress_id<).)*"
			+ "whitelistaddress_address</th><td>friend@example.org<").matcher(list);
		assertTrue(list, id.find());
		String deleted = browser.post("/whitelist.do?Action=DeleteGroup", "select_" + id.group(1), "on");
		assertTrue(deleted, deleted.contains("1 object(s) deleted"));
		assertFalse(deleted, deleted.contains("friend@example.org"));
		assertTrue(deleted, deleted.contains("other@example.net"));

		assertTrue(browser.post("/whitelist.do?Action=DeleteGroup").contains("No items selected"));
		assertTrue(browser.post("/whitelist.do?Action=UpdateItem", "IDItem", "0", "address", "").contains("Missing parameter: address"));
	}
}
