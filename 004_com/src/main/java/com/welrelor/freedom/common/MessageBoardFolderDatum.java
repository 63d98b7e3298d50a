/*
 * A folder datum with a fixed icon path, strings[1]. Both its display name and its lookup of
 * children by translated name use strings[0] as the Messages translation group.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class MessageBoardFolderDatum extends Datum
{
    private static String[] strings =
            {
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
            };

    public MessageBoardFolderDatum(String name)
    {
        super(name);
    }

    public boolean isFolder()
    {
        return true;
    }

    public String getDisplayName(String locale)
    {
        String tmp = getName();
        // The folder's stored name serves as the key looked up in that group for the given locale.
        return Messages.getMessageSection(locale, strings[0x0], tmp);
    }

    public Datum getChildByTranslatedName(String locale, boolean root, String name)
    {
        // Delegates to the inherited four-argument lookup, passing the same translation group that
        // getDisplayName uses.
        return getChildByTranslatedName(locale, root, name, MessageBoardFolderDatum.strings[0x0]);
    }

    public String getIconResourcePath()
    {
        return strings[0x1];
    }

    /**
     * Returns the characters of s. A single character is first XORed with 0x1f.
     */
    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length < 2)
        {
            result[0] ^= 0x1f;
        }

        return result;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5 and returns the
     * interned String. For example, position 3 uses key 0x57.
     */
    private static String decipherString(char[] chars)
    {
        for (int j = 0, k = chars.length; j < k; j++)
        {
            int key;

            switch (j % 5)
            {
                case 0:
                    key = 0x62;
                    break;

                case 1:
                    key = 0x6e;
                    break;

                case 2:
                    key = 0x3f;
                    break;

                case 3:
                    key = 0x57;
                    break;

                default:
                    key = 0x1f;
                    break;
            }

            chars[j] = (char) (chars[j] ^ key);
        }

        return new String(chars).intern();
    }
}
