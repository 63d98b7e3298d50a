/*
 * Passes one named parameter to the enclosing TemplateTag. The value comes from the value
 * attribute, after I18nTag.replaceI18n, or from the buffered body text when that attribute is
 * absent. doSet first tries a public method on the template that takes one String and is named
 * strings[0] plus the capitalized parameter name. If no such method can be found or called, it
 * falls back to the template's addParameter.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.jsp.TagFinder;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;

public class TemplateBodyParameterTag extends javax.servlet.jsp.tagext.BodyTagSupport {
	private String parameterName;
	private String parameterValue;

	private void reset() {
		parameterName = null;
		parameterValue = null;
	}

	@Override
	public int doEndTag() throws JspException {
		// Clearing both fields stops a value from one use of a reused handler from carrying over
		// into the next.
		reset();
		return super.doEndTag();
	}

	public void setName(String n) {
		parameterName = n;
	}

	public void setValue(String v) {
		parameterValue = I18nTag.replaceI18n( pageContext , v ) ;
	}

	public int doStartTag() throws JspException {
		// Without a value attribute the body is buffered, and doAfterBody reads it as the value.
		if (parameterValue == null) {
			return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_BODY_BUFFERED;
		}
		try {
			doSet();
			return javax.servlet.jsp.tagext.BodyTagSupport.SKIP_BODY;
		} catch (Throwable th) {
			throw new javax.servlet.jsp.JspTagException(strings[1] + th.getMessage());
		}
	}

	private void doSet() throws Exception {
		// The cast fails if TagFinder.init returns anything other than a TemplateTag; doStartTag
		// and doAfterBody rethrow that failure as a JspTagException.
		TemplateTag template = (TemplateTag)TagFinder.init( this , TemplateTag.class ) ;

		Class ct = template.getClass();

		boolean set = false;
		try {
			// try to assign the parameter through a matching one-argument
			// method of the template
			Method m = ct.getMethod( strings[0] + StringUtils.capitalize(parameterName), paramClass );
			// An exception thrown inside the setter is wrapped and propagated instead of falling
			// back to addParameter; only lookup and access failures lead to the fallback.
			m.invoke(template, parameterValue);
			set = true;
		} catch (SecurityException se) {
			// ignore
		} catch (NoSuchMethodException nsme) {
			// ignore
		} catch (IllegalArgumentException iae) {
			// ignore
		} catch (IllegalAccessException iae) {
			// ignore
		} catch (InvocationTargetException ite) {
			// class specific method failed to invoke
			throw (new WrappedException2(ite));
		}
		// no matching method was found in the template, so the parameter
		// is assigned as part of the default bean.
		if (!set) {
			template.addParameter(parameterName, parameterValue);
		}
	}

	public int doAfterBody() throws JspTagException {
		BodyContent bc = getBodyContent();
		try {
			// The body text is used as it is, without the i18n replacement that setValue applies.
			parameterValue = bc.getString();
			doSet();

			return javax.servlet.jsp.tagext.BodyTagSupport.SKIP_BODY;
		} catch (Throwable th) {
			throw new JspTagException(strings[1] + th.getMessage());
		}
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x47;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 26; break;
				case 1: key = 112; break;
				case 2: key = 124; break;
				case 3: key = 77; break;
				default: key = 71; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	private final static Class[] paramClass = new Class[] { String.class };
private static final String  strings[]={
	decode(toChars( "" )),
	decode(toChars( "" )),
};
}
