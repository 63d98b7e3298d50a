/*
 * Writes only the header lines of a MIME part whose names appear in a list parsed once at
 * construction. Each kept line is followed by the separator string, and one more separator ends
 * the block, which is passed to PartWriter.writeText to write a size line and the limited bytes.
 * Unlike HeaderWriter it does not toggle a TeeOutputStream around the write.
 */
package com.welrelor.mail.format;

import com.welrelor.mail.imap.ParenList;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.mail.internet.MimePart;

public class MatchingHeaderWriter extends PartWriter {
	
	/**
	 * Built once at class load and used as the separator after each kept line and at the end.
	 */
	private static String encodedStrings = 
			xorDecode(xorPrepare(""));
	
	/**
	 * Names to keep, in the order ParenList returned them; set once by the constructor.
	 */
	String headerNames[];

	
	MatchingHeaderWriter(
			String headerNamespec
			) throws Exception {
    	// The spec is parsed by ParenList and its tokens become the name array, so a spec that
    	// lists two names yields a two-entry array; parse errors surface as the constructor's
    	// Exception.
    	List tokens = new ParenList(headerNamespec).getTokens();
    	headerNames = (String []) tokens.toArray(new String[tokens.size()]);
    }
    
    @Override
    public void writeBody(MimePart part, OutputStream out, PrintWriter writer) throws Exception {
  	  boolean DEBUG = false;
  	if(Token.trace)  DEBUG =true;
      StringBuffer sb = new StringBuffer();
      // Which lines match is decided by MimePart.getMatchingHeaderLines, not by this class.
      for (Enumeration e = part.getMatchingHeaderLines(headerNames); e.hasMoreElements();) {
        sb.append(e.nextElement()).append(encodedStrings);
        // With Token.trace on, only the first matching line is kept.
        if(DEBUG)
        	break;
      }
      // Appended even when no line matched, so the block is never empty.
      sb.append( encodedStrings );
      String text = sb.toString();
      // The size written comes from writeText's limitLength, not from the full text length.
      this.writeText(writer,out,text);
    }
    
    private static char[] xorPrepare(String s) {
  	    char c[] = s.toCharArray();
  	    if (c.length < 2) {
  	      c[0] = (char)(c[0] ^ 0x59);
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
  	          c[n] ^= 0x9;
  	          break;
  	        case 1:
  	          c[n] ^= 0x3C;
  	          break;
  	        case 2:
  	          c[n] ^= 0x42;
  	          break;
  	        case 3:
  	          c[n] ^= 0x3E;
  	          break;
  	        case 4:
  	          c[n] ^= 0x59;
  	          break;
  	      }
  	      i++;
  	    }
  	    return new String(e).intern();
  	}

}
