/*
 * Writes a part's body bytes from the FileSegment that MailUtils returns for it. The report gets
 * "{n}" with the length left after the spec's offset and limit, and the data stream gets the
 * matching bytes through the limiting wrapper.
 */
package com.welrelor.mail.export;

import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailUtils;
import com.welrelor.util.StreamCopier;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.internet.MimePart;

public class BodyWriter extends PartWriter {

    public void writePart(MimePart part,
                          OutputStream dataOut,
                          PrintWriter reportOut)
            throws Exception {

        FileSegment segment=(FileSegment) MailUtils.getRawStream(part);

        // The long length is narrowed to int. With length 1000, offset 200 and limit 500,
        // limitLength gives min(800, 500) = 500.
        int length=(int) (segment.getLength());
        
        int limitedLength = limitLength(length);

        reportOut.write('{');
        reportOut.write(Integer.toString(limitedLength));
        reportOut.println('}');

            StreamCopier.copyStream(
                segment,
                wrapLimited(dataOut,limitedLength)
            );

    }

}
