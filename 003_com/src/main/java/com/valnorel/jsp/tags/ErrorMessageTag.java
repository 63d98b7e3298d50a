/*
 * A tag that, before its body runs, looks up an error message and a Throwable by name in the page
 * context. It then copies the message, a stack trace and a dump of the request parameters into
 * page attributes. A Boolean attribute records whether this happened. The body is then included,
 * so it can read all of these.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.RequestUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ErrorMessageTag extends TagSupport {
	
	/**
	 * Each entry's role is fixed by its index. Indexes 1 and 2 are looked up, index 3 is a default
	 * value, and indexes 0, 4, 5 and 6 name the page attributes that get written.
	 */
	private static String[] attributeNames = new String[]{
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};
	
	public int doStartTag() throws JspException {
		boolean devMode = ThemeResTag.devMode;
		// get the generic error text
		String errorMessage = (String)pageContext.findAttribute(attributeNames[1]);
		Boolean errorPresent = null;
		
		// The details are published when a message was found or ThemeResTag.devMode is on.
		// Otherwise only the flag at index 4 is set, to FALSE.
		if( errorMessage != null || devMode ) {
			pageContext.setAttribute(attributeNames[0], errorMessage);
			errorPresent = Boolean.TRUE;
		
		
			// retrieve the exception if present
			Throwable t = (Throwable)pageContext.findAttribute(attributeNames[2]);
			// The text at index 3 stays as the published trace unless a stack trace is printed
			// below.
			String stackTrace = attributeNames[3];
			if( devMode || t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				// The trace is printed into a StringWriter so it can be stored as a String
				// attribute instead of being written to an output stream.
				t.printStackTrace(pw);
				stackTrace = sw.toString();
			}
			pageContext.setAttribute(attributeNames[5], stackTrace);
			
			HttpServletRequest httpServletRequest = (HttpServletRequest)pageContext.getRequest();
			String requestParams = 
				RequestUtils.dumpRequest(httpServletRequest, BaseServlet.sensitiveParameterNames);
			pageContext.setAttribute(attributeNames[6], requestParams);
		} else {
			errorPresent = Boolean.FALSE;
		}
		
		// The flag is set on both branches, so the body can always test it.
		pageContext.setAttribute(attributeNames[4], errorPresent);
		// EVAL_BODY_INCLUDE makes the container evaluate the body directly into the page output,
		// after all of these attributes are in place.
		return EVAL_BODY_INCLUDE;
	}

	private static char[] toXorChars(String value) {
		char[] c = value.toCharArray();
		if( c.length < 2 ) {
			c[0] = (char)(c[0]^0x73);
		}
		return c;
	}

	private static String decodeString(char[] cc) {
		int l=cc.length;
		int i=0;
		int m;
		for( ; i<l ; ++i ) {
			switch(i%5) {
			case 0: m= 23;break;
			case 1: m= 38;break;
			case 2: m= 30;break;
			case 3: m= 40;break;
			default: m= 115;
			}
			cc[i] = (char)(cc[i]^m);
		}
		return new String(cc).intern();
	}

}
