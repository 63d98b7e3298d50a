/*
 * Mail folder node that holds unread and total counts, a description and read-only and subscribed
 * flags. It recognizes the well-known folders by name when `getSeparatorCount()` is 0. Unread
 * detection walks MailFolder children recursively. The count setters clear the `dirty` flag.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

import java.util.Enumeration;

public class MailFolder extends TreeNode {

	private boolean readOnly;

	private boolean subscribed;

	public static final String MAIL_FOLDER_TYPE = "mailfolder";

	public int unreadCount;

    public int totalCount;

    public String description;

    public boolean dirty = false;

	
	public boolean isDeleted(){
		// Matches only the exact name "deleted" when `getSeparatorCount()` is 0; the other
		// special-folder checks follow the same pattern.
		return getSeparatorCount() == 0 && (getName2().equals("deleted"));
	}

    public boolean isSpam()
	{
		return getSeparatorCount() == 0 && getName2().equals("spam");
	}

    public boolean isDrafts()
    {
        return getSeparatorCount() == 0 && getName2().equals("drafts");
    }

	public boolean isSent()
	{
		return getSeparatorCount() == 0 && getName2().equals("sent");
	}

    public boolean isInbox()
	{
		return getSeparatorCount() == 0 && getName2().equals("in");
    }

    /**
     * `myUnread` controls only whether this folder's own count is considered; children are always
     * checked with true, so unread mail at any depth counts.
     */
    private boolean containsUnread(boolean myUnread)
    {
        if(myUnread && unreadCount > 0)
            return true;
        Enumeration subfolders = children();
        while(subfolders.hasMoreElements())
        {
            Object child = subfolders.nextElement();
            if(child instanceof MailFolder && ((MailFolder)child).containsUnread(true))
                return true;
        }
        return false;
    }

    public boolean hasUnreadChildren()
    {
        // Passes false so that only descendants count: a folder with 5 unread and read-only-clean
        // subfolders returns false.
        return containsUnread(false);
    }

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

    public boolean isReadOnly()
	{
		return readOnly;
	}

    public void setSubscribed(boolean subscribed)
	{
		this.subscribed = subscribed;
	}

    public boolean isSubscribed()
	{
		return subscribed;
	}

    public void setDescription(String description)
	{
		this.description = description;
	}

    public String getDescription()
	{
		return description;
	}

	public String resolveName(String userLanguage) {
        return Messages.lookupOrDefault(userLanguage, "mailfolder", getName2());
	}

	public boolean isContainer() {
		return true;
	}

	public String getIconPath()
	{
		return "ic/mail_folder.gif";
	}

    public void setUnreadCount(int count)
    {
        unreadCount = count;
        dirty = false;
    }

    /**
     * Adds the same amount to both counts; adding 3 to 2 unread of 10 gives 5 of 13.
     */
    public void addCount(int count)
    {
        unreadCount += count;
        totalCount += count;
        dirty = false;
    }

	public MailFolder(String nodeName)
	{
		super(nodeName);
        // A new folder starts unsubscribed, with a fixed default description.
        description = "personal mail folder";
        subscribed = false;
    }

}
