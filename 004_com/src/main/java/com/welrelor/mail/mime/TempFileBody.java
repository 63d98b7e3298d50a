/*
 * Writes a body part or multipart to a new temporary file, after refreshing its headers so they
 * match the content, and lets callers read those bytes back later. Callers construct it, call
 * openStream as often as needed, and then call deleteTempFile.
 */
package com.welrelor.mail.mime;

import com.welrelor.util.AbstractLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TempFileBody {

	private File tempFile;
	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

	public TempFileBody(RefreshableBodyPart part) throws Exception {
		part.refreshHeaders();
		// The prefix and suffix of the file name come from the string table.
		tempFile = File.createTempFile(strings[1], strings[0]);
		FileOutputStream fos = new FileOutputStream(tempFile);
		part.writeTo(fos);
		fos.close();
	}

	public TempFileBody(RefreshableMultipart part) throws Exception {
		part.refreshHeaders();
		tempFile = File.createTempFile(strings[1], strings[0]);
		System.out.println(part.getCount());
		FileOutputStream fos = new FileOutputStream(tempFile);
		part.writeTo(fos);
		fos.close();
	}

	public InputStream openStream() throws Exception {
		// Each call opens a new buffered stream at the start of the file, and the caller must
		// close it.
		return new BufferedInputStream(new FileInputStream(tempFile));
	}

	public void deleteTempFile() throws Exception {
		// An absent file is left alone; a failed delete is logged at level 2 instead of being
		// thrown.
		if (tempFile.exists()) {
			if (!tempFile.delete()) {
				AbstractLogger.getInstance().logMessage(2, strings[2] + tempFile.getAbsolutePath());
			}
		}
	}

	private static char[] toXorChars(String s) {
		int xorValue = 0x70;
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(((int) chars[0]) ^ xorValue);
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		char[] decode = chars;
		for (int i=0, j=decode.length; i<j; i++) {
			decode[i] = (char)(((int) decode[i]) ^ (name(i % 5)));
		}
		return new String(decode).intern();
	}

	// Key value for each position in the cycle of five
	private static int name(int rem) {
		switch (rem) {
			case 0: return 4; case 1: return 23; case 2: return 103; case 3: return 49; case 4: return 112;
			default: return 112;
		}
	}

}
