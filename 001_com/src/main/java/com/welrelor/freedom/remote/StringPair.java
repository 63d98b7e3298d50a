package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueWriter;
import com.welrelor.util.text.Writable;

import java.io.IOException;

/**
 * Object for passing two strings in a single method call.
 */
public class StringPair implements Writable {

	/** First string. */
	public String first;
	/** Second string. */
	public String second;

	/** Method for writing the binary content of the object to a stream. */
	public void write(ValueWriter stream) throws IOException {
		stream.writeString(first);
		stream.writeString(second);
	}

	/** Constructor which takes two strings. */
	public StringPair(String p1, String p2) {
		this.first = p1;
		this.second = p2;
	}

}
