/*
 * Holds a search expression and a match type, and tests strings against them in isMatch. Matching
 * ignores case: the candidate and the expression are both lowercased on each call. The word-based
 * types split the expression on whitespace, and the other types use the whole expression.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TextUtils;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A possibly-compound string search parameter.
 */
public class StringSearchParameter implements Serializable {
    public static final int MATCH_TYPE_CONTAINS_EXACT = 0;
    public static final int MATCH_TYPE_ALL_WORDS = 1;
    public static final int MATCH_TYPE_ANY_WORD = 2;
    public static final int MATCH_TYPE_BEGIN = 3;
    public static final int MATCH_TYPE_IS_EXACTLY = 4;
	

	/**
	 * The expression to match.  It can be a single or a compound
	 * (space-delimited) sequence of strings.
	 */
	private String expression;

	/**
	 * The type of matching to use.
	 */
	private int matchType;


	public StringSearchParameter(String expression, int matchType) {
		// A null expression becomes empty, so isMatch never dereferences null here.
		this.expression = TextUtils.nullToEmpty(expression);
		this.matchType = matchType;
	}


	public String getExpression() {
		return expression;
	}


	public int getMatchType() {
		return matchType;
	}


	public boolean isMatch(String s) {
		if (s==null) return false;
		s = s.toLowerCase();

		String src = getExpression().toLowerCase();
		
		switch (getMatchType()) {
		case MATCH_TYPE_CONTAINS_EXACT:
			// An empty expression matches every non-null string, since indexOf("") is 0.
			return s.indexOf(src) != -1;
		case MATCH_TYPE_ALL_WORDS:
			{
				// With no tokens (empty or blank expression) the loop is skipped and every
				// non-null string matches.
				StringTokenizer st = new StringTokenizer(src);
				while (st.hasMoreTokens()) {
					if (s.indexOf(st.nextToken()) == -1) return false;
				}
				return true;
			}
		case MATCH_TYPE_ANY_WORD:
			{
				// With no tokens this case matches nothing.
				StringTokenizer st = new StringTokenizer(src);
				while (st.hasMoreTokens()) {
					if (s.indexOf(st.nextToken()) != -1) return true;
				}
				return false;
			}
		case MATCH_TYPE_BEGIN:
			// Also true for an empty expression.
			return s.indexOf(src) == 0;
		case MATCH_TYPE_IS_EXACTLY:
			return s.equals(src);
		default:
			// A match type outside 0 to 4 fails only when isMatch runs, not in the constructor.
			throw new RuntimeException(unknownMatchTypeMessage + getMatchType());
		}
	}

	// /BEGIN_XOR
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		if (len < 2)
			chars[len-1] ^= 'B';
		return chars;
	}

	private static String decode(char[] buf) {
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			switch(i % 5) {
				case 0:	buf[i] ^= 98; break;
				case 1:	buf[i] ^= 98; break;
				case 2:	buf[i] ^= 66; break;
				case 3:	buf[i] ^= 89; break;
				default:	buf[i] ^= 'B'; break;
			}
		}
		return new String(buf).intern();
	}
	// \END_XOR

	private static String unknownMatchTypeMessage = decode(toXorChars(""));
}
