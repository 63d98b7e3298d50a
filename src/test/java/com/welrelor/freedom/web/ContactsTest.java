package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * contact.do (ContactHandler, ContactService): contacts added, edited, searched, deleted and
 * imported from a CSV file, on the server started behind the licence check.
 */
public class ContactsTest {
	private final BehindLicenceCheck.Browser browser = new BehindLicenceCheck.Browser();
	private final String folder;

	public ContactsTest() throws Exception {
		browser.login("admin", "password");
		Matcher root = Pattern.compile("contactfolder_id</th><td>(\\d+)<").matcher(browser.get("/contact.do?Action=ViewBase"));
		assertTrue(root.find());
		folder = root.group(1);
	}

	/** Saves the contact item (0 adds one) with the field/value pairs and returns the page. */
	private String save(String item, String... fields) throws Exception {
		String[] pairs = new String[fields.length + 2];
		pairs[0] = "IDItem";
		pairs[1] = item;
		System.arraycopy(fields, 0, pairs, 2, fields.length);
		return browser.post("/contact.do?Action=UpdateContact&IDFolder=" + folder, pairs);
	}

	/** The names that a contact list or search result shows, in page order, e.g. "[Ann Lee][Bo Ek]". */
	private static String names(String page) {
		StringBuilder names = new StringBuilder();
		for (Matcher m = Pattern.compile("contact_fullname</th><td>([^<]*)<").matcher(page); m.find();) {
			names.append('[').append(m.group(1)).append(']');
		}
		return names.toString();
	}

	/** The id of the contact that page lists under fullName. */
	private static String idOf(String fullName, String page) {
		Matcher id = Pattern.compile("(?s)contact_id</th><td>(\\d+)<((?!contact_id<).)*contact_fullname</th><td>"
			+ Pattern.quote(fullName) + "<").matcher(page);
		assertTrue(fullName + " in " + page, id.find());
		return id.group(1);
	}

	/** The page of contacts found by the search form (linked from the Contacts page) for text in field, with the form's match type field set to match. */
	private String search(String field, String text, String matchParameter, String match) throws Exception {
		String form = browser.follow("home\\.do\\?[^\"]*Page=ContactSearchForm\\.jsp[^\"]*", browser.get("/contact.do?Action=ViewBase"));
		return browser.submit(new BehindLicenceCheck.Form(form, "Action=Search")
			.set(field, text, matchParameter, match));
	}

	@Test
	public void contactsAreAddedEditedSearchedAndDeleted() throws Exception {
		assertTrue(save("0", "first", "Anna", "last", "Berg", "company", "Acme").contains("Contact added"));
		String bert = save("0", "first", "Bert", "last", "Olsen", "company", "Bolt", "city", "Elmshorn");
		assertTrue(names(bert).contains("[Anna Berg][Bert Olsen]"));
		// a contact needs a name
		String nameless = save("0", "first", "", "last", "", "company", "Nobody");
		assertTrue(nameless, nameless.contains("Invalid name (empty)"));
		assertFalse(names(browser.get("/contact.do?Action=ViewFolder&IDFolder=" + folder)).contains("(no name)"));

		String edited = save(idOf("Anna Berg", bert), "first", "Anna", "last", "Bergman", "company", "Acme",
			"address1", "12 Elm Street");
		assertTrue(edited, edited.contains("Contact saved") && names(edited).contains("[Anna Bergman][Bert Olsen]"));

		// match types: 0 contains, 3 starts with, 4 is
		assertTrue(names(search("first", "Bergm", "MatchName", "3")).contains("[Anna Bergman]"));
		assertFalse(names(search("first", "ergm", "MatchName", "3")).contains("Anna"));
		assertFalse(names(search("first", "Ann", "MatchName", "4")).contains("Anna"));
		assertTrue(names(search("address", "Elm", "MatchAddress", "0")).contains("[Anna Bergman][Bert Olsen]"));
		String elm = names(search("address", "Elm", "MatchAddress", "3"));
		assertTrue(elm, elm.contains("[Bert Olsen]") && !elm.contains("Anna"));
		String bolt = search("company", "ol", "MatchCompany", "0");
		assertTrue(bolt, names(bolt).contains("[Bert Olsen]") && !names(bolt).contains("Anna"));

		// deleted from the search results by the contact's delete link
		String deleted = browser.follow("contact\\.do\\?[^\"]*IDItem=" + idOf("Bert Olsen", bolt) + "&Action=DeleteItem[^\"]*", bolt);
		assertTrue(deleted, deleted.contains("1 item deleted") && !names(deleted).contains("Bert"));
	}

	@Test
	public void contactsAreImportedFromCsv() throws Exception {
		byte[] csv = "first,last,email,company\nCarl,Dahl,carl@example.com,Cato\nEva,Fisk,eva@example.com,Elm\n"
			.getBytes(StandardCharsets.UTF_8);
		BehindLicenceCheck.Form form = new BehindLicenceCheck.Form(browser.get("/contact.do?Action=ViewBase"), "ImportOutlook")
			.file("File1", "people.csv", csv);
		String imported = browser.submit(form);
		assertTrue(imported, imported.contains("2 contacts imported"));
		assertTrue(names(imported).contains("[Carl Dahl][Eva Fisk]"));
		assertTrue(imported.contains("contact_email</th><td>eva@example.com<"));
		// the import reads uploaded files only: the same form posted without its multipart encoding
		form.multipart = false;
		String plain = browser.submit(form);
		assertTrue(plain, plain.contains("Posted content type isn&#39;t multipart/form-data")
			|| plain.contains("Posted content type isn't multipart/form-data"));
	}
}
