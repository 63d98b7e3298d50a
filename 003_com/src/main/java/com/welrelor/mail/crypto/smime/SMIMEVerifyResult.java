/*
 * Wraps an integer verification code for S/MIME; resultNotSigned is the shared instance for code
 * 0.
 */
package com.welrelor.mail.crypto.smime;

import com.welrelor.mail.crypto.VerifyResult;

import java.io.Serializable;

public class SMIMEVerifyResult extends VerifyResult implements Serializable {

	public SMIMEVerifyResult(int rc)
	{
		super(rc);
	}
	
	public static final SMIMEVerifyResult resultNotSigned = new SMIMEVerifyResult(0);
}
