package com.welrelor.freedom.server;

import com.welrelor.freedom.packet.SaxTreeBuilder;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Client socket handler.
 */

public class ClientThread extends Thread
{
	private Socket socket;

	public ClientThread( Socket s )
	{
		super(strings[0] + s.hashCode());
		socket = s;
	}

	public void run()
	{
		SocketConnection conn = null;
		InputStream in = null;
		
		try
		{
			conn = new SocketConnection(socket);
			in = socket.getInputStream();
			SaxTreeBuilder treeBuilder = new SaxTreeBuilder(conn,
														XmppComponent.getInstance().utilities);
			treeBuilder.parse(new InputStreamReader(in, strings[1]));
		}
		catch (Throwable t)
		{
			try
			{
				// Only log when the stream did not simply reach its end
				if ((in == null) || (in.read() != -1))
				{
					AbstractLogger.getInstance().logException(0, t);
				}
			}
			catch (IOException e) { }
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close2();
			}
			catch (IOException e) { }
		}
	}
							   
    private static String[] strings = {
		xorDecode(decodeChars("")),
		xorDecode(decodeChars("")),
	};
	
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x29);
		return chars;
	}

	private static String xorDecode(char[] chars)
	{
		char[] old = chars;

		for (int i = 0, limit = chars.length; i < limit; i++)
		{
			old[i] = (char) (old[i] ^ (i % 5 == 0 ? 93 : i % 5 == 1 ? 91 : i % 5 == 2 ? 124 :
									   i % 5 == 3 ? 52 : 41));
		}
		return new String(old).intern();
	}

}
