/*
 * Exposes the parts of an e-mail address found in the page context as page attributes for the tag
 * body: display name, bare address, whether a name is present, the full form, a well-formedness
 * flag and a contacts-servlet link. For an InternetAddress, splitNames breaks the personal name
 * into up to three parts, which go into the link with the address. A plain string is exposed as
 * the address, with empty name fields and both flags FALSE. The body is included once.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailAddressTag extends TagSupport {
    
    private static String[] strings = {
        /* 0 */ decodeString(toChars("")),
        /* 1 */ decodeString(toChars("")),
        /* 2 */ decodeString(toChars("")),
        /* 3 */ decodeString(toChars("")),
        /* 4 */ decodeString(toChars("")),
        /* 5 */ decodeString(toChars("")),
        /* 6 */ decodeString(toChars("")),
        /* 7 */ decodeString(toChars("")),
        /* 8 */ decodeString(toChars("")),
        /* 9 */ decodeString(toChars("")),
        /* 10 */ decodeString(toChars("")),
        /* 11 */ decodeString(toChars("")),
        /* 12 */ decodeString(toChars("")),
        /* 13 */ decodeString(toChars("")),
        /* 14 */ decodeString(toChars("")),
        /* 15 */ decodeString(toChars("")),
        /* 16 */ decodeString(toChars("")),
        
    };
    
    
    public int doStartTag() throws JspException {
        try {
            // Handles both an InternetAddress and a plain String, the two kinds of value
            // EmailAddressListTag exposes per item.
            Object attr = pageContext.findAttribute(strings[15]);
            
            if (attr instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) attr;
            
                /* Items specific to the <tag> */
                
                pageContext.setAttribute(strings[6], TextUtils.nullToEmpty(ia.getPersonal()));
                pageContext.setAttribute(strings[2], TextUtils.nullToEmpty(ia.getAddress()));
                // Tests the raw personal name, so an empty-string personal still counts as a name
                // while the display value above is the same empty string.
                pageContext.setAttribute(strings[13], new Boolean(ia.getPersonal() != null));
                // InternetAddress.toString gives the combined name-and-address form.
                pageContext.setAttribute(strings[4], TextUtils.nullToEmpty(ia.toString()));
            
                SessionUrlBuilder urlb = new SessionUrlBuilder(this, pageContext);
                urlb.setServletName(ContactsServlet.servletName);
            
                urlb.reset();
                urlb.addParam(strings[5], strings[7]);
                
                // splitNames always returns three slots, and only non-null parts become
                // parameters. A two-word name, for example, gives first and last parts but no
                // middle.
                String[] names = splitNames(ia.getPersonal());
                if (names[0] != null) {
                    urlb.addParam(strings[3], names[0]);
                }
                if (names[1] != null) {
                    urlb.addParam(strings[12], names[1]);
                }
                if (names[2] != null) {
                    urlb.addParam(strings[16], names[2]);
                }
                
                urlb.addParam(strings[10], ia.getAddress());
                
                urlb.addParam(strings[8], strings[11]);
                
                pageContext.setAttribute(strings[1], urlb.build());
                // The well-formed flag is TRUE only on this path; the string path below sets it
                // FALSE.
                pageContext.setAttribute(strings[9], new Boolean(true));
                // The early return happens only when ThemeResTag.resourceFlag is 0; otherwise
                // control continues into the string handling below with the same attr.
                if (ThemeResTag.resourceFlag == 0) {
                    return EVAL_BODY_INCLUDE;
                }
            }
            // Reached for any value that is not an InternetAddress. The cast makes a value of
            // another type throw, and the catch reports it. One Boolean FALSE serves both flags.
            String s = (String) attr;
            pageContext.setAttribute(strings[6], "");
            pageContext.setAttribute(strings[2], s);
            Boolean bool = new Boolean(false);
            pageContext.setAttribute(strings[13], bool);
            pageContext.setAttribute(strings[9], bool);
            pageContext.setAttribute(strings[4], "");

            return EVAL_BODY_INCLUDE;
        }
        catch (Throwable e) {
            // Catching Throwable means even Errors are logged and rethrown as a JspTagException
            // with strings[14] as the prefix.
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(strings[14] + e.getMessage());
        }
    }
    
    
    /**
     * Splits on the delimiters in strings[0], and the loop repeats while ThemeResTag.resourceFlag
     * is 0 until the tokens run out. For example, tokens A B C D give [A, B, "C D"], A B gives [A,
     * null, B], A gives [A, null, null], and null gives three nulls.
     */
    private String[] splitNames(String personal) {
        int flag = ThemeResTag.resourceFlag;
        /* split the string into first, middle, last names */
        String[] names = new String[3];
        if (personal != null) {
            int ni = 0;
            StringTokenizer st = new StringTokenizer(personal, strings[0]);
            do {
                if (!st.hasMoreTokens()) {
                    return names;
                }
                String token = st.nextToken();
                if (ni == 0) {
                    names[ni++] = token;
                    if (flag == 0) continue;
                }
                // The second token becomes the middle part only if more tokens follow; otherwise
                // it is the last part, and ni stays 1 because no tokens remain.
                if (ni == 1) {
                    if (st.hasMoreTokens()) {
                        names[ni++] = token;
                        if (flag == 0) continue;
                    }
                    names[2] = token;
                    if (flag == 0) continue;
                }
                if (ni == 2) {
                    if (names[2] == null) {
                        names[2] = token;
                        if (flag == 0) continue;
                    }
                    // Every token after the third is joined onto the last part with one space,
                    // whatever delimiter separated it in the input.
                    names[2] = names[2] + " " + token;
                }
            } while (flag == 0);
        }
        
        return names;
    }
    

    /**
     * Arrays shorter than two chars get their first char XORed with 53; other arrays are
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 53;
        }
        return ca;
    }
    
    /**
     * Keys cycle by position mod 5 (89, 47, 1, 69, 53), and the result is interned.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 89 :
                        i%5 == 1 ? 47 :
                        i%5 == 2 ? 1 :
                        i%5 == 3 ? 69 :
                        53);
        }
        return new String(ca).intern();
    }
}
