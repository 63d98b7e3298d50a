/*
 * Forwards log events to the shared AbstractLogger. Each message is prefixed with the event's log
 * name and a separator, and events that carry a throwable go through the error path. Every level
 * ends up written with the same numeric type, 155.
 */
package com.calmezo.io.datastore.impl.valnorel;

import com.calmezo.log.LogEvent;
import com.calmezo.log.LogListener;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;

public class ValnoRelLogger implements LogListener {

	public static boolean debugMode;
	private static String separator = decode(decodeChars(""));


	public void log(LogEvent e) {
		int type;
		// When debugMode is set, level 10000 and 20000 events toggle TNode.enabled. Events without
		// a throwable are then written twice: once as a plain message and again through
		// logErrorMessageAt with a null throwable.
		boolean useStdErr = ValnoRelLogger.debugMode;
		AbstractLogger logger = AbstractLogger.getInstance();

		
		switch (e.getLevel().toInt())
		{
			case 10000:
			case 20000:
			{
				type = 155;
				if (useStdErr)
				{
					TNode.enabled = !TNode.enabled;
					type = 155;
				}
			}
			break;
			
			default:
			{
				type = 155;
			}
			break;
		}

		String loggerName = e.getLogName();
		
		Throwable ex = e.getThrowable();
		String msg = e.getMessage().toString();
		if (msg == null)
		{
			msg = loggerName + ":";
			if (useStdErr)
			{
				msg = loggerName + separator + msg;
			}
		}
		else
		{
			msg = loggerName + separator + msg;
		}
		
		if (ex == null)
		{
			logger.logMessageAt(type, msg);
			if (!useStdErr)
			{
				return;
			}
		}
		
		logger.logErrorMessageAt(type, msg, ex);
	}

	// Decodes an obfuscated string constant.
	private static char[] decodeChars(String str){
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 0x30;
		return chars;
	}

	/**
	 * XORs each char with a key that repeats every five positions and returns the interned result.
	 */
	private static String decode(char[] chars){
		int length = chars.length;
		for (int i = 0; length > i; i++){
			char t;
			switch(i % 5){
				case 0: t = 125; break;
				case 1: t = 51; break;
				case 2: t = 50; break;
				case 3: t = 118; break;
				default: t = 48;
			}
			chars[i] ^= t;
		}
		return new String(chars).intern();
	}

}
