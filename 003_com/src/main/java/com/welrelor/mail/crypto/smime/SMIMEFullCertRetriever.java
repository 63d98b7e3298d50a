/*
 * Looks up the full certificate and key for a CMS recipient id.
 */
package com.welrelor.mail.crypto.smime;

import org.bouncycastle.cms.RecipientId;

public interface SMIMEFullCertRetriever {

  public SMIMEFullCert get(RecipientId recipientId);

}
