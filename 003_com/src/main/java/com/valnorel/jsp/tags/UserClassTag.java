/*
 * For the UserClassDatum found in page context, publishes its id as a Long, a Boolean that is true
 * only when the id is zero, and its display name in the session user's language. It also publishes
 * three AdminServlet URLs built by one SessionUrlEncoder, and then includes the body. All three
 * URLs carry the id parameter, and each is built after the strings[0] parameter is given its next
 * value: first strings[5], then strings[1], then strings[3].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/** simple user class interpreter
 */
public class UserClassTag extends TagSupport
{       
        /** JSP tag implementation
         */
	public int doStartTag() throws JspException
        {
            try {
            // Initial scan.
                UserClassDatum ud = (UserClassDatum) (pageContext.
                        findAttribute(strings[10])); // from context
                // The language read from the session drives only the display name below; the URLs
                // do not depend on it.
                String language = BaseServlet.getUserLanguage(pageContext.getSession());
        
                pageContext.setAttribute(strings[7], new Long(ud.getId()));
                pageContext.setAttribute(strings[11], new Boolean(ud.getId()==0));
                pageContext.setAttribute(strings[12], ud.getDisplayName(language));
              
                SessionUrlEncoder sue;
                // The encoder is reused for all three URLs. buildUrl is called right after each
                // addParam, so each URL is captured with that value in place.
                sue = new SessionUrlEncoder(this, pageContext);
                sue.setServletName(AdminServlet.servletName);
                sue.setActionNames(AdminServlet.actionNames);
                // The id is added once and stays in force for every URL built afterwards.
                sue.addParam(strings[9], Long.toString(ud.getId()));
                sue.addParam(strings[0], strings[5]);
                pageContext.setAttribute(strings[6], sue.buildUrl());
                sue.addParam(strings[0], strings[1]);
                pageContext.setAttribute(strings[2], sue.buildUrl());
                sue.addParam(strings[0], strings[3]);
                pageContext.setAttribute(strings[8], sue.buildUrl());
                return EVAL_BODY_INCLUDE;
                
            } catch (Throwable e) {
                // A missing UserClassDatum causes a NullPointerException, which lands here, is
                // logged at level 0, and is rethrown with the strings[4] prefix.
                AbstractLogger.getInstance().logErrorAt(0, e);
                throw new JspTagException(strings[4] + e.getMessage());
            }
	}

	/** Continue evaluating the rest of the page
         */
	@Override
	public int doEndTag() 
        {
            // Rendering always continues with the rest of the page after the tag.
            return EVAL_PAGE;
	}
        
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
    };
    
    private static char[] toXorChars(String s) {
        char[] data = s.toCharArray();
        // A one-character input is XORed here with 0x0f, then again with 0x08 at index 0 in
        // xorDecode.
        if (data.length < 2) data[0] ^= (char)0xf;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            // The key is chosen by index modulo 5. For example, index 6 gives 1 and uses 0x4f, the
            // same key as index 1.
            data[m] ^= (char)((m % 5 == 0) ? 0x08 : (m % 5 == 1) ? 0x4f : (m % 5 == 2) ? 0x2a : (m % 5 == 3) ? 0x56 : 0x0f);
        }
        return (new String(data)).intern();
    }
}
