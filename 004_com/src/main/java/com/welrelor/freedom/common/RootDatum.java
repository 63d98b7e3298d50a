/*
 * A Datum serving as the root, whose path is always empty.
 */
package com.welrelor.freedom.common;

public class RootDatum extends Datum {

	public RootDatum(String aName) {
		super(aName);
	}
	
	public String getPath() {
		return "";
	}
	
}
