package com.welrelor.freedom.model;

//node standing for an action that creates a new item
public abstract class ActionItem extends TreeNode implements ItemMarker
{
	String title;

    public boolean isSelectable()
    {
        return false;
    }

    /* (non-Javadoc)
	 * @see com.welrelor.freedom.model.TreeNode#getIconPath()
	 */
	public String getIconPath()
	{
		return "ic/new.gif";
	}
	
	/**
	 * Builds the node this action stands for.
	 */
	public abstract TreeNode createNode() throws Exception;

    public ActionItem(String name)
	{
		super(name);
	}


}
