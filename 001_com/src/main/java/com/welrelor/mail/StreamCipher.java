package com.welrelor.mail;

import com.welrelor.util.StreamCopier;
import com.welrelor.util.XorInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a stored message body with the project's XorInputStream and its default key, so that
 * reading it back through an XorInputStream restores it.
 */
public class StreamCipher {

	private static final StreamCipher instance = new StreamCipher();

	public static StreamCipher getInstance() {
		return instance;
	}

	public void encrypt(InputStream data, OutputStream out) throws Exception {
		StreamCopier.getInstance().copy(new XorInputStream(data), out);
	}
}
