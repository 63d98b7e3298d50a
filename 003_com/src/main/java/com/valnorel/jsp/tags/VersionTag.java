/*
 * Writes the text returned by NewUserSetup.describeSettings() into the page at the tag's position
 * and skips any tag body. If this fails, the exception is logged and rethrown as a JspTagException
 * whose message is errorPrefix followed by the cause's message.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.util.ErrorLog;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class VersionTag extends TagSupport
{
	private static
		    String errorPrefix = fromXorChars(toXorChars(""));
		

	public int doStartTag() throws JspException
	{
		try
			{
				(pageContext.getOut()).print(NewUserSetup.describeSettings());
				return SKIP_BODY;
			}
		catch(Exception e)
			{
				ErrorLog.getInstance().log(0,e);
				throw new JspTagException(errorPrefix + e.getMessage());
			}
	}
	// First step of decoding an obfuscated string constant.
	private static char[] 	toXorChars(String ansiStr)
{	char[] xChars=ansiStr.toCharArray();
int cnt=xChars.length;
// A one-char input has its char XORed with 9 here and then with 36 at index 0 in fromXorChars.
// Longer inputs are changed only by fromXorChars.
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=9;
	xChars[0]=(char)xchar; 
}
return xChars;
}

// Second step: XORs each char with a key chosen by its position.
private static String 	fromXorChars(char[] chars)
{
char[] xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	// The key repeats every five positions. For example, index 5 gives 5 % 5 = 0, so it uses mask
	// 36 again.
	switch(nextChar%5)
	{
	case 0: mask=36; break;
	case 1: mask=14; break;
	case 2: mask=22; break;
	case 3: mask=40; break;
	default: mask=9; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
return new String(xChars).intern();
}
}
