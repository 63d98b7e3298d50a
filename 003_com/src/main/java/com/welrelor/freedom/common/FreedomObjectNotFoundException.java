/*
 * An exception for a lookup that found no object, optionally carrying the numeric id that was
 * sought. The message comes from one of two static strings built when the class loads, or from the
 * caller. Constructors that take an id store it for getId, which otherwise returns 0.
 */
package com.welrelor.freedom.common;

public class FreedomObjectNotFoundException
    extends FreedomException
{
    private long id;

    /**
     * Index 1 is the default message of the no-argument constructor; index 0 is the template that
     * the single-string constructor passes with that string as its one parameter.
     */
    private static String[] messages = {
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    };

    public FreedomObjectNotFoundException()
    {
        super(messages[1]);
    }

    public FreedomObjectNotFoundException(String msg, Object[] params)
    {
        super(msg, params);
    }

    public FreedomObjectNotFoundException(long id)
    {
        this();
        this.id = id;
    }

    public FreedomObjectNotFoundException(String s)
    {
        this(messages[0], new Object[] { s });
    }

    public FreedomObjectNotFoundException(long id, String msg)
    {
        super(msg);
        this.id = id;
    }

    public FreedomObjectNotFoundException(long id, String reason, String logMsg)
    {
      super(reason, logMsg);
      this.id = id;
    }

    public long getId()
    {
        return id;
    }
    
    private static char[] toXorChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x14;
    	return chars;
    }
    
    private static String xorDecode(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x1E:(j%5 == 1)?0x71:(j%5 == 2)?0x2B:(j%5 == 3)?0x03:0x14;
    	}
    	return new String(chars).intern();
    }
}
