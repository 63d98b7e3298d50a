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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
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

	/**
	 * A form as the server serves it: its action (below the context), whether it posts multipart, and its
	 * fields with their served values (hidden and text fields, checked boxes, selected or first options,
	 * textareas). A test fills in what a user would; naming a field that the form lacks fails the test.
	 */
	public static class Form {
		public String action;
		public boolean multipart;
		private final List<String> names = new ArrayList<String>();
		private final List<Object[]> fields = new ArrayList<Object[]>();

		/** The first form of page whose action (or a button's formaction) contains actionPart; the button's formaction is taken. */
		public Form(String page, String actionPart) {
			Matcher f = Pattern.compile("(?si)<form\\b([^>]*)>(.*?)</form>").matcher(page);
			while (f.find()) {
				String body = f.group(2), action = attribute(f.group(1), "action");
				Matcher b = Pattern.compile("(?i)formaction=\"([^\"]*)\"").matcher(body);
				while (!String.valueOf(action).contains(actionPart) && b.find()) action = unescape(b.group(1));
				if (action == null || !action.contains(actionPart)) continue;
				this.action = relative(action);
				multipart = String.valueOf(attribute(f.group(1), "enctype")).contains("multipart");
				Matcher t = Pattern.compile("(?si)<(?:(input|button)\\b((?:[^>\"]|\"[^\"]*\")*)>|(textarea|select)\\b([^>]*)>(.*?)</\\3>)").matcher(body);
				while (t.find()) {
					String tag = t.group(1) != null ? t.group(2) : t.group(4), kind = t.group(1) != null ? t.group(1) : t.group(3);
					String name = attribute(tag, "name"), type = String.valueOf(attribute(tag, "type")).toLowerCase();
					if (name == null) continue;
					names.add(name);
					if (kind.equalsIgnoreCase("textarea")) fields.add(new Object[] {name, unescape(t.group(5))});
					else if (kind.equalsIgnoreCase("select")) {
						Matcher o = Pattern.compile("(?si)<option\\b([^>]*)>").matcher(t.group(5));
						String value = null;
						while (o.find()) if (value == null || o.group(1).matches("(?si).*\\bselected\\b.*")) value = attribute(o.group(1), "value");
						if (value != null) fields.add(new Object[] {name, value});
					}
					else if (kind.equalsIgnoreCase("input") && !type.matches("submit|file|image|reset|button")
						&& (!type.matches("checkbox|radio") || tag.matches("(?si).*\\bchecked\\b.*")))
						fields.add(new Object[] {name, attribute(tag, "value") == null ? "" : attribute(tag, "value")});
				}
				return;
			}
			throw new AssertionError("no form posting to " + actionPart + " in " + page);
		}

		/** Fills in name/value pairs, as a user types, ticks or picks: each replaces the field's served value. */
		public Form set(String... pairs) {
			for (int i = 0; i < pairs.length; i += 2) {
				field(pairs[i]);
				fields.add(new Object[] {pairs[i], pairs[i + 1]});
			}
			return this;
		}

		/** Picks a file for the form's file field. */
		public Form file(String name, String fileName, byte[] content) {
			field(name);
			fields.add(new Object[] {name, fileName, content});
			return this;
		}

		private void field(String name) {
			assertTrue("no field " + name + " in the form of " + action + ": " + names, names.contains(name));
			fields.removeIf(f -> f[0].equals(name));
		}

		private static String attribute(String tag, String name) {
			Matcher m = Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(tag);
			return m.find() ? unescape(m.group(1)) : null;
		}
	}

	/** A link as served (absolute, below the context, or relative to it), as a path below the context. */
	public static String relative(String href) {
		href = unescape(href).replaceFirst("^https?://[^/]+", "");
		return href.startsWith(ServerStart.CONTEXT + "/") ? href.substring(ServerStart.CONTEXT.length()) : href.startsWith("/") ? href : "/" + href;
	}

	private static String unescape(String html) {
		return html.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
	}

	/** A browser of the started server: keeps its session cookie. */
	public static class Browser {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();
		public int status;
		/** The User-Agent header this browser sends, where a test sets one. */
		public String userAgent;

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

		/** Submits a form as a browser does: URL-encoded, or multipart where the form says so. */
		public String submit(Form form) throws Exception {
			if (!form.multipart) {
				String[] pairs = new String[form.fields.size() * 2];
				for (int i = 0; i < form.fields.size(); i++) {
					pairs[2 * i] = (String)form.fields.get(i)[0];
					pairs[2 * i + 1] = (String)form.fields.get(i)[1];
				}
				return post(form.action, pairs);
			}
			String boundary = "behind" + System.nanoTime();
			List<byte[]> body = new ArrayList<byte[]>();
			for (Object[] f : form.fields) {
				body.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\""
					+ (f.length > 2 ? "; filename=\"" + f[1] + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
				body.add(f.length > 2 ? (byte[])f[2] : ((String)f[1]).getBytes(StandardCharsets.UTF_8));
				body.add("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(HttpRequest.newBuilder(URI.create(base() + form.action))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArrays(body)));
		}

		/** Follows the first link of page whose href matches regex (the link as served). */
		public String follow(String regex, String page) throws Exception {
			return get(relative(first("href=\"(" + regex + ")\"", page)));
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
			if (userAgent != null) request.header("User-Agent", userAgent);
			HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			status = response.statusCode();
			return response;
		}

		private String send(HttpRequest.Builder request) throws Exception {
			return exchange(request).body();
		}
	}
}
