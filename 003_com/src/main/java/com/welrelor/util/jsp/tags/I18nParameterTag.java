/*
 * Adds one parameter to the parameters list of the nearest enclosing I18nTag, which later passes
 * the list to MessageCatalog.formatMessage. A value can arrive through the value or bpath
 * attribute, and in doAfterBody as the body text. Each arrival goes through setValue, so
 * parameters are appended in the order they arrive.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class I18nParameterTag extends BodyTagSupport {
	private boolean found=false;
	private static Object[] emptyArray=new Object[0];
	/**
	 * The path is resolved at once through pageContext, so this relies on the container setting
	 * the page context before attributes.
	 */
	public void setBpath(String path) throws Exception {
		setValue(BpathGetter.get(pageContext,path));
	}
	public void setValue(Object value) {
		boolean flag=BpathGetter.skipLoop;
		try {
			// find the enclosing translation tag
			Tag parent=getParent();
			// Walks up the parent chain until an I18nTag is found; when skipLoop is set, it looks
			// at most one level past the direct parent.
			while(parent!=null && !(parent instanceof I18nTag)) {
				parent=parent.getParent();
				if(flag) break;
			}
			// With no enclosing I18nTag, this exception is caught below and only logged, so
			// nothing is added and the page goes on.
			if(parent==null) throw new RuntimeException(strings[2]);
			I18nTag transTag=(I18nTag) parent;
			// The list is created on first use; I18nTag clears it after printing but keeps the
			// instance.
			if(transTag.parameters==null) {
				transTag.parameters=new ArrayList();
			}
			if(value instanceof String) {
				String str=(String) value;
				// A string with this prefix is treated as a path: its first six characters are cut
				// off and the rest is resolved through BpathGetter.
				if(str.startsWith(strings[1]))
					value=BpathGetter.get(pageContext,str.substring(6));
			}
			transTag.parameters.add(value);
		} catch(Throwable thw) {
			AbstractLogger.getInstance().logErrorAt(0,thw);
		}
	}
	public int doStartTag() throws JspException {
		if(found) return SKIP_BODY;
		else return EVAL_BODY_AGAIN;
	}
	@Override
	public int doEndTag() throws JspException {
		found=false;
		return super.doEndTag();
	}
	/**
	 * The body text is added as one more parameter, and SKIP_BODY ends the body after this single
	 * pass.
	 */
	public int doAfterBody() throws JspTagException {
		BodyContent b=getBodyContent();
		try {
			setValue(b.getString());
		} catch (Throwable thw) {
			throw new JspTagException(strings[0]+thw.getMessage());
		}
		return SKIP_BODY;
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^=55; break;
			case 1 : c[i]^='X'; break;
			case 2 : c[i]^='`'; break;
			case 3 : c[i]^='+'; break;
			default : c[i]^='[';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='[';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),

	};
}
