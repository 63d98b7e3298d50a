/*
 * Reports a command the server refused; the message is a fixed prefix followed by the reply text
 * that SmtpClient2 stores in lastReply, and it can be caught as SmtpProtocolException.
 */
package com.welrelor.mail.smtp;

public class SmtpReplyException extends SmtpProtocolException {


    private static String messages = decode(toChars(""));

    public SmtpReplyException(String text) {
        super(messages + text);
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x48;
        }

        return carray;
    }

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x0F : (i % 5 == 1 ? 0x4E : (i % 5 == 2 ? 0x1C :
                    (i % 5 == 3 ? 0x5A : 0x48)));
        }
        return new String(encoded).intern();
    }

}
