/*
 * An exception that carries a numeric stanza error code and a retryable flag. getMessage prefixes
 * the caller's text with the status phrase for the code. PacketProcessor uses the code in its
 * error reply and the flag to choose between an error stanza and a plain message.
 */
package com.welrelor.freedom.net;

import java.util.HashMap;

public class StreamException
extends
    Exception
{
    /**
     * False unless set through the three-argument constructor.
     */
    private boolean retryable;
    private int code;

    public static final int REMOTE_TIMEOUT = 504;

    public static final int SERVICE_UNAVAILABLE = 503;

    public static final int REMOTE_ERROR = 502;

    public static final int NOT_IMPLEMENTED = 501;

    public static final int INTERNAL_ERROR = 500;

    public static final int CONFLICT = 409;
    
    public static final int REQUEST_TIMEOUT = 408;

    public static final int REGISTRATION_REQUIRED = 407;

    public static final int NOT_ACCEPTABLE = 406;

    public static final int NOT_ALLOWED = 405;

    public static final int NOT_FOUND = 404;

    public static final int FORBIDDEN = 403;

    public static final int PAYMENT_REQUIRED = 402;

    public static final int UNAUTHORIZED = 401;

    public static final int BAD_REQUEST = 400;

    public static final int REDIRECT = 302;

    /**
     * Phrase for each code constant, filled once when the class loads and read by getStatusText.
     */
    private static HashMap statusTexts = new HashMap();

    static
    {
        statusTexts.put(new Integer(REDIRECT), "Redirect");
        statusTexts.put(new Integer(BAD_REQUEST), "Bad Request");
        statusTexts.put(new Integer(UNAUTHORIZED), "Unauthorized");
        statusTexts.put(new Integer(PAYMENT_REQUIRED), "Payment Required");
        statusTexts.put(new Integer(FORBIDDEN), "Forbidden");
        statusTexts.put(new Integer(NOT_FOUND), "Not Found");
        statusTexts.put(new Integer(NOT_ALLOWED), "Not Allowed");
        statusTexts.put(new Integer(NOT_ACCEPTABLE), "Not Acceptable");
        statusTexts.put(new Integer(REGISTRATION_REQUIRED), "Registration Required");
        statusTexts.put(new Integer(REQUEST_TIMEOUT), "Request Timeout");
        statusTexts.put(new Integer(CONFLICT), "Conflict");
        statusTexts.put(new Integer(INTERNAL_ERROR), "Internal Server Error");
        statusTexts.put(new Integer(NOT_IMPLEMENTED), "Not Implemented");
        statusTexts.put(new Integer(REMOTE_ERROR), "Remote Server Error");
        statusTexts.put(new Integer(SERVICE_UNAVAILABLE), "Service Unavailable");
        statusTexts.put(new Integer(REMOTE_TIMEOUT), "Remote Server Timeout");
    }

    public boolean isRetryable()
    {
        return retryable;
    }

    public String getStatusText()
    {
        // A code missing from the table gives null here.
        return (String) statusTexts.get(new Integer(getCode()));
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        // Worked case: new StreamException(NOT_FOUND, "no such user").getMessage() returns "Not
        // Found: no such user". An unlisted code such as 0 gives "null: " followed by the text,
        // through String.valueOf.
        return String.valueOf(getStatusText()) + ": " + super.getMessage();
    }

    public StreamException(int aCode)
    {
        // The problem text is empty, so the message ends right after the status phrase, e.g.
        // "Internal Server Error: ".
        super("");
        code = aCode;
    }

    public StreamException(int aCode, String aProblem, boolean wasRetryable)
    {
        this(aCode, aProblem);
        retryable = wasRetryable;
    }

    public StreamException(int aCode, String aProblem)
    {
        super(aProblem);
        code = aCode;
    }
}
