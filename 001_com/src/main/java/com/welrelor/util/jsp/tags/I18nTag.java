package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.util.LeveledLogger;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class I18nTag
	extends TagSupport
{

	private String key;
	ArrayList parameters;

	public static final String ATTRIBUTE_I18N_LOCALE = "I18nTag_Locale";
	public static final String ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE = "I18nTag_ResourceBundleCode";

	public int doEndTag() throws JspException
	{
		try
		{
			// Output is written at the end tag, so the nested parameter tags have already added
			// their values.
			out(super.pageContext.getOut(), key);
		}
		catch (Throwable ex)
		{
			LeveledLogger.getInstance().log(0, ex);
			throw new JspException(ex);
		}
		// The list is cleared but not set to null. A reused handler then passes an empty array to
		// translateInLanguage.
		if (parameters != null) parameters.clear();
		return super.doEndTag();
	}


	/**
	 * The text of a key in the bundle that the page names, as the tag prints it without
	 * parameters; for the tags and beans that translate a value of their own.
	 */
	public static String translate(PageContext pageContext, String key)
	{
		if (!Messages.hasLanguages()) return key;
		return Messages.lookupKey((String) pageContext.findAttribute(ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE), key);
	}

	/**
	 * A tag attribute that starts with this marker names a key of the message texts; the
	 * template tags print its text in place of the attribute.
	 */
	public static final String I18N_PREFIX = "i18n:";

	/**
	 * The text of the key that the value names after I18N_PREFIX, or the value itself when it has
	 * no such marker.
	 */
	public static String replaceI18n(PageContext pageContext, String value)
	{
		if (value.startsWith(I18N_PREFIX))
		{
			return translate(pageContext, value.substring(I18N_PREFIX.length()));
		}
		return value;
	}

	private String translate(String key, ArrayList parameters)
	{
		// Without languages, the key itself is printed, still passed through changeText.
		if (Messages.hasLanguages())
		{
			// findAttribute searches the page, request, session and application scopes in that
			// order.
			String bundleCode = (String) super.pageContext.findAttribute(
					ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE
					);

			if (parameters == null)
			{
				return Messages.lookupKey(bundleCode, key);
			}
			else
			{
				return Messages.translateInLanguage(bundleCode, key, parameters.toArray());
			}
		} else
		{
			return key;
		}

	}


	private void out(JspWriter writer, String key)
		throws Exception
	{

		String text = translate(key, parameters);
		text = this.changeText(text);
		writer.print(text);
	}

	/**
	 * Subclasses override this hook. I18nJSTag uses it to escape quotes.
	 */
	protected String changeText(String text)
	{
		return text;
	}

	public int doStartTag() throws JspException
	{
		// The body is included so that nested parameter tags run.
		return EVAL_BODY_INCLUDE;
	}

	public void setKey(String s)
	{
		this.key = s;
	}

}
