package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

public class ContactsFolderDatum extends Datum implements Shareable {
  public static final String shareGroup = unscrambleString(toScrambledChars(""));

  /**
   * Constructor.
   *
   * @param name java.lang.String
   */
  public ContactsFolderDatum(String name) {
    super(name);
  }

  /**
   * Get the path to the icon resource describing the folder datum.
   *
   * @return java.lang.String the path.
   */
  public String getIconResourcePath() {
    if (getShareSettings().isShared()) {
      return strings[6];
    }
    if (getShareSettings().isLinked()) {
      return strings[7];
    }

    return strings[5];
  }

  public boolean isFolder() {
    return true;
  }

  private boolean[] getClosestAccessFlags() {
    if (forcedAccessFlags != null) {
      return forcedAccessFlags;
    }
    ShareSettings settings = getShareSettings();
    if (settings.isLinked()) {
      // If the folder is linked, use the access flags of its share settings
      return settings.accessFlags;
    }

    // Otherwise, try to find access flags set on an ancestor folder
    Datum parent = getParent();
    if (parent != null && parent instanceof ContactsFolderDatum) {
      // If the folder has a parent, use the closest access flags set on the parent hierarchy
      return ((ContactsFolderDatum) parent).getClosestAccessFlags();
    }

    // Otherwise, grant access to everything
    return ShareSettings.ACCESS_FLAGS_ALL;
  }

  // Access flags that, when set, override the inherited ones
  private boolean[] forcedAccessFlags;

  public void setAccessFlags(boolean[] flags) {
    forcedAccessFlags = flags;
  }

  /**
   * Indicates whether the user can create elements in the datum folder.
   *
   * @return java.lang.boolean whether access is allowed.
   */
  public boolean canCreate() {
    return getClosestAccessFlags()[ACCESS_CREATE];
  }

  /**
   * Indicates whether the user can write elements in the datum folder.
   *
   * @return java.lang.boolean whether access is allowed.
   */
  public boolean canWrite() {
    return getClosestAccessFlags()[ACCESS_WRITE];
  }

  /**
   * Indicates whether the user can delete elements in the datum folder.
   *
   * @return java.lang.boolean whether access is allowed.
   */
  public boolean canDelete() {
    return getClosestAccessFlags()[ACCESS_DELETE];
  }

  public static final String TRANSLATION_GROUP = unscrambleString(toScrambledChars(""));

  public String getDisplayName(String locale) {
    String value = getName();
    return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, value);
  }

  /**
   * Get the share settings.
   */
  public ShareSettings getShareSettings() {
    if (_shareSettings == null) {
      _shareSettings = new ShareSettings();
    }
    return _shareSettings;
  }

  public static final int ACCESS_READ = 1;
  public static final int ACCESS_WRITE = 2;
  public static final int ACCESS_DELETE = 4;
  public static final int ACCESS_CREATE = 3;

  /**
   * Get a human readable description for a particular access flag.
   *
   * @param access the access
   */
  public String getAccessDescription(int access) {
    switch (access) {
      case ACCESS_READ:
        return strings[3];

      case ACCESS_WRITE:
        return strings[0]; 

      case ACCESS_CREATE:
        return strings[2]; 

      case ACCESS_DELETE:
        return strings[1];

      default:
        throw new Error(strings[4]);
    }
  }

  public boolean isBase() {
    Datum parent = getAParent();
    return parent != null && parent instanceof RootDatum;
  }

  /**
   * @return boolean -- true if this folder can be shared
   */
  public boolean canShare() {
    return !((getShareSettings().isLinked()) || isBase());
  }

  /**
   * @return the access types, read, write, create and delete
   */
  public int[] getAccessTypes() {
    return accessTypes;
  }


  private static int[] accessTypes = new int[]{ACCESS_READ, ACCESS_WRITE, ACCESS_CREATE, ACCESS_DELETE};

  public static final String BASE_NAMEPATH = unscrambleString(toScrambledChars(""));

  private String getInternalNamePath(String locale, boolean brief) {
    Datum parent = getAParent();
    if (parent == null) {
      if (brief) {
        return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, BASE_NAMEPATH);
      }
      return "";
    } else {
      if (!(parent instanceof ContactsFolderDatum)) {
        if (brief) {
          return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, BASE_NAMEPATH);
        }
        return "";
      } else {
        String pathRemainder = ((ContactsFolderDatum) parent).getInternalNamePath(locale, false);
        if (pathRemainder.length() > 0) {
          pathRemainder += '/';
        }
        return pathRemainder + getDisplayName(locale);
      }
    }
  }

  // Path delimiters for display names of folders.
  public static final char DISPLAY_NAME_PATH_DELIMITER_BEGIN = '[';
  public static final char DISPLAY_NAME_PATH_DELIMITER_END = ']';

  public String getDisplayNamePath(String locale) {
    return getInternalNamePath(locale, true);
  }

  public int getDatumLoaderType() {
    return 2;
  }

  // ------ instance fields -----

  private ShareSettings _shareSettings;

  private static String[] strings = {
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars("")),
      unscrambleString(toScrambledChars(""))
  };

  ////////////////// UTIL
  private static char[] toScrambledChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x1c;
    }
    return chars;
  }


  private static String unscrambleString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
      switch (i % 5) {
        case 1:
          chars[i] ^= '&';
          break;
        case 2:
          chars[i] ^= 'M';
          break;
        case 3:
          chars[i] ^= ']';
          break;
        case 4:
          chars[i] ^= 28;
          break;
        case 0:
        default:
          chars[i] ^= '.';
          break;
      }
    }
    return (new String(chars)).intern();
  }
}
