/*
 * Immutable pair of long bounds for a block of ids, with both ends inclusive as SequenceGenerator
 * uses them. The constructor throws when end is not greater than start, so each range holds at
 * least two ids; for example, (10, 11) is the smallest range starting at 10.
 */
package com.welrelor.util.sequence;

/**
 * Identifies a start and end value of a range of id's
 */
public class IdRange
{
	private long start;
	private long end;
		
	public IdRange(long start, long end) throws Exception {
		if (end <= start) throw new Exception(rangeError);
		this.start = start;
		this.end = end;
	}
	
	public long getStart() {
		return start;
	}
	
	public long getEnd() {
		return end;
	}
	
	private static String rangeError = decodeString( toChars("") );
	
	private static char[] toChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (90 ^ c[0]);
		}

		return c;
	}

	private static String decodeString(char[] s) {
		for (int i = 0, length = s.length; i < length; i++) {
			int xor;
			switch (i % 5) {
			case 0: xor = 38; break;
			case 1: xor = 75; break;
			case 2: xor = 80; break;
			case 3: xor = 85; break;
			default: xor = 90;
			}
			s[i] = (char) (s[i] ^ xor);
		}
		return new String(s).intern();
	}

	/**
	 * Static flag read by BlockRangeAllocator and PooledSequence, and inverted by
	 * PooledSequence.nextValue once SharedCounters.counter is nonzero.
	 */
	public static boolean trace;	
}
