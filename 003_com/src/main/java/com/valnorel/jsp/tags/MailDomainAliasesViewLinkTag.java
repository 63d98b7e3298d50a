/*
 * Prints a session-aware link to the mail servlet in place of the tag and skips any body.
 * doStartTag builds the URL with SessionUrlEncoder from the servlet name and one parameter taken
 * from linkParts, then writes it straight to the page's writer. Any exception becomes a
 * JspTagException whose message is prefixed with another linkParts entry.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasesViewLinkTag extends TagSupport {

	/**
	 * Entry 0 is the parameter name, entry 2 is its value, and entry 1 is the error prefix.
	 */
	private static String[] linkParts = { decodeString(prepareChars(""))
                , decodeString(prepareChars(""))
                , decodeString(prepareChars("")) };

	public int doStartTag() throws JspException {
	
	    try {
            
	        SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
	        encoder.setBaseUrl(MailServlet.servletName);
	        encoder.clearParams();
	        encoder.setParam(linkParts[0], linkParts[2]);
	        
	        pageContext.getOut().print(encoder.toUrl());
	    
	    } catch (Exception e) {
	        AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(linkParts[1] + e.getMessage());
        }
		
		
		return SKIP_BODY;
	}
	
	@Override
	public int doEndTag() {
		return 6;
	}

	private static char[] prepareChars(String source) {
		char result[] = source.toCharArray();
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 109);
		return result;
	}

	/**
	 * Index i uses the key at i % 5; for example, i = 5 takes the case-0 value 32 again. The array
	 * is changed in place.
	 */
	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 32;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 60;
				break;
			default:
				key = 109;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}

}
