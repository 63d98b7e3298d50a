/*
 * A byte buffer whose contents toEncryptedString turns into Base64 text and then passes through
 * the runtime service's encrypt. openStream reverses the two steps in the opposite order.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SecureBuffer extends ByteArrayOutputStream {

	public String toEncryptedString() throws Exception {
		String encText = Base64.encode(toByteArray());
		return RuntimeState.getService().encrypt(encText);
	}

	public static InputStream openStream(String encryptedText) throws Exception {
		// Decrypting has to come before Base64 decoding because toEncryptedString encoded first
		// and encrypted second.
		java.lang.String plainText = RuntimeState.getService().decrypt(encryptedText);
		byte[] encText = Base64.decode(plainText);
		return new ByteArrayInputStream(encText);
	}
}
