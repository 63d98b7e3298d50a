package com.welrelor.freedom.model;

/**
 * Accessor for attachments to a holder.
 */
public interface AttachmentHolder
{
	/**
	 * MailMessage keeps partCount in step with the array passed here.
	 */
	void setAttachments(Attachment2[] a);
	Attachment2[] getAttachments();
}
