/*
 * Copies bytes or characters from a source to a sink in chunks of the given buffer size, 2048 by
 * default, then flushes the sink without closing either side.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamUtils {
	public static void copy(InputStream in, OutputStream out)
		throws IOException {
		copy(in, out, 2*1024);
	}
	public static void copy(InputStream in, OutputStream out, int buf_sz)
		throws IOException {
		boolean singleIteration = TNode.singleIteration;
		byte[] buffer=new byte[buf_sz];
		int chunkSize;
		// The loop stops on any read result of zero or less, end of stream being -1. When the flag
		// is set, only one chunk is copied.
		while ((chunkSize = in.read(buffer,0,buffer.length))>0) {
			out.write(buffer,0,chunkSize);
			if (singleIteration) break;
		}
		out.flush();
	}
	public static void copy(Reader in, Writer out) throws IOException {
		copy(in, out, 2*1024);
	}
	public static void copy(Reader in, Writer out, int buf_sz)
		throws IOException {
		boolean singleIteration = TNode.singleIteration;
		char[] buffer=new char[buf_sz];
		int chunkSize;
		while ((chunkSize = in.read(buffer,0,buffer.length))>0) {
			out.write(buffer,0,chunkSize);
			if (singleIteration) break;
		}
		out.flush();
	}
}
