/*
 * Prints a translated message for key at the end of the tag, optionally scoped by group or
 * formatted with parameters gathered from nested I18nParameterTag tags. The body is included first
 * so that nested parameter tags run before doEndTag. doEndTag translates the key, sends the text
 * through the changeText hook (I18nJSTag overrides it) and writes it to the page. It then clears
 * its per-use state. The static translate overloads share the same lookup for use outside a tag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class I18nTag extends TagSupport {
	public static final String ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE;
	public static final String ATTRIBUTE_I18N_LOCALE;
	private String key;
	private String group;
	/**
	 * Package-private so I18nParameterTag can append to it directly.
	 */
	ArrayList parameters;
	/**
	 * A key with the strings[0] prefix loses its first five characters and is translated without
	 * group or parameters; any other key is returned as is. Any exception, including a
	 * NullPointerException from a null key, is wrapped in WrappedException2.
	 */
	public static String replaceI18n(PageContext pageContext, String key) {
		try {
			if(key.startsWith(strings[0])) {
				key=translate(pageContext,key.substring(5),null);
			}
			return key;
		} catch(Exception exc) {
			throw new WrappedException2(exc);
		}
	}
	public void setKey(String value) {
		// The value may be a bpath expression, resolved when the attribute is set; the result must
		// be a String or the cast fails.
		key=(String) BpathGetter.replaceBpath(pageContext,value);
	}
	public void setGroup(String group) {
		this.group=group;
	}
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}
	protected String changeText(String text) {
		return text;
	}
	private void out(JspWriter out) throws Exception {
		out.print(changeText(translate()));
	}
	private String translate() {
		return translate(pageContext,group,key,parameters);
	}

	public static String translate(PageContext pageContext, String key) {
		 return translate(pageContext,key,null);
	}
	public static String translate(PageContext pageContext, String key, ArrayList parameters) {
		 return translate(pageContext,null,key,parameters);
	}

	/**
	 * findAttribute searches page, request, session and application scope in that order for the
	 * bundle code. If that lookup throws, strings[1] is used instead. When parameters are given,
	 * group is ignored: group "g", key "k" and parameters [x] call formatMessage(code, "k", [x]).
	 * If the catalog is not ready, the key itself is returned.
	 */
	public static String translate(PageContext pageContext, String group, String key, ArrayList parameters) {
		if(MessageCatalog.isReady()) {
			String bundleCode=null;
			try {
				bundleCode=(String) pageContext.findAttribute(ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE);
			} catch (Exception e) {
				Log.logErrorAtLevel(2,e);
				bundleCode=strings[1];
			}
			if(parameters==null) {
				if(group==null) return MessageCatalog.getString(bundleCode,key);
				else return MessageCatalog.getScopedString(bundleCode,group,key);
			}
			else return MessageCatalog.formatMessage(bundleCode,key,parameters.toArray());

		}
		return key;
	}
	@Override
	public int doEndTag() throws JspException {
		try {
			out(pageContext.getOut());
		} catch (Throwable thw) {
			AbstractLogger.getInstance().logErrorAt(0,thw);
			throw new JspException(thw);
		}
		// Clearing keeps a reused tag instance from carrying parameters, key or group into its
		// next use.
		if(parameters!=null) parameters.clear();
		key=null;
		group=null;
		return super.doEndTag();
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^=27; break;
			case 1 : c[i]^=106; break;
			case 2 : c[i]^=17; break;
			case 3 : c[i]^=118; break;
			default : c[i]^='&';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='&';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),

	};
	static {
		ATTRIBUTE_I18N_RESOURCE_BUNDLE_CODE=decodeChars(charsOf(""));
		ATTRIBUTE_I18N_LOCALE=decodeChars(charsOf(""));
	}
}
