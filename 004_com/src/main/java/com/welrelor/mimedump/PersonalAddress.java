package com.welrelor.mimedump;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
Copy of an InternetAddress
that exposes its encoded personal name.
*/
class PersonalAddress extends InternetAddress {
	PersonalAddress(InternetAddress address) throws AddressException {
		super(address.toString());
	}
	
	String getEncodedPersonal() {
		return this.encodedPersonal;
	}
}
