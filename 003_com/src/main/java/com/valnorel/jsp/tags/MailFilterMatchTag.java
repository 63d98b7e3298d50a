/*
 * Publishes one filter match condition to the JSP body. doStartTag takes the match bean from the
 * scoped attributes, or builds a blank one tied to a filter bean, then sets its id, a new-match
 * flag, the match type, the match text and the negation flag as page attributes. It then builds
 * three servlet URLs that carry the parent filter id and the match id and differ only in one
 * parameter value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterMatchTag extends TagSupport {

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
      fromXorChars(toXorChars(""))
    };

    public int doStartTag() throws JspException {
        try {
            Object bean = pageContext.findAttribute(tagKeys[16]);
            MailFilterMatchDatum mfmd;
            // A missing bean, or one of another type, falls back to a blank
            // MailFilterMatchDatum("", 0, false) whose would-be parent is the attribute found
            // under tagKeys[10]; a value there of another type throws a ClassCastException.
            if (bean == null || !(bean instanceof MailFilterMatchDatum)) {
                mfmd = new MailFilterMatchDatum("", 0, false);
                mfmd.setWouldBeParent((MailFilterDatum)pageContext.findAttribute(tagKeys[10]));
                if (ThemeResTag.devMode) {
                    mfmd = (MailFilterMatchDatum)bean;
                }
            }
            else {
                mfmd = (MailFilterMatchDatum)bean;
            }
            pageContext.setAttribute(tagKeys[3], new Long(mfmd.getId()));
            // The new-match flag is true exactly when getId() returns 0.
            pageContext.setAttribute(tagKeys[12], Boolean.valueOf(mfmd.getId() == 0));
            pageContext.setAttribute(tagKeys[15], new Integer(mfmd.getMatchType()));
            // A null match string is published as an empty string.
            pageContext.setAttribute(tagKeys[13], StringUtils.nullToEmpty(mfmd.getMatchString()));
            pageContext.setAttribute(tagKeys[1], Boolean.valueOf(mfmd.isNegateCondition()));
            SessionUrlEncoder se = new SessionUrlEncoder(this, pageContext);
            se.reset();
            se.setServletName(MailServlet.servletName);
            // The parent id comes from getAParent(); a null parent makes getId throw a
            // NullPointerException, which is caught below. Both ids are added once and shared by
            // all three URLs.
            se.addParam(tagKeys[4], Long.toString(mfmd.getAParent().getId()));
            se.addParam(tagKeys[11], Long.toString(mfmd.getId()));
            // Only the tagKeys[2] parameter gets a new value before each toUrl, so the three URLs
            // differ in that value alone.
            se.addParam(tagKeys[2], tagKeys[5]);
            pageContext.setAttribute(tagKeys[9], se.toUrl());
            se.addParam(tagKeys[2], tagKeys[8]);
            pageContext.setAttribute(tagKeys[14], se.toUrl());
            se.addParam(tagKeys[2], tagKeys[0]);
            pageContext.setAttribute(tagKeys[7], se.toUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch (Exception e) {
            // Any failure is logged, then rethrown with the tagKeys[6] prefix before the cause's
            // message.
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(tagKeys[6] + e.getMessage());
        }
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        // A one-character input is XORed with 102, matching the default key in fromXorChars;
        // longer input is returned unchanged.
        if (xc.length < 2) {
            xc[0] ^= 102;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        for (int i_=0; i_<length_; i_++) {
            switch (i_%5) {
                case 0: xc[i_] ^= 24; break;
                case 1: xc[i_] ^= 61; break;
                case 2: xc[i_] ^= 66; break;
                case 3: xc[i_] ^= 62; break;
                default: xc[i_] ^= 102; break;
            }
        }
        return new String(xc).intern();
    }

}
