/*
 * Carries two training counts out of ModelStore.getStats and renders them as text. totalCount is
 * the number of messages trained and uniqueTokens the number of entries in the token table.
 */
package com.welrelor.mail.bayes;

public class TrainingStats
{
    public long totalCount;
    public int uniqueTokens;

    /**
     * A one-character input has its single char XORed with an extra constant first.
     */
    private static char[] toXorChars(String raw)
    {
        char[] chars = raw.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key taken from its position modulo 5, then interns the
     * result.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * Each count is preceded by a fixed label from strings, message count first.
     */
    public String toString()
    {
        return strings[1] + this.totalCount +
                strings[0] + this.uniqueTokens;
    }
}
