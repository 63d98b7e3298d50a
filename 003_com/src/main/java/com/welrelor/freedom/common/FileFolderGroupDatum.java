/*
 * Models a grouping node that sits above folders. It has a name, an optional description and a
 * fixed icon. Both its display name and its child lookup by translated name use the strings[0]
 * scope, so lookups match the names that are shown.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class FileFolderGroupDatum extends Datum
{

    private static String[] strings;

    static {
        strings = new String[2];
        // strings[0] is the translation scope key; strings[1] is the icon path returned for every
        // group.
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
    }

    public FileFolderGroupDatum(String name) throws FreedomException
    {
        super(name);
    }

    /**
     * Only this constructor sets a description; the one-argument form leaves it null.
     */
    public FileFolderGroupDatum(String name, String description) throws FreedomException
    {
        super(name);
        this.description = description;
    }

    private String description;

    public String getIconResourcePath()
    {
        return strings[1];
    }

    public String getDisplayName(String locale)
    {
        String name = this.getName();
        return MessageCatalog.getScopedString(locale, strings[0], name);
    }

    public Datum getChildByTranslatedName(String locale, boolean searchAll, String displayName)
    {
        // Delegates to the Datum overload with the same scope that getDisplayName uses.
        return getChildByTranslatedName(locale, searchAll, displayName, strings[0]);
    }

    public String getDescription()
    {
        return description;
    }

    private static char[] toScrambledChars(String scrambled)
    {
        char[] stringChars = scrambled.toCharArray();
        if (stringChars.length < 2)
        {
            // A single-character input has its first character XORed with 0x38 first.
            stringChars[0] ^= 0x38;
        }
        return stringChars;
    }

    // reverses the XOR scrambling of the string constants
    private static String unscrambleString(char[] stringChars)
    {
        // XORs each character in place with the key picked by its position mod 5, then interns the
        // result.
        int charLen = stringChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 56;
                    break;
            }
            stringChars[i] = (char) (stringChars[i] ^ key);
        }
        return (new String(stringChars)).intern();
    }
}
