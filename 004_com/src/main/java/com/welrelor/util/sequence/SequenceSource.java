package com.welrelor.util.sequence;

/**
 * Represents an abstraction of a source providing a stream of
 * id's.
 */
public interface SequenceSource
{
	public long nextValue() throws Exception;
	public long peek() throws Exception;

	/** nextValue() under the name that the record classes call */
	public default long nextId() throws Exception {
		return nextValue();
	}
}
