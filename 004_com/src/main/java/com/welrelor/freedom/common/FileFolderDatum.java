/*
 * A folder in the file datum tree that adds share settings, an optional explicit write flag and
 * localized display names looked up through Messages under TRANSLATION_GROUP. Display paths, write
 * permission and the recursive shared and linked checks walk up getAParent, so their results
 * depend on the ancestor chain. ShareSettings is created lazily by getShareSettings and is left
 * out of clones. The translation group, icon paths and access labels are built once in the static
 * block.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

import java.io.Serializable;

public class FileFolderDatum extends FileSystemDatum implements Serializable, Shareable
{
  /**
   * The message section used to translate this folder's name and the group segment at the head of
   * display paths.
   */
  public static final String TRANSLATION_GROUP;
  /**
   * Access codes mapped to labels by getAccessDescription and listed by getAccessTypes.
   */
  public static final int ACCESS_READ = 1;
  public static final int ACCESS_WRITE = 2;
  private ShareSettings shareSettings;
  /**
   * flagCanWriteSet becomes true only through setWriteFlag; until then canWrite ignores
   * flagCanWrite and asks the parent.
   */
  public boolean flagCanWriteSet;
  public boolean flagCanWrite;

  private static final String[] strings;
  private static final int[] accTypes;
  
  public FileFolderDatum(String folderName, String filePath, long date) throws FreedomException
  {
    super(folderName, filePath, date);
  }
  
  public FileFolderDatum(String folderName, long date)
  {
    super(folderName, date);
  }
    
