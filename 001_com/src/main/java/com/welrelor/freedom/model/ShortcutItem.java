/*
 * Tree node for a shortcut that is never expanded yet still reports itself as a container.
 */
package com.welrelor.freedom.model;

public class ShortcutItem extends TreeNode {
	
    public boolean isExpandable()
    {
        return false;
    }

	public String getIconPath()
	{
		return "ic/desk_now_misc.gif";
	}

    public ShortcutItem(String name)
	{
		super(name);
	}


    public boolean isContainer()
    {
        return true;
    }

	
}
