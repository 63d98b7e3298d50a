/*
 * Carries an XMPP stream over HTTP POST requests. Each POST body starts with a session id ("0"
 * opens a new session) and a second token, then XMPP text that is written into the session's pipe
 * for its parser thread; the response returns whatever the session has buffered for output since
 * the previous request. Sessions live in a static id map plus a list, guarded together by
 * sessionLock and shared with SessionCleaner, which expires idle sessions, and with
 * XmppSession.closeStream. Most failures answer with a small XML error document and an ID cookie.
 */
package com.welrelor.freedom.xmpphttp;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Referenced classes of package com.welrelor.freedom.xmpphttp:
//			Flags, TokenHolder, SessionCleaner, XmppSession

public class XmppHttpServlet extends HttpServlet
{

	
	public XmppHttpServlet()
	{
		internalError = "-1:0";
		syntaxError = "-2:0";
		timeoutError = "-3:0";
		invalidSessionId = "0:0";
		random = new SecureRandom();
	}

	static HashMap getSessions()
	{
		return sessions;
	}

	static long getSessionTimeout()
	{
		return SESSION_TIMEOUT;
	}

	static ArrayList getSessionList()
	{
		return sessionList;
	}

	static Object getSessionLock()
	{
		return sessionLock;
	}

	/**
	 * Builds ids as N:M with N in 1234..10001233 and M in 123..1122, retrying until unused; the
	 * check and the put share sessionLock so two requests cannot claim one id. Example: nextInt
	 * results 42 and 7 give "1276:130".
	 */
	private XmppSession createSession(String ip)
		throws Exception
	{
		synchronized(sessionLock)
		{
			String id;
			do
				id = (new StringBuilder(String.valueOf(Integer.toString(random.nextInt(10000000) + 1234)))).append(':').append(random.nextInt(1000) + 123).toString();
			while(sessions.containsKey(id));
			XmppSession session = new XmppSession(id, ip);
			sessions.put(id, session);
			sessionList.add(session);
			return session;
		}
	}

	/**
	 * Interrupting wakes the cleaner from its sleep, making its run return; sessions still open
	 * are left registered.
	 */
	public void destroy()
	{
		if(cleaner != null)
		{
			cleaner.interrupt();
			cleaner = null;
		}
	}

	private static XmppSession findSession(String id)
	{
		synchronized(sessionLock)
		{
			return (XmppSession)sessions.get(id);
		}
	}

	/**
	 * Clearing active first keeps closeStream, if close2 reaches it, from removing the session a
	 * second time; the lock is reentrant, so that call would not deadlock anyway.
	 */
	static void removeSession(XmppSession session)
	{
		synchronized(sessionLock)
		{
			session.active = false;
			sessions.remove(session.id);
			sessionList.remove(session);
			try
			{
				session.close2();
			}
			catch(Throwable e)
			{
				LeveledLogger.getInstance().log(18, e);
			}
		}
	}

	// reads up to the next ';' or ',' into the thread's token holder
	private TokenHolder readToken(InputStream in)
		throws IOException
	{
		// Each byte becomes one char with no charset decoding, and the delimiter is kept in the
		// holder rather than the token. Example: "12:34;host;tok,<xml" yields "12:34" then "host"
		// with ';' then "tok" with ','.
		TextBuilder builder = TextBuilder.create();
		TokenHolder token = TokenHolder.current();
		do
		{
			int b = in.read();
			// Reaching the end of the body before a delimiter is a header error, answered by
			// handleRequest's outer handler.
			if(b == -1)
				throw new IOException("Unexpected stream termination");
			char ch = (char)b;
			if(ch == ';' || ch == ',')
			{
				token.delimiter = ch;
				token.token = builder.toString();
				return token;
			}
			builder.append(ch);
		} while(true);
	}

