package com.valnorel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;

/**
 * Starts the server as the README does, on a free port of 127.0.0.1 with a new data folder: MainServlet
 * (loaded at start-up) boots it, and the project's servlets answer.
 */
public class ServerStartTest {
	@Test
	public void serverStartsAndAnswers() throws Exception {
		File data = Files.createTempDirectory("valnorel-data").toFile();
		Tomcat tomcat = ServerStart.startOnFreePorts(data);
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + ServerStart.CONTEXT;
			// MainServlet ran the patches and initialized the services, which stand under their names;
			// then the licence check stops the start: no licence is configured (its setting is looked
			// up under a name that the code hides, VirtualFileMapper's EncodedStrings key)
			assertFalse(ServerServlet.isInitialized());
			assertTrue(ServerServlet.getFailureTrace(), ServerServlet.getFailureTrace().contains("FolderTree.verifyLicense"));
			ServerContext context = ServiceRegistry.getContext();
			for (String service : new String[] {"Configuration", "FileSharingService", "ContactsService", "ShareService"}) {
				assertNotNull(service, context.getOption(service));
			}

			// /login: the login servlet hands Login.jsp a fresh login token and forbids caching
			HttpURLConnection login = (HttpURLConnection)new URL(base + "/login").openConnection();
			assertEquals(200, login.getResponseCode());
			assertTrue(login.getHeaderField("Cache-Control").contains("no-store"));
			String page = new String(login.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(page, page.matches("(?s).*name=\"LoginToken\" value=\"[^\"]{13,}\".*"));

			HttpURLConnection image = (HttpURLConnection)new URL(base + "/images/none.gif").openConnection();
			assertEquals(404, image.getResponseCode());
			// set by the project's StaticContentExpirationFilter
			assertNotNull(image.getHeaderField("Expires"));

			// the remote logging servlet writes a client's line to its log file and answers OK
			HttpURLConnection post = (HttpURLConnection)new URL(base + "/remotelog").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write("client line 42".getBytes("UTF-8"));
			assertEquals(200, post.getResponseCode());
			assertTrue(new String(post.getInputStream().readAllBytes(), "UTF-8").contains("OK"));
			String logged = "";
			for (File log : new File(data, "log").listFiles((dir, name) -> name.startsWith("remote."))) {
				logged += new String(Files.readAllBytes(log.toPath()), "UTF-8");
			}
			assertTrue(logged.contains("client line 42"));
		}
		finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
