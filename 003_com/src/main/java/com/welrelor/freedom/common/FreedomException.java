/*
 * Serves as the checked base exception, whose stored message is a catalog key rather than final
 * text. The key is localized when getMessage is called, through a plain lookup or, when parameters
 * exist, a formatted one. A separate log message holds extra detail or the printed stack trace of
 * a cause. The cause itself is kept only as that text, not as the Throwable cause. The logged flag
 * lets handlers mark the exception as already reported.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * base exception with a localizable message
 */
public class FreedomException extends Exception implements LocalizableException
{

    public FreedomException(String message)
    {
        super(message);
    }

    /**
     * A null params selects the plain catalog lookup in getMessage(String).
     */
    private Object[] params;
    private boolean logged;

    public FreedomException(String message, Object[] params)
    {
        super(message);
        this.params = params;
    }

    public Object[] getParameters()
    {
        return params;
    }

    public FreedomException()
    {
    }

    public FreedomException(String message, Throwable e)
    {
        super(message);
        setThrowable(e);
    }

    private void setThrowable(Throwable e)
    {

        // Writes the strings[1] header line and then the full stack trace, replacing any earlier
        // log message.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(strings[1]);
        e.printStackTrace(pw);

        setLogMsg(sw.toString());
    }

    public FreedomException(Throwable e)
    {
        // The key is taken from the cause's own message text.
        super(e.getMessage());
        setThrowable(e);
    }

    public FreedomException(String message, String logMsg)
    {
        super(message);
        setLogMsg(logMsg);
    }

    public FreedomException(String message, Object[] params, Throwable e)
    {
        // The log text is set from the cause first, and the parameters are added afterwards.
        this(message, e);
        this.params = params;
    }

    public FreedomException(String message, Object[] params, String logMsg)
    {
        this(message, params);
        setLogMsg(logMsg);
    }

    private String logMsg;

    public void setLogMsg(String msg)
    {
        logMsg = msg;
    }

    public String getLogMsg()
    {
        return logMsg;
    }

    public void setLogged()
    {
        // No method shown resets this flag.
        logged = true;
    }

    public boolean isLogged()
    {
        return logged;
    }

    public String getMessage()
    {
        // strings[0] serves as the default locale, so Throwable code that calls getMessage() gets
        // localized text.
        return getMessage(strings[0]);
    }

    public String getMessage(String locale)
    {
        // super.getMessage() returns the raw key given to the constructor.
        if (params == null)
        {
            return MessageCatalog.getString(locale, super.getMessage());
        }
        else
        {
            return MessageCatalog.formatMessage(locale, super.getMessage(), params);
        }
    }

    private static String strings[];

    // reverses the XOR scrambling of the string constants
    private static String unscrambleString(char[] stringChars)
    {
        // Each character is XORed in place with the key for its position mod 5, and the result is
        // interned.
        int charLen = stringChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 16;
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
            // A single-character input has its first character XORed with 0x10 first.
            stringChars[0] ^= 0x10;
        }
        return stringChars;
    }

    static
    {
        strings = new String[2];
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
    }

}
