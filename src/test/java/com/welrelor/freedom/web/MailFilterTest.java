package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Mail filters (mail.do UpdateFilter): one made on the web page moves the matching incoming
 * messages into its folder, on the server started behind the licence check.
 */
public class MailFilterTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MailFilterTest() throws Exception {
		admin.login("admin", "password");
	}

	@Test
	public void filterMovesMatchingIncomingMail() throws Exception {
		// a delivery before the filter exists, so that the filters of the recipient were read once already
		String in = MailFolderTest.folderId(admin, "in");
		admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "Before", "Body", "x");
		assertNotNull(MailFolderTest.messageId(admin, in, "Before"));

		admin.post("/manage.do", "GroupName", "Mail", "IDFolder", "0", "Action", "Update", "name", "Urgent");
		String urgent = MailFolderTest.folderId(admin, "Urgent");
		String made = admin.post("/mail.do", "Action", "UpdateFilter", "IDFolder", "0", "FilterName", "urgent mail",
			"FilterMatchType", "2", "FilterMatchText", "urgent", "FilterAction", "1", "FilterDestination", "Urgent");
		assertTrue(made, made.contains("Filter created") && made.contains("mailfiltermatch_matchtext</th><td>urgent<")
			&& made.contains("mailfilteraction_destination</th><td>Urgent<"));
		assertTrue(admin.get("/mail.do?Action=ListFilters").contains("urgent mail"));

		admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "Very URGENT matter", "Body", "x");
		admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "Routine", "Body", "x");
		assertNotNull(MailFolderTest.messageId(admin, urgent, "Very URGENT matter"));
		assertNotNull(MailFolderTest.messageId(admin, in, "Routine"));
		assertFalse(admin.get("/mail.do?Action=ViewFolder&IDFolder=" + in).contains("Very URGENT matter"));

		// incoming mail may not be moved into the sent folder
		assertTrue(admin.post("/mail.do", "Action", "UpdateFilter", "IDFolder", "0", "FilterName", "to sent",
			"FilterMatchType", "0", "FilterMatchText", "x", "FilterAction", "1", "FilterDestination", "sent")
			.contains("You cannot move / copy incoming messages to the 'out' or 'sent' folder"));
	}
}
