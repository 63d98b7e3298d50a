/*
 * Running totals for an IMAP transfer: callers add counts of folders, messages and errors as they
 * go, and toString prints all three after their labels.
 */
package com.welrelor.freedom.common;

public class ImapTransferResults 
{    
    private int numMessages;
    private int numFolders;
    private int numErrors;
    
    private static String[] labels = {
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars("")),
	    xorDecode(toXorChars(""))
    };

    public int getNumMessages()
    {
        return numMessages;
    }
    
    /**
     * Adds rather than sets, so one object can gather counts across several folders; a negative
     * value subtracts, and int arithmetic wraps on overflow.
     */
    public void addNumMessages(int add)
    {
        numMessages += add;
    }
    
    public int getNumFolders()
    {
        return numFolders;
    }
    
    public void addNumFolders(int add)
    {
        numFolders += add;
    }
    
    public int getNumErrors()
    {
        return numErrors;
    }
    
    public void addNumErrors(int add)
    {
        numErrors += add;
    }
    
    @Override
    public String toString()
    {
        // Prints folders first, then messages, then errors, after the labels at index 2, 0 and 1
        // in turn.
        return labels[2] + getNumFolders() +
            labels[0] + getNumMessages() +
            labels[1] + getNumErrors();
    }
    
    private static char[] toXorChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x7E;
    	return chars;
    }
    
    private static String xorDecode(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x28:(j%5 == 1)?0x04:(j%5 == 2)?0x3B:(j%5 == 3)?0x02:0x7E;
    	}
    	return new String(chars).intern();
    }    
}
