/*
 * Copies an input stream to an output stream through an 8 KB buffer until read returns zero or
 * less, then flushes the output; neither stream is closed, and when the flag is set only one chunk
 * is copied.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
	public static void copy(InputStream in, OutputStream out)
		throws IOException {
		boolean singleIteration = TNode.singleIteration;
		byte[] buffer=new byte[8*1024];
		int chunkSize;
		while ((chunkSize = in.read(buffer,0,buffer.length))>0) {
			out.write(buffer,0,chunkSize);
			if (singleIteration) break;
		}
		out.flush();
	}
}
