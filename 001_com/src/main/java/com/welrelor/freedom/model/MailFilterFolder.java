/*
 * Container node named "Mail filters" whose sortedChildren sorts the child array with an
 * EntryComparator before returning it.
 */
package com.welrelor.freedom.model;

import com.welrelor.util.SortUtil;

public class MailFilterFolder extends TreeNode
{
	public boolean isContainer()
	{
		return true;
	}
	
	public TreeNode[] sortedChildren()
	{
		TreeNode[] tn = getChildren();
		SortUtil.sort(tn, new EntryComparator(this, null));
		return tn;
	}

	public MailFilterFolder()
	{
		super("Mail filters");
	}
}
