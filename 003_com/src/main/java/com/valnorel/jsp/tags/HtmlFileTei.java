package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

public class HtmlFileTei extends FileTei implements TeiClasses {
  private static final String nameBase = decodeString(toXoredChars(""));


  public static final String CONTENT = decodeString(toXoredChars("")),
    LINK_SAVECONTENT = decodeString(toXoredChars(""));

  private static VariableInfo myInfo[] = {
    new VariableInfo(CONTENT, decodeString(toXoredChars("")), true, VariableInfo.NESTED),
    new VariableInfo(LINK_SAVECONTENT, decodeString(toXoredChars("")), true, VariableInfo.NESTED)
  };

  private static VariableInfo mergedInfo[];

  public VariableInfo[] getVariableInfo(TagData data) {
    mergedInfo = new VariableInfo[vinfo.length + myInfo.length];
    System.arraycopy(vinfo, 0, mergedInfo, 0, vinfo.length);
    System.arraycopy(myInfo, 0, mergedInfo, vinfo.length, myInfo.length);
    return mergedInfo;
  }
  
  private static char[] toXoredChars(String name) {
	    char[] chars = name.toCharArray();

	    if (chars.length < 2)
	      chars[0] = (char) (chars[0] ^ 0x34);

	    return chars;
	  }

	  private static String decodeString(char[] chars){  
			char[] work1 = chars;
			int length = chars.length;

			int i = 0;
			while(i < length){
				work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x56 : ((i % 5 == 1) ? 0x0F : 
					((i % 5 == 2) ? 0x45 : ((i % 5 == 3) ? 0x3A : 0x34))  )));  
			
				i++;
			}

			return new String(work1).intern();

		}
}
