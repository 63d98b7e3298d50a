/*
 * Makes a multipart report a content type built from a fixed base type rather than the inherited
 * one. getContentType parses the inherited header and keeps one of its parameters. It adds two
 * fixed name/value pairs, all taken from the static strings table. A parse failure surfaces as an
 * unchecked WrappedThrowable, since the override declares no checked exceptions.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.mail.mime.RefreshableMultipart;
import com.welrelor.util.WrappedThrowable;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class EncryptedContentType extends RefreshableMultipart
{
    public String getContentType()
    {
        try
        {
            // The inherited type is parsed again on every call, so a later change to it shows up
            // in the next result; only the parameter named by strings[3] is carried over.
            final ContentType orig =
                new ContentType(super.getContentType());
            final ContentType newContentType =
                new ContentType(strings[0]);
            newContentType.setParameter(strings[3],
                orig.getParameter(strings[3]));

            // setParameter replaces a parameter of the same name already present in the base type,
            // so these fixed values win over anything strings[0] carries.
            newContentType.setParameter
                (strings[5], strings[4]);
            newContentType.setParameter
                (strings[2], strings[1]);
            final String ct = newContentType.toString();
            return ct;
        }
        catch (ParseException parseException)
        {
            throw new WrappedThrowable(parseException);
        }
    }

    /**
     * Filled once at class initialization; getContentType reads it only by position, so the order
     * of entries must stay in step with the indexes used above.
     */
    private static String [] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")) };

    private static char[] decodeChars(final String constant)
    {
        final char[] chars = constant.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x13;
        return chars;
    }

    /**
     * XORs each char with a key that repeats every five positions. It then interns the result, so
     * equal texts share one String instance.
     */
    private static String decodeString(final char[] chars) {
        int counter = 0;
        final int length = chars.length;
        while (counter < length) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[counter] ^= key;
            ++counter;
        }
        return (new String(chars)).intern();
    }
}
