/*
 * Includes its body only when the string forms of value1 and value2 are equal. Both values may be
 * bpath expressions, resolved when they are set. The outcome is stored as a Boolean page attribute
 * at the end, then the fields are cleared. IfNotEqualTag inverts the test.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfEqualTag extends TagSupport {
	Object value1;
	Object value2;
	boolean result;
	private void reset() {
		value1=null;
		value2=null;
		result=false;
	}
	@Override
	public int doEndTag() throws JspException {
		pageContext.setAttribute(strings[1],Boolean.valueOf(result));
		reset();
		return super.doEndTag();
	}
	public void setValue1(Object value) {
		value1=BpathGetter.replaceBpath(pageContext,value);
	}
	/**
	 * The String and Object overloads resolve their argument the same way.
	 */
	public void setValue1(String name) {
		value1=BpathGetter.replaceBpath(pageContext,name);
	}
	public void setValue2(Object value) {
		value2=BpathGetter.replaceBpath(pageContext,value);
	}
	public void setValue2(String name) {
		value2=BpathGetter.replaceBpath(pageContext,name);
	}
	public int doStartTag() throws JspException {
		try {
			// Values are compared through toString, so Integer 5 and the String "5" count as
			// equal. A null value throws, and the error is logged and rethrown as a JspException.
			if(value1.toString().equals(value2.toString())) {
				result=true;
				return EVAL_BODY_INCLUDE;
			}
			result=false;
			return SKIP_BODY;
		} catch(Throwable thw) {
			AbstractLogger.getInstance().logErrorMessageAt(0, strings[0], thw);
			throw new JspException(thw);
		}
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^=28; break;
			case 1 : c[i]^=25; break;
			case 2 : c[i]^=102; break;
			case 3 : c[i]^=82; break;
			default : c[i]^='Z';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='Z';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf(""))

	};
}
