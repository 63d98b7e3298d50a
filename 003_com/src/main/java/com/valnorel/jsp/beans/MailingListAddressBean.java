/*
 * Turns a mailing list address string into display text stored under strings[7]. Values starting
 * with '$' that match strings[0] exactly, or begin with one of three prefixes, are replaced by
 * messages from MessageCatalog for the current user. Any other value is stored unchanged.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.context2.MessageCatalog;

/**
* Encapsulates a mailing list address
*/
public class MailingListAddressBean extends DynamicBean {
    /**
     * The datum must be non-null; an empty string skips every check and is stored as is.
     */
    public void setSourceBean(final String datum) throws Exception {
        String replacedDatum = datum;

        // Only values starting with '$' get through to the catalog checks.
        if ((replacedDatum.length() > 0) && (replacedDatum.charAt(0) == '$')) {
            // An exact match gets a message with no arguments.
            if (replacedDatum.equals(strings[0])) {
                replacedDatum = MessageCatalog.getMessage(getUserKey(),
                        strings[2]);

                put(strings[7], replacedDatum);

                return;
            }

            // Prefixes are tried in the order strings[6], strings[8], strings[1], and the first
            // match wins; the text after the prefix becomes the message's only argument.
            if (replacedDatum.startsWith(strings[6])) {
                replacedDatum = MessageCatalog.getFormattedMessage(getUserKey(),
                        strings[4], new Object[] {replacedDatum.substring(strings[6].length())});

                put(strings[7], replacedDatum);

                return;
            }

            if (replacedDatum.startsWith(strings[8])) {
                replacedDatum = MessageCatalog.getFormattedMessage(getUserKey(),
                        strings[3], new Object[] {replacedDatum.substring(strings[8].length())});

                put(strings[7], replacedDatum);

                return;
            }

            // This last branch falls through to the shared put below instead of returning, with
            // the same result.
            if (replacedDatum.startsWith(strings[1])) {
                replacedDatum = MessageCatalog.getFormattedMessage(getUserKey(),
                        strings[5], new Object[] {replacedDatum.substring(strings[1].length())});
            }
        }

        put(strings[7], replacedDatum);
    }

    /**
     * Nine entries, used by index.
     */
    private static String strings[] = {
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),};

    /**
     * XORs a single-character array with 80.
     */
    private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 80);
        }

        return s;
    }

    /**
     * Keys cycle 34, 22, 57, 24 and 80 by index mod 5.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            switch (i % 5) {
            case (0):
                key = 34;

                break;

            case (1):
                key = 22;

                break;

            case (2):
                key = 57;

                break;

            case (3):
                key = 24;

                break;

            default:
                key = 80;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }

}
