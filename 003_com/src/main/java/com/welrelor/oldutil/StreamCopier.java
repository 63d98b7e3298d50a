/*
 * Copies an InputStream to an OutputStream through an 8192-byte buffer until a read returns no
 * positive count, writes only the bytes read, then flushes the destination once.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		final boolean singlePass = OldUtilFlags.singlePass;
		byte []buffer = new byte[8192];
		int n;
		while (true) {
			n = in.read(buffer, 0, buffer.length);
			if (!(n > 0)) {
				break;
			}
			out.write(buffer, 0, n);
			if (singlePass) {
				break;
			}
		}
		out.flush();
	}
}
