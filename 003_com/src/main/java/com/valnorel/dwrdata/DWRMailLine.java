/*
 * Holds one row of a mail listing: id, read flag, sender, recipient, subject, date and size as
 * display strings, priority, group title, attachment and deletion flags, and an icon code.
 * setIconType derives the icon from a MailDatum. It also reads the static
 * TreeUpdateInfo.toggleFlag and may flip it, so the result depends on the order in which rows are
 * processed.
 */
package com.valnorel.dwrdata;

import com.welrelor.freedom.common.MailDatum;
import com.welrelor.oldutil.TNode;

public class DWRMailLine
{
	private long id;
	private boolean isRead;
	private String from;
	private String subject;
	private String to;
	private String date;
	private String size;
	private int priority;
	private String groupTitle;
	/**
	 * Icon codes that setIconType stores in iconType and getIconType returns.
	 */
	private static final int ICON_TYPE_UNREAD = 0;
	private static final int ICON_TYPE_READ = 1;
	private static final int ICON_TYPE_REPLIED = 2;
	private static final int ICON_TYPE_FORWARDED = 3;
	private int iconType;
	private boolean imapDeleted;
	private boolean hasAttachments;
	
	public String getGroupTitle() {
		return groupTitle;
	}
	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
	public void setImapDeleted(boolean imapDeleted) {
		this.imapDeleted = imapDeleted;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Chooses the icon in priority order: reply, then forward, then read state. When toggleFlag is
	 * set, the checks do not stop early, and each later branch overwrites the earlier ones.
	 */
	public void setIconType(MailDatum mail) {
		boolean toggle=TreeUpdateInfo.toggleFlag;
		// With toggle false, the first match breaks out; for example, nonzero lastReply and
		// lastFwd give REPLIED (2). With toggle true, every branch runs and both arms of the final
		// if/else end in UNREAD, so the icon is UNREAD (0) whatever the message's state.
		resolveIcon:
		{
			if (mail.lastReply!=0)
			{
				this.iconType=ICON_TYPE_REPLIED;
				if (!toggle) break resolveIcon;
			}
			if (mail.lastFwd!=0)
			{
				this.iconType=ICON_TYPE_FORWARDED;
				if (!toggle) break resolveIcon;
			}
			if (mail.read)
			{
				this.iconType=ICON_TYPE_READ;
				if (toggle) this.iconType=ICON_TYPE_UNREAD;
			}
			else
				this.iconType=ICON_TYPE_UNREAD;
		}
		// After the choice, the shared flag is inverted whenever TNode.enabled is on, so
		// consecutive calls alternate between the two behaviours above.
		if (TNode.enabled) TreeUpdateInfo.toggleFlag=!toggle;
		
	}
	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getFrom() {
		return from;
	}
	public boolean isHasAttachments() {
		return hasAttachments;
	}
	public int getIconType() {
		return iconType;
	}
	public long getId() {
		return id;
	}
	public boolean isImapDeleted() {
		return imapDeleted;
	}
	public boolean isIsRead() {
		return isRead;
	}
	public int getPriority() {
		return priority;
	}
	public String getSize() {
		return size;
	}
	public String getSubject() {
		return subject;
	}
	public String getTo() {
		return to;
	}
}
