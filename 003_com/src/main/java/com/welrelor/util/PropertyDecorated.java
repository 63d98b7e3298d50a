/*
 * Lets an object expose an underlying object through getPropertyDecoratedObject.
 */
package com.welrelor.util;

public interface PropertyDecorated {

	public Object getPropertyDecoratedObject();

}
