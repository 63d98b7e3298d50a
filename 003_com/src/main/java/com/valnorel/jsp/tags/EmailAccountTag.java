/*
 * Copies one external mail account record from a page-visible attribute into page-scope attributes
 * for the tag body. Flags are stored as Boolean values, text fields as strings and numbers as
 * decimal strings, and several mail-servlet links are added. doStartTag loads the record into msg
 * and sets every attribute before the body runs, and doEndTag clears msg. Attribute names come
 * from the strings table, which is built once when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;

public class EmailAccountTag extends javax.servlet.jsp.tagext.TagSupport {

	/**
	 * Record being rendered. It is set in doStartTag and held only until doEndTag clears it.
	 */
	private ExternalEmailAccountDatum msg;

	private void reset() {
		msg = null;
	}

	/**
	 * Clears msg before the standard end handling, so a handler instance the container reuses for
	 * another occurrence of the tag does not keep the previous record.
	 */
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException {
		try {
			// findAttribute searches page, request, session and application scope. If the
			// attribute is missing, msg is null and the first getter call throws; a value of
			// another type throws ClassCastException. The catch below turns both into a
			// JspTagException.
			msg = (ExternalEmailAccountDatum) pageContext
					.findAttribute(strings[0]);

			// set boolean attributes
			pageContext.setAttribute(strings[4], msg.getAsDaemon() ? Boolean.TRUE
					: Boolean.FALSE);
			pageContext.setAttribute(strings[20], msg.getOnLogin() ? Boolean.TRUE
					: Boolean.FALSE);
			pageContext.setAttribute(strings[21], msg.getSsl() ? Boolean.TRUE
					: Boolean.FALSE);
			pageContext.setAttribute(strings[1], new Boolean(msg.getLeaveOnServer()));

			pageContext.setAttribute(strings[23], StringUtils.nullToEmpty(msg
					.getPassword()));
			// Numbers are stored as decimal text, so port 995 becomes "995".
			pageContext.setAttribute(strings[5], Integer.toString(msg
					.getPort()));
			pageContext.setAttribute(strings[8], StringUtils.nullToEmpty(msg
					.getServerName()));
			pageContext.setAttribute(strings[2], StringUtils.nullToEmpty(msg
					.getToFolder()));
			pageContext.setAttribute(strings[10], StringUtils.nullToEmpty(msg
					.getUserName()));
			pageContext.setAttribute(strings[15], Long.toString(msg
					.getId()));

			// The flag is true only when the record id is 0: id 0 gives TRUE and id 42 gives
			// FALSE. The same id is also stored as text above.
			pageContext.setAttribute(strings[7], new Boolean(msg
					.getId() == 0));

			// This attribute is always set to the empty string.
			pageContext.setAttribute(strings[13], "");
			// Every link below is read from this one encoder. It is initialised and pointed at the
			// mail servlet before any parameter is added.
			SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
			encoder.init();
			encoder.setServletName(MailServlet.servletName);
			// The first link is read after only this strings[16] parameter, before the account id
			// is added.
			encoder.addParam(strings[16], strings[11]);
			pageContext.setAttribute(strings[3],
					encoder.getUrl());
			// From here on the id parameter is on the encoder. Each later link is read after one
			// more addParam on the strings[16] key, so the three remaining links differ by that
			// value and carry everything the encoder has accumulated.
			encoder.addParam(strings[17],
					Long.toString(msg.getId()));
			encoder.addParam(strings[16], strings[9]);
			pageContext.setAttribute(strings[18],
					encoder.getUrl());
			encoder.addParam(strings[16], strings[19]);
			pageContext.setAttribute(strings[12],
					encoder.getUrl());
			encoder.addParam(strings[16], strings[6]);
			pageContext.setAttribute(strings[14],
					encoder.getUrl());

			// The body is rendered directly into the page with all of the attributes above already
			// in place.
			return EVAL_BODY_INCLUDE;
		} catch (Exception e) {
			// Every failure is logged, then rethrown with the strings[22] prefix followed by the
			// original message.
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new javax.servlet.jsp.JspTagException(strings[22] +e.getMessage());
		}
	}

    /**
     * Names used by doStartTag, looked up by position. Each entry is built once at class load by
     * passing it through xorChars and then decodeString.
     */
    private static String[] strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    /**
     * Flips the first character with 0x77 only when the input is shorter than two characters. Any
     * longer input comes back as an unchanged copy of its characters.
     */
    private static char[] xorChars(String chars0) {
        char[] chars= chars0.toCharArray();
        if (chars.length<2) {
            chars[0]^=0x77;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 ('k', 'F', 'c', 'q', 'w',
     * then repeating). The array is changed in place and the result is interned, so equal names
     * share one String instance.
     */
    private static String decodeString(char[] chars) {
        int i=0;
        while (i<chars.length) {
            chars[i]^=i%5 == 0 ? 'k' : i%5 == 1 ? 'F' : i%5 == 2 ? 'c' : i%5 == 3 ? 'q' : 'w';
            i++;
        }
        return new String(chars).intern();
    }

}
