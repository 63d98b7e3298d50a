/*
 * Parses one argument that may span several whitespace tokens and returns its pieces as a list of
 * strings with quote characters stripped. describe names the argument for error messages.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ResponseException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class QuotedArgumentParser implements TokenParser
{

	private boolean allowUnquoted;
	private String name;
	private static String[] strings={
 decode(toKeyChars(""))
,decode(toKeyChars(""))
,decode(toKeyChars(""))
,decode(toKeyChars(""))
};
	public QuotedArgumentParser(String name)
	{
		super();

		allowUnquoted=true;
		this.name=name;
	}
	
	public Object parse(StringTokenizer tkizer) throws Exception
	{
		boolean q;
		String result=tkizer.nextToken();
		List vals=new ArrayList();

		// q records whether the first token opened a quote. An opened quote must be closed on the
		// last token, or a ResponseException follows.
		q=result.startsWith("");

		if (!allowUnquoted && !q) {
			throw new Exception(strings[1]);
		}

		// Drops the opening quote char from the first token before it is stored.
		if (q)
			result=result.substring(1);	

		// Every token but the last is taken as it is; the last may carry the closing quote
		while (tkizer.hasMoreTokens()) {
			// Each token except the last is unquoted and added as its own list element.
			vals.add(unquote(result));
			result=tkizer.nextToken();
		}

		boolean closed=result.endsWith("");

		if (q && !closed)
			throw new ResponseException(strings[0]);

		// The closing char is cut from the last token. If that leaves it empty, nothing is added
		// for it.
		if (closed)
			result=result.substring(0, result.length()-1);

		if (result.length()>0)
			vals.add(unquote(result));

		return vals;
	}
	
	private String unquote(String inp)
	{
		// Strips one char from each end only when both ends pass the quote test.
		if (inp.startsWith("") && inp.endsWith(""))
			return inp.substring(1, inp.length()-1);
	
		return inp;
	}
	
	public String describe()
	{
		// Wraps the argument's name between two fixed strings.
		return strings[2]+name+strings[3];
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=92;
    break;
  case 1:
    s[i]^=26;
    break;
  case 2:
    s[i]^=39;
    break;
  case 3:
    s[i]^=127;
    break;
  case 4:
    s[i]^=127;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=127;
return k;
}
}
