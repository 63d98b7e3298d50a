/*
 * Provides a record registry that builds every record, whatever the type id, as a new instance of
 * one class through its no-argument constructor.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.TypedRecord;

class ReflectiveFactory extends DbBase {

	Class target;

	public TypedRecord createRecord(int typeId) throws Exception {
		return (TypedRecord) target.newInstance();
	}

	ReflectiveFactory(Class target) {
		this.target = target;
	}
}
