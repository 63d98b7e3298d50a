/*
 * Builds three WhiteListServlet links from one SessionUrlBuilder, stores each under its own page
 * attribute, then includes the body. The builder first gets the action names, the servlet name and
 * a fixed parameter pair. After that, the parameter named by attributeKeys[3] is added three times
 * with different values, and build() is called after each addition. So each link differs from the
 * others in that one value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class WhiteListTag extends TagSupport {

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x38;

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
				bs = 0x73;
				break;
			case 1:
				bs = 0x10;
				break;
			case 2:
				bs = 0x4c;
				break;
			case 3:
				bs = 0x16;
				break;
			default:
				bs = 0x38;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	private static String[] attributeKeys = {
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
	};

	public int doStartTag() throws JspException {
		try {

			final WhiteListDatum o;
			{	o = (WhiteListDatum)pageContext
					.findAttribute(
						attributeKeys[5]);
			}

			// One builder is reused for all three links, so anything added before a build() also
			// appears in every later link.
			final SessionUrlBuilder b = new SessionUrlBuilder(this, pageContext);
			b.setActions(WhiteListServlet.actionNames);
			b.setServletName(WhiteListServlet.servletName);
			b.addParam(attributeKeys[8],
				attributeKeys[2]);

			// The first link uses entry 9 as the value of the entry 3 parameter and is stored
			// under entry 6.
			b.addParam(attributeKeys[3],
				attributeKeys[9]);

			pageContext.setAttribute(
				attributeKeys[6],
				b.build());

			// Each new value is added only after the previous link has been built and stored: the
			// links under entries 6, 4 and 7 take values 9, 0 and 1 in that order.
			b.addParam(
				attributeKeys[3],
				attributeKeys[0]);

			pageContext.setAttribute(
				attributeKeys[4],
				b.build());

			b.addParam(
				attributeKeys[3],
				attributeKeys[1]);

			pageContext.setAttribute(
				attributeKeys[7],
				b.build());

		} catch (Throwable t) {
			// The failure is logged, then rethrown with the entry 10 prefix ahead of the original
			// message.
			SharedCounters.getInstance().logException(0, t);
         throw new JspTagException(attributeKeys[10] +
				t.getMessage());
		}

		return EVAL_BODY_INCLUDE;
	}
}
