/*
 * Tells the JSP container which scripting variables the community tag makes available to its body:
 * twenty names, each declared as a new variable of a given class with NESTED scope. The name
 * constants are set during class initialization and then wrapped in one VariableInfo array, which
 * getVariableInfo returns for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CommunityTei extends TagExtraInfo implements TeiClasses
{
  private static final String nameBase;

  /**
   * Variable names visible within the package; each final field is assigned exactly once, most of
   * them in the static block below.
   */
  static final String ID;
  static final String LINK_DELETE;
  static final String LINK_EDIT;

  static final String COMMUNITYNAME;
  static final String COMMUNITYDESCRIPTION;
  static final String DISKQUOTA;
  static final String DISKUSAGE;
  static final String NUMUSERS;
  /**
   * This initializer comes before the static block in the text, so it runs first and MANAGER is
   * already set when vinfo is built.
   */
  static final String MANAGER = decodeChars(splitChars(""));

  static final String LINK_COMMUNITY;
  static final String LINK_EDIT_MANAGER;
  static final String LINK_NEW_USER;
  static final String LINK_NEW_COMMUNITY;
  static final String LINK_UPDATE_COMMUNITY;
  static final String LINK_DELETE_SELECTED_USERS;
  static final String LINK_MOVE_SELECTED_USERS;
  static final String LINK_DELETE_SELECTED_COMMUNITIES;
  static final String IS_NEW;
  static final String IS_DEFAULT;
  static final String STATUS;

  /**
   * One array shared by all tag instances; it is filled only after every name is assigned, because
   * building it earlier would capture null names.
   */
  private static VariableInfo vinfo[];

  static {
    // The order of these assignments does not follow the declarations; the only requirement is
    // that each name is set once before vinfo is created.
    LINK_DELETE = decodeChars(splitChars(""));
    LINK_COMMUNITY = decodeChars(splitChars(""));
    DISKUSAGE = decodeChars(splitChars(""));
    COMMUNITYNAME = decodeChars(splitChars(""));
    ID = decodeChars(splitChars(""));
    LINK_EDIT_MANAGER = decodeChars(splitChars(""));
    NUMUSERS = decodeChars(splitChars(""));
    DISKQUOTA = decodeChars(splitChars(""));
    IS_DEFAULT = decodeChars(splitChars(""));
    LINK_UPDATE_COMMUNITY = decodeChars(splitChars(""));
    LINK_NEW_COMMUNITY = decodeChars(splitChars(""));
    STATUS = decodeChars(splitChars(""));
    LINK_EDIT = decodeChars(splitChars(""));
    COMMUNITYDESCRIPTION = decodeChars(splitChars(""));
    nameBase = decodeChars(splitChars(""));
    LINK_MOVE_SELECTED_USERS = decodeChars(splitChars(""));
    IS_NEW = decodeChars(splitChars(""));
    LINK_DELETE_SELECTED_COMMUNITIES = decodeChars(splitChars(""));
    LINK_DELETE_SELECTED_USERS = decodeChars(splitChars(""));
    LINK_NEW_USER = decodeChars(splitChars(""));
    // Each entry pairs a name with a class name; declare true makes the container create a new
    // scripting variable, and NESTED limits it to the body between the start and end tags.
    // CommunityTag sets twenty page attributes, and this array declares twenty variables.
    vinfo = new VariableInfo[] {
      new VariableInfo(ID ,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_DELETE,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_EDIT,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_EDIT_MANAGER,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_NEW_USER,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_NEW_COMMUNITY,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_UPDATE_COMMUNITY,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_DELETE_SELECTED_USERS,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_MOVE_SELECTED_USERS,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_DELETE_SELECTED_COMMUNITIES,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(LINK_COMMUNITY,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(COMMUNITYNAME,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(COMMUNITYDESCRIPTION,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(NUMUSERS,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(MANAGER,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(DISKQUOTA,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(DISKUSAGE,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(IS_NEW,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(IS_DEFAULT,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED),

      new VariableInfo(STATUS,
                   decodeChars(splitChars("")),
      true, VariableInfo.NESTED)
    };
  }

  public VariableInfo[] getVariableInfo( TagData data )
  {
    // The same array is returned whatever TagData holds, so the tag's attributes never change
    // which variables exist, and changing an element here would affect every page that uses the
    // tag.
    return vinfo;
  }

  /**
   * Prepares an obfuscated string constant for decoding.
   */
  private static char [] splitChars(String string) {
    char [] arr = string.toCharArray();
    // A one-character input has that character XORed with 0x43; longer inputs pass through
    // unchanged.
    if (arr.length < 2) arr[0] ^= 0x43;
    return arr;
  }

  /**
   * Decodes an obfuscated string constant.
   */
  private static String decodeChars(char [] carr) {
    // The keys cycle through 99, 21, 15, 25 and 67 by index modulo 5; for example, index 6 gives 6
    // % 5 = 1 and key 21.
    for (int i = 0; carr.length > i; i++) {
      int key;
      switch( i%5 ) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 21;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 67;
          break;
      }
      carr[i] = (char)(carr[i] ^ key);
    }
    return (new String(carr)).intern();
  }
} // end class CommunityTei
