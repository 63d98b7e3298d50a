/*
 * String key/value pair, set directly or built from an attachment, which gives its internal file
 * path as key and display name as value.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.datum.BaseAttachment;

class AccountPair {
	AccountPair(MailSender sender, BaseAttachment attachment) {
		key = attachment.getInternalFilePath();
		value = attachment.getDisplayName();
	}

	String key;
	String value;
	AccountPair(MailSender sender, String key, String value) {
		this.key = key;
		this.value = value;
	}
}
