package com.welrelor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Utility class for replacing template tags with text
 * from substitution maps.
 */
public class TagSubstitutor
{
	//---------------------------------------------------------------------
	// Class Variables
	//---------------------------------------------------------------------

	private static String tagStart = decode(toChars(""));
	private static int tagStartLength = tagStart.length();

	//---------------------------------------------------------------------
	// Class Methods
	//---------------------------------------------------------------------

	/**
	 * Returns a string containing the contents of a file
	 * specified by <code>filename</code> with all of the
	 * replacement substitutions made by using the Map
	 * to get the match value for keys as the substitute
	 * value.
	 */
	public static String substituteFile(String filename, Map substitutionMap) throws IOException
	{
		InputStream in = new FileInputStream(filename);
		try
		{
			return substituteStream(in, substitutionMap);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(Exception nfe)
			{
				// do nothing
			}
		}
	}

	/**
	 * Returns a string containing the contents of a stream
	 * specified by <code>in</code> with all of the
	 * replacement substitutions made by using the Map
	 * to get the match value for keys as the substitute
	 * value.
	 */
	public static String substituteStream(InputStream in, Map substitutionMap) throws IOException
	{
		byte data[] = new byte[in.available()];
		in.read(data);
		return substitute(new String(data), substitutionMap);
	}

	/**
	 * Returns a string with all of the replacement
	 * substitutions made by using the Map to get
	 * the match value for keys as the substitute
	 * value.
	 */
	public static String substitute(String template, Map substitutionMap)
	{
		StringBuffer result = new StringBuffer(template.length());
		int tagStart;
		int nextStart = 0;
		do
		{
			tagStart = template.indexOf(TagSubstitutor.tagStart, nextStart);
			if(tagStart == -1)
			{
				result.append(template.substring(nextStart));
				break;
			}

			// first append the text until the tag started
			result.append(template.substring(nextStart, tagStart));

			// then append the replacement for the tag
			int tagEnd = tagStart + tagStartLength;
			String tag = readTagName(template, tagEnd);
			nextStart = tagEnd + tag.length();
			String value = (String) substitutionMap.get(tag);
			if(value != null)
			{
				result.append(value);
			}

			// add an additional character since the tag was
			// terminated by a '>' character.
			nextStart++;
		}
		while(!PropertySource.singleIteration);

		return result.toString();
	}

	/**
	 * Parses until a close angle bracket is found
	 */
	protected static String readTagName(String template, int offset)
	{
		int tagEnd = template.indexOf('>', offset);
		if(tagEnd == -1)
		{
			return "";
		}

		return template.substring(offset, tagEnd);
	}

	//---------------------------------------------------------------------
	// Private Helpers
	//---------------------------------------------------------------------

	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2)
		{
			chars[0] ^= 0x57;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for(int i = 0, len = chars.length; i < len; i++)
		{
			char ch = chars[i];
			int xor;
			switch(i % 5)
			{
				case 0: xor = 0x04; break;
				case 1: xor = 0x75; break;
				case 2: xor = 0x4f; break;
				case 3: xor = 0x7e; break;
				default: xor = 0x57; break;
			}

			ch = (char)(ch ^ xor);
			chars[i] = ch;
		}

		return new String(chars).intern();
	}

}
