/*
 * Takes one quoted name. If it equals the session's last tag, the selected folder is cleared
 * first. Then the store's renameMailbox runs with the last line and the name: success returns the
 * command to the session.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.util.List;

class UserCommand extends MultiStateCommand {
private static String[] strings={
	decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
		};

	public UserCommand() {
		super();
		
		getArguments().add(new QuotedArgument(strings[0]));
	}
	
	public boolean run(CommandContext ctxt, ClientSession2 session, List args) throws Exception
	{
		String user=(String)args.get(0);

		// equals is called on getLastTag's result, so that result must not be null here.
		if (session.getLastTag().equals(user))
			session.selectFolder(null);

		if (session.getStore().renameMailbox(session.getLastLine(), 
						  user)) {
			session.processCommand(this);
			return true;
		}

		// Failure gets sendError rather than sendNo and is logged with the name and the last line.
		session.sendError(this);
		getOutput().info(strings[3]+user+strings[2]+session.getLastLine()+strings[1]);

		return true;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=65;
    break;
  case 1:
    s[i]^=3;
    break;
  case 2:
    s[i]^=27;
    break;
  case 3:
    s[i]^=33;
    break;
  case 4:
    s[i]^=56;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=56;
return k;
}
}
