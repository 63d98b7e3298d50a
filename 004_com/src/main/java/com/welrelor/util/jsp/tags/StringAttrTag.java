/*
 * Prints the value stored under a key. doStartTag first searches every scope with findAttribute
 * and, failing that, reads a request parameter of the same name. Only parameter text is
 * HTML-escaped before printing. The key is cleared in doEndTag so a pooled instance starts fresh,
 * and the body is always skipped.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TagSupport;

public class StringAttrTag extends TagSupport {
   String key;
   /**
    * Prefix for the JspException message built in doStartTag; it is computed once, at class load,
    * by xorDecode.
    */
   private static String errorPrefix = xorDecode(toXorChars(""));
   private void reset() {
      key = null;
   }
   /**
    * Subclasses are encouraged to override this method to
    * reset member variables to their default state; however,
    * Subclasses must call <code>super.doEndTag()</code> to
    * support tag reuse.
    */
   public int doEndTag() throws JspException {
      reset();
      return super.doEndTag();
   }
   public void setKey(String key) {
      this.key = key;
   }
   public int doStartTag() throws JspException {
      try {
         /*
          * look the key up in all scopes, then fall back to the request parameter
          */
         Object obj = pageContext.findAttribute(key);
         // Records where the value came from, so that only request parameter text goes through
         // escapeHtml and scoped attribute values are printed as they are.
         boolean fromRequest = false;
         if(obj==null) {
            obj = pageContext.getRequest().getParameter(key);
            fromRequest = true;
         }
         // When neither an attribute nor a parameter exists, obj is null here, and the catch below
         // rethrows the resulting exception as a JspException.
         String output = obj.toString();
         if(fromRequest) {
            output = escapeHtml(output);
         }
         pageContext.getOut().print(output);
      } catch(Exception e) {
         e.printStackTrace();
         throw new JspException(errorPrefix + e);
      }
      return BodyTag.SKIP_BODY;
   }
   
   /**
    * Replaces the five HTML-special characters with entities and copies every other character
    * unchanged; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    */
   private static String escapeHtml(String s) {
      StringBuffer sb = new StringBuffer(s.length());
      for( int i=0; i<s.length(); i++ ) {
         char ch = s.charAt(i);
         switch( ch ) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
         }
      }
      return sb.toString();
   }

   private static char[] toXorChars(String s) {
      char[] c = s.toCharArray();
      if( c.length < 2 ) {
         int key = 107;
         c[0] = (char)(c[0] ^ key);
      }
      return c;
   }
      
   /**
    * Changes the array in place. Each char is XORed with a key chosen by its index modulo 5:
    * indexes 0 to 3 use the four listed keys and index 4 keeps 107, so index 7 gives 7 % 5 = 2 and
    * uses 73. The resulting string is interned.
    */
   private static String xorDecode(char[] enc) {
      int len = enc.length;
      for( int i=0; i<len; i++ ) {
         int key=107;
         switch( i % 5 ) {
            case 0: key = 26+1+2; break;
            case 1: key = 11+1; break;
            case 2: key = 70+1+2; break;
            case 3: key = 93+1+2; break;
         }
         enc[i] = (char)(enc[i] ^ key);
      }
      return new String(enc).intern();
   }
   
}
