/*
 * Rebuilds the Content-Type header of a multipart part from a fixed template. The header the
 * superclass produces is parsed only to recover one parameter, while the base type and two further
 * parameters come from a static string table. That table is filled once, at class initialisation,
 * by passing each literal through toChars and then decodeString. A ParseException is rethrown
 * wrapped in WrappedException2.
 */
package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.mime.HeaderRefreshingMultipart;
import com.welrelor.util.WrappedException2;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Ensures that protocol attribute has its correct value.
 *
 */
public class MimeEncryptedContentType extends HeaderRefreshingMultipart
{
	/**
	 * Each char is XORed in place with a key chosen by its position modulo 5, so index 7 uses 'm'.
	 * The caller's array itself is changed, and interning lets equal results share one instance.
	 */
	private static String decodeString(char[] i_chars)
    {
        int length = i_chars.length;
        char[] chars = i_chars;

        for (int index = 0; length > index; index++)
        {
            char[] target = chars;
            int position = index;

            switch (index % 5)
            {

                case 0:
                    target[position] ^= '\u001F';

                    break;

                case 1:
                    target[position] ^= 'p';

                    break;

                case 2:
                    target[position] ^= 'm';

                    break;

                case 3:
                    target[position] ^= '\u0012';

                    break;

                default:
                    target[position] ^= '~';
            }
        }

        return new String(chars).intern();
    }

    @Override
    public String getContentType()
	{
		try
		{
			// Get the original
            ContentType original = new ContentType(super.getContentType());
            ContentType result = new ContentType(strings[1]);
			// Entry 3 names the one parameter carried over from the inherited header, and the same
			// name is used to read it and to write it back.
			result.setParameter(strings[3], original.getParameter(strings[3]));
			result.setParameter(strings[5], strings[0]);
			result.setParameter(strings[4], strings[2]);
			// Compose MIME declaration
            return result.toString();
		}
		catch(ParseException pe)
		{
			throw new WrappedException2(pe);
		}
	}
    private static char[] toChars(String i_str)
    {
        char[] chars = i_str.toCharArray();

        if (chars.length < 2)
        {
            chars[0] ^= '~';
        }

        return chars;
    }


    private static String[] strings = new String[]
    {
        decodeString(toChars("")), 
        decodeString(toChars("")), 
        decodeString(toChars("")), 
        decodeString(toChars("")), 
        decodeString(toChars("")), 
        decodeString(toChars(""))
    };
}
