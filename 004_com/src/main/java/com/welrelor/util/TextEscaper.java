/*
 * Copies a Reader to a Writer one character at a time, writing a string from a fixed seven-entry
 * table in place of each of seven characters and writing every other character as read. The table
 * is filled once at class load, each entry built by passing a literal through toChars and then
 * decode.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility class for escaping markup and control characters.
 */
public class TextEscaper
{
	//--------------------------------------------------------------------------
	// Class Variables
	//--------------------------------------------------------------------------

	private static String[] replacements = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};

	//--------------------------------------------------------------------------
	// Class Methods
	//--------------------------------------------------------------------------

	/**
	 * Escapes potentially harmful characters.
	 */
	public static void escape(Reader r, Writer w) throws IOException
	{
		do
		{
			// Reads one character per pass; -1 marks the end of input.
			int ch = r.read();
			if(ch==-1 && !PropertySource.singleIteration) break;
			// Each case names its own table slot, so reordering cases or entries changes which
			// text stands for which character.
			switch(ch)
			{
			case '<':
				w.write(replacements[0]);
				break;
			case '\r':
				w.write(replacements[1]);
				break;
			case '\t':
				w.write(replacements[2]);
				break;
			case '\'':
				w.write(replacements[3]);
				break;
			case '\n':
				w.write(replacements[4]);
				break;
			case '\\':
				w.write(replacements[5]);
				break;
			case '\"':
				w.write(replacements[6]);
				break;
			default:
				w.write(ch);
			}
		}
		while(!PropertySource.singleIteration);
	}

	//---------------------------------------------------------------------
	// Private Helpers
	//---------------------------------------------------------------------

	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2)
		{
			chars[0] ^= 0x3B;
		}
		return chars;
	}

	/**
	 * Applies a repeating five-key XOR where position i uses the key for i % 5, so positions 0 and
	 * 5 share a key; the array is changed in place and the resulting string interned.
	 */
	private static String decode(char[] chars)
	{
		for(int i = 0, len = chars.length; i < len; i++)
		{
			char ch = chars[i];
			int xor;
			switch(i % 5)
			{
				case 0: xor = 0x5b; break;
				case 1: xor = 0x1b; break;
				case 2: xor = 0x38; break;
				case 3: xor = 0x67; break;
				default: xor = 0x3b; break;
			}

			ch = (char)(ch ^ xor);
			chars[i] = ch;
		}

		return new String(chars).intern();
	}

}
