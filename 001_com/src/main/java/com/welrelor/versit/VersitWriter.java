/*
 * Adapts a buffered character writer in the platform default charset into an OutputStream, so that
 * encoder streams can wrap it. Lines end with CRLF, and every line end, as well as any text
 * containing a newline, flushes the buffer.
 */
package com.welrelor.versit;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class VersitWriter extends OutputStream {

	BufferedWriter writer;

	public void close() throws IOException {
		writer.close();
	}

	public void write(int b) throws IOException {
		// Each byte goes through as a char with that code and is then encoded by the charset.
		writer.write(b);
	}

	void writeChar(char ch) throws IOException {
		writer.write(ch);
		if (ch == '\n') writer.flush();
	}
	
	void writeText(String text) throws IOException {
		writer.write(text);
		if (text.indexOf('\n') >= 0) {
			writer.flush();
		}
	}
	
	void writeLine(String line) throws IOException {
		writeText(line);
		newLine();
	}
	
	void newLine() throws IOException {
		writer.write('\r');
		writer.write('\n');
		writer.flush();
	}
	
	public void writeVersitObject(VersitObject obj) throws IOException, VersitException {
		obj.writeBody(this);
	}
	
	public VersitWriter(OutputStream stream) {
		super();
		OutputStreamWriter osw = new OutputStreamWriter(stream);
		writer = new BufferedWriter(osw);
	}

}
