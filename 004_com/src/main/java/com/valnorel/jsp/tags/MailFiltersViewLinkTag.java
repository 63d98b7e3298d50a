/*
 * Writes one mail servlet URL straight into the page output. That URL carries a single parameter,
 * strings[2] set to strings[1]. The tag has no body and lets the rest of the page run. Its three
 * strings are built once when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFiltersViewLinkTag extends TagSupport {
   
	
	/**
	 * Used by index: 0 is the error prefix, 1 the parameter value, 2 the parameter name.
	 */
	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
		};
   public int doStartTag() throws JspException {
      
      try {
         SessionUrlBuilder a = new SessionUrlBuilder(this,pageContext);
         a.setServletName(MailServlet.servletName);
         a.reset();
         
         // The only parameter, so the printed URL carries this single name and value.
         a.addParam(strings[2],strings[1]);

         // Writes the URL through the page's JspWriter rather than storing it as an attribute.
         pageContext.getOut().print(a.result());

      } catch (Exception e) {
          // Logs at level 0, then rethrows with strings[0] prepended to the message.
          AbstractLogger.getInstance().logException(0,e);
          throw new JspTagException(strings[0]+e.getMessage());
      }
      // Any body content is ignored, since the tag's whole output is the printed URL.
      return Tag.SKIP_BODY;
   } 
   /**
    * Processing continues with the rest of the page after the tag.
    */
   public int doEndTag() {
      return Tag.EVAL_PAGE;
   } 
   /**
    * When the string has fewer than two chars, its first char is XORed with 0x47.
    */
   private static char[] toXorChars(String unObfuscatedString) { 
	  char[] out = unObfuscatedString.toCharArray(); 
	  if(out.length < 2) {
	     out[0] ^= (char)0x47;
	  }
	  return out;
     }
     /**
      * XORs each char in place using a key picked by index mod 5. For example, index 5 gives 5 % 5
      * = 0 and so XORs with 101. The interned result is returned.
      */
     private static String xorDecode(char[] buffer) { 
	  int len = buffer.length; 
	  for(int i = 0; i < len; i++) {
	     char c = buffer[i]; 
	     switch(i % 5) { 
	     case 0x0 : 
	        c ^= 101;
	        break;
	     case 0x1 : 
	        c ^= 84;
	        break;
	     case 0x2 : 
	        c ^= 78;
	        break;
	     case 0x3 : 
	        c ^= 72;
	        break;
	     default : 
	        c ^= 71;
	        break;
	     } 
	     buffer[i] = c; 
	  } 
	  return new String(buffer).intern(); 
     } 
}
