/*
 * Creates NamedSource stores whose empty records are LabeledRecord instances, so rows read through
 * such a store include the label column.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.DbRecord;

class LabeledSource extends NamedSource {
	
	LabeledSource(String name) {
		super(name);
	}
	
	protected DbRecord newRecord() throws Exception {
		return new LabeledRecord(this);
	}
}
