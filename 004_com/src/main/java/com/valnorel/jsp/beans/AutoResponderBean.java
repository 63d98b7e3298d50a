/*
 * Supplies the auto-responder page with two mail-servlet URLs and exposes the settings object
 * through PropertyDecorator. setPageContext creates the builder and puts the first URL.
 * setSourceBean must come after it: it reuses that builder, keeps the settings for
 * getPropertyDecoratedObject, and puts a second URL that differs only in the value of one
 * parameter.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

import javax.servlet.jsp.PageContext;

/**
 *  Bean used to supply parameters needed to build auto-responder page.
 */
public class AutoResponderBean 
        extends DynamicBean 
        implements PropertyDecorator {

	protected SessionUrlBuilder reqparams;
    private AutoResponderSettings settings;
    private static String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    /**
     * Returns null until setSourceBean has run.
     */
    public Object getPropertyDecoratedObject() {
        return settings;
    }

    /**
     * Setup all required URLs in the page scope.
     */
    public void setPageContext(PageContext ctx) throws Exception {
        super.setPageContext(ctx);

        reqparams = new SessionUrlBuilder(pageContext);
        // Starts from an empty parameter set, so the first URL carries only the one action
        // parameter added below.
        reqparams.clearParameters();
        reqparams.setPath(MailServlet2.servletName);
        reqparams.setParameter(strings[2], strings[4]);
        put(strings[3], reqparams.getURL());
    }

    /**
     * Keep the settings and build the URL that goes with them.
     */
    public void setSourceBean(AutoResponderSettings settings)
            throws Exception {
        this.settings = settings;
        // Same key as in setPageContext, so the earlier value is replaced rather than added.
        reqparams.setParameter(strings[2], strings[1]);
        put(strings[0], reqparams.getURL());
    }	

    /**
     * For a one-character literal, XORs it with 0x21 before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    // decodes the masked string constants
    private static String decode(char[] chars) {
        // XORs each character in place with a key chosen by its index mod 5 and interns the
        // result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
