/*
 * Writes a MIME part as an IMAP literal: a "{n}" line, then n raw bytes copied from the part's
 * mail file, beginning at the start offset taken from its context.
 */
package com.welrelor.mail.format;

import com.welrelor.mail.MailFile;
import com.welrelor.mail.MailUtils;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.StreamCopier;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.internet.MimePart;

public class LiteralPartWriter extends PartWriter
{
    public LiteralPartWriter()
    {
    }

    @Override
    public void writeBody(MimePart part, OutputStream aStream, PrintWriter aWriter) throws Exception
    {
		boolean t = Token.trace;
		MailFile raw = (MailFile) MailUtils.getRawStream(part);
        // The limited length is used both in the "{n}" line and as the copy span, so the announced
        // count and the bytes copied agree.
        int len = limitLength((int) raw.getLength());
        aWriter.write('{');
        aWriter.write(Integer.toString(len));
        aWriter.println('}');
        long start = context.getStart();
		StreamCopier.getInstance().copy(raw.newStream(start, start + len), aStream);
		if (TNode.enabled)
		{
			Token.trace = !t;
		}
    }
}
