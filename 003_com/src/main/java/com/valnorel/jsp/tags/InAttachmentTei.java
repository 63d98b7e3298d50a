/*
 * Tells the JSP translator which scripting variables InAttachmentTag publishes: name, type, size
 * and three links. Each is declared and nested, so it exists only within the tag body. The class
 * also holds three public type constants for file, contact and calendar attachments. Every name is
 * decoded at class load with a five-key XOR that depends on each char's position.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class InAttachmentTei extends TagExtraInfo implements TeiClasses {

    /**
     * Attachment name scoped.
     */
    static final String NAME  = decodeString(toCharBuffer(""));
    
    /**
     * Attachment type scoped (file or contact). 
     */
    static final String TYPE = decodeString(toCharBuffer(""));

    /**
     * Open attachment url anchor scoped.
     */
    static final String LINK_VIEW = decodeString(toCharBuffer(""));
    
    /**
     * Download attachment url anchor scoped.
     */
    static final String LINK_SAVE = decodeString(toCharBuffer(""));
    
    /**
     * Download file url.
     */
    static final String LINK_DOWNLOAD = decodeString(toCharBuffer(""));
    
    /**
     * Attachment size scoped (file only). 
     */
    static final String SIZE = decodeString(toCharBuffer("")); 
    
    /**
     * File type for attachment.
     */
    public static final String TYPE_FILE = decodeString(toCharBuffer(""));
    
    /**
     * Contact type for attachment.
     */
    public static final String TYPE_CONTACT = decodeString(toCharBuffer("")); 

    /**
     * VCalendar type for attachment.
     */
    public static final String TYPE_VCALENDAR = decodeString(toCharBuffer(""));
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        // Returns one shared array for every use, whatever the tag's attributes, so callers must
        // not modify it.
        return vinfo;
    }

    private static final String nameBase = decodeString(toCharBuffer(""));

    /**
     * The array is built after the constants it reads, because static fields initialise in the
     * order they are written. Its entries follow the order name, type, size, view, save and
     * download.
     */
    private static VariableInfo[] vinfo = {
        new VariableInfo(
                NAME
                , decodeString(toCharBuffer(""))
                , true
                , VariableInfo.NESTED)
        , new VariableInfo(
		        TYPE
				, decodeString(toCharBuffer(""))
				, true
				, VariableInfo.NESTED)
        , new VariableInfo(
                SIZE
                , decodeString(toCharBuffer(""))
                , true
                , VariableInfo.NESTED)
        , new VariableInfo(
                LINK_VIEW
                , decodeString(toCharBuffer(""))
                , true
                , VariableInfo.NESTED)
        , new VariableInfo(
		        LINK_SAVE
				, decodeString(toCharBuffer(""))
				, true
				, VariableInfo.NESTED)
		, new VariableInfo(
            LINK_DOWNLOAD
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
        qq[0] ^= 8;
      return qq;
    }

    /**
     * XORs the char at index h with the key for h % 5; because XOR is its own inverse, applying
     * the same pass again gives the input back.
     */
    private static String decodeString(char [] qq){
      int t=qq.length;
      for(int h=0; t>h; h++) {
        switch(h%5) {
          case 0 :
            qq[h] ^= 35; break;
          case 1 :
            qq[h] ^= 56; break;
          case 2 :
            qq[h] ^= 109; break;
          case 3 :
            qq[h] ^= 110; break;
          default :
            qq[h] ^= 8;
        }
      }
      return new String(qq).intern();
    }
    
}
