/*
 * Replies OK to the command and changes nothing else, returning true like the other command
 * handlers here.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class NoopCommand extends ListRule {
	/**
	 * Built once at class load; it serves as the command name.
	 */
	private static String encodedStrings = decodeChars(prepareChars(""));

	/**
	 * No argument parsers are added, so the items list is ignored.
	 */
	public NoopCommand() {
        name = encodedStrings;
    }

    @Override
    public boolean apply( CommandContext ctx, ImapSession session, List items )
		throws Exception {
        session.sendOk(ctx.getCommand());
		return true;
	}
    
    /**
     * For a one-character literal the first char is xored with 0x29 here and again with 0x67 in
     * decodeChars.
     */
    private static char[] prepareChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x29);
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
	          c[n] ^= 0x67;
	          break;
	        case 1:
	          c[n] ^= 0x57;
	          break;
	        case 2:
	          c[n] ^= 0xC;
	          break;
	        case 3:
	          c[n] ^= 0x36;
	          break;
	        case 4:
	          c[n] ^= 0x29;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	  }
}
