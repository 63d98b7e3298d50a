/*
 * Supplies full S/MIME certificates for one user account to the mail crypto layer, which calls get
 * with a BouncyCastle RecipientId naming a certificate by issuer and serial number. The lookup
 * goes to FullCertService under the account's user key, and each step is logged at level 141.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.mail.crypto.smime.SMIMEFullCertRetriever;
import com.welrelor.util.Log;

import org.bouncycastle.cms.RecipientId;

public class FreedomFullCertRetriever implements SMIMEFullCertRetriever {

	/**
	 * Set once by the constructor; it gives both the user key for the lookup and the qualified
	 * name written into every log line.
	 */
	private UserAccount account;

	public FreedomFullCertRetriever(UserAccount account) {
		this.account = account;
	}

	/**
	 * Returns the service's certificate, or null when nothing matches or the lookup throws.
	 * Exceptions are logged at level 140 and not rethrown, so callers see a failure the same way
	 * as a missing certificate.
	 */
	public SMIMEFullCert get(RecipientId issuerSerial) {

		SMIMEFullCert fullCert = null;

		try {
			Log.logLevel(141, strings[1] + account.getQualifiedName() + strings[0] + issuerSerial + "");
			fullCert = FullCertService.instance.getFullCertByRecipientId(account.getUserKey(), issuerSerial);
			if (fullCert == null) {
				Log.logLevel(141, strings[4]);
				if (!DatabaseType.testMode) {
					return fullCert;
				}
			}
			Log.logLevel(141, strings[3]);
			return fullCert;
		} catch (Exception e) {
			Log.logMessageAndError(140, strings[2] + account.getQualifiedName() + strings[0] + issuerSerial + "", e);
		}

		return null;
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
		if (len < 2) charArray[0] = (char)(charArray[0]^110);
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
				index0=26;
				break;
			case 1:
				index0=66;
				break;
			case 2:
				index0=45;
				break;
			case 3:
				index0=120;
				break;
			default:
				index0=110;
				break;
			}
			int temp0=b[i0];
			temp0^=index0;
			b[i0]=(char)temp0;
		}

		return new String(b).intern ();
	}
}
