/*
 * Reads a contacts folder datum from a scoped attribute and publishes its id, localized names,
 * permission flags and a set of action URLs as page attributes, then includes the body. Names use
 * the session user's language. One SessionUrlEncoder, aimed at the contacts servlet, is built up
 * step by step: the current filter is read and published, default fields are kept, and the folder
 * id is fixed. After that, one parameter is overwritten with a different action value before each
 * getUrl call, so every link shares the rest of the encoder state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactFolderTag extends TagSupport {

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
          , decodeString(stringToChars("")) 
          , decodeString(stringToChars("")) 
          , decodeString(stringToChars("")) 
	};
    
	
	public int doStartTag() throws JspException {
		try {
			// If no such attribute exists, folder is null and the first getId call throws, which
			// the catch below turns into a JspTagException.
			ContactsFolderDatum folder = (ContactsFolderDatum)pageContext.findAttribute(strings[17]);

			// Folder state
			pageContext.setAttribute(strings[0], new Long(folder.getId()));
			String lang = BaseServlet.getUserLanguage(pageContext.getSession());
			pageContext.setAttribute(strings[3], folder.getDisplayName(lang));
			pageContext.setAttribute(strings[5], folder.getDisplayNamePath(lang));
			pageContext.setAttribute(strings[8], new Boolean(folder.canDelete()));
			pageContext.setAttribute(strings[19], new Boolean(folder.canWrite()));
			pageContext.setAttribute(strings[7], new Boolean(folder.canCreate()));
            pageContext.setAttribute(strings[13], new Boolean(folder.isBase()));
			
			// Folder links
			SessionUrlEncoder enc = new SessionUrlEncoder(this, pageContext);
			enc.setServlet(ContactsServlet.servletName);
			String currentFilter = enc.getParameter(strings[21]);
			// A missing filter is published as an empty string, so the attribute is never null.
			if(currentFilter == null)
				currentFilter = "";
			pageContext.setAttribute(strings[26], currentFilter);
            
            enc.keepParameters(ContactsServlet.defaultFieldNames);
            // Set after keepParameters, so the folder id is carried in every link built below.
            enc.setParameter(strings[27], Long.toString(folder.getId()));
			
			// strings[6] names the same parameter for each link and is overwritten each time, so
			// every URL carries only the latest value.
			enc.setParameter(strings[6], strings[14]);
			pageContext.setAttribute(strings[11], enc.getUrl());
		
			enc.setParameter(strings[6], strings[1]);
			pageContext.setAttribute(strings[10], enc.getUrl());
		
            enc.setParameter(strings[6], strings[15]);
			pageContext.setAttribute(strings[22], enc.getUrl());
		
			enc.setParameter(strings[6], strings[24]);
			pageContext.setAttribute(strings[20], enc.getUrl());
		
			enc.setParameter(strings[6], strings[25]);
            pageContext.setAttribute(strings[12], enc.getUrl());
		
            enc.setParameter(strings[6], strings[9]);
            pageContext.setAttribute(strings[23], enc.getUrl());
			// This value is not read by a getUrl of its own; it goes into the final link together
			// with the empty strings[4] set next.
			enc.setParameter(strings[6], strings[2]);
			
			// The last URL carries every parameter set earlier plus these two.
			enc.setParameter(strings[4], "");
			pageContext.setAttribute(strings[18], enc.getUrl());

			return Tag.EVAL_BODY_INCLUDE;
		} catch(Exception e) {
            // Logged first, then wrapped with a fixed prefix, so the page fails with the cause's
            // message.
            AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(strings[16] + e.getMessage());
		}
	}


    
    // Internals
	private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 1;
        }
        return chars;
    }
    
    /**
     * XORs each char with one of five keys picked by index modulo 5, e.g. index 5 wraps back to
     * the first key, 32. The result is interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 32 : (i % 5 == 1 ? 68 : (i % 5 == 2 ? 31 : (i % 5 == 3 ? 36 : 1)))));
        }
        return new String(buffer).intern();
    }

}
