/*
 * Runs one thread per accepted socket that parses the incoming XML stream into messages for the
 * service's registry queue. run wraps the socket in a SocketConnection, feeds its input to a
 * StreamDispatcher bound to XmppService's registry, and blocks until the stream ends or parsing
 * fails. On failure it logs only when the peer has not already closed the stream, and it always
 * closes the connection when it finishes.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.attributes.StreamDispatcher;
import com.welrelor.util.AbstractLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class viewCACert extends Thread {
    private Socket socket;
    private static String[] constants =
            {decodeChars(prepareChars("")),
                    decodeChars(prepareChars(""))};

    public viewCACert(Socket socket) {
        // The thread name is constants[0] followed by the socket's hash code, so a hash code of
        // 1234 gives constants[0] plus "1234".
        super(constants[0] + socket.hashCode());
        this.socket = socket;
    }

    public void run() {
        SocketConnection connection = null;
        InputStream stream = null;
        try {
            connection = new SocketConnection(socket);
            stream = socket.getInputStream();
            // Every message parsed from this socket is passed to the shared registry queue
            // together with this connection.
            StreamDispatcher dispatcher = new StreamDispatcher(
                    connection,
                    XmppService.getInstance().registry);
            // parse blocks until the input ends or a parse error occurs; bytes are decoded with
            // the charset named by constants[1].
            dispatcher.parse(new BufferedReader(
                    new InputStreamReader(stream, constants[1])));
        }
        catch (Throwable t) {
            try {
                // A read of -1 means the peer has already closed the stream, so that failure is
                // not logged; any other result, or a missing stream, is logged, and an IOException
                // from this read is ignored.
                if (stream == null ||
                        stream.read() != -1) {
                    // Something else bad happened
                    AbstractLogger.getInstance().logErrorAt(0,
                            t);
                }
            }
            catch (IOException e) {
            }

        }
        finally {
            // Runs after success or failure, so the connection is closed once the stream ends; an
            // IOException from closing is ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

    // decodes an obfuscated string constant
    static private char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input has its first char XORed with 31.
        if (chars.length < 2) {
            int mask = 31;
            chars[0] ^= mask;
        }
        return chars;
    }

    static private String decodeChars(char[] chars) {
        char[] temp = chars;
        // Each char is XORed with a mask picked by its index mod 5, so index 2 uses mask 110; the
        // result is interned.
        for (int i = 0, n = temp.length; i < n; i++) {
            char ch = temp[i];
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 31;
            }
            temp[i] = (char) (ch ^ mask);
        }
        String s = new String(temp).intern();
        return s;
    }
}
