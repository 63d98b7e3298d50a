package com.welrelor.freedom.common;

/**
 * The <code>AttachmentHolder</code> interface is implemented by objects
 * that carry attachments.
 */
public interface AttachmentHolder {

	/**
	 * Returns the data for the attachments.
	 * @return data for the attachments of this message
	 */
	Attachment[] getAttachments();

	/**
	 * Sets the attachments.
	 * @param attachments data of the attachments of this mail
	 */
	void setAttachments(Attachment[] attachments);

}