	/**
	 * The cookie carries sessionId and the error text goes inside <error>; the writer is flushed
	 * but not closed.
	 */
	private void writeError(HttpServletResponse response, Writer out, String sessionId, String errorCode)
	{
		Cookie cookie = new Cookie("ID", sessionId);
		cookie.setMaxAge(-1);
		response.addCookie(cookie);
		PrintWriter printWriter = new PrintWriter(out);
		printWriter.println("<?xml version=\"1.0\"?>");
		printWriter.println((new StringBuffer("<error>")).append(errorCode).append("</error>"));
		printWriter.flush();
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// With the flag off every POST is refused before any of the body is read.
		if(!Flags.enabled)
		{
			response.sendError(403);
			return;
		}
		ServletInputStream in = request.getInputStream();
		response.setContentType("text/xml;charset=UTF-8");
		ServletOutputStream out = response.getOutputStream();
		Writer rawOut = new OutputStreamWriter(out, "UTF-8");
		try
		{
			// the body starts with the session id ("0" opens a new session) and the seed for a new session's token encoder
			String sessionId;
			// The holder is per thread and overwritten by each readToken, so each token is copied
			// out before the next read.
			TokenHolder tokenHolder = readToken(in);
			sessionId = tokenHolder.token;
			tokenHolder = readToken(in);
			String serverHost = tokenHolder.token;
			XmppSession session;
			boolean firstRequest;
			// A new session takes the second token, which also seeds its token encoder.
			if(sessionId.equals("0"))
			{
				session = createSession(serverHost);
				sessionId = session.id;
				LeveledLogger.getInstance().log(18, (new StringBuilder()).append("Starting new HTTP session: ").append(session.id).toString());
				firstRequest = true;
			} else
			{
				firstRequest = false;
				session = findSession(sessionId);
				if(session == null)
				{
					LeveledLogger.getInstance().log(18, (new StringBuilder()).append("Session not found: ").append(sessionId).toString());
					writeError(response, rawOut, "0:0", "session invalid or expired");
					return;
				}
			}
			// Refreshing lastAccess here keeps the cleaner from expiring a session that is still
			// sending requests.
			session.touch();
			// A ';' after the second token means a third token follows, and it replaces the token
			// encoder's current value.
			if(tokenHolder.delimiter == ';')
			{
				tokenHolder = readToken(in);
				String newAckToken = tokenHolder.token;
				session.tokenEncoder.setValue(newAckToken);
			}
			// The header must end with ','; anything else is a syntax error and also unregisters
			// and closes the session.
			if(tokenHolder.delimiter != ',')
			{
				writeError(response, rawOut, "-2:0", "Expected ,");
				removeSession(session);
				return;
			}
			// Each request thread keeps one 256-char buffer across requests instead of allocating
			// one per request.
			char buffer[] = (char[])charBufferLocal.get();
			if(buffer == null)
			{
				buffer = new char[BUFFER_SIZE];
				charBufferLocal.set(buffer);
			}
			// Everything after the ',' is decoded as UTF-8 and copied into the session's pipe,
			// where the InputPump parser reads it; a PipedWriter write blocks while the pipe is
			// full until the reader catches up.
			Reader contentReader = new InputStreamReader(in, "UTF-8");
			try
			{
				do
				{
					int charsRead = contentReader.read(buffer);
					if(charsRead == -1)
						break;
					session.inputWriter.write(buffer, 0, charsRead);
				} while(true);
			}
			catch(IOException e)
			{
				// An I/O failure here, such as a closed pipe, ends the session without writing an
				// error body.
				LeveledLogger.getInstance().log(18, e);
				removeSession(session);
				return;
			}
			catch(Exception e)
			{
				LeveledLogger.getInstance().log(0, e);
				writeError(response, rawOut, "-1:0", "Internal server error");
				removeSession(session);
				return;
			}
			// The ID cookie is scoped to this servlet's path: context "/app" and servlet path
			// "/bind" give "path=/app/bind".
			response.addHeader("Set-Cookie", (new StringBuffer("ID=")).append(session.id).append("; path=").append(request.getContextPath()).append(request.getServletPath()).append("; expires=-1").toString());
			// Sends everything queued for this session since the last drain; with nothing queued
			// the body is empty.
			rawOut.write(session.drainOutput());
			rawOut.flush();
		}
		catch(Throwable e)
		{
			// Header errors from readToken and other failures land here; the session, if one was
			// found, stays registered.
			LeveledLogger.getInstance().log(0, e);
			writeError(response, rawOut, "-1:0", "Internal server error");
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		handleRequest(request, response);
	}

public void sendGreeting(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
{
  // set the response content type
  response.setContentType("text/xml");
  // GET requests get this fixed text, not session data.
  response.getWriter().print("Here you are.");
}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		sendGreeting(request, response);
	}

	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
		try
		{
			// The cleaner starts only when the flag is on and none is running; as a daemon it does
			// not keep the JVM alive.
			if(Flags.enabled)
				if(cleaner == null)
				{
					cleaner = new SessionCleaner(this);
					cleaner.setDaemon(true);
					cleaner.start();
				}
			// For a servlet named "bind" this gives "/bind/".
			contextPath = (new StringBuilder("/")).append(getServletName()).append('/').toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e.getMessage());
		}
	}

	private final String internalError;
	private final String syntaxError;
	private final String timeoutError;
	private final String invalidSessionId;
	private String contextPath;
	private Random random;
	private Thread cleaner;
	static final int BUFFER_SIZE = 256;
	/**
	 * Idle limit in milliseconds (3 minutes) applied by SessionCleaner.
	 */
	private static long SESSION_TIMEOUT;
	/**
	 * Guards sessions and sessionList as a pair, so both always hold the same set of sessions.
	 */
	private static Object sessionLock;
	private static HashMap sessions;
	/**
	 * Holds the same sessions as the map, in creation order, for the cleaner's scan.
	 */
	private static ArrayList sessionList;
	private static ThreadLocal charBufferLocal;
	private static int sequence;			
	
	static
	{
		SESSION_TIMEOUT = 180000L;
		sessionLock = new Object();
		sessions = new HashMap();
		sessionList = new ArrayList();
		charBufferLocal = new ThreadLocal();
	}
}
