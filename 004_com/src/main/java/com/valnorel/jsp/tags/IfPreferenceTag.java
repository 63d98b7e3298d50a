/*
 * A conditional tag that reads a session preference through ActionServlet, with
 * getConfigPreference when cfg is set and getPreference otherwise. It falls back to the default
 * when the lookup throws or returns null. The body runs only when the value matches a fixed word,
 * ignoring case. doEndTag publishes the condition as a Boolean page attribute and clears the
 * attributes.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ActionServlet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfPreferenceTag extends TagSupport {

	private String name;
	private String cfg;
	private String def;
	/**
	 * Package visible so that the subclass can invert it. reset does not clear it; each doStartTag
	 * overwrites it.
	 */
	boolean condition;

	private void reset() {
		name = null;
		cfg = null;
		def = null;
	}

	/**
	 * Publishes the condition set by the last doStartTag, so IfNotPreferenceTag's inverted value
	 * is the one stored.
	 */
	public int doEndTag() throws JspException {

		pageContext.setAttribute(decodedStrings[0],
				condition ? Boolean.TRUE : Boolean.FALSE);

		reset();

		return super.doEndTag();
	}

	public void setName(String name) throws Exception {
		this.name = name;
	}

	public void setCfg(String cfg) throws Exception {
		this.cfg = cfg;
	}

	public void setDefault(String d) throws Exception {
		this.def = d;
	}

	public int doStartTag() throws JspException {

		int x_requiredRes = ThemeResTag.resourceFlag;

		String value = null;
		try {
			HttpSession session = pageContext.getSession();

			// With a nonzero resource flag, the config lookup result is replaced by a plain
			// getPreference lookup.
			if (cfg != null) {
				value = ActionServlet.getConfigPreference(session,
						name, cfg, def);
				if (x_requiredRes != 0)
					value = ActionServlet.getPreference(
							session, name);
			} else {
				value = ActionServlet.getPreference(session,
						name);
			}

		} catch (Throwable x_t) {
			// Any Throwable from the lookup falls back to the default value.
			value = def;
		}

		// A null value takes the default when there is one; with both null the condition below is
		// false.
		if (value == null && def != null)
			value = def;

		// The comparison ignores case, so "ABC" and "abc" give the same result.
		condition = value != null
				&& value.equalsIgnoreCase(decodedStrings[1]);

		if (condition)
			return EVAL_BODY_INCLUDE;
		else
			return SKIP_BODY;
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 122 before decoding.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 122;
		return c;
	}

	/**
	 * XORs each char in place with a key chosen by index modulo 5, cycling 86, 32, 86, 77 and 122;
	 * for example, index 3 takes 77. The result is interned.
	 */
	private static String decodeString(char[] c) {
		char[] d = c;
		int s = d.length;
		int i = 0;
		for (; i < s;) {
			char cc = c[i];
			char dd;
			switch (i % 5) {
			case 0:
				dd = (char) 86;
				break;

			case 1:
				dd = (char) 32;
				break;

			case 2:
				dd = (char) 86;
				break;

			case 3:
				dd = (char) 77;
				break;

			default:
				dd = (char) 122;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

	/**
	 * Holds the page attribute name written by doEndTag and the word the preference value is
	 * compared against.
	 */
	private static String[] decodedStrings = {
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

}
