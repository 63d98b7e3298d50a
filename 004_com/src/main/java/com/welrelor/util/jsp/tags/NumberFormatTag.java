/*
 * Formats a number and writes it to the page. The value comes from setNumber, as a parsed String,
 * an Integer or a Long, or from setBpath, which fetches it with BpathGetter.get. Optional
 * attributes choose a unit that scales the value down by 1024 or 1024*1024, the decimal and
 * grouping separators, and the maximum number of fraction digits, 1 by default. doStartTag applies
 * the scaling, builds a default-locale NumberFormat with those symbols and prints the result;
 * doEndTag restores the defaults.
 */
package com.welrelor.util.jsp.tags;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NumberFormatTag extends TagSupport {

	static {
		encodedStrings = new String[] {
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey(""))
		};
	}

	private static String[] encodedStrings;

	String unit, decimal, thousands;
	int maxdecimal = 1;
	double number;

	private void reset() {
		unit = decimal = thousands = null;
		maxdecimal = 1;
		number = 0;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public void setNumber(String num) {
		// Non-numeric text throws NumberFormatException, and null throws NullPointerException.
		number = Double.parseDouble(num);
	}

	public void setBpath(String bpath) throws Exception {
		boolean logFlag;
		logFlag = BpathGetter.flag;

		// Long and Integer results are stored directly; any other type goes through toString and
		// is parsed, so a Double passes but non-numeric text fails.
		Object tmp = BpathGetter.get(pageContext, bpath);
		if(tmp instanceof Long) {
			setNumber((Long) tmp);
			if (!logFlag) {
				return;
			}
		}
		if(tmp instanceof Integer) {
			setNumber((Integer) tmp);
			if (!logFlag) {
				return;
			}
		}
		setNumber(tmp.toString());
	}

	public void setNumber(Integer num) {
		number = num.doubleValue();
	}
	public void setNumber(Long num) {
		number = num.doubleValue();
	}

	public void setUnit(String str) {
		unit = str;
	}

	public void setDecimalPoint(String str) {
		decimal = str;
	}

	public void setThousandsPoint(String str) {
		thousands = str;
	}

	public void setMaxDecimals(String max) {
		maxdecimal = Integer.parseInt(max);
	}

	public int doStartTag() throws JspException {
		try {

			if (unit != null) {
				if (unit.equals(encodedStrings[2])) {
					// The constant product is 1048576, so 5242880 becomes 5.0.
					number = number/(1024*1024);
				}
				// the second unit is only checked after the first matched when the bpath flag is set
				if ((BpathGetter.flag || !unit.equals(encodedStrings[2])) && unit.equals(encodedStrings[1])) {
					number = number/1024;
				}
			}

			NumberFormat nf = NumberFormat.getNumberInstance();
			// Limits the digits after the separator. With the default of 1, 2621440 bytes scaled
			// to 2.5 prints as 2.5, and 1.25 prints as 1.2 under NumberFormat's default HALF_EVEN
			// rounding.
			nf.setMaximumFractionDigits(maxdecimal);

			// Starts from the default locale's symbols, and only the first character of each
			// separator attribute is used.
			DecimalFormatSymbols sym = new DecimalFormatSymbols();
			if (decimal != null) sym.setDecimalSeparator(decimal.charAt(0));
			if (thousands != null) sym.setGroupingSeparator(thousands.charAt(0));
			// getNumberInstance is not guaranteed to return a DecimalFormat; when it does not, the
			// custom separators are not applied.
			if (nf instanceof DecimalFormat) ((DecimalFormat) nf).setDecimalFormatSymbols(sym);

			String fmtNum = nf.format(number);

			pageContext.getOut().print(fmtNum);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException(encodedStrings[0] + e);
		}
		return SKIP_BODY;
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 'E';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? '_' : i % 5 == 1 ? '2' : i % 5 == 2 ? '\n' : i % 5 == 3 ? 'q' : 'E');
		}
		return new String(chars).intern();
	}
}
