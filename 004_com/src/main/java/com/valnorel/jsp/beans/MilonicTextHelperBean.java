/*
 * Builds a short formatted string for a menu item from values found through the page context.
 * setPageContext stores the context and looks up text, link and tip with keys taken from the
 * strings table. Each value is trimmed and cleaned, and text and tip are then Java-escaped.
 * getFormat joins whichever of text, link and tip were found. get reads pageContext, so the
 * context must be set before any setter runs.
 */
package com.valnorel.jsp.beans;

import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.PageContext;

public class MilonicTextHelperBean
{
	public String text;
	public String tip;
	public String link;
	
	private PageContext pageContext;
	
	/**
	 * Lookup keys and format pieces, filled once when the class loads. Entries are read by
	 * position, so reordering them changes which key each setter reads.
	 */
	private static String[] strings = new String[] {
		// 0
		decode(decodeChars("")),
		// 1
		decode(decodeChars("")),
		// 2
		decode(decodeChars("")),
		// 3
		decode(decodeChars("")),
		// 4
		decode(decodeChars("")),
		// 5
		decode(decodeChars("")),
		// 6
		decode(decodeChars("")),
		// 7
		decode(decodeChars("")),
		// 8
		decode(decodeChars("")),
		// 9
		decode(decodeChars("")),
		// 10
		decode(decodeChars("")),
	};
	
	public MilonicTextHelperBean()
	{
	}
	
	public void setPageContext(PageContext pc)
		throws Exception
	{
		pageContext = pc;
		// setRawtext and then setText both write text. setText runs second, so when its key
		// resolves it replaces the raw value, and the raw value survives only when setText's key
		// finds nothing.
		setRawtext(strings[3]);
		setText(strings[1]);
		setLink(strings[0], strings[4]);
		setTip(strings[2]);
	}
	
	/**
	 * Returns null both when the lookup finds nothing and when it throws. The exception is logged
	 * and not passed up, so every setter treats both cases alike and leaves its field unchanged.
	 */
	private String get(String key)
	{
		String s = null;
		try {
			s = (String)BpathGetter.get(pageContext, key, false);
			if (s != null) {
				s = trim(s);
			}
		} catch (Exception e) {
			AbstractLogger.getInstance().logException(0, e);
		}
		return s;
	}
	
	public void setRawtext(String key)
	{
		String s = get(key);
		if (s != null) {
			text = TextUtils.escapeJava(TextUtils.replace(s, "", strings[5]));
		}
	}
	
	public void setText(String key)
	{
		String s = get(key);
		if (s != null) {
			// Unlike setRawtext, this HTML-encodes the value before the replace and escape steps,
			// so markup in the value shows as text.
			text = TextUtils.escapeJava(TextUtils.replace(TextUtils.encodeHtml(s), "", strings[5]));
		}
	}
	
	public void setLink(String key, String alternative)
	{
		link = get(key);
		// The alternative key is read only when the direct key gives nothing. Its value is then
		// turned into a page link by ViewPageTag.
		if (link == null) {
			String s = get(alternative);
			if (s != null) {
				link = ViewPageTag.getPageLink(null, s, pageContext);
			}
		}
	}
	
	public void setTip(String key)
	{
		String s = get(key);
		if (s != null) {
			tip = TextUtils.escapeJava(TextUtils.replace(s, "", strings[5]));
		}
	}
	
	private String trim(String s)
	{
		// Trims surrounding whitespace and then removes every match of the pattern in entry 10.
		return TextUtils.replaceRegex(s.trim(), strings[10], "", true);
	}
	
	public String getFormat()
	{
		StringBuffer sb = new StringBuffer();
		// Each part is appended only when its field is non-null. Text and link each end with a
		// semicolon, while tip ends with entry 8.
		if (text != null) {
			sb.append(strings[6] + text + ';');
		}
		if (link != null) {
			sb.append(strings[7] + link + ';');
		}
		if (tip != null) {
			sb.append(strings[9] + tip + strings[8]);
		}
		return sb.toString();
	}
	
	private static char[] decodeChars(String s) { char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 'j'; } return c; }
	private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char a; switch (i % 5) { case 0: a = '~'; break; case 1: a = 'n'; break; case 2: a = '}'; break; case 3: a = '@'; break; default: a = 'j'; break; } c[i] ^= a; } return new String(c).intern(); }
}
