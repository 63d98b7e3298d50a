package com.welrelor.freedom.account;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a spooled message file, buffered, for the mail parser. The caller closes it.
 */
public class MessageFileReader extends BufferedInputStream {

	public MessageFileReader(String path) throws IOException {
		super(new FileInputStream(path), 8192);
	}

	public void dispose() throws IOException {
		close();
	}
}
