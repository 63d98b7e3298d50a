/*
 * Tree node holding an account's status text, counters, online flag and timestamps as public
 * fields, with a fixed icon.
 */
package com.welrelor.freedom.model;

/**
 * The status of an account.
 */
public class AccountStatus extends TreeNode
{
	public String statusText;
	public long messageCount, unreadCount, quotaUsed;
	public boolean online;
	public long lastCheck, lastError, startedAt, sentCount;
	
	public String getIconPath()
	{
		return "ic/account_status.gif";
	}
	
	public AccountStatus(String name)
	{
		super(name);
	}
}
