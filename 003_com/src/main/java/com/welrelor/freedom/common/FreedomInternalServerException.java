/*
 * Signals an internal error. The user-facing key is defaultMsg unless the two-string constructor
 * supplies one. Caller text goes to the log message rather than to the displayed message. The
 * Throwable constructor also keeps the cause, which getException returns until clearException
 * drops it.
 */
package com.welrelor.freedom.common;

public class FreedomInternalServerException extends FreedomException
{

    private static final String defaultMsg;

    static {
        defaultMsg = xorDecode(toXorChars(""));
    }

    public FreedomInternalServerException()
    {
        super(defaultMsg);
    }


    public FreedomInternalServerException(String msg)
    {
        // msg becomes the log message, not the displayed key.
        super(defaultMsg, msg);
    }

    public FreedomInternalServerException(String msg, String logMsg)
    {
        super(msg, logMsg);
    }


    private Throwable exception;
    public FreedomInternalServerException(Throwable e)
    {
        // Only the cause's message text is logged, not its stack trace; the cause object is stored
        // separately.
        super(defaultMsg, e.getMessage());
        exception = e;
    }

    public Throwable getException()
    {
        return exception;
    }

    public void clearException()
    {
        this.exception = null;
    }

    private static char[] toXorChars(String scrambled)
    {
        char[] def = scrambled.toCharArray();
        if (def.length < 2)
        {
            // A single-character input has its first character XORed with 0x55 first.
            def[0] ^= 0x55;
        }
        return def;

    }

    // reverses the XOR scrambling of the string constant
    private static String xorDecode(char[] defC)
    {
        // Each character is XORed in place with the key for its position mod 5, and the decoded
        // text is interned.
        int charLen = defC.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 85;
                    break;
            }
            defC[i] = (char) (defC[i] ^ key);
        }
        return (new String(defC)).intern();
    }

}
