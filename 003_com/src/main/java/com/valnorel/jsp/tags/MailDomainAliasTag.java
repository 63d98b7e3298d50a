/*
 * Exposes one domain alias record to a JSP body. doStartTag takes a UserPreferenceDatum from a
 * scoped attribute and copies its id, value and name into page attributes, along with a flag that
 * is true when the id is 0. It then builds three mail-servlet URLs that differ only in one
 * parameter's value. Attribute and parameter names come from attrKeys, which is filled once at
 * class load. Any failure is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasTag extends TagSupport {
	
	/**
	 * doStartTag reads these entries by position, so reordering them changes which attribute or
	 * parameter each call site uses. Entry 0 is only the error-message prefix.
	 */
	private static String attrKeys[] = {
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")) };
	
	public int doStartTag() throws JspException {

		try {
			//data getting and preparing
			UserPreferenceDatum alias = (UserPreferenceDatum) pageContext.findAttribute(attrKeys[5]);
			
			
			pageContext.setAttribute(attrKeys[3], new Long(alias.getId()));
			pageContext.setAttribute(attrKeys[7], alias.getValue());
			
			pageContext.setAttribute(attrKeys[13], alias.getName());

			// An id of 0 yields TRUE; any other id, such as 42, yields FALSE.
			Boolean isNew = new Boolean(alias.getId() == 0);
			pageContext.setAttribute(attrKeys[4], isNew);
			
			SessionUrlEncoder encoder = 
				new SessionUrlEncoder(this, pageContext);
			encoder.setBaseUrl(MailServlet.servletName);
			encoder.clearParams();
			
			
	
			// One encoder serves all three links. The id parameter stays set, while the parameter
			// named by attrKeys[9] gets a different value before each toUrl, so each URL captures
			// the parameters as they are at that moment.
			encoder.setParam(attrKeys[6], Long.toString(alias.getId()));
			encoder.setParam(attrKeys[9], attrKeys[8]);
			pageContext.setAttribute(attrKeys[2], encoder.toUrl());
			
			encoder.setParam(attrKeys[9], attrKeys[12]);
			pageContext.setAttribute(attrKeys[1], encoder.toUrl());

			encoder.setParam(attrKeys[9],attrKeys[10]);
			pageContext.setAttribute(attrKeys[11], encoder.toUrl());
			
			return EVAL_BODY_INCLUDE;
			
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(attrKeys[0] + e.getMessage());
		}
		
	}

	
	
	
	private static char[] prepareChars(String source) {
		char result[] = source.toCharArray();
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 96);
		return result;
	}

	/**
	 * Each char is XORed with a key chosen by its index modulo 5; for example, index 7 uses the
	 * case-2 key. The passed array is overwritten in place, and the String built from it is
	 * interned.
	 */
	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 125;
				break;
			default:
				key = 96;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}
	
}
