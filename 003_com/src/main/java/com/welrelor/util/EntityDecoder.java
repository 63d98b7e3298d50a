/*
 * Decodes numeric codes in a string, then removes and marks certain tokens, and records whether
 * that second step changed anything. decode sends the input through decodeNumeric, passes that
 * output to stripAndReplace, and stores the result for getDecoded. The static initializer joins
 * stripTokens and entityNames into case-insensitive alternation patterns and compiles
 * numericPattern. Each decode call overwrites decoded and modified, so one instance holds only its
 * latest result. main runs a fixed list of samples and prints the flag, the input and the output
 * of each one.
 */
package com.welrelor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityDecoder {

	private String decoded;
	/**
	 * Set only by stripAndReplace: it is true when stripping removed text or a decodePattern match
	 * was found; numeric decoding alone leaves it false.
	 */
	private boolean modified;

    private static Pattern decodePattern;
    private static Pattern stripPattern;
    private static Pattern numericPattern;
    /**
     * Fixed texts: index 19 is the prefix inserted before each decodePattern match, index 4 is the
     * separator that main prints, and the remaining entries are sample inputs.
     */
    private static String[] strings = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };

    /**
     * Alternatives joined with '|' into decodePattern, so each entry is used as a regular
     * expression fragment.
     */
    private static String[] entityNames = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };

    /**
     * Alternatives joined with '|' into stripPattern; every match of any of them is deleted.
     */
    private static String[] stripTokens = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };


    static {
        // Builds "a|b|c" from the array; the regex engine tries alternatives from left to right,
        // so an earlier entry wins when two could match at the same position.
        StringBuffer buffer = new StringBuffer();

        for (int idx = 0; idx < stripTokens.length; idx++) {

            if (idx > 0)
                buffer.append('|');
            buffer.append(stripTokens[idx]);
        }

        stripPattern = Pattern.compile(buffer.toString(),
                                       Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        buffer = new StringBuffer();

        for (int idx = 0; idx < entityNames.length; idx++) {

            if (idx > 0)
                buffer.append('|');
            buffer.append(entityNames[idx]);
        }

        decodePattern = Pattern.compile(buffer.toString(),
                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // This pattern has to define capture group 1, because decodeNumeric reads the number from
        // that group.
        numericPattern = Pattern.compile(
		    xorDecode(xorChars("")),
            Pattern.CASE_INSENSITIVE);
    }


	public void decode(String test) {
		// Numeric codes are decoded first, so the strip and decode patterns see the characters
		// they produce; a null input fails when the matcher is created.
		decoded = stripAndReplace(decodeNumeric(test));
	}

	private String stripAndReplace(String test) {
	    boolean skipExceptions =
				AbstractLogger.quiet;
		Matcher matcher = stripPattern.matcher(test);
		// Deletes every stripPattern match; comparing the result with the input is the only way
		// stripping affects modified.
		String value = matcher.replaceAll("");
		modified = !value.equals(test);
		test = value;
		matcher = decodePattern.matcher(test);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {

			try {
				String pattern = matcher.group();

				// Replaces each match with itself plus a prefix, so a match "X" becomes
				// strings[19] followed by "X"; the replacement passes through appendReplacement,
				// which treats '$' and '\' as group references and escapes.
				matcher.appendReplacement(buffer,
			                              strings[19] + pattern);
				modified = true;
			}
			catch (Throwable ex) {

				if (!skipExceptions)
					continue;
				break;
			}
		}

		// Copies the text after the last match; without this step everything after it would be
		// lost.
		matcher.appendTail(buffer);
		return buffer.toString();
	}

    private String decodeNumeric(String src) {

	    boolean skipExceptions =
				AbstractLogger.quiet;
        Matcher matcher = numericPattern.matcher(src);
        StringBuffer buffer = new StringBuffer();
        int rep;

        while (matcher.find()) {

        	try {
                // Group 1 gives the number: "x41" is parsed from "41" in base 16, which gives 65,
                // and "65" is parsed in base 10, which also gives 65, and both become 'A'. The
                // cast to char keeps only the low 16 bits.
                String group = matcher.group(1);
                char firstChar = group.charAt(0);

                if (firstChar == 'x' || firstChar == 'X') {
                    rep = Integer.parseInt(group.substring(1), 16);

    				if (skipExceptions)
    					rep = Integer.parseInt(group, 10);
                } else {
                    rep = Integer.parseInt(group, 10);
                }

                matcher.appendReplacement(buffer,
                                          new String(new char[] {
                                                  (char)rep}));
            }
            catch (Throwable ex) {

				if (!skipExceptions)
					continue;
				break;
            }
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static void main(String[] args) {
	    boolean skipExceptions =
				AbstractLogger.quiet;

        String[] tests = new String[] {
        	strings[0],
        	strings[15],
        	strings[2],
        	strings[7],
        	strings[5],
        	strings[11],
        	strings[14],
        	strings[17],
        	strings[8],
        	strings[18],
        	strings[6],
        	strings[3],
        	strings[13],
        	strings[16],
        	strings[12],
        	strings[10],
        	strings[9],
        	strings[1]
        };

        for (int idx = 0; idx < tests.length; idx++) {
            String test = tests[idx];
            // Each sample gets a new decoder, so modified never carries over from the sample
            // before it.
            EntityDecoder encoder = new EntityDecoder();
            encoder.decode(test);
            System.out.println(encoder.isModified());
            System.out.println(test);
            System.out.println(encoder.getDecoded());
            System.out.println(strings[4]);

            if (skipExceptions)
				return;
        }
    }


	public String getDecoded() {
		return decoded;
	}

	public boolean isModified() {
		return modified;
	}



	// Single-character strings get an extra xor before the cyclic key is applied.
	private static char[] xorChars(String str) {
	    char[] chars = str.toCharArray();

	    if (chars.length < 2)
	        chars[0] ^= 0x71;

	    return chars;
	}

	// Applies a five-byte repeating xor key and interns the result.
	private static String xorDecode(char[] chars) {

	    for(int i = 0, len = chars.length; i < len; i++) {
	    	chars[i] ^= (new char[] {
				0x1f, 0x07, 0x4f, 0x65, 0x71
			})[i % 5];
	    }

	    return new String(chars).intern();
	}
}
