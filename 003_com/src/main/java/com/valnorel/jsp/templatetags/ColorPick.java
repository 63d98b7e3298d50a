/*
 * Tag that passes a color field's name, its initial color value and a background flag to a themed
 * template. Every value is stored exactly as given. The background flag stays a String, because
 * setIsbackground does not convert it to a boolean.
 */
package com.valnorel.jsp.templatetags;

/**
 *
 <p>  Paste with code like the following:
 <pre>&lttest:colorpick
 *      name='fieldname_<%=form_number%>'
 *      initialvalue='#000000'
 *      isbackground='false'  /&gt
 * Note isbackground is string not boolean
</pre>
 *
 */
public class ColorPick extends DNTemplateTag {

    /**
     * Keys for the three parameters, plus the template id at index 2.
     */
    private static String[] strings = {
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    public void setName(String name_) {
        addParameter(strings[0], name_);
    }

    public void setInitialvalue(String value_) {
        addParameter(strings[3], value_);
    }

    /**
     * Stored as the raw attribute text, with no Boolean conversion.
     */
    public void setIsbackground(String isbackground_) {
        addParameter(strings[1], isbackground_);
    }

    @Override
    protected String getStartTemplateId() {
        return strings[2];
    }

    /**
     * Position-keyed XOR over a five-value key, then interned.
     */
    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{118, 34, 82, 10, 85}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 85;
        }
        return strc;
    }
}
