package com.valnorel.start;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the server: the web application of src/main/webapp (WEB-INF/web.xml) in an embedded Tomcat 9
 * that listens on 127.0.0.1 only. Its data folder is named by the system property valnorel.data
 * (default target/data); when it holds no cfg/Main.cfg it is first filled with the defaults of
 * src/main/data. The port is the system property valnorel.port (default 8080).
 */
public class ServerStart {
	public static final String CONTEXT = "/valnorel";
	public static final String DATA_PROPERTY = "valnorel.data";

	/** Starts the container on the given port (0: a free one) and returns it once the web application is up. */
	public static Tomcat start(File data, int port) throws Exception {
		copyDefaults(new File("src/main/data"), data);
		// web.xml's CfgFile and the values of Main.cfg name the data folder as ${valnorel.data}
		System.setProperty(DATA_PROPERTY, data.getAbsolutePath());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(data, "tomcat").getAbsolutePath());
		Connector connector = tomcat.getConnector();
		connector.setPort(port);
		connector.setProperty("address", "127.0.0.1");
		Context context = tomcat.addWebapp(CONTEXT, new File("src/main/webapp").getAbsolutePath());
		// the built classes and libraries are on this class path; the web application has no WEB-INF/lib
		context.setParentClassLoader(ServerStart.class.getClassLoader());
		((StandardJarScanner)context.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		return tomcat;
	}

	/**
	 * Starts the container on a free port with the data folder data made from the defaults, whose
	 * XMPP connector also listens on a free port instead of 5222 (for tests).
	 */
	public static Tomcat startOnFreePorts(File data) throws Exception {
		copyDefaults(new File("src/main/data"), data);
		Path messenger = new File(data, "cfg/Messenger.cfg").toPath();
		String port = String.valueOf(freePort());
		Files.write(messenger, new String(Files.readAllBytes(messenger), "UTF-8")
			.replace("PlainConnector.port\t\t5222", "PlainConnector.port\t\t" + port).getBytes("UTF-8"));
		return start(data, 0);
	}

	/** A port that is free now. */
	public static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Copies the default data folder into a data folder that has no configuration yet. */
	static void copyDefaults(File from, File to) throws IOException {
		if (new File(to, "cfg/Main.cfg").exists()) return;
		Path src = from.toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(src)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path p : paths) {
			Path target = to.toPath().resolve(src.relativize(p).toString());
			if (Files.isDirectory(p)) Files.createDirectories(target);
			else Files.copy(p, target);
		}
	}

	public static void main(String[] args) throws Exception {
		File data = new File(System.getProperty(DATA_PROPERTY, "target/data"));
		Tomcat tomcat = start(data, Integer.getInteger("valnorel.port", 8080));
		// Ctrl-C stops the web application, so that MainServlet.destroy stops the services and the database
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("ValnoRel: http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + CONTEXT
			+ "/ (data folder " + data.getAbsolutePath() + ")");
		tomcat.getServer().await();
	}
}
