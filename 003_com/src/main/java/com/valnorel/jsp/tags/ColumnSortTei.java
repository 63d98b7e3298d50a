package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Defines what PageContext attributes ColumnSortTag() writes to.
 *
 * @see com.valnorel.jsp.tags.ColumnSortTag
 * @see com.valnorel.jsp.tags.TeiClasses
 */
public class ColumnSortTei extends TagExtraInfo implements TeiClasses
{
  private static final String nameBase;

  /**
   * Toggles sorting for this column.
   */
  static final String LINKTOGGLESORTING;

  /**
   * Sorts ascending for this column.
   */
  static final String LINKSORTASC;

  /**
   * Sorts descending for this column.
   */
  static final String LINKSORTDESC = decodeChars(splitChars(""));

  /**
   * Whether this column has sorting none, ascending, or descending.
   */
  static final String SORTING;

  // State strings for SORTING
  static final String SORTING_NONE;
  static final String SORTING_ASC;
  static final String SORTING_DESC = decodeChars(splitChars(""));

  private static final VariableInfo vinfo[];

  static {
    LINKTOGGLESORTING = decodeChars(splitChars(""));
    LINKSORTASC = decodeChars(splitChars(""));
    SORTING = decodeChars(splitChars(""));
    nameBase = decodeChars(splitChars(""));
    SORTING_NONE = decodeChars(splitChars(""));
    SORTING_ASC = decodeChars(splitChars(""));
    vinfo = new VariableInfo[] {
      new VariableInfo(SORTING,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINKSORTASC ,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINKSORTDESC,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINKTOGGLESORTING,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED)
    };
  }

  /**
   * Returns the page variables defined by ColumnSortTag().
   *
   * @see javax.servlet.jsp.tagext.TagExtraInfo
   * @see javax.servlet.jsp.tagext.VariableInfo
   */
  public VariableInfo[] getVariableInfo( TagData data )
  {
    return vinfo;
  } // end getVariableInfo method

  /**
   * Prepares an obfuscated string constant for decoding.
   */
  private static char [] splitChars(String string) {
      char [] arr = string.toCharArray();
      if (arr.length < 2) arr[0] ^= 0x1b;
      return arr;
    }

  /**
   * Decodes an obfuscated string constant.
   */
  private static String decodeChars(char [] carr) {
    for (int i = 0; carr.length > i; i++) {
      int key;
      switch( i%5 ) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 29;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 27;
          break;
      }
      carr[i] = (char)(carr[i] ^ key);
    }
    return (new String(carr)).intern();
  }
} // end ColumnSortTei
