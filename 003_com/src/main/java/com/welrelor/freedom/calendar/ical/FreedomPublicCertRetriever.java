/*
 * Finds a public S/MIME certificate for an email address by trying up to three user scopes in turn
 * and stopping at the first hit. get takes the community manager from RuntimeState and asks for
 * the current user class, then the user class of the account's domain, and finally the account
 * itself. findCert does each single lookup through PublicCertService and logs it at level 141.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.service.PublicCertService;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;
import com.welrelor.mail.crypto.smime.SMIMEPublicCertRetriever;
import com.welrelor.util.Log;

public class FreedomPublicCertRetriever implements SMIMEPublicCertRetriever {

	/**
	 * Package-visible and set once by the constructor; its domain id and system-user flag decide
	 * which fallback lookups get makes.
	 */
	UserAccount account;

	public FreedomPublicCertRetriever(UserAccount account) {
		this.account = account;
	}

	// falls back from the current user to the account's domain and then to the account itself
	public SMIMEPublicCert get(String emailAddress, boolean isIntellisense) {
		SMIMEPublicCert publicCert = null;

		try {
			CommunityManager communityManager = RuntimeState.getService().getCommunityManager();
			publicCert = findCert(communityManager.getCurrentUserClass(), emailAddress, isIntellisense);

			if (publicCert == null) {
				// The domain step is skipped for accounts in the default domain, so such an
				// account goes straight from the current user class to the account step.
				if (account.getDomainId() != Domain.getDefaultDomainId()) {
					publicCert = findCert(communityManager.getUserClassByCommunityId(account.getDomainId()), emailAddress, isIntellisense);
				}
				// System user names never get a lookup under their own key, so for them a miss in
				// the earlier scopes ends with null.
				if (publicCert == null && !this.account.isSystemUserName()) {
					publicCert = findCert(account, emailAddress, isIntellisense);
				}
			}
		} catch (Exception e) {
			// A lookup only runs while publicCert is still null, so any exception leaves it null
			// and get returns null after logging at level 140.
			Log.logMessageAndError(140, strings[4] + account.getQualifiedName() + strings[2] + emailAddress + "", e);
		}
		return publicCert;
	}

	private SMIMEPublicCert findCert(UserAccount account, String emailAddress, boolean isIntellisense) throws Exception {
		Log.logLevel(141, strings[3] + account.getQualifiedName() + strings[2] + emailAddress + "");
		// The third argument is the inverse of isIntellisense: lookups made for intellisense pass
		// false and all others pass true.
		FreedomSMIMEPublicCert publicCert = PublicCertService.instance.getPublicCertByUniqueId(account.getUserKey(), emailAddress, !isIntellisense);
		if (publicCert == null) {
			Log.logLevel(141, strings[1]);
			if (!DatabaseType.testMode) {
				return publicCert;
			}
		}
		Log.logLevel(141, strings[0]);
		return publicCert;
	}

	private static String[] strings;
	static {
		String [] string0=
		{
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
		};

		strings=string0;
	}

	final  private static char [] decodeChars (String s)
	{
		char [] charArray=s.toCharArray ();
		int len=charArray.length;
		if (len < 2) charArray[0] = (char)(charArray[0]^91);
		return charArray;
	}

	final  private static String decode (char[] b)
	{
		for (int i0=0,len0=b.length; len0>i0; i0++)
		{
			int index0=0;
			switch (i0%5)
			{
			case 0:
				index0=101;
				break;
			case 1:
				index0=61;
				break;
			case 2:
				index0=26;
				break;
			case 3:
				index0=125;
				break;
			default:
				index0=91;
				break;
			}
			int temp0=b[i0];
			temp0^=index0;
			b[i0]=(char)temp0;
		}

		return new String(b).intern ();
	}
}
