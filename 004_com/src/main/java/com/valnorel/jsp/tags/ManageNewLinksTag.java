/*
 * Builds four action URLs and stores them as page attributes for the tag body. One
 * SessionUrlBuilder is used throughout, aimed at the folder action servlet and limited to its
 * optional keys. Between builds only the action parameter at newLinksStrings[3] changes, and one
 * parameter is removed before the last build.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.FolderActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ManageNewLinksTag extends TagSupport {

    private static String[] newLinksStrings = {
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")), decodeXorString(toXorChars("")),
        decodeXorString(toXorChars(""))
    };

    public int doStartTag() throws JspException {
        try {
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
            urlBuilder.setServlet(FolderActionServlet.servletName);
            urlBuilder.setParameterKeys(FolderActionServlet.optionalKeys);
            // A value the builder already holds wins; the page attribute fills it in only when
            // absent.
            if (urlBuilder.getParameter(newLinksStrings[0]) == null)
                urlBuilder.setParameter(newLinksStrings[0], (String) pageContext.findAttribute(newLinksStrings[8]));

            Datum datum = (Datum) pageContext.findAttribute(newLinksStrings[9]);
            // Without a datum the id parameter is left out and the URLs still build.
            if (datum != null) urlBuilder.setParameter(newLinksStrings[7], Long.toString(datum.getId()));
            urlBuilder.setParameter(newLinksStrings[3], newLinksStrings[12]);
            pageContext.setAttribute(newLinksStrings[1], urlBuilder.buildUrl());
            urlBuilder.setParameter(newLinksStrings[3], newLinksStrings[5]);
            pageContext.setAttribute(newLinksStrings[14], urlBuilder.buildUrl());
            urlBuilder.setParameter(newLinksStrings[3], newLinksStrings[2]);
            pageContext.setAttribute(newLinksStrings[10], urlBuilder.buildUrl());
            // Dropped only for the fourth URL; the first three keep it if it was set.
            urlBuilder.removeParameter(newLinksStrings[4]);
            urlBuilder.setParameter(newLinksStrings[3], newLinksStrings[6]);
            pageContext.setAttribute(newLinksStrings[11], urlBuilder.buildUrl());
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            AbstractLogger logger = AbstractLogger.getInstance();
            logger.logException(0, e);
            throw new JspTagException(newLinksStrings[13] + e.getMessage());
        }
    }

	/**
	 * Returns a fresh array for decodeXorString to overwrite; this class uses mask 't'.
	 */
	private static char[] toXorChars (String source) {
		char[] tempChars = source.toCharArray();
		if (tempChars.length<2) tempChars[0] ^= 't'; // single-character strings get an extra mask
		return tempChars;
	}

    private static String decodeXorString (char[] chars) {
		String result;
		char key;
		for (int i=0,len=chars.length;i<len;i++) {
			key = (char) (i%5);
			// Keys cycle 40, 86, 51, 119, 116 by position modulo 5, e.g. index 6 gives 6 % 5 = 1
			// and key 86.
			chars[i] ^= key==0?40:key==1?86:key==2?51:key==3?119:116;
		}
		result = new String(chars).intern();
		return result;
	}
}
