/*
 * Variant of ComposeEvent that keeps all of its parameters, defaults and start template, and
 * changes only the bean name it reports.
 */
package com.valnorel.jsp.templatetags;

/**
 *
<p>Create button linking to compose a task.
 *
 */
public class ComposeTask extends ComposeEvent {

    private static String beanName = decodeString(decodeChars(""));

    /**
     * The only override; everything else is inherited from ComposeEvent.
     */
    @Override
    protected String getBeanName() {
        return beanName;
    }

    /**
     * Position-keyed XOR over a five-value key, then interned.
     */
    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{76, 127, 39, 103, 20}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 20;
        }
        return strc;
    }
}
