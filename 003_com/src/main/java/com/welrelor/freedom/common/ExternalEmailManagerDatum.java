/*
 * A Datum node with a fixed name that stands for the manager of external email accounts. It is
 * kept out of list views, shows its own icon, and has a public has_loaded flag that starts false
 * and is left for callers to set.
 */
package com.welrelor.freedom.common;

public class ExternalEmailManagerDatum extends Datum implements Command
{

    /**
     * Public constant set once in the static initializer.
     */
    public static final String serviceName;

    public ExternalEmailManagerDatum()
    {
        // Every manager gets the same name, strings[1], which the static initializer sets before
        // any constructor can run.
        super(strings[1]);
        has_loaded = false;
    }

    public boolean isListVisible()
    {
        return false;
    }

    public String getIconResourcePath()
    {
        return strings[0];
    }

    private static char[] toScrambledChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= '\006';
        return chars;
    }

    private static String unscrambleString(char chars[])
    {
        char result[] = chars;
        for(int i = 0; i < result.length; i++)
            result[i] ^= switch (i % 5) {
                case 0: yield '=';
                case 1: yield 'S';
                case 2: yield 'V';
                case 3: yield 't';
                default: yield '\006';
            };
        return (new String(result)).intern();
    }

    static
    {
        serviceName = unscrambleString(toScrambledChars(""));
        strings = (new String[] {
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))
        });
    }

    /**
     * Set false by the constructor; nothing shown here sets it to true.
     */
    public boolean has_loaded;
    private static String strings[];
}
