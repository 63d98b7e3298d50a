/*
 * Finds a VirusScanPreferences object by attribute name and copies each of its settings into its
 * own page attribute. It also stores an update link built for ActionServlet, then includes the tag
 * body so the body can read these values. Attribute names are looked up by index in
 * attributeNames, which is decoded once when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.VirusScanPreferences;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class VirusScanPreferencesTag extends TagSupport {

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x5d;

		return buffer;
	}

	/*
		Decodes an encoded constant with a repeating five-value XOR key.
		*/
	private static String decodeString(char[] buffer) {

		for (int x = 0, len = buffer.length; x < len; x += 1) {
			final char bs;
			switch(x % 5) {
			case 0:
				bs = 0x5b;
				break;
			case 1:
				bs = 0x7b;
				break;
			case 2:
				bs = 0x20;
				break;
			case 3:
				bs = 0x6c;
				break;
			default:
				bs = 0x5d;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	private static String[] attributeNames = {
		/*  0*/	decodeString(toCharKey("")),
		/*  1*/	decodeString(toCharKey("")),
		/*  2*/	decodeString(toCharKey("")),
		/*  3*/	decodeString(toCharKey("")),
		/*  4*/	decodeString(toCharKey("")),
		/*  5*/	decodeString(toCharKey("")),
		/*  6*/	decodeString(toCharKey("")),
		/*  7*/	decodeString(toCharKey("")),
		/*  8*/	decodeString(toCharKey("")),
		/*  9*/	decodeString(toCharKey("")),
		/* 10*/	decodeString(toCharKey("")),
		/* 11*/	decodeString(toCharKey("")),
		/* 12*/	decodeString(toCharKey("")),
	};

	public int doStartTag() throws JspException {
		try {
			// findAttribute searches page, request, session and application scope in that order.
			// If none holds the name, m is null and the first call on it throws into the catch
			// below.
			final VirusScanPreferences m;
			{
				m = (VirusScanPreferences)pageContext
					.findAttribute(
						attributeNames[8]);
			}

			pageContext.setAttribute(
				attributeNames[3],
				new Boolean(
					m.isEnabled()));

			{
				// A null command skips the TextUtils.replace step, which uses entries 6 and 11.
				// Either way the value is stored after TextUtils.nullToEmpty.
				String s = m.getCommand();
				if (s != null)
					s = TextUtils.replace(
						s,
						attributeNames[6],
						attributeNames[11]);
				pageContext.setAttribute(
					attributeNames[1],
					TextUtils.nullToEmpty(s));
			}

			// Response type and success code are stored as strings, while the delay is stored as
			// an Integer and the flags as Boolean objects, so the body sees different types for
			// these settings.
			pageContext.setAttribute(
				attributeNames[7],
				Integer.toString(
					m.getResponseType()));

			pageContext.setAttribute(
				attributeNames[9],
				Integer.toString(
					m.getSuccessCode()));

			pageContext.setAttribute(
				attributeNames[12],
				new Integer(
					m.getDelay()));

			pageContext.setAttribute(
				attributeNames[5],
				new Boolean(
					m.getUseQuotes()));

			// The update link carries one fixed parameter pair, entries 0 and 2, added after
			// prepare().
			final SessionUrlBuilder b = new SessionUrlBuilder(this, pageContext);
			b.setServletName(ActionServlet.servletName);

			b.prepare();
			b.addParam(
				attributeNames[0],
				attributeNames[2]);

			pageContext.setAttribute(
				attributeNames[10],
				b.build());

		} catch (Throwable t) {
			// Failures here are printed to standard error, not counted through SharedCounters, and
			// are then rethrown with the entry 4 prefix.
			t.printStackTrace();
         throw new JspException(attributeNames[4] +
				t.getMessage());
		}

		// EVAL_BODY_INCLUDE runs the body, which can then read the attributes set above.
		return EVAL_BODY_INCLUDE;
	}
}
