/*
 * Adds its value attribute as a message parameter to the nearest enclosing I18nTag, which formats
 * the parameters into its translation when it ends. The work happens in the setter, and the tag
 * itself prints nothing and skips its body.
 */
package com.welrelor.util.jsp.tags;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Allows a parameter to be specified for an i18nTag
 */
public class I18nParameterTag
	extends BodyTagSupport
{

	private static Object[] emptyArray = new Object[0];

	public int doEndTag()
		throws JspException
	{
		return super.doEndTag();
	}

	public int doStartTag() throws JspException
	{
		try
		{
			return SKIP_BODY;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException("I18nTag: " + e);
		}
	}

	public void setValue(Object o)
	{
		Tag parent = super.getParent();

		while (parent != null && !(parent instanceof I18nTag))
			parent = parent.getParent();

		// Used outside an i18n tag, the setter fails with a RuntimeException rather than a
		// JspException.
		if (parent == null)
			throw new RuntimeException("No enclosing i18n tag found");

		I18nTag sparent = (I18nTag)parent;

		// The list is created on the first parameter and appended in tag order, so parameters keep
		// the order in which the tags stand; I18nTag clears the list when it ends.
		if (sparent.parameters == null)
		{
			sparent.parameters = new MyArrayList();
		}
		sparent.parameters.add(o);
	}
	
	/**
	 * Simple subclass of ArrayList that returns a shared empty array when empty
	 */
	private class MyArrayList
		extends ArrayList
	{
		public Object[] toArray()
		{
			// An empty list returns the one shared empty array instead of a new array each time.
			if (this.size() == 0) return I18nParameterTag.emptyArray;
			else return super.toArray();
		}
	}

}
