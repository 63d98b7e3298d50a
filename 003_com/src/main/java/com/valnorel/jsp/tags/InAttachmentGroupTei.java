/*
 * Declares to the JSP translator the three scripting variables that InAttachmentGroupTag
 * publishes: the has-attachments flag, the can-zip flag and the zip download link. Each variable
 * is declared and nested, so it is visible only inside the tag body. The variable names and class
 * names are decoded from static strings with a five-key XOR that depends on position.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for <code>InAttachmentGroupTag</code>.
 */
public class InAttachmentGroupTei extends TagExtraInfo implements TeiClasses {

    /**
     * Attachmets group has attachments.
     */
    static final String HAS_ATTACHMENTS= decodeString(toCharBuffer(""));
    
    /**
     * Attachment group can by archived.
     */
    static final String CAN_ZIP = decodeString(toCharBuffer(""));
    
    /**
     * Url for attachment group archive and download.
     */
    static final String LINK_ZIP_AND_DOWNLOAD = decodeString(toCharBuffer(""));
    
    private static final String nameBase = decodeString(toCharBuffer(""));
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        // Returns one shared array for every use, whatever attributes the tag carries, so callers
        // must not modify it.
        return vinfo;
    }

    /**
     * Static fields initialise in the order they are written, so the three name constants above
     * are already set when this array is built.
     */
    private static VariableInfo[] vinfo = {
        new VariableInfo(
                HAS_ATTACHMENTS
                , decodeString(toCharBuffer(""))
                , true
                , VariableInfo.NESTED)
		, new VariableInfo(
		        CAN_ZIP
				, decodeString(toCharBuffer(""))
				, true
				, VariableInfo.NESTED)
		, new VariableInfo(
            LINK_ZIP_AND_DOWNLOAD
            , decodeString(toCharBuffer(""))
            , true
            , VariableInfo.NESTED)
    };
    /**
     * Returns the literal's chars; for fewer than two chars it first XORs element 0 with the key
     * used at positions 4, 9 and so on.
     */
    private static char [] toCharBuffer(String s) {
      char[] qq = s.toCharArray();
      if(qq.length<2) 
        qq[0] ^= 123;
      return qq;
    }

    /**
     * XORs the char at index h with the key for h % 5 and returns the interned string.
     */
    private static String decodeString(char [] qq){
      int t=qq.length;
      for(int h=0; t>h; h++) {
        switch(h%5) {
          case 0 :
            qq[h] ^= 118; break;
          case 1 :
            qq[h] ^= 72; break;
          case 2 :
            qq[h] ^= 31; break;
          case 3 :
            qq[h] ^= 52; break;
          default :
            qq[h] ^= 123;
        }
      }
      return new String(qq).intern();
    }
    
}
