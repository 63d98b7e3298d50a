package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag for groups encrypted names.
 */
public class GroupNameTag extends TagSupport implements DatumTypes
{
	/**
	 * Name of the attribute to read. Alias or encrypted name
	 */
	private String name;

	/**
	* Resets the state variables.
	*/
	private void reset()
	{
		name = null;
	}

	/**
	 * Ends tag and resets state.
	 */
	@Override
	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

	/**
	 * Sets the name of the value to print.
	 */
	public void setNumber(String n) throws Exception
	{
		name = n;
	}

	/**
	 * Prints the requested value of the group.
	 * @throws JspException
	 * 		Throws a exception specifing the problem if anything goes wrong
	 * 		while processing this tag.
	 */
	public int doStartTag() throws JspException
	{
		boolean devMode = ThemeResTag.devMode;
 
		try
		{
			// Get the group to print, first in pageContext, then as a param. If
			// not found in either location, throw an exception.
			String groupName = (String) pageContext.findAttribute(encodedStrings[5]);
			if (groupName == null)
			{
				groupName = pageContext.getRequest().getParameter(encodedStrings[0]);
			}
			if (groupName == null)
			{
				throw new JspException(encodedStrings[2]);
			}

			// Look up the group index and the user's language
			int index = DatumFactory.indexOfName(groupName);
			String language = BaseServlet.getUserLanguage(pageContext.getSession());

			String group;
			if (name.equals(encodedStrings[3]))
			{
				group = DatumFactory.cryptValue(index, language);
				if (devMode == false)
				{
					pageContext.getOut().print(group);
					return SKIP_BODY;
				}
			}

			if (name.equals(encodedStrings[1]))
			{
				group = DatumFactory.cryptAltValue(index, language);
				if (devMode == true)
				{
					group = "";
				}
			}
			else
			{
				group = "";
			}

			pageContext.getOut().print(group);
		}
		catch (Exception e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(encodedStrings[4] + e.getMessage());
		}

		return SKIP_BODY;
	}


	
	private final static char[] toXoredChars(String str) {

		char[] theChars = str.toCharArray();
		if (theChars.length < 2) {
			theChars[0] ^= 0x79;
		}
		return theChars;

	}

	private  final static String decodeString(char[] extXoredChars) {

		int i = 0;
		int len = extXoredChars.length;
		char[] theChars = extXoredChars;

		while (i < (len = len)) {
			switch (i % 5) {
				case 0:
					theChars[i] = (char)(theChars[i] ^ 0x33);
					break;
				case 1:
					theChars[i] = (char)(theChars[i] ^ 0x14);
					break;
				case 2:
					theChars[i] = (char)(theChars[i] ^ 0x15);
					break;
				case 3:
					theChars[i] = (char)(theChars[i] ^ 0x64);
					break;
				case 4:
					theChars[i] = (char)(theChars[i] ^ 0x79);
					break;
			}

			i++;
		}

		return new String(theChars).intern();
	}


	private static String[] encodedStrings = {
		 decodeString(
			 toXoredChars("")),//0
	
		 decodeString(
			 toXoredChars("")),//1
		
		 decodeString(
			 toXoredChars("")),//2
	
		 decodeString(
			 toXoredChars("")),//3
	
		 decodeString(
			toXoredChars("")),//4
				
		 decodeString(
			toXoredChars("")) //5
		
	};
}
