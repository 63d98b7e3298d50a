/*
 * Extends FileTag for raw HTML editing. After the parent start step, it reads a FileDatum and a
 * byte array from page attributes and decodes the bytes into text with a named charset. It then
 * publishes the text together with a file manager URL built from the parent folder's id and the
 * file's name. Any failure is logged and turned into a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.web.FileManagerServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * FileTag for raw HTML editing.<br>
 * This tag makes the text content of a file available to the current page,
 * together with a file manager link for its parent folder.
 */
public class HtmlFileTag extends FileTag {

	public int doStartTag() throws JspException {
		try {
			// The parent's return value is ignored; this tag always includes its body. The datum
			// and data below are found with findAttribute, which searches every scope.
			super.doStartTag();

			FileDatum datum = (FileDatum) pageContext
					.findAttribute(decodedStrings[3]);
			byte[] data = (byte[]) pageContext
					.findAttribute(decodedStrings[1]);

			ByteArrayInputStream x_in = new ByteArrayInputStream(
					data);
			// The charset is named by a table entry; an unknown name throws here and goes to the
			// catch below.
			InputStreamReader r = new InputStreamReader(
					x_in, decodedStrings[2]);
			StringWriter w = new StringWriter();
			StreamCopier c = StreamCopier.getThreadInstance();

			// Copies every char from the reader into the StringWriter, so html holds the whole
			// file decoded.
			c.copy(r, w);

			r.close();
			w.close();

			String html = w.toString();

			pageContext.setAttribute(decodedStrings[9], html);

			// build a file manager url for the parent folder
			SessionUrlBuilder x_build = new SessionUrlBuilder(this, pageContext);

			x_build.setBase(FileManagerServlet.servletName);
			// The file manager's own parameter names are added first; the folder id, file name and
			// action are added after them.
			x_build.addParameters(FileManagerServlet.paramNames);

			// The link points at the file's parent folder, so a FileDatum with no parent fails
			// here and is reported through the catch.
			long x_parentId = datum.getAParent().getId();

			x_build.addParameter(decodedStrings[8],
					Long.toString(x_parentId));
			x_build.addParameter(decodedStrings[6], datum.getName());
			x_build.addParameter(decodedStrings[7], decodedStrings[0]);

			pageContext.setAttribute(decodedStrings[4],
					x_build.build());

			return EVAL_BODY_INCLUDE;

		} catch (Throwable e) {

			AbstractLogger.getInstance().logException(
					0, e);
			throw new JspTagException(decodedStrings[5]
					+ e.getMessage());
		}
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 83 first.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 83;
		return c;
	}

	/**
	 * XORs each char in place with a key picked by index modulo 5, cycling 50, 20, 25, 62 and 83;
	 * for example, index 4 takes 83. The result is interned.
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
				dd = (char) 50;
				break;

			case 1:
				dd = (char) 20;
				break;

			case 2:
				dd = (char) 25;
				break;

			case 3:
				dd = (char) 62;
				break;

			default:
				dd = (char) 83;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

	private static String[] decodedStrings = { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

}
