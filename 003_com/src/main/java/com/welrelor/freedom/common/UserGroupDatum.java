/*
 * Names a user group, and its instances always report themselves as non-folders.
 */
package com.welrelor.freedom.common;

public class UserGroupDatum extends Datum {

	/**
	 * Constructor
	 */
	public UserGroupDatum(String name) {
		super(name);
	}

	// @see com.welrelor.freedom.common.Datum#isFolder()
	@Override
	public boolean isFolder() {
		return false;
	}

}
