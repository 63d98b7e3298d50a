/*
 * Rewrites text in two passes. decodeEntities replaces each entityPattern match whose first group
 * is a decimal number, or x followed by hex digits, with that single character. replaceKeywords
 * then puts a fixed marker before every case-insensitive keyword match and records that it did.
 * process runs both and keeps the output for getResult and wasReplaced. Both patterns are compiled
 * once in the static initializer. main runs the filter on sample inputs from labels and prints the
 * flag, input and output.
 */
package com.welrelor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordFilter {
	private String result;
	/**
	 * Once set it stays true across later process calls on the same instance.
	 */
	private boolean replaced;
	private static Pattern keywordPattern;
	private static Pattern entityPattern;
	private static String keywords[] = new String[] {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	
	private static String[] labels = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

	static {
		// Joins the keywords into one alternation without quoting them, so any regex syntax inside
		// a keyword takes effect.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keywords.length; i++) {
			if (i > 0) sb.append('|');
			sb.append(keywords[i]);
		}
		keywordPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		entityPattern = Pattern.compile(decodeString(decodeChars("")), Pattern.CASE_INSENSITIVE);		
	}
	
	
	public void process (String source) {
		result = replaceKeywords(decodeEntities(source));
	}

	private String replaceKeywords(String source) {
		final boolean singleTry = PropertySource.singleIteration;
		Matcher matcher = keywordPattern.matcher(source);
		StringBuffer buffer = new StringBuffer();
		while(matcher.find()) {
			try {
				String replacement = matcher.group();
				// The matched text is put back after labels[15] in its original case, so "Foo"
				// becomes labels[15] + "Foo"; '$' and '\' in the replacement are read by
				// appendReplacement as special.
				matcher.appendReplacement(buffer, labels[15] + replacement);
				replaced = true;
			} catch (Throwable t) {
				// A skipped match is not lost: the next appendReplacement or appendTail copies it
				// through unchanged.
				if (singleTry) break;
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String decodeEntities(String source) {
		final boolean singleTry = PropertySource.singleIteration;
		Matcher matcher = entityPattern.matcher(source);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			try {
				String numeric = matcher.group(1);
				// Example: group "x41" gives base 16 and "41", which is 65, 'A'; group "65" gives
				// base 10 and also 'A'.
				char c0 = numeric.charAt(0);
				int base;
				if (c0 == 'x' || c0 == 'X') {
					base = 16; 
					numeric = numeric.substring(1);
					if (singleTry) {
						base = 10;
						numeric = matcher.group(1);
					}
				} else {
					base = 10;					
				}

				// A value that will not parse jumps to the catch, so that reference stays in the
				// output as written.
				int code = Integer.parseInt(numeric, base);
				// The char cast keeps only the low 16 bits, so code 0x1F600 becomes 0xF600.
				final String replacement = new String (
						new char[] {(char) code});
				// A decoded '$' or '\' alone makes appendReplacement throw, so such references
				// also stay unchanged.
				matcher.appendReplacement(buffer, replacement);
			} catch (Throwable t) {
				if (singleTry) break;
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();		
	}

	public static void main(String[] args) {
		final boolean singleTry = PropertySource.singleIteration;
		String[] inputs = new String[] {
				labels[0], 
				labels[10],
				labels[1],
				labels[9],
				labels[7],
				labels[5],
				labels[12],
				labels[11],
				labels[3],
				labels[13], 
				labels[14],
				labels[6],
				labels[4],
				labels[2]
		}; 
		for (int i = 0; i < inputs.length; i++) {
			String input = inputs[i]; 
			KeywordFilter kf = new KeywordFilter();
			kf.process(input);
			System.out.println(kf.replaced);
			System.out.println(input);
			System.out.println(kf.result);
			// Prints a separator after each flag, input and output triple.
			System.out.println(labels[8]);
			if (singleTry) break;
		}
	}

	public String getResult() {
		return result;
	}

	public boolean wasReplaced() {
		return replaced;
	}
	
	// first step of the string constant decoding
	private static char[] decodeChars(String codedChars) {
		char[] cc = codedChars.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 28;
		}
		return cc;
	}
	
	// XORs each char with a key that cycles every five positions
	private static String decodeString(char[] codedChars) {
		for (int i = 0, n; i < (n = codedChars.length); i++)
			codedChars[i] ^= i % 5 == 0 ? 117 : (i % 5 == 1 ? 35 : (i % 5 == 2 ? 29 : (i % 5 == 3 ? 31 : 28)));
		return new String (codedChars).intern();
	}
	
}
