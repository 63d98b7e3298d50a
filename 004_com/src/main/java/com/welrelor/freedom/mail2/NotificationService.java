/*
 * Answers a notification poll for one user by asking each NotificationSource in ServiceRegistry
 * for that user's information since a given time. The results go into an array, and slot 0 holds a
 * NotificationInfoTime taken after the sources are polled. init also loads AttachmentService.key
 * from the connection settings. When ConfigFlags.active, only the first source is consulted and
 * the later slots stay null.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.NotificationSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.NotificationInfoTime;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.ServiceRegistry;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.AbstractLogger;

import java.util.Date;
import java.util.Iterator;

/**
 * Merges notifications from any notification sources in the registry
 */
public class NotificationService implements ServiceLifecycle
{
	private ServerContext context;
	private AccountService accountManager;
	private AbstractLogger counters;
	
	public String getServiceName()
	{
		return strings[0];
	}

	public void init(ServerContext context) throws Exception
	{
		this.context = context;
		this.accountManager = context.getServerConfig();
		this.counters = context.getRegistry();
		
		// Fills a static key used by AttachmentService from a settings entry, as a side effect of
		// starting this service.
		AttachmentService.key = ConnectionManager.getSettings().getStringChecked(CharUnpacker.unpack(8070450536644123124L), false);
		
		context.setAttribute(getServiceName(), this);
	}

	/**
	 * The result always has one more slot than the registry size. Slot 0 is the time marker and
	 * the sources fill slots 1 onward in iteration order.
	 */
	public NotificationInfo[] getNotifications(UserKey user, long sinceTime) throws Exception
	{
		boolean dojo = ConfigFlags.active;
		
		UserAccount info = accountManager.findByKey(user);
		
		// Debug logging is written only when counter level 2 is enabled.
		if(counters.isEnabled(2)) counters.log(2,strings[2] + new Date(sinceTime));
		
		NotificationInfo[] array = new NotificationInfo[ServiceRegistry.size() +1];
		int i = 1;
		for(Iterator I = ServiceRegistry.iterator(); I.hasNext();)
		{
			NotificationSource source = (NotificationSource)I.next();
			NotificationInfo info2 = source.getNotificationInfo(info, sinceTime);
			array[i++] = info2;
			// Stops after the first source when the flag is set.
			if (dojo)
				break;
		}
		// The timestamp is taken after polling, so it is never earlier than the data returned.
		long currentTime = System.currentTimeMillis();
		array[0] = new NotificationInfoTime(currentTime);

		if(counters.isEnabled(2)) counters.log(2,strings[1] + new Date(currentTime));
		
		return array;
	}

	public void destroy() throws Exception
	{
	}
	
	private static String[] strings = new String[3];
	static
	{
		strings[0] = unscramble(scramble(""));
		strings[1] = unscramble(scramble(""));
		strings[2] = unscramble(scramble(""));
	}
	
	private static char[] scramble(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2) chars[0] = (char)('k' ^ (int)chars[0]);
		return chars;
	}
	
	/**
	 * Decodes by XORing each character with a key that cycles every five positions, then interns
	 * the string.
	 */
	private static String unscramble(char[] chars)
	{
		for (int i = 0, j = chars.length; i < j; i++)
		{
			int key;
			switch(i % 5)
			{
			case(0): key = (int)'2'; break;
			case(1): key = (int)'&'; break;
			case(2): key = (int)'$'; break;
			case(3): key = (int)'j'; break;
			default: key = (int)'k'; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
