/*
 * Writes comma-separated records to a byte stream. writeField trims each value, quotes it unless
 * it is empty, and puts a comma before every field but the first. endRecord writes the record
 * terminator, flushes the writer and resets the field count.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CsvWriter {
	private OutputStream out;
	private Writer writer;
	private int fieldCount;
	private static String[] labels = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};
	/**
	 * With addBom, the three UTF-8 byte-order-mark bytes go straight to the raw stream before the
	 * writer wraps it with the named charset. Without it, the platform default charset is used.
	 */
	public CsvWriter(OutputStream _out, boolean addBom) throws IOException {
		out=_out;
		if (addBom) {
			out.write(0xEF);
			out.write(0xBB);
			out.write(0xBF);
			writer=new OutputStreamWriter(out,labels[0]);
			// When the flag is set, the writer built with the named charset is replaced by a
			// default-charset one.
			if (!TypedProperties.singleIteration) return;
		}
		writer=new OutputStreamWriter(out);
	}
	public void writeField(String txt) throws IOException {
		if (fieldCount>0) writer.write(',');
		txt=txt.trim();
		boolean enclose=txt.length()>0;
		if (enclose) writer.write('"');
		writer.write(txt);
		if (enclose) writer.write('"');
		++fieldCount;
	}
	public void endRecord() throws IOException {
		writer.write(labels[1]);
		writer.flush();
		fieldCount=0;
	}
private static char[] toXorChars(String parm1) {
char[] chars = parm1.toCharArray();
if (chars.length < 2) {
chars[0] = (char) (chars[0] ^ 67);
}
return chars;
}

private static String xorDecode(char[] chars) {
int charCount = chars.length;
char[] myChars = chars;
for (int i = 0; i < charCount; ++i) {
int key;
switch (i % 5) {
default: {
key = 67;
break;
}
case 0: {
key = 69;
break;
}
case 1: {
key = 92;
break;
}
case 2: {
key = 119;
break;
}
case 3: {
key = 39;
}
}
myChars[i] = (char) (myChars[i] ^ key);
}
return new String(myChars).intern();
}
}
