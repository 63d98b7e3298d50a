/*
 * Edits the tag text of a source string in place. For each tag whose first token matches
 * messages[3], ignoring case, and whose default group value starts with messages[5], ignoring
 * case, it builds replacement text and substitutes it into source. It then marks the rewriter as
 * changed. Callers construct it, call parse, then read getSource and isChanged.
 */
package com.welrelor.util;

import java.io.File;
import java.io.IOException;

/**
 * Rewrites matching tags in the source text and records whether anything was
 * changed.
 */
public class IncludeRewriter extends TagParser {

	private String source;
	private boolean changed;

	@Override
	protected void onTag(String tag) {
		try {
			String firstToken = TagParser.trimToToken(tag);
			if (!firstToken.equalsIgnoreCase(messages[3])) {
				return;
			}
			// bounds holds the start and end offsets of the default group inside the tag; null
			// means the tag has none and is left as is.
			int[] bounds = TagParser.findDefaultGroup(tag);
			if (bounds != null) {
				String url = tag.substring(bounds[0], bounds[1]);
				if (!url.toLowerCase().startsWith(messages[5])) {
					return;
				}
				StringBuffer rewrite = new StringBuffer();
				// The rewrite keeps the tag text before the group, puts messages[2] where the
				// group was, and then adds the rest of the tag, messages[6] and the original url.
				rewrite.append(tag.substring(0, bounds[0]));
				rewrite.append(messages[2]);
				ending: {
					// For a tag ending in '/', the tail loses its last char and the rewrite ends
					// with messages[4]; other tags keep the whole tail and end with a single
					// quote. When AbstractLogger.quiet is set, both forms are appended.
					if (tag.charAt(tag.length() - 1) == '/') {
						rewrite.append(tag.substring(bounds[1], tag.length() - 1));
						rewrite.append(messages[6]);
						rewrite.append(url);
						rewrite.append(messages[4]);
						if (!AbstractLogger.quiet) {
							break ending;
						}
					}
					rewrite.append(tag.substring(bounds[1]));
					rewrite.append(messages[6]);
					rewrite.append(url);
					rewrite.append('\'');
				}
				// The original tag text is the search key, so the edit applies to the accumulated
				// source and not to the tag string alone.
				source = StringUtils.replaceAll2(source, tag,
						rewrite.toString());
				changed = true;
			}
		} catch (Throwable x) {
			// Any failure is logged at level 2 and the tag is skipped; changed is set only after
			// source has been replaced.
			Log.logErrorAtLevel(2, x);
		}

	}

	public IncludeRewriter(String source) {
		super(source);
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public boolean isChanged() {
		return changed;
	}

	public static void main3(String args[]) {
		String source = null;
		try {
			// A read failure is ignored, which leaves source null when it is passed to the
			// constructor.
			source = StringUtils.readFile(new File(messages[1]));
		} catch (IOException e) {
		}
		IncludeRewriter rewriter = new IncludeRewriter(source);
		rewriter.parse();
		source = rewriter.getSource();
		System.out.println(messages[0] + source);
	}

	private static char[] toXorChars(String x) {
		char[] zz = x.toCharArray();
		if (zz.length < 2) {
			zz[0] ^= 0x6f;
		}
		return zz;
	}

	private static String xorDecode(char[] x) {
		final int l = x.length;
		for (int i = 0; i < l; i++) {
			x[i] ^= i % 5 == 0 ? 0x6 : i % 5 == 1 ? 0x4d : i % 5 == 2 ? 0x74
					: i % 5 == 3 ? 0x37 : 0x6f;

		}
		return new String(x).intern();
	}

	private static String[] messages = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };
}
