/*
 * Plain tree node whose getFullPath always returns an empty string.
 */
package com.welrelor.freedom.model;

public class TextNode extends TreeNode
{
	public String getFullPath()
	{
		return "";
	}
	
	public TextNode(String name)
	{
		super(name);
	}

}
