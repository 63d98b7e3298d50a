package com.welrelor.mail.imap;

public class ImapResult {
	private int code;
	private String text;
	
	public static final int NOT_AUTHENTICATED_CODE = 0;
	public static final int AUTHENTICATED_CODE = 1;
	public static final int SELECTED_CODE = 2;
	public static final int LOGOUT_CODE = 3;
	
	public static final ImapResult NOT_AUTHENTICATED = new ImapResult(NOT_AUTHENTICATED_CODE, decodeString(decodeChars("")));
	public static final ImapResult AUTHENTICATED = new ImapResult(AUTHENTICATED_CODE, decodeString(decodeChars("")));
	public static final ImapResult SELECTED = new ImapResult(SELECTED_CODE, decodeString(decodeChars("")));
	public static final ImapResult LOGOUT = new ImapResult(LOGOUT_CODE, decodeString(decodeChars("")));

	// the states under the names that the session and the commands use: greeting, signed in, folder selected, closing
	public static final ImapResult OK = NOT_AUTHENTICATED;
	public static final ImapResult NO = AUTHENTICATED;
	public static final ImapResult BAD = SELECTED;
	public static final ImapResult BYE = LOGOUT;
	
	private ImapResult(int code, String text) {
		this.code = code;
		this.text = text;
	}	
	
	public int getCode() {
		return code;
	}
	
	public String getText() {
		return text;
	}

    /**
     * First step of decoding an obfuscated string constant
     * @param s The encoded string
     * @return The characters of the string, ready for decodeString
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char)(c[0] ^ '1');
        }
        return c;
    }

    /**
     * Decodes a char array and returns the decoded string
     * @param c The char array to decode
     * @return The decoded, interned String
     */
    private static String decodeString(char[] c) {
        int len = c.length;
        for (int i = 0; i < len; i++) {
            switch (i%5) {
                case 0: c[i] = (char)(c[i] ^ '&'); break;
                case 1: c[i] = (char)(c[i] ^ ':'); break;
                case 2: c[i] = (char)(c[i] ^ 'v'); break;
                case 3: c[i] = (char)(c[i] ^ 't'); break;
                default: c[i] = (char)(c[i] ^ '1'); break;
            }
        }
        return new String(c).intern();
    }

}
