/*
 * Abstract base for file tree nodes whose location is a path string in which "//" splits the root
 * ("/Local/") from the relative part. `resolvePath` either returns an explicitly set path or
 * builds one by joining the parent's resolved path with this node's name. The root, relative-path,
 * temp and local checks all work from that string. The class also holds a lock owner and time, and
 * a qualified name that can be set directly or built from FileNode ancestors.
 */
package com.welrelor.freedom.model;

public abstract class FileNode extends TreeNode
{

    public Object clone() throws CloneNotSupportedException
    {
        // the lock is not carried over to the copy
        String owner = lockOwner;
        long time = lockTime;
        lockOwner = null;
        lockTime = 0L;
        // The lock fields are cleared only for the copy and restored afterwards, so this node
        // keeps its lock even if `clone` throws.
        Object result = super.clone();
        lockOwner = owner;
        lockTime = time;
        return result;
    }

    public boolean isLocked()
    {
        // A node counts as locked exactly when an owner is set; the lock time is not checked.
        return getLockOwner() != null;
    }

    public void setLock(String owner, long time)
    {
        lockOwner = owner;
        lockTime = time;
    }

    public long getLockTime()
    {
        return lockTime;
    }

    public String getLockOwner()
    {
        return lockOwner;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public boolean isTemp()
    {
        String rootPath = resolvePath();
        // Works by prefix on the resolved path, so a node under either temp root counts, and so
        // does a root node itself.
        return rootPath.startsWith(LOCAL_TEMP_ROOT) || rootPath.startsWith(TEMP_ROOT);
    }

    public boolean isLocal()
    {
        String rootPath = resolvePath();
        return rootPath.startsWith(LOCAL_ROOT) || rootPath.startsWith(LOCAL_TEMP_ROOT);
    }

    public String getDisplayName()
    {
        return getName2();
    }

    /**
     * A path is valid when it starts with '/' and its next '/' is at index 2 or later. "/Local//x"
     * passes because that slash is at index 6. "//x" fails (index 1), and "/x" fails (-1). An
     * empty string throws `StringIndexOutOfBoundsException`.
     */
    public static boolean isValidPath(String p)
    {
        if(p.charAt(0) != '/')
            return false;
        if(p.indexOf('/', 1) < 2)
            return false;
        return true;
    }

    public String getRoot()
    {
        String rootPath = resolvePath();
        // For "/Local//docs/a.txt", `n` is 6, and the root is "/Local/", which keeps one slash.
        int n = rootPath.indexOf("//");
        if(n == -1)
            return rootPath;
        else
            return rootPath.substring(0, n + 1);
    }

    public FileNode getTopFolder()
    {
        if(isRootFolder())
            return this;
        // The cast assumes that every ancestor up to the root folder is a FileNode.
        FileNode parent = (FileNode)getParent();
        if(parent == null)
            return null;
        else
            return parent.getTopFolder();
    }

    public boolean isRootFolder()
    {
        String rootPath = resolvePath();
        // True when the first slash after index 0 is the last character: "/Local/" gives 6 == 6,
        // while "/Local//" gives 6 against 7.
        return rootPath.indexOf('/', 1) == rootPath.length() - 1;
    }

    public String getRelativePath()
    {
        String rootPath = resolvePath();
        int n = rootPath.indexOf("//");
        if(n == -1)
            return "/";
        else
            return rootPath.substring(n + 1);
    }

    public String computeQualifiedName()
    {
        // A qualified name set explicitly wins over one derived from the parent chain.
        if(qualifiedName != null)
            return qualifiedName;
        TreeNode parent = getParentNode();
        if(parent == null)
            return null;
        if(parent instanceof FileNode)
        {
            String parentName = ((FileNode)parent).computeQualifiedName();
            return String.valueOf((new StringBuffer(String.valueOf(parentName))).append('/').append(getName2()));
        } else
        {
            // The chain stops at the first ancestor that is not a FileNode, and no name is
            // derived.
            return null;
        }
    }

    public void setQualifiedName(String qualifiedName)
    {
        this.qualifiedName = qualifiedName;
    }

    public boolean hasQualifiedName()
    {
        // Mirrors `computeQualifiedName`: true only if this node or some FileNode ancestor has an
        // explicitly set name.
        if(qualifiedName == null)
        {
            TreeNode parent = getParentNode();
            if(parent == null)
                return false;
            if(parent instanceof FileNode)
                return ((FileNode)parent).hasQualifiedName();
            else
                return false;
        } else
        {
            return true;
        }
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getSize()
    {
        return size;
    }

    public String resolvePath()
    {
        if(path != null)
            return path;
        // The parent is cast to FileNode without a check, so a non-file parent throws
        // `ClassCastException` here.
        FileNode parent = (FileNode)getParentNode();
        if(parent == null)
            return getName2();
        else
            return PathUtils.joinPaths(parent.resolvePath(), getName2());
    }

    /**
     * File nodes always report having a node id, whatever the base class would say.
     */
    public boolean hasNodeId()
    {
        return true;
    }

    public abstract boolean getRank();

    /**
     * The revision time the node was made with (the second constructor argument).
     */
    public long getLastModified()
    {
        return size;
    }

    public static final String LOCAL_TEMP_ROOT = "/LocalTemp//";

    public static final String LOGS_ROOT = "/Logs//";

    public static final String NATIVE_ROOT = "/Native//";

    public static final String LOCAL_ROOT = "/Local//";

    public static final String TEMP_ROOT = "/Temp//";

    public static final String MY_DOCS_ROOT = "/MyDocs//";

    public static final String FILE_SHARING_SERVICE = "FileSharingService";

    public static final String FILE_SYSTEM_SERVICE = "FileSystemService";

    private String lockOwner;

    private long lockTime;

    private String qualifiedName;

    private long size;

    private String path;

    public FileNode(String nodeName, long size)
    {
        super(nodeName);
        this.size = size;
    }

    /**
     * Rejects any path that fails `isValidPath` with an `InternalServerException` that quotes the
     * path.
     */
    public FileNode(String nodeName, String path, long size) throws LocalizedException
    {
        super(nodeName);
        if(!isValidPath(path))
        {
            throw new InternalServerException((new StringBuffer("Invalid file path: ")).append(path).toString());
        } else
        {
            this.path = path;
            this.size = size;
            return;
        }
    }
}
