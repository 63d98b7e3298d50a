/*
 * Splits a string one token at a time on a delimiter chosen per call, keeping a cursor that moves
 * past each delimiter found.
 */
package com.welrelor.util;

public class CharTokenizer {

	private String s;
	private int pos;
	
	public CharTokenizer(String s)
	{
		this.s = s;
	}
	
	public boolean hasMore()
	{
		return pos < s.length();	
	}
	
	public String nextToken(char delim)
	{
		int nextPos = s.indexOf(delim, pos);

		if (nextPos == -1) {
			pos = s.length();
			return s.substring(pos);
		} else {
			String res = s.substring(pos, nextPos);
			pos = nextPos+1;
			return res;
		}
	}
}
