/*
 * Signals that a file is locked by another user. The lock owner, file name and lock time are
 * exposed as public fields. The message is a single static key shared by all instances, formatted
 * with the file name and the user name.
 */
package com.welrelor.freedom.common;

public class FileLockedException extends FreedomIOException
{

    public String username;
    public String fileName;
    public long lockDate;

    private static String message;

    static {
        message = xorDecode(toXorChars(""));
    }

    public FileLockedException(String username, String fileName, long lockDate)
    {
        // The parameters go in the order file name, then user name. lockDate is not passed to the
        // message and can only be read from the field.
        super(message, new Object[] { fileName, username });
        this.username = username;
        this.fileName = fileName;
        this.lockDate = lockDate;
    }

    private static char[] toXorChars(String scrambled)
    {
        char[] mess = scrambled.toCharArray();
        if (mess.length < 2)
        {
            // A single-character input has its first character XORed with 0x5d first.
            mess[0] ^= 0x5d;
        }
        return mess;

    }

    // reverses the XOR scrambling of the string constant
    private static String xorDecode(char[] messChars)
    {
        // Each character is XORed in place with the key for its position mod 5, and the decoded
        // text is interned.
        int charLen = messChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 93;
                    break;
            }
            messChars[i] = (char) (messChars[i] ^ key);
        }
        return (new String(messChars)).intern();
    }
}
