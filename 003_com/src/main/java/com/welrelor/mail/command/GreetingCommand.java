/*
 * Answers a greeting command by sending a fixed untagged line, then an OK for the command, then
 * logging the exchange. It extends ListRule directly, so it does not take the OK-only accepts rule
 * that AuthenticatedCommand adds.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class GreetingCommand extends ListRule {

	/**
	 * Read from the static table, which class initialisation has finished building before any
	 * instance exists, so each instance starts with the same text; the field is non-final and
	 * package-visible, so it can be replaced per instance.
	 */
	String greeting = encodedStrings[0];

	private static String[] encodedStrings = {
		decodeChars(prepareChars("")),//codIndex:0
		decodeChars(prepareChars(""))//codIndex:1
	};
	
	/**
	 * Only the name is set; no argument parsers are added, so apply ignores its items.
	 */
	public GreetingCommand() {
		this.name = encodedStrings[1];
	}

	@Override
	protected boolean apply(CommandContext ctx, ImapSession session, List items)
			throws Exception {
		// The untagged line is sent before the OK, so the client receives the greeting text ahead
		// of the tagged completion.
		session.sendUntaggedLine(greeting);
		session.sendOk(ctx.getCommand());
		log(ctx, session);
		return true;
	}
	
	/**
	 * For a one-character literal the first char is xored with 0x9 here and again with 0x24 in
	 * decodeChars.
	 */
	private static char[] prepareChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x9);
	    }
	    return c;
	  }
	  
	  /**
	   * Xors each char in place with one of five values chosen by position mod 5, alters the
	   * passed array, and returns the interned result.
	   */
	  private static String decodeChars(char[] e) {
	    int i = 0;
	    char[] c = e;
	    for (int n=0,l=(c = c).length;n<l;n++) {
	      switch (i % 5) {
	        case 0:
	          c[n] ^= 0x24;
	          break;
	        case 1:
	          c[n] ^= 0x63;
	          break;
	        case 2:
	          c[n] ^= 0x27;
	          break;
	        case 3:
	          c[n] ^= 0x6F;
	          break;
	        case 4:
	          c[n] ^= 0x9;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	  }
}
