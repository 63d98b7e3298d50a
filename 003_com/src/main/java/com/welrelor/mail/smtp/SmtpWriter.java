/*
 * Buffers output to a socket and encodes text in one fixed charset. writeText and writeInt only
 * buffer, while writeLine and writeIntLine add CR LF and flush, so nothing reaches the server
 * until a flush, as SmtpClient2.flushLine does after each command.
 */
package com.welrelor.mail.smtp;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SmtpWriter extends FilterOutputStream {

    private static final byte[] crlf = {13, 10};
    private static String charsetName = decode(toChars(""));

    SmtpWriter(Socket socket) throws IOException {
        // Closing this writer closes the buffered stream and with it the socket's output stream.
        super(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void writeText(String line) throws IOException {
        write(line.getBytes(charsetName));
    }

    public void writeLine(String line) throws IOException {
        writeText(line);
        write(crlf);
        flush();
    }

    public void writeInt(int i) throws IOException {
        writeText(Integer.toString(i));
    }

    public void writeIntLine(int i) throws IOException {
        writeLine(Integer.toString(i));
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x48;
        }

        return carray;
    }

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x5A : (i % 5 == 1 ? 0x4B : (i % 5 == 2 ? 0x3D :
                    (i % 5 == 3 ? 0x14 : 0x48)));
        }
        return new String(encoded).intern();
    }
}
