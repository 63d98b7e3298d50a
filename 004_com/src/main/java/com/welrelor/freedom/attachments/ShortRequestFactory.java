/*
 * Singleton factory for two record kinds: code 1 yields a new SharedFile and code 2 a new
 * SharedFolder on each call. Any other code throws an Exception whose message is label followed by
 * the code.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.TypedRecord;

public class ShortRequestFactory
    extends com.welrelor.freedom.persistence.DbBase
{
    private static ShortRequestFactory instance = new ShortRequestFactory();

    private ShortRequestFactory() {}

    public static ShortRequestFactory getInstance()
    {
        return instance;
    }

    /**
     * For example, createRecord(3) throws an Exception with the message label + "3", and no object
     * is created.
     */
    public TypedRecord createRecord(int typeCode)
        throws Exception
    {
        switch(typeCode)
        {
            case TYPE_1:
                return new SharedFile();

            case TYPE_2:
                return new SharedFolder();

            default:
                throw new Exception(label + typeCode);
        }
    }

    /**
     * A one-character input has its character XORed with a fixed key, while longer input passes
     * through unchanged.
     */
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by index modulo 5 and returns the interned result.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 36;
                    break;

                case 1:
                    key = 51;
                    break;

                case 2:
                    key = 68;
                    break;

                case 3:
                    key = 69;
                    break;

                default:
                    key = 31;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    /**
     * Set once when the class loads and used only as the prefix of the unknown-code message.
     */
    private static String label = decode(unmask(""));
}
