/*
 * Prepares four page-scope URL attributes. doStartTag aims one SessionUrlEncoder at
 * DatumServlet.servletName, adds a group name and, when a folder is present, its id, then rewrites
 * the strings[7] parameter between toUrl calls. The last URL is built after strings[1] is removed.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.DatumServlet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class ManageNewLinksTag extends javax.servlet.jsp.tagext.TagSupport {
	/**
	 * Decoded at class load. Index 3 prefixes the error message, and the other indexes name the
	 * attributes and parameters used in doStartTag.
	 */
	private static String[] strings = new String[] { xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")) };

	// ----------------------------------------------------------------------
	// doStartTag

	public int doStartTag() throws JspException {
		try {
			com.welrelor.freedom.web.SessionUrlEncoder encoder = new com.welrelor.freedom.web.SessionUrlEncoder(
					this, pageContext);
			encoder.setTarget(com.welrelor.freedom.web.DatumServlet.servletName);
			encoder.getParam(DatumServlet.MANAGE_LINKS_ACTION);

			// The group parameter is filled from the strings[10] attribute only when the encoder
			// holds none yet. An existing value wins.
			if (encoder.getParam(strings[14]) == null) {
				String gname = (String) pageContext
						.findAttribute(strings[10]);
				encoder.setParam(strings[14], gname);
			}
			Datum folder = (Datum) pageContext
					.findAttribute(strings[2]);
			// Without a folder attribute, the URLs simply carry no folder id.
			if (null != folder) {
				encoder.setParam(strings[9], Long.toString(folder
						.getId()));
			}
			// Only strings[7] changes from URL to URL, so the group and folder parameters repeat
			// in all of them.
			encoder.setParam(strings[7], strings[13]);
			pageContext.setAttribute(strings[6], encoder.toUrl());
			encoder.setParam(strings[7], strings[4]);
			pageContext.setAttribute(strings[0], encoder.toUrl());
			encoder.setParam(strings[7], strings[12]);
			pageContext.setAttribute(strings[8], encoder.toUrl());

			// The first three URLs are already stored, so removing strings[1] affects only the
			// strings[11] URL.
			encoder.removeParam(strings[1]);
			encoder.setParam(strings[7], strings[5]);
			pageContext.setAttribute(strings[11], encoder.toUrl());
			return javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
		} catch (Exception e) {
			com.welrelor.util.AbstractLogger.getInstance().logErrorAt(
					0, e);
			throw new JspTagException(strings[3] + e.getMessage());
		}
	}
	
	/**
	 * A one-character array also gets XOR 55, so after xorDecode the char carries 55 and 11, which
	 * is XOR 60. Longer arrays pass through unchanged.
	 */
	private static char[] stringToChars(String s) {
		char[] cArray = (char[]) s.toCharArray();

		if (cArray.length < 2) {
			cArray[0] = (char) (cArray[0] ^ 55);
		}
		return cArray;
	}
	
	/**
	 * Each char is XORed in place with the key for its index modulo 5. For example, index 6 gives
	 * 1 and key 23. The result is interned.
	 */
	private static String xorDecode(char[] encCharsArray) {
		int index = 0;
		int limit;
		for (limit = encCharsArray.length; index < limit; index++) {
			char c = encCharsArray[index];

			int key = 0;
			switch (index % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 6;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 55;
				break;
			}
			c = (char) (c ^ key);
			encCharsArray[index] = c;
		}
		return new String(encCharsArray).intern();
	}
}
