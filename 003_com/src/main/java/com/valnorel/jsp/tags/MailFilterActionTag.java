/*
 * Exposes one mail filter action to a JSP body. doStartTag takes a MailFilterActionDatum from a
 * scoped attribute, or builds a new one given the MailFilterDatum found under another key. It
 * copies the action's id, a flag for id 0, the action code, the destination folder name and two
 * parameters into page attributes. It then builds three mail-servlet URLs that carry the parent id
 * and the action id and differ only in one parameter's value. Names come from attrKeys, and any
 * exception is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterActionTag extends TagSupport {

	
	
	/**
	 * doStartTag reads these by index. Entry 13 is only the error prefix, and entries 10, 14 and 9
	 * are the three values given in turn to the parameter named by entry 5.
	 */
	private static String[] attrKeys = { 
	    decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars(""))  ,
        decodeString(prepareChars("")), 
		};		
	
	
	public int doStartTag() throws JspException {
		
		
		try {
			//data getting
			MailFilterActionDatum action = null;
			
			// findAttribute searches the page, request, session and application scopes in turn. A
			// missing or differently typed value goes to the else branch instead of failing a
			// cast.
			Object tmp = pageContext.findAttribute(attrKeys[1]);
			if (tmp != null && tmp instanceof MailFilterActionDatum)
				action = (MailFilterActionDatum) tmp;
			else {
			    action = new MailFilterActionDatum(4);
			    // A value of another type under attrKeys[16] throws a ClassCastException here,
			    // which the catch below turns into the tag error.
			    action.setWouldBeParent(
			            (MailFilterDatum) pageContext.findAttribute(attrKeys[16]));
			    if (ThemeResTag.devMode)
			        action = (MailFilterActionDatum) tmp;
			}
			    
			
			//set page attributes
			pageContext.setAttribute(attrKeys[3], new Long(action.getId()));
			// An id of 0 yields TRUE; any other id, such as 17, yields FALSE.
			pageContext.setAttribute(attrKeys[17], new Boolean( action.getId() == 0));
			
			pageContext.setAttribute(attrKeys[8], new Integer(action.getAction()));
			pageContext.setAttribute(attrKeys[6], 
				StringUtils.nullToEmpty(action.getDestFolderName()));
			pageContext.setAttribute(attrKeys[12], StringUtils.nullToEmpty(action.getParam1()));
			pageContext.setAttribute(attrKeys[2], StringUtils.nullToEmpty(action.getParam2()));
		
			//prepare links that the page view will use (eg. uses for submits)
			SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
			// The parameters are cleared before the base URL is set. The parent and action ids
			// then stay set, while only the value under attrKeys[5] changes before each toUrl.
			encoder.clearParams();
			encoder.setBaseUrl(MailServlet.servletName);
			// If getAParent returns null, the getId call throws a NullPointerException, which is
			// caught below and reported as the tag error.
			encoder.setParam(attrKeys[0], Long.toString(action.getAParent().getId()));
			encoder.setParam(attrKeys[15], Long.toString(action.getId()));
			encoder.setParam(attrKeys[5], attrKeys[10]);
			pageContext.setAttribute(attrKeys[4], encoder.toUrl());
			
			encoder.setParam(attrKeys[5], attrKeys[14]);
			pageContext.setAttribute(attrKeys[11], encoder.toUrl());
			
			
			encoder.setParam(attrKeys[5], attrKeys[9]);
			pageContext.setAttribute(attrKeys[7], encoder.toUrl());
			
			return EVAL_BODY_INCLUDE;

			
		} catch (Exception e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(attrKeys[13] + e.getMessage());
		}
	}
	

	private static char[] prepareChars(String source) {
		char result[] = source.toCharArray();
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 8);
		return result;
	}

	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 105;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 8;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}
	
	
}
