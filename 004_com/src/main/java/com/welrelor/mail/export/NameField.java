/*
 * Writes the text that MessageContext.getSubject fetches by uid to the report; it throws
 * ExportException when the store returns none.
 */
package com.welrelor.mail.export;

import java.io.OutputStream;
import java.io.PrintWriter;

public class NameField extends ReportField {


    public void writeTo(MessageContext entry,
                        OutputStream dataOut,
                        PrintWriter reportOut)
            throws Exception {

        reportOut.write(entry.getSubject());

    }


}
