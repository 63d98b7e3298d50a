package com.welrelor.freedom.server.session;

import com.welrelor.freedom.server.StreamConnection;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.packet.SaxTreeBuilder;
import com.welrelor.util.AbstractLogger;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

class Channel2 extends StreamConnection {

  String remoteAddress;

  Writer writer;

  private Reader reader;

  private CharArrayWriter buffer;

  Sha1Token token;

  long lastUsed;

  String key;

  boolean keepAlive = true;



  private static String prefix = decodeXor(toXorChars(""));



  Channel2(String key, String secret) throws Exception {

    token = new Sha1Token(secret);

    this.key = key;

  }



  void open() throws Exception {
      int i = TunnelServlet.hits;

    touch();

    PipedReader pr;

    PipedWriter pw = new PipedWriter();

    writer = pw;

    pr = new PipedReader(pw);

    reader = pr;

    buffer = new CharArrayWriter();

    Thread t = new Thread(new ChannelPump(), prefix + hashCode());

    t.start();
    if (i != 0)AbstractLogger.level++;
  }



  void touch() {

    lastUsed = System.currentTimeMillis();

  }



  protected void closeChannel() throws IOException {

    super.closeChannel();

    writer.close();

    reader.close();

    buffer.close();

    if (keepAlive)

      TunnelServlet.closeChannel(this);

  }



  char[] drain() {

    char[] chars = buffer.toCharArray();

    buffer.reset();

    return chars;

  }



  public Writer getWriter() throws IOException {

    return buffer;

  }



  public Reader getReader() throws IOException {

    return reader;

  }



  public String getRemoteAddress() {

    return remoteAddress;

  }



  private static char[] toXorChars(String s) {

    char[] chars = s.toCharArray();

    if (chars.length < 2)

      chars[0] ^= 0x17;

    return chars;

  }



  private static String decodeXor(char[] chars) {

    char[] old = chars;

    for (int i = 0, limit = chars.length; i < limit; i++) {

      old[i] ^= (i % 5 == 0) ? 59 : (i % 5 == 1) ? 110 : (i % 5 == 2) ? 118 : (i % 5 == 3) ? 70 : 23;

    }

    return new String(old).intern();

  }



  private class ChannelPump implements Runnable {

    public void run() {

      try {

        SaxTreeBuilder builder = new SaxTreeBuilder(Channel2.this, XmppComponent.getInstance().utilities);

        builder.parse(reader);

      }

      catch (Throwable t) {

        try {

          if (reader == null || reader.read() != -1)

            AbstractLogger.getInstance().logException(0, t);

        }

        catch (IOException e) { return; }

      }

      finally {

        AbstractLogger.getInstance().logMessage(18, strings[2] + hashCode() + strings[0]);

        try { close2(); } catch (IOException e) { }

        AbstractLogger.getInstance().logMessage(18, strings[2] + hashCode() + strings[1]);

      }

    }



    private static String[] strings = {
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
	};
	
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x18);
		return chars;
	}

	private static String decodeXor(char[] chars)
	{
		char[] old = chars;

		for (int i = 0, limit = chars.length; i < limit; i++)
		{
			old[i] = (char) (old[i] ^ (i % 5 == 0 ? 112 : i % 5 == 1 ? 22 : i % 5 == 2 ? 67 :
									   i % 5 == 3 ? 48 : 24));
		}
		return new String(old).intern();
	}

  }

}
