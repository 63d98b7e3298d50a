/*
 * Adds one name and value pair to the closest enclosing CustomUrlTag. A String value that starts
 * with labels[0] is replaced, as it is set, by what BpathGetter returns for the rest of the string
 * after its first six characters. The pair is added to the parent's additionalParams at doEndTag,
 * after the body has been included.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class CustomUrlParameterTag extends BodyTagSupport
{
	public void setName(Object key)
	{
		this.key = key;
	}
	
	public void setValue(Object value)
	{
		try
		{
			if (value instanceof String)
			{
				String s = (String) value;
				if (s.startsWith(labels[0]))
					value = BpathGetter.get(pageContext, s.substring(6));			
			}	
			this.value = value;
		}
		catch (Throwable e)
		{
			// Any failure while resolving the value is rethrown wrapped, so the setter declares no
			// checked exceptions.
			throw new WrappedException2(e);
		}
	}

	private Object key;
	private Object value;
	
	private static String[] labels =
	{
		decode(prepare("")),
		decode(prepare(""))
	};	
		
	public int doStartTag() throws JspException
	{
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException
	{
		boolean devMode = ThemeResTag.devMode;
		try
		{
			// Walks up the enclosing tags until it reaches a CustomUrlTag or runs out of parents.
			Tag parent = getParent();
			while (parent != null && !(parent instanceof CustomUrlTag))
			{ 
				parent = parent.getParent();
				if (devMode) break;
			}
			// The exception is caught just below and only logged, so without an enclosing
			// CustomUrlTag the pair is dropped and the page keeps rendering.
			if (parent == null) throw new RuntimeException(labels[1]);

			CustomUrlTag urltag = (CustomUrlTag)parent;
			urltag.additionalParams.put(key, value);
		}
		catch (Throwable e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
		}
		return super.doEndTag();
	}

	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= '\u0011';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? '\u001D' : (i % 5 == 1) ? '\u0018' : (i % 5 == 2) ? '\u007F' : (i % 5 == 3) ? '%' : '\u0011';
		}		
		return new String(arr).intern();
	}	
}
