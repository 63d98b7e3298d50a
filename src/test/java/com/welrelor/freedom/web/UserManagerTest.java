package com.welrelor.freedom.web;

import static com.valnorel.start.BehindLicenceCheck.id;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * usermanager.do (ManagerHandler): domains, communities, users and user classes, as the admin
 * reaches them with the pages' forms, on the server started behind the licence check.
 */
public class UserManagerTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();

	public UserManagerTest() throws Exception {
		admin.login("admin", "password");
	}

	private String defaultCommunity() throws Exception {
		return id("community", "name", "Default", admin.get("/usermanager.do?Action=ViewDomain&IDDomain=1"));
	}

	@Test
	public void domainsAreListedMadeAndDeleted() throws Exception {
		String made = admin.post("/usermanager.do?Action=UpdateDomain", "IDDomain", "0", "DomainName", "farm.example",
			"DomainDescription", "Farm", "DomainDiskQuota", "-1", "Password1", "farmpw", "Password2", "farmpw");
		assertTrue(made, made.contains("Domain created"));
		String list = admin.get("/usermanager.do?Action=ViewBase");
		assertTrue(list, list.contains("domain_name</th><td>localhost<"));
		String farm = id("domain", "name", "farm.example", list);

		// a domain's own administrator: the domain of the session's user is the default
		BehindLicenceCheck.Browser farmAdmin = new BehindLicenceCheck.Browser();
		farmAdmin.login("admin@farm.example", "farmpw");
		String managed = farmAdmin.get("/usermanager.do?Action=ViewManagedCommunitites");
		assertTrue(managed, managed.contains("<title>Managed communities</title>") && managed.contains("community_name</th><td>Default<"));

		String deleted = admin.get("/usermanager.do?Action=DeleteDomain&IDDomain=" + farm);
		assertTrue(deleted, deleted.contains("Domain deleted") && !deleted.contains("farm.example"));
		assertTrue(admin.get("/usermanager.do?Action=DeleteDomain&IDDomain=1").contains("The default domain cannot be deleted!"));
		String mismatch = admin.post("/usermanager.do?Action=UpdateDomain", "IDDomain", "0", "DomainName", "x.example",
			"DomainDescription", "", "DomainDiskQuota", "-1", "Password1", "a1", "Password2", "b2");
		assertTrue(mismatch, mismatch.contains("Passwords don&#39;t match") || mismatch.contains("Passwords don't match"));
	}

	@Test
	public void userOfAClassIsMadeEditedAndDeleted() throws Exception {
		String classes = admin.post("/usermanager.do?Action=UpdateUserClass", "IDDomain", "1", "IDItem", "0",
			"UserClassName", "Mailonly", "select_use_email", "on");
		assertTrue(classes, classes.contains("Object updated"));
		String folder = defaultCommunity();
		String form = admin.get("/usermanager.do?Action=EditItem&IDDomain=1&IDFolder=" + folder + "&IDItem=0");
		assertTrue(form, form.contains("<option value=\"Mailonly\">"));
		String made = admin.post("/usermanager.do?Action=UpdateUser", "IDDomain", "1", "IDFolder", folder, "IDItem", "0",
			"UserName", "sam", "UserDiskQuota", "-1", "UserClassId", "Mailonly", "Password1", "sampw", "Password2", "sampw");
		assertTrue(made, made.contains("User created"));
		String sam = id("user", "username", "sam", made);

		// the class grants mail and nothing else
		BehindLicenceCheck.Browser user = new BehindLicenceCheck.Browser();
		assertTrue(user.login("sam", "sampw").contains("account_username</th><td>sam<"));
		assertTrue(user.get("/mail.do?Action=ViewBase").contains("<title>Mail</title>"));
		assertTrue(user.get("/calendar.do?Action=ViewBase").contains("Operation not authorized"));

		// an edit that keeps the password keeps the user's session
		String edited = admin.post("/usermanager.do?Action=UpdateUser", "IDDomain", "1", "IDFolder", folder, "IDItem", sam,
			"UserName", "sam", "UserDiskQuota", "100", "UserClassId", "Normal", "Password1", "sampw", "Password2", "sampw");
		assertTrue(edited, edited.contains("User updated"));
		assertTrue(user.get("/home.do?Action=Home").contains("account_username</th><td>sam<"));
		assertTrue(user.get("/calendar.do?Action=ViewBase").contains("<title>Calendars</title>"));
		admin.post("/usermanager.do?Action=UpdateUser", "IDDomain", "1", "IDFolder", folder, "IDItem", sam,
			"UserName", "sam", "UserDiskQuota", "100", "UserClassId", "Normal", "Password1", "sampw2", "Password2", "sampw2");
		assertTrue(new BehindLicenceCheck.Browser().login("sam", "sampw").contains("Invalid password for user sam"));
		assertTrue(new BehindLicenceCheck.Browser().login("sam", "sampw2").contains("account_username</th><td>sam<"));

		String deleted = admin.get("/usermanager.do?Action=DeleteUser&IDDomain=1&IDFolder=" + folder + "&IDItem=" + sam);
		assertTrue(deleted, deleted.contains("User deleted"));
		assertFalse(deleted.contains("user_username</th><td>sam<"));
	}

	@Test
	public void userClassIsRenamedAndDeleted() throws Exception {
		String made = admin.post("/usermanager.do?Action=UpdateUserClass", "IDDomain", "1", "IDItem", "0",
			"UserClassName", "Guests", "select_use_contacts", "on");
		String guests = id("userclass", "name", "Guests", made);
		String renamed = admin.post("/usermanager.do?Action=UpdateUserClass", "IDDomain", "1", "IDItem", guests,
			"UserClassName", "Visitors", "select_use_contacts", "on", "select_use_files", "on");
		assertTrue(renamed, renamed.contains("userclass_name</th><td>Visitors<") && !renamed.contains("Guests"));
		String edit = admin.get("/usermanager.do?Action=EditUserClass&IDDomain=1&IDItem=" + guests);
		assertTrue(edit, edit.contains("name=\"select_use_files\" value=\"on\" checked"));
		assertFalse(edit, edit.contains("name=\"select_use_email\" value=\"on\" checked"));

		String deleted = admin.get("/usermanager.do?Action=DeleteUserClass&IDDomain=1&IDItem=" + guests);
		assertFalse(deleted, deleted.contains("Visitors"));
		assertTrue(admin.get("/usermanager.do?Action=DeleteUserClass&IDDomain=1&IDItem=89").contains("You cannot delete this object"));
	}

	@Test
	public void communityIsMadeEditedAndDeleted() throws Exception {
		String made = admin.post("/usermanager.do?Action=UpdateCommunity", "IDDomain", "1", "IDFolder", "0",
			"CommunityName", "crew", "CommunityDescription", "Crew", "CommunityDiskQuota", "-1", "ManagerName", "admin");
		assertTrue(made, made.contains("Community created"));
		String crew = id("community", "name", "crew", admin.get("/usermanager.do?Action=ViewDomain&IDDomain=1"));
		String form = admin.get("/usermanager.do?Action=EditFolder&IDDomain=1&IDFolder=" + crew);
		assertTrue(form, form.contains("name=\"ManagerName\" value=\"admin\""));

		String edited = admin.post("/usermanager.do?Action=UpdateCommunity", "IDDomain", "1", "IDFolder", crew,
			"CommunityName", "crew2", "CommunityDescription", "Crew 2", "CommunityDiskQuota", "50", "ManagerName", "admin");
		assertTrue(edited, edited.contains("Community updated") && edited.contains("community_name</th><td>crew2<"));
		String noManager = admin.post("/usermanager.do?Action=UpdateCommunity", "IDDomain", "1", "IDFolder", crew,
			"CommunityName", "crew2", "CommunityDescription", "", "CommunityDiskQuota", "50", "ManagerName", "");
		assertTrue(noManager, noManager.contains("Missing parameter: ManagerName"));

		String member = admin.post("/usermanager.do?Action=UpdateUser", "IDDomain", "1", "IDFolder", crew, "IDItem", "0",
			"UserName", "nina", "UserDiskQuota", "-1", "UserClassId", "Normal", "Password1", "ninapw", "Password2", "ninapw");
		String manager = admin.post("/usermanager.do?Action=SetManager&IDDomain=1&IDFolder=" + crew,
			"select_" + id("user", "username", "nina", member), "on");
		assertTrue(manager, manager.contains("Manager role assigned to user &#39;nina&#39;") || manager.contains("Manager role assigned to user 'nina'"));
		assertTrue(manager, manager.contains("community_manager</th><td>nina<"));

		String deleted = admin.get("/usermanager.do?Action=DeleteCommunity&IDDomain=1&IDFolder=" + crew);
		assertTrue(deleted, deleted.contains("Community deleted") && !deleted.contains("crew2"));
	}

	@Test
	public void usersAreBulkCreatedFromTheDomainPage() throws Exception {
		// community, user, password, quota in MB, user class, first, middle, last: one record a line
		String domain = admin.follow("usermanager\\.do\\?Action=ViewDomain&IDDomain=1&[^\"]*", admin.get("/usermanager.do?Action=ViewBase"));
		String made = admin.submit(new BehindLicenceCheck.Form(domain, "BulkCreate").file("File1", "users.csv",
			"Default,bulk1,bulk1pw,10,Normal,Ann,,Bulk\nTeam;bulk2;bulk2pw;-1;Normal;Ben;M;Bulk\n".getBytes("UTF-8")));
		assertTrue(made, made.contains("2 new user accounts created") && made.contains("community_name</th><td>team<"));
		assertTrue(new BehindLicenceCheck.Browser().login("bulk2", "bulk2pw").contains("account_communityname</th><td>team<"));

		String wrongClass = admin.submit(new BehindLicenceCheck.Form(domain, "BulkCreate").file("File1", "users.csv",
			"Default,bulk3,bulk3pw,10,Nosuchclass,Cy,,Bulk\n".getBytes("UTF-8")));
		assertTrue(wrongClass, wrongClass.contains("Error in line 1: Object not found: Nosuchclass"));
	}

	@Test
	public void lastLineOfABulkFileNeedsNoLineBreak() throws Exception {
		String domain = admin.follow("usermanager\\.do\\?Action=ViewDomain&IDDomain=1&[^\"]*", admin.get("/usermanager.do?Action=ViewBase"));
		String made = admin.submit(new BehindLicenceCheck.Form(domain, "BulkCreate").file("File1", "users.csv",
			"Default,bulk4,bulk4pw,10,Normal,Di,,Bulk\nDefault,bulk5,bulk5pw,10,Normal,Ed,,Bulk".getBytes("UTF-8")));
		assertTrue(made, made.contains("2 new user accounts created"));
		assertTrue(new BehindLicenceCheck.Browser().login("bulk5", "bulk5pw").contains("account_username</th><td>bulk5<"));
	}
}
