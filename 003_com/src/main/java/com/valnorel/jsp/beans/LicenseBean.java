/*
 * Publishes the two antispam flags to the page whenever a page context is set, under the two names
 * in the keys table. The values are read from AntispamService fields at that moment, so a later
 * change reaches the page only when a context is set again.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.service.AntispamService;

import javax.servlet.jsp.PageContext;

/**
* DynamicBean to check whether license features available
*/
public class LicenseBean extends DynamicBean {
    /**
     * The base context is set first, then keys[1] takes available and keys[0] takes
     * featureEnabled.
     */
    @Override
    public void setPageContext(PageContext pc)throws Exception {
        super.setPageContext(pc);
        put(keys[1], AntispamService.available);
        put(keys[0], AntispamService.featureEnabled);
    }

    /**
     * Two keys, used by index as above.
     */
    private static String keys[] = {
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray()))};

    
     /**
      * XORs a single-character array with 15.
      */
     private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 15);
        }

        return s;
    }

    /**
     * Keys cycle 61, 51, 15, 83 and 15 by index mod 5.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            switch (i % 5) {
            case (0):
                key = 61;

                break;

            case (1):
                key = 51;

                break;

            case (2):
                key = 15;

                break;

            case (3):
                key = 83;

                break;

            default:
                key = 15;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }

}
