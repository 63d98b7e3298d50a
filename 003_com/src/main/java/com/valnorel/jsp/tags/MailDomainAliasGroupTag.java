/*
 * Stores two mail-servlet URLs as page attributes and then includes the tag body. The second URL
 * is built on the same encoder right after the first: strings[6] is added again, and strings[0] is
 * added with an empty value. The sequence of addParameter and toUrl calls therefore shapes both
 * results. Any Throwable is logged and rethrown as a JspTagException prefixed with strings[4].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasGroupTag extends TagSupport {
    private static String [] strings = new String [] {
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray(""))
    };
    public int doStartTag()
        throws JspException {
        try {
            SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
            encoder.clearParameters();
            encoder.setServletName(MailServlet.servletName);

            encoder.addParameter(strings[6], strings[5]);
            String linkCreate = encoder.toUrl();
            pageContext.setAttribute(strings[2], linkCreate);


            // No clearParameters call comes between the two URLs. How the second strings[6] value
            // combines with the first is left to SessionUrlEncoder.
            encoder.addParameter(strings[6], strings[3]);
            encoder.addParameter(strings[0], "");
            String resourceId = encoder.toUrl();
            pageContext.setAttribute(strings[1], resourceId);

            // The body runs with both attributes already in page scope.
            return EVAL_BODY_INCLUDE;
        }
        catch (Throwable t) {
            AbstractLogger.getInstance().logErrorAt(0, t);
            throw new JspTagException(strings[4] + t.getMessage());
        }
    }


    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars has its first char XORed with 0x5c before decoding.
        if (xor.length < 2)
            xor[0] ^= 0x5c;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 114, 8, 19, 40 and 92 are picked by index % 5.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 114 : i % 5 == 1 ? 8 : i % 5 == 2 ? 19 : i % 5 == 3 ? 40 : 92;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
