package com.welrelor.model;

import com.welrelor.folders.SequenceSet;

/**
 * Entity holding a SequenceSet target, which is stored by reference and returned as it was set.
 */
public class Linked extends Entity {
	private SequenceSet target;

	public SequenceSet getTarget() {
		return target;
	}

	public void setTarget(SequenceSet target) {
		this.target = target;
	}
}
