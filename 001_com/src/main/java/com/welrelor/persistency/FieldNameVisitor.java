/*
 * Callback that receives each persisted column name, one call per name.
 */
package com.welrelor.persistency;

public interface FieldNameVisitor {
	void addFieldName(String fieldName);
}
