package com.welrelor.freedom.model;

/**
 * An exception where the format arguments can be specified directly.
 */
public class FormattedError extends LocalizedException
{
	public FormattedError(String s, Object[] fmt)
	{
		// fmt is passed through unchanged.
		super(s, fmt);
	}
	
	public FormattedError(String s)
	{
		super(s);
	}
}
