/*
 * Mail message node that keeps header fields, flags and an attachment array alongside a count of
 * parts. setAttachments keeps the array and partCount in step, while attachmentsAvailable tells
 * whether the count is backed by a loaded array.
 */
package com.welrelor.freedom.model;

/**
 * A mail message.
 */
public class MailMessage extends TreeNode implements AttachmentHolder
{
	public static final String REPLY_PREFIX = "Re: ";
	private Attachment2[] parts;
	public int partCount;
	
	/** The subject may be different from the node name. */
	public String subject;
	public int size;
	public boolean read;
	public boolean draft;
	/** A marker for the content of this mail body. */
	public String encoding;
	
	/** The date of the message. */
	public long date;
	
	public boolean isHidden()
	{
		// Example: encoding "{B64B64}xyz" gives true; null or any other prefix gives false.
		return encoding != null
		&& encoding.startsWith(ENCODED_BODY_PREFIX);
	}
	
	public String getSender() {
		// Example: a senderName of "" falls back to senderAddress, which starts as "".
		if (senderName != null && senderName.length() > 0) {
			return senderName;
		}
		return senderAddress;
	}
	
	public boolean isExpandable()
	{
		return false;
	}
	
	public String getIconPath()
	{
		return "ic/mail.gif";
	}
	
	public String toAddresses = "", ccAddresses = "", bccAddresses = "", senderAddress = "";
	
	public String senderName;
	
	public String folder;
	
	public static final String MESSAGE_FILE_NAME = "message.html";
	
	public static final String SENT_MAIL_NAME = "sent mail";
	public static final String PARKED_MAIL_NAME = "parked mail";
	public static final String INCOMING_MAIL_NAME = "incoming mail";
	public static final String SPAM_FOLDER = "spam";
	public static final String DELETED_FOLDER = "deleted";
	public static final String SENT_FOLDER = "sent";
	public static final String DRAFTS_FOLDER = "drafts";
	public static final String INBOX_FOLDER = "in";
	
	public static final String MAIL_NAME = "Mail";
	public static final String MAIL_ALIAS_NAME = "MailAlias";
	public static final String MAIL_SERVICE_NAME = "MailService";
		
	public static final String ENCODED_BODY_PREFIX = "{B64B64}";
	
	public String resolveName(String s)
	{
		// Ignores the language and returns the subject rather than the node name.
		return subject;
	}
	
	public MailMessage(String name)
	{
		super(name);
		subject = name;
		draft = false;
		encoding = null;
		date = 0;
	}
	
	public MailMessage()
	{
		// Named "new" with an empty subject, unlike the other constructor, which copies the name
		// into the subject.
		super("new");
		subject = "";
		encoding = null;
		draft = false;
		date = 0L;
	}

	/**
	 * Whether there are no parts or the parts are loaded.
	 */
	public boolean attachmentsAvailable()
	{
		// Example: partCount 2 with parts still null gives false; partCount 0 gives true whether
		// or not parts is set.
		return (partCount == 0 || parts != null);
	}

	public void setAttachments(Attachment2[] parts)
	{
		this.parts = parts;
		// A null array resets the count to 0.
		partCount = parts == null ? 0 : parts.length;
	}
	
	public Attachment2[] getAttachments()
	{
		return parts;
	}
}
