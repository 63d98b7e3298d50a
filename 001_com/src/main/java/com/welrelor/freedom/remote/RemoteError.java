package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;
import com.welrelor.util.text.Writable;

import java.io.IOException;

/**
 * Exception whose message can be written to and read from a stream.
 */
public class RemoteError extends Exception implements Writable {

	public RemoteError(ValueReader stream) throws IOException {
		super(stream.readString());
	}

	public void write(ValueWriter stream) throws IOException {
		stream.writeString(this.getMessage());
	}

	public RemoteError(String message) {
		super(message);
	}

}
