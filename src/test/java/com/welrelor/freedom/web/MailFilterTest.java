package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Mail filters (mail.do ComposeFilter, UpdateFilter, ComposeFilterMatch): one made on its page, with a
 * second condition added from the filter's page, moves the matching incoming messages into its
 * folder, on the server started behind the licence check.
 */
public class MailFilterTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MailFilterTest() throws Exception {
		admin.login("admin", "password");
	}

	@Test
	public void filterMovesMatchingIncomingMail() throws Exception {
		admin.post("/manage.do", "GroupName", "Mail", "IDFolder", "0", "Action", "Update", "name", "Urgent");
		String urgent = MailFolderTest.folderId(admin, "Urgent");
		String in = MailFolderTest.folderId(admin, "in");
		String filters = admin.follow("[^\"]*Action=ListFilters", admin.get("/mail.do?Action=ViewBase"));
		String filter = admin.follow("[^\"]*Action=ComposeFilter&[^\"]*", filters);
		String made = admin.submit(new BehindLicenceCheck.Form(filter, "UpdateFilter").set("FilterName", "urgent mail",
			"FilterMatchType", "2", "FilterMatchText", "urgent", "FilterAction", "1", "FilterDestination", "Urgent"));
		assertTrue(made, made.contains("Filter created") && made.contains("mailfiltermatch_matchtext</th><td>urgent<")
			&& made.contains("mailfilteraction_destination</th><td>Urgent<"));
		String match = admin.follow("[^\"]*Action=ComposeFilterMatch[^\"]*", made);
		String added = admin.submit(new BehindLicenceCheck.Form(match, "UpdateFilterMatch").set("FilterMatchType", "2",
			"FilterMatchText", "important"));
		assertTrue(added, added.contains("mailfiltermatch_matchtext</th><td>urgent<")
			&& added.contains("mailfiltermatch_matchtext</th><td>important<"));

		for (String subject : new String[] {"Very URGENT matter", "Important notice", "Routine"}) {
			String compose = admin.follow("[^\"]*Action=Compose", admin.get("/mail.do?Action=ViewBase"));
			admin.submit(new BehindLicenceCheck.Form(compose, "Action=Send").set("To", "admin@localhost", "Subject", subject, "Body", "x"));
		}
		assertNotNull(MailFolderTest.messageId(admin, urgent, "Very URGENT matter"));
		assertNotNull(MailFolderTest.messageId(admin, urgent, "Important notice"));
		assertNotNull(MailFolderTest.messageId(admin, in, "Routine"));
		assertFalse(admin.get("/mail.do?Action=ViewFolder&IDFolder=" + in).contains("Very URGENT matter"));

		// incoming mail may not be moved into the sent folder
		assertTrue(admin.submit(new BehindLicenceCheck.Form(filter, "UpdateFilter").set("FilterName", "to sent",
			"FilterMatchType", "0", "FilterMatchText", "x", "FilterAction", "1", "FilterDestination", "sent"))
			.contains("You cannot move / copy incoming messages to the 'out' or 'sent' folder"));
	}
}
