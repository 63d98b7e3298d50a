package com.welrelor.util;

import com.sun.mail.util.ASCIIUtility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class QuotedPrintableInputStream extends FilterInputStream
{
	public QuotedPrintableInputStream(InputStream in)
	{
		super(new PushbackInputStream(in, 2));
	}

	public int read() throws IOException
	{
		if(pendingSpaces > 0)
		{
			//if we've previously stuffed spaces under the rug,
			//all we need to do is sweep one out
			pendingSpaces--;
			return ' ';
		}

		int c = in.read();

		if(c == ' ')
		{
			//here's how this will work...
			//we're going to grab the next character, and as long as it's space
			//we're going to increment a counter.
			do
			{
				c = in.read();
				
				if(c == ' ')
				{
					//we're going to track how many spaces we had so we can get rid of them correctly
					pendingSpaces++;
				}
			}
			while(c == ' ');

			if(c == '\r' || c == '\n' || c == -1)
			{
				//spaces before a line end or the end of the stream are dropped
				pendingSpaces = 0;
				return c;
			}

			//else, push back the character that ended the run of spaces
			((PushbackInputStream)in).unread(c);
			c = ' ';
		}
		else if(c == '=')
		{
			//we just received an equal sign.  That means this is either a
			//soft line break or the next two bytes are an ASCII hex encoded byte
			c = in.read();

			if(c == '\n')
			{
				//so-called "soft linebreak"
				return read();
			}
			else if(c == '\r')
			{
				//soft line break ending in \r, optionally followed by \n
				c = in.read();
				
				if(c != '\n' && c != -1)
				{
					((PushbackInputStream)in).unread(c);//push back the error character
				}

				return read();
			}
			else if(c == -1)
			{
				return -1;//end of stream right after '='
			}

			buffer[0] = (byte)c;//copy the raw byte value in first hex digit
			buffer[1] = (byte)in.read();//get the second hex digit...

			try
			{
				//parse an int from the digits we've received in HEX at base 16
				return ASCIIUtility.parseInt(buffer, 0, 2, 16);
			}
			catch(NumberFormatException e)
			{
				System.err.println(warningPrefix + ASCIIUtility.toString(buffer, 0, 2));
				((PushbackInputStream)in).unread(buffer);
				return '=';
			}
		}

		return c;
	}

	public int read(byte b[], int off, int len) throws IOException
	{
		try
		{
			int i = 0;
	
			for(; i < len; i++)
			{
				int c;
	
				if((c = read()) == -1)
				{
					if(i == 0)
					{
						return -1;
					}
					else
					{
						break;
					}
				}
	
				b[off + i] = (byte)c;
			}
	
			return i;
		}
		catch(IOException e)
		{
			return -1;
		}
	}

	public boolean markSupported()
	{
		//mark and reset are not supported
		return false;
	}

	public int available() throws IOException
	{
		return in.available();
	}

	protected int pendingSpaces;
	protected byte[] buffer = new byte[2];
	private static String warningPrefix = decode(stringToChars(""));

	private static char[] stringToChars(String encoded)
	{
		char[] chars = encoded.toCharArray();

		if(chars.length < 2)
		{
			chars[0] = (char)(chars[0] ^ 0x57);
		}

		return chars;
	}

	//XORs each character with a repeating five-value key
	private static String decode(char[] charArray)
	{
		int len = charArray.length;

		for(int i = 0; i < len; i++)
		{
			int ch = charArray[i];
			switch(i % 5)
			{
				case 0: ch = (ch ^ 0x52); break;
				case 1: ch = (ch ^ 0x12); break;
				case 2: ch = (ch ^ 0x3F); break;
				case 3: ch = (ch ^ 0x3C); break;
				default: ch = (ch ^ 0x57);break;
			}

			charArray[i] = (char)ch;
		}

		return new String(charArray).intern();
	}
}
