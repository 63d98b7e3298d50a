package com.welrelor.freedom.net;

import static org.junit.Assert.assertTrue;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The XMPP engine, with the project's in-memory user provider, on a free port of 127.0.0.1: a client
 * opens a stream, signs in and asks for its roster.
 */
public class XmppEngineTest {

	private InputStream in;
	private OutputStream out;
	private StringBuilder received = new StringBuilder();

	/** sends text, then reads until the reply holds expected */
	private String exchange(String text, String expected) throws Exception {
		int from = received.length();
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
		byte[] buf = new byte[4096];
		long end = System.currentTimeMillis() + 10000;
		while (received.indexOf(expected, from) == -1 && System.currentTimeMillis() < end) {
			int n;
			try {
				n = in.read(buf);
			} catch (SocketTimeoutException e) {
				continue;
			}
			if (n == -1)
				break;
			received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
		}
		return received.substring(from);
	}

	private int port;

	/** Starts the engine with only its plain connector (NIO or not) on a free port of 127.0.0.1, kept in port. */
	private XmppEngine startEngine(boolean nio) throws Exception {
		LeveledLogger.setInstance(null);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ConfigProperties config = new ConfigProperties();
		config.put("WebConnector.use", "false");
		config.put("SSLConnector.use", "false");
		if (nio)
			config.put("PlainConnector.NIO", "true");
		config.put("PlainConnector.port", Integer.toString(port));
		config.put("PlainConnector.interface", "127.0.0.1");
		XmppEngine engine = new XmppEngine(new TestUserProvider(), config);
		engine.start();
		return engine;
	}

	@Test
	public void clientSignsInAndGetsItsRoster() throws Exception {
		XmppEngine engine = startEngine(false);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(500);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			String open = exchange("<?xml version='1.0'?><stream:stream to='coogee' xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams'>", "id='");
			assertTrue(open, open.contains("<stream:stream") && open.contains("from='coogee'"));
			String refused = exchange("<iq type='set' id='a0'><query xmlns='jabber:iq:auth'><username>a3</username>"
					+ "<password>wrong</password><resource>r</resource></query></iq>", "</iq>");
			assertTrue(refused, refused.contains("type='error'") && refused.contains("a0"));
			String auth = exchange("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>a3</username>"
					+ "<password>a3</password><resource>r</resource></query></iq>", "a1");
			assertTrue(auth, auth.contains("type='result'"));
			String roster = exchange("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>", "</iq>");
			assertTrue(roster, roster.contains("jabber:iq:roster") && roster.contains("jid='a4@coogee'"));
		} finally {
			engine.stop();
		}
	}

	/** the NIO connector: output too big for the socket is written in parts, and the client is still read */
	@Test
	public void nioClientIsReadAfterALargeReply() throws Exception {
		XmppEngine engine = startEngine(true);
		try (Socket socket = new Socket()) {
			socket.setReceiveBufferSize(4096);
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			socket.setSoTimeout(500);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			exchange("<?xml version='1.0'?><stream:stream to='coogee' xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams'>", "id='");
			String auth = exchange("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>a3</username>"
					+ "<password>a3</password><resource>r</resource></query></iq>", "a1");
			assertTrue(auth, auth.contains("type='result'"));
			// thirty rosters of 2000 users (about 6 MB) are more than the socket takes at once
			StringBuilder rosters = new StringBuilder();
			for (int i = 0; i < 30; i++)
				rosters.append("<iq type='get' id='b" + i + "'><query xmlns='jabber:iq:roster'/></iq>");
			out.write(rosters.toString().getBytes(StandardCharsets.UTF_8));
			Thread.sleep(1000);
			byte[] buf = new byte[65536];
			try {
				for (int n; (n = in.read(buf)) != -1;)
					received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (SocketTimeoutException waiting) {
			}
			String rest = exchange("<iq type='get' id='v1'><query xmlns='jabber:iq:version'/></iq>", "id='v1'");
			assertTrue("the rosters, then the version", received.indexOf("id='b29'") != -1 && rest.contains("id='v1'"));
			String version = exchange("<iq type='get' id='v2'><query xmlns='jabber:iq:version'/></iq>", "id='v2'");
			assertTrue(version, version.contains("id='v2'"));
		} finally {
			engine.stop();
		}
	}
}
