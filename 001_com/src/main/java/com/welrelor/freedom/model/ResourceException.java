/*
 * Localized exception for resource errors; each constructor passes its arguments straight to the
 * matching LocalizedException constructor.
 */
package com.welrelor.freedom.model;

import java.io.IOException;

public class ResourceException extends LocalizedException
{
	public ResourceException(String message, Object[] args, String details)
	{
		super(message, args, details);
	}

	public ResourceException(String message, String details)
	{
		super(message, details);
	}

	public ResourceException(String message, Object[] args)
	{
		super(message, args);
	}

	public ResourceException(String message)
	{
		super(message);
	}

	/**
	 * Wraps an I/O error, so its message becomes the key and its stack trace becomes the details.
	 */
	public ResourceException(IOException e)
	{
		super(e);
	}
}
