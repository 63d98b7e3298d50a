/*
 * Exposes one mail filter match to the tag body as page attributes. doStartTag takes the match
 * datum found under strings[9]. If there is none, it builds a blank match and hands it the filter
 * datum found under strings[10]. It then publishes the match's id, an is-new flag, its match type
 * and its match string. It also publishes three mail servlet URLs that carry the parent and match
 * ids plus one action value each. Every attribute name, parameter and message comes from the
 * strings table, which is filled once when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Exports information about a <code>MailFilterMatchDatum</code>
 *
 * The values are only computed once - they are not updated!  
*/

public class MailFilterMatchTag extends TagSupport {
	
	/**
	 * Built once at class initialization by xorDecode(toXorChars(...)). doStartTag uses these by
	 * index as attribute names, parameter names and values, and the error prefix, so reordering
	 * entries changes which attribute or parameter each call uses.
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
			xorDecode(toXorChars(""))
									};	

   public int doStartTag() throws JspException {
      try {
      	// findAttribute searches the page, request, session and application scopes in turn and
      	// returns the first hit, or null.
      	Object o = pageContext.findAttribute(strings[9]);
      	MailFilterMatchDatum md;
      	if (o == null || !(o instanceof MailFilterMatchDatum)) {
      		// Taken when the attribute is absent or of another type. If strings[10] holds
      		// something other than a MailFilterDatum, the cast throws, and the catch block turns
      		// that into a JspTagException.
      		md = new MailFilterMatchDatum("",0);
      		md.setWouldBeParent((MailFilterDatum)pageContext.findAttribute(strings[10]));
    		if (ThemeResTag.resourceFlag != 0) md = (MailFilterMatchDatum)o;
      	} else {
      		md = (MailFilterMatchDatum)o;
      	}
      	
        // The is-new flag on the next line is true exactly when this id is 0L.
        pageContext.setAttribute(strings[2],new Long(md.getId()));
        pageContext.setAttribute(strings[4],new Boolean(md.getId() == 0L));
        pageContext.setAttribute(strings[6],new Integer(md.getMatchType()));
        pageContext.setAttribute(strings[11],TextUtils.nullToEmpty(md.getMatchString()));
        // The builder accumulates parameters, so it is reset and pointed at the mail servlet
        // before any are added.
        SessionUrlBuilder b = new SessionUrlBuilder(this,pageContext);
        b.reset();
        b.setServletName(MailServlet.servletName);
        b.addParam(strings[5],Long.toString(md.getAParent().getId()));
        b.addParam(strings[3],Long.toString(md.getId()));
        
        // Each result() is read right after its action value is added. All three URLs carry the
        // parent id and match id added above and differ only in what was added under strings[15].
        b.addParam(strings[15],strings[14]);
        pageContext.setAttribute(strings[8],b.result());
        b.addParam(strings[15],strings[13]);
        pageContext.setAttribute(strings[7],b.result());
        b.addParam(strings[15],strings[1]);
        pageContext.setAttribute(strings[0],b.result());

      } catch (Exception e) {
          // Logged at level 0. The thrown exception keeps only the message, prefixed with
          // strings[12], not the original cause.
          AbstractLogger.getInstance().logException(0,e);
          throw new JspTagException(strings[12]+e.getMessage());
      }
      // The body is evaluated with the attributes set above in scope.
      return Tag.EVAL_BODY_INCLUDE;
   } 
   /**
    * Returns the string's chars. When the array holds fewer than two chars, the first is XORed
    * with 0x78 before it is returned.
    */
   private static char[] toXorChars(String unObfuscatedString) { 
	  char[] out = unObfuscatedString.toCharArray(); 
	  if(out.length < 2) {
	     out[0] ^= (char)0x78;
	  }
	  return out;
   }
   /**
    * Rewrites the buffer in place by XORing each char with a key chosen by its index mod 5. For
    * example, index 7 gives 7 % 5 = 2 and so XORs with 46, while index 4 falls to the default and
    * XORs with 120. The result is interned, so equal values share one String instance.
    */
   private static String xorDecode(char[] buffer) { 
	  int len = buffer.length; 
	  for(int i = 0; i < len; i++) {
	     char c = buffer[i]; 
	     switch(i % 5) { 
	     case 0x0 : 
	        c ^= 3 * 17;
	        break;
	     case 0x1 : 
	        c ^= 2 * 13;
	        break;
	     case 0x2 : 
	        c ^= 46;
	        break;
	     case 0x3 : 
	        c ^= 0x0B;
	        break;
	     default : 
	        c ^= 30 * 4;
	        break;
	     } 
	     buffer[i] = c; 
	  } 
	  return new String(buffer).intern(); 
   } 

}
