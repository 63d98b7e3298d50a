package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class HourListTei extends TagExtraInfo {
  private static final String nameBase;

  static {
    nameBase = decodeString(stringToChars(""));

  }

  static final String NUMBER = decodeString(stringToChars("")), TIME = decodeString(stringToChars(""));

  private static VariableInfo[] vinfo = {
    new VariableInfo(NUMBER, decodeString(stringToChars("")), true, VariableInfo.NESTED),
    new VariableInfo(TIME, decodeString(stringToChars("")), true, VariableInfo.NESTED)
  };

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }
  private static char[] stringToChars(String name) {
	    char[] chars = name.toCharArray();

	    if (chars.length < 2)
	      chars[0] = (char) (chars[0] ^ 0x10);

	    return chars;
	  }

	  private static String decodeString(char[] chars){  
			char[] work1 = chars;
			int length = chars.length;

			int i = 0;
			while(i < length){
				work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x17 : ((i % 5 == 1) ? 0x70 : 
					((i % 5 == 2) ? 0x1A : ((i % 5 == 3) ? 0x6E : 0x10))  )));  
			
				i++;
			}

			return new String(work1).intern();

		}
}
