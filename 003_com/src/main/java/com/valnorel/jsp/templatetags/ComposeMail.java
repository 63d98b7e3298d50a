/*
 * Tag that renders a control opening the mail compose page. It passes a recipient and a target
 * frame to a themed template. By default the recipient is blank and the frame is a fixed value,
 * and the to and targetframe attributes can replace either one.
 */
package com.valnorel.jsp.templatetags;

/**
*<p>Create an object which when activated brings up the compose e-mail page.
*
*  <example>
+  <pre><c>
+    &lttemplate:composemail / &gt
+  </c></pre>
*  </example>
*/

public class ComposeMail extends DNTemplateTag {

    /**
     * Index 0 is the default frame, indexes 1 and 2 are the parameter keys, and index 3 is the
     * template id.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public void setTo(String to_) {
        addParameter(strings[1], to_);
    }


    public void setTargetframe(String targetframe_) {
        addParameter(strings[2], targetframe_);
    }


    @Override
    protected String getStartTemplateId() {
        return strings[3];
    }

    @Override
    protected void initDefaultParameters() {
        // Starts with a blank recipient, so the parameter is always present even when no to
        // attribute is given.
        setTo("");
        setTargetframe(strings[0]);
    }

    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{68, 9, 125, 113, 80}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 80;
        }
        return strc;
    }
}
