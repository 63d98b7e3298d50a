package com.welrelor.freedom.web;

import static com.valnorel.start.BehindLicenceCheck.first;
import static com.valnorel.start.BehindLicenceCheck.id;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * manage.do (ManageAction): folders of a group made, renamed and deleted, and a calendar shared
 * and linked by another user, on the server started behind the licence check.
 */
public class ManageTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public ManageTest() throws Exception {
		admin.login("admin", "password");
	}

	@Test
	public void contactFolderIsMadeRenamedAndDeleted() throws Exception {
		String root = first("contactfolder_id</th><td>(\\d+)<", admin.get("/contact.do?Action=ViewBase"));
		String made = admin.post("/manage.do", "GroupName", "Contact", "IDFolder", "0", "Action", "Update",
			"name", "Friends", "IDFolderDest", root);
		assertTrue(made, made.contains("&#39;Friends&#39; created") || made.contains("'Friends' created"));
		String folder = first("contactfolder_id</th><td>(\\d+)<", made);

		String renamed = admin.post("/manage.do", "GroupName", "Contact", "IDFolder", folder, "Action", "Update", "name", "Pals");
		assertTrue(renamed, renamed.contains("Object renamed"));
		assertTrue(admin.get("/contact.do?Action=ViewFolder&IDFolder=" + root).contains("<option value=\"" + folder + "\">Pals<"));
		String slash = admin.post("/manage.do", "GroupName", "Contact", "IDFolder", folder, "Action", "Update", "name", "a/b");
		assertTrue(slash, slash.contains("Invalid character: /"));

		assertTrue(admin.get("/manage.do?GroupName=Contact&Action=Delete&IDFolder=" + folder).contains("Object deleted"));
		assertFalse(admin.get("/contact.do?Action=ViewFolder&IDFolder=" + root).contains(">Pals<"));
	}

	@Test
	public void sharedCalendarIsLinkedByAnotherUser() throws Exception {
		admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", "vera", "password", "verapw",
			"communityname", "Default");
		assertTrue(admin.post("/manage.do", "GroupName", "Calendar", "IDFolder", "0", "Action", "Update", "name", "Team")
			.contains("calendar_name</th><td>Team<"));
		String calendar = id("calendar", "name", "Team",
			admin.get("/calendar.do?Action=ViewBase"));
		String shared = admin.post("/manage.do?GroupName=Calendar&IDFolder=" + calendar + "&IDShare=0&Action=UpdateShare",
			"name", "TeamShare", "access", "apublic", "permission_0", "on");
		assertTrue(shared, shared.contains("Share &#39;TeamShare&#39; created") || shared.contains("Share 'TeamShare' created"));

		BehindLicenceCheck.Browser vera = new BehindLicenceCheck.Browser();
		vera.login("vera", "verapw");
		String wizard = vera.post("/manage.do", "Action", "CreateLink1", "GroupName", "Calendar", "shareowner", "admin");
		assertTrue(wizard, wizard.contains("value=\"TeamShare\""));
		String linked = vera.post("/manage.do", "Action", "CreateLink2", "GroupName", "Calendar", "shareowner", "admin",
			"sharename", "TeamShare", "password", "", "newlinkname", "AdminTeam");
		assertTrue(linked, linked.contains("Link created"));
		assertTrue(vera.get("/calendar.do?Action=ViewBase").contains("calendar_name</th><td>AdminTeam<"));

		String renamed = admin.post("/manage.do", "GroupName", "Calendar", "IDFolder", calendar, "Action", "Update", "name", "Crew");
		assertTrue(renamed, renamed.contains("Object renamed") && renamed.contains("calendar_name</th><td>Crew<"));
		String deleted = admin.get("/manage.do?GroupName=Calendar&Action=Delete&IDFolder=" + calendar);
		// a shared folder's deletion is reported as "Link deleted"
		assertTrue(deleted, deleted.contains("Link deleted") && !deleted.contains(">Crew<"));
	}
}
