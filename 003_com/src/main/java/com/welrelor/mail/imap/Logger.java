/*
 * Default logger that sends info to Log level 31 and debug, error and both warn forms to level 30,
 * with warnings tagged code 0; INSTANCE is a shared default that any code can reassign.
 */
package com.welrelor.mail.imap;

import com.welrelor.util.Log;

public class Logger
{
	public static Logger INSTANCE = new Logger();
	
	public void info(String message)
	{
		Log.logLevel(31, message);
	}
	
	public void debug(String message)
	{
		Log.logLevel(30, message);
	}
	
	public void error(String message, Throwable cause)
	{
		Log.logMessageAndError(30, message, cause);
	}
	
	public void warn(String message)
	{
		Log.logWithCode(30, 0, message);
	}
	
	public void warnWithCause(String message, Throwable t)
	{
		Log.logWithCodeAndError(30, 0, message, t);
	}
}
