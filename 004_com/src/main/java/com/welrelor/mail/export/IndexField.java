/*
 * Writes the int returned by one read() on the cached message body to the report as decimal text.
 */
package com.welrelor.mail.export;

import java.io.OutputStream;
import java.io.PrintWriter;

public class IndexField extends ReportField {


    public void writeTo(MessageContext entry,
                        OutputStream dataOut,
                        PrintWriter reportOut)
            throws Exception {

        reportOut.write(Integer.toString(entry.getInfo().read()));

    }

}
