package com.welrelor.freedom.web;

import static com.valnorel.start.BehindLicenceCheck.first;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.valnorel.start.BehindLicenceCheck.Form;

/**
 * manage.do (ManageAction), reached from the module pages' dn:group block: folders of a group made,
 * renamed and deleted, and a calendar shared and linked by another user, on the server started
 * behind the licence check.
 */
public class ManageTest {
	private static final String NEW_FOLDER = "manage\\.do\\?[^\"]*Action=NewFolder[^\"]*";
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public ManageTest() throws Exception {
		admin.login("admin", "password");
	}

	/** The manage page (EditFolder) of the folder named name, by its link in a module page's group block. */
	private static String manage(BehindLicenceCheck.Browser browser, String name, String page) throws Exception {
		return browser.get(BehindLicenceCheck.relative(first("managefolder_name</th><td>" + Pattern.quote(name)
			+ "</td></tr>\\s*<tr><th>managefolder_linkmanage</th><td><a href=\"([^\"]*)\"", page)));
	}

	/** The folder made on the module page's new-folder link and its served form. */
	private String make(String module, String name) throws Exception {
		return admin.submit(new Form(admin.follow(NEW_FOLDER, admin.get("/" + module + ".do?Action=ViewBase")), "Action=Update")
			.set("name", name));
	}

	private static boolean created(String name, String page) {
		return page.contains("&#39;" + name + "&#39; created") || page.contains("'" + name + "' created");
	}

	@Test
	public void mailFolderBoardAndFileFolderAreMadeFromTheModulePages() throws Exception {
		String[][] made = {{"mail", "emailfolder", "Projects"}, {"mboard", "messageboard", "Notices"}, {"file", "filefolder", "Papers"}};
		for (String[] m : made) {
			String page = make(m[0], m[2]);
			assertTrue(page, created(m[2], page));
			assertTrue(m[0], admin.get("/" + m[0] + ".do?Action=ViewBase").contains(m[1] + "_name</th><td>" + m[2] + "<"));
		}
		String empty = make("mboard", "");
		assertTrue(empty, empty.contains("Missing parameter: name"));
	}

	@Test
	public void contactFolderIsMadeRenamedAndDeleted() throws Exception {
		assertTrue(created("Friends", make("contact", "Friends")));

		String edit = manage(admin, "Friends", admin.get("/contact.do?Action=ViewBase"));
		String renamed = admin.submit(new Form(edit, "Action=Update").set("name", "Pals"));
		assertTrue(renamed, renamed.contains("Object renamed"));
		edit = manage(admin, "Pals", admin.get("/contact.do?Action=ViewBase"));
		String slash = admin.submit(new Form(edit, "Action=Update").set("name", "a/b"));
		assertTrue(slash, slash.contains("Invalid character: /"));

		assertTrue(admin.follow("manage\\.do\\?[^\"]*Action=Delete&[^\"]*", edit).contains("Object deleted"));
		assertFalse(admin.get("/contact.do?Action=ViewBase").contains(">Pals<"));
	}

	@Test
	public void sharedCalendarIsLinkedByAnotherUser() throws Exception {
		admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", "vera", "password", "verapw",
			"communityname", "Default");
		assertTrue(created("Team", make("calendar", "Team")));
		String edit = manage(admin, "Team", admin.get("/calendar.do?Action=ViewBase"));
		String share = admin.follow("manage\\.do\\?[^\"]*Action=NewShare[^\"]*", edit);
		String shared = admin.submit(new Form(share, "Action=UpdateShare").set("access", "aselected", "users", "vera",
			"permission_0", "on"));
		assertTrue(shared, shared.contains("Share &#39;Team&#39; created") || shared.contains("Share 'Team' created"));

		BehindLicenceCheck.Browser vera = new BehindLicenceCheck.Browser();
		vera.login("vera", "verapw");
		String wizard = vera.follow("manage\\.do\\?[^\"]*Action=LinkWizard[^\"]*", vera.get("/calendar.do?Action=ViewBase"));
		String shares = vera.submit(new Form(wizard, "manage.do").set("shareowner", "admin"));
		String linked = vera.submit(new Form(shares, "manage.do").set("sharename", "Team", "newlinkname", "AdminTeam"));
		assertTrue(linked, linked.contains("Link created"));
		assertTrue(vera.get("/calendar.do?Action=ViewBase").contains("calendar_name</th><td>AdminTeam<"));

		// a shared folder's deletion is reported as "Link deleted"
		String deleted = admin.follow("manage\\.do\\?[^\"]*Action=Delete&[^\"]*", manage(admin, "Team", admin.get("/calendar.do?Action=ViewBase")));
		assertTrue(deleted, deleted.contains("Link deleted") && !deleted.contains("calendar_name</th><td>Team<"));
	}
}
