package com.welrelor.mail.delivery;

/**
 * Footer settings for a sender's domain.
 */

public class MailFooter {
	
	public MailFooter() {
		super();
	}
	
	/**The footer text*/
	public String footerText; 
	
	/**Whether to add this to internal mails*/
	public boolean internalFooter;
	
	/**Whether to add this to external mails*/
	public boolean externalFooter;
}
