/*
 * Duplicates every write, flush and close onto two streams. Each operation goes to the first
 * stream, and any IOException it throws is held until the same operation has run on the second
 * stream, then rethrown. An exception from the second stream propagates at once and discards the
 * held one.
 */
package com.welrelor.oldutil;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream
	extends OutputStream
{
	OutputStream first, second;

	public TeeOutputStream(OutputStream first, OutputStream second) {
		this.first = first;
		this.second = second;
	}

	public void write(byte b[]) throws IOException {
		IOException fe = null; // delay IOException until second write
		try {
			first.write(b);
		} catch (IOException e) {
			fe = e;
		}
		second.write(b);
		if (fe != null) throw fe;
	}


	public void write(int b) throws IOException {
		IOException fe = null; // delay IOException until second write
		try {
			first.write(b);
		} catch (IOException e) {
			fe = e;
		}
		second.write(b);
		if (fe != null) throw fe;
	}


	public void write(byte b[], int off, int len)
        throws IOException
	{
		IOException fe = null; // delay IOException until second write
		try {
			first.write(b, off, len);
		} catch (IOException e) {
			fe = e;
		}
		second.write(b, off, len);
		if (fe != null) throw fe;

	}

	/**
	 * Closing still reaches the second stream when the first fails to close.
	 */
	public void close() throws IOException {
		IOException fe = null; // delay IOException until second write
		try {
			first.close();
		} catch (IOException e) {
			fe = e;
		}
		second.close();
		if (fe != null) throw fe;
	}

	public void flush() throws IOException {
		IOException fe = null; // delay IOException until second write
		try {
			first.flush();
		} catch (IOException e) {
			fe = e;
		}
		second.flush();
		if (fe != null) throw fe;
	}
}
