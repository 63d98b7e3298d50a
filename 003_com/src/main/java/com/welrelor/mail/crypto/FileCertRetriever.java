package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.mail.crypto.smime.SMIMEFullCertRetriever;

import java.io.FileInputStream;

import org.bouncycastle.cms.RecipientId;

class FileCertRetriever implements SMIMEFullCertRetriever {
    private static String certPath = xorToString(xorToChars(""));
    public SMIMEFullCert get(RecipientId recId) {
        try {
            return SMIMEFullCert.read(new FileInputStream(certPath));
        } catch (Exception ex) {
            return null;
        }
    }
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if( chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '\u0006');
        }
        return chars;
    }
    private static String xorToString(char[] chars) {
        for( int i=0, n=chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        String xored = new String(chars);
        return xored.intern();
    }

}