//***********************************************************************
//*** Instance methods
//***********************************************************************

  public String getIconResourcePath()
  {
    // Shared takes precedence: a folder that is both shared and linked gets strings[1], and one
    // that is neither gets strings[2]. Calling getShareSettings here creates the settings object
    // if it is absent.
    if (getShareSettings().isShared())
    {
      return strings[1];
    }
    else if (getShareSettings().isLinked())
    {
      return strings[3];
    }

    return strings[2];
  }

  public boolean isFolder()
  {
    return true;
  }  

  public String getDisplayName(String i18n)
  {
    String baseName = getName();
    return Messages.getMessageSection(i18n, TRANSLATION_GROUP, baseName);
  }  

  public String getDisplayNamePath(String i18n)
  {
    // Builds a slash-separated path of translated names by recursing through folder parents. For
    // example, folder A under a group gives the translated strings[0] followed by "/A", and folder
    // B under A adds "/B" to that. The parent must be null, a FileFolderGroupDatum or a
    // FileFolderDatum.
    Datum parent = getAParent();
    if (parent == null)
    {
      return getDisplayName(i18n);
    }
    else if (parent instanceof FileFolderGroupDatum)
    {
      return Messages.getMessageSection(i18n, TRANSLATION_GROUP, strings[0])
              + '/' + getDisplayName(i18n);
    }
    else
    {
      FileFolderDatum parentFolder = (FileFolderDatum)parent;
      String parentDisplayNamePath = parentFolder.getDisplayNamePath(i18n);
      // A slash is added only after a non-empty parent path, so the result never starts with '/'.
      if (parentDisplayNamePath.length() > 0)
      {
        parentDisplayNamePath += '/';
      }
      return parentDisplayNamePath + getDisplayName(i18n);
    }
  }

  public ShareData getShareData()
  {
    // Unlike getShareSettings, this does not create settings; when settings exist, it reads only
    // the first element of their shareData array.
    if (shareSettings == null)
    {
      return null;
    }
    else
    {
      return shareSettings.shareData[0];
    }
  }  
  
  public void setShareData(ShareData shareData)
  {
    ShareData[] shareDatas;
    // A non-null argument is stored as a one-element array. For null, the array is cleared, unless
    // Datum.loopGuard is non-zero, in which case a one-element array holding null is stored.
    if (shareData == null)
    {
      shareDatas = null;
      if (Datum.loopGuard != 0)
      {
        shareDatas = new ShareData[] {shareData};
      }
    }
    else
    {
      shareDatas = new ShareData[] {shareData};
    }
    getShareSettings().shareData = shareDatas;
  }

  public ShareSettings getShareSettings()
  {
    // Creates the settings on first access, so this method never returns null.
    return (shareSettings == null ? shareSettings = new ShareSettings() : shareSettings);
  }

  public String getAccessDescription(int accType)
  {
    // Any code other than ACCESS_READ or ACCESS_WRITE gives an empty string.
    switch (accType)
    {
    case ACCESS_READ:
        return strings[4];
    case ACCESS_WRITE:
        return strings[5];
    }
    return "";
  }

  public void setWriteFlag(boolean canWrite)
  {
    this.flagCanWrite = canWrite;
    flagCanWriteSet = true;
  }

  public boolean canWrite()
  {
    // An explicit flag wins. Otherwise permission comes from the parent chain, and a folder with
    // no parent cannot be written.
    if (flagCanWriteSet)
    {
      return flagCanWrite;
    }

    FileSystemDatum parent = (FileSystemDatum)getAParent();

    if (parent == null)
    {
      return false;
    }
    else
    {
      return parent.canWrite();
    }
  }
  
  public boolean isSharedRecursive()
  {
    // True if this folder or any FileFolderDatum ancestor is shared. The walk stops at the first
    // parent that is not a folder, such as a group node.
    if (getShareSettings().isShared())
    {
      return true;
    }
    
    Datum parent = getAParent();
    if (parent != null && parent instanceof FileFolderDatum)
    {
      return ((FileFolderDatum)parent).isSharedRecursive();
    }

    return false;
  }

  public boolean isLinkedRecursive()
  {
    // Same walk as isSharedRecursive, testing isLinked instead.
    if (getShareSettings().isLinked())
    {
      return true;
    }

    Datum parent = getAParent();
    if (parent != null && parent instanceof FileFolderDatum)
    {
      return ((FileFolderDatum)parent).isLinkedRecursive();
    }

    return false;
  }

  public int[] getAccessTypes()
  {
    // Returns the shared static array itself, so a caller that changes it affects every folder.
    return accTypes;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Nulls shareSettings only while super.clone runs, so the copy starts without settings and
    // builds its own on first use; the field is then restored on this object.
    ShareSettings settings = shareSettings;
    shareSettings = null;
    Object clone = super.clone();
    shareSettings = settings;
    return clone;
  }

  public int getDatumLoaderType()
  {
    return -1;
  }

  private static char[] toXorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if(chars.length < 2)
      chars[0] ^= 0x5c;
    return chars;
  }
  
  private static String decipherString (char [] chars)
  {
    int i1 = chars.length;
    // Same per-index XOR scheme as the other datum classes, with this class's own five-key cycle.
    for (int j1 = 0; j1 < i1; j1++)
    {
      char chars2[] = chars;
      int y = j1;
      char c = chars2[y];
      char c1;
      switch (j1 % 5)
      {
        case 0: 
          c1 = 'o';
          break;
        case 1: 
          c1 = '\004';
          break;
        case 2: 
          c1 = '\035';
          break;
        case 3: 
          c1 = '#';
          break;
        default: 
          c1 = '\\';
          break;
      }
      chars2[y] = (char)(c ^ c1);
    }

    return (new String(chars)).intern();
  }

  
  
//***********************************************************************
//*** Static initalizer
//***********************************************************************

  static
  {
    // The positions in strings are fixed by their users: 0 is the group segment in display paths,
    // 1 the shared icon, 2 the default icon, 3 the linked icon, and 4 and 5 the read and write
    // labels.
    TRANSLATION_GROUP = decipherString (toXorChars(""));
    strings = new String[] {
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
    };
    accTypes = new int[] { ACCESS_READ, ACCESS_WRITE };
  }
}
