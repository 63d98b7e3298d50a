/*
 * Writes raw bytes of the stored message rather than one decoded part. From the part's raw
 * FileSegment it goes up two parents, reports "{n}" after the offset and limit, and copies the
 * segment from its start. A TeeOutputStream target is disabled for the copy and re-enabled in a
 * finally block.
 */
package com.welrelor.mail.export;

import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TeeOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.internet.MimePart;

public class RawBodyWriter extends PartWriter {

    public void writePart(MimePart part,
                          OutputStream dataOut,
                          PrintWriter reportOut)
            throws Exception {

        // Two getParent calls step up from the part's segment to an enclosing one, so the output
        // covers more than the part's own body.
        FileSegment segment=((FileSegment) MailUtils.getRawStream(part)).getParent().getParent();

        int length=(int) (segment.getLength());
        
        int limitedLength = limitLength(length);

        reportOut.write('{');
        
        reportOut.write(Integer.toString(limitedLength));
        
        reportOut.println('}');

        // Reads the enclosing segment from position 0 for its full length; the offset and limit
        // are applied by the wrapper, not here.
        InputStream in = segment.newStream(
                0L,
                length
        );
        boolean shouldReEnable=false;
        // The assignment records whether the stream was disabled, so the finally block re-enables
        // only in that case.
        if (shouldReEnable=(dataOut instanceof TeeOutputStream)) {
            ((TeeOutputStream)dataOut).setEnabled(false);
        }
        
        try {
            StreamCopier.copyStream(
                in,
                wrapLimited(dataOut,limitedLength)
            );
        }
        finally {
            if (shouldReEnable) ((TeeOutputStream)dataOut).setEnabled(true);
        }
        
            if (ReportField.skipFlag) AbstractLogger.level++;
    
    }

}
