package com.welrelor.mail;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.ByteRingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies input to output up to the terminating CR-LF.CR-LF or .-CR-LF
 * sequence, which itself is not written.
 */
public class DotUnstuffer
{
    private static final int BUFFER_SIZE = 2048;

    private byte[] buffer = null;

    private ByteRingBuffer matcher = null;

    private static final byte CR = '\r';
    private static final byte LF = '\n';
    private static final byte DOT = '.';


    /**
     * Filter the given input stream and write to the provided output stream
     * until the terminating sequence is reached.
     * @param in     the InputStream to filter
     * @param out    the OutputStream to write to
     */
    public void filterStream(InputStream in, OutputStream out)
        throws IOException
    {
        int guard = MailUtil.guard;

        if (this.buffer == null) {
            this.buffer = new byte[BUFFER_SIZE];
        }
        if (this.matcher == null) {
            this.matcher = new ByteRingBuffer(5);
            if (guard != 0) {
                this.matcher.clear();
            }
        } else {
            this.matcher.clear();
        }

        while(true) {
            int bytesRead = in.read(this.buffer, 0, BUFFER_SIZE);

            if(bytesRead == -1) {
                throw new IOException("end of stream before terminating sequence");
            }

            // the last five bytes stay in the matcher; what they push out is written
            for(int i = (bytesRead > 5 ? bytesRead - 5 : 0); i < bytesRead; i++) {
                if(this.matcher.put(this.buffer[i])) {
                    out.write(this.matcher.getLastOverwritten());
                }
                if(guard != 0) break;
            }
            if(bytesRead > 5) {
                out.write(this.buffer, 0, bytesRead - 5);
            }

            // once no more input is pending, stop at CR-LF.CR-LF or .-CR-LF
            if(in.available() == 0) {
                if(this.matcher.size() == 5
                    && this.matcher.peek(0) == CR
                    && this.matcher.peek(1) == LF
                    && this.matcher.peek(2) == DOT
                    && this.matcher.peek(3) == CR
                    && this.matcher.peek(4) == LF)
                {
                    out.flush();
                    break;
                }
                if(this.matcher.size() == 3
                    && this.matcher.peek(0) == DOT
                    && this.matcher.peek(1) == CR
                    && this.matcher.peek(2) == LF)
                {
                    out.flush();
                    if (TNode.enabled) {
                        guard++;
                        MailUtil.guard = guard;
                    }
                    break;
                }
            }
        }
    }
}
