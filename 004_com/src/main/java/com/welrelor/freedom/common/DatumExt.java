/*
 * Pairs a Datum with an arbitrary attribute object; the long constructor boxes its value into a
 * Long.
 */
package com.welrelor.freedom.common;

public class DatumExt {
	private Datum datum;
	private Object attribute;
	
	public DatumExt(final Datum datum, Object attribute) {
		this.datum = datum;
		this.attribute = attribute;
	}
	
	public DatumExt(final Datum datum, long longAttribute) {
		this(datum, new Long(longAttribute));
	}
	
	public Datum getDatum() {
		return this.datum;
	}
	
	public Object getAttribute() {
		return this.attribute;
	}
}
