package com.welrelor.freedom.model;

/**
 * A simple placeholder node. 
 */
public class Placeholder extends TreeNode
{
	
	public Placeholder()
	{
		// Uses an empty name.
		super("");
	}
	
	public Placeholder(String s)
	{
		super(s);
	}

}
