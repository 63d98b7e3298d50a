package com.welrelor.util;

/**
 * Splits a string at delimiter characters. Quoting or escaping of
 * delimiters is not supported.
 */
public class DelimitedScanner
{

  public DelimitedScanner (String str)
  {
    text = str;
  }
  

  public boolean hasMore ()
  {
    return position < text.length ();
  }


  public String nextToken (char ch)
  {
    int pos = text.indexOf (ch, position);
    if (pos == -1)
    {
      String token = text.substring (position);
      position = text.length ();
      return token;
    }
    else
    {
      String token = text.substring (position, pos);
      position = pos + 1;
      return token;
    }
  }
  

  private String text;
  private int position;
}
