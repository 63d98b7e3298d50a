package com.welrelor.freedom.common;

/**
 * <code>Attachable</code> objects can be attached to emails using
 * the datum attachment mechanism.
 */
public interface Attachable {

	/**
	 * Determines whether this datum can be externalized.
	 */
	public boolean isExternalizable();

}
