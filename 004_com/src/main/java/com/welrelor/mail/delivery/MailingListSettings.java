package com.welrelor.mail.delivery;

/**
 * Settings of a mailing list.
 */

public class MailingListSettings {
	
	public MailingListSettings() {
		super();
	}
	
	/**The reply-to address for this list*/
	public String replyTo; 
	
	/**The default footer to apply to messages sent to list*/
	public MailFooter footer;
}
