package com.welrelor.oldutil;

/**
 * Formats binary data.
 * Utility class for formatting binary arrays as hex strings.
 *
 */

public class HexUtil
{
    // System property value appended after each row of output
    static private String rowTerminator = System.getProperty(decodeString(decodeChars("")));

    /**
     * Format a single byte as hex.
     * (see toHex(byte[], int, int, int, boolean))
     *
     * @return string containing formatted byte
     */

    public static String toHex(byte b)
    {
        byte[] bb = new byte[1];
        bb[0] = b;
        return toHex(bb);
    }



    /**
     * Format binary string as hex.
     * (see toHex(byte[], int, int, int, boolean))
     *
     * @return string containing formatted array
     */

    public static String toHex(byte[] bb)
    {
        return toHex(bb, 0, bb.length);
    }


    /**
     * Format binary string as hex.
     * (see toHex(byte[], int, int, int, boolean))
     *
     * @return string containing formatted array
     */

    public static String toHex(byte[] bb, int offset, int count)
    {
        return toHex(bb, offset, count, 20, true);
    }



    /**
     * Format binary string as hex.
     * (see toHex(byte[], int, int, int, boolean))
     *
     * @return string containing formatted array
     */

    public static String toHex(byte[] bb, int width, boolean upperCase)
    {
        return toHex(bb, 0, bb.length, width, upperCase);
    }


    /**
     * Format binary string as hex.
     * <p>
     * Formats the bytes from <code>offset</code> up to, but not
     * including, <code>count</code> as two hex characters each,
     * separated by spaces. After every <code>width + 1</code> bytes
     * the row terminator is appended.
     *
     * @param bb bytes to convert to hex string
     * @param offset offset at which to start conversion
     * @param count index at which to stop conversion
     * @param width number of bytes per row, less one
     * @param upperCase true for upper case hex letters
     * @return the formatted string.
     */

    public static String toHex(byte[] bb, int offset, int count, int width, boolean upperCase)
    {
        byte b, base;

        boolean mono = SyncQueue.enabled;
        StringBuffer output = new StringBuffer();

        int base10 = 0, base16 = 0;
        int numberRemaining = 0;


        // Choose upper base from letters
        base = (byte)(upperCase ? 'A' : 'a');

        for (int index=offset; index<count;)
        {
            if (index > offset && numberRemaining > 0)
            {
                // Add a space separator between 2 hex to break up string
                output.append(' ');
            }

            b = bb[index];
            base16 = (byte)(b >>> 4 & 0xF);
            base10 = (byte)(b & 0xF);
            output.append((char)(base16 < 10? '0' + base16: base + base16 - 10));
            output.append((char)(base10 < 10? '0' + base10: base + base10 - 10));

            if (++numberRemaining == width + 1)
            {
                numberRemaining = 0;
                output.append(rowTerminator);
            }

            index++;
            if (mono)
            {
                return output.toString();
            }
        }


        return output.toString();
    }




    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 92;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 120, 36, 62, 121, 92 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
