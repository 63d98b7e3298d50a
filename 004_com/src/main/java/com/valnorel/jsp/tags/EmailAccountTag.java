/*
 * Copies the fields of an ExternalEmailAccountDatum found in the page context into page-scope
 * attributes for the tag body, together with four mail-servlet links built from one
 * SessionUrlBuilder. doStartTag does all the work and includes the body once. doEndTag drops the
 * held datum. Attribute names and URL parameters come from a static table that is filled when the
 * class loads, by XOR-ing char arrays.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountTag extends TagSupport {
    
    /**
     * Set by doStartTag and held only until doEndTag calls reset.
     */
    private ExternalEmailAccountDatum msg;
    private void reset() {
        msg = null;
    }
    
    /**
     * Clears msg before delegating, because the container may reuse this handler for later tags
     * and it should not keep the previous datum.
     */
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    
    
    
    /**
     * Holds attribute names, parameter names and values, and an error prefix, indexed by the
     * number in each comment. Every entry is built once at class load, so doStartTag only indexes
     * into the table.
     */
    private static String[] strings = {
        /* 00 */ decodeString(toChars("")),
        /* 01 */ decodeString(toChars("")),
        /* 02 */ decodeString(toChars("")),
        /* 03 */ decodeString(toChars("")),
        /* 04 */ decodeString(toChars("")),
        /* 05 */ decodeString(toChars("")),
        /* 06 */ decodeString(toChars("")),
        /* 07 */ decodeString(toChars("")),
        /* 08 */ decodeString(toChars("")),
        /* 09 */ decodeString(toChars("")),
        /* 10 */ decodeString(toChars("")),
        /* 11 */ decodeString(toChars("")),
        /* 12 */ decodeString(toChars("")),
        /* 13 */ decodeString(toChars("")),
        /* 14 */ decodeString(toChars("")),
        /* 15 */ decodeString(toChars("")),
        /* 16 */ decodeString(toChars("")),
        /* 17 */ decodeString(toChars("")),
        /* 18 */ decodeString(toChars("")),
        /* 19 */ decodeString(toChars("")),
        /* 20 */ decodeString(toChars("")),
        /* 21 */ decodeString(toChars("")),
        /* 22 */ decodeString(toChars("")),
        /* 23 */ decodeString(toChars("")),
 
    };
    
    
    public int doStartTag() throws JspException {
        try {
            // findAttribute searches page, request, session and then application scope. If nothing
            // is found, msg is null and the first getter below throws, which the catch turns into
            // a JspTagException.
            msg = (ExternalEmailAccountDatum)pageContext.findAttribute(strings[2]);
            
            
            pageContext.setAttribute(strings[5], Boolean.valueOf(msg.getAsDaemon()));
            pageContext.setAttribute(strings[0], Boolean.valueOf(msg.getOnLogin()));
            pageContext.setAttribute(strings[23], Boolean.valueOf(msg.getSsl()));
            pageContext.setAttribute(strings[21], new Boolean(msg.getLeaveOnServer()));
            pageContext.setAttribute(strings[12], TextUtils.nullToEmpty(msg.getPassword()));
            // Numbers are exposed as text, so a port of 995 becomes "995".
            pageContext.setAttribute(strings[17], Integer.toString(msg.getPort()));
            pageContext.setAttribute(strings[14], TextUtils.nullToEmpty(msg.getServerName()));
            pageContext.setAttribute(strings[4], TextUtils.nullToEmpty(msg.getToFolder()));
            pageContext.setAttribute(strings[1], TextUtils.nullToEmpty(msg.getUserName()));
            pageContext.setAttribute(strings[8], Long.toString(msg.getId()));
            // TRUE only when getId() is 0, so an id of 0 yields "0" above and TRUE here.
            pageContext.setAttribute(strings[13], new Boolean(msg.getId() == 0));
            pageContext.setAttribute(strings[20], "");
            
            // One builder yields all four links, so each build() follows every addParam call made
            // before it.
            SessionUrlBuilder urlb = new SessionUrlBuilder(this, pageContext);
            urlb.reset();
            urlb.setServletName(MailServlet.servletName);
            urlb.addParam(strings[7], strings[9]);
            pageContext.setAttribute(strings[6], urlb.build());

            // The id is added only after the first build(), so the first link is made without it.
            urlb.addParam(strings[11], Long.toString(msg.getId()));
            urlb.addParam(strings[7], strings[15]);
            pageContext.setAttribute(strings[10], urlb.build());
            
            urlb.addParam(strings[7], strings[22]);
            pageContext.setAttribute(strings[19], urlb.build());

            urlb.addParam(strings[7], strings[18]);
            pageContext.setAttribute(strings[16], urlb.build());
            

            
            // The body is included once; this tag does not iterate.
            return EVAL_BODY_INCLUDE;
        }
        catch (Exception e) {
            // Logs the exception, then rethrows it as a JspTagException whose message is
            // strings[3] followed by the cause's message.
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(strings[3] + e.getMessage());
        }
    }
    
 


    /**
     * When the array has fewer than two chars, its first char gets an extra XOR with 45 before
     * decodeString runs; longer arrays pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 45;
        }
        return ca;
    }
    
    /**
     * XORs each char in place with a key picked by its position mod 5, so positions 0, 5 and 10
     * use 24 and positions 4 and 9 use 45. The result is interned so equal entries share one
     * String.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 24 :
                        i%5 == 1 ? 80 :
                        i%5 == 2 ? 59 :
                        i%5 == 3 ? 15 :
                        45);
        }
        return new String(ca).intern();
    }
}
