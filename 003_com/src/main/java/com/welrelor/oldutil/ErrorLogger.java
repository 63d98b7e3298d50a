package com.welrelor.oldutil;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A logger that prints to a writer.
 *
 */

public class ErrorLogger implements Logger
{
    
    /**
     * Underlying output writer
     */
    
    PrintWriter writer;
    
    
    private static String[] labels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
    
    /**
     * Set up logger, specifying writer
     * to write to.
     *
     * @param file writer for log output.
     */
    
    public ErrorLogger(Writer file)
    {
        writer = new PrintWriter(file);
    }
    
    
    /**
     * Log an exception. This will print the
     * exception, then the exception message
     * on one line, and then follow this
     * up with the stack trace.
     *
     * @param e exception to log.
     */
    
    public void logException(Exception e)
    {
        writer.println(labels[0] + e);
        writer.println(labels[1] + e.getMessage());
        e.printStackTrace(writer);
    }
    
    
    /**
     * Write a line that has nothing to
     * to do with an exception.
     * 
     * @param s line to log.
     */
    
    public void logLine(String s)
    {
        writer.println(s);
    }
    
    
    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 59;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 6, 59, 7, 118, 59 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
