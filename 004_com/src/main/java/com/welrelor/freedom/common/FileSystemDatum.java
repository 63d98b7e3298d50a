/*
 * Base for file and folder nodes in the datum tree, holding a virtual path, a date, a lock owner
 * and lock date, and an optional URL. The path, the URL and the web-enabled status are resolved on
 * demand by walking up getAParent when the node has no value of its own, so a value set on an
 * ancestor is inherited. The root and service-name constants and two internal strings are built
 * once in the static block, and isLocal and isTemp compare paths against those roots. Subclasses
 * decide write permission.
 */
package com.welrelor.freedom.common;

public abstract class FileSystemDatum extends Datum
{
  /**
   * Prefixes and names compared against resolved paths by isLocal and isTemp, and readable by
   * other classes.
   */
  public final static String nativeVroot;
  public final static String serviceName;
  public final static String myDocsVroot;
  public final static String tempVroot;
  public final static String localVroot;
  public final static String logsVroot;
  public final static String localTempVroot;
  public final static String fileSharingServiceName;

  private String filePath;
  private long date;
  private String lockOwner;

  private long lockDate;
  private String url;

  private static String[] strings;

  public FileSystemDatum(String name, String filePath, long date) throws FreedomException
  {
    super(name);

    // Paths that fail checkFilePath are rejected with strings[0] followed by the path. The
    // two-argument constructor stores no path, so getFilePath derives it from the parent instead.
    if (! checkFilePath(filePath))
    {
      throw new FreedomInternalServerException(strings[0]
                                               + filePath);
    }

    this.filePath = filePath;
    this.date = date;
  }

  public FileSystemDatum(String fileName, long date)
  {
    super(fileName);
    this.date = date;
  }

//***********************************************************************
//*** Instance methods
//***********************************************************************

  public long getDate()
  {
    return date;
  }

  public void setDate(long longVal)
  {
    this.date = longVal;
  }

  public boolean isOnServer()
  {
    return true;
  }

  public String getFilePath()
  {
    // An explicit path wins. Otherwise the parent's path is extended with this node's name through
    // CommonUtil.appendVpath, recursing upward, and a node with no parent uses just its name. The
    // parent must be a FileSystemDatum.
    if (filePath != null)
    {
      return filePath;
    }

    FileSystemDatum parent = (FileSystemDatum)getAParent();

    if (parent == null)
    {
      return getName();
    }
    else
    {
      return CommonUtil.appendVpath(parent.getFilePath(), getName());
    }
  }

