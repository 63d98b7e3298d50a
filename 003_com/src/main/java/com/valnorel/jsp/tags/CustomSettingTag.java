/*
 * Puts a localized string, or a default, on the page for the tag body. doStartTag looks up the
 * string by the name attribute, falls back to the default attribute, and stores the result as a
 * page attribute before the body is evaluated. doEndTag clears both attributes so a reused handler
 * starts empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class CustomSettingTag extends TagSupport implements DatumTypes
{
	private String name;
	private String def;
	
	private static String[] labels =
	{
		decode(prepare("")),
		decode(prepare(""))
	};
	
	private void reset()
	{
		name = null;
		def = null;
	}
	
	@Override
	public int doEndTag() throws JspException
	{
		// Tag handlers may be pooled and reused; without this, a later use with no default
		// attribute would keep the previous default.
		reset();
		return super.doEndTag();
	}

	public void setName(String name) throws Exception
	{
		this.name = name;
	}

	public void setDefault(String def) throws Exception
	{
		this.def = def;
	}
	
	public int doStartTag() throws JspException
	{
		try
		{
			// The second argument is true only when no default was given. If the lookup returns
			// null, def is stored instead, and that may be null too.
			String val = BaseServlet.getLocalizedString(name, (def == null));
			if (val == null) val = def;
			pageContext.setAttribute(labels[1], val);
			return EVAL_BODY_INCLUDE;
		}
		catch (Throwable e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
			// Only the message is carried on; the full trace goes to the log.
			throw new JspException(labels[0] + e.getMessage());
		}
	}
	
	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= '\n';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? '%' : (i % 5 == 1) ? 'C' : (i % 5 == 2) ? 'V' : (i % 5 == 3) ? 'I' : '\n';
		}		
		return new String(arr).intern();
	}	
}
