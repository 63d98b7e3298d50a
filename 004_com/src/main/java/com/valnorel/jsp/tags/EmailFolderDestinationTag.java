/*
 * Runs the tag body only for a folder other than the current one. It compares the MailFolderDatum
 * at page scope with a folder name found in any scope, ignoring case. On a match the body is
 * skipped. Otherwise the folder's locale-specific display name and its id are stored as page
 * attributes first.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.BaseServlet;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailFolderDestinationTag extends TagSupport {

	public int doStartTag(){
		//evaluate the body only if it is NOT the current folder
    MailFolderDatum mfd=(MailFolderDatum)pageContext.getAttribute(strings[1]);
    String folder=(String)pageContext.findAttribute(strings[0]);
    // A null folder makes equalsIgnoreCase return false, so the body runs.
    if (mfd.getName().equalsIgnoreCase(folder))
    {
    	return SKIP_BODY;
    }
    else
    {
    	// The locale comes from the session through BaseServlet, and the id is boxed as a Long.
    	pageContext.setAttribute(strings[2], mfd.getDisplayName(BaseServlet.getLocale(pageContext.getSession())));
			pageContext.setAttribute(strings[3], new Long(mfd.getId()));
    	return EVAL_BODY_INCLUDE;
    }
  }

private static String[] strings = new String[]{
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
 };

private static char[] encodeChars(String in)
{	char[] chars = in.toCharArray();
	// For a one-character input only, the character is XORed with 13, matching the key for
	// position 4.
	if(chars.length < 2) chars[0] ^= (char)(int)13;
		return chars;
}
// unmask a stored string
private static String decodeString(char[] chars)
{for(int i = 0, len = chars.length; i < len; i++)
	{	int key;
		// The key cycles through 53, 119, 87, 46, 13. For example, index 8 gives 8 % 5 = 3, so key
		// 46.
		switch(i % 5)
		{	case 0: key = 53; break;
			case 1: key = 119; break;
			case 2: key = 87; break;
			case 3: key = 46; break;
			default: key = 13; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars).intern();
}
}
