package com.welrelor.imap.command;

import java.util.StringTokenizer;

public interface TokenParser
{
	Object parse(StringTokenizer tkizer) throws Exception;
	String describe();		// Describe what you expected
}
