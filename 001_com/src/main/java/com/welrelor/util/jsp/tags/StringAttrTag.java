/*
 * Prints the value stored under key in any scope, found with findAttribute, or else the request
 * parameter of that name after htmlEscape. The key given to setKey is cleared again in doEndTag.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Prints the attribute with the given key, falling back to the request parameter.
*/
public class StringAttrTag
		extends TagSupport
	{
	String key ;
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			Object value = pageContext.findAttribute(key);
			String text ;
			if (value == null)
				{
				// A missing parameter prints as an empty string, because htmlEscape maps null to
				// "".
				text = htmlEscape(super.pageContext.getRequest().getParameter(key)) ;
				} 
			else
				{
				// An attribute found in any scope is printed by its toString.
				text = value.toString() ;
				}
			super.pageContext.getOut().print(text) ;
			return SKIP_BODY ;
			}
		catch (Exception e)
			{
			e.printStackTrace() ;
			throw new JspException("StringTag: " + e) ;
			}
		}

	public void setKey(String value)
		{
		key = value ;
		}
	
	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		key = null ;
		}
	
	/**
	 * Replaces the five HTML-special characters with entities. E.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String htmlEscape(String s)
		{
		if (s == null)
			{
			return "" ;
			}
		// The builder starts at the input length and grows as entities are added, since "<" alone
		// becomes four characters.
		StringBuilder sb = new StringBuilder(s.length()) ;
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i) ;
			switch (c)
				{
				case '<': sb.append("&lt;") ; break ;
				case '>': sb.append("&gt;") ; break ;
				case '&': sb.append("&amp;") ; break ;
				case '"': sb.append("&quot;") ; break ;
				case '\'': sb.append("&#39;") ; break ;
				default: sb.append(c) ;
				}
			}
		return sb.toString() ;
		}
	}
