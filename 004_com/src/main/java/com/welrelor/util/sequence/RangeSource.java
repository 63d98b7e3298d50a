/*
 * Supplies successive id ranges, called again each time a consumer has used up its current one.
 */
package com.welrelor.util.sequence;

public interface RangeSource {
	public IdRange nextRange() throws Exception;
}
