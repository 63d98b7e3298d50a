/*
 * Adds a public description field to FileFolderDatum; the two shorter constructors pass a maxSize
 * of -1 to the three-argument one, which hands name, description and size to the superclass.
 */
package com.welrelor.freedom.common;

public class DescriptedFileFolderDatum extends FileFolderDatum
{
	public String description;
	
	public DescriptedFileFolderDatum(final String name, String description) throws FreedomException {
		this(name, description, -1);
	}

	public DescriptedFileFolderDatum(final String name, String description, String locale) throws FreedomException {
		this(name, description, -1);
		this.description = locale;
	}
	
	public DescriptedFileFolderDatum(final String name, String description, long maxSize) throws FreedomException {
		super(name, description, maxSize);
	}
}
