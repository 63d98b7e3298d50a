/*
 * Signals that a named object was not found. Without a name it uses the key strings[0]. With a
 * name it uses strings[1] and passes the name as the only message parameter. The name is also kept
 * for getName, which returns null after the no-argument constructor.
 */
package com.welrelor.freedom.common;

public class FreedomNamedObjectNotFoundException extends FreedomException
{

    private String name;
    private static String strings[];

    static {
        strings = new String[2];
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
    }

    public FreedomNamedObjectNotFoundException()
    {
        super(strings[0]);
    }

    public FreedomNamedObjectNotFoundException(String name)
    {
        super(strings[1], new Object[] { name });
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    // reverses the XOR scrambling of the string constants
    private static String unscrambleString(char[] stringChars)
    {
        // XORs each character in place with the key for its position mod 5, then interns the
        // result.
        int charLen = stringChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 66;
                    break;
            }
            stringChars[i] = (char) (stringChars[i] ^ key);
        }
        return (new String(stringChars)).intern();
    }

    private static char[] toScrambledChars(String scrambled)
    {
        char[] stringChars = scrambled.toCharArray();
        if (stringChars.length < 2)
        {
            // A single-character input has its first character XORed with 0x42 first.
            stringChars[0] ^= 0x42;
        }
        return stringChars;
    }
}
