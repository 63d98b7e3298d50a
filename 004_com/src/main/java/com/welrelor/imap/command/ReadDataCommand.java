/*
 * Prompts the client, then reads lines until one matches a fixed terminator. Every other line gets
 * a sendNo reply, and the terminator gets an OK with a code.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.net.SocketException;
import java.util.List;

/**
 * Reads lines from the client until the expected terminator line arrives.
 */
class ReadDataCommand extends MultiStateCommand
{
	private static String[] strings={
	 decode(toKeyChars(""))
	 ,decode(toKeyChars(""))
	 ,decode(toKeyChars(""))
	 ,decode(toKeyChars(""))
	 ,decode(toKeyChars(""))
	};
	
	protected boolean run(CommandContext ctxt, ClientSession2 session, List args) throws Exception
	{
		String target;
		
		session.getWriter().println(strings[0]);
		
		// Listening is switched on only around the first read. The reads inside the loop run with
		// it off.
		session.setListening(true);
		target=session.getReader().readLine();
		session.setListening(false);
		
		// readLine returns null at end of stream, which is reported as a SocketException. The same
		// check guards every read in the loop.
		if (target==null)
			throw new SocketException(strings[4]);

		// Trimming together with equalsIgnoreCase makes the match ignore surrounding spaces and
		// letter case.
		target=target.trim();

		while (!target.equalsIgnoreCase(strings[2])) {
			session.sendNo(this, strings[1]);
			target=session.getReader().readLine();
			
			if (target==null)
				throw new SocketException(strings[4]);

			target=target.trim();
		}

		// The OK goes to the context's command, with an empty second argument and strings[3].
		session.sendOkWithCode(ctxt.getCommand(), "", strings[3]);
		return true;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=17;
    break;
  case 1:
    s[i]^=102;
    break;
  case 2:
    s[i]^=126;
    break;
  case 3:
    s[i]^=121;
    break;
  case 4:
    s[i]^=112;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=112;
return k;
}
}
