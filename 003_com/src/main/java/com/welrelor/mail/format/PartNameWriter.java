/*
 * Writes the content type held in the message summary; the context loads the summary once and
 * throws WriterException when the store has none.
 */
package com.welrelor.mail.format;

import com.welrelor.mail.imap.MessagePart;

import java.io.OutputStream;
import java.io.PrintWriter;

public class PartNameWriter extends Token
{
    public PartNameWriter()
    {
    }

    @Override
    public void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception
    {
    	MessagePart p = aContext.getSummary();
        aWriter.write(p.getContentType());
    }
}
