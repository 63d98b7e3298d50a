/*
 * Tag that starts a themed template and can pass it a custom page name as a parameter. The
 * template id and the parameter key come from a static table built at class load with the same
 * two-step character decoding used by the other tags here.
 */
package com.valnorel.jsp.templatetags;

/**
 * Shows a Custom Page for Process Blocks.
 *
 * <p> Example:
 *<pre><c>
 &lt;mySystem:blocknavigation /&gt;
</c></pre>
 */
public class BlockNavigation extends DNTemplateTag {

    private static String[] strings = {

        decodeString(decodeChars("")), decodeString(decodeChars(""))};

    @Override
    protected String getStartTemplateId() {
        return strings[0];
    }

    public void setCustomPage(String custompage_) {
        addParameter(strings[1], custompage_);
    }

    /**
     * Position-keyed XOR over a five-value key, interned so equal results share one String
     * instance.
     */
    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{98, 54, 26, 111, 86}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if(strc.length < 2) {
            strc[0] ^= 86;
        }
        return strc;
    }
}
