/*
 * Builds two mail-servlet URLs when the tag opens and stores them as page attributes for the tag
 * body to read. One SessionUrlBuilder is used for both URLs. The strings[2] parameter is set to
 * one value for the first URL and set again to another value for the second. Any failure is logged
 * through SharedCounters and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailBaseLinksTag extends TagSupport {

	public int doStartTag() throws JspException {
		try {
			SessionUrlBuilder surl=new SessionUrlBuilder(this, pageContext);
	  	surl.setServletName(MailServlet.servletName);

	  	surl.reset();
	  	surl.setParam(strings[2], strings[5]);
			pageContext.setAttribute(strings[3], surl.getUrl());

	  	// The builder is not reset here, so the second URL is built on the same builder state,
	  	// with only strings[2] given a new value.
	  	surl.setParam(strings[2],strings[1]);
			pageContext.setAttribute(strings[4], surl.getUrl());

			return EVAL_BODY_INCLUDE;
		}catch(Throwable e){
			SharedCounters.getInstance().logException(0, e);
			throw new JspTagException(strings[0]+e.getMessage());
		}
  }

private static String[] strings = new String[]{
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars(""))
};

private static char[] encodeChars(String in)
{	char[] chars = in.toCharArray();
	// Only a one-character input is changed here: its character is XORed with 58 before
	// decodeString runs.
	if(chars.length < 2) chars[0] ^= 58;
		return chars;
}

// unmask a stored string
private static String decodeString(char[] chars)
{for(int i = 0, len = chars.length; i < len; i++)
	{	int key;
		// The key cycles through 48, 33, 105, 96, 58 by position. For example, index 7 gives 7 % 5
		// = 2, so key 105. XOR undoes itself, so applying the same key twice restores a character.
		switch(i % 5)
		{	case 0: key = 48; break;
			case 1: key = 33; break;
			case 2: key = 105; break;
			case 3: key = 96; break;
			default: key = 58; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars).intern();
}
}
