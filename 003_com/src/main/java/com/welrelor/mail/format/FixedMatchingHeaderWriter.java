/*
 * A MatchingHeaderWriter with a fixed header-name list: its static string is passed to the parent
 * constructor, which parses it with ParenList into the names to match.
 */
package com.welrelor.mail.format;

class FixedMatchingHeaderWriter extends MatchingHeaderWriter {
	  
	  private static String encodedStrings = 
				xorDecode(xorPrepare(""));

  /**
   * Declares Exception because the parent's ParenList parsing of the spec can throw.
   */
  FixedMatchingHeaderWriter() throws Exception {
    super(encodedStrings);
  }
  
  private static char[] xorPrepare(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x51);
	    }
	    return c;
	  }
	  
	  /**
	   * Xors each char in place with one of five values chosen by position mod 5, alters the
	   * passed array, and returns the interned result.
	   */
	  private static String xorDecode(char[] e) {
	    int i = 0;
	    char[] c = e;
	    for (int n=0,l=(c = c).length;n<l;n++) {
	      switch (i % 5) {
	        case 0:
	          c[n] ^= 0x72;
	          break;
	        case 1:
	          c[n] ^= 0x4C;
	          break;
	        case 2:
	          c[n] ^= 0x6F;
	          break;
	        case 3:
	          c[n] ^= 0x6;
	          break;
	        case 4:
	          c[n] ^= 0x51;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	}
}
