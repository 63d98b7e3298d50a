/*
 * Exposes one mail filter to the tag body as page attributes. doStartTag reads the MailFilterDatum
 * stored under strings[0] and publishes its id, an is-new flag, its priority, its stop-processing
 * flag and its name. It then builds six mail servlet URLs from one builder. The first carries only
 * an action value. The other five also carry the filter id and differ in their action value. Names
 * and values come from the strings table, built when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Exports information about a <code>MailFilterDatum</code>
 * 
 * The values are only computed once - they are not updated!  
 */
public class MailFilterTag extends TagSupport {
	
	/**
	 * Filled once at class load by xorDecode(toXorChars(...)). Entries are used by position, so
	 * inserting or reordering them changes which attribute or parameter each call names.
	 */
	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

   public int doStartTag() throws JspException {
      try {
      	
          // If the attribute is missing, f is null and getId throws on the next line. If it holds
          // another type, the cast throws. Either way, the catch block reports the failure.
          MailFilterDatum f = (MailFilterDatum)pageContext.findAttribute(strings[0]);
          
          pageContext.setAttribute(strings[2],new Long(f.getId()));
          // True exactly when the id is 0L.
          pageContext.setAttribute(strings[5],new Boolean(f.getId() == 0L));
          pageContext.setAttribute(strings[16],new Integer(f.getPriority()));
          pageContext.setAttribute(strings[1],new Boolean(f.getStopProcessing()));
          pageContext.setAttribute(strings[9],f.getName());
          
          // The builder accumulates parameters across calls, so it is reset before the servlet
          // name is set.
          SessionUrlBuilder b = new SessionUrlBuilder(this,pageContext);
          b.reset();
          b.setServletName(MailServlet.servletName);
          
          // This URL is taken before the filter id is added, so it carries only the strings[3]
          // value strings[15].
          b.addParam(strings[3],strings[15]);
          pageContext.setAttribute(strings[18],b.result());
           
          // Added once here, the filter id is carried by every URL read after this point.
          b.addParam(strings[8],Long.toString(f.getId()));
          // The same parameter name strings[3] is set again before each result(). Each URL must be
          // read right after its own action value is added.
          b.addParam(strings[3],strings[20]);
          pageContext.setAttribute(strings[10],b.result());
          b.addParam(strings[3],strings[7]);
          pageContext.setAttribute(strings[4],b.result());          
          b.addParam(strings[3],strings[17]);
          pageContext.setAttribute(strings[13],b.result());
          b.addParam(strings[3],strings[11]);
          pageContext.setAttribute(strings[14],b.result());
          b.addParam(strings[3],strings[19]);
          pageContext.setAttribute(strings[6],b.result());


      } catch (Exception e) {
          // Logs the exception at level 0, then rethrows with only its message, after the
          // strings[12] prefix.
          AbstractLogger.getInstance().logException(0,e);
          throw new JspTagException(strings[12]+e.getMessage());
      }
      // Evaluates the body with these attributes in scope.
      return Tag.EVAL_BODY_INCLUDE;
   } 
   /**
    * When the string has fewer than two chars, its first char is XORed with 310 / 31, which is 10.
    */
   private static char[] toXorChars(String unObfuscatedString) { 
	  char[] out = unObfuscatedString.toCharArray(); 
	  if(out.length < 2) {
	     out[0] ^= (char)(310 / 31);
	  }
	  return out;
     }
     /**
      * XORs each char in place with one of five keys picked by index mod 5. For example, index 6
      * gives 6 % 5 = 1 and so XORs with 77. The result is interned.
      */
     private static String xorDecode(char[] buffer) { 
	  int len = buffer.length; 
	  for(int i = 0; i < len; i++) {
	     char c = buffer[i]; 
	     switch(i % 5) { 
	     case 0x0 : 
	        c ^= 21;
	        break;
	     case 0x1 : 
	        c ^= 77;
	        break;
	     case 0x2 : 
	        c ^= 7;
	        break;
	     case 0x3 : 
	        c ^= 56;
	        break;
	     default : 
	        c ^= 10;
	        break;
	     } 
	     buffer[i] = c; 
	  } 
	  return new String(buffer).intern(); 
     } 
}
