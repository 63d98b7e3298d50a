/*
 * Signals that a file is locked, recording who holds the lock, the file name and the lock time.
 * The message key is one static string shared by every instance and built once in the static
 * block. The file name and the username are passed to the superclass as message parameters in that
 * order, so a formatted message receives fileName as its first parameter and username as its
 * second.
 */
package com.welrelor.freedom.common;

public class FileLockedException extends FreedomIOException
{
    // Instance Fields
  public String username;
  public long lockDate;
  private final static String message;
  public String fileName;

    //***********************************************************************
    //*** Constructor
    //***********************************************************************
    public FileLockedException(String username, String fileName, long lockDate)
    {
      // message is already set here because the static block finishes before any instance is
      // created.
      super(message, new Object[] { fileName, username });
      this.username = username;
      this.fileName = fileName;
      this.lockDate = lockDate;
    }

  private static char[] decodeChars(String chars)
  {
    char[] chars1 = chars.toCharArray();
    if(chars1.length < 2)
      chars1[0] ^= 4;
    return chars1;
  }

  private static String decodeString(char[] chars1)
  {
    int i = chars1.length;
    char[] chars2 = chars1;
    // Per-index XOR with a five-key cycle; the array passed in is changed in place and the result
    // is interned.
    for(int j = 0; j < i; j++)
    {
      char[] chars3 = chars2;
      int l = j;
      char c = chars3[l];
      char c1;
      switch(j % 5)
      {
        case 0 :
          c1 = '\033';
          break;
        case 1 :
          c1 = 'D';
          break;
        case 2 :
          c1 = 't';
          break;
        case 3 :
          c1 = '\\';
          break;
        default :
          c1 = '\004';
          break;
      }
      chars3[l] = (char)(c ^ c1);
    }
    return new String(chars2).intern();
  }

  static
  {
    message = decodeString(decodeChars(""));
  }
}
