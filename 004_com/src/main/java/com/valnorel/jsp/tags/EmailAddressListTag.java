/*
 * Iterates over the addresses parsed from the field attribute, running the buffered body once per
 * address and exposing the current item and a zero-based counter as page attributes. doStartTag
 * parses and shows the first item. doAfterBody flushes each pass to the enclosing writer and
 * advances, and outItem decides whether another pass runs. If parsing throws, the raw field text
 * is shown once instead.
 */
package com.valnorel.jsp.tags;

import com.welrelor.mail.MailUtil;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class EmailAddressListTag extends BodyTagSupport {
    
    /**
     * Name of the page attribute that holds the current item, either an InternetAddress or the raw
     * field string.
     */
    static final String ATTRIBUTE = decodeString(
        toChars(""));
    
    private InternetAddress[]           addresses;
    private String                      field;
    /**
     * Together with addresses, forms the cursor outItem advances; it always names the next item to
     * show.
     */
    private int                         index;

    
    
    /**
     * Sets the cursor back to its start so the next use of this handler begins at index 0.
     */
    private void reset() {
        addresses = null;
        field = null;
        index = 0;
    }
    
    
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    
    
    public void setField(String field) {
        this.field = field;
    }
    
    
    /**
     * Entry 0 prefixes error messages and entry 1 names the counter attribute.
     */
    private static String[] strings = {
        /* 0 */ decodeString(toChars("")),
        /* 1 */ decodeString(toChars("")),
        
    };
    
    
    public int doStartTag() throws JspException {
        try {
            try {
                addresses = MailUtil.parseAddresses(field);
            }
            catch (Throwable t) {
                /* for really badly formed addresses */
                pageContext.setAttribute(ATTRIBUTE, field);
                // On parse failure the counter shows 0 and addresses becomes null, so the first
                // doAfterBody gets SKIP_BODY and the body runs exactly once.
                pageContext.setAttribute(strings[1], new Integer(index++));
                addresses = null;
                return EVAL_BODY_BUFFERED;
            }
        
            // A null or empty result returns SKIP_BODY here, so the body never runs.
            return outItem();
        }
        catch (Exception e) {
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(strings[0] + e.getMessage());
        }
    }
    
    
    /**
     * With three addresses the body runs with counters 0, 1 and 2. The fourth call sees index 3,
     * equal to the length, and returns SKIP_BODY.
     */
    private int outItem() {
        if (addresses != null && index < addresses.length) {
            pageContext.setAttribute(ATTRIBUTE, addresses[index]);
            pageContext.setAttribute(strings[1], new Integer(index++));
            return EVAL_BODY_BUFFERED;
        }
        return SKIP_BODY;
    }


    public int doAfterBody() throws JspTagException {
        BodyContent b = getBodyContent();
            
        try {
            // Each pass's buffered output is copied to the enclosing writer and then cleared, so
            // every item's output appears once and in order.
            b.writeOut(getPreviousOut());
        }
        catch (IOException e) {
            throw new JspTagException(strings[0] + e.getMessage());
        }
        
        b.clearBody();
        
        // Runs after every pass, before the next item is exposed.
        BpathGetter.clearCache(pageContext);
        
        return outItem();
    }

    
    
    /**
     * Arrays shorter than two chars get their first char XORed with 70; others pass through
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 70;
        }
        return ca;
    }
    
    /**
     * XOR keys cycle by position mod 5 (125, 3, 30, 98, 70), and the result is interned.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 125 :
                        i%5 == 1 ? 3 :
                        i%5 == 2 ? 30 :
                        i%5 == 3 ? 98 :
                        70);
        }
        return new String(ca).intern();
    }
}
