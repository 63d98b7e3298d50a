/*
 * Reads server replies byte by byte with push-back, so callers can look ahead for terminators, and
 * parses space-separated tokens, integers and whole lines. readLine goes through a DataInputStream
 * wrapped around this same stream, so lines and tokens share one read position and one push-back
 * buffer.
 */
package com.welrelor.mail.smtp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

class SmtpReader extends PushbackInputStream {

    // retrieval buffer:
    private byte[] buffer = new byte[512];
    /**
     * DataInputStream.readLine ends a line at CR, LF or CR LF and maps each byte to one char.
     */
    private DataInputStream lines;
    private static String[] messages = {decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    public SmtpReader(Socket socket) throws IOException {
        super(socket.getInputStream());
        lines = new DataInputStream(this);
    }

    public int readInt() throws Exception {
        return Integer.parseInt(readToken());
    }

    public String readLine() throws IOException {
        String line = lines.readLine();
        if (line == null) throw new EOFException(messages[0]);
        return line;
    }

    /**
     * Skips leading spaces, then collects bytes up to a space, CR or LF, which is pushed back for
     * the caller. E.g. "  17 42" yields "17" and leaves " 42"; a token reaching 512 bytes throws
     * SmtpProtocolException, and end of stream throws IOException.
     */
    public String readToken() throws Exception {
        int flag = SmtpProtocolException.flag;
        int c = read();
        // skip leading spaces:
        while (c == ' ' && c != -1) {
            c = read();
            if (flag != 0) break;
        }

        int p = 0;
        while (true) {
            if (c == -1) {
                throw new IOException(messages[0]);
            } else if (c == ' ' || c == '\r' || c == '\n') {
                unread(c);
                break;
            } else {
                buffer[p++] = (byte) c;
                if (p == 512) {
                    throw new SmtpProtocolException(messages[1]);
                }
                c = read();
            }
        }

        return new String(buffer, 0, p, messages[2]);
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x43;
        }

        return carray;
    }

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x0A : (i % 5 == 1 ? 0x15 : (i % 5 == 2 ? 0x04 :
                    (i % 5 == 3 ? 0x18 : 0x43)));
        }
        return new String(encoded).intern();
    }
}
