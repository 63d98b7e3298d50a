/*
 * IOException thrown by LimitedInputStream when a stream passes its byte limit.
 */
package com.welrelor.mail.encoding;

import java.io.IOException;

public class MessageSizeException extends IOException
{
    public MessageSizeException()
    {
        super("Message size exceeds fixed maximum message size.");
    }
}
