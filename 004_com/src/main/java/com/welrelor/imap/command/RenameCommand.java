/*
 * Takes two quoted names and refuses when the first equals the session's last tag. Otherwise it
 * asks the store's grantAccess with the session's last line and both names. Success hands the
 * command back to the session; failure sends a NO and logs both names and the line.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.util.List;
import java.util.Objects;

class RenameCommand extends MultiStateCommand
{
	
	private static String[] strings={
	decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
};
	public RenameCommand()
	{
		super();
		
		// The order of adding decides the positions: the strings[1] argument becomes args 0, read
		// below as the old name.
		getArguments().add(new QuotedArgument(strings[1]));
		getArguments().add(new QuotedArgument(strings[0]));
	}

	public boolean run(CommandContext ctxt, ClientSession2 session, List args) throws Exception
	{
		String oldMBName=(String)args.get(0);
		String newMBName=(String)args.get(1);

		// Objects.equals counts two nulls as equal and does not throw if getLastTag returns null.
		if (Objects.equals(session.getLastTag(), oldMBName)) {
			session.sendNo(this, strings[2]);
			return true;
		}

		if (session.getStore().grantAccess(session.getLastLine(),
				oldMBName, 
				newMBName)) {
			session.processCommand(this);
			return true;
		}

		session.sendNo(this, strings[6]);
		// The log line places old name, new name and last line between fixed strings.
		getOutput().info(strings[5]+oldMBName+strings[4]+newMBName+strings[7]+session.getLastLine()+strings[3]);

		return true;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=73;
    break;
  case 1:
    s[i]^=3;
    break;
  case 2:
    s[i]^=44;
    break;
  case 3:
    s[i]^=9;
    break;
  case 4:
    s[i]^=73;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=73;
return k;
}
}
