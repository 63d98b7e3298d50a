package com.valnorel.start;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;

import com.welrelor.freedom.accounts.AttachmentFactory;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.bootstrap.AppContext;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.support.StartupSupport;

/**
 * Test helper: the one way tests begin behind the licence check. Starts the server as ServerStart
 * does (free ports, a new data folder made from the defaults), and once FolderTree.verifyLicense has
 * stopped MainServlet, runs the rest of ServerServlet's start (the steps after
 * EmbeddedDatabase.afterStart's check). One server a test JVM (surefire forks one for each test
 * class). Nothing outside the tests does this: the README's start keeps stopping at the check.
 */
public class BehindLicenceCheck {
	private static Tomcat tomcat;
	private static File data;

	/** The started server's URL, e.g. http://127.0.0.1:PORT/valnorel */
	public static synchronized String base() throws Exception {
		if (tomcat == null) {
			dataBeforeStart();
			tomcat = ServerStart.startOnFreePorts(data);
			if (!ServerServlet.isInitialized()) finishStart();
		}
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + ServerStart.CONTEXT;
	}

	/** The data folder, made from the defaults before the server starts: a test may edit its cfg first. */
	public static synchronized File dataBeforeStart() throws Exception {
		if (data == null) {
			data = Files.createTempDirectory("valnorel-behind").toFile();
			ServerStart.copyDefaults(new File("src/main/data"), data);
		}
		return data;
	}

	/** The started server's data folder. */
	public static File data() throws Exception {
		base();
		return data;
	}

	private static void finishStart() throws Exception {
		AppContext ctx = (AppContext)ServiceRegistry.getContext();
		AttachmentFactory.loadAttachments(EmbeddedDatabase.getSettings());
		StartupSupport.initSupport();
		Field instance = ServerServlet.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Method run = ServerServlet.class.getDeclaredMethod("runPatches", ServerContext.class, Vector.class);
		run.setAccessible(true);
		run.invoke(instance.get(null), ctx, ServiceRegistry.getFactory().getEarlyPatches());
		Field list = ServerServlet.class.getDeclaredField("servicesList");
		list.setAccessible(true);
		for (Enumeration e = ((Vector)list.get(null)).elements(); e.hasMoreElements();) {
			Object service = e.nextElement();
			if (service instanceof StartableModule) ((StartableModule)service).start();
		}
		UserAccount.initializing = false;
		Field initialized = ServerServlet.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, true);
		Field retry = AppContext.class.getDeclaredField("retryCount");
		retry.setAccessible(true);
		retry.set(ctx, 2);
		ctx.invokeServiceNoArgs("EventService", "startupCompletedEvent");
	}

	/** The first group of regex's first match in page; the test fails where there is none. */
	public static String first(String regex, String page) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(regex + " in " + page, m.find());
		return m.group(1);
	}

	/**
	 * The id shown in the first table of kind (calendar, user, ...) whose row field holds name, e.g.
	 * id("user", "username", "sam", page).
	 */
	public static String id(String kind, String field, String name, String page) {
		return first("(?s)" + kind + "_id</th><td>(\\d+)<(?:(?!" + kind + "_id<).)*" + kind + "_" + field + "</th><td>"
			+ Pattern.quote(name) + "<", page);
	}

	/** A browser of the started server: keeps its session cookie. */
	public static class Browser {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();
		public int status;

		/** GETs path (below the context) and returns the page. */
		public String get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(base() + path)).GET());
		}

		/** POSTs the name/value pairs as a form to path and returns the page. */
		public String post(String path, String... pairs) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			return send(HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())));
		}

		/** POSTs one file as a multipart form (field name, file name, content) to path and returns the page. */
		public String upload(String path, String field, String fileName, byte[] content) throws Exception {
			String boundary = "behind" + System.nanoTime();
			byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
			return send(HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, content, tail))));
		}

		/** Logs in as the login page's script does (SHA-1 of login token and password) and returns the page. */
		public String login(String user, String password) throws Exception {
			Matcher token = Pattern.compile("name=\"LoginToken\" value=\"([^\"]*)\"").matcher(get("/login"));
			if (!token.find()) throw new IllegalStateException("no login token");
			byte[] hash = MessageDigest.getInstance("SHA-1").digest((token.group(1) + password).getBytes("UTF-16LE"));
			return post("/home.do", "Action", "Login", "LoginToken", token.group(1),
				"hpassword", Base64.getEncoder().encodeToString(hash), "username", user);
		}

		/** Sends a request (other methods, headers or bodies) with the session cookie; returns status, headers and page. */
		public HttpResponse<String> exchange(HttpRequest.Builder request) throws Exception {
			HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			status = response.statusCode();
			return response;
		}

		private String send(HttpRequest.Builder request) throws Exception {
			return exchange(request).body();
		}
	}
}
