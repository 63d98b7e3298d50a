package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag is like the &lt;c:if&gt; tag, but it allows you to specify a permission and eval to true (or skip the body) if the current user class supports it.
 */
public class IfUserPermissionTag extends TagSupport {
	String permission;
	boolean result;

	/**
	 * Scrambled names used by this tag.
	 * <ol>
	 * <li>The exported attribute; its type is Boolean, and indicates whether the given permission is supported on the current user class.
	 * <li>The attribute holding the current user class.
	 * <li>The prefix of the error message.
	 * </ol>
	 */
	private static String[] attributeNames =
		new String[] {unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),};

	private void reset() {
		permission = null;
		result = false;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		pageContext.setAttribute(attributeNames[0], Boolean.valueOf(result));
		reset();
		return super.doEndTag();
	}

	/**
	 * Sets the permission that must be true for this tag's body to be processed. 
	 */
	public void setName(String permission) {
		this.permission = permission;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		try {
			UserClassDatum ucd =
				(UserClassDatum) pageContext.findAttribute(attributeNames[1]);
			if (ucd.hasPermission(permission)) {
				result = true;
				return EVAL_BODY_INCLUDE;
			} else {
				result = false;
				return SKIP_BODY;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new JspException(attributeNames[2] + t);
		}
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 48;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'B', 'N', '5', 'N', '0',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}
}
