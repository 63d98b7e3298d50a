/*
 * Buffers its body, trims it and URL-encodes it with the character set named in
 * prefixAndEncoding[1], then prints the result to the enclosing writer in place of the raw body.
 * Any failure, such as an unsupported encoding name, is printed and rethrown as a JspTagException
 * prefixed with prefixAndEncoding[0].
 */
package com.welrelor.util.jsp.tags;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UrlEncodeTag extends BodyTagSupport {

  public int doStartTag() throws JspException {
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  public int doAfterBody() throws JspTagException {
     BodyContent body = getBodyContent();
     // Trimming first keeps layout whitespace around the body out of the result. Inner spaces are
     // still encoded, so "a b" becomes "a+b".
     String content = body.getString().trim();
     try {
        String enc    = URLEncoder.encode( content, prefixAndEncoding[1] );
        JspWriter out = getPreviousOut();
        out.print( enc );
     } catch( Exception ex ) {
        ex.printStackTrace();
        throw new JspTagException( prefixAndEncoding[0] + ex );
     }
     // The body is encoded once and not evaluated again.
     return BodyTag.SKIP_BODY;
  }

  private static String[] prefixAndEncoding = new String[] {xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

  private static char[] toXorChars(String s) {
     char[] c = s.toCharArray();
     if( c.length < 2 ) {
        int key = 48;
        c[0] = (char)(c[0] ^ key);
     }
     return c;
  }
      
  private static String xorDecode(char[] enc) {
     int len = enc.length;
     for( int i=0; i<len; i++ ) {
        int key=48;
        switch( i % 5 ) {
           case 0: key = 125; break;
           case 1: key = 1+15; break;
           case 2: key = 11; break;
           case 3: key = -4+15; break;
        }
        enc[i] = (char)(enc[i] ^ key);
     }
     return new String(enc).intern();
  }
}
