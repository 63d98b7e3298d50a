/*
 * Hands out consecutive long ids from the current IdRange and asks its RangeSource for the next
 * range once the cursor passes the inclusive end. The constructor fetches the first range, and
 * both methods are synchronized so the cursor and the range change together.
 */
package com.welrelor.util.sequence;

public class SequenceGenerator
implements SequenceSource
{
	RangeSource source;
	long cursor;
	IdRange currentRange;

	protected void fetchBlock() throws Exception {
		currentRange = source.nextRange();
		cursor = currentRange.getStart();
	}
	
	public SequenceGenerator(RangeSource source) throws Exception {
		this.source = source;
		fetchBlock();		
	}
	
	public synchronized long nextValue() throws Exception {
		if (cursor > currentRange.getEnd()) {
			fetchBlock();
		}
		
		return cursor++;
	}
	
	/**
	 * peek can also fetch a new range, so it returns the value that the next nextValue call will
	 * return.
	 */
	public synchronized long peek() throws Exception {
		if (cursor > currentRange.getEnd()) {
			fetchBlock();
		}
		return cursor;
	}
}
