/*
 * Wraps a file as an Attachment, taking its path and size either from a FileDatum or from explicit
 * arguments. It answers whether the path lies under one of two stored prefixes and whether the
 * attachment should be shown. The three strings it compares against are built once at class load,
 * each literal going through decodeChars and then decodeString.
 */
package com.welrelor.freedom.common;

public class FileAttachment extends Attachment
{
  public String filePath;
  public long size;
  public String originalLocalFilePath;
  public String contentDispositionType;

  private static String[] strings = new String[] {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")) 
  };

  public FileAttachment(FileDatum fileDatum)
  {
    super(fileDatum);
    filePath = fileDatum.getFilePath();
    size = fileDatum.size;
  }
  public FileAttachment(long id, String name, String filePath, long size)
  {
    super(id, name, name);
    this.filePath = filePath;
    this.size = size;
  }
  public boolean isLocal() 
  {
    // True when the path starts with the prefix in strings[2] or the one in strings[1]. filePath
    // must be non-null here.
    return filePath.startsWith(strings[2]) || 
    filePath.startsWith(strings[1]);
  }
  public boolean isVisible()
  {
    // An attachment with any cid is never visible, even when its name differs from strings[0].
    return !name.equals(strings[0])
    && cid == null;
  }
  private static char[] decodeChars(String chars)
  {
    char[] chars1 = chars.toCharArray();
    // Only a one-character input gets this extra XOR with 0x27, and it is applied before the
    // per-index XOR in decodeString.
    if(chars1.length < 2)
      chars1[0] ^= 0x27;
    return chars1;
  }

  private static String decodeString(char[] chars1)
  {
    int i = chars1.length;
    char[] chars2 = chars1;
    // Each char is XORed in place with a key chosen by its index modulo 5, so the key repeats
    // every five characters; for example, index 7 gives 7 % 5 = 2 and uses 'k'. The result is
    // interned.
    for(int j = 0; j < i; j++)
    {
      char[] chars3 = chars2;
      int l = j;
      char c = chars3[l];
      char c1;
      switch(j % 5)
      {
        case 0 :
          c1 = '}';
          break;
        case 1 :
          c1 = 'o';
          break;
        case 2 :
          c1 = 'k';
          break;
        case 3 :
          c1 = ',';
          break;
        default :
          c1 = '\'';
          break;
      }
      chars3[l] = (char)(c ^ c1);
    }
    return new String(chars2).intern();
  }
}
