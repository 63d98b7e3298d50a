/*
 * Plain holder of host, username and secure flag; constructors store nothing.
 */
package com.welrelor.freedom.account;

class AccountHolder {
	boolean secure;
	private AccountHolder(MailSender sender) {
		
	}
	
	String host;
	
	AccountHolder(MailSender sender, AccountMarker marker) {
		this(sender);
	}
	String username;
}
