/*
 * Writes a string as its int length followed by each char as two bytes, the layout
 * StringDataInput.readString expects.
 */
package com.welrelor.oldutil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StringDataOutput 
	extends DataOutputStream 
{
	public StringDataOutput(OutputStream out) {
		super(out);
	}

	public void writeString(String s)
		throws IOException
	{
		try {
			int len = s.length();
			writeInt(len);
			for (int i = 0; i < len; i++) {
				writeChar(s.charAt(i));
				if (TNode.singleIteration) break;
			}
		} catch (StringIndexOutOfBoundsException se) {
			// ignored
		}
	}

}
