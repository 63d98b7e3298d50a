package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.crypto.VerifyResult;

import java.util.Collection;

/**
 * Captures verification results as set of KeyHolder instances.
 *
 */
public class SignatureVerifyResult extends VerifyResult {
	/**
	 * Signature could not be verified since there was no
	 * public key for the signature.
	 */
	public static final int STATUS_KEY_MISSING = 10;
	
	public long keyId;
	public Collection results;
	
	public SignatureVerifyResult(int i_statusCode) {
		super(i_statusCode);
	}
	
	public SignatureVerifyResult(int i_statusCode, long i_keyId) {
		this(i_statusCode);
		keyId = i_keyId;
	}
	
	public static final SignatureVerifyResult UNSIGNED_RESULT = new SignatureVerifyResult(PgpUtils.STATUS_UNSIGNED);
}
