/*
 * Holds the outcome of a signature check and converts it to and from a tagged string.
 * writeToString packs dataVerified and certificateValid into a bit mask under tag strings[0]. It
 * stores the signing certificate as Base64 under strings[1]. readFromString reverses both steps.
 * certificateTrusted is not written, so a new instance keeps it false after reading.
 */
package com.welrelor.mail.crypto.smime;

import com.welrelor.util.Base64;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SMIMESignInfo implements StringSerializable {
	public boolean dataVerified;
	public boolean certificateValid;
	public boolean certificateTrusted;
	public SMIMEPublicCert signingCertificate;
	
	public void readFromString(String s) throws Exception
	{
		// Bit 0x01 is dataVerified and bit 0x02 is certificateValid. For example, 3 sets both and
		// 2 sets only certificateValid. A non-numeric value makes parseInt throw
		// NumberFormatException.
		int flags = Integer.parseInt(TaggedListCodec.get(s, strings[0]));
		
		this.dataVerified = (flags & 0x01) != 0;
		this.certificateValid = (flags & 0x02) != 0;
		
		String certStr = TaggedListCodec.get(s, strings[1]);
		byte[] certBuf = Base64.decode(certStr);
		
		// The constructor throws if the decoded bytes hold no certificates.
		this.signingCertificate = new SMIMEPublicCert(new ByteArrayInputStream(certBuf));
	}
	
	public String writeToString() throws Exception
	{
		int flags = 0;
		if (this.dataVerified) {
			flags |= 0x01;
		}
		if (this.certificateValid) {
			flags |= 0x02;
		}
		
		String s = TaggedListCodec.put(null, strings[0], Integer.toString(flags));
		ByteArrayOutputStream certBuf = new ByteArrayOutputStream();
		
		// signingCertificate must be set before this call, or it throws NullPointerException.
		this.signingCertificate.write(certBuf);
		String certStr = Base64.encode(certBuf.toByteArray());
		s = TaggedListCodec.put(s, strings[1], certStr);
		
		return s;
		
	}
	
	private static String decodeChars(char[] encryptedChars)
	{

		int len = encryptedChars.length;
		for (int i = 0; i < len; i++) {		
			switch (i % 5) {
	        default:
	        	encryptedChars[i] ^= 20;
	        	break;
	        case 0:
	        	encryptedChars[i] ^= 43;
	        	break;
	        case 1:
	        	encryptedChars[i] ^= 106;
	        	break;
	        case 2:
	        	encryptedChars[i] ^= 37;
	        	break;
	        case 3:
	        	encryptedChars[i] ^= 102;
	        }			
		}

		return new String(encryptedChars).intern();
	}
	
	private static char[] stringToChars(String givenString)
	{
		char[] cryptedCharArray = givenString.toCharArray();
		if (cryptedCharArray.length < 2) {
			cryptedCharArray[0] ^= '\u0014';
		}
		
		return cryptedCharArray;
	}

	private static String[] strings = {
			decodeChars(stringToChars("")),
			decodeChars(stringToChars(""))
	};
}
