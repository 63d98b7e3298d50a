/*
 * Sends info, debug and warn messages all to the shared AbstractLogger at level 3, whatever their
 * kind; error and warnWithCause are not overridden and still go through Logger's Log calls.
 */
package com.welrelor.mail.imap;

import com.welrelor.util.AbstractLogger;

public class ConsoleLogger
extends Logger
{
	@Override
	public void info(String message)
	{
		AbstractLogger.getInstance().logMessageAt(3, message);
	}
	
	@Override
	public void debug(String message)
	{
		AbstractLogger.getInstance().logMessageAt(3, message);
	}
	
	@Override
	public void warn(String message)
	{
		AbstractLogger.getInstance().logMessageAt(3, message);
	}
}
