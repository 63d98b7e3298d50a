package com.welrelor.freedom.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * /webfolders: the users' files over WebDAV, as a WebDAV client reaches them with the account's
 * password (Basic authorization), on the server started behind the licence check.
 */
public class WebdavTest {
	private final HttpClient http = HttpClient.newHttpClient();

	private HttpResponse<String> send(String method, String path, String password, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BehindLicenceCheck.base() + "/webfolders" + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (password != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
		}
		if (headers.length > 0) request.headers(headers);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	@Test
	public void folderAndFileMadeReadAndRemoved() throws Exception {
		HttpResponse<String> root = send("PROPFIND", "/", "password", null, "Depth", "1");
		assertEquals(root.body(), 207, root.statusCode());
		assertTrue(root.body(), root.body().contains("<D:href>/valnorel/webfolders/My%20documents/</D:href>"));

		assertEquals(201, send("MKCOL", "/My%20documents/dav", "password", null).statusCode());
		// the folder is there now
		assertEquals(405, send("MKCOL", "/My%20documents/dav", "password", null).statusCode());
		assertEquals(201, send("PUT", "/My%20documents/dav/a.txt", "password", "first text").statusCode());
		assertEquals(204, send("PUT", "/My%20documents/dav/a.txt", "password", "second text").statusCode());

		HttpResponse<String> listing = send("PROPFIND", "/My%20documents/dav/", "password", null, "Depth", "1");
		assertEquals(207, listing.statusCode());
		assertTrue(listing.body(), listing.body().contains("<D:href>/valnorel/webfolders/My%20documents/dav/a.txt</D:href>"));
		assertTrue(listing.body(), listing.body().contains("<D:getcontentlength>11</D:getcontentlength>"));

		HttpResponse<String> file = send("GET", "/My%20documents/dav/a.txt", "password", null);
		assertEquals(200, file.statusCode());
		assertEquals("second text", file.body());

		assertEquals(204, send("DELETE", "/My%20documents/dav/a.txt", "password", null).statusCode());
		assertEquals(404, send("GET", "/My%20documents/dav/a.txt", "password", null).statusCode());
		assertEquals(204, send("DELETE", "/My%20documents/dav", "password", null).statusCode());
		assertFalse(send("PROPFIND", "/My%20documents/", "password", null, "Depth", "1").body().contains("/dav/"));
	}

	@Test
	public void wrongOrMissingPasswordIsAskedAgain() throws Exception {
		for (String password : new String[] {"wrong", null}) {
			HttpResponse<String> response = send("PROPFIND", "/", password, null, "Depth", "1");
			assertEquals(401, response.statusCode());
			assertEquals("Basic realm=\"ValnoRel \"", response.headers().firstValue("WWW-Authenticate").orElse(null));
		}
	}

	@Test
	public void fileIntoMissingFolderIsRefused() throws Exception {
		assertEquals(409, send("PUT", "/Nowhere/sub/a.txt", "password", "text").statusCode());
	}
}
