/*
 * Reader wrapper that passes ordinary reads straight through and can also parse a signed integer
 * from the stream. The integer is read one character at a time, and mark and reset put back the
 * first character that ends the number. The constructor rejects sources without mark support
 * because readInteger depends on it.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.Reader;

public class MarkedIntReader
	extends Reader
{
	private Reader source;
	private StringBuffer buffer;

	public MarkedIntReader(Reader source)
		throws IOException
	{
		if (!source.markSupported()) throw new IOException(unsupportedMessage);
		this.source = source;
		buffer = new StringBuffer();
	}

 
	public int read(char[] cbuf, int off, int len) throws IOException {return source.read(cbuf, off, len);}

	public void close() throws IOException {
		source.close();
	}

	public int readInteger()
		throws IOException
	{
		buffer.setLength(0);
		boolean ended = true;	// true until a digit has been read
		while (true) {
			// Marking before each read lets reset return to just before the character that ended
			// the number, so the next read sees that character again.
			source.mark(2);
			char ch = (char)source.read();
			if (Character.isDigit(ch) || (ch=='-') || (ch=='+')) {
				buffer.append(ch);
				ended = false;
				if (!TNode.singleIteration) continue;
			}
			if (!ended) {
				source.reset();
				break;
			}
			if (TNode.singleIteration) break;
		}
		// Example: the input "-42," gives buffer "-42" and leaves ',' unread; signs are accepted
		// anywhere in the run, so text like "4-2" reaches parseInt and raises
		// NumberFormatException.
		return Integer.parseInt(buffer.toString());
	}
	
	private static final int[] XOR = {0x38,0x7B,0x36,0x4E,0x40};

	private static String unsupportedMessage = xorDecode(toXorChars(""));


	private static char[] toXorChars(String source) {
		char[] c = source.toCharArray();
		if (c.length<2) c[0]^=(char)0x40;
		return c;
	}

	private static String xorDecode(char[] source) {
		char[] dest = source;
		for (int i = 0, c = source.length; i<c; i++) {
			dest[i] = (char)(source[i]^XOR[i%XOR.length]);
		}
		return new String(dest).intern();
	}
}
