package com.welrelor.freedom.web;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * mboard.do (MessageBoardController, MailRoots): boards made, opened, posted to and replied in, and
 * /admin mboard_post, on the server started behind the licence check.
 */
public class MessageBoardTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public MessageBoardTest() throws Exception {
		admin.login("admin", "password");
	}

	/** The first id that page shows for kind (messageboard, message). */
	private static String firstId(String kind, String page) {
		Matcher id = Pattern.compile(kind + "_id</th><td>(\\d+)<").matcher(page);
		assertTrue(kind + " in " + page, id.find());
		return id.group(1);
	}

	/** Makes a board through manage.do and returns its id. */
	private String board(String name) throws Exception {
		String made = admin.post("/manage.do", "GroupName", "Message", "IDFolder", "0", "Action", "Update", "name", name);
		assertTrue(made, made.contains("&#39;" + name + "&#39; created") || made.contains("'" + name + "' created"));
		return firstId("messageboard", made);
	}

	@Test
	public void messagesArePostedReadAndReplied() throws Exception {
		String board = board("Garden");
		assertTrue(admin.get("/mboard.do?Action=ViewBase").contains("messageboard_name</th><td>Garden<"));
		String again = admin.post("/manage.do", "GroupName", "Message", "IDFolder", "0", "Action", "Update", "name", "Garden");
		assertTrue(again, again.contains("Name already in use"));

		String posted = admin.post("/mboard.do?Action=PostMessage&IDFolder=" + board, "Subject", "Roses", "Body", "Prune them in March.");
		assertTrue(posted, posted.contains("Message posted") && posted.contains("message_subject</th><td>Roses<"));
		String message = firstId("message", posted);
		String read = admin.get("/mboard.do?Action=ViewItem&IDFolder=" + board + "&IDItem=" + message);
		assertTrue(read, read.contains("message_body</th><td>Prune them in March.<"));

		String reply = admin.get("/mboard.do?Action=Reply&IDFolder=" + board + "&IDItem=" + message);
		assertTrue(reply, reply.contains("value=\"Re: Roses\"") && reply.contains("Original Message:\nPrune them in March."));
		admin.post("/mboard.do?Action=PostMessage&IDFolder=" + board, "Subject", "Re: Roses", "Body", "And in autumn.");
		String list = admin.get("/mboard.do?Action=ViewFolder&SortField=subject&SortDir=asc&IDFolder=" + board);
		assertTrue(list, list.matches("(?s).*message_subject</th><td>Re: Roses<.*message_subject</th><td>Roses<.*"));

		String missing = admin.post("/mboard.do?Action=PostMessage&IDFolder=999999", "Subject", "Lost", "Body", "Lost");
		assertTrue(missing, missing.contains("Object not found"));
	}

	@Test
	public void postCarriesAnUploadedFile() throws Exception {
		String board = board("Photos");
		String compose = admin.follow("mboard\\.do\\?IDFolder=" + board + "&Action=Compose[^\"]*", admin.get("/mboard.do?Action=ViewBase"));
		String pick = admin.follow("attachment\\.do\\?[^\"]*Action=ViewLocalPick[^\"]*", compose);
		admin.submit(new BehindLicenceCheck.Form(pick, "Action=Upload").file("File1", "rose.txt", "red\n".getBytes("UTF-8")));
		String posted = admin.submit(new BehindLicenceCheck.Form(compose, "Action=PostMessage").set("Subject", "Rose", "Body", "See the file."));
		assertTrue(posted, posted.contains("Message posted") && posted.contains("message_hasattachments</th><td>true<"));
		String read = admin.follow("mboard\\.do\\?[^\"]*IDItem=" + firstId("message", posted) + "&Action=ViewItem[^\"]*", posted);
		assertTrue(read, read.contains("inattachment_name</th><td>rose.txt<"));
		assertTrue(read, admin.follow("download/rose\\.txt[^\"]*Action=DownloadInAttachment[^\"]*", read).equals("red\n"));
	}

	@Test
	public void adminPostsToAnExistingBoard() throws Exception {
		String board = board("News");
		String posted = admin.post("/admin", "pwd", "password", "action", "mboard_post", "username", "admin",
			"messageboardname", "News", "subject", "Closed on Friday", "body", "The office is closed.");
		assertTrue(posted, posted.contains("Message posted to message board News"));
		assertTrue(admin.get("/mboard.do?Action=ViewFolder&IDFolder=" + board).contains("message_subject</th><td>Closed on Friday<"));

		String none = admin.post("/admin", "pwd", "password", "action", "mboard_post", "username", "admin",
			"messageboardname", "Nowhere", "subject", "x", "body", "y");
		assertTrue(none, none.contains("Object not found"));
	}
}
