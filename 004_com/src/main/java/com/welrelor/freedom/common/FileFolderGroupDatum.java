/*
 * A top-level node that groups folders and holds an optional description. Its icon path and its
 * translation section come from the two strings built in the static block. The same section is
 * used to translate its own name in getDisplayName and to match children by translated name in
 * getChildByTranslatedName, so the two stay consistent.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

public class FileFolderGroupDatum extends Datum
{
  private String description;

  private static final String[] strings;

  /**
   * This constructor leaves description null.
   */
  public FileFolderGroupDatum(String name) throws FreedomException
  {
    super(name);
  }

  public FileFolderGroupDatum(String name, String description) throws FreedomException
  {
    super(name);
    this.description = description;
  }

//***********************************************************************
//*** Instance methods
//***********************************************************************
  
  public String getIconResourcePath()
  {
    return strings[1];
  }

  public String getDisplayName(String i18n)
  {
    String baseName = getName();
    return Messages.getMessageSection(i18n, strings[0], baseName);
  }

  public Datum getChildByTranslatedName(String name, boolean caseSensitive, String i18n)
  {
    // Passes strings[0] as the section, so child matching uses the same translations as
    // getDisplayName.
    return this.getChildByTranslatedName(name, caseSensitive, i18n, FileFolderGroupDatum.strings[0]);
  }

  public String getDescription()
  {
    return description;
  }
  
  private static char[] toXorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if(chars.length < 2)
      chars[0] ^= 0x72;
    return chars;
  }

  private static String decipherString (char [] chars)
  {
    int i1 = chars.length;
    // XORs each char in place with a key chosen by its index modulo 5, then interns the result.
    for (int j1 = 0; j1 < i1; j1++)
    {
      char chars2[] = chars;
      int y = j1;
      char c = chars2[y];
      char c1;
      switch (j1 % 5)
      {
        case 0: 
          c1 = '%';
          break;
        case 1: 
          c1 = 'P';
          break;
        case 2: 
          c1 = 'W';
          break;
        case 3: 
          c1 = '\031';
          break;
        default: 
          c1 = 'r';
          break;
      }
      chars2[y] = (char)(c ^ c1);
    }

    return (new String(chars)).intern();
  }

  
  
//***********************************************************************
//*** Static initalizer
//***********************************************************************

  static
  {
    // strings[0] is the message section and strings[1] is the icon path.
    strings = new String[] {
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
    };
  }
}
