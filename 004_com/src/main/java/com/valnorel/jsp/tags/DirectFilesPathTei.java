/*
 * A TagExtraInfo that declares five nested scripting variables for its tag. The variable names and
 * class names are decoded at class load by xorDecode from the arrays toXorChars produces. The
 * container calls getVariableInfo, which hands back one shared static array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DirectFilesPathTei extends TagExtraInfo  implements TeiClasses
{
  private final static String nameBase = xorDecode(toXorChars(""));
  final static String LINK_VIEW = xorDecode(toXorChars(""));
  final static String NAME = xorDecode(toXorChars(""));
  final static String HASLINK = xorDecode(toXorChars(""));
  
  final static String ISLAST = xorDecode(toXorChars(""));
  final static String ISFIRST = xorDecode(toXorChars(""));

  /**
   * The array is built once and shared by every use of the tag. Each variable is declared new
   * (true) and NESTED, so it is visible only inside the tag body.
   */
  @SuppressWarnings("rawtypes")
private static VariableInfo vinfo[] = new VariableInfo[] {
    new VariableInfo(LINK_VIEW, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
      new VariableInfo(NAME, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
      new VariableInfo(HASLINK, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
     new VariableInfo(ISLAST, xorDecode(toXorChars("")), true, VariableInfo.NESTED), 
     new VariableInfo(ISFIRST, xorDecode(toXorChars("")), true, VariableInfo.NESTED)   
  };

  public DirectFilesPathTei()
    {

    }

  @SuppressWarnings("rawtypes")
public VariableInfo[] getVariableInfo(TagData data)
    {
      // The TagData is ignored, so every tag instance gets the same variables.
      return vinfo;
    }
  

  /**
   *  Encrypt - Decrypt Utils
   */
  @SuppressWarnings("unused")
  private static char[] toXorChars(String s) {
    char[] a = s.toCharArray();
    // Only a one-character input has its character XORed with 0x15 before decoding.
    if (a.length < 2) {
      a[0] = (char)(a[0] ^ 0x15);
    }
    return a;
  }

  private static String xorDecode(char[] a) {
    // Each character is XORed in place with a key chosen by its position modulo 5. For example,
    // position 7 gives 7 % 5 = 2 and so key 0x16. XOR undoes itself, so the same routine both
    // encodes and decodes.
    for (int k = 0, len = a.length; k < len; ++k) {
      char c1 = a[k];
      char c2;
      switch (k % 5) {
        case 0 :
          {
            c2 = 0x21;
            break;
          }
        case 1 :
          {
            c2 = 0xA;
            break;
          }
        case 2 :
          {
            c2 = 0x16;
            break;
          }
        case 3 :
          {
            c2 = 0x77;
            break;
          }
        default :
          {
            c2 = 0x15;
          }
      }
      a[k] = (char)(c1 ^ c2);
    }
    // Interning makes equal decoded names share one String instance.
    return new String(a).intern();
  }
}
