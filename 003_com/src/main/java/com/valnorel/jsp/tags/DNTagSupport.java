/*
 * Base class for tags that read request parameters, treating an empty value the same as an absent
 * one. The string getter does the lookup and the missing-value check. The long and int getters
 * call it and parse the result. The one-argument form of each getter requires the parameter to be
 * present.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class DNTagSupport extends TagSupport {

    /**
     * Prefix of the JspException message for a missing parameter; the parameter name is appended
     * to it.
     */
    private static String missingParamPrefix = xorDecode(toXorChars(""));

protected String getParameter(String name) throws JspException {

        return getParameter(name, true);
    }

    protected String getParameter(String name, boolean throwWhenMissing)
        throws JspException {

        String parameter = pageContext.getRequest().getParameter(name);
        // A parameter sent with no value, such as "id=", counts as missing from here on.
        if (parameter != null && parameter.length() == 0)
            parameter = null;
        if (parameter == null && throwWhenMissing)
            throw new JspException(missingParamPrefix + name);
        return parameter;
    }

    protected long getParameterLong(String name) throws JspException {

        return getParameterLong(name, true);
    }

    protected long getParameterLong(String name, boolean throwWhenMissing)
        throws JspException {

        String val = getParameter(name, throwWhenMissing);
        // Null only gets here when throwWhenMissing is false, so an absent optional parameter
        // yields 0. A present but non-numeric value such as "abc" makes Long.parseLong throw
        // NumberFormatException, and that exception is not wrapped.
        if (val == null && !throwWhenMissing)
            return 0L;
        else
            return Long.parseLong(val);
    }

    protected int getParameterInt(String name) throws JspException {

        return getParameterInt(name, true);
    }

    protected int getParameterInt(String name, boolean throwWhenMissing)
        throws JspException {

        String val = getParameter(name, throwWhenMissing);
        // Same rule as the long variant: an absent optional parameter gives 0. A value outside int
        // range, such as "3000000000", throws NumberFormatException.
        if (val == null && !throwWhenMissing)
            return 0;
        else
            return Integer.parseInt(val);
    }

    private static char[] toXorChars(String v) {
        char ac[] = v.toCharArray();
        if (ac.length < 2)
            ac[0] ^= '\r';
        return ac;
    }

    // Undoes the repeating XOR applied to the stored string constants.
    private static String xorDecode(char ac[]) {
        char ac1[] = ac;
        int i = ac1.length;
        for (int j = 0; j < i; j++) {
            char ac2[] = ac1;
            int k = j;
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? '\r' : '\016' : '\004' : 't' : '\r';
        }

        return (new String(ac1)).intern();
    }
}
