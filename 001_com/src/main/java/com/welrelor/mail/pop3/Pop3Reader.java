package com.welrelor.mail.pop3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * A PushbackInputStream that is used by Pop3Client
 * for the sole reason of pushing data back into the
 * stream and for reading lines of text.
 * Pushing data back is necessary in highly
 * specific situations, e.g. when reading a list
 * of commands and check for its end (a single line with
 * one dot). In this example, we read the first character
 * and only if it's not a dot it's pushed back.
 */
class Pop3Reader extends PushbackInputStream {
    private byte[] lineBuffer;
    private DataInputStream lineReader;

    /**
     * Skips leading spaces, then returns bytes up to a space, CR or LF. The delimiter is pushed
     * back, so the line end is left for skipResponse. A token holds at most 511 bytes; the 512th
     * throws.
     */
    public String readToken() throws Exception {
        // anyway to optimize this? Now it's doing char-by-char read...
        int b = read();

        // skip whitespace
        while (b == ' ' && b != -1) {
            b = read();
        }

        int pos = 0;

        do {
            if (b == -1) {
                // POP3 server hung up?
                throw new IOException( "Connection aborted" );
            } else if (b == ' ' ||
                       b == '\r' ||
                       b == '\n') {
                break;
            }

            lineBuffer[pos++] = (byte)b;

            if (pos == 512) {
                throw new Pop3Exception( "Response line too long" );
            }

            b = read();
        } while(true);

        unread(b);

        return new String(lineBuffer, 0, pos, "US-ASCII");
    }

    public String readLine() throws IOException {
        return lineReader.readLine();
    }

    /**
     * Throws NumberFormatException when the token isn't a decimal int.
     */
    public int readNumber() throws Exception {
        return Integer.parseInt(readToken());
    }

    public Pop3Reader(Socket socket) throws IOException {
        super(socket.getInputStream());
        lineBuffer = new byte[512];
        // DataInputStream.readLine ends a line at CR, LF or CRLF. Because this stream is a
        // PushbackInputStream, the byte readLine peeks after a lone CR is pushed back here.
        lineReader = new DataInputStream(this);
    }
}