  public boolean isWebEnabled()
  {
    // A URL set on this node or on any FileSystemDatum ancestor makes it web-enabled. The walk
    // returns false at a missing parent or one that is not a file node.
    if (url == null)
    {
      Datum parent = getAParent();
      if (parent == null)
      {
        return false;
      }
      else if (parent instanceof FileSystemDatum)
      {
        return ((FileSystemDatum)parent).isWebEnabled();
      }
      else
      {
        return false;
      }
    }
    else
    {
      return true;
    }
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getUrl()
  {
    if (url != null)
    {
      return url;
    }

    // Without its own URL, a node appends '/' and its name to its parent's URL; a parent URL "u"
    // gives "u/name" for a child called name.
    Datum parent = getAParent();
    if (parent == null)
    {
      return null;
    }
    else if (parent instanceof FileSystemDatum)
    {
      String parentUrl = ((FileSystemDatum)parent).getUrl();
      return parentUrl + '/' + getName();
    }
    else
    {
      return null;
    }
  }

  public String getRelativeFilePath()
  {
    String fullFilePath = getFilePath();
    // Finds the first occurrence of strings[1] and returns the text that starts one character
    // after the match begins; a match at index 5 gives the substring from index 6. Without a match
    // it returns an empty string.
    int index = fullFilePath.indexOf(strings[1]);

    if (index == -1)
    {
      return "";
    }
    else
    {
      return fullFilePath.substring(index + 1);
    }
  }

  public boolean isFileRoot()
  {
    String fullFilePath = getFilePath();
    // True when the first '/' after index 0 is the last character. "/abc/" qualifies because its
    // second slash is at index 4, which is length - 1; "/abc/x" and "/abc" do not.
    return (fullFilePath.indexOf('/',
                                 1) == fullFilePath.length()
            - 1);
  }

  public FileSystemDatum getFileRoot()
  {
    if (isFileRoot())
    {
      return this;
    }

    // Walks up through getParentNode until it reaches a node whose path is a root, and returns
    // null if the chain ends first.
    FileSystemDatum parent = (FileSystemDatum) getParentNode();
    if (parent == null)
    {
      return null;
    }
    else
    {
      return parent.getFileRoot();
    }
  }

  public String getFileRootPath()
  {
    String fullFilePath = getFilePath();
    // The counterpart of getRelativeFilePath: the path up to and including the first character of
    // the strings[1] match, or the whole path when there is no match.
    int index = fullFilePath.indexOf(strings[1]);

    if (index == -1)
    {
      return fullFilePath;
    }
    else
    {
      return fullFilePath.substring(0, index + 1);
    }
  }

  public static boolean checkFilePath(String fullFilePath)
  {
    // The path must be non-empty, start with '/', and have its next '/' at index 2 or later, so
    // the first segment is not empty. "/a/" passes with its slash at index 2, while "//x" fails.
    if (fullFilePath.charAt(0) != '/')
    {
      return false;
    }

    int posOfSlash = fullFilePath.indexOf('/', 1);
    if (posOfSlash < 2)
    {
      return false;
    }

    return true;
  }

  public String getExtension()
  {
    return CommonUtil.extractFileExtension(getName());
  }

  public abstract boolean canWrite();

  public boolean isLocal()
  {
    String filePath = getFilePath();
    // Prefix tests on the resolved path. A path under localTempVroot counts as both local and
    // temp.
    return filePath.startsWith(localVroot)
    || filePath.startsWith(localTempVroot);
  }
  public boolean isTemp()
  {
    String filePath = getFilePath();
    return filePath.startsWith(tempVroot)
    || filePath.startsWith(localTempVroot);
  }
  public void setFilePath(String filePath)
  {
    this.filePath = filePath;
  }

  public String getLockOwner()
  {
    return lockOwner;
  }
  public long getLockDate()
  {
    return lockDate;
  }

  public void setLock(String lockOwner, long lockDate)
  {
    this.lockOwner = lockOwner;
    this.lockDate = lockDate;
  }

  /**
   * Lock state depends only on whether an owner is present; lockDate is not checked.
   */
  public boolean isLocked()
  {
    return getLockOwner() != null;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Clears the lock owner and date only while super.clone runs, so the copy starts unlocked,
    // then restores both on this node.
    String lockOwner = this.lockOwner;
    long lockDate = this.lockDate;
    this.lockOwner = null;
    this.lockDate = 0;
    Object clone = super.clone();
    this.lockOwner = lockOwner;
    this.lockDate = lockDate;
    return clone;
  }

  
  private static char[] toXorChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if(chars.length < 2)
      chars[0] ^= 0x7a;
    return chars;
  }
  
  private static String decipherString (char [] chars)
  {
    int i1 = chars.length;
    // XORs each char in place with a key chosen by its index modulo 5, then interns the result.
    for (int j1 = 0; j1 < i1; j1++)
    {
      char chars2[] = chars;
      int y = j1;
      char c = chars2[y];
      char c1;
      switch (j1 % 5)
      {
        case 0: 
          c1 = 'B';
          break;
        case 1: 
          c1 = '4';
          break;
        case 2: 
          c1 = '#';
          break;
        case 3: 
          c1 = 'E';
          break;
        default: 
          c1 = 'z';
          break;
      }
      chars2[y] = (char)(c ^ c1);
    }

    return (new String(chars)).intern();
  }

  static
  {
    // strings[0] starts the invalid-path message; strings[1] is the marker searched for by
    // getRelativeFilePath and getFileRootPath.
    strings = new String[] {
        decipherString (toXorChars("")),
        decipherString (toXorChars("")),
    };

    nativeVroot = decipherString (toXorChars(""));
    serviceName = decipherString (toXorChars(""));
    myDocsVroot = decipherString (toXorChars(""));
    tempVroot = decipherString (toXorChars(""));
    logsVroot = decipherString (toXorChars(""));
    localTempVroot = decipherString (toXorChars(""));
    fileSharingServiceName = decipherString (toXorChars(""));
    localVroot = decipherString (toXorChars(""));
  }
}
