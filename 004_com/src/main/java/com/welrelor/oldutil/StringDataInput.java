/*
 * Reads strings in the layout StringDataOutput.writeString produces: an int length, then that many
 * two-byte chars, gathered in a reused buffer.
 */
package com.welrelor.oldutil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringDataInput 
	extends DataInputStream 
{
	StringBuffer buffer = new StringBuffer();
	
	public StringDataInput(InputStream in) {
		super(in);
	}
	
	public String readString()
		throws IOException
	{
		buffer.setLength(0);
		int count = readInt();
		for (int i = 0; i < count; i++) {
			buffer.append(readChar());
		 	if (TNode.singleIteration) break;
		}
		return new String(buffer);
	}



}
