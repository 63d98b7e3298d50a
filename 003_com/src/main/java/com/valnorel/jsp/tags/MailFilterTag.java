/*
 * Publishes one mail filter to the JSP body. doStartTag reads the filter bean from the scoped
 * attributes and sets its id, a new-filter flag, the priority, the stop flag, the name and the
 * match combination as page attributes. It then builds six servlet URLs from one encoder. Each URL
 * differs from the one before only in the tagKeys[11] parameter value, and all but the first also
 * carry the filter id.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterTag extends TagSupport {

    private static String[] tagKeys = {
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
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
            // A missing bean makes getId throw a NullPointerException, and a bean of another type
            // gives a ClassCastException; both reach the catch below.
            MailFilterDatum mfd = (MailFilterDatum)pageContext.findAttribute(tagKeys[19]);
            pageContext.setAttribute(tagKeys[12], new Long(mfd.getId()));
            // True exactly when getId() returns 0.
            pageContext.setAttribute(tagKeys[0], Boolean.valueOf(mfd.getId() == 0));
            pageContext.setAttribute(tagKeys[2], new Integer(mfd.getPriority()));
            pageContext.setAttribute(tagKeys[16], Boolean.valueOf(mfd.getStopProcessing()));
            pageContext.setAttribute(tagKeys[17], mfd.getName());
            pageContext.setAttribute(tagKeys[15], new Integer(mfd.getMatchCombination()));
            SessionUrlEncoder se = new SessionUrlEncoder(this, pageContext);
            se.reset();
            se.setServletName(MailServlet.servletName);
            se.addParam(tagKeys[11], tagKeys[21]);
            // This first URL is built before the id parameter is added, so it alone lacks the
            // filter id; moving the id addParam above it would change this link.
            pageContext.setAttribute(tagKeys[10], se.toUrl());
            se.addParam(tagKeys[1], Long.toString(mfd.getId()));
            // From here each toUrl follows a new value for tagKeys[11], while the id added above
            // stays in every later URL.
            se.addParam(tagKeys[11], tagKeys[6]);
            pageContext.setAttribute(tagKeys[5], se.toUrl());
            se.addParam(tagKeys[11], tagKeys[9]);
            pageContext.setAttribute(tagKeys[7], se.toUrl());
            se.addParam(tagKeys[11], tagKeys[8]);
            pageContext.setAttribute(tagKeys[20], se.toUrl());
            se.addParam(tagKeys[11], tagKeys[18]);
            pageContext.setAttribute(tagKeys[13], se.toUrl());
            se.addParam(tagKeys[11], tagKeys[4]);
            pageContext.setAttribute(tagKeys[3], se.toUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch (Exception e) {
            // Any failure is logged, then rethrown with the tagKeys[14] prefix before the cause's
            // message.
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(tagKeys[14] + e.getMessage());
        }
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        // A one-character input is XORed with 21, the same key fromXorChars uses at its default
        // position; longer input is returned unchanged.
        if (xc.length < 2) {
            xc[0] ^= 21;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        // The key cycles by index modulo 5: index 12 gives 12 % 5 = 2, so key 45. Changes go into
        // the passed array itself.
        for (int i_=0; i_<length_; i_++) {
            switch (i_%5) {
                case 0: xc[i_] ^= 47; break;
                case 1: xc[i_] ^= 3; break;
                case 2: xc[i_] ^= 45; break;
                case 3: xc[i_] ^= 60; break;
                default: xc[i_] ^= 21; break;
            }
        }
        return new String(xc).intern();
    }

}
