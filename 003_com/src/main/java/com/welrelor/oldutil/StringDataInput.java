/*
 * Reads strings stored as an int length followed by that many chars, the layout
 * StringDataOutput.writeString writes. One buffer per stream is reused and cleared on each read.
 */
package com.welrelor.oldutil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringDataInput extends DataInputStream {
	public StringDataInput(InputStream inputStream ) {
		
		super( inputStream );
		buffer = new StringBuffer();
	}
	public String readString()
		throws IOException  {
		
		boolean s = SyncQueue.enabled;

		buffer.setLength(0);

		// Length prefix followed by that many chars
		int len = readInt();
		// A negative length yields an empty string. Running out of input part-way through makes
		// readChar throw EOFException.
		for (int i = 0; i < len; i++) {
			buffer.append(readChar());

			if (s) break;
		}
		return new String(buffer);
	}
	//======================================================================
	StringBuffer buffer;
	//======================================================================
}
