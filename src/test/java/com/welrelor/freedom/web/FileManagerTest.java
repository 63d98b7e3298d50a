package com.welrelor.freedom.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * file.do (FileActions) with manage.do's file folders, shares and link wizard, and the /download/
 * links, on the server started behind the licence check.
 */
public class FileManagerTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public FileManagerTest() throws Exception {
		admin.login("admin", "password");
	}

	public static String first(String regex, String page) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(page);
		assertTrue(regex + " in " + page, m.find());
		return m.group(1);
	}

	/** The id of the folder that the files page lists under name. */
	public static String folderId(String page, String name) {
		return first("filefolder_id</th><td>(\\d+)<(?:(?!filefolder_id<).)*filefolder_name</th><td>" + name + "<", page);
	}

	/** Makes a folder under "My documents" and returns its id. */
	public static String newFolder(BehindLicenceCheck.Browser user, String name) throws Exception {
		String home = folderId(user.get("/file.do?Action=ViewBase"), "My documents");
		String made = user.post("/manage.do", "Action", "Update", "GroupName", "File", "IDFolder", "0",
			"IDFolderDest", home, "name", name);
		assertTrue(made, made.contains("created"));
		return folderId(made, name);
	}

	/** Posts the name/content pairs as the files of a multipart form to path. */
	public static String upload(BehindLicenceCheck.Browser user, String path, String... files) throws Exception {
		String boundary = "b" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < files.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"File").append(i / 2 + 1)
				.append("\"; filename=\"").append(files[i]).append("\"\r\nContent-Type: text/plain\r\n\r\n")
				.append(files[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		return user.exchange(HttpRequest.newBuilder(URI.create(BehindLicenceCheck.base() + path))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
	}

	@Test
	public void filesAreUploadedListedDownloadedAndViewed() throws Exception {
		String base = admin.get("/file.do?Action=ViewBase");
		assertTrue(base, base.contains("filefolder_name</th><td>My documents<"));
		String folder = newFolder(admin, "Papers");
		String dup = admin.post("/manage.do", "Action", "Update", "GroupName", "File", "IDFolder", "0",
			"IDFolderDest", folderId(base, "My documents"), "name", "Papers");
		assertTrue(dup, dup.contains("Name already in use"));

		String listed = upload(admin, "/file.do?Action=DoUpload&IDFolder=" + folder, "a.txt", "hello world", "b.txt", "second");
		assertTrue(listed, listed.contains("2 files uploaded"));
		assertEquals("11", first("file_fullname</th><td>a.txt<.*?file_size</th><td>([^<]*)<", listed));

		String link = first("file_linkdownload</th><td><a href=\"([^\"]*a\\.txt[^\"]*)\"", listed);
		assertTrue(link, link.startsWith("download/a.txt?"));
		HttpResponse<String> download = admin.exchange(HttpRequest.newBuilder(URI.create(BehindLicenceCheck.base() + "/" + link)));
		assertEquals(200, download.statusCode());
		assertEquals("hello world", download.body());
		assertEquals("attachment; filename=\"a.txt\"", download.headers().firstValue("Content-Disposition").orElse(""));

		String view = admin.get("/file.do?Action=ViewItem&ViewContent=true&ItemName=a.txt&IDFolder=" + folder);
		assertTrue(view, view.contains("<pre>hello world</pre>"));
		String missing = admin.get("/file.do?Action=Download&ItemName=none.txt&IDFolder=" + folder);
		assertTrue(missing, missing.contains("File not found: none.txt"));
	}

	@Test
	public void renameCopyLockAndDeleteShowAtOnce() throws Exception {
		String folder = newFolder(admin, "Work");
		String other = newFolder(admin, "Archive");
		upload(admin, "/file.do?Action=DoUpload&IDFolder=" + folder, "old.txt", "text");

		String renamed = admin.post("/file.do", "Action", "UpdateItem", "IDFolder", folder, "ItemName", "old.txt",
			"file_fullname", "new.txt");
		assertTrue(renamed, renamed.contains("1 item renamed") && renamed.contains("file_fullname</th><td>new.txt<"));
		String bad = admin.post("/file.do", "Action", "UpdateItem", "IDFolder", folder, "ItemName", "new.txt",
			"file_fullname", "../x.txt");
		assertTrue(bad, bad.contains("Invalid file name"));

		String copied = admin.post("/file.do", "Action", "CopyGroup", "IDFolder", folder, "IDFolderDest", other, "select_new.txt", "on");
		assertTrue(copied, copied.contains("1 item(s) copied to 'Archive'") || copied.contains("1 item(s) copied to &#39;Archive&#39;"));
		assertTrue(admin.get("/file.do?Action=ViewFolder&IDFolder=" + other).contains("file_fullname</th><td>new.txt<"));

		String locked = admin.post("/file.do", "Action", "Lock", "IDFolder", folder, "ItemName", "new.txt");
		assertTrue(locked, locked.contains("file_islocked</th><td>true<") && locked.contains("file_lockowner</th><td>admin<"));
		String unlocked = admin.post("/file.do", "Action", "Unlock", "IDFolder", folder, "ItemName", "new.txt");
		assertTrue(unlocked, unlocked.contains("file_islocked</th><td>false<"));

		// the delete waits as a flush task: the page that reports it lists the folder without it
		String deleted = admin.post("/file.do", "Action", "DeleteItem", "IDFolder", folder, "ItemName", "new.txt");
		assertTrue(deleted, deleted.contains("1 item deleted"));
		assertFalse(deleted, deleted.contains("file_fullname</th><td>new.txt<"));
		String group = admin.post("/file.do", "Action", "DeleteGroup", "IDFolder", other, "select_new.txt", "on");
		assertTrue(group, group.contains("1 item(s) deleted") && !group.contains("file_fullname</th><td>new.txt<"));
	}

	@Test
	public void foldersSharedWithAnotherUserAreLinkedReadOnly() throws Exception {
		for (String user : new String[] { "fred", "gina" })
			admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", user, "password", user + "pw",
				"communityname", "Default");
		// a share of the community manager (admin) is linked into fred's files by itself
		String team = newFolder(admin, "Team");
		upload(admin, "/file.do?Action=DoUpload&IDFolder=" + team, "plan.txt", "the plan");
		String shared = admin.post("/manage.do?GroupName=File&IDShare=0&Action=UpdateShare&IDFolder=" + team,
			"name", "teamshare", "access", "aselected", "users", "fred", "permission_0", "on");
		assertTrue(shared, shared.contains("created"));
		// gina's share is linked with the link wizard
		BehindLicenceCheck.Browser gina = new BehindLicenceCheck.Browser();
		gina.login("gina", "ginapw");
		String own = newFolder(gina, "Notes");
		upload(gina, "/file.do?Action=DoUpload&IDFolder=" + own, "note.txt", "gina's note");
		assertTrue(gina.post("/manage.do?GroupName=File&IDShare=0&Action=UpdateShare&IDFolder=" + own,
			"name", "notes", "access", "aselected", "users", "fred", "permission_0", "on").contains("created"));

		BehindLicenceCheck.Browser fred = new BehindLicenceCheck.Browser();
		fred.login("fred", "fredpw");
		String auto = folderId(fred.get("/file.do?Action=ViewBase"), "teamshare");
		assertEquals("the plan", fred.get("/download/plan.txt?DownloadType=File&Action=Download&ItemName=plan.txt&IDFolder=" + auto));
		String write = upload(fred, "/file.do?Action=DoUpload&IDFolder=" + auto, "mine.txt", "x");
		assertTrue(write, write.contains("Operation not authorized"));

		String unknown = fred.post("/manage.do", "Action", "CreateLink1", "GroupName", "File", "shareowner", "nobody");
		assertTrue(unknown, unknown.contains("User 'nobody' unknown") || unknown.contains("User &#39;nobody&#39; unknown"));
		String wizard = fred.post("/manage.do", "Action", "CreateLink1", "GroupName", "File", "shareowner", "gina");
		assertTrue(wizard, wizard.contains("name=\"sharename\" value=\"notes\""));
		String denied = fred.post("/manage.do", "Action", "CreateLink2", "GroupName", "File", "shareowner", "gina",
			"sharename", "other", "password", "", "newlinkname", "GinaNotes");
		assertTrue(denied, denied.contains("Access denied"));
		String linked = fred.post("/manage.do", "Action", "CreateLink2", "GroupName", "File", "shareowner", "gina",
			"sharename", "notes", "password", "", "newlinkname", "GinaNotes");
		assertTrue(linked, linked.contains("Link created") && linked.contains("file_fullname</th><td>note.txt<"));
		String link = folderId(fred.get("/file.do?Action=ViewBase"), "GinaNotes");
		assertEquals("gina's note", fred.get("/download/note.txt?DownloadType=File&Action=Download&ItemName=note.txt&IDFolder=" + link));
	}

	@Test
	public void directUploadTakesTheAccountsPassword() throws Exception {
		String done = upload(admin, "/file.do?Action=DoUploadDirect&username=admin&password=password", "direct.txt", "sent");
		assertEquals("File uploaded to folder 'My documents'.", done);
		String home = folderId(admin.get("/file.do?Action=ViewBase"), "My documents");
		assertTrue(admin.get("/file.do?Action=ViewFolder&IDFolder=" + home).contains("file_fullname</th><td>direct.txt<"));
		String wrong = upload(admin, "/file.do?Action=DoUploadDirect&username=admin&password=nope", "other.txt", "x");
		assertTrue(wrong, wrong.startsWith("Invalid password"));
	}

	@Test
	public void textFileIsEditedOnItsViewPage() throws Exception {
		String folder = newFolder(admin, "Texts");
		String listed = upload(admin, "/file.do?Action=DoUpload&IDFolder=" + folder, "note.txt", "first", "big.txt", "x".repeat(1048577));
		String view = admin.follow("[^\"]*ItemName=note\\.txt[^\"]*ViewContent=true[^\"]*", listed);
		String saved = admin.submit(new BehindLicenceCheck.Form(view, "SaveContent").set("FileContent", "second"));
		assertTrue(saved, saved.contains("File saved"));
		assertTrue(admin.follow("[^\"]*ItemName=note\\.txt[^\"]*ViewContent=true[^\"]*", saved).contains("<pre>second</pre>"));
		String big = admin.follow("[^\"]*ItemName=big\\.txt[^\"]*ViewContent=true[^\"]*", saved);
		assertTrue(big, big.contains("File too big for editing"));
	}

	@Test
	public void filesWithPlusOrPercentInTheirNamesAreTheOnesViewedSavedAndDeleted() throws Exception {
		String folder = newFolder(admin, "Odd names");
		String listed = upload(admin, "/file.do?Action=DoUpload&IDFolder=" + folder, "a b.txt", "space", "a+b.txt", "plus", "50%.txt", "percent");
		assertEquals("percent", admin.follow("download/50%25\\.txt\\?[^\"]*", listed));
		String view = admin.follow("[^\"]*ItemName=a%252Bb\\.txt[^\"]*ViewContent=true[^\"]*", listed);
		assertTrue(view, view.contains("file_fullname</th><td>a+b.txt<") && view.contains("<pre>plus</pre>"));
		String saved = admin.submit(new BehindLicenceCheck.Form(view, "SaveContent").set("FileContent", "edited"));
		assertEquals("edited", admin.follow("download/a\\+b\\.txt\\?[^\"]*", saved));
		assertEquals("space", admin.follow("download/a%20b\\.txt\\?[^\"]*", saved));
		String deleted = admin.submit(new BehindLicenceCheck.Form(saved, "DeleteGroup").set("select_a%2Bb.txt", "on", "select_50%25.txt", "on"));
		assertTrue(deleted, deleted.contains("2 item(s) deleted") && deleted.contains("file_fullname</th><td>a b.txt<"));
		assertFalse(deleted, deleted.contains("file_fullname</th><td>a+b.txt<") || deleted.contains("file_fullname</th><td>50%.txt<"));
	}
}
