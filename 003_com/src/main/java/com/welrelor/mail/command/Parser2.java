package com.welrelor.mail.command;

import java.util.StringTokenizer;

public interface Parser2
{
	/**
	 * Parses expression and returns the results.
	 * @param tokenizer the token input.
	 * @return the object.
	 * @exception Exception if fails parsing.
	 */
	public Object parse(StringTokenizer tokenizer) throws Exception;

	/**
	 * Returns the name.
	 * @return the name.
	 */
	public String getName();
}
