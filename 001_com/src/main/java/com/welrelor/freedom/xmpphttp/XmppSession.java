/*
 * Connection object for one session carried over HTTP. Request bodies go into inputWriter, a pipe
 * whose reading end is read by the InputPump thread started in the constructor; text written
 * through getWriter builds up in outputBuffer until the next request drains it. getReader returns
 * that same pipe's reading end.
 */
package com.welrelor.freedom.xmpphttp;

import com.welrelor.freedom.net.BlockingConnection;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

class XmppSession extends BlockingConnection
{

	public Reader getReader()
		throws IOException
	{
		return outputReader;
	}

	public Writer getWriter()
		throws IOException
	{
		return outputBuffer;
	}

	char[] drainOutput()
	{
		// Locking the buffer makes copy and reset one step, so text written between them cannot be
		// lost.
		synchronized(outputBuffer)
		{
			char output[] = outputBuffer.toCharArray();
			outputBuffer.reset();
			return output;
		}
	}

	protected void closeStream()
		throws IOException
	{
		super.closeStream();
		inputWriter.close();
		outputReader.close();
		outputBuffer.close();
		// Only a still-active session unregisters itself; removeSession and the cleaner clear
		// active before closing.
		if(active)
			XmppHttpServlet.removeSession(this);
	}

	void touch()
	{
		lastAccess = System.currentTimeMillis();
	}

	XmppSession(String id, String ip)
		throws Exception
	{
		tokenEncoder = new SessionTokenEncoder(ip);
		touch();
		this.id = id;
		inputWriter = new PipedWriter();
		// The pipe is connected here, before the pump thread starts reading from it.
		outputReader = new PipedReader((PipedWriter)inputWriter);
		outputBuffer = new CharArrayWriter();
		(new Thread(new InputPump(this, null), (new StringBuilder("XMPP HTTP Input - ")).append(hashCode()).toString())).start();
	}

	static Reader getInputReader(XmppSession session)
	{
		return session.outputReader;
	}

	boolean active = true;
	String id;
	long lastAccess;
	SessionTokenEncoder tokenEncoder;
	Writer inputWriter;
	private Reader outputReader;
	private CharArrayWriter outputBuffer;

}
