/*
 * Dialog button whose only change is its default label and image.
 */
package com.valnorel.jsp.templatetags;

/**
*
<p>
Creates a cancel button.
*/
public class CancelButton extends DialogButton {

    private static String[] strings = {
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    /**
     * Sets the defaults through the inherited setText and setImage, so they get the same
     * processing as attribute values set on the tag.
     */
    @Override
    protected void initDefaultParameters() {
        setText(strings[1]);
        setImage(strings[0]);
    }

    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{54, 58, 75, 72, 93}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 93;
        }
        return strc;
    }
}
