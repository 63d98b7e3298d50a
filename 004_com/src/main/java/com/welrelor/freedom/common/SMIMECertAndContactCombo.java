package com.welrelor.freedom.common;

/**
 * A pair of S/MIME cert and its associated contact.
 */
public class SMIMECertAndContactCombo {

	public ContactDatum contact;
	public FreedomSMIMEPublicCert cert;
	
}
