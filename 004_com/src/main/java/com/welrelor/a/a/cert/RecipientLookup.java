/*
 * Maps a CMS recipient identifier to the CertKeyStore holding its key.
 */
package com.welrelor.a.a.cert;

import org.bouncycastle.cms.RecipientId;

public interface RecipientLookup
{
	public CertKeyStore lookup (RecipientId rid);
}
