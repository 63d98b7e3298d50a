/*
 * Signals a missing file, using the message key strings[3] with the file as its only parameter.
 * The two-argument form shows the user only the extracted file name and puts the detail and the
 * full path into the log message.
 */
package com.welrelor.freedom.common;

public class FreedomFileNotFoundException extends FreedomIOException
{

    public FreedomFileNotFoundException(String file)
    {
        super(strings[3], new Object[] { file });
    }

    public FreedomFileNotFoundException(String detail, String file)
    {
        // Example: detail "d" and file "/a/b.txt" pass CommonUtil.extractFileName("/a/b.txt") as
        // the parameter and log strings[0] + "d" + strings[2] + "/a/b.txt" + strings[1].
        super(strings[3], new Object[] { CommonUtil.extractFileName(file) }, strings[0] + detail + strings[2] + file + strings[1]);
    }

    private static String strings[];

    static {
        // Indexes 0 to 2 are the pieces of the log text; index 3 is the message key.
        strings = new String[4];
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
        strings[2] = unscrambleString(toScrambledChars(""));
        strings[3] = unscrambleString(toScrambledChars(""));
    }

    private static char[] toScrambledChars(String scrambled)
    {
        char[] stringChars = scrambled.toCharArray();
        if (stringChars.length < 2)
        {
            // A single-character input has its first character XORed with 0x3a first.
            stringChars[0] ^= 0x3a;
        }
        return stringChars;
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
                    key = 81;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 58;
                    break;
            }
            stringChars[i] = (char) (stringChars[i] ^ key);
        }
        return (new String(stringChars)).intern();
    }
}
