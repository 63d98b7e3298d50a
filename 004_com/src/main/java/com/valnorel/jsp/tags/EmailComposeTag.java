/*
 * Prepares page attributes for a compose page before its body runs. Two Boolean flags found in any
 * scope default to FALSE when missing and are stored again at page scope. Two more values are
 * copied to page scope under new names. The tag then builds two mail-servlet URLs on one
 * SessionUrlBuilder that differ in the strings[7] parameter. Failures are logged and rethrown as
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailComposeTag extends TagSupport {

	public int doStartTag() throws JspException {
		try {
			// findAttribute searches page, request, session and application scope in that order. A
			// value there that is not a Boolean throws ClassCastException, which the catch below
			// turns into a JspTagException.
			Boolean forward=(Boolean)pageContext.findAttribute(strings[10]);
			Boolean reply=(Boolean)pageContext.findAttribute(strings[11]);

			// Defaulting null to FALSE means the body always finds a Boolean under both page
			// attributes.
			if (forward==null)
				forward=Boolean.FALSE;

			if (reply==null)
				reply=Boolean.FALSE;

			pageContext.setAttribute(strings[16], forward);
			pageContext.setAttribute(strings[8], reply);
			// If findAttribute returns null here, setAttribute with a null value removes the page
			// attribute instead of storing one.
			pageContext.setAttribute(strings[6], pageContext.findAttribute(strings[3]));
			pageContext.setAttribute(strings[1], pageContext.findAttribute(strings[14]));

  		SessionUrlBuilder surl=new SessionUrlBuilder(this, pageContext);
  		surl.setServletName(MailServlet.servletName);
  		surl.setFolder(MailServlet.mailFolder);
  		surl.addAction(strings[9]);
  		surl.setParam(strings[7], strings[13]);
  		
  		// The folder is only looked up when the builder has no strings[15] parameter yet. The id
  		// is added as decimal text, for example 42 becomes "42". If the folder attribute is
  		// absent, mailFolderDatum is null and getId throws, which ends in the catch.
  		if (surl.getParam(strings[15])==null)
  		{
  			MailFolderDatum mailFolderDatum=(MailFolderDatum)pageContext.findAttribute(strings[4]);
  			surl.setParam(strings[15], Long.toString( mailFolderDatum.getId() ));
  		}
			pageContext.setAttribute(strings[5], surl.getUrl());

  		// The second URL reuses the builder with nothing reset, so everything set above stays the
  		// same except that strings[7] is now set to strings[0].
  		surl.setParam(strings[7], strings[0]);
			pageContext.setAttribute(strings[12], surl.getUrl());

			return EVAL_BODY_INCLUDE;
		}catch(Throwable e){
			SharedCounters.getInstance().logException(0, e);
			throw new JspTagException(strings[2]+e.getMessage());
		}
  }

private static String[] strings = new String[]{
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars(""))
};

private static char[] encodeChars(String in)
{	char[] chars = in.toCharArray();
	if(chars.length < 2) chars[0] ^= 74;
		return chars;
}
// unmask a stored string
private static String decodeString(char[] chars)
{for(int i = 0, len = chars.length; i < len; i++)
	{	int key;
		// The key cycles through 44, 87, 117, 42, 74. For example, index 12 gives 12 % 5 = 2, so
		// key 117.
		switch(i % 5)
		{	case 0: key = 44; break;
			case 1: key = 87; break;
			case 2: key = 117; break;
			case 3: key = 42; break;
			default: key = 74; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars).intern();
}
}
