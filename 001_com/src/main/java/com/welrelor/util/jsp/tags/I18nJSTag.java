/*
 * Escapes the translated text of I18nTag for a JavaScript string literal, through the changeText
 * hook.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtil;

public class I18nJSTag
	extends I18nTag
{
	protected String changeText(String text)
	{
		// Backslashes go first, so the ones added below are not doubled again.
		text = TextUtil.replace(text, "\\", "\\\\");
		text = TextUtil.replace(text, "\"", "\\\"");
		text = TextUtil.replace(text, "'", "\\'");
		text = TextUtil.replace(text, "\r", "\\r");
		text = TextUtil.replace(text, "\n", "\\n");
		return text;
	}
}
