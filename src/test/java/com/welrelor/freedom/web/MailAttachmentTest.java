package com.welrelor.freedom.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * Mail attachments: a file uploaded on attachment.do goes with a message, and the received copy is
 * downloaded through its /download/* link and forwarded, on the server started behind the licence
 * check.
 */
public class MailAttachmentTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MailAttachmentTest() throws Exception {
		admin.login("admin", "password");
	}

	@Test
	public void uploadedFileGoesWithMailAndIsDownloaded() throws Exception {
		String uploaded = admin.upload("/attachment.do?Action=Upload&AttachmentsKey=k1&IDFolder=0", "file1", "notes.txt",
			"Notes 1, 2\n".getBytes("UTF-8"));
		assertTrue(uploaded, uploaded.contains("1 attachments uploaded") && uploaded.contains("outattachment_name</th><td>notes.txt<")
			&& uploaded.contains("outattachment_size</th><td>11<"));
		assertTrue(admin.post("/attachment.do", "Action", "Upload").contains("Missing parameter: AttachmentsKey"));

		String sent = admin.post("/mail.do", "Action", "Send", "To", "admin@localhost", "Subject", "The notes", "Body", "Attached",
			"AttachmentsKey", "k1");
		assertTrue(sent, sent.contains("Email sent"));
		String in = MailFolderTest.folderId(admin, "in");
		String id = MailFolderTest.messageId(admin, in, "The notes");
		String read = admin.get("/mail.do?Action=ViewItem&IDFolder=" + in + "&IDItem=" + id);
		Matcher link = Pattern.compile("inattachment_linkdownload</th><td><a href=\"([^\"]+)\"").matcher(read);
		assertTrue(read, read.contains("inattachment_name</th><td>notes.txt<") && link.find());
		assertTrue(link.group(1), link.group(1).startsWith("download/notes.txt?"));
		assertEquals("Notes 1, 2\n", admin.get("/" + link.group(1)));

		String forward = admin.get("/mail.do?Action=Forward&IDFolder=" + in + "&IDItem=" + id);
		assertTrue(forward, forward.contains("emailcompose_isforward</th><td>true<") && forward.contains("outattachment_name</th><td>notes.txt<"));
	}
}
