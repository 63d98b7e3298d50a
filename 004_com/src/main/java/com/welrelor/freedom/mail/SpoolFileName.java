/*
 * Reads and rewrites the names of spool files that may begin with a shared prefix, a number and a
 * '.'. It exposes that number, the text after the first '.', and the text between the first two
 * dots. Each method tests the name against the static prefix computed at class load. A name that
 * does not match is treated as unprefixed.
 */
package com.welrelor.freedom.mail;

import java.io.File;

/**
 * Wraps a spool file and reads or builds names carrying a numbered prefix.
 */

public class SpoolFileName
{
    private File file;
    private static String prefix;

    public SpoolFileName(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    public String getName()
    {
        return file.getName();
    }

    /**
     * Parses the characters from index 5 up to the first '.' as a decimal int, so a prefixed name
     * whose characters in that span read "42" gives 42. A span that is not digits throws
     * NumberFormatException, and an unprefixed name gives 0.
     */
    public int getNumber()
    {
        String s = getName();
        if (s.startsWith(prefix)) {
            String s1 = s.substring(5, s.indexOf('.'));
            return Integer.parseInt(s1);
        }
        return 0;
    }

    /**
     * For a prefixed name, everything before the first '.' is replaced by prefix and i, so with i
     * = 3 the tail from the first '.' on, say ".a.eml", follows prefix + "3". With
     * Settings.verbose true, that result also goes through the last step, which prepends prefix, i
     * and '.' just as it does for an unprefixed name.
     */
    public String withIndex(int i)
    {
        String s = getName();
        if (s.startsWith(prefix))
        {
            int j = s.indexOf('.');
            s = prefix + i + s.substring(j);
            if (!Settings.verbose)
                return s;
        }
        s = prefix + i + '.' + s;
        return s;
    }
    /**
     * For prefixed names, returns the text after the first '.', dropping the numbered lead; other
     * names are returned whole.
     */
    public String getSuffix()
    {
        String s = getName();
        if (s.startsWith(prefix))
        {
            s = s.substring(s.indexOf('.') + 1);
            return s;
        } else
        {
            return s;
        }
    }

    /**
     * Prefixed names yield the text between the first and second '.', others the text before the
     * first '.'. The needed dots must be present, since indexOf then returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    public String getMiddle()
    {
        String name = getName();
        if (name.startsWith(prefix))
        {
            final int i = name.indexOf('.');
            return name.substring(i + 1, name.indexOf('.', i + 1));
        } else
        {
            return name.substring(0, name.indexOf('.'));
        }
    }

    /**
     * Runs once when the class is loaded, before any instance method can read prefix.
     */
    static 
    {
        prefix = xorString(xorChars(""));
    }
    
    /**
     * Flips the first character with 0x26 only when the array holds fewer than two characters;
     * longer input comes back unchanged in the fresh array from toCharArray.
     */
    private static char[] xorChars(String s)
    {
        char ac[] = s.toCharArray();
        if (ac.length < 2)
            ac[0] ^= 0x26;
        return ac;
    }

    /**
     * XORs each character in place with one of five fixed keys picked by i % 5, so the key
     * sequence repeats every five characters. It then interns the result so equal strings share
     * one instance.
     */
    private static String xorString(char ac[])
    {
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 38;
                    break;
            }
            ac[i] ^= key;
        }

        return new String(ac).intern();
    }
}
