package com.welrelor.freedom.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Mail folders (manage.do for a new folder, mail.do for moving and deleting them, moving messages
 * and importing a folder file), on the server started behind the licence check.
 */
public class MailFolderTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MailFolderTest() throws Exception {
		admin.login("admin", "password");
	}

	/** The id of the mail folder shown under this path on the mail page, or null. */
	public static String folderId(BehindLicenceCheck.Browser user, String path) throws Exception {
		Matcher m = Pattern.compile("(?s)emailfolder_id</th><td>(\\d+)<(?:(?!emailfolder_id<).)*emailfolder_namepath</th><td>"
			+ Pattern.quote(path) + "<").matcher(user.get("/mail.do?Action=ViewBase"));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The id of the message with this subject in the folder, waiting up to 90 s for its delivery (imported
	 * messages wait for the DirectIn spool's pass, once a minute).
	 */
	public static String messageId(BehindLicenceCheck.Browser user, String folder, String subject) throws Exception {
		Pattern p = Pattern.compile("(?s)email_id</th><td>(\\d+)<(?:(?!email_id<).)*email_subject</th><td>" + Pattern.quote(subject) + "<");
		for (int i = 0; i < 180; i++) {
			Matcher m = p.matcher(user.get("/mail.do?Action=ViewFolder&IDFolder=" + folder));
			if (m.find()) return m.group(1);
			Thread.sleep(500);
		}
		throw new AssertionError("no message '" + subject + "' in folder " + folder);
	}

	@Test
	public void aMailFolderFileIsImportedFromTheFolderPage() throws Exception {
		String in = folderId(admin, "in");
		String inbox = admin.follow("[^\"]*IDFolder=" + in + "&Action=ViewFolder[^\"]*", admin.get("/mail.do?Action=ViewBase"));
		byte[] mbox = ("From alice@example.org Mon Jan  1 10:00:00 2024\nFrom: alice@example.org\nSubject: Imported one\n\nfirst body\n\n"
			+ "From bob@example.org Mon Jan  1 11:00:00 2024\nFrom: bob@example.org\nSubject: Imported two\n\nsecond body\n")
			.getBytes(StandardCharsets.US_ASCII);
		String done = admin.submit(new BehindLicenceCheck.Form(inbox, "ImportMailFolder").file("File1", "Old mail", mbox));
		assertTrue(done, done.contains("2 messages imported to 1 folders"));
		String imported = folderId(admin, "in/Old mail");
		messageId(admin, imported, "Imported one");
		messageId(admin, imported, "Imported two");

		// a folder file is imported into a new folder of its name only
		assertTrue(admin.submit(new BehindLicenceCheck.Form(inbox, "ImportMailFolder").file("File1", "Old mail", mbox))
			.contains("Name 'Old mail' already in use"));
	}

	@Test
	public void foldersAreMadeMovedAndDeletedAndMessagesMoved() throws Exception {
		// a top-level folder (no IDFolderDest) and one below it
		assertTrue(admin.post("/manage.do", "GroupName", "Mail", "IDFolder", "0", "Action", "Update", "name", "Projects")
			.contains("'Projects' created"));
		String projects = folderId(admin, "Projects");
		assertTrue(admin.post("/manage.do", "GroupName", "Mail", "IDFolder", "0", "Action", "Update", "name", "Plans",
			"IDFolderDest", projects).contains("'Plans' created"));
		String plans = folderId(admin, "Projects/Plans");
		assertTrue(admin.post("/manage.do", "GroupName", "Mail", "IDFolder", "0", "Action", "Update", "name", "Archive")
			.contains("'Archive' created"));
		String archive = folderId(admin, "Archive");

		assertTrue(admin.post("/mail.do", "Action", "MoveFolders", "IDFolderDest", archive, "select_" + plans, "on")
			.contains("1 item(s) moved"));
		assertTrue(plans.equals(folderId(admin, "Archive/Plans")));

		// two messages to oneself, moved from the inbox into the moved folder
		String in = folderId(admin, "in");
		admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "First note", "Body", "one");
		admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "Second note", "Body", "two");
		String first = messageId(admin, in, "First note");
		String second = messageId(admin, in, "Second note");
		assertTrue(admin.post("/mail.do", "Action", "MoveGroup", "IDFolder", in, "IDFolderDest", plans,
			"select_" + first, "on", "select_" + second, "on").contains("2 emails moved"));
		String moved = admin.get("/mail.do?Action=ViewFolder&IDFolder=" + plans);
		assertTrue(moved, moved.contains("email_subject</th><td>First note<") && moved.contains("email_subject</th><td>Second note<"));
		assertFalse(admin.get("/mail.do?Action=ViewFolder&IDFolder=" + in).contains("First note"));

		assertTrue(admin.post("/mail.do", "Action", "DeleteFolders", "select_" + in, "on").contains("You cannot delete a system folder"));
		assertTrue(admin.post("/mail.do", "Action", "DeleteFolders", "select_" + archive, "on").contains("1 item(s) deleted"));
		assertTrue(admin.get("/manage.do?GroupName=Mail&Action=Delete&IDFolder=" + projects).contains("Object deleted"));
		String left = admin.get("/mail.do?Action=ViewBase");
		assertFalse(left, left.contains(">Archive") || left.contains(">Projects"));
	}
}
