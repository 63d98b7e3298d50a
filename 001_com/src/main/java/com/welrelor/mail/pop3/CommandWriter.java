/*
 * Writes POP3 command text to a socket as US-ASCII bytes. writeLine and writeIntLine end the text
 * with CR LF and flush, while writeAscii and writeInt write bare text so a command can be built
 * from parts.
 */
package com.welrelor.mail.pop3;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

public class CommandWriter extends FilterOutputStream {
    private static final byte[] CRLF_BYTES = { (byte)'\r', (byte)'\n' };

    public void writeIntLine(int i) throws IOException {
        writeLine(Integer.toString(i));
    }

    public void writeInt(int i) throws IOException {
        writeAscii(Integer.toString(i));
    }

    public void writeLine(String str) throws IOException {
        writeAscii(str);
        write(CRLF_BYTES);
        flush();
    }

    public void writeAscii(String str) throws IOException {
        // Characters outside ASCII come out as '?', because String.getBytes replaces characters
        // the charset cannot map.
        write(str.getBytes("US-ASCII"));
    }

    CommandWriter(Socket socket) throws IOException {
        super(socket.getOutputStream());
    }
}
