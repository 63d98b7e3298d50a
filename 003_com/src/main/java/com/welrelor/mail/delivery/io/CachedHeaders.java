/*
 * InternetHeaders that can write its header block to a stream or a byte array, and can check that
 * three fixed headers are all present. The InputStream constructor lets InternetHeaders parse
 * headers from the stream up to the blank line that ends them.
 */
package com.welrelor.mail.delivery.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class CachedHeaders extends InternetHeaders implements Serializable, Cloneable {

	private static String[] headerNames = new String[] {
		decodeChars(xorChars("")), decodeChars(xorChars("")),
		decodeChars(xorChars("") )};

	public CachedHeaders() throws MessagingException {
	}

	public CachedHeaders( InputStream in ) throws MessagingException {
		super(in);
	}

	public void writeHeaders( OutputStream os ) throws IOException {
		boolean stop = SpoolFlags.stopAfterFirst;
		// Each line is followed by CRLF, and one more CRLF after the loop ends the block. With
		// SpoolFlags.stopAfterFirst set, only the first line is written. getBytes uses the
		// platform default charset.
		for (Enumeration e = super.getAllHeaderLines(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			os.write(s.getBytes());
			os.write('\r');
			os.write('\n');
			if (stop) {
				break;
			}
		}
		os.write('\r');
		os.write('\n');
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeHeaders(bos);
		return bos.toByteArray();
	}

	public boolean hasHeader( String name ) {
		String[] xs = super.getHeader(name);
		// getHeader returns null for an absent header, so a null result and an empty result both
		// count as missing.
		return xs != null && xs.length != 0;
	}

	public boolean hasRequiredHeaders() {
		return hasHeader(headerNames[0]) && hasHeader(headerNames[2]) && hasHeader(headerNames[1]);
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x0a);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x16 : i % 5 == 1 ? 0x10
				: i % 5 == 2 ? 0x51 : i % 5 == 3 ? 0xf : 0x0a));
		}
		return new String(ca).intern();
	}

}
