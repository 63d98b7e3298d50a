/*
 * Gives users file operations. Most public methods turn a UserEntry into a UserAccount through the
 * security manager and then hand the work to the FileStore or the folder tree. init must run
 * first, because it sets up the store, security manager, folder tree and context that every other
 * method reads. The read and write methods turn IOException into ResourceException. Operations on
 * the base folder work on paths under "/MyDocs//" and need the "create_file_root" permission.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.AliasedFileFolder;
import com.welrelor.freedom.model.Attachment;
import com.welrelor.freedom.model.FileFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.ResourceException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.util.Enumeration;

public class FileSystemServiceImpl implements ModuleLifecycle {

    public static final int LOCK_EXCLUSIVE = 2;

    public static final int LOCK_SHARED = 1;

    public static final int LOCK_NONE = 0;

    private ServerContext context;

    private DomainDao sessionFactory;

    private LeveledLogger logger;

    private ShareManager folderCache;

    private FolderTree namespace;

    private FileStore store;


    public void scan(UserEntry entry, String vfilePath) throws Exception {
        UserAccount session = sessionFactory.findUserByInfo(entry);
        store.removeResource(session, vfilePath);
    }

    /**
     * Maps a named path (localized base name, folder id, rest) to a store path. For
     * "Docs/abc/x/y", "Docs" must equal the base folder's name in the user's language, "abc"
     * selects the subfolder, and the result is that folder's resolvePath() followed by "/x/y".
     * Input with no slash gives "/MyDocs//", and a name mismatch or an unknown folder gives null.
     */
    public String convertNamedPathToVpath(UserEntry entry, String vfilePath) throws Exception {

        int subtree_break = vfilePath.indexOf('/');
        if (subtree_break == -1) {
            return "/MyDocs//";
        }

        FileFolder base = getBaseFolder(entry, 1, true);
        String localeName = vfilePath.substring(0, subtree_break);
        String language = Messages.getUserLanguage(entry);

        if (!localeName.equals(base.resolveName(language))) {
            return null;
        }

        int subtree_end = vfilePath.indexOf('/', subtree_break + 1);
        String folderId;
        // With no second slash, e.g. "Docs/abc", all the text after the first slash is the folder
        // id and nothing is appended.
        if (subtree_end == -1) {
            folderId = vfilePath.substring(subtree_break + 1);
        } else {
            folderId = vfilePath.substring(subtree_break + 1, subtree_end);
        }

        FileNode subtree = (FileFolder2) base.addFolder(folderId, false, language);
        if (subtree == null) {
            return null;
        }

        String result;
        if (subtree_end == -1) {
            result = subtree.resolvePath();
        } else {
            result = subtree.resolvePath().concat(vfilePath.substring(subtree_end));
        }

        return result;
    }

    /**
     * The permission check comes before any store call; the relative path is placed under
     * "/MyDocs//" and hidden with setVisible(false).
     */
    public void removeFolderFromBase(UserEntry entry, String vfilePath) throws Exception {
        UserAccount session = sessionFactory.findUserByInfo(entry);

        session.checkPermission("create_file_root");
        String fullPath = "/MyDocs//".concat(vfilePath);
        store.setVisible(session, fullPath, false);
    }

    /**
     * For "Work" the folder is created at "/MyDocs//Work" and then read back from the store, which
     * must return a FileFolder2 or the cast fails.
     */
    public FileFolder2 createFolderInBase(UserEntry entry, String vfilePath) throws Exception {
        UserAccount session = sessionFactory.findUserByInfo(entry);

        session.checkPermission("create_file_root");
        String fullPath = "/MyDocs//".concat(vfilePath);
        store.createFolder(session, fullPath);

        FileFolder2 subfolder = (FileFolder2) store.getFileInfo(session, fullPath);
        // A new aliased node is returned instead of the stored folder. It keeps the folder's name,
        // path and revision time.
        AliasedFileFolder node = new AliasedFileFolder(subfolder.getName2(), fullPath, subfolder.getLastModified());
        node.alias = "Personal folder";
        node.setShared(true);

        return node;
    }

    public FileFolder getBaseFolder(UserEntry entry, int mode, boolean applySecurity) throws Exception {

        UserAccount session = sessionFactory.findUserByInfo(entry);
        FileFolder result = namespace.buildFolderTree(session, mode, applySecurity);

        return result;
    }

    public FileFolder2 getFolder(UserEntry entry, String path, int mode, boolean applySecurity) throws Exception {
        UserAccount session = sessionFactory.findUserByInfo(entry);
        FileFolder2 result = namespace.loadNode(session, path, mode, applySecurity);
        return result;
    }

    /**
     * Builds a new folder node stamped with the current time and fills it through the registry's
     * folder tree, then copies the children into an array sized by childCount.
     */
    public FileNode[] reloadFolder(UserEntry entry, String path) throws Exception {
        UserAccount session = getSession(entry);
        String name = PathUtils.getFileName(path);
        FileFolder2 result = new FileFolder2(name, path, System.currentTimeMillis());
        ServiceRegistry.getFolderTree().populateChildrenDefault(session, result);

        FileNode[] children = new FileNode[result.childCount()];
        int j = 0;

        for (Enumeration enumeration = result.children(); enumeration.hasMoreElements(); ) {
            children[j++] = (FileNode) enumeration.nextElement();
        }

        return children;
    }

    public void destroy() throws Exception {
    }

    /**
     * Paths are unlocked one at a time in order; an exception stops the loop, and the remaining
     * paths are not processed.
     */
    public void unlock(UserEntry entry, String[] vfilePaths) throws Exception {

        UserAccount session = getSession(entry);
        for (int j = 0; j < vfilePaths.length; j++) {
            store.unlock(session, vfilePaths[j]);
        }
    }

    /**
     * The returned array matches the input by index: leases[j] is the store's result for
     * vfilePaths[j].
     */
    public long[] lock(UserEntry entry, String[] vfilePaths) throws Exception {

        UserAccount session = getSession(entry);
        long[] leases = new long[vfilePaths.length];
        for (int j = 0; j < vfilePaths.length; j++) {
            leases[j] = store.lock(session, vfilePaths[j]);
        }

        return leases;
    }

    /**
     * This method and the other read and write methods below rethrow IOException as
     * ResourceException; other exceptions pass through unchanged.
     */
    public long spotWrite(UserEntry entry, String vfilePath, byte[] newBytes, boolean compress, long offset) throws Exception {
        try {
            return store.writeFile(getSession(entry), vfilePath, newBytes, compress, offset);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public void cancelWrite(UserEntry entry, String vfilePath) throws Exception {
        store.releaseHandle(getSession(entry), vfilePath);
    }

    public long endWrite(UserEntry entry, String vfilePath, byte[] newBytes, long offset) throws Exception {

        try {
            return store.writeAndCommit(getSession(entry), vfilePath, newBytes, offset);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public void write(UserEntry entry, String vfilePath, byte[] newBytes, long offset) throws Exception {

        try {
            store.writeBytes(getSession(entry), vfilePath, newBytes, offset);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Returns the path string produced by the store; append and offset are passed through as
     * given.
     */
    public String beginWrite(UserEntry entry, String vfilePath, byte[] value, boolean append, long offset) throws Exception, java.io.IOException {
        try {
            return store.writeFileReturnPath(getSession(entry), vfilePath, value, append, offset);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public void checkRead(UserEntry entry, String vfilePath) throws Exception {

        try {
            store.checkReadable(getSession(entry), vfilePath);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public int available(UserEntry entry, String vfilePath, long offset) throws Exception {

        try {
            return store.availableBytes(getSession(entry), vfilePath, offset);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public Attachment read(UserEntry entry, String vfilePath, long offset, int length, long count) throws Exception {

        try {
            return store.readChunk(getSession(entry), vfilePath, offset, length, count);
        } catch (java.io.IOException e) {
            throw new ResourceException(e);
        }
    }

    public long getLength(UserEntry entry, String vfilePath) throws Exception {
        return store.getLastModified(getSession(entry), vfilePath);
    }

    /**
     * Takes an already resolved UserAccount, so no session lookup happens here.
     */
    public long getLastModifiedDateOrZero(UserAccount userAccount, String vfilePath)
            throws Exception {

        return store.getModifiedTime(userAccount, vfilePath);
    }

    public long getLastModifiedDate(UserEntry entry, String vfilePath) throws Exception {
        return store.getLength(getSession(entry), vfilePath);
    }

    public boolean exists(UserEntry entry, String vfilePath)
            throws Exception {

        return store.exists2(getSession(entry), vfilePath);
    }

    public int getType(UserEntry entry, String vfilePath)
            throws Exception {

        return store.getRevision(getSession(entry), vfilePath);
    }


    public void move(UserEntry entry, String[] fromVPaths, String[] toVPaths)
            throws Exception {

        store.renameResources(getSession(entry), fromVPaths, toVPaths);
    }

    public void move(UserEntry entry, String vfilePath, String newPath)
            throws Exception {
        store.renameResource(getSession(entry), vfilePath, newPath);
    }


    public void copy(UserEntry entry, String sourceVfsPath, String targetVfsPath)
            throws Exception {
        store.setPermission(getSession(entry), sourceVfsPath, targetVfsPath);
    }


    public void copy(UserEntry entry, String[] sourceVfsPaths, String[] targetVfsPaths)
            throws Exception {
        store.moveResources(getSession(entry), sourceVfsPaths, targetVfsPaths);
    }


    public void delete(UserEntry entry, String vfilePaths[], boolean recursive)
            throws Exception {

        store.setSharedAll(getSession(entry), vfilePaths, recursive);
    }


    /**
     * The recursive argument becomes setVisible's boolean, so the one-path delete without it calls
     * setVisible(false), the same call made by removeFolderFromBase and RemoveFileTask.
     */
    public void delete(UserEntry entry, String vfilePath, boolean recursive)
            throws Exception {

        store.setVisible(getSession(entry), vfilePath, recursive);
    }


    /**
     * Passes false through to setSharedAll for the whole array.
     */
    public void delete(UserEntry entry, String vfilePaths[])
            throws Exception {
        delete(entry, vfilePaths, false);
    }


    public void delete(UserEntry entry, String vfilePath)
            throws Exception {
        delete(entry, vfilePath, false);
    }


    public Lease getFileEntry(UserEntry entry, String vfilePath)
            throws Exception {

        return store.getEntry(getSession(entry), vfilePath);
    }


    public Lease[] list(UserEntry entry, String vfilePath)
            throws Exception {

        return store.listEntries(getSession(entry), vfilePath);
    }


    /**
     * The context is given code 1 before the session is looked up and the directories are created.
     */
    public long mkdirs(UserEntry entry, String vfilePath)
            throws Exception {

        context.handleCode(1);
        UserAccount session = getSession(entry);

        return store.createDirectories(session, vfilePath);
    }


    /**
     * Returns false as soon as the lengths differ, then compares byte by byte: {1,2} vs {1,3}
     * fails at index 1. Null arrays throw NullPointerException.
     */
    boolean bytesEqual(UserEntry entry, byte[] b1, byte[] b2) {
        if (b1.length != b2.length) return false;
        for (int i = 0; i < b1.length; ++i) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }


    /**
     * Session lookup used by most operations here; it needs sessionFactory, which init sets.
     */
    protected UserAccount getSession(UserEntry entry) throws Exception {
        return sessionFactory.findUserByInfo(entry);
    }


    /**
     * The store must be read before the FolderTree is built, since the tree takes
     * store.pathMapper. The tree is registered as the "File" populator, and this service is
     * published as the "FileSystemService" option.
     */
    public void init(ServerContext context) throws Exception {

        logger = context.getLogger();
        store = (FileStore) context.getResourceStore();
        FolderTree folderTree = new FolderTree(this, context.getProperties(), context, store.pathMapper);
        context.getFolderProvider().registerPopulator("File", folderTree);
        sessionFactory = context.getSecurityManager();
        context.setOption("FileSystemService", this);
        this.namespace = ServiceRegistry.getFolderTree();
        this.folderCache = ServiceRegistry.getShareRegistry();
        this.context = context;
    }
}
