/*
 * Sends a result with code 0 and empty text, then returns false; it is the only apply in these
 * commands that returns false, and it declares no checked exceptions.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class QuitCommand extends ListRule {

	/**
	 * Built once at class load; it serves as the command name.
	 */
	private static String encodedStrings = decodeChars(prepareChars(""));
	
	public QuitCommand() {
        name = encodedStrings;
    }

	@Override
	public boolean apply( CommandContext ctx, ImapSession session, List items ) {
		// Code 0 and this rule are passed to sendResult with no extra text; no OK or BAD helper is
		// used here.
		session.sendResult(0, this, "");
		return false;
	}
	
	
	/**
	 * For a one-character literal the first char is xored with 0x39 here and again with 0x41 in
	 * decodeChars.
	 */
	private static char[] prepareChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x39);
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
	          c[n] ^= 0x41;
	          break;
	        case 1:
	          c[n] ^= 0x6A;
	          break;
	        case 2:
	          c[n] ^= 0xF;
	          break;
	        case 3:
	          c[n] ^= 0x3A;
	          break;
	        case 4:
	          c[n] ^= 0x39;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	  }
}
