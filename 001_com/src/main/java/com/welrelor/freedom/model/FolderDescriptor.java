/*
 * Tree node describing a folder by an int type, a title, a path and an address; the one-argument
 * constructor makes up a name from the clock, random text and the type.
 */
package com.welrelor.freedom.model;

import com.welrelor.util.RandomStrings;

/**
 * A node describing a folder.
 */
public class FolderDescriptor extends TreeNode
{
	public static final int TYPE_10 = 10;
	public static final int TYPE_9 = 9;
	public static final int TYPE_8 = 8;
	public static final int TYPE_7 = 7;
	public static final int TYPE_6 = 6;
	public static final int TYPE_5 = 5;
	public static final int TYPE_4 = 4;
	public static final int TYPE_3 = 3;
	public static final int TYPE_2 = 2;
	public static final int TYPE_1 = 1;
	public static final int TYPE_0 = 0;
	
	private int type;
	private String title;
	private String path, address;
	
	public int getType()
	{
		return type;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setTitle(String s)
	{
		title = s;
	}
	
	/** Names the node after the current time, a random part and the type. */
	public FolderDescriptor(int type)
	{
		// Example: if currentTimeMillis returns 255 and type is 4, the name is "ff_" plus the
		// RandomStrings.generate(6) text plus "_4"; two calls in the same millisecond differ only
		// in that random part.
		this(Long.toHexString(System.currentTimeMillis())
			+ '_'
			+ RandomStrings.generate(6)
			+ '_'
			+ type, type);
	}
	
	public FolderDescriptor(String s, int type)
	{
		super(s);
		setType(type);
	}
}
