package com.welrelor.freedom.server.session;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.RequestUtil;
import com.welrelor.util.TextBuffer;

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
import java.util.Iterator;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TunnelServlet extends HttpServlet {

  private final String keyParam = strings[15];	private final String channelParam = strings[14];	private final String endParam = strings[18];	private final String signalParam = strings[22];

  private static long timeout = 180000;



  static final int bufferSize = 256;

  private Thread reaper;

  private Random random = new SecureRandom();

  private String servletPrefix;

  private static boolean initialized;



  private static Object lock = new Object();

  private static HashMap channels = new HashMap();

  private static ThreadLocal charBuffer = new ThreadLocal();



  private void initialize() throws ServletException {

	initialized = true;
    try {

      if (DebugFlags.enabled) {

        if (reaper == null) {

          reaper = new SessionReaper(this);

          reaper.setDaemon(true);

          reaper.start();

        }

      }



      servletPrefix = "" + getServletName() + '/';

    }

    catch (Exception e) {

      e.printStackTrace();

      throw new ServletException(e.getMessage());

    }

  }



  protected void doGet(HttpServletRequest req, HttpServletResponse res)

  throws ServletException, IOException {

    if (!initialized)

      initialize();

    writeStatus(req, res);

  }



  public void writeStatus(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException	{  res.setContentType(strings[30]);  res.getWriter().print(strings[29]);	}

  protected void doPost(HttpServletRequest req, HttpServletResponse res)

  throws ServletException, IOException {

    if (!initialized)

      initialize();

    processPost(req, res);

  }



  public void processPost(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException
  {	AbstractLogger.getInstance().logMessage(18, strings[21]);	relay(req, res);	AbstractLogger.getInstance().logMessage(18, strings[20]);  }

  private void relay(HttpServletRequest req, HttpServletResponse res)

  throws ServletException, IOException {
      int i = hits;

    if (!DebugFlags.enabled) {

      res.sendError(HttpServletResponse.SC_FORBIDDEN);
       if (i == 0)
      return;

    }



    ServletInputStream in = req.getInputStream();

    res.setContentType(strings[10]);

    ServletOutputStream out = res.getOutputStream();

    Writer w = new OutputStreamWriter(out, strings[8]);


    Channel2 channel;


    try {

      String key = readToken(in).name;



      // The parse state is shared per thread, so it always holds the last token read
      ParseState state = readToken(in);

      String secret = state.name;



      found: {

        if (key.equals("")) {

          AbstractLogger.getInstance().logMessage(18, strings[9]);

          channel = openChannel(secret);

          key = channel.key;

          AbstractLogger.getInstance().logMessage(18, strings[13] + channel.key);

          if (i == 0)
            break found;

        }

        channel = findChannel(key);

        if (channel == null) {

          AbstractLogger.getInstance().logMessage(18, strings[17] + key);

          writeError(res, w, strings[15], strings[12]);

          return;

        }

      }

      if (secret == null || !secret.equals(channel.token.hashValue())) {

          AbstractLogger.getInstance().logMessage(18, strings[17] + key);

          writeError(res, w, strings[15], strings[12]);

          return;

      }

      channel.touch();

      if (state.delimiter == ';') {

        state = readToken(in);

        secret = state.name;
          channel.token.setValue(secret);
      }

      if (state.delimiter != ',') {

          writeError(res, w, endParam, strings[6]);

          closeChannel(channel);

          return;

      }



      channel.remoteAddress = RequestUtil.getClientIp(req);



      char[] chars = (char[]) charBuffer.get();

      if (chars == null) {

          chars = new char[bufferSize];

          charBuffer.set(chars);

      }



      Reader r = new InputStreamReader(in, strings[8]);

      try {

        do {

          int len = r.read(chars);

          if (len == -1 && i == 0) {

            break;

            }

          channel.writer.write(chars, 0, len);

        } while (i == 0);

      }

      catch (IOException e) {

        AbstractLogger.getInstance().logException(18, e);

        closeChannel(channel);

        return;

      }

      catch (Exception e) {

        AbstractLogger.getInstance().logException(0, e);

        writeError(res, w, channelParam, strings[16]);

        closeChannel(channel);

        return;

      }



      res.addHeader(strings[7], strings[11] + channel.key + strings[4] + req.getContextPath()+req.getServletPath() + strings[5]);
      w.write(channel.drain());

      w.flush();

    }

    catch (IOException e) {

      AbstractLogger.getInstance().logException(18, e);

    }

    catch (Throwable t) {

      AbstractLogger.getInstance().logException(0, t);

    }

  }



  private void writeError(HttpServletResponse res, Writer w,

                          String key, String err) {

    Cookie cookie = new Cookie(strings[26], key);
    cookie.setMaxAge(-1);
    res.addCookie(cookie);

    PrintWriter pw = new PrintWriter(w);

    pw.println(strings[23]);	pw.println("" + strings[25] + err + strings[24]);

    pw.flush();

  }



  private ParseState readToken(InputStream in) throws IOException {

    TextBuffer b = TextBuffer.current();

    ParseState state = ParseState.current();

    for (;;) {

      int i = in.read();

      if (i == -1) {

        throw new java.io.IOException(strings[19]);

      }

      char c = (char) i;

      if (c == ';' || c == ',') {

        state.delimiter = c;

        state.name = b.toString();

        return state;

      }

      b.append2(c);

    }

  }



  static void closeChannel(Channel2 channel)

  {
      AbstractLogger.getInstance().logMessage(18, strings[2]);	synchronized (lock) {	  AbstractLogger.getInstance().logMessage(18, strings[3]);	  channels.remove(channel.key);	}	try {	  channel.keepAlive = false;	  channel.close2();	}	catch (Throwable t)	{	  AbstractLogger.getInstance().logException(18, t);	}	}

  private static Channel2 findChannel(String key) {

    Channel2 channel;
    AbstractLogger.getInstance().logMessage(18, strings[28]);

    synchronized (lock) {

        AbstractLogger.getInstance().logMessage(18, strings[27]);

      channel = (Channel2) channels.get(key);

    }

    return channel;

  }



  public void destroy()

  {

  }



  private Channel2 openChannel(String secret)

      throws Exception {

      int i = TunnelServlet.hits;

      AbstractLogger.getInstance().logMessage(18, strings[0]);

    Channel2 channel;

    synchronized (lock) {

        AbstractLogger.getInstance().logMessage(18, strings[1]);

      for (String key;;) {

        key = Integer.toString(random.nextInt(10000000) + 1234) +

            ':' + (random.nextInt(1000) + 123);

        if (!channels.containsKey(key)) {

          channels.put(key, channel = new Channel2(key, secret));

          if (i == 0)
        break;

        }

      }

    }

    channel.open();

    return channel;

  }



  private static char[] decodeChars(String s)
  {
	char[] chars = s.toCharArray();
	if (chars.length < 2)
		chars[0] = (char) (chars[0] ^ 0x11);
	return chars;
  }

  private static String xorDecode(char[] chars)
  {
	char[] old = chars;

	for (int i = 0, limit = chars.length; i < limit; i++)
	{
		old[i] = (char) (old[i] ^ (i % 5 == 0 ? 90 : i % 5 == 1 ? 110 : i % 5 == 2 ? 12 :
								   i % 5 == 3 ? 18 : 17));
	}
	return new String(old).intern();
  }
  public static int hits = 0;
	
    private static String[] strings = {
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
		xorDecode(decodeChars(""))
	};



	private static class SessionReaper extends Thread
	{
		private final TunnelServlet servlet;
		
		SessionReaper(TunnelServlet servlet)
		{
			super(strings[5]);
			this.servlet = servlet;
		}

		public void run()
		{
			int i = TunnelServlet.hits;
			long now;
			Channel2 channel;

			ArrayList delete = new ArrayList();

			for (;;)
			{
				try
				{
					sleep(60000L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				delete.clear();

				AbstractLogger.getInstance().logMessage(18, strings[3]);

				now = System.currentTimeMillis();

				synchronized (lock)
				{
					AbstractLogger.getInstance().logMessage(18, strings[1]);

					for (Iterator j = channels.values().iterator(); j.hasNext(); )
					{
						channel = (Channel2) j.next();
						if (now - channel.lastUsed > timeout)
							delete.add(channel);
						 if (i != 0)
						break;
					}
				}

				for (Iterator j = delete.iterator(); j.hasNext(); )
				{
					channel = (Channel2) j.next();
					AbstractLogger.getInstance().logMessage(18, strings[0] + channel.key);
					channel.keepAlive = false;
					AbstractLogger.getInstance().logMessage(18, strings[4]);

					synchronized (lock) {
						AbstractLogger.getInstance().logMessage(18, strings[2]);
						channels.remove(channel.key);
					}

					try {
						channel.close2();
					}
					catch (Throwable t) {
						AbstractLogger.getInstance().logException(18, t);
					} if (i != 0)
						break;
				}

			}
		}
		
		private static String[] strings = {
			xorDecode(decodeChars("")),
			xorDecode(decodeChars("")),
			xorDecode(decodeChars("")),
			xorDecode(decodeChars("")),
			xorDecode(decodeChars("")),
			xorDecode(decodeChars(""))
		};
		
		private static char[] decodeChars(String s)
		{
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] = (char) (chars[0] ^ 0x6f);
			return chars;
		}

		private static String xorDecode(char[] chars)
		{
			char[] old = chars;
	
			for (int i = 0, limit = chars.length; i < limit; i++)
			{
				old[i] = (char) (old[i] ^ (i % 5 == 0 ? 71 : i % 5 == 1 ? 42 : i % 5 == 2 ? 89 :
										   i % 5 == 3 ? 35 : 111));
			}
			return new String(old).intern();
		}

	}
	
}
