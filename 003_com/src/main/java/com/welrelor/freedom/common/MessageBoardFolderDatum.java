/*
 * Represents a folder that groups message boards; it always reports itself as a folder and returns
 * a fixed icon path. getDisplayName and the translated-name child lookup both pass
 * decodedStrings[1] as the MessageCatalog scope, so both resolve names in the same translation
 * scope.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class MessageBoardFolderDatum extends Datum
{

    private static String[] decodedStrings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
    };
    
    public MessageBoardFolderDatum(String folderName)
    {
        super(folderName);
    }
    
    @Override
    public boolean isFolder()
    {
        return true;
    }
    
    @Override
    public String getDisplayName(String aLocale) {
        String name = getName();
        return MessageCatalog.getScopedString(aLocale, decodedStrings[1], name);
    }
    
    /**
     * Delegates to Datum's four-argument lookup, passing the same scope string that getDisplayName
     * uses.
     */
    public Datum getChildByTranslatedName(String aLocale, boolean aShortForm, String aName) {
        return super.getChildByTranslatedName(aLocale, aShortForm, aName, decodedStrings[1]);
    }
    
    @Override
    public String getIconResourcePath() {
        return decodedStrings[0];
    }
    
    /**
     * Only an array shorter than two characters is changed before unscrambling.
     */
    private static char[] toScrambledChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 32);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleString(char[] c) {
        // The key repeats every five characters (index 7 uses the same key as index 2), and the
        // result is interned.
        for (int i=0, n=c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 58; break;
                case 1: key = 39; break;
                case 2: key = 124; break;
                case 3: key = 14; break;
                default: key = 32; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }
}
