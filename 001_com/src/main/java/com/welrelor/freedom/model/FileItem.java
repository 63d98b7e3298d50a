package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * A file in the file tree.
 */
public class FileItem extends FileNode implements FileNode2, Serializable
{
	/**
	 * Not final; every new FileItem starts with this icon.
	 */
	private static String DEFAULT_ICON = "ic/file.gif";
	
	/**
	 * This file item appears to be a file.
	 */
	public boolean isFile()
	{
		return true;
	}
	
	public boolean getRank()
	{
		// The parent must be a non-null FileNode, or this call throws.
		return ((FileNode)getParentNode()).getRank();
	}
	
	private String icon;
	
	protected long size2;
	
	/** Sets the icon path. */
	public void setIcon(String s)
	{
		icon = s;
	}
	
	/** Returns the icon path. */
	public String getIconPath()
	{
		return icon;
	}
	
	/** Updates the size of the file. */
	public void setSize2(long l)
	{
		size2 = l;
	}
	
	public long getSize()
	{ 
		return size2;
	}
	
	public FileItem(String name, long size2, long revIn)
	{
		super(name, revIn);
		// setIcon() may later replace this default icon, even with null.
		icon = DEFAULT_ICON;
		this.size2 = size2;
	}
}
