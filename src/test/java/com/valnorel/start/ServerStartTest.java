package com.valnorel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** Starts the server as the README does, on a free port of 127.0.0.1 with a new data folder. */
public class ServerStartTest {
	@Test
	public void serverStartsAndAnswers() throws Exception {
		File data = Files.createTempDirectory("valnorel-data").toFile();
		ServerStart.copyDefaults(new File("src/main/data"), data);
		// the XMPP connector of the copied configuration listens on a free port, not on 5222
		Path messenger = new File(data, "cfg/Messenger.cfg").toPath();
		String port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = String.valueOf(free.getLocalPort());
		}
		Files.write(messenger, new String(Files.readAllBytes(messenger), "UTF-8")
			.replace("PlainConnector.port\t\t5222", "PlainConnector.port\t\t" + port).getBytes("UTF-8"));
		Tomcat tomcat = ServerStart.start(data, 0);
		try {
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
