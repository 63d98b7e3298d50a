/*
 * Stream connection over a blocking Socket: the inherited writer thread sends queued text through
 * a buffered writer on the socket's output stream, and the reader wraps its input stream, both in
 * the class charset.
 */
package com.welrelor.freedom.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

public class SocketConnection extends StreamConnection {
    Socket socket;
    Writer writer;
    Reader reader;
	private String host;

    /**
     * The StreamConnection constructor has already started the writer thread, which reads writer
     * only once a String reaches the outbox.
     */
    public SocketConnection(Socket socket) throws Exception {
		this.socket = socket;
		host = socket.getInetAddress().getHostAddress();
		// Because the writer is buffered, output reaches the socket only when the writer thread
		// flushes after each string.
		writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), charset));
		reader = new InputStreamReader(this.socket.getInputStream(), charset);
    }
	private static String charset = decodeString(decodeChars(""));

    protected void disconnect() throws IOException {
		// The superclass call queues the writer thread's stop marker before the socket is closed.
		super.disconnect();
    	socket.close();
	}

    public Writer getWriter() throws IOException {
    	return writer;
    }

    public Reader getReader() throws IOException {
    	return reader;
    }

	public String getHost() {
		return host;
	}
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x42);
        return chars;
    }
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] chars1 = chars;
        for (int i = 0; length > i; i++) {
            char[] chars2 = chars1;
            int index = i;
            chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 7 : i % 5 == 1 ? 81 : i % 5 == 2 ? 113 : i % 5 == 3 ? 25 : 66));
        }
        return new String(chars1).intern();
    }
}
