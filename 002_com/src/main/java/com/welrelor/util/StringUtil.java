package com.welrelor.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Reads the reader to its end and returns what it read. The reader is closed.
	 */
	public static String readFromReader(Reader in) throws IOException {
		try {
			StringWriter out = new StringWriter();
			StreamTransfer.getThreadLocal().transfer(in, out);
			return out.toString();
		} finally {
			in.close();
		}
	}
}
