/*
 * Tag that prints one value for a group and skips its body. The group comes from a page attribute
 * or, failing that, a request parameter. The group string becomes an index via
 * DatumFactory.indexOfType and is combined with the session key from BaseServlet.getSessionKey in
 * encryptValue or decryptValue, chosen by the tag's number attribute. Output is non-empty only
 * when ThemeResTag.resourceFlag is 0 and the attribute matches one of two table entries; otherwise
 * an empty string is printed. doEndTag clears the attribute, so each use of the tag must supply it
 * again.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class GroupNameTag extends TagSupport implements DatumKinds {
    /**
     * Holds the value given through setNumber and is compared against table entries 3 and 5. It is
     * null until set.
     */
    private String name;
    /**
     * Entries are used only by position below, so reordering them changes which message, attribute
     * name or choice each index means.
     */
    private static  String[] encodedStrings = { decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")),
                                                decodeString(toCharArrayWithMask("")) };

    /**
     * Clearing the field keeps a value from one use out of the next, since the container may reuse
     * a tag handler instance.
     */
    private void reset()
    {
        name = null;
    }

    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }


    /**
     * Under JavaBeans naming this setter serves a tag attribute called number, although it stores
     * into the field name.
     */
    public void setNumber(String name) throws Exception
    {
        this.name = name;
    }

    /**
     * Process the start tag.
     */
    public int doStartTag() throws JspException
    {

        try
        {
            // The page-context lookup wins; the request parameter is read only when no attribute
            // is found in any scope.
            String grp = (String)pageContext.findAttribute(encodedStrings[1]);
            if (grp == null) {
           	 grp = pageContext.getRequest().getParameter(encodedStrings[4]);
            }
            // This JspException is caught by the catch below and rethrown as a JspTagException
            // with the entry 0 prefix.
            if (grp == null) {
           	 throw new JspException(encodedStrings[2]);
            }
            // convert group to number

            int group = DatumFactory.indexOfType(grp);
            String key = BaseServlet.getSessionKey(pageContext.getSession());
            // Both output branches below print a real value only when this flag is true.
            boolean isTbb = (ThemeResTag.resourceFlag == 0);

            // Here name is still the field, because the local of the same name exists only inside
            // this block. A null field throws NullPointerException, which is wrapped below.
            if (name.equals(encodedStrings[3])) {
                // The encrypted value is printed only when the flag is true. Otherwise control
                // falls through, and the later check decides what is printed.
                String name = DatumFactory.encryptValue(group, key);
                if (isTbb) {
                    pageContext.getOut().print(name);
                    return SKIP_BODY;
                }
            }

            String name;
            // this.name is explicit because the local declared just above shadows the field.
            if (this.name.equals(encodedStrings[5])) {
                name =  DatumFactory.decryptValue(group, key);
                // With a non-zero flag the decrypted value is replaced by an empty string.
                if (!isTbb)
                    name="";
            }
            else
                name = "";

            // Reached for the decrypt branch and for every other attribute value. Either way it
            // prints text and skips the body.
            pageContext.getOut().print(name);
            return SKIP_BODY;
        }
        catch (Exception e)
        {
            AbstractLogger.getInstance().logException(0,e);
            throw new JspTagException(new StringBuffer().append(encodedStrings[0]).append(e.getMessage()).toString());
        }
    }

    /**
     * Returns the characters of s. Only for a one-character string is that character also XORed
     * with '{'.
     */
    private static char[] toCharArrayWithMask(String s) {
        char[] src = s.toCharArray();
        if (src.length < 2) {
            src[0] ^= '{';
        }
        return src;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 126, 116, 116, 18,
     * 123. For example, index 3 uses 18. The result is interned.
     */
    private static String decodeString(char[] src) {
        for (int i=0, len=src.length; i<len; i++) {
            switch (i%5) {
                case 0:
                    src[i] ^= (char)126;
                    break;
                case 1:
                    src[i] ^= (char)116;
                    break;
                case 2:
                    src[i] ^= (char)116;
                    break;
                case 3:
                    src[i] ^= (char)18;
                    break;
                default:
                    src[i] ^= (char)123;
            }
        }
        return new String(src).intern();
    }
}
