/*
 * Writes the context's getMessageId string, which is fetched once per context by UID; a missing
 * value throws WriterException.
 */
package com.welrelor.mail.format;

import java.io.OutputStream;
import java.io.PrintWriter;

public class HeaderWriter2 extends Token
{
	public HeaderWriter2()
	{
	}

	@Override
	public void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception
	{
		aWriter.write(aContext.getMessageId());
	}
}
