/*
 * Serves as the abstract base for nodes in the file tree. Each node holds a date, an optional
 * explicit path, an optional URL and lock information. When the path or URL is not set,
 * getFilePath and getUrl derive it by walking up parents and appending this node's name. Fixed
 * path prefixes decide isLocal and isTemp. The path-taking constructor rejects malformed paths
 * with FreedomInternalServerException, and clone returns an unlocked copy. Subclasses decide
 * canWrite.
 */
package com.welrelor.freedom.common;

public abstract class FileSystemDatum extends Datum
{

    public static final String serviceName;
    public static final String fileSharingServiceName;
    public static final String myDocsVroot;
    public static final String tempVroot;
    public static final String localVroot;
    public static final String nativeVroot;
    public static final String logsVroot;
    public static final String localTempVroot;

    private static String[] strings;

    static {
        // strings[0] is the marker that getRelativeFilePath and getFileRootPath search for;
        // strings[1] begins the invalid-path error message.
        strings = new String[2];
        serviceName = unscrambleString(toScrambledChars(""));
        logsVroot = unscrambleString(toScrambledChars(""));
        localVroot = unscrambleString(toScrambledChars(""));
        myDocsVroot = unscrambleString(toScrambledChars(""));
        nativeVroot = unscrambleString(toScrambledChars(""));
        tempVroot = unscrambleString(toScrambledChars(""));
        fileSharingServiceName = unscrambleString(toScrambledChars(""));
        localTempVroot = unscrambleString(toScrambledChars(""));
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
    }

    public FileSystemDatum(String name, String filePath, long date) throws FreedomException
    {
        super(name);
        // The path is checked before any field is set. filePath must be non-null and non-empty,
        // because checkFilePath reads its first character.
        if (!checkFilePath(filePath))
        {
            throw new FreedomInternalServerException(strings[1] + filePath);
        }
        this.filePath = filePath;
        this.date = date;
    }

    /**
     * This form leaves filePath null, so getFilePath builds the path from the parents.
     */
    public FileSystemDatum(String name, long date)
    {
        super(name);
        this.date = date;
    }

    private long date;
    private String filePath;
    private String url;

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public boolean isOnServer()
    {
        return true;
    }

    public String getFilePath()
    {
        // Example: a node "b" with no path, under a parent whose path is "/x/a", returns
        // CommonUtil.appendVpath("/x/a", "b"). A parentless node without a path returns just its
        // name.
        if (filePath != null) return filePath;
        FileSystemDatum parent = (FileSystemDatum) getAParent();
        if (parent == null) return this.getName();
        return CommonUtil.appendVpath(parent.getFilePath(), this.getName());
    }

    public boolean isWebEnabled()
    {
        // A node is web enabled if it has its own URL or any FileSystemDatum ancestor has one. The
        // climb stops with false at the first parent of another type.
        if (url == null)
        {
            Datum parent = getAParent();
            if (parent == null) return false;
            if (parent instanceof FileSystemDatum) return ((FileSystemDatum) parent).isWebEnabled();
            return false;
        }
        else
            return true;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {

        // Example: a parent URL "u" and a node named "c" give "u/c". Each level without its own
        // URL appends "/" plus its name.
        if (url != null)
        {
            return url;
        }
        Datum parent = getAParent();

        if (parent == null) return null;

        if (parent instanceof FileSystemDatum)
        {
            FileSystemDatum fp = (FileSystemDatum) parent;
            String u = fp.getUrl();
            return u + '/' + getName();
        }

        return null;
    }

    public String getRelativeFilePath()
    {
        String fp = this.getFilePath();
        // Returns what follows the first character of the first marker match, since substring
        // starts at i + 1. A path without the marker gives "".
        int i = fp.indexOf(strings[0]);
        if (i == -1) return "";
        return fp.substring(i + 1);
    }

    public boolean isFileRoot()
    {
        String fp = this.getFilePath();
        // 47 is '/'. Example: "/docs/" puts its second slash at index 5, which equals length - 1,
        // so it is a root; "/docs/a" is not.
        int i = fp.indexOf(47, 1);
        return i == fp.length() - 1;
    }

    public FileSystemDatum getFileRoot()
    {
        if (isFileRoot()) return this;
        // The climb uses getParentNode, not getAParent, and returns null when no ancestor is a
        // file root.
        FileSystemDatum parent = (FileSystemDatum) this.getParentNode();
        if (parent == null) return null;
        return parent.getFileRoot();
    }

    public String getFileRootPath()
    {
        String fp = this.getFilePath();
        int i = fp.indexOf(strings[0]);
        if (i == -1) return fp;
        // Keeps the path up to and including the first character of the marker; a path without the
        // marker comes back whole.
        return fp.substring(0, i + 1);
    }

    public static boolean checkFilePath(String filePath)
    {
        // A valid path needs a leading '/' and a second '/' at index 2 or later. So "/a/" passes,
        // while "//x" (second slash at 1) and "/abc" (none) fail.
        if (filePath.charAt(0) != 47) return false;
        int index = filePath.indexOf(47, 1);
        if (index < 2) return false;
        return true;
    }

    public String getExtension()
    {
        return CommonUtil.extractFileExtension(this.getName());
    }

    public boolean isLocal()
    {
        String fp = this.getFilePath();
        return fp.startsWith(localVroot) || fp.startsWith(localTempVroot);
    }

    public boolean isTemp()
    {
        String fp = this.getFilePath();
        // A path under localTempVroot counts as both local and temporary.
        return fp.startsWith(tempVroot) || fp.startsWith(localTempVroot);
    }

    public void setFilePath(String x)
    {
        filePath = x;
    }

    private long lockDate;
    private String lockOwner;

    public String getLockOwner()
    {
        return lockOwner;
    }

    public long getLockDate()
    {
        return lockDate;
    }


    public void setLock(String owner, long date)
    {
        // Only the owner decides isLocked, so setLock(null, date) unlocks while still storing the
        // date.
        lockDate = date;
        lockOwner = owner;
    }

    public boolean isLocked()
    {
        String lockOwner = this.getLockOwner();
        return lockOwner != null;
    }
    public Object clone() throws CloneNotSupportedException
    {
        // The lock fields are cleared only during super.clone, so the copy comes back unlocked and
        // the original keeps its lock. FileFolderDatum.clone calls this after nulling its share
        // settings, so a cloned folder starts with neither.
        String lo = lockOwner;
        long ld = lockDate;
        lockOwner = null;
        lockDate = 0;
        Object o = super.clone();
        lockOwner = lo;
        lockDate = ld;
        return o;
    }

    public abstract boolean canWrite();

    private static char[] toScrambledChars(String scrambled)
    {
        char[] stringChars = scrambled.toCharArray();
        if (stringChars.length < 2)
        {
            // A single-character input has its first character XORed with 0x33 first.
            stringChars[0] ^= 0x33;
        }
        return stringChars;
    }

    // reverses the XOR scrambling of the string constants
    private static String unscrambleString(char[] stringChars)
    {
        // XORs each character in place with the key for its position mod 5, then interns the
        // result.
        int charLen = stringChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 51;
                    break;
            }
            stringChars[i] = (char) (stringChars[i] ^ key);
        }
        return (new String(stringChars)).intern();
    }
}
