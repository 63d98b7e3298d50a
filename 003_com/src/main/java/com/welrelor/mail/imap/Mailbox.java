/*
 * One mail folder as IMAP commands see it: message, recent and unseen counts, UID validity and
 * next UID, per-message flags, headers, dates and files, and copying, appending, expunging,
 * locking, subscription and saving. Most methods that touch messages or storage throw Exception.
 * Several lookups come in two forms, by int sequence index or by long UID, and getMessageList
 * gives a MessageList offering both.
 */
package com.welrelor.mail.imap;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetHeaders;

public interface Mailbox {
	/**
	 * The system flag names as one space-separated string; \Recent is kept in its own constant.
	 */
	public static final String SYSTEM_FLAGS = "\\Seen \\Answered \\Flagged \\Deleted \\Draft";
	public static final String RECENT_FLAG = "\\Recent";
	
	public abstract int getMessageCount();
	public abstract long getUidValidity()
			throws Exception;
	public abstract int getNextUid()
			throws Exception;
	/**
	 * Takes and returns raw Lists whose element types are left to implementations.
	 */
	public abstract List filterByUids(List uidSet)
			throws Exception;
	public abstract int getRecentCount()
			throws Exception;
	public abstract int getUnseenCount()
			throws Exception;
	public abstract int getFirstUnseen()
			throws Exception;
	public abstract void copyByIndex(int index, Mailbox mailbox)
			throws Exception;
	public abstract void copyByUid(long uid, Mailbox mailbox)
			throws Exception;
	public abstract boolean canWrite()
			throws Exception;
	public abstract void expunge()
			throws Exception;
	public abstract boolean isReadOnly()
			throws Exception;
	public abstract MessagePart getMessagePart(MessageInfo messageinfo)
			throws Exception;
	public abstract MessageList getMessageList()
			throws Exception;
	public abstract void lock()
			throws Exception;
	public abstract void unlock()
			throws Exception;
	public abstract String getFlagsByIndex(int index)
			throws Exception;
	public abstract String getFlagsByUid(long uid)
			throws Exception;
	public abstract InternetHeaders getHeadersByIndex(int index)
			throws Exception;
	public abstract InternetHeaders getHeadersByUid(long uid)
			throws Exception;
	public abstract Date getDateByUid(long uid)
			throws Exception;
	public abstract boolean isLocked()
			throws Exception;
	public abstract File getMessageFile(MessageInfo messageinfo)
			throws Exception;
	public abstract boolean setFlag(MessageInfo messageinfo, String name)
			throws Exception;
	public abstract boolean hasFolder(String name)
			throws Exception;
	public abstract boolean isEmpty()
			throws Exception;
	public abstract boolean checkSession(ImapSession session)
			throws Exception;
	public abstract void setReadOnly(boolean flag);
	public abstract boolean isWritable();
	public abstract String getNamespace();
	public abstract String getOwner();
	public abstract int getSequenceNumber(long uid)
			throws Exception;
	/**
	 * Raw Sets; their element type is left to implementations.
	 */
	public abstract Set getPermanentFlags();
	public abstract Set getAllowedFlags();
	public abstract void markRead(long uid)
			throws Exception;
	public abstract String getName();
	public abstract String getPath();
	public abstract boolean isOpen();
	public abstract boolean appendFile(File file, MailFlags mailflags, Date date, boolean flag)
			throws Exception;
	public abstract void setSubscribed(boolean flag);
	public abstract boolean isSubscribed();
	public abstract boolean isSelectable();
	public abstract boolean isHidden();
	public abstract void close()
			throws Exception;
	public abstract boolean isDirty();
	public abstract void save()
			throws Exception;
	public abstract boolean isExpunged();
}
