/*
 * One-method callback, registered through RecordStore.addListener to hear of changes.
 */
package com.welrelor.persistency;

public interface SaveCallback {
	void notifyChanged();
}
