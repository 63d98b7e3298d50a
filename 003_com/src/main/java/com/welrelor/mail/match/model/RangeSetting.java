/*
 * Setting that holds a RangeList by reference; it is null until setRanges is called.
 */
package com.welrelor.mail.match.model;

import com.welrelor.mail.imap.RangeList;

public class RangeSetting extends Setting {
	private RangeList ranges;

	public RangeList getRanges() {
		return ranges;
	}

	public void setRanges(RangeList ranges) {
		this.ranges = ranges;
	}
}
