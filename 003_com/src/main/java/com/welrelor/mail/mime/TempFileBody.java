package com.welrelor.mail.mime;

import com.welrelor.util.AbstractLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a MIME part in a temporary file.
 */
public class TempFileBody {

	private File tempFile = null;

	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

	/**
	 * Creates a new temporary file and writes the body part to it.
	 */
	public TempFileBody(HeaderRefreshingBodyPart mailFile) throws Exception {
		mailFile.refreshHeaders();

		tempFile = File.createTempFile(strings[0], strings[1]);
		OutputStream out = new FileOutputStream(tempFile);

		mailFile.writeTo(out);

		out.close();
	}


	/**
	 * Creates a new temporary file and writes the multipart to it.
	 */
	public TempFileBody(HeaderRefreshingMultipart mailFile) throws Exception {
		mailFile.refreshHeaders();

		tempFile = File.createTempFile(strings[0], strings[1]);
		System.out.println( mailFile.getCount());
		OutputStream out = new FileOutputStream(tempFile);

		mailFile.writeTo(out);

		out.close();
	}


	/**
	 * Returns an InputStream from which the stored data may be read.
	 *
	 * @return InputStream
	 *              An InputStream over the temporary file.
	 */
	public InputStream openStream() throws Exception {
		return new BufferedInputStream( new FileInputStream(tempFile));
	}


	/**
	 * Deletes the temporary file that the data is stored in.
	 */
	public void deleteTempFile() throws Exception {


		if( tempFile.exists() && !tempFile.delete()) {
			AbstractLogger.getInstance().logMessageAt(
					2,
					strings[2] + tempFile.getAbsolutePath());
		}
	}


	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if( chars.length < 2) chars[0] ^= 0x1A;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x1B
					: (i % 5 == 1)
					? 0x4E
					: (i % 5 == 2)
					? 0x43
					: (i % 5 == 3)
					? 0x11
					: 0x1A));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	}
}
