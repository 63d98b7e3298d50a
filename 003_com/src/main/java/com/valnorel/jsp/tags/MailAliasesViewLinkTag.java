/*
 * Prints one mail-servlet link straight into the page and skips the tag body. doStartTag builds
 * the URL from a single parameter pair, and doEndTag lets the rest of the page continue. Failures
 * are logged and reported as a JspTagException prefixed with strings[2].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasesViewLinkTag extends TagSupport {
    private static String [] strings = new String [] {
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray(""))
    };

    public int doStartTag() throws JspException {

        try {
            SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
            encoder.setServletName(MailServlet.servletName);
            encoder.clearParameters();

            encoder.addParameter(strings[0], strings[1]);
            String linkEdit = encoder.toUrl();

            // Writes to the page's current JspWriter. An IOException thrown here is caught below
            // like any other Exception.
            pageContext.getOut().print(linkEdit);
        }
        catch (Exception e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(strings[2] + e.getMessage());
        }

        // Reached only when no exception was thrown.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() {
        return EVAL_PAGE;
    }

    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        if (xor.length < 2)
            xor[0] ^= 0x5b;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 36, 12, 74, 25 and 91 are picked by index % 5.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 36 : i % 5 == 1 ? 12 : i % 5 == 2 ? 74 : i % 5 == 3 ? 25 : 91;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
