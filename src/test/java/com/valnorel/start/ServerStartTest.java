package com.valnorel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** Starts the server as the README does, on a free port of 127.0.0.1 with a new data folder. */
public class ServerStartTest {
	@Test
	public void serverStartsAndAnswers() throws Exception {
		File data = Files.createTempDirectory("valnorel-data").toFile();
		Tomcat tomcat = ServerStart.start(data, 0);
		try {
			assertTrue("data folder made from the defaults", new File(data, "cfg/Main.cfg").exists());
			URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + ServerStart.CONTEXT + "/images/none.gif");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			assertEquals(404, connection.getResponseCode());
			// set by the project's StaticContentExpirationFilter
			assertNotNull(connection.getHeaderField("Expires"));
		}
		finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
