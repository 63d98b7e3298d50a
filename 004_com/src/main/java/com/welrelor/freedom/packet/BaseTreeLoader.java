package com.welrelor.freedom.packet;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.nio.CharBuffer;

/**
 * Base of the tree loaders fed by a non-blocking server: the characters read
 * from a channel are handed over in pieces, and a parser thread of its own
 * reads them as one stream.
 */
public class BaseTreeLoader extends BaseTreeHandler {

	private PipedWriter pipe;

	public synchronized void handle(CharBuffer chars) throws IOException {
		if (pipe == null) {
			final PipedReader reader = new PipedReader(8192);
			pipe = new PipedWriter(reader);
			Thread parser = new Thread() {
				public void run() {
					try {
						parse(reader);
					} catch (Exception e) {
						try {
							reader.close();
						} catch (IOException ignored) {
						}
					}
				}
			};
			parser.setDaemon(true);
			parser.start();
		}
		pipe.write(chars.toString());
		pipe.flush();
	}
}
