package com.welrelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class ByteUtil
{
	/**
	 * Dumps a byte into its hex representation.
	 */ 
	public static void dump(byte b, StringBuffer buf)
	{
		// The unsigned shift of the sign-extended int is masked to four bits. So (byte)0xA5 gives
		// hi 0xA and lo 0x5, written as "A5", always in upper case.
		byte hi = (byte)((b>>>4) & 0xf);
		byte lo = (byte)(b & 0xf);
		buf.append((char)(hi >= 10 ? 'A'+hi-10 : '0'+hi));
		buf.append((char)(lo >= 10 ? 'A'+lo-10 : '0'+lo));
	}
	
	/**
	 * Dumps a byte into its hex representation.
	 */ 
	public static void dump(byte b, OutputStream out) throws IOException
	{
		byte hi = (byte)((b>>>4) & 0xf);
		byte lo = (byte)(b & 0xf);
		int digit = (hi >= 10 ? 'A'+hi-10 : '0'+hi);
		out.write(digit);
		digit = (lo >= 10 ? 'A'+lo-10 : '0'+lo);
		out.write(digit);
	}
	
	/**
	 * Dumps a byte into its hex representation.
	 */ 
	public static String dump(byte b)
	{
		StringBuffer sb = new StringBuffer();
		dump(b, sb);
		return sb.toString();
	}
	
	/**
	 * Dumps a set of bytes into its hex representation. The representation is blocked
	 * into rows of bytes. At the end of each row a line separator is placed.
	 */
	public static String dump(byte[] buf)
	{
		return dump(buf, 0, buf.length);
	}
	
	/**
	 * Dumps a set of bytes into its hex representation. The representation is blocked
	 * into rows of bytes. At the end of each row a line separator is placed.
	 */
	public static String dump(byte[] buf, int start, int end)
	{
		StringBuffer sb = new StringBuffer();
		int column = 0;
		// end is exclusive, and bytes are separated by one space.
		for ( int i = start; i < end; i++ )
		{
			if ( i>start && column>0 )
			{
				sb.append(' ');
			}
			byte b = buf[i];
			byte hi = (byte)((b>>>4) & 0xf);
			byte lo = (byte)(b & 0xf);
			sb.append((char)(hi >= 10 ? 'A'+hi-10 : '0'+hi));
			sb.append((char)(lo >= 10 ? 'A'+lo-10 : '0'+lo));
			column ++;
			// A row holds 17 bytes. The separator follows every 17th byte, including the last one
			// when the count is a multiple of 17. Resetting column keeps the next row from
			// starting with a space.
			if ( column == 17 )
			{
				column = 0;
				sb.append(newLine);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Dumps a set of bytes into its hex representation.
	 */
	public static String rawDump(byte[] b)
	{
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < b.length; i++ )
		{
			dump(b[i], buf);
		}
		return buf.toString();
	}
	
    /**
     * Reads a sequence of bytes from a dump. This method is the inverse of <code>dump</code>.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
		// The dump is decoded as UTF-8. This reader is not closed here.
		InputStreamReader reader = new InputStreamReader(in,"UTF-8");
		return readBytes(reader);
    }
    
    /**
     * Reads a sequence of bytes from a dump. This method is the inverse of <code>dump</code>.
     */
    public static byte[] readBytes(Reader in) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int currentValue = 0;
        boolean isSecondDigit = false;
        int code = in.read();
        while ( code != -1 )
        {
			char c = (char)code; // the character

            // found new digit
            boolean digitFound = true;
            byte b = 0;
            if ( c >= '0' && c <= '9' )
            {
                b = (byte)(c - '0');
            }
            else if ( c >= 'A' && c <= 'F' )
            {
                b = (byte)(c - 'A' + 10);
            }
            else if ( c>='a' && c<='f' )
            {
                b = (byte)(c - 'a' + 10);
            }
            else if ( Character.isWhitespace(c) )
            {
                digitFound = false;
            }
            else
            {
                throw new IOException("Invalid digit: '" + c + "'");
            }

            // A trailing unpaired digit is never written, so "A5B" yields one byte.
            if ( digitFound )
            {
                if ( isSecondDigit )
                {
                    currentValue += b;
					baos.write((byte)currentValue);
					isSecondDigit = false;
                }
                else
                {
                    // For a high digit of 8 or more the cast makes this negative (0xA gives -96).
                    // Adding the low digit and keeping the low eight bits still writes 0xA5.
                    currentValue = (byte)(b * 16);
                    isSecondDigit = true;
                }
            }

			// read the next character
			code = in.read();
        }
        baos.close();
        
        return baos.toByteArray();
    }
	
	/**
	 * Transforms the next 4 bytes from the input, starting at <code>start</code>,
	 * into an integer representation.
	 */ 
	public static int bytesToInt(byte[] in, int start)
	{
		int res = 0;
		for ( int c = 0; c < 4; c++ )
		{
			// Little-endian: the byte at start is the lowest, and masking with 0xff stops sign
			// extension. So {0x01,0x02,0x03,0xF4} gives 0xF4030201. Requires start+4 <= in.length.
			int val = in[c+start] & 0xff;
			val <<= c*Byte.SIZE;
			res += val;
		}
		return res;
	}
	
	/**
	 * Transforms the given integer into 4 bytes put in the output, starting at <code>start</code>,
	 */ 
	public static void intToBytes(int in, byte[] out, int start)
	{
		for ( int c = 0; c < 4; c++ )
		{
			// Inverse of bytesToInt, lowest byte first.
			out[c+start] = (byte)(in >>> (c*Byte.SIZE) & 0xff);
		}
	}

	/**
	 * Returns true if the given byte arrays represent the same content.
	 */ 
	public static boolean equals(byte[] b1, byte[] b2)
	{
		// A null array throws NullPointerException.
		int len1 = b1.length;
		int len2 = b2.length;
		if ( len1==len2 )
		{
			for ( int i = 0; i < len1; i ++ )
			{
				if ( b1[i]!=b2[i] )
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static String newLine = System.getProperty("line.separator");
}
