/*
 * Reads the file named by the first argument one character at a time and writes each value, with
 * its low eight bits inverted, as comma-separated hex entries into a new file named after the
 * input plus a fixed suffix. The second argument is spliced into header and trailer text around
 * the entries. All fixed text comes from the strings table, which is built once at class load by
 * passing each entry through stringToChars and then decode. Any failure is printed as a stack
 * trace rather than thrown.
 */
package com.welrelor.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class HexDumper
{
	public static void writeCArray(String argv[])
	{
		if(argv.length != 2)
		{
			System.out.println(strings[11]);
			return;
		}

		try
		{
			String variableName = argv[1];
			FileReader fr = new FileReader(argv[0]);
			FileWriter f = new FileWriter(argv[0] + strings[7]);
			PrintWriter out = new PrintWriter(f);

			out.println(strings[5] + variableName + strings[8]);
			out.println(strings[9]);
			
			int c = fr.read();
			boolean firstByte = true;//don't print comma on the beginning of this array

			//special count to limit byte count per line
			int lineCount = 0;

			while(c != -1)
			{
				// For example, 0x41 becomes 0xBE, and 0xFF becomes 0x00, which toHexString writes
				// as "0" with no zero padding.
				c = ~c & 0xFF;

				if(!firstByte)
				{
					out.print(',');
				}
				else
				{
					firstByte = false;
				}
				
				out.print(strings[13] + Integer.toHexString(c));
				lineCount++;

				//start a new line after every 20 bytes
				if(lineCount == 20)
				{
					// The comma for the next entry is printed after this new line's prefix, so
					// each wrapped line after the first begins with a comma.
					out.println();
					out.print(strings[9]);
					lineCount = 0;
				}

				c = fr.read();//read the next byte...
			}

			out.println(strings[15]);
			out.println();
			out.println(strings[6] + variableName + "");
			out.println();
			out.println(strings[4]);

			out.println(strings[2] + variableName + strings[3]);
			out.println(strings[9] + variableName + strings[0] + variableName + strings[12]);
			out.println(strings[1]);
			out.println("\t" + variableName + strings[10] + variableName + strings[14]);
			out.println("");
			
			out.close();
			fr.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String[] strings =
	{
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars(""))
	};

	private static char[] stringToChars(String encoded)
	{
		char[] chars = encoded.toCharArray();

		// A one-character input gets an extra XOR here with the same value decode uses at
		// positions where i % 5 is 4, before decode applies its position-0 key.
		if(chars.length < 2)
		{
			chars[0] = (char)(chars[0] ^ 0x3D);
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
				case 0: ch = (ch ^ 0x3B); break;
				case 1: ch = (ch ^ 0x07); break;
				case 2: ch = (ch ^ 0x7E); break;
				case 3: ch = (ch ^ 0x49); break;
				default: ch = (ch ^ 0x3D);break;
			}

			charArray[i] = (char)ch;
		}

		return new String(charArray).intern();
	}
}
