/*
 * Doubles any '.' that starts a line before the data reaches CrlfOutputStream. The extra dot goes
 * straight to the wrapped stream, while the original data passes through the parent's write.
 */
package com.welrelor.mail.smtp;

import com.welrelor.util.CrlfOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class DotStuffingOutputStream extends CrlfOutputStream
{
    public DotStuffingOutputStream( OutputStream out )
    {
        super(out);
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        // A lastByte of -1 counts as a line start, so a dot as the very first byte is doubled.
        // Example: 'a\n.b' is passed on as 'a\n' and then '.b', with an extra '.' written between
        // them.
        int previous = lastByte;

        if (previous == -1) {
            previous = '\n';
        }

        int begin = offset;
        final int end = offset + count;

        for (int i = begin; i < end; ++i) {
            // A preceding CR also counts as a line start, so the dot in 'a\r.b' is doubled as
            // well.
            if ((previous == '\n' || previous == '\r') && buffer[i] == '.') {
                super.write(buffer, begin, i - begin);
                out.write('.');
                begin = i;
            }

            previous = buffer[i];
        }

        if (end - begin > 0) {
            super.write(buffer, begin, end - begin);
        }
    }

    public void write(int b) throws IOException{
        if ((lastByte == '\n' || lastByte == '\r' || lastByte == -1) && b == '.') {
            out.write('.');
        }

        super.write(b);
    }


}
