package com.welrelor.mail.mime;

import com.welrelor.mail.MailUtil;
import com.welrelor.util.WrappedException2;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class DecodedAddress extends InternetAddress {
	
	/**
	 * Constructor.
	 * 
	 * @param  address (InternetAddress) The address to decode.
	 * @throws AddressException If the address can't be parsed
	 */
	public DecodedAddress(InternetAddress address) throws AddressException {
		super(address.toString());
	}		
	

	/**
	 * @return (String) The personal name of this address in its encoded form.
	 */
	public String getEncodedPersonal() {
		return encodedPersonal;
	}

	
	/**
	 * @return (String) The decoded personal name of this address, or null if there is none.
	 * @see    javax.mail.internet.InternetAddress
	 */
	@Override
	public String getPersonal() {
		String pers = getEncodedPersonal();
		if( pers == null)
			return null;
		
		try {
			return MailUtil.decodeHeader( pers);
			
		} catch( Exception ex) {
			throw new WrappedException2(ex);
		}
	}

}
