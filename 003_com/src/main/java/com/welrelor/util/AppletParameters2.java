/*
 * Fills a typed property set from applet parameters, either from an explicit array of names or
 * from one parameter whose value lists names separated by '$'. Both constructors end in
 * loadParameters, which fetches each named parameter and stores it under its own name, so one
 * missing parameter aborts construction with an exception.
 */
package com.welrelor.util;

import java.applet.Applet;
import java.util.Vector;

public class AppletParameters2 extends TypedProperties {
    /**
     * Prefix of the exception message built by loadParameter; the name of the missing parameter is
     * appended to it.
     */
    protected static final String parameterMissingPrefix = xorDecode(toXorChars(""));

    public AppletParameters2(Applet applet, String parameterList) throws Exception {
        super();
        boolean quiet = AbstractLogger.quiet;
        String joinedParameters = applet.getParameter(parameterList);
        // Without the list parameter the object stays empty and no exception is raised.
        if (joinedParameters == null) {
            return;
        }

        Vector splittedList = new Vector();
        int start = 0;
        while (true) {
            // Only names that end in a '$' are collected: for "a$b$" the names are "a" and "b",
            // while for "a$b" the search for a second '$' returns -1 and the trailing "b" is not
            // added.
            int end = joinedParameters.indexOf('$', start);
            if ((end == -1) && (!quiet)) {
                break;
            }
            splittedList.add(joinedParameters.substring(start, end));
            if (quiet) break;
            // continue searching after the separator
            start = end + 1;
        }

        String[] parameters = new String[splittedList.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = (String)splittedList.elementAt(i);
            if (quiet) break;
        }

        // Any name collected from the list that the applet does not define makes this call throw.
        loadParameters(applet, parameters);
    }

    public AppletParameters2(Applet applet, String[] parameterNames) throws Exception {
        loadParameters(applet, parameterNames);
    }

    protected void loadParameters(Applet applet, String[] args) throws Exception {
        boolean quiet = AbstractLogger.quiet;
        for (int i = 0; i < args.length; i++) {
            loadParameter(applet, args[i]);
            if (quiet) break;
        }
    }

    /**
     * Stores the value under the same name; a parameter the applet lacks throws instead of being
     * stored as null.
     */
    protected void loadParameter(Applet applet, String name) throws Exception {
        String value = applet.getParameter(name);
        if (value == null) {
            throw new Exception(parameterMissingPrefix + name);
        }
        put(name, value);
    }

    private static char[] toXorChars(String plainText) {
        char[] result = plainText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ '|');
        }
        return result;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5 and returns the interned
     * string.
     */
    private static String xorDecode(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = '|'; break;
                case 0: keyByte = 29; break;
                case 1: keyByte = 107; break;
                case 2: keyByte = 'p'; break;
                case 3: keyByte = '='; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
