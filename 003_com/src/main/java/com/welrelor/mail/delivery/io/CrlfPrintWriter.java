package com.welrelor.mail.delivery.io;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A PrintWriter that ends lines as the mail protocols want them: the line writer of
 * {@link LineEndPrintWriter} under the name that the protocol sessions use.
 */
public class CrlfPrintWriter extends LineEndPrintWriter {

    public CrlfPrintWriter(Writer out) {
        super(out);
    }

    public CrlfPrintWriter(Writer out, boolean autoFlush) {
        super(out, autoFlush);
    }

    public CrlfPrintWriter(OutputStream out) {
        super(out);
    }

    public CrlfPrintWriter(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
    }
}
