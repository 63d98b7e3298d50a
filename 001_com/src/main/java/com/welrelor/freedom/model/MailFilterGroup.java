/*
 * Container node grouping RuleMatcher children under an enabled flag and an integer priority that
 * starts at 1. The match methods walk the children in order, skip other node types and return true
 * at the first rule that matches.
 */
package com.welrelor.freedom.model;

import java.util.Enumeration;

/**
 * A group of mail filter rules.
 */
public class MailFilterGroup extends TreeNode
{
	public static final String SPAM_NAME = "Spam";
	public static final String FILTERS_NAME = "Mail filters";
	
	private boolean enabled;
	/**
	 * Defaults to 1. setPriority() does not check the range.
	 */
	private int threshold = 1;
	
	/**
	 * Reports the flag set by setEnabled.
	 */
	public boolean isStop()
	{
		return enabled;
	}
	
	public void setEnabled(boolean v)
	{
		enabled = v;
	}
	
	public boolean isContainer()
	{
		return true;
	}

	/** Whether any rule of type 3 is among the children. */
	public boolean hasTypeThreeRule()
	{
		Enumeration e = children();
		while (e.hasMoreElements())
		{
			TreeNode tn = (TreeNode)e.nextElement();
			if (!(tn instanceof RuleMatcher))
				continue;
			RuleMatcher r = (RuleMatcher) tn;
			if (r.getMatchType() == 3)
				return true;
		}
		return false; 
	}
	
	public boolean matchesAny(MailMessage mm)
	{
		Enumeration e = children();
		while (e.hasMoreElements())
		{
			TreeNode tn = (TreeNode)e.nextElement();
			if (!(tn instanceof RuleMatcher))
				continue;
			// An empty group, or one with no RuleMatcher children, yields false.
			if (((RuleMatcher)tn).matches(mm))
				return true;
		}
		return false;
	}
	
	public boolean matchesText(String s)
	{
		Enumeration e = children();
		while (e.hasMoreElements())
		{
			TreeNode tn = (TreeNode)e.nextElement();
			if (!(tn instanceof RuleMatcher))
				continue;
			// Same scan as matchesAny, but each rule tests the string through matchesHeader.
			if (((RuleMatcher)tn).matchesHeader(s))
				return true;
		}
		return false;
	}
	
	public int getPriority()
	{
		return threshold;
	}
	
	public void setPriority(int spamTolerance) {
		threshold = spamTolerance;
	}
	
	public MailFilterGroup(String s)
	{
		super(s);
	}
}
