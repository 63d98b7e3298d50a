/*
 * Runs a nested command named by the next token, only in a selected mailbox and only for four
 * command types.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import com.welrelor.folders.ConnectionState;
import com.welrelor.folders.ResponseException;

import java.util.StringTokenizer;

class CompoundCommand extends Command implements Command2
{
private static String[] strings={
	decode(toKeyChars(""))
	,decode(toKeyChars(""))
		};
	public boolean accepts(ConnectionState state) {
		return (state==ConnectionState.SELECTED);
	}

	public boolean execute(CommandContext ctxt, ClientSession2 session) throws Exception
	{
		StringTokenizer tkizer=ctxt.getTokenizer();
		// With fewer than two tokens left, the line is rejected before the inner command is
		// parsed.
		int count=tkizer.countTokens();
		StringTokenizer stk=new StringTokenizer(ctxt.getCommandLine());

		if (count<2)
			throw new ResponseException(strings[1]);

		String cmd=tkizer.nextToken();
		// The first token names the inner command. The tokens left in the same tokenizer stay
		// there for the inner command to read.
		Command2 cmd2=session.parseCommand(cmd);

		// Only table, fetch, assign and search commands run. The inner result is ignored and true
		// is returned. Any other type gets the strings[0] error.
		if (cmd2 instanceof TableCommand ||
			cmd2 instanceof FetchCommand ||
			cmd2 instanceof AssignCommand ||
			cmd2 instanceof SearchCommand) {
			// Execute the second command
			cmd2.execute(ctxt,session);
			
			return true;
		}

		throw new ResponseException(strings[0]);
	}

	private static char[] toKeyChars(String s)
	{
		char[] k=s.toCharArray();
		if (k.length<2)
			k[0]^='b';
		return k;
	}
	/**
	 * Uses the same position-modulo-5 XOR scheme as the other commands, here with char keys.
	 */
	private static String decode(char[] s)
	{
		for (int i=0;i<s.length;i++)
		switch (i%5) {
			case 0:
				s[i]^='\\';
				break;
			case 1:
				s[i]^='U';
				break;
			case 2:
				s[i]^='J';
				break;
			case 3:
				s[i]^='m';
				break;
			case 4:
				s[i]^='b';
				break;
			}
			return new String(s).intern();
	}
}
