package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LicenseTei
        extends TagExtraInfo
        implements TeiClasses {
    private static final String nameBase = decodeChars(encodeChars(""));

    /**
     * name of the variable containing the URL to the upload
     */
    static final String LINK_UPLOAD;

    /**
     * name of the variable containing the URL for the license upload
     */
    static final String LINK_DO_UPLOAD;

  /**
   * name of the variable containing the URL to upload the mobile syncml license
   */
  static final String LINK_UPLOADSYNCML;

  /**
   * name of the variable containing the URL to the ASP key
   */
  static final String LINK_UPLOADASPKEY = decodeChars(encodeChars(""));

    /**
     * name of the variable containing the URL for the mobile syncml license upload
     */
    static final String LINK_DO_UPLOADSYNCML;

    /**
     * name of the variable containing the ASP report url
     */
    static final String LINK_GENERATEASPREPORT;

    static {
        LINK_GENERATEASPREPORT = decodeChars(encodeChars(""));
        LINK_DO_UPLOAD = decodeChars(encodeChars(""));
        LINK_UPLOAD = decodeChars(encodeChars(""));
        LINK_UPLOADSYNCML = decodeChars(encodeChars(""));
        LINK_DO_UPLOADSYNCML = decodeChars(encodeChars(""));
    }

    /**
     * the variables declared by this tei
     */
    private static VariableInfo[] vinfo = {
            new VariableInfo(LINK_UPLOAD,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINK_DO_UPLOAD,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINK_GENERATEASPREPORT,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINK_UPLOADASPKEY,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINK_UPLOADSYNCML,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINK_DO_UPLOADSYNCML,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
    };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x1b;
        return arr;
    }

    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x2b :
                i % 5 == 1 ? 0x5 :
                i % 5 == 2 ? 0x4 :
                i % 5 == 3 ? 0x6c : 0x1b;
        }
        return new String(arr).intern();
    }
}
