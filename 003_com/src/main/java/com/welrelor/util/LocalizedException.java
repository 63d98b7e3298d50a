package com.welrelor.util;

import com.welrelor.freedom.common.LocalizableException;
import com.welrelor.freedom.context2.MessageCatalog;

/**
 * This class provides a localized exception base clase.
 * 
 */
public class LocalizedException extends Exception
	implements LocalizableException
{

	public static final int TYPE_ONE = 1;

	public static final int TYPE_TWO = 2;

	public static final int TYPE_THREE = 3;

	
	private Object[] args;
	
	private static String strings[];

	static {
		strings = new String[] { xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")) };
	}

	/**
	 * Creates a localized exception.
	 * 
	 * @param	aMessage A English-only message.
	 */
	public LocalizedException(String aMessage)
	{
		super(aMessage);	
	}
		
	/**
	 * Creates a localized exception.
	 * 
	 * @param	aMessage A English-only message.
	 */
	public LocalizedException(int aType, String aMessage)
	{
		super(aType == TYPE_ONE ? 
				strings[2] + aMessage : aType == TYPE_TWO ? strings[1] + aMessage : strings[0] + aMessage);	
	}
    
	/**
	 * Returns a locale specific message for the exception.
	 * 
	 * @return the Locale-specific message
	 */
	public String getMessage(String aLocale)
	{
		if (args == null) 
			return MessageCatalog.getString(aLocale, super.getMessage());
		else
			return MessageCatalog.formatMessage(aLocale, super.getMessage(), args);
	}

	
	private static char[] toXorKey(String encoded) {
		char[] k = encoded.toCharArray();
		if ( k.length < 2 ) {
			k[0] = (char)(k[0] ^ 0x36);
		}
		return k;
	}

	private static String xorDecode(char[] decoded) {
		int i,len;
		for (i=0,len=decoded.length; i < len; ++i) {
			int c = 54;
			switch (i%5) {
				case  0: c = 104; break;
				case  1: c = 92; break;
				case  2: c = 124; break;
				case  3: c = 23; break;
			}
			decoded[i] = (char)(decoded[i] ^ c);
		}
		return (new String(decoded)).intern();
	}
}
