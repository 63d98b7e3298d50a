/*
 * Looks up the store's mailbox path for the session's last line, sends it to the client and writes
 * it to the log, then hands the context's command back to the session.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.util.List;

class CurrentDirCommand extends MultiStateCommand
{
	
	private static String[] strings={
 decode(toKeyChars(""))
,decode(toKeyChars(""))
,decode(toKeyChars(""))
};

	public CurrentDirCommand()
	{
		super();
		
		text=strings[2];
	}
	
	public boolean run(CommandContext ctxt, ClientSession2 session, List args) throws Exception
	{
		String dir;
		
		dir=session.getStore().getMailboxPath(session.getLastLine());

		// The client sees the path as a continuation line before processCommand completes the
		// command.
		session.writeContinuation(strings[1]+dir);
		getOutput().info(strings[0]+dir);
		session.processCommand(ctxt.getCommand());
		
		return true;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=101;
    break;
  case 1:
    s[i]^=100;
    break;
  case 2:
    s[i]^=113;
    break;
  case 3:
    s[i]^=51;
    break;
  case 4:
    s[i]^=11;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=11;
return k;
}
}
