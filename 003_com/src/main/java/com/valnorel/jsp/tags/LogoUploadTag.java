/*
 * Writes one link straight into the page and skips the tag body. doStartTag builds a URL for the
 * servlet named by FolderHandler.servletName with one parameter pair from the strings table, then
 * prints it. Any failure is logged and rethrown as a JspTagException whose text starts with
 * strings[2].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoUploadTag extends TagSupport {
    /**
     * Decoded once when the class loads. Entries 1 and 0 are the first and second arguments to
     * addParameter, and entry 2 prefixes the error text.
     */
    private static String [] strings = new String [] {
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray("")),
        decodeXorString(toXorCharArray(""))
    };
    public int doStartTag()
        throws JspException {
        try {
            SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
            encoder.setServletName(FolderHandler.servletName);

            encoder.clearParameters();

            encoder.addParameter(strings[1], strings[0]);

            String href = encoder.toUrl();

            JspWriter out = pageContext.getOut();
            out.print(href);

            return SKIP_BODY;
        }
        catch (Throwable t) {
            // Catching Throwable sends errors as well as exceptions here. The new exception
            // carries only strings[2] plus the message, and a null message is appended as the text
            // null.
            AbstractLogger.getInstance().logErrorAt(0, t);
            throw new JspTagException(strings[2] + t.getMessage());
        }
    }


    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        if (xor.length < 2)
            xor[0] ^= 0x55;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Same scheme as the other tags, with keys 52, 89, 86, 125 and 85 picked by index % 5.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 52 : i % 5 == 1 ? 89 : i % 5 == 2 ? 86 : i % 5 == 3 ? 125 : 85;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
