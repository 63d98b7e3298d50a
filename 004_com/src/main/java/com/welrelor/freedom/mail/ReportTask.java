/*
 * Registers a mail store under an id and a static name, and creates a new MailFetchTask bound to
 * this store and its StorageConfig on each createTask call.
 */
package com.welrelor.freedom.mail;

import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.MailWorker;

public class ReportTask extends AbstractStore
{
	public ReportTask( int id, StorageConfig context )
	{
		super(id, name);
		this.context = context;
	}
	public MailWorker createTask()
	{
		return new MailFetchTask( this, context );
	}
	private StorageConfig context;
	private static String name = decode(toChars(""));
	private static char[] toChars(String arg1)
	{
		char[] c = arg1.toCharArray();
		if(c.length<2)c[0] ^= 114;
		return c;
	}

	private static String decode(char[] c)
	{
		for(int i = 0, len = c.length; i < len; i++)
		{
			// Each character is XORed with one of five keys picked by its index modulo 5, and the
			// result is interned.
			c[i] ^= i%5==0?6:i%5==1?91:i%5==2?49:i%5==3?31:114;
		}
		return new String(c).intern();
	}
}
