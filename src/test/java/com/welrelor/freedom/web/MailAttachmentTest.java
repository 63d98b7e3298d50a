package com.welrelor.freedom.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.valnorel.start.BehindLicenceCheck.Form;

/**
 * Mail attachments, from the compose page's attachment links: a file uploaded from this computer, a file
 * from My documents and a contact go with a message, and the received copy is downloaded through its
 * /download/* link and forwarded, on the server started behind the licence check.
 */
public class MailAttachmentTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MailAttachmentTest() throws Exception {
		admin.login("admin", "password");
	}

	/** Sends the compose page's form to admin and returns the message as read in the inbox. */
	private String sendAndRead(String compose, String subject) throws Exception {
		String sent = admin.submit(new Form(compose, "Action=Send").set("To", "admin@localhost", "Subject", subject, "Body", "Attached"));
		assertTrue(sent, sent.contains("Email sent"));
		String in = MailFolderTest.folderId(admin, "in");
		return admin.get("/mail.do?Action=ViewItem&IDFolder=" + in + "&IDItem=" + MailFolderTest.messageId(admin, in, subject));
	}

	@Test
	public void uploadedFileGoesWithMailAndIsDownloaded() throws Exception {
		String compose = admin.get("/mail.do?Action=Compose");
		String pick = admin.follow("attachment\\.do\\?[^\"]*Action=ViewLocalPick[^\"]*", compose);
		String uploaded = admin.submit(new Form(pick, "Action=Upload").file("File1", "100%.txt", "Notes 1, 2\n".getBytes("UTF-8")));
		assertTrue(uploaded, uploaded.contains("1 attachments uploaded") && uploaded.contains("outattachment_name</th><td>100%.txt<")
			&& uploaded.contains("outattachment_size</th><td>11<"));
		assertTrue(admin.post("/attachment.do", "Action", "Upload").contains("Missing parameter: AttachmentsKey"));

		String read = sendAndRead(compose, "The notes");
		Matcher link = Pattern.compile("inattachment_linkdownload</th><td><a href=\"([^\"]+)\"").matcher(read);
		assertTrue(read, read.contains("inattachment_name</th><td>100%.txt<") && link.find());
		assertTrue(link.group(1), link.group(1).startsWith("download/100%25.txt?"));
		assertEquals("Notes 1, 2\n", admin.get("/" + link.group(1)));

		String forward = admin.follow("mail\\.do\\?[^\"]*Action=Forward[^\"]*", read);
		assertTrue(forward, forward.contains("emailcompose_isforward</th><td>true<") && forward.contains("outattachment_name</th><td>100%.txt<"));
		assertTrue(sendAndRead(forward, "Forwarded notes").contains("inattachment_name</th><td>100%.txt<"));
	}

	@Test
	public void fileFromMyDocumentsGoesWithMail() throws Exception {
		String upload = admin.follow("file\\.do\\?[^\"]*Action=Upload[^\"]*", admin.get("/file.do?Action=ViewBase"));
		admin.submit(new Form(upload, "Action=DoUpload").file("File1", "a+b.txt", "plus\n".getBytes("UTF-8"))
			.file("File2", "a b.txt", "space\n".getBytes("UTF-8")));

		String compose = admin.get("/mail.do?Action=Compose");
		String base = admin.follow("attachment\\.do\\?[^\"]*Action=ViewRemotePick[^\"]*", compose);
		assertTrue(base, admin.submit(new Form(base, "attachment.do")).contains("Missing parameter: IDFolder"));
		String folder = admin.follow("file\\.do\\?[^\"]*Action=ViewFolder[^\"]*CustomPage=[^\"]*", base);
		String added = admin.submit(new Form(folder, "attachment.do").set("select_a%2Bb.txt", "on"));
		assertTrue(added, added.contains("1 attachments added") && added.contains("outattachment_name</th><td>a+b.txt<"));

		String read = sendAndRead(compose, "From my documents");
		assertTrue(read, read.contains("inattachment_name</th><td>a+b.txt<") && !read.contains("a b.txt"));
		assertEquals("plus\n", admin.follow("download/[^\"]*Action=DownloadInAttachment[^\"]*", read));
	}

	@Test
	public void contactFromTheUserDirectoryGoesWithMail() throws Exception {
		String compose = admin.get("/mail.do?Action=Compose");
		String pick = admin.follow("attachment\\.do\\?[^\"]*Action=ViewContactPick[^\"]*", compose);
		assertTrue(pick, admin.submit(new Form(pick, "attachment.do")).contains("No items selected"));
		String directory = admin.follow("contact\\.do\\?[^\"]*CustomPage=[^\"]*", pick);
		String community = admin.follow("contact\\.do\\?[^\"]*CustomPage=[^\"]*", directory);
		String added = admin.submit(new Form(community, "attachment.do")
			.set("select_" + BehindLicenceCheck.id("contact", "fullname", "admin", community), "on"));
		assertTrue(added, added.contains("1 attachments added") && added.contains("outattachment_type</th><td>contact<"));

		assertTrue(sendAndRead(compose, "A card").contains("inattachment_name</th><td>admin.vcf<"));
	}

	@Test
	public void fileFromMyDocumentsNamedLikeAnUploadedOneGoesWithMail() throws Exception {
		String upload = admin.follow("file\\.do\\?[^\"]*Action=Upload[^\"]*", admin.get("/file.do?Action=ViewBase"));
		admin.submit(new Form(upload, "Action=DoUpload").file("File1", "same.txt", "documents\n".getBytes("UTF-8")));

		String compose = admin.get("/mail.do?Action=Compose");
		String pick = admin.follow("attachment\\.do\\?[^\"]*Action=ViewLocalPick[^\"]*", compose);
		admin.submit(new Form(pick, "Action=Upload").file("File1", "same.txt", "computer\n".getBytes("UTF-8")));
		String base = admin.follow("attachment\\.do\\?[^\"]*Action=ViewRemotePick[^\"]*", compose);
		String folder = admin.follow("file\\.do\\?[^\"]*Action=ViewFolder[^\"]*CustomPage=[^\"]*", base);
		String added = admin.submit(new Form(folder, "attachment.do").set("select_same.txt", "on"));
		assertTrue(added, added.contains("1 attachments added"));

		String read = sendAndRead(compose, "Both named same");
		Matcher link = Pattern.compile("inattachment_linkdownload</th><td><a href=\"([^\"]+)\"").matcher(read);
		String contents = "";
		while (link.find()) contents += admin.get("/" + link.group(1));
		assertTrue(read + contents, contents.contains("computer\n") && contents.contains("documents\n"));
	}
}
