package com.welrelor.mail.format;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A generic token of a message rendering template.
 * Subclasses must implement the {@link #write} method to output the token.
 * Subclasses may override {@link #isOptional} to mark a token as optional.
 */
public abstract class Token
{
	private String name;

	public static boolean trace;

	public String getName()
	{
		return name;
	}

	public void setName(String aName)
	{
		name = aName;
	}

	/**
	 * Whether this token is optional or not.
	 * 
	 * By default, all tokens are non-optional, and the {@link #isOptional} flag must be overridden to make it optional.
	 */
	public boolean isOptional()
	{
		return false;
	}

	public abstract void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception;
}
