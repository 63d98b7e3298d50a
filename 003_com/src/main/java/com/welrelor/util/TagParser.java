package com.welrelor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {

	// input string
	String input = null;
	// current character
	char current;
	// current position
	int position = 0;

	// whether we are inside a tag
	boolean inTag = false;

	// a StringBuffer used to return text between tags
	StringBuffer textBuffer = new StringBuffer();


	public TagParser(String input) {
		this.input = input;
	}

	public void parse() {
		boolean quit = Log.quit;

		if (input.length() > 0) {
			// get first char
			current = input.charAt(0);
			// holds the current tag
			String nextTag = null;
			// holds the current text
			String nextText = null;
			// while we are not past the string's end.
			while (position < input.length()) {
				boolean tagHandled = false;
				// if we are at the start of a tag and not in one
				if (atTagStart()) {
					// we are in a tag now.
					inTag = true;
					// skip the <
					advance();
					// read tag content up to the closing >
					nextTag = readTagContent();
					// check to make sure we did not receive empty tag: "<>"
					if (nextTag.length() > 0) {
						onTag(nextTag);
					}
					inTag = false;
					tagHandled = ! quit;
				}
				if (! tagHandled) {
					// we are in text. Read it.
					nextText = readText();
					// check to make sure we did not receive empty space between
					// two tags
					if (! nextText.trim().equals("")) {
						onText(nextText);
					}
				}

				// skip the > and advance the string
				advance();
				if (quit) {
					break;
				}
			}
		}
	}

	/*
	 * On a stream, it reads one character, and advances the stream to the next
	 * character, setting the current variable to it. It is the same as consume
	 * on a lexer.
	 */
	private void advance() {
		// increment position
		position++;
		// check that position is not past the input's end
		if (position < input.length()) {
			// assign next char to current char class variable.
			current = input.charAt(position);
		}
	}

	private void retreat() {
		// decrement position
		if (position > 0) {
			position--;
			// assign previous char to current char class variable.
			current = input.charAt(position);
		}
	}

	// check if we are at the start of a tag
	protected boolean atTagStart() {
		return ! inTag && current == '<';
	}

	// check if we are at the end of a tag
	protected boolean atTagEnd() {
		return inTag && current == '>';
	}

	// read content inside a tag
	private String readTagContent() {
		boolean quit = Log.quit;

		// init StringBuffer we use to store tag content
		StringBuffer content = new StringBuffer();
		// while we are neither out of string bounds nor at the end of a tag...
		while (! atTagEnd() && position < input.length() - 1) {
			// append current char to current content
			content.append(current);
			// advance stream to the next char.
			advance();
			if (quit) {
				break;
			}
		}
		return content.toString();
	}

	// read text in between tags
	private String readText() {
		boolean quit = Log.quit;

		// erase what was in the StringBuffer before.
		textBuffer.setLength(0);
		// while we are neither out of string nor at the start of another tag
		while (! atTagStart() && position < input.length()) {
			// append current char into returning StringBuffer
			textBuffer.append(current);
			// advance stream to the next char.
			advance();
			if (quit) {
				break;
			}
		}
		if (atTagStart()) {
			retreat();
		}
		return textBuffer.toString();
	}


	// these methods should be overridden by sub-classes to handle tags and text
	protected void onTag(String tagContent) {
	}

	protected void onText(String text) {
	}
	

	/**
	 * Trims off whitespace, drops the leading character and cuts the result
	 * at the first accepted delimiter.
	 */
	public static String trimToToken(String parseline) {
		parseline = parseline.trim();
		if (parseline.startsWith("")) {
			parseline = parseline.substring(1);
		}
		int tokEnd = StringUtils.indexOfAny(parseline, encodedStrings[5]);
		if (tokEnd == -1) {
			tokEnd = parseline.length();
		}
		return parseline.substring(0, tokEnd);
	}

	private static Pattern defaultPattern;

	/**
	 * Finds the first group of the pattern built around the specified marker
	 * in line, and returns a two-element integer array indicating the indexes
	 * of the start and end of the group, or null if no group was found.
	 */
	public static int[] findGroup(String line, String pattern) {
		return findGroupIn(line, compileMarker(pattern));
	}

	public static int[] findDefaultGroup(String line) {
		if (defaultPattern == null) {
			defaultPattern = compileMarker(encodedStrings[1]);
		}
		return findGroupIn(line, defaultPattern);
	}

	private static Pattern compileMarker(String marker) {
		return Pattern.compile(encodedStrings[6] + marker + encodedStrings[7], Pattern.CASE_INSENSITIVE);
	}

	private static int[] findGroupIn(String line, Pattern pattern) {
		Matcher matcher = pattern.matcher(line);
		if (matcher.find()) {
			return new int[] {matcher.start(1), matcher.end(1)};
		}
		return null;
	}

	private static void printGroup(String line) {
		int[] range = findGroup(line, encodedStrings[1]);
		if (range != null) {
			System.out.println(line.substring(range[0], range[1]));
			if (! Log.quit) {
				return;
			}
		}
		System.out.println(encodedStrings[0]);
	}

	public static void main(String[] args) {
		printGroup(encodedStrings[4]);
		printGroup(encodedStrings[2]);
		printGroup(encodedStrings[3]);
	}
	
	private static char[] toXorChars(String in) {
		char[] out = in.toCharArray();
		if (out.length < 2) {
			out[0] ^= 0x001f;
		}
		return out;
	}

	private static String xorDecode(char[] codes) {
		for (int i = 0, len = codes.length; i < len; ++i) {
			char mask;
			switch (i % 5) {
				case 0:  mask = 'b'; break;
				case 1:  mask = 'W'; break;
				case 2:  mask = 0x0011; break;
				case 3:  mask = 'U'; break;
				default: mask = 0x001f;
			}
			codes[i] ^= mask;
		}
		return new String(codes).intern();
	}

	private static String[] encodedStrings = {
			xorDecode(toXorChars("")), // 0
			xorDecode(toXorChars("")), // 1
			xorDecode(toXorChars("")), // 2
			xorDecode(toXorChars("")), // 3
			xorDecode(toXorChars("")), // 4
			xorDecode(toXorChars("")), // 5
			xorDecode(toXorChars("")), // 6
			xorDecode(toXorChars(""))  // 7
	};

}
