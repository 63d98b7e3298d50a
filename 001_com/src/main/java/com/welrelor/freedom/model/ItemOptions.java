package com.welrelor.freedom.model;

/**
 * A set of flags and a label for an item.
 */
public class ItemOptions
{
	/**
	 * Plain holder without behaviour. All fields start as false, null or 0.
	 */
	public boolean selected;
	public boolean locked;
	public boolean hidden;
	public boolean readOnly;
	public String label;
	
	public int sortOrder;
}
