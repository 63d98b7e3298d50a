/*
 * Writes a date in IMAP INTERNALDATE format, wrapped in double quotes, with the milliseconds taken
 * from the entry's size field.
 */
package com.welrelor.mail.export;

import com.sun.mail.imap.protocol.INTERNALDATE;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class InternalDateField extends ReportField {


    public void writeTo(MessageContext messageContext,
                        OutputStream dataOut,
                        PrintWriter reportOut) throws Exception {

        // Opens the body first so that a missing message throws ExportException before anything is
        // written.
        messageContext.getInfo();

        reportOut.write('"');

        reportOut.write(
                INTERNALDATE.format(
                        new Date(
                                messageContext.getRef().size
                        )
                )
        );

        reportOut.write('"');
    }
}
