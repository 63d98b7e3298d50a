/*
 * A security exception for a refused operation that always carries the same static message. The
 * one-argument constructor also attaches a separate log message through setLogMsg, so the text
 * shown and the text logged can differ.
 */
package com.welrelor.freedom.common;

public class FreedomOperationNotAuthorizedException
    extends FreedomSecurityException
{
    private static String message = xorDecode(toXorChars(""));

    public FreedomOperationNotAuthorizedException()
    {
        super(message);
    }

    public FreedomOperationNotAuthorizedException(String logMsg)
    {
        this();
        setLogMsg(logMsg);
    }
    
    private static char[] toXorChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x3B;
    	return chars;
    }
    
    private static String xorDecode(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x72:(j%5 == 1)?0x26:(j%5 == 2)?0x74:(j%5 == 3)?0x1D:0x3B;
    	}
    	return new String(chars).intern();
    }
}
