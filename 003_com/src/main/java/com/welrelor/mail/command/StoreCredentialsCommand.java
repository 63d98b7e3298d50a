/*
 * Logs a user in from a name and a password given as two quoted tokens. The constructor registers
 * the two parsers in order, so apply reads the name at index 0 and the password at index 1. The
 * session's config checks the pair together with the remote host. Only if that call returns
 * without throwing is the session connected to the user and an OK sent.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class StoreCredentialsCommand extends AuthenticatedCommand {
	private static String[] encodedStrings = {
		decodeChars(prepareChars("")),//codIndex:0
		decodeChars(prepareChars("")),//codIndex:1
		decodeChars(prepareChars("")) //codIndex:2
	};
	
	/**
	 * The name comes from entry 1 while the parsers use entries 0 and 2; the order of the two add
	 * calls, not the entry numbers, fixes the list positions apply reads.
	 */
	StoreCredentialsCommand() {
        name = encodedStrings[1];
        getItems().add( new QuotedTokenParser(encodedStrings[0]) );
		getItems().add( new QuotedTokenParser(encodedStrings[2]) );
    }

	@Override
	protected boolean apply(CommandContext ctx, ImapSession session, List list)
			throws Exception {
		String username = (String) list.get(0);
		String password = (String) list.get(1);
		
		// Any exception from authenticate leaves apply at once, so connectServer and sendOk are
		// skipped.
		session.getConfig().authenticate( username, password, session.getRemoteHost() );
		session.connectServer( username );
		session.sendOk(this);
		return true;
	}
	
	/**
	 * For a one-character literal the first char is xored with 0x21 here and again with 0x51 in
	 * decodeChars.
	 */
	private static char[] prepareChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x21);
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
	          c[n] ^= 0x51;
	          break;
	        case 1:
	          c[n] ^= 0x60;
	          break;
	        case 2:
	          c[n] ^= 0x1E;
	          break;
	        case 3:
	          c[n] ^= 0x2E;
	          break;
	        case 4:
	          c[n] ^= 0x21;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	  }
}
