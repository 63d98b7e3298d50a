/*
 * Exposes one address to the tag body as page-scope attributes. doStartTag reads the attribute
 * named strings[14] from any scope. For an InternetAddress it stores the personal name, the bare
 * address, a has-name flag, the formatted form and a contacts-servlet link whose parameters
 * include the name parts from splitNames, then marks the value as parsed. Other values are cast to
 * String and stored as the address, with empty name fields and both flags false. Failures are
 * logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;

public class EmailAddressTag extends javax.servlet.jsp.tagext.TagSupport {

	public int doStartTag() throws JspException {
		try {
			Object ato = pageContext.findAttribute(strings[14]);
			
			if (ato instanceof InternetAddress){
			InternetAddress ia = (InternetAddress) ato;
			pageContext.setAttribute(strings[1], StringUtils.nullToEmpty(ia.getPersonal()));
			pageContext.setAttribute(strings[16], StringUtils.nullToEmpty(ia.getAddress()));
			// True only when getPersonal is non-null; the stored name above holds an empty string
			// in that case instead.
			pageContext.setAttribute(strings[7], new Boolean(ia.getPersonal() != null));
			pageContext.setAttribute(strings[8], StringUtils.nullToEmpty(ia.toString()));
			SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
			encoder.setServletName(ContactsServlet.servletName);
			encoder.init();
			encoder.addParam(strings[15], strings[2] );
			// Each name part becomes its own parameter only when splitNames found it, so a
			// one-word name adds just the strings[6] parameter.
			String[] names = splitNames(ia.getPersonal());
			if (names[0] != null) encoder.addParam(strings[6], names[0]);
			if (names[1] != null) encoder.addParam(strings[11], names[1]);
			if (names[2] != null) encoder.addParam(strings[12], names[2]);
			// The bare address and the fixed strings[3] parameter complete the link, which is read
			// only after every name part has been added.
			encoder.addParam(strings[5], ia.getAddress());
			encoder.addParam(strings[3], strings[9]);
			pageContext.setAttribute(strings[13], encoder.getUrl());

			// Marks the value as a parsed InternetAddress; the String branch sets this attribute
			// to false.
			pageContext.setAttribute(strings[10], new Boolean(true));
			if (!ThemeResTag.devMode) return EVAL_BODY_INCLUDE;
			} 

			// Reached for a non-InternetAddress value. A type other than String fails the cast
			// with ClassCastException, which the catch below reports.
			String s = (String) ato;
			
			// Name, formatted form and both flags are set explicitly, so this branch defines every
			// attribute the address branch sets except the link.
			pageContext.setAttribute(strings[1], ""); 
			pageContext.setAttribute(strings[16], s);
			pageContext.setAttribute(strings[7], new Boolean(false));
			pageContext.setAttribute(strings[10], new Boolean(false));
			pageContext.setAttribute(strings[8], "");
			
			return EVAL_BODY_INCLUDE;
		} catch (Throwable t) {
			AbstractLogger.getInstance().logErrorAt(0, t);
			throw new javax.servlet.jsp.JspTagException(strings[4] + t.getMessage());
		}
	}

	/**
	 * Splits a personal name into first, middle and last parts;
	 * any further words are appended to the last part.
	 */
	private String[] splitNames(String name) {
	    // With devMode off, the first token goes to names[0]. The second token goes to names[1]
	    // only if more tokens follow, and to names[2] otherwise. Every later token is appended to
	    // names[2] after a space. For example, "Ann Marie Lee Smith" gives Ann, Marie, "Lee
	    // Smith", and "Ann Lee" gives Ann, null, Lee.
	    boolean dev = ThemeResTag.devMode;
		int i = 0;
		String[] names = new String[] {null, null, null};
		// A null name returns all three parts as null.
		if (name != null){
			// strings[0] supplies the delimiter characters, so a name made only of delimiters
			// yields no tokens and three nulls.
			StringTokenizer token = new StringTokenizer(name, strings[0]);
			while (token.hasMoreTokens()){
				String t = token.nextToken();
				if (i == 0) { names[i++] = t; if (!dev) continue; }
				if (i == 1) { if (token.hasMoreTokens()) { names[i++] = t; if (!dev) continue; } names[2] = t; if (!dev) continue;}
				if (i == 2) { if (names[2] == null) { names[2] = t; if (!dev) continue; } names[2] += ( " "  +t); }
				if (dev) break;
			}
		}
		return names;
	}


    /**
     * Names used by doStartTag and splitNames, looked up by position and built once at class load.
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
        decodeString(xorChars(""))
    };

    /**
     * Flips the first character with 0x1e only for input shorter than two characters.
     */
    private static char[] xorChars(String chars0) {
        char[] chars= chars0.toCharArray();
        if (chars.length<2) {
            chars[0]^=0x1e;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 ('V', ']', 'M', '+', then
     * 0x1e, repeating), changes the array in place and interns the result.
     */
    private static String decodeString(char[] chars) {
        int i=0;
        while (i<chars.length) {
            chars[i]^=i%5 == 0 ? 'V' : i%5 == 1 ? ']' : i%5 == 2 ? 'M' : i%5 == 3 ? '+' : '\u001e';
            i++;
        }
        return new String(chars).intern();
    }

}
