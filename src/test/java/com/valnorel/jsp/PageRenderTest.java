package com.valnorel.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.valnorel.start.ServerStart;

/** Renders a page of the web client through the container: its JSP compiled, its tags run. */
public class PageRenderTest {
	@Test
	public void sessionErrorPageRenders() throws Exception {
		File data = Files.createTempDirectory("valnorel-pages").toFile();
		Tomcat tomcat = ServerStart.start(data, 0);
		try {
			URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + ServerStart.CONTEXT
				+ "/jsp/original/SessionError.jsp");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			assertEquals(200, connection.getResponseCode());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
			String page = body.toString("UTF-8");
			// the link of the page, and no message: ErrorMessageTag found no Base_ErrorMessage
			assertTrue(page, page.contains(ServerStart.CONTEXT + "/login"));
			assertTrue(page, !page.contains("class=\"error\""));

			// every page of the layouts translates: its tags are declared in the .tld files and their
			// handlers built (without a session, most of them stop at run time in a tag)
			for (String layout : new String[] {"original", "wap", "pocket"}) {
				Path dir = new File("src/main/webapp/jsp/" + layout).toPath();
				for (Path jsp : (Iterable<Path>)Files.walk(dir).filter(Files::isRegularFile)::iterator) {
					String name = dir.relativize(jsp).toString();
					HttpURLConnection other = (HttpURLConnection)new URL(url, "../" + layout + "/" + name).openConnection();
					if (other.getResponseCode() == 200) continue;
					String error = new String(other.getErrorStream().readAllBytes(), "UTF-8");
					assertTrue(layout + "/" + name + ": " + error, error.contains("An exception occurred processing"));
				}
			}
		}
		finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
