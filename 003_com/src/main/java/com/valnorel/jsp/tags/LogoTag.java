/*
 * Tag that sets one page attribute to a logo path before its body runs. The path keeps a default
 * value unless LogoFileFinder returns a file or ThemeResTag.devMode is set. In that case it
 * becomes a fixed prefix followed by the file's lower-cased extension. The fromSession setting is
 * passed to the finder.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.servlet.LogoFileFinder;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoTag extends TagSupport {

	boolean fromSession;
	
	private static String[] strings = {xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")) //$NON-NLS-1$
	};
	
	public void setFromSession(String s) {
		// The match ignores case. The argument must not be null, because equalsIgnoreCase is
		// called on it.
		this.fromSession = s.equalsIgnoreCase(strings[0]);
	}

	public int doStartTag() throws JspException { 
		File logoFile = LogoFileFinder.find((HttpServletRequest) pageContext
				.getRequest(), fromSession);
		String logoPathing = strings[1];
		if (logoFile != null || ThemeResTag.devMode) {
			
			String logoExt = CommonUtil.extractFileExtension(logoFile.getName());
			// The extension is lower-cased, so an extension of PNG becomes png after the prefix.
			logoPathing = strings[3] + logoExt.toLowerCase();
		}
		// The attribute is set on every call, so the body always sees either the default or the
		// derived path.
		pageContext.setAttribute(strings[2], logoPathing);
		
		return EVAL_BODY_INCLUDE;
	}
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 23;
		return chars;
	}
	private static String xorDecode(char[] chars) {
		// The constant for index i is chosen by i % 5, and the changed chars are interned.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 122 : i % 5 == 1 ? 62 : i % 5 == 2 ? 117
					: i % 5 == 3 ? 36 : 23;
		}
		return new String(chars).intern();
	}
}
