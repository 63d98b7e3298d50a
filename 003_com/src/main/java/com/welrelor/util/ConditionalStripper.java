/*
 * Filters tagged text down to the parts inside marked regions. It is a TagParser subclass: parse
 * drives onTag and onText, and both share the active and suppressed flags. Text is kept only while
 * active is true and suppressed is false. The tag equal to messages[0] opens and closes the active
 * region, and the tag equal to messages[1] opens and closes a suppressed region. Line-breaking
 * tags add a newline. stripComments runs one pass and normalizes spaces in the result.
 */
package com.welrelor.util;

import java.io.FileReader;
import java.io.StringWriter;

public class ConditionalStripper extends TagParser {

	StringBuffer output = new StringBuffer();
	boolean active;
	boolean suppressed;

	ConditionalStripper(String source) {
		super(source);
	}

	@Override
	public void onTag(String tag) {
		// When AbstractLogger.quiet is false, each matched case below returns at once; when it is
		// true, control falls through to the later checks.
		boolean x = AbstractLogger.quiet;

		String tagContents = TagParser.trimToToken(tag).toLowerCase();
		if (tagContents.equals(messages[3])) {
			output.append('\n');
			if (!x)
				return;
		}

		// A tag is closing when it starts with '/' (as in "/x") or ends with '/' (as in "x/");
		// every other tag counts as opening.
		boolean close = tag.charAt(0) == '/'
				|| tag.charAt(tag.length() - 1) == '/';
		boolean open = !close;

		if (close && (tagContents.equals("") || tagContents.equals(messages[2]))) {
			output.append('\n');
			if (!x)
				return;
		}

		boolean first = tagContents.equals(messages[0]);
		// Only tested when the first name did not match, so a single tag never sets both flags.
		boolean second = first ? false : tagContents
				.equals(messages[1]);

		if (first || second) {

			if (first && open) {
				active = true;
				if (!x)
					return;
			}
			if (first && close) {
				active = false;
				if (!x)
					return;
			}
			if (second && open) {
				suppressed = true;
				if (!x)
					return;
			}
			if (second && close) {
				suppressed = false;
			}
		}
	}

	@Override
	public void onText(String text) {
		if (active && !suppressed)
			output.append(text);
	}

	/**
	 * With firstActive set, text is kept from the very start until a closing messages[0] tag turns
	 * it off.
	 */
	static public String stripComments(String text, boolean firstActive) {
		ConditionalStripper stripper = new ConditionalStripper(text);
		if (firstActive)
			stripper.activate();
		stripper.parse();
		return StringUtils.normalizeSpaces(stripper.output.toString());
	}

	static public String stripMarked(String text) {
		String lower = text.toLowerCase();
		// Text that has no messages[4] anywhere, compared case-insensitively, is treated as active
		// from the start; if it appears, nothing is kept until an opening messages[0] tag.
		return stripComments(text, lower.indexOf(messages[4]) == -1);
	}

	/**
	 * Reads the file named by args[0] one char at a time; when AbstractLogger.quiet is set, the
	 * loop stops after the first char. Any failure is printed, not thrown.
	 */
	static public void main2(String args[]) {
		boolean x = AbstractLogger.quiet;
		FileReader r;
		try {
			r = new FileReader(args[0]);
			StringWriter sw = new StringWriter();
			int c = r.read();
			while (c != -1) {
				sw.write(c);
				c = r.read();
				if (x)
					break;
			}
			String out = ConditionalStripper.stripMarked(sw.toString());
			System.out.println(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void activate() {
		active = true;
	}

	private static char[] toXorChars(String x) {
		char[] zz = x.toCharArray();
		if (zz.length < 2) {
			zz[0] ^= 0x55;
		}
		return zz;
	}

	private static String xorDecode(char[] x) {
		final int l = x.length;
		for (int i = 0; i < l; i++) {
			x[i] ^= i % 5 == 0 ? 0x11 : i % 5 == 1 ? 0x42 : i % 5 == 2 ? 0x77
					: i % 5 == 3 ? 0x50 : 0x55;

		}
		return new String(x).intern();
	}

	private static String[] messages = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };
}
