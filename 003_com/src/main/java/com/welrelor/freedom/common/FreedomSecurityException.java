/*
 * Base exception for security failures, holding a reason and a log message through the parent
 * class; the one-string constructor uses the same text for both.
 */
package com.welrelor.freedom.common;

public class FreedomSecurityException
    extends FreedomException
{
    public static final String OPERATION_NOT_AUTHORIZED = xorDecode(toXorChars(""));

    public FreedomSecurityException(String msg)
    {
        this(msg, msg);
    }

    public FreedomSecurityException(String msg, Object[] params)
    {
        super(msg, params);
    }
    
    public FreedomSecurityException(String msg, Object[] params, String logMsg)
    {
        super(msg, params, logMsg);
    }

    public FreedomSecurityException(String reason, String logMsg)
    {
      super(reason, logMsg);
    }
    
    private static char[] toXorChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x51;
    	return chars;
    }
    
    private static String xorDecode(char[] chars){
    	// Each character is XORed with one of five key values chosen by its index modulo 5, and
    	// the result is interned so equal strings share one instance.
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x2F:(j%5 == 1)?0x48:(j%5 == 2)?0x51:(j%5 == 3)?0x1C:0x51;
    	}
    	return new String(chars).intern();
    }
}
