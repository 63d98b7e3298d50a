/*
 * Sets page-scope attributes holding session-aware links before the tag body runs, so the body can
 * read them. doStartTag drives one SessionUrlEncoder: it points the encoder at the folder servlet
 * and starts a query. For each link it adds a parameter under the key tagStrings[2] and stores
 * encoder.getValue() as an attribute. It then repeats this against the admin servlet. Any failure
 * is logged and rethrown as a JspException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class AdminAccountTag extends TagSupport {
    /**
     * Decoded labels indexed by position. Index 2 is the parameter key for every link, index 9
     * prefixes error messages, and the rest are attribute names and parameter values, so
     * reordering entries changes which link lands under which attribute.
     */
    private static String[] tagStrings = {
        decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
	    decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
	    decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
	    decodeXorChars(toXorChars("")),  
	    decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")),  
		decodeXorChars(toXorChars("")), 
};

	public int doStartTag() throws JspException {
		try {
			SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);

			// setServletName and buildQuery come before each group of addParam calls, and the same
			// order is repeated for the admin servlet below.
			encoder.setServletName(FolderHandler.servletName);
			encoder.buildQuery();

			encoder.addParam(tagStrings[2], tagStrings[8]);
			// The two-argument setAttribute stores in page scope, so these links are visible only
			// while this page renders.
			pageContext.setAttribute(tagStrings[5],
					encoder.getValue());

			encoder.addParam(tagStrings[2], tagStrings[3]);
			pageContext.setAttribute(tagStrings[1],
					encoder.getValue());

			encoder.addParam(tagStrings[2], tagStrings[0]);
			pageContext.setAttribute(tagStrings[6],
					encoder.getValue());

			encoder.addParam(tagStrings[2], tagStrings[11]);
			pageContext.setAttribute(tagStrings[7],
					encoder.getValue());

			encoder.setServletName(AdminServlet.servletName);
			encoder.buildQuery();

			encoder.addParam(tagStrings[2], tagStrings[4]);
			pageContext.setAttribute(tagStrings[10],
					encoder.getValue());

			
			// EVAL_BODY_INCLUDE makes the container evaluate the body, where the attributes just
			// set can be read.
			return EVAL_BODY_INCLUDE;
		} catch (Throwable e) {
			// Throwable is caught so that errors as well as exceptions are logged before the tag
			// fails. The message prefix comes from tagStrings[9].
			AbstractLogger.getInstance().logErrorAt(0, e);

			throw new JspException(tagStrings[9] + e.getMessage());
		}
	}

    private static char[] toXorChars(String val) {
        char[] chars = val.toCharArray();
        char xor;
        if (chars.length < 2) {
            xor = (char) chars[0];
            xor ^= 0x49;
            chars[0] = xor;
        }
         
        return chars;
    }
    private static String decodeXorChars(char[] chars) {
        int end = chars.length;
        for (int i = 0; i < end; i++) {
            int obsucator = 0;
            switch (i % 5) {
                case 0: obsucator = 0x31; break;
                case 1: obsucator = 0x45; break;
                case 2: obsucator = 0x4B; break;
                case 3: obsucator = 0x28; break;
                case 4: obsucator = 0x49; break;
            }
            chars[i] ^= obsucator;
        }
        return new String(chars).intern();
    }
}
