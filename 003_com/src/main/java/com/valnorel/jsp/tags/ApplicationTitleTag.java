/*
 * Prints the application title into the page in place of the tag. The title is a session
 * preference read through BaseServlet. If that preference is absent, or its lookup throws, the
 * code falls back to defaultTitle. defaultTitle is loaded from the runtime service settings the
 * first time it is needed and reused by later requests. The tag body is always skipped.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ApplicationTitleTag extends TagSupport {
    /**
     * Shared by all requests and public, so other code can preset it. It stays null until a lookup
     * succeeds or falls back to titleStrings[0].
     */
    public static String defaultTitle;

    private static String[] titleStrings = {
        decodeXorChars(toXorChars("")),     
		decodeXorChars(toXorChars("")),         
		decodeXorChars(toXorChars("")),         
        decodeXorChars(toXorChars(""))            
    };

    public int doStartTag() throws JspException {
        try {
        	HttpSession session = pageContext.getSession();
        	
        	String val = null;
        	// A failing preference lookup is logged at level 2 and treated like a missing
        	// preference, rather than failing the tag.
        	try{
        		val = BaseServlet.getPreference(session, titleStrings[2]);
        	}catch(Exception e){
          		Log.logErrorAtLevel(2,e);
        	}
        	
        	if (val == null) {
                // If getValue returns null, defaultTitle stays null and the settings are asked
                // again on the next call.
                if (defaultTitle == null) { // try to get default value, once
                    try {
                        // titleStrings[1] is the settings key and titleStrings[0] the default
                        // passed with it. That same default is used if the service call itself
                        // throws.
                        defaultTitle = RuntimeState.getService().getSettings().getValue(titleStrings[1], titleStrings[0]);
                    }catch (Throwable e) {
                    	defaultTitle = titleStrings[0];
                    }
                    
                }
                val = defaultTitle;        		
        	}
        	
        	pageContext.getOut().print(val);
        // SKIP_BODY is returned because the printed title stands in for any body content.
        return SKIP_BODY;
        }
        catch (Throwable e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(titleStrings[3]
                                      + e.getMessage());

        }
    }
    /**
     * Same in-place XOR steps as the other tag classes here, with this class's own key values. A
     * one-char array gets this extra XOR before decodeXorChars runs.
     */
    private static char[] toXorChars(String val) {
        char[] chars = val.toCharArray();
        char xor;
        if (chars.length < 2) {
            xor = (char) chars[0];
            xor ^= 0x78;
            chars[0] = xor;
        }
         
        return chars;
    }
    private static String decodeXorChars(char[] chars) {
        int end = chars.length;
        for (int i = 0; i < end; i++) {
            int obsucator = 0;
            switch (i % 5) {
                case 0: obsucator = 0x58; break;
                case 1: obsucator = 0x3E; break;
                case 2: obsucator = 0x0A; break;
                case 3: obsucator = 0x03; break;
                case 4: obsucator = 0x78; break;
            }
            chars[i] ^= obsucator;
        }
        return new String(chars).intern();
    }
}
