/*
 * Lists the mailboxes that match a reference and a name pattern, writing each one as a
 * continuation line that starts with the command text. The text also picks the listing mode: all
 * is false only when the text equals strings[2], ignoring case.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ListCommand extends MultiStateCommand
{

	private static String[] strings={
	decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
};
	public ListCommand()
	{
		super();
		
		// The two quoted arguments are read in order, so run receives the reference as args 0 and
		// the name as args 1.
		getArguments().add(new QuotedArgument(strings[4]));
		getArguments().add(new QuotedArgument(strings[3]));
	}
	
	protected boolean run(CommandContext ctxt, ClientSession2 session, List args) throws Exception
	{
		boolean all;
		String str=text;

		// Subclasses such as NameListCommand set their own text, which decides this flag.
		all=!(str.equalsIgnoreCase(strings[2]));

		String reference=(String)args.get(0);
		String name=(String)args.get(1);
		Collection mbs=null;

		mbs=session.getStore().listMailboxes(session.getLastLine(), 
			reference, 
			name, all);
		
		// A null result means failure and gets a sendNo reply. An empty collection is not an
		// error: it is logged with the command line and the command completes normally.
		if (mbs==null) {
			session.sendNo(this, strings[0]);
			return true;
		}

		if (mbs.size()==0){
			getOutput().info(strings[1]+ctxt.getCommandLine());
			session.processCommand(this);
			return true;
		}

		Iterator iter=mbs.iterator();
		String next;

		while (iter.hasNext()){
			next=(String)iter.next();

			// Each line is the upper-cased command text, a space, and the mailbox entry.
			session.writeContinuation(str.toUpperCase()+" "+next);
		}

		session.processCommand(this);
		
		return true;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=21;
    break;
  case 1:
    s[i]^=85;
    break;
  case 2:
    s[i]^=65;
    break;
  case 3:
    s[i]^=94;
    break;
  case 4:
    s[i]^=81;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=81;
return k;
}
}
