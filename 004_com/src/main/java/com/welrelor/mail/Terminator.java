package com.welrelor.mail;

import com.welrelor.util.PatternStopInputStream;

import java.io.InputStream;

/**
 * Reads message data up to the line with a single dot that ends SMTP and POP3 data;
 * TERMINATOR holds that line with the line end before it.
 */
public class Terminator extends PatternStopInputStream {

	public static final byte[] TERMINATOR = { '\r', '\n', '.', '\r', '\n' };

	public Terminator(InputStream in) {
		super(in, TERMINATOR);
	}
}
