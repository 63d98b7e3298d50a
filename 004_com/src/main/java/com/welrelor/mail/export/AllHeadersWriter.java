/*
 * Writes every header line of a MIME part into one length-prefixed text block through the
 * inherited writeText. A separator follows each header line, and one more follows the last. When
 * the data stream is a TeeOutputStream, it is disabled for the write and re-enabled in a finally
 * block, so an exception cannot leave it disabled.
 */
package com.welrelor.mail.export;

import com.welrelor.util.TeeOutputStream;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.mail.internet.MimePart;

public class AllHeadersWriter extends PartWriter {

    public void writePart(MimePart part, OutputStream dataOut, PrintWriter reportOut) throws Exception {

        StringBuffer s = new StringBuffer();

        Enumeration lines = part.getAllHeaderLines();

        while (lines.hasMoreElements()) {
            s.append(lines.nextElement());
            s.append(lineEnd);
            if (ReportField.skipFlag) break;
        }

        // The trailing separator is added even when the part has no header lines, so the block is
        // never empty.
        s.append(lineEnd);

        String text = s.toString();
        // Checked once and reused by the finally block, so the stream is re-enabled only if it was
        // disabled here.
        boolean tee = dataOut instanceof TeeOutputStream;

        if (tee) {
            ((TeeOutputStream) dataOut).setEnabled(false);
        }

        try {
            writeText(
                    reportOut,
                    dataOut,
                    text);
        }
        finally {
            if (tee) {
                ((TeeOutputStream) dataOut).setEnabled(true);
            }
        }

    }

    /**
     * Separator appended after each header line and at the end of the block.
     */
    private static String lineEnd;

    static {
        lineEnd = scrambleStrings0();
    }

    private static String scrambleStrings0() {
        return unscramble(scramble(""));
    }

    private static char[] scramble(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 50;
        }
        return cs;
    }

    private static String unscramble(char[] cs) {
        for (int i = 0, n = cs.length; i < n; i++) {
            cs[i] ^= (char) ((i % 5 == 0) ? 7 : ((i % 5 == 1) ? 61 : ((i % 5 == 2) ? 33 : ((i % 5 == 3) ? 108 : 50))));
        }
        return new String(cs).intern();
    }

}
