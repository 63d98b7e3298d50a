/*
 * Writes every header line of a MIME part as one text block, with the separator string after each
 * line and one more separator at the end. The block goes through PartWriter.writeText, which
 * writes a size line on the writer and copies the bytes, limited to the context's range, to the
 * raw stream. When that stream is a TeeOutputStream, its copying is switched off for the write and
 * switched back on in a finally block, even if writing fails.
 */
package com.welrelor.mail.format;

import com.welrelor.util.TeeOutputStream;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.mail.internet.MimePart;

/**
 * Writes out all header lines for a part of a message, writing out a size+token and using the
 * raw OutputStream.
 */
public class HeaderWriter extends PartWriter {
	/**
	 * Built once at class load and used as the separator after each header line and once more at
	 * the end.
	 */
	private static String encodedStrings = 
			xorDecode(xorPrepare(""));

  @Override
  public void writeBody(MimePart part, OutputStream out, PrintWriter writer) throws Exception {
	boolean DEBUG = false;
	if(Token.trace)  DEBUG =true;
    // For header lines A and B and separator S the text is A S B S S, with no spaces between the
    // pieces.
    StringBuffer sb = new StringBuffer();
    for (Enumeration e = part.getAllHeaderLines(); e.hasMoreElements();) {
      sb.append(e.nextElement()).append(encodedStrings);
      // With Token.trace on, only the first header line is kept.
      if(DEBUG)
      	break;
    }
    sb.append(encodedStrings);
    
    String text = sb.toString();
    
    
    // Only a TeeOutputStream is toggled; other streams are written unchanged.
    boolean disable = out instanceof TeeOutputStream;
    if (disable) {
    	((TeeOutputStream) out).setEnabled(false);
    }
    try {
    	// writeText reads the context start and end, so the context must have been set on this
    	// writer beforehand.
    	this.writeText(writer,out,text);
    } finally {
        if (disable) {
        	((TeeOutputStream) out).setEnabled(true);
        }
    }
    
  }
  
	private static char[] xorPrepare(String s) {
	    char c[] = s.toCharArray();
	    if (c.length < 2) {
	      c[0] = (char)(c[0] ^ 0x8);
	    }
	    return c;
	}
	
	private static String xorDecode(char[] e) {
	    int i = 0;
	    char[] c = e;
	    for (int n=0,l=(c = c).length;n<l;n++) {
	      switch (i % 5) {
	        case 0:
	          c[n] ^= 0x63;
	          break;
	        case 1:
	          c[n] ^= 0x3E;
	          break;
	        case 2:
	          c[n] ^= 0x27;
	          break;
	        case 3:
	          c[n] ^= 0x69;
	          break;
	        case 4:
	          c[n] ^= 0x8;
	          break;
	      }
	      i++;
	    }
	    return new String(e).intern();
	}
}
