/*
 * Holds the summary of one discussion topic: subject, first author, last poster, post and change
 * times, message count and read flag. Like a message, it is named by its numeric id, shown by its
 * subject and reports itself as not visible; its public fields are filled in by callers.
 */
package com.welrelor.freedom.common;

public class MessageTopicDatum extends Datum {
    
    public String subject;
    public String author;
    public String lastPostAuthor;
    public long lastchangedate;
    public long firstpostdate;
    public long lastpostdate;
    public int numMessages;
    public boolean isRead;
    
    public MessageTopicDatum()
    {
        super(decodedStrings[0]);
    }
        
    @Override
    public boolean isVisible()
    {
        return false;
    }
    
    @Override
    public String getIconResourcePath()
    {
        return decodedStrings[1];
    }
    
    /**
     * Id 7 gives "7"; the name passed to the constructor is not what this returns.
     */
    @Override
    public String getName()
    {
        return Long.toString(getId());
    }
    
    /**
     * Returns null if subject was never assigned, since the field has no initializer.
     */
    @Override
    public String getDisplayName(String aLocale)
    {
        return subject;
    }
    
    private static String[] decodedStrings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
    };

    /**
     * Only an array shorter than two characters is changed before unscrambling.
     */
    private static char[] toScrambledChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 125);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleString(char[] c) {
        // The key repeats every five characters, and the result is interned.
        for (int i=0, n=c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 8; break;
                case 1: key = 119; break;
                case 2: key = 40; break;
                case 3: key = 84; break;
                default: key = 125; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }
}
