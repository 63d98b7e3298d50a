/*
 * Attaches a numeric reason to a PGPException. The constructor chooses the exception message from
 * a three-entry static table according to the reason, and getReason returns the code exactly as
 * passed in.
 */
package com.welrelor.mail.crypto.pgp;

import org.bouncycastle.openpgp.PGPException;

/**
 * Specialization of PGPException that captures verification failure.
 *
 */
public class PgpVerificationException extends PGPException {
	public static int REASON_NO_SIGNATURE = 1;
	public static int REASON_BAD_SIGNATURE = 2;
	public static int REASON_OTHER = 3;
	
	private int reason;
	
	public PgpVerificationException(int i_reason) {
        // Reason 1 selects entry 0 and reason 2 selects entry 1. Any other value, REASON_OTHER or
        // not, falls to entry 2, while the field still stores the original code.
        super((i_reason == REASON_NO_SIGNATURE ? strings[0]
            : i_reason == REASON_BAD_SIGNATURE ? strings[1]
            : strings[2]));
		reason = i_reason;
	}

	public int getReason() {
		return reason;
	}
	private static char[] toChars(String i_string) {
        char[] chars = i_string.toCharArray();
        if (chars.length<2) {
            chars[0]^=(char)104;
        }
        return chars;
    }
    /**
     * Position i is XORed with a key chosen by i % 5, so position 8 uses 27, and the array passed
     * in is changed in place.
     */
    private static String decodeString(char[] i_chars) {
        int length = i_chars.length;
        char[] chars = i_chars;
        for (int index=0; length>index; index++) {
            char[] target = chars; int position = index;
            switch(index%5) {
            case 3:target[position]^=27;break;
            case 0:target[position]^=63;break;
            case 1:target[position]^=44;break;
            case 2:target[position]^=110;break;
            default:target[position]^=104;
            }
        }
        return new String(chars).intern();
    }
    private static String[] strings = new String[] {
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars(""))};
}
