/*
 * Builds the fixed query text that a range query runs from a type code, the SQL that the
 * RequestFactory registry returns for that code, and label strings set when the class loads. The
 * constructor sets the message once, and getQuery returns it unchanged.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.RecordRegistry;

class RequestBase
    extends com.welrelor.freedom.persistence.RangeQueryBase
{
    String message;

    RequestBase(int type)
        throws Exception
    {
        String s = getRegistry().getSql(type);

        // For type 6 the text lists the codes 6, 13 and 14 and closes with ')'. When
        // RequestSettings.controlFlag is false the constructor keeps that text; when it is true,
        // the next assignment replaces it with the plain form that ends in the type code.
        if(type == 6)
        {
            message = labels[0] + s + labels[1] +
                6 + labels[3] +
                13 + labels[3] +
                14 + ')';
            if(!RequestSettings.controlFlag)
            {
                return;
            }
        }
        message = labels[0] + s + labels[2] + type;
    }

    protected String getQuery()
        throws Exception
    {
        return message;
    }

    protected RecordRegistry getRegistry()
        throws Exception
    {
        return RequestFactory.getInstance();
    }

    /**
     * A one-character input has its character XORed with a fixed key, while input of two or more
     * characters comes back unchanged.
     */
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five keys, chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 9;
                    break;

                case 1:
                    key = 105;
                    break;

                case 2:
                    key = 27;
                    break;

                case 3:
                    key = 35;
                    break;

                default:
                    key = 69;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] labels = {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))
    };
}
