/*
 * Runs the tag body once for each row of the static table
 * UserClassDatum.userPermissionDescriptions. For each row it publishes three page attributes: the
 * permission key, its description as returned by the message catalog, and whether the page's user
 * class holds that permission. doStartTag reads the user class from page scope and publishes row
 * 0, and doAfterBody flushes each pass and moves to the next row. The counter field carries the
 * row index across these calls until doEndTag sets it back to 0.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.ErrorLog;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserPermissionListTag extends BodyTagSupport
{
	UserClassDatum userClass;
	/**
	 * Index of the next row to publish. outAttr post-increments it, so after row n is published it
	 * holds n + 1.
	 */
	int counter;

	@Override
	public int doEndTag() throws JspException
	{
		// A container may reuse a tag instance. Without this reset, the next use would start past
		// the last row.
		counter = 0;
		return super.doEndTag();
	}

	private void outAttr()
	{
		String rv = UserClassDatum.userPermissionDescriptions[counter][0];
		String desc = UserClassDatum.userPermissionDescriptions[counter++][1];
		pageContext.setAttribute(strings[0], rv);
		// The row's description goes through MessageCatalog.getScopedString with the session's
		// language, and only that result reaches the page.
		String tr = MessageCatalog.getScopedString(BaseServlet.getUserLanguage(pageContext.getSession()), strings[3], desc);
		pageContext.setAttribute(strings[2], tr);
		// A missing user class shows every permission as disabled. When ThemeResTag.devMode is
		// set, every row is disabled regardless.
		boolean enabled = userClass != null && userClass.hasPermission(rv);
		if(ThemeResTag.devMode)
		{
            enabled = false;
        } 
		pageContext.setAttribute(strings[1], new Boolean(enabled));
	}

	public int doStartTag() throws JspException
	{
		try
		{
			userClass = (UserClassDatum) pageContext.findAttribute(strings[4]);
			// EVAL_BODY_TAG and EVAL_BODY_BUFFERED have the same value in the JSP API. So with an
			// empty table the body still runs once, with none of the row attributes set.
			if(counter<UserClassDatum.userPermissionDescriptions.length)
			{
				outAttr();
				return EVAL_BODY_TAG;
			}
            return EVAL_BODY_BUFFERED;
		}
		catch(Throwable t)
		{
			ErrorLog.getInstance().log(0, t);
			throw new JspTagException(strings[5] + t.getMessage());
		}
	}

	public int doAfterBody() throws JspTagException
	{
		BodyContent bc = getBodyContent();
		try
		{
			// Each pass's buffered output is copied to the enclosing writer and then cleared, so
			// output from earlier rows is not written twice.
			bc.writeOut(getPreviousOut());
		}
		catch(Throwable t)
		{
			ErrorLog.getInstance().log(0, t);
			throw new JspTagException(strings[5] + t.getMessage());
		}
		bc.clearBody();
		BpathGetter.clearCache(pageContext);
		// With 3 rows, counter holds 1, 2 and 3 after successive passes, so the third doAfterBody
		// returns SKIP_BODY.
		if(counter>=UserClassDatum.userPermissionDescriptions.length)
		{
			return SKIP_BODY;
		}
        outAttr();
        return EVAL_BODY_TAG;
	}

	private static String strings[] =
	{
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars(""))
	};


// First step of decoding an obfuscated string constant.
private static char[] 	toXorChars(String ansiStr)
{	char[] 	xChars=ansiStr.toCharArray();
int cnt=xChars.length;
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=0x65;
	xChars[0]=(char)xchar; 
}
return xChars;
}

// Second step: XORs each char with a key chosen by its position.
private static String 	fromXorChars(char[] chars)
{
char[] 	xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	// Positions 0 to 4 use masks 45, 21, 68, 86 and 101, and the pattern then repeats. For
	// example, index 6 gets 6 % 5 = 1, so mask 21.
	switch(nextChar%5)
	{
	case 0: mask=45; break;
	case 1: mask=21; break;
	case 2: mask=68; break;
	case 3: mask=86; break;
	default: mask=101; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
return new String(xChars).intern();
}
}
