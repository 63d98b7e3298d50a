/*
 * Exception carrying one of the numeric codes below, used by the transports and service hosts to
 * report call failures. It is built from a message, a wrapped cause or neither. describeCode maps
 * the code to a text from the static messages table, and toString joins the message, that text
 * and, when there is a cause, its full stack trace. traceLevel is a public static int that other
 * classes in the package read.
 */
package com.welrelor.util.remote;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RemoteException extends Exception
{
    private int code;
    private Throwable cause;
    
    /**
     * The transports and hosts use these codes, for example 1 for any transport failure and 8 when
     * a transport is not started or a host is disabled.
     */
    public static final int CONNECTION_FAILED = 1, SERVICE_FAILED = 2, SERVICE_NOT_FOUND = 3, METHOD_NOT_FOUND = 4, ACCESS_DENIED = 5,  BAD_REQUEST = 6, TIMEOUT = 7, SERVICE_DISABLED = 8, INTERNAL_ERROR = 9;
    protected static final int UNKNOWN_ERROR = 20;
    
    public RemoteException(String message, int code)
    {
        super(message);
        this.code = code;
    }
    
    /**
     * The cause is kept in a field of its own and not passed to Exception, so getMessage returns
     * null here and toString falls back to its default text.
     */
    public RemoteException(Throwable cause, int code)
    {
        this.code = code;
        this.cause = cause;
    }
    
    public RemoteException(int code)
    {
        this.code = code;
    }
    
    public int getCode()
    {
        return code;
    }
    
    public Throwable getWrappedException()
    {
        return cause;
    }
    
    /**
     * Any code outside 1 to 9, UNKNOWN_ERROR included, gets the default entry.
     */
    protected String describeCode()
    {
        switch(getCode())
        {
            case CONNECTION_FAILED: return messages[7];
            case SERVICE_FAILED: return messages[8];
            case SERVICE_NOT_FOUND: return messages[0];
            case METHOD_NOT_FOUND: return messages[1];
            case ACCESS_DENIED: return messages[6];
            case BAD_REQUEST: return messages[2];
            case TIMEOUT: return messages[9];
            case SERVICE_DISABLED: return messages[3];
            case INTERNAL_ERROR: return messages[5];
            default: return messages[4];
        }
    }
    
    public String toString()
    {
        String message = getMessage();
        if (message == null)
            message = messages[12];
        StringBuffer sb = new StringBuffer(messages[11]);
        sb.append(message);
        sb.append(messages[10]);
        sb.append(describeCode());
        if (cause != null)
        {
            // With a cause, its stack trace is printed into a StringWriter and appended, closed by
            // ']'.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            String traceString = sw.toString();
            sb.append(messages[13]);
            sb.append(traceString);
            sb.append(']');
        }
        return sb.toString();
    }

     private static String[] messages = new String[] {
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
        decode(xorChars("")),
     };
    
    private static char[] xorChars(String s)
    {
        char chars[] = s.toCharArray();
        if (chars.length < 2)
            chars[0] = (char)(chars[0] ^ 47);
        return chars;
    }
    
    private static String decode(char chars[])
    {
        for (int i = 0, length = chars.length; i < length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 75;
                    break;
                case 1:
                    chars[i] ^= 70;
                    break;
                case 2:
                    chars[i] ^= 51;
                    break;
                case 3:
                    chars[i] ^= 37;
                    break;
                default:
                    chars[i] ^= 47;
            }
        }
        return new String(chars).intern();
    }
    
    public static int traceLevel = 0;



}
