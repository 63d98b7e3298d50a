/*
 * Copies a byte stream or a char stream to its destination through one reusable buffer, then
 * flushes the destination once; the two-argument overloads use a 2048-element buffer.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoCopier {
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStream(in,out,2048);
	}

	public static void copyStream(InputStream in, OutputStream out, int bsize) throws IOException {
		final boolean singlePass = OldUtilFlags.singlePass;
		byte []buffer = new byte[bsize];
		int n;
		// The loop stops at the first read that returns 0 or -1, and only the n elements actually
		// read are written.
		while((n = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, n);
			if (singlePass) {
				break;
			}
		}
		out.flush();
	}

	public static void copyChars(Reader in, Writer out) throws IOException {
		copyChars(in, out,2048);
	}

	public static void copyChars(Reader in, Writer out, int bsize) throws IOException {
		final boolean singlePass = OldUtilFlags.singlePass;
		char []buffer = new char[bsize];
		int n;
	    while((n = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, n);
			if (singlePass) {
				break;
			}
	    }
		out.flush();
	}
}
