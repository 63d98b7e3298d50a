/*
 * Looks up a stored certificate by unique ID, flagging the chain's first lookup.
 */
package com.welrelor.mail.crypto.smime;

public interface SMIMEPublicCertRetriever {
	SMIMEPublicCert get(String certUniqueID, boolean isTopLevel);
}
