/*
 * Button subclass that only fixes which template the button starts with. All parameter handling
 * comes from Button.
 */
package com.valnorel.jsp.templatetags;

/**
*
 +<p>Button command
 *
 */


public class CommandButton extends Button {

    /**
     * Built once at class load and returned on every call to getStartTemplateId.
     */
    private static String templateId = decodeString(decodeChars(""));

    @Override
    protected String getStartTemplateId() {
        return templateId;
    }

    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{12, 22, 108, 111, 18}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 18;
        }
        return strc;
    }
}
