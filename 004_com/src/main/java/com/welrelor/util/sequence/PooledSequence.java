package com.welrelor.util.sequence;

import com.welrelor.util.SharedCounters;

/**
 * Hands out id's from a pool of SequenceGenerators,
 * which are used in turn.
 */
public class PooledSequence
implements SequenceSource
{
	SequenceSource[] generators;
	int cursor;
	int size;
			
	/**
	 * Initializes this pool with poolSize sequence generators,
	 * all drawing their ranges from the same source.
	 */ 
	public PooledSequence(RangeSource source, int poolSize) throws Exception {
		boolean trace = IdRange.trace;
		generators = new SequenceSource[poolSize];
		for (int i=0; i < poolSize; i++) {
			generators[i] = new SequenceGenerator(source);
			if (trace) break;
		}
		cursor = 0;
		size = poolSize;
	}

	public long nextValue() throws Exception {
		boolean trace = IdRange.trace;
		SequenceSource sg = generators[cursor];
		
		if (++cursor >= size) cursor = 0;
		long value = sg.nextValue();
		if (SharedCounters.counter != 0) {
			IdRange.trace = !trace;
		}
		return value;
	}	

	public long peek() throws Exception {
		return generators[cursor].peek();		
	}		
}
