/*
 * Publishes one mail filter group to the JSP body. doStartTag finds the group bean in the scoped
 * attributes, stores its id as a Long page attribute and stores two servlet URLs built from the
 * same encoder. Every attribute name and parameter string comes by index from tagKeys, which is
 * filled when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterGroupTag extends TagSupport {

    private static String[] tagKeys = {
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars(""))
    };

    public int doStartTag() throws JspException {
        try {
            // findAttribute searches page, request, session and application scope in turn. A
            // missing bean makes getId throw a NullPointerException, and a bean of another type
            // gives a ClassCastException; both reach the catch below.
            MailFilterGroupDatum bean = (MailFilterGroupDatum)pageContext.findAttribute(tagKeys[2]);
            pageContext.setAttribute(tagKeys[7], new Long(bean.getId()));
            SessionUrlEncoder se = new SessionUrlEncoder(this, pageContext);
            se.reset();
            se.setServletName(MailServlet.servletName);
            // The id is added once and goes into both URLs; only the tagKeys[8] parameter gets a
            // new value before the second toUrl.
            se.addParam(tagKeys[1], Long.toString(bean.getId()));
            se.addParam(tagKeys[8], tagKeys[6]);
            pageContext.setAttribute(tagKeys[5], se.toUrl());
            se.addParam(tagKeys[8], tagKeys[0]);
            pageContext.setAttribute(tagKeys[4], se.toUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch (Exception e) {
            // Any failure is logged, then rethrown with the tagKeys[3] prefix before the cause's
            // message.
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(tagKeys[3] + e.getMessage());
        }
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        if (xc.length < 2) {
            xc[0] ^= 7;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        // The key cycles by index modulo 5: index 7 gives 7 % 5 = 2, so key 73. The array passed
        // in is changed in place, and the result is interned so equal strings share one instance.
        for (int i_=0; i_<length_; i_++) {
            switch (i_%5) {
                case 0: xc[i_] ^= 86; break;
                case 1: xc[i_] ^= 38; break;
                case 2: xc[i_] ^= 73; break;
                case 3: xc[i_] ^= 70; break;
                default: xc[i_] ^= 7; break;
            }
        }
        return new String(xc).intern();
    }

}
