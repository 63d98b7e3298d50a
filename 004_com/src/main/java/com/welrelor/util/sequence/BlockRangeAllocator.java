package com.welrelor.util.sequence;

import com.welrelor.util.SharedCounters;

/**
 * Splits the ranges of a RangeSource into blocks of id's.
 */
public class BlockRangeAllocator
implements RangeSource
{
	RangeSource source;
	int blockSize;
	long nextId;
	IdRange currentRange;
	
	
	/**
	 * @param blockSize is the size of the allocated block of id's
	 * @param source provides the ranges that are split into blocks;
	 * a new range is fetched from it when the current one is used up.
	 */
	public BlockRangeAllocator(int blockSize, RangeSource source) throws Exception {
		this.source = source;
		this.blockSize = blockSize;
		fetchBlock();
	}

	
	public synchronized IdRange nextRange() throws Exception {
		boolean trace = IdRange.trace;
		if (nextId > currentRange.getEnd()) {
			fetchBlock();
		}
		
		long end = nextId + blockSize - 1;
		if (end > currentRange.getEnd()) end = currentRange.getEnd(); 
		IdRange range = new IdRange(nextId, end);
		nextId = end+1;
		if (trace) {
			SharedCounters.counter++;
		}
		return range;
	}
	
	protected void fetchBlock() throws Exception {
		currentRange = source.nextRange();
		nextId = currentRange.getStart();
	}


}
