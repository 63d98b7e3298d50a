/*
 * Exposes one mail alias to the tag body. doStartTag looks up a UserPreferenceDatum by name,
 * copies its id, value, name and a new-or-not flag into page attributes, and builds three servlet
 * URLs. The URLs share the alias id parameter and differ in the value given to strings[8]. The
 * body then runs with those attributes in place, and any failure, including a missing alias, is
 * logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasTag extends TagSupport {
    private static String [] strings = new String [] {
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray(""))
    };

    public MailAliasTag() {
    }

    public int doStartTag()
        throws JspException {
        try {

            // findAttribute searches page, request, session and application scope in that order. A
            // null result makes the next line throw NullPointerException, which the Throwable
            // handler turns into a JspTagException.
            UserPreferenceDatum alias
                    = (UserPreferenceDatum) pageContext.findAttribute(strings[7]);

            pageContext.setAttribute(strings[3], new Long(alias.getId()));
            pageContext.setAttribute(strings[11], alias.getValue());
            pageContext.setAttribute(strings[4], alias.getName());

            // isNew is TRUE only when the id is 0. For id 42 it is FALSE, and the id parameter
            // added below is the string 42.
            Boolean isNew =
                    new Boolean(alias.getId() == 0);
            pageContext.setAttribute(strings[1], isNew);

            SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
            encoder.setServletName(MailServlet.servletName);
            encoder.clearParameters();

            encoder.addParameter(strings[2], Long.toString(alias.getId()));
            encoder.addParameter(strings[8], strings[9]);

            String href1 = encoder.toUrl();
            pageContext.setAttribute(strings[0], href1);


            // No clearParameters call separates href1, href2 and href3. How each repeated
            // strings[8] value merges with the one before is decided by SessionUrlEncoder.
            encoder.addParameter(strings[8], strings[6]);
            String href2 = encoder.toUrl();
            pageContext.setAttribute(strings[13], href2);


            encoder.addParameter(strings[8], strings[5]);
            String href3 = encoder.toUrl();
            pageContext.setAttribute(strings[12], href3);

            // The body is evaluated after all seven page attributes have been set.
            return EVAL_BODY_INCLUDE;
        }
        catch (Throwable t) {
            AbstractLogger.getInstance().logErrorAt(0, t);
            throw new JspTagException(strings[10] + t.getMessage());
        }
    }

    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars has its first char XORed with 0x4b before decoding.
        if (xor.length < 2)
            xor[0] ^= 0x4b;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 44, 95, 99, 61 and 75 are picked by index % 5.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 44 : i % 5 == 1 ? 95 : i % 5 == 2 ? 99 : i % 5 == 3 ? 61 : 75;
        return (new String(xor)).intern();
    }


}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
