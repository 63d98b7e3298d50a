/*
 * Tag that renders a control for composing a calendar entry. It passes the compose link, target
 * frame, title, description and source mail id to a themed template. Defaults are set in
 * initDefaultParameters. An extra flag parameter is added in two cases: when the target frame
 * matches one particular value, and when a session preference keeps its default.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.web.BaseServlet;

/**
 *
<p>Create button linking to compose a meeting request or other calendar event.
<example>
        <template:composeevent />
</example>
 *
 */
public class ComposeEvent extends DNTemplateTag {

    /**
     * Twelve keys and constants. Index 6 is the template id, and indexes 2 and 3 form the extra
     * flag parameter's key and value.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),decodeString(decodeChars("")),
        decodeString(decodeChars("")),decodeString(decodeChars("")),
        decodeString(decodeChars("")),decodeString(decodeChars("")),
        decodeString(decodeChars("")),decodeString(decodeChars("")),
        decodeString(decodeChars("")),decodeString(decodeChars("")),
        decodeString(decodeChars("")),decodeString(decodeChars(""))
    };

    public void setComposelink(String value_) {
        addParameter(strings[1], value_);
    }

    /**
     * value_ must not be null, because equals is called on it. When it matches strings[4], the
     * flag parameter strings[2] is also set to strings[3]. Passing another frame later does not
     * remove a flag that was already set.
     */
    public void setTargetframe(String value_) {
        addParameter(strings[5], value_);
        if (value_.equals(strings[4])) {
            addParameter(strings[2], strings[3]);
        }
    }

    public void setTitle(String value_) {
        addParameter(strings[11], value_);
    }

    public void setDescription(String value_) {
        addParameter(strings[0], value_);
    }

    @Override
    protected String getStartTemplateId() {
        return strings[6];
    }

    @Override
    protected void initDefaultParameters() throws Exception {
        // The default frame goes through setTargetframe, so it gets the same flag check. The
        // session preference is read with strings[10] as its default and then compared, ignoring
        // case, with strings[10]. So when the preference is unset, the flag is added.
        setTargetframe(strings[9]);
        if (BaseServlet.getPreference(
            pageContext.getSession(), strings[8], strings[10]
        ).equalsIgnoreCase(strings[10])) {
            addParameter(strings[2], strings[3]);
        }
    }

    /** Call this with the mailid of the message that the composed message
     * refers to, or is in reply to, if there is one
     *
     * @param sourcemailid_
     */
    public void setSourcemailid(Long sourcemailid_) {
        // Stored as a Long object, so a null argument is passed through as it is.
        addParameter(strings[7], sourcemailid_);
    }

    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{7, 28, 53, 48, 35}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 35;
        }
        return strc;
    }
}
