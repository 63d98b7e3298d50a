/*
 * Checked exception whose message puts a record name and id between entries of the strings table.
 * A third entry is appended only when the record was not found.
 */
package com.welrelor.db;

public class RecordException extends Exception
{
  RecordException(String name,long recordId)
  {
    // Defaults notFound to false, so no suffix is added.
    this(name,recordId,false);
  }
  RecordException(String name,long recordId,boolean notFound)
  {
    // Message order: strings[1], name, strings[0], recordId, then strings[2] only when notFound.
    super((new StringBuffer()).append(strings[1]).append(name).append(strings[0]).append(recordId)
	 .append(notFound ? strings[2] : "").toString());
  }
  private static String[] strings = {decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars(""))};
  private static char[] toXorChars(String s)
  {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0]^='o';
    return chars;
  }
  private static String decode(char chars[])
  {
    char chars2[] = chars;
    for (int j = 0; j < (chars = chars2).length; j++)
      chars2[j] ^= j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 111 : 19 : 9 : 51 : 117;

    return (new String(chars2)).intern();
  }
}
