package com.welrelor.freedom.directfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;
import com.welrelor.freedom.web.FileManagerTest;

/**
 * /directfiles/OWNER/SHARE/PATH (DirectFilesServlet): folders that admin shares on file.do, fetched
 * without a session, on the server started behind the licence check.
 */
public class DirectFilesTest {
	private final BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
	private final BehindLicenceCheck.Browser anonymous = new BehindLicenceCheck.Browser();

	public DirectFilesTest() throws Exception {
		admin.login("admin", "password");
	}

	/** Makes the folder under "My documents" with the file name/content in it, shared as share with the access pairs. */
	private void share(String folderName, String file, String content, String share, String... access) throws Exception {
		String folder = FileManagerTest.newFolder(admin, folderName);
		FileManagerTest.upload(admin, "/file.do?Action=DoUpload&IDFolder=" + folder, file, content);
		String[] form = new String[access.length + 4];
		form[0] = "name";
		form[1] = share;
		form[2] = "permission_0";
		form[3] = "on";
		System.arraycopy(access, 0, form, 4, access.length);
		String made = admin.post("/manage.do?GroupName=File&IDShare=0&Action=UpdateShare&IDFolder=" + folder, form);
		assertTrue(made, made.contains("created"));
	}

	/** GETs path without a session, with the header pairs. */
	private HttpResponse<String> fetch(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BehindLicenceCheck.base() + path));
		for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
		return anonymous.exchange(request);
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	@Test
	public void publicShareServesFilesRangesAndListing() throws Exception {
		share("Open", "r.txt", "0123456789abcdefghij", "open", "access", "apublic");

		HttpResponse<String> file = fetch("/directfiles/admin/open/r.txt");
		assertEquals(200, file.statusCode());
		assertEquals("0123456789abcdefghij", file.body());

		HttpResponse<String> range = fetch("/directfiles/admin/open/r.txt", "Range", "bytes=2-5");
		assertEquals(206, range.statusCode());
		assertEquals("bytes 2-5/20", range.headers().firstValue("Content-Range").orElse(""));
		assertEquals("2345", range.body());
		assertEquals(416, fetch("/directfiles/admin/open/r.txt", "Range", "bytes=50-60").statusCode());

		HttpResponse<String> listing = fetch("/directfiles/admin/open/");
		assertEquals(200, listing.statusCode());
		assertTrue(listing.body(), listing.body().contains("<a href=\"r.txt\">r.txt</a></td><td>20<"));
		assertEquals(404, fetch("/directfiles/admin/open/none.txt").statusCode());
		assertEquals(404, fetch("/directfiles/admin/noshare/r.txt").statusCode());
	}

	@Test
	public void passwordShareChecksThePassword() throws Exception {
		share("Locked", "s.txt", "secret text", "locked", "access", "apassword", "password", "pw1");

		HttpResponse<String> asked = fetch("/directfiles/admin/locked/s.txt");
		assertEquals(401, asked.statusCode());
		assertTrue(asked.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		assertEquals(401, fetch("/directfiles/admin/locked/s.txt", "Authorization", basic("guest", "wrong")).statusCode());
		HttpResponse<String> file = fetch("/directfiles/admin/locked/s.txt", "Authorization", basic("guest", "pw1"));
		assertEquals(200, file.statusCode());
		assertEquals("secret text", file.body());
	}

	@Test
	public void shareWithAnotherUserAdmitsThatUser() throws Exception {
		admin.post("/admin", "pwd", "password", "action", "user_createuser", "username", "gina", "password", "ginapw",
			"communityname", "Default");
		share("Mates", "m.txt", "for gina", "mates", "access", "aselected", "users", "gina");

		assertEquals(401, fetch("/directfiles/admin/mates/m.txt").statusCode());
		HttpResponse<String> file = fetch("/directfiles/admin/mates/m.txt", "Authorization", basic("gina", "ginapw"));
		assertEquals(200, file.statusCode());
		assertEquals("for gina", file.body());
		assertEquals(401, fetch("/directfiles/admin/mates/m.txt", "Authorization", basic("gina", "wrong")).statusCode());
	}

	@Test
	public void rangeWithStaleIfRangeServesTheWholeFile() throws Exception {
		share("Resumed", "c.txt", "0123456789", "resumed", "access", "apublic");

		HttpResponse<String> file = fetch("/directfiles/admin/resumed/c.txt", "Range", "bytes=2-5", "If-Range", "\"old\"");
		assertEquals(200, file.statusCode());
		assertEquals("0123456789", file.body());
	}
}
