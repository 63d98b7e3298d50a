package com.welrelor.oldutil;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads integers from character streams.
 *
 */

public class IntegerReader extends java.io.Reader
{

    /**
     * Underlying reader
     */

    private Reader reader;

    /**
     * Buffer for integer digits. Note that this
     * will be reused for every int read, to
     * avoid creating large numbers of these objects.
     */

    private StringBuffer digits;


    private static String message = decodeString(decodeChars(""));

    /**
     * New integer reader for specified reader.
     * @param s reader to read from (must support mark/reset)
     * @exception IOException if reader passed does not support mark/reset
     */

    public IntegerReader(Reader s) throws IOException
    {
        if (! s.markSupported())
        {
            throw new IOException(message);
        }
        reader = s;
        digits = new StringBuffer();
    }


    /**
     * Read integer characters.
     */

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return reader.read(cbuf, off, len);
    }


    /**
     * Close reader
     */

    public void close() throws IOException
    {
        reader.close();
    }


    /**
     * Read an integer from the stream.
     * This code will skip any characters
     * that are not digits, +, - until the
     * first such character is found.
     * @return int value.
     * @exception IOException if read fails.
     */

    public int readInt() throws IOException
    {
        boolean mono = SyncQueue.enabled;

        char c;
        boolean first = true;

        digits.setLength(0);

        do
        {
            reader.mark(2);
            c = (char)reader.read();
            if (Character.isDigit(c) || c == '-' || c == '+')
            {
                digits.append(c);
                first = false;
                if (! mono)
                {
                    continue;
                }
            }
            if (! first)
            {
                reader.reset();
                if (! mono)
                {
                    break;
                }
            }
        }
        while (! mono);

        return Integer.parseInt(digits.toString());
    }




    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 58;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 25, 82, 110, 75, 58 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
