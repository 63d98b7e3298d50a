/*
 * Start tag that builds five URLs against FolderHandler's servlet path and stores each under its
 * own page attribute. The five differ only in the value of one action parameter. A sixth URL uses
 * a path that joins ActionServlet.basePath with an encoded segment. That segment is the id of the
 * LicenseInfo found in page scopes, an underscore and the current time formatted with a pattern.
 * Any Throwable is logged and rethrown as a JspException carrying only its message.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LicenseTag extends TagSupport {

	public static boolean overridingMaxUsersFlag = false;
	public static int overridingMaxUsers;
	public static boolean isConcurrent = false;
	
	public int doStartTag() throws JspException {
		try {
			SessionUrlEncoder reqparams = new SessionUrlEncoder(this,
					pageContext);
			reqparams.setBasePath(FolderHandler.servletName);
			
			// Parameters are cleared so the first URL starts from none. Each later setParam reuses
			// the same key, so each buildUrl sees only the latest action value.
			reqparams.clearParams();
			reqparams.setParam(strings[6], strings[15]);
			pageContext.setAttribute(strings[16], reqparams.buildUrl());
			
			reqparams.setParam(strings[6], strings[12]);
			pageContext.setAttribute(strings[8], reqparams.buildUrl());
			
			reqparams.setParam(strings[6], strings[9]);
			pageContext.setAttribute(strings[2], reqparams.buildUrl());
						
			reqparams.setParam(strings[6], strings[0]);
			pageContext.setAttribute(strings[5], reqparams.buildUrl());
						
			reqparams.setParam(strings[6], strings[11]);
			pageContext.setAttribute(strings[13], reqparams.buildUrl());
						
			// This action value is not built here. It stays set for the last URL below, which is
			// built after the base path changes.
			reqparams.setParam(strings[6], strings[3]);
			
			// A formatter local to the call avoids sharing SimpleDateFormat, which is not
			// thread-safe, across requests.
			SimpleDateFormat df = new SimpleDateFormat(strings[10]);
			LicenseInfo info = (LicenseInfo) pageContext.findAttribute(strings[14]);
			String timeString = info.id + '_' + df.format(new Date());
			
			
			// Only the id-and-time segment is passed through encodeUrlPart. basePath and the slash
			// are joined unchanged.
			reqparams.setBasePath(ActionServlet.basePath + '/' +
					ActionServlet.encodeUrlPart(timeString));
			reqparams.setParam(strings[1], strings[4]);
			pageContext.setAttribute(strings[17], reqparams.encodeUrl());

			return EVAL_BODY_INCLUDE;
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspException(strings[7] + e.getMessage());
		}
	}
	
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 30;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 118 : i % 5 == 1 ? 58 : i % 5 == 2 ? 52
					: i % 5 == 3 ? 107 : 30;
		}
		return new String(chars).intern();
	}

	private static String[] strings = {
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
		xorDecode(xorChars("")), //$NON-NLS-1$
	};
}
