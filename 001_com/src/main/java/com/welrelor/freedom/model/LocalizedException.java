/*
 * Exception whose message is a lookup key that is translated on demand. `map` picks plain key
 * lookup when there are no format arguments and formatted translation when there are. `getMessage`
 * always renders English. Wrapped throwables have their stack trace stored as details text, and a
 * one-way `reported` flag records whether the error has already been reported.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LocalizedException extends Exception implements StringMapper
{

	public String map(String language)
	{
		if (args == null)
			return Messages.lookupKey(language, super.getMessage());
		else
			return Messages.translateInLanguage(language, super.getMessage(), args);
	}

	public String getMessage()
	{
		// Every standard message access renders English, so callers that need another language
		// must call `map` directly.
		return map("en");
	}

	public boolean isReported()
	{
		return reported;
	}

	public void markReported()
	{
		// One-way flag; nothing here clears it again.
		reported = true;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public LocalizedException(String message, Object[] args, String details)
	{
		this(message, args);
		setDetails(details);
	}

	public LocalizedException(String message, String details)
	{
		super(message);
		setDetails(details);
	}

	private void captureStack(Throwable e)
	{
		// Writes "Original exception:" followed by the full stack trace into a string, and
		// replaces any earlier details.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Original exception:");
		e.printStackTrace(pw);
		setDetails(sw.toString());
	}

	public LocalizedException(Throwable e)
	{
		// Reuses the wrapped exception's message as the lookup key.
		super(e.getMessage());
		captureStack(e);
	}

	public LocalizedException(String message, Throwable e)
	{
		super(message);
		captureStack(e);
	}

	public LocalizedException()
	{
	}

	public Object[] getArgs()
	{
		return args;
	}

	public LocalizedException(String message, Object[] args)
	{
		super(message);
		this.args = args;
	}

	public LocalizedException(String message)
	{
		super(message);
	}

	private Object[] args;

	private String details;

	private boolean reported;

}
