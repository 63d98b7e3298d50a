/*
 * Registers a mail store under an id and a static name, and hands out MailSendTask workers bound
 * to the ServerContext given at construction; each createTask call builds a new worker.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.MailWorker;

public class ConfigTask extends AbstractStore
{
	public ConfigTask( int id, ServerContext context ) throws Exception
	{
		super(id, name);
		this.context = context;
	}
	public MailWorker createTask()
	{
		return new MailSendTask( this, context );
	}
	public ServerContext context;
	private static String name = decode(toChars(""));
	private static char[] toChars(String arg1)
	{
		char[] c = arg1.toCharArray();
		if(c.length<2)c[0] ^= 74;
		return c;
	}

	private static String decode(char[] c)
	{
		for(int i = 0, len = c.length; i < len; i++)
		{
			// Each character is XORed in place with one of five keys chosen by its index modulo 5,
			// so indexes 0 and 5 share a key; the result is interned.
			c[i] ^= i%5==0?121:i%5==1?29:i%5==2?118:i%5==3?98:74;
		}
		return new String(c).intern();
	}
}
