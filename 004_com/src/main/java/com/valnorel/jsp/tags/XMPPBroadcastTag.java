/*
 * Builds two links to the action servlet and puts them in page scope for the tag body. The same
 * SessionUrlBuilder is named, initialized and then reused. One session key is set to a different
 * value before each getUrl call, so the two URLs differ only in that value. Errors are logged
 * through AbstractLogger and rethrown as JspException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPBroadcastTag extends TagSupport{

    private static String[] strings = {
        decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        )
    };

    public XMPPBroadcastTag(){
    }

    public int doStartTag()
        throws JspException{
        try{
            SessionUrlBuilder builder = new SessionUrlBuilder(this, pageContext);
            builder.setServletName(ActionServlet.servletName);
            // The servlet name is set before initialize, because initialize runs on the configured
            // builder.
            builder.initialize();
			builder.setSessionValue(strings[2], strings[5]);
            pageContext.setAttribute(strings[1], builder.getUrl());
			// The same key gets a new value here, so this second URL is read only after the first
			// one has been stored.
			builder.setSessionValue(strings[2], strings[4]);
            pageContext.setAttribute(strings[0], builder.getUrl());
        }
        catch(Throwable t){
            // The full exception is logged here, because the rethrown JspException carries only a
            // prefix and the message.
            AbstractLogger.getInstance().logException(0, t);
            throw new JspException(strings[3] + t.getMessage());
        }
        return EVAL_BODY_INCLUDE;
    }

    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0xF;
		}
		return chars;
    }

    private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			// Each char is XORed with one of five keys chosen by its index mod 5, and the result
			// is interned.
			chars[i] ^= ((i % 5 == 0) ? 0x4B : ((i % 5 == 1) ? 0x64 : ((i % 5 == 2) ? 0x76 : ((i % 5 == 3) ? 0x5F : 0xF))));
		}
		return new String(chars).intern();
    }
}
