/*
 * Publishes two URLs as page attributes and includes the body. The first URL points at the folder
 * handler servlet and carries two fixed parameters. The encoder is then cleared and retargeted at
 * the contacts servlet to build the second URL. That URL carries a folder id, the current time in
 * milliseconds and two fixed parameters. Any exception is logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactSearchTag extends TagSupport {

    private static String[] strings = {
          decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
        , decodeString(stringToChars("")) 
    };

	
	public int doStartTag() throws JspException {
		try {
			SessionUrlEncoder enc = new SessionUrlEncoder(this, pageContext);
			enc.setServlet(FolderHandler.servletName);
            // Clearing the new encoder keeps the first URL to just the two parameters set next.
            enc.clear();
			enc.setParameter(strings[5],strings[4]);
			enc.setParameter(strings[8], strings[0]);
			pageContext.setAttribute(strings[12], enc.getUrl());
            
            // The second clear drops the folder handler parameters, so they do not appear in the
            // contacts URL.
            enc.clear();
			enc.setServlet(ContactsServlet.servletName);
			Datum d = (Datum)pageContext.findAttribute(strings[2]);
			long folderId = 0;
			// A datum of any other type, or none at all, leaves folderId at 0, so the URL carries
			// "0".
			if(d != null && d instanceof ContactsFolderDatum) {
                folderId = d.getId();
                if (ThemeResTag.devMode) folderId = 0;
            }
			enc.setParameter(strings[10], Long.toString(folderId));
            // The timestamp makes URLs rendered at different times differ, e.g. renders 1000 ms
            // apart give values that differ by 1000.
            enc.setParameter(strings[9], Long.toString(System.currentTimeMillis()));
		
            enc.setParameter(strings[5], strings[7]);
			enc.setParameter(strings[3], strings[1]);
			pageContext.setAttribute(strings[11], enc.getUrl());

            return Tag.EVAL_BODY_INCLUDE;
        } catch(Exception e) {
            // The error is logged before it is wrapped, and the message is the fixed prefix plus
            // the cause's message.
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(strings[6] + e.getMessage());
        }
	}


    
    // Internals
	private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 30;
        }
        return chars;
    }
    
    /**
     * XORs each char with one of five keys picked by index modulo 5, e.g. index 1 uses 76, and
     * interns the result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 46 : (i % 5 == 1 ? 76 : (i % 5 == 2 ? 42 : (i % 5 == 3 ? 65 : 30)))));
        }
        return new String(buffer).intern();
    }
}
