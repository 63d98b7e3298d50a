/*
 * Supplies the secret key bundle used during mail parsing by reading it from a single file whose
 * path is decoded into certPath at class load. findSecretKey rereads that file on every call and
 * returns null whenever opening or parsing fails, so callers never receive an exception from it.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.pgp.SecretKeyBundle;
import com.welrelor.mail.crypto.pgp.SecretKeyLookup;

import java.io.FileInputStream;

class FileCertProvider implements SecretKeyLookup {
    private static String certPath = xorToString(xorToChars(""));
    /**
     * keyID plays no part in the lookup: every ID yields a bundle read from the same path.
     */
    public SecretKeyBundle findSecretKey(long keyID) {
        try {
            return SecretKeyBundle.readFrom(new FileInputStream(certPath));
        } catch (Exception ex) {
            return null;
        }
    }
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if( chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '\u0043');
        }
        return chars;
    }
    /**
     * Uses the same index-modulo-5 XOR routine as the other classes here, with its own five keys,
     * and interns the result.
     */
    private static String xorToString(char[] chars) {
        for( int i=0, n=chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        String xored = new String(chars);
        return xored.intern();
    }

}
