/*
 * Collects per-folder unread mail counts as Entry objects, in the order addEntry is called, along
 * with a separately set hasNew flag. getEntries returns the live list, so entries added later also
 * appear through a collection obtained earlier.
 */
package com.welrelor.freedom.common;

import java.util.ArrayList;
import java.util.Collection;

public class NotificationMailInfo implements NotificationInfo
{
	public void addEntry(long idFolder, int numUnreadMails)
	{
		Entry e = new Entry();

		e.idFolder = idFolder;
		e.numUnreadMails = numUnreadMails;
		entries.add(e);
	}
	
	public Collection getEntries()
	{
		return entries;
	}
	
	public boolean getHasNew()
	{
		return hasNew;
	}

	public void setHasNew(boolean hasNew)
	{
		this.hasNew = hasNew;
	}

	/**
	 * A non-static inner class, so each Entry keeps a reference to the NotificationMailInfo that
	 * created it.
	 */
	public class Entry
	{
		public long idFolder;
		public int numUnreadMails;
	}

	private boolean hasNew;
	private ArrayList entries = new ArrayList();
}
