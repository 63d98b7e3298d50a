/*
 * A file node in the datum tree that carries a size and an icon resource path. Every instance
 * starts with the class-wide default icon path, and setIconResourcePath can replace it for that
 * instance. The static block builds the default once through toXorChars and decipherString. Write
 * permission is not stored here; it is taken from the parent folder.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class FileDatum extends FileSystemDatum implements Serializable, Attachable
{
  protected long size;
  private static String defaultIconResourcePath;
  private String myIconResourcePath;

  public boolean isExternalizable()
  {
    return true;
  }
  
  public FileDatum(String fileName, long size, long date)
  {
    super(fileName, date);
    this.myIconResourcePath = defaultIconResourcePath;
    this.size = size;
  }
  public long getSize()
  {
    return size;
  }
  public void setSize(long size)
  {
    this.size = size;
  }
  public String getIconResourcePath()
  {
    return myIconResourcePath;
  }
  public void setIconResourcePath(String iconResourcePath)
  {
    myIconResourcePath = iconResourcePath;
  }
  public boolean canWrite()
  {
    // The parent must be a non-null FileSystemDatum, because the cast and the call depend on it.
    return ((FileSystemDatum)getAParent()).canWrite();
  }

  private static char[] toXorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if(chars.length < 2)
      chars[0] ^= 0x59;
    return chars;
  }
  
  private static String decipherString (char [] chars)
  {
    int i1 = chars.length;
    // XORs each char in place with a key picked by its index modulo 5, then interns the resulting
    // string.
    for (int j1 = 0; j1 < i1; j1++)
    {
      char chars2[] = chars;
      int y = j1;
      char c = chars2[y];
      char c1;
      switch (j1 % 5)
      {
        case 0: 
          c1 = '_';
          break;
        case 1: 
          c1 = 'A';
          break;
        case 2: 
          c1 = ',';
          break;
        case 3: 
          c1 = 'd';
          break;
        default: 
          c1 = 'Y';
          break;
      }
      chars2[y] = (char)(c ^ c1);
    }

    return (new String(chars)).intern();
  }
  static
  {
    // Runs during class initialization, before any constructor copies the default into
    // myIconResourcePath.
    defaultIconResourcePath = decipherString(toXorChars(""));
  }
}
