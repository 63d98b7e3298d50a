/*
 * Includes its body only when BpathGetter finds a non-null value for key. At the end of the tag it
 * stores the outcome as a Boolean page attribute and resets its fields for reuse. IfNAttrTag
 * reuses this logic and inverts it.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfAttrTag extends TagSupport {
	String key;
	boolean result;
	private void reset() {
		key=null;
		result=false;
	}
	@Override
	public int doEndTag() throws JspException {
		// Publishing the outcome lets later page content read whether the body ran.
		pageContext.setAttribute(strings[2],Boolean.valueOf(result));
		reset();
		return super.doEndTag();
	}
	public void setKey(String key) {
		this.key=key;
	}
	public int doStartTag() throws JspException {
		try {
			// A key with this prefix has its first six characters cut off before lookup. A null
			// key throws here and is reported as a JspTagException.
			if(key.startsWith(strings[0])) key=key.substring(6);
			if(BpathGetter.get(pageContext,key,false)!=null) {
				result=true;
				return EVAL_BODY_INCLUDE;
			}
			result=false;
			return SKIP_BODY;
		} catch(Throwable thw) {
			AbstractLogger.getInstance().logErrorAt(0,thw);
			throw new JspTagException(strings[1]+thw.getMessage());
		}
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^='E'; break;
			case 1 : c[i]^='f'; break;
			case 2 : c[i]^='|'; break;
			case 3 : c[i]^=9; break;
			default : c[i]^='9';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='9';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),
		decodeChars(charsOf(""))

	};
}
