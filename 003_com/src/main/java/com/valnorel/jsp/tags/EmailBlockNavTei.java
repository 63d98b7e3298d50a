package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info for email block nav tag
 */
public class EmailBlockNavTei extends TagExtraInfo {

    public static final String STARTINDEX = decodeChars(stringToChars(""));
    public static final String ENDINDEX = decodeChars(stringToChars(""));
    public static final String TOTAL = decodeChars(stringToChars(""));
    public static final String LINKPREVBLOCK = decodeChars(stringToChars(""));
    public static final String LINKNEXTBLOCK = decodeChars(stringToChars(""));
    public static final String HASNEXTBLOCK = decodeChars(stringToChars(""));
    public static final String HASPREVBLOCK = decodeChars(stringToChars(""));
    public static final String LINKRESIZEBLOCK = decodeChars(stringToChars(""));
    public static final String CURRENTBLOCKSIZE = decodeChars(stringToChars(""));
    private static String variableClassNames[] = {
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars(""))
    };

    // add variable info according to variable name, variable class name
    public VariableInfo[] getVariableInfo(TagData tagData) {

        return new VariableInfo[]{
                    new VariableInfo(STARTINDEX, variableClassNames[0], true, VariableInfo.NESTED) //Index at start of current block
                    ,				      new VariableInfo(ENDINDEX, variableClassNames[0], true, VariableInfo.NESTED) //Index at end of current block
                    ,				      new VariableInfo(TOTAL, variableClassNames[0], true, VariableInfo.NESTED) //Total number of items
                    ,                     new VariableInfo(LINKPREVBLOCK, variableClassNames[1], true, VariableInfo.NESTED) // URL for prev
                    ,                     new VariableInfo(LINKNEXTBLOCK, variableClassNames[1], true, VariableInfo.NESTED) // URL for next
                    ,                     new VariableInfo(HASNEXTBLOCK, variableClassNames[2], true, VariableInfo.NESTED) // Whether or not there is a next block
                    ,                     new VariableInfo(HASPREVBLOCK, variableClassNames[2], true, VariableInfo.NESTED) // Whether or not there is a prev block
                    ,                     new VariableInfo(LINKRESIZEBLOCK, variableClassNames[1], true, VariableInfo.NESTED) // URL for resizing the block
                    ,                     new VariableInfo(CURRENTBLOCKSIZE, variableClassNames[0], true, VariableInfo.NESTED)	//Size of current block
                };
    }

    private static char[] stringToChars(String s) {
      //single-character strings get an extra xor:
      char[] c = s.toCharArray();
      if (c.length < 2)
          c[0] = (char)(((int)c[0])^26);
      return c;
  }
  private static String decodeChars(char[] cArr) {
      for(int l = cArr.length, i = 0; i < l; i++)
          cArr[i] = (char)(((int)cArr[i])^((i % 5 == 0)?68:(i % 5 == 2)?37:(i % 5 == 1)?56:(i % 5 == 3)?110:26));
      return new String(cArr).intern();
  }
}
