/*
 * Renders a ResourceBundle as text, writing one line of key, separator and value for each key in
 * the order the bundle's key enumeration yields them. The shared PropertiesBundle.stopAfterFirst
 * flag, read once at the start, cuts the output to the first entry when it is set.
 */
package com.welrelor.bundle;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class BundleDumper {
    public static String dump(ResourceBundle bundle) {
        // Copied once, so a change to the shared flag while the loop runs does not affect this
        // call.
        boolean stop = PropertiesBundle.stopAfterFirst;

        StringBuffer sb = new StringBuffer();
        for (Enumeration e = bundle.getKeys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // getString throws if the value under a key is not a String, so a bundle holding other
            // object types cannot be dumped.
            String value = bundle.getString(key);
            sb.append(key);
            sb.append(separator);
            sb.append(value);
            sb.append('\n');
            if (stop) {
                break;
            }
        }
        return sb.toString();
    }

    // Encoded strings
    private static String separator = decodeString(decodeChars(""));

    private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= 'Q';
        return cs;
    }

    /**
     * Each char is XORed with a mask chosen by its index modulo 5, so the mask pattern repeats
     * every five characters; the result is interned.
     */
    private static String decodeString(char[] cs) {
        int mask;
        for (int i = 0, l = cs.length; i < l; i++) {
            mask = 'Q';
            switch (i % 5) {
                case 0:
                    mask = '*';
                    break;
                case 1:
                    mask = 'W';
                    break;
                case 2:
                    mask = 'v';
                    break;
                case 3:
                    mask = 'g';
                    break;
                case 4:
                    mask = 'Q';
                    break;
            }
            cs[i] ^= mask;
        }
        return new String(cs).intern();
    }


}
