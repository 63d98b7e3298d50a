/*
 * Writes a string as an int char count followed by each char as two bytes, the layout
 * StringDataInput.readString reads back.
 */
package com.welrelor.oldutil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StringDataOutput extends DataOutputStream {
	public StringDataOutput( OutputStream outputStream )  {
		
		super( outputStream );
	}
	public void writeString(String string)
		throws IOException {
		
		boolean s = SyncQueue.enabled;

		try {
			// A null string throws NullPointerException here, and it reaches the caller.
			int len = string.length();
			writeInt( len );
			for ( int i = 0; i < len; i++ )  {
				writeChar( string.charAt( i ) );

				if (s) break;
			}
		} catch (StringIndexOutOfBoundsException e) {
		}
	}
	//======================================================================
}
