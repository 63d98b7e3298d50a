/*
 * A tree node whose name comes from the strings table at construction, with an icon path from the
 * same table, and which isListVisible reports as hidden from list views. The public has_loaded
 * flag starts false and is not read in this class. serviceName is a separate static value restored
 * the same way as the table entries.
 */
package com.welrelor.freedom.common;

public class ExternalEmailManagerDatum extends Datum implements Command {
	public boolean has_loaded = false;
	public ExternalEmailManagerDatum() { 
		super(strings[SERVICE_NAME]); 
	}
	public static final String serviceName;
	static 
	{
		final String encryptedName = ("");
		serviceName  = decipherString(toXorChars(encryptedName));
	}

	public String getIconResourcePath()
	{
		return strings[DEFAULT_ICON];
	}
	
	public boolean isListVisible()
	{
		return false;
	}

	private static final int DEFAULT_ICON = 0;
	private static final int SERVICE_NAME = DEFAULT_ICON + 1;
	/**
	 * Filled by the static block below during class initialization, which runs before any
	 * constructor can read SERVICE_NAME.
	 */
	private static final String[] strings;
	static 
	{
		
		final String[] encryptedStrings = new String[2]; 
		encryptedStrings[DEFAULT_ICON] = decipherString(toXorChars(""));
		encryptedStrings[SERVICE_NAME] = decipherString(toXorChars(""));
		
		strings = encryptedStrings;
	}


	/**
	 * For input shorter than two chars, the first char is also XORed with an extra constant.
	 */
	private static char[] toXorChars(String in) {
		char[] ret =  in.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 0x2E;
		}
		return ret;
	}
	/**
	 * XORs each char in place with a key chosen by position modulo 5 and interns the result.
	 */
	private static String decipherString(char[] encryptedData) {
		
		char[] decryptedData = encryptedData;
		for (int i = 0, n = decryptedData.length; i < n; i++) {
			char key;
			switch (i%5) {
				case 0: { key = '?'; break;}
				case 1: { key = 'B'; break;}
				case 2: { key = ';'; break;}
				case 3: { key = '2'; break;}
				default: { key = '.'; break;}
			}
			decryptedData[i] = (char)(decryptedData[i] ^ key);
		}
		return new String(decryptedData).intern();
	}
}
