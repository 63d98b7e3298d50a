/*
 * Holds one topic: subject, author, message count, read state and the first-post, last-post and
 * last-changed dates, all as public fields. Its numeric id serves as its name and its subject as
 * its display name. It reports itself as not visible and uses strings[0] as its icon path.
 */
package com.welrelor.freedom.common;

public class MessageTopicDatum extends Datum
{
    public String subject;
    public String author;
    public long lastchangedate;
    public String lastPostAuthor;
    public int numMessages;
    public boolean isRead;
    public long firstpostdate;
    public long lastpostdate;

    private static String[] strings =
            {
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
            };

    public MessageTopicDatum()
    {
        // The name given to the superclass is not what getName returns, since getName is
        // overridden to return the id.
        super(strings[0x1]);
    }

    public boolean isVisible()
    {
        return false;
    }

    public String getIconResourcePath()
    {
        return strings[0x0];
    }

    public String getName()
    {
        return Long.toString(getId());
    }

    public String getDisplayName(String locale)
    {
        return subject;
    }

    /**
     * Returns the characters of s. A single character is first XORed with 0x51.
     */
    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length < 2)
        {
            result[0] ^= 0x51;
        }

        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 and returns the
     * interned String. For example, position 9 gives 9 % 5 = 4, so it uses key 0x51.
     */
    private static String decipherString(char[] chars)
    {
        for (int j = 0, k = chars.length; j < k; j++)
        {
            int key;

            switch (j % 5)
            {
                case 0:
                    key = 0x71;
                    break;

                case 1:
                    key = 0x6d;
                    break;

                case 2:
                    key = 0x19;
                    break;

                case 3:
                    key = 0x27;
                    break;

                default:
                    key = 0x51;
                    break;
            }

            chars[j] = (char) (chars[j] ^ key);
        }

        return new String(chars).intern();
    }
}
