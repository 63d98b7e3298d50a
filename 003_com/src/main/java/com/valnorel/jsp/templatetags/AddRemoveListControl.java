/*
 * JSP tag that hands a field name and a list of initial values to a themed template as named
 * parameters, and names the template it starts from. Each setter forwards its attribute through
 * addParameter under a key from the static strings table. That table is filled once, when the
 * class loads, by passing each literal through decodeChars and then decodeString.
 */
package com.valnorel.jsp.templatetags;

/**
 *
 * <p>Paste with code like the following:
 * <pre><c>
 *            &lttest:addremovecontrol
 *              initialvalues='<%=targetvalues%>'
 *              fieldname='field_<%=form_number%>' /&gt
 *
</c></pre>
 *
 *
 */
public class AddRemoveListControl extends DNTemplateTag {

    /**
     * Keys used by the setters and getStartTemplateId. The setters use indexes 0 and 1, and the
     * template id uses index 2.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public void setFieldname(String fieldname_) {
        addParameter(strings[1], fieldname_);
    }

    @Override
    protected String getStartTemplateId() {
        return strings[2];
    }

    public void setInitialvalues(String initialvalues_) {
        addParameter(strings[0], initialvalues_);
    }

    /**
     * XORs each character in place with a five-value key, picking the key entry by position modulo
     * 5, and returns the interned result.
     */
    private static String decodeString(char[] str) {
        for (int i = 0, l = str.length; i < l; i++) {
            str[i] ^=
            new int[]{
                97, 68, 19, 106, 22
            }
            [i % 5
                ];
        }
        return new String(str).intern();
    }

    /**
     * Only input shorter than two characters has its first character XORed here. Longer input is
     * returned unchanged for decodeString to process.
     */
    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 22;
        }
        return strc;
    }
}
