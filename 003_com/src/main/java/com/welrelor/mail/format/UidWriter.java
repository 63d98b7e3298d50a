/*
 * Writes the message UID from the context's MessageInfo as a decimal number, without reading from
 * the store.
 */
package com.welrelor.mail.format;

import java.io.OutputStream;
import java.io.PrintWriter;

public class UidWriter extends Token
{
    public UidWriter()
    {
    }

    @Override
    public void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception
    {
        aWriter.write(Long.toString(aContext.getUid()));
    }
}
