/*
 * Prints a translated message at the end of the tag, after nested I18nParameterTag bodies have run
 * and filled the package-visible parameters list. translate picks one of three lookups through
 * Messages: a plain key lookup, a lookup within a group, or a formatted message when parameters
 * exist. The resource bundle code comes from the attribute ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE.
 * Subclasses alter the printed text through changeText. doEndTag clears key, group and parameters
 * so that a reused instance starts empty.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.files.Messages;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Reads a localized message from the resource bundle and prints its text.
 * Parameters added by nested tags are used to format the message <br>
 * Without parameters, if no group is defined the key is looked up directly;
 * otherwise it is resolved within the given group.
 */
public class I18nTag extends TagSupport {

	public static final String ATTRIBUTE_I18N_LOCALE = decode(toChars(""));
	public static final String ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE = decode(toChars(""));

	/**
	 * Translates value only when it starts with prefix, using everything after the first five
	 * characters as the key; other strings come back unchanged. Exceptions are rethrown wrapped in
	 * WrappedThrowable.
	 */
	public static String replaceI18n(PageContext pageContext, String value) {
		try {
			if (value.startsWith(prefix))
				return translate(pageContext, value.substring(5), null);
			else
				return value;
		} catch (Exception exception) {
			throw new WrappedThrowable(exception);
		}
	}

	ArrayList parameters;
	private static String prefix = decode(toChars(""));
	private String key;
	private String group;

	public void setKey(String key) {
		// The key may itself be a path; BpathGetter.replaceBpath resolves it against the page when
		// the attribute is set.
		this.key = (String) BpathGetter.replaceBpath(pageContext, key);
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * The body is included so that nested parameter tags run before doEndTag prints the message.
	 */
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	protected String changeText(String string) {
		return string;
	}

	private void out(JspWriter jspwriter) throws Exception {
		jspwriter.print(changeText(translate()));

	}

	private String translate() {
		return translate(pageContext, group, key, parameters);
	}

	public static String translate(PageContext pageContext, String key) {
		return translate(pageContext, key, null);
	}

	public static String translate(PageContext pageContext, String key,
			ArrayList parameters) {
		return translate(pageContext, null, key, parameters);
	}

	/**
	 * When Messages is not loaded, the key itself is returned untranslated. A non-null parameters
	 * list, even an empty one, takes the formatting path, and group is then not consulted.
	 */
	public static String translate(PageContext pageContext, String group,
			String key, ArrayList parameters) {
		String string;

		if (Messages.isLoaded()) {
			// findAttribute searches the page, request, session and application scopes in that
			// order, so the narrowest scope's bundle code wins.
			String resourceBundleCode = (String) pageContext
					.findAttribute(ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE);

			if (parameters == null)
				if (group == null)
					string = Messages.getMessageForKey(resourceBundleCode, key);
				else
					string = Messages.getMessageSection(resourceBundleCode,
							group, key);
			else
				string = Messages.formatMessage(resourceBundleCode, key,
						parameters.toArray());
		} else
			string = key;

		return string;
	}

	/**
	 * A failure to print is logged and rethrown as JspException, which skips the reset below.
	 */
	public int doEndTag() throws javax.servlet.jsp.JspException {
		try {
			out(pageContext.getOut());
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
			throw new JspException(e);
		}
		// Clearing keeps the same list object for the next use of the tag.
		if (parameters != null)
			parameters.clear();
		key = null;
		group = null;
		return super.doEndTag();
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= 'h';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 6;
			case 1 -> 109;
			case 2 -> 34;
			case 3 -> 85;
			default -> 104;
			};
		}

		return new String(value).intern();
	}

}
