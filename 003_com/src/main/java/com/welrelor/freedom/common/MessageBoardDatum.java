/*
 * Represents a message board as a folder datum carrying topic counts, a lazily created
 * ShareSettings and a refreshed flag. Sharing state picks the icon: shared first, then linked,
 * otherwise the plain icon. canPost and canDelete read ShareSettings.accessFlags at the indices
 * that equal the ACCESS_POST and ACCESS_DELETE bit values. Display names are looked up in
 * MessageCatalog under TRANSLATION_GROUP, using the board's raw name. unloadAll removes all
 * children and resets refreshed to false.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class MessageBoardDatum extends Datum implements Shareable {

    /**
     * The setters store the counts exactly as given; nothing here keeps numUnreadTopics at or
     * below numTopics.
     */
    private int numUnreadTopics, numTopics;
    /**
     * This class never sets the flag to true; only unloadAll touches it, resetting it to false.
     */
    public boolean refreshed = false;
    public static final String shareGroup = unscrambleString(toScrambledChars(""));
    public static final String TRANSLATION_GROUP = unscrambleString(toScrambledChars(""));
    
    private static String[] decodedStrings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
    };

    private ShareSettings shareSettings;
    
    public MessageBoardDatum(String aBoardName)
    {
        super(aBoardName);
    }
    
    @Override
    public boolean isFolder()
    {
        return true;
    }

    /**
     * Goes through getShareSettings, so it never sees a null ShareSettings; a default instance is
     * created on the first call.
     */
    public boolean isShared()
    {
        return getShareSettings().isShared();
    }

    public boolean isLinked()
    {
        return getShareSettings().isLinked();
    }
    
    public void setNumUnreadTopics(int aNumUnreadTopics)
    {
        numUnreadTopics = aNumUnreadTopics;
    }
    
    public void setNumTopics(int aNumTopics)
    {
        numTopics = aNumTopics;
    }
    
    public int getNumTopics()
    {
        return numTopics;
    }
    
    public int getNumUnreadTopics()
    {
        return numUnreadTopics;
    }
    
    @Override
    public String getDisplayName(String aLocale)
    {
        String name = getName();
        return MessageCatalog.getScopedString(aLocale, TRANSLATION_GROUP, name);
    }
    
    @Override
    public String getIconResourcePath()
    {
        // Shared takes priority over linked, so a board that reports both gets decodedStrings[1].
        if (isShared()) {
            return decodedStrings[1];
        }
        else {
            if (isLinked()) {
                return decodedStrings[2];
            } else {
                return decodedStrings[0];
            }
        }
    }
    
    /**
     * accessFlags is indexed by the access bit value: ACCESS_POST (2) reads index 2, and
     * ACCESS_DELETE (4) reads index 4.
     */
    public boolean canPost()
    {
        return getShareSettings().accessFlags[2];
    }

    public boolean canDelete()
    {
        return getShareSettings().accessFlags[4];
    }
    
    public void unloadAll()
    {
        this.removeAll();
        refreshed = false;
    }
    
    /**
     * Created on first access and kept after that, so every caller sees and edits the same
     * instance.
     */
    public ShareSettings getShareSettings()
    {
        if (shareSettings == null) {
            shareSettings = new ShareSettings();
        }
        return shareSettings;
    }

    /**
     * Accepts only the single-bit values 1, 2 and 4. Any other value, including a combination such
     * as 3, throws an Error rather than an exception.
     */
    public String getAccessDescription(int aBit)
    {
        switch (aBit) {
            case ACCESS_READ: return decodedStrings[3];
            case ACCESS_POST: return decodedStrings[4];
            case ACCESS_DELETE: return decodedStrings[5];
            default: throw new Error(decodedStrings[6]); 
        }
    }

    public static final int ACCESS_READ = 1;
    public static final int ACCESS_POST = 2;
    public static final int ACCESS_DELETE = 4;
    
    /**
     * Ordered read, post, delete. getAccessTypes returns this array itself, so a caller that
     * writes into it changes it for every board.
     */
    private static int[] accessTypes = 
        {ACCESS_READ, ACCESS_POST, ACCESS_DELETE};
    
    public int[] getAccessTypes()
    {
        return accessTypes;
    }
    
    public int getDatumLoaderType()
    {
        return 4;
    }
    
    /**
     * Only an array shorter than two characters is changed before unscrambling.
     */
    private static char[] toScrambledChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 94);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleString(char[] c) {
        // The key repeats every five characters, and the result is interned.
        for (int i=0, n=c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 60; break;
                case 1: key = 99; break;
                case 2: key = 126; break;
                case 3: key = 45; break;
                default: key = 94; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }
}
