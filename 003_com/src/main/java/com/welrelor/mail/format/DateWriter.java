/*
 * Renders a message date as a double-quoted IMAP INTERNALDATE string, built as a Date from a value
 * in the context's MessageInfo.
 */
package com.welrelor.mail.format;

import com.sun.mail.imap.protocol.INTERNALDATE;
import com.welrelor.mail.imap.MessageInfo;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class DateWriter extends Token
{
	public DateWriter()
	{
	}

	@Override
	public void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception
	{
		// Called for its effect only: it throws WriterException when the store has no summary for
		// the message.
		aContext.getSummary();
		MessageInfo mi = aContext.getRef();
		aWriter.write("\"");
		aWriter.write(INTERNALDATE.format(new Date(mi.size)));
		aWriter.write("\"");
	}
}
