/*
 * Folder node that adds a public alias string; constructors without a revision pass -1, and only
 * the constructor taking an alias sets it.
 */
package com.welrelor.freedom.model;

/**
 * A file folder with an optional alias.
 */
public class AliasedFileFolder extends FileFolder2
{
	public String alias;
	
	public AliasedFileFolder(String name, String path, long rev) throws LocalizedException
	{
		super(name, path, rev);
	}
	
	public AliasedFileFolder(String name, String path, String alias)
	throws LocalizedException
	{
		this(name, path, -1L);
		this.alias = alias;
	}
	
	public AliasedFileFolder(String name, String path) throws LocalizedException
	{
		this(name, path, -1L);
	}
}
