/*
 * JNDI directory context that maps WebDAV names onto one user's ResourceStore. resolvePath turns
 * each incoming name into a storage path. A top-level name is matched against the user's root
 * folder, which is fetched through the FileSystemService and cached per user. A child context
 * instead joins names onto its basePath. lookup and listChildren return a child WebDavContext for
 * folders (entry type 0) and a DavResource for files. Both share this context's user, service,
 * environment and request. Most operations flag the request for rollback on failure and wrap
 * non-naming errors in DavNamingException.
 */
package com.welrelor.freedom.webdav;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.FileFolder;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.WrappedRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;

import org.apache.naming.NamingContextBindingsEnumeration;
import org.apache.naming.NamingContextEnumeration;
import org.apache.naming.NamingEntry;
import org.apache.naming.resources.Resource;

class WebDavContext extends AbstractDirContext {
    /**
     * Request attribute set to TRUE by flagRollback whenever an operation here, or in DavResource
     * or DavResourceAttributes, fails.
     */
    static final String ROLLBACK_FLAG = "DNScheduleRollback";
    /**
     * Name under which the root folder is stored and read per user, keyed by the user id in hex.
     */
    private static final String ROOT_CACHE_KEY = "WebDAV DirContext Root";
    private static NameComparator nameComparator = new NameComparator();
    /**
     * Null for the top-level context; for a child context, the storage path of the folder it
     * stands for, onto which names are joined.
     */
    protected String basePath;
    private ServerContext service;
    private ResourceStore storage;
    private UserAccount user;
    private HttpServletRequest request;

    /**
     * The static accessors let DavResource and DavResourceAttributes reach this context's private
     * state.
     */
    static int getEntryType(WebDavContext ctx, String path) throws Exception {
        return ctx.resolveType(path);
    }

    static void rollback(WebDavContext ctx) {
        ctx.flagRollback();
    }

    static UserAccount getUser(WebDavContext ctx) {
        return ctx.user;
    }

    static ResourceStore getStorage(WebDavContext ctx) {
        return ctx.storage;
    }

    /**
     * At the root, the listing is built from the cached root folder's children; elsewhere it comes
     * from the store, and any non-folder path yields an empty vector. Leases are sorted by label.
     * Each level-0 lease becomes a child context and every other lease a DavResource.
     */
    protected Vector listChildren(String path) throws Exception {
        Vector entries = new Vector();
        Lease[] leases;
        if (path.equals("/")) {
            FileFolder root = this.fetchRootFolder();
            leases = new Lease[root.childCount()];
            int i = 0;
            for(Enumeration children = root.children(); children.hasMoreElements(); ++i) {
                FileNode child = (FileNode)children.nextElement();
                // Every root child gets level 0, so the root listing shows only folders.
                leases[i] = new Lease(child.getName(), 0, this.storage.getLength(this.user, child.resolvePath()));
            }
        } else {
            if (this.resolveType(path) != 0) {
                return entries;
            }
            leases = this.storage.listEntries(this.user, path);
        }

        if (leases == null) {
            return entries;
        } else {
            // Sorting gives listings a stable, case-sensitive name order.
            Arrays.sort(leases, nameComparator);
            Object previous = null;
            for(int i = 0; i < leases.length; ++i) {
                Object obj = null;
                Object bound;
                if (leases[i].getLevel() == 0) {
                    WebDavContext ctx = new WebDavContext(this.user, this.service, this.environment, this.request);
                    // At the root the child's base path goes through resolvePath so the top-level
                    // name maps to its real folder. Elsewhere the label is appended, e.g. path
                    // "/A" and label "b" give "/A/b".
                    ctx.setBasePath(path.equals("/") ? this.resolvePath("/" + leases[i].getLabel()) : path + '/' + leases[i].getLabel());
                    bound = ctx;
                } else {
                    bound = new DavResource(this, path + '/' + leases[i].getLabel());
                }

                NamingEntry entry = new NamingEntry(leases[i].getLabel(), bound, 0);
                entries.addElement(entry);
            }

            return entries;
        }
    }

    /**
     * The root is always a folder (0); otherwise the store's revision answer is compared against 0
     * throughout this class.
     */
    private int resolveType(String path) throws Exception {
        return path.equals("/") ? 0 : this.storage.getRevision(this.user, path);
    }

    /**
     * Reads the per-user cached root folder; on a miss fetchRootFolder loads it and stores it
     * again.
     */
    private FileFolder getCachedRootFolder() throws Exception {
        long userId = this.user.getId();
        String cacheKey = Long.toHexString(userId);
        FileFolder folder = (FileFolder)this.service.getAttribute("WebDAV DirContext Root", cacheKey);
        if (folder == null) {
            folder = this.fetchRootFolder();
        }

        return folder;
    }

    private FileFolder fetchRootFolder() throws Exception {
        FileFolder folder = (FileFolder)this.service.invokeService("FileSystemService", "getBaseFolder", this.user.getEntry(), new Integer(1), Boolean.TRUE);
        long userId = this.user.getId();
        String cacheKey = Long.toHexString(userId);
        // Stores the folder under the same name and hex key that getCachedRootFolder reads.
        this.service.recordMetric("WebDAV DirContext Root", cacheKey, folder, 1L, 300000L, 300000L);
        return folder;
    }

    private boolean exists(String path) throws Exception {
        // The root always exists; other paths are checked in the store.
        return path.equals("/") ? true : this.storage.exists2(this.user, path);
    }

    /**
     * Example: with a null basePath, "/webfolders/Docs/a.txt" becomes "/Docs/a.txt". The top-level
     * folder "Docs" is found, and the result is its storage path joined with "/a.txt".
     * "/webfolders" alone becomes "/".
     */
    protected String resolvePath(String path) throws Exception {
        // The prefix is stripped only in the top-level context; 11 is the length of "/webfolders".
        if (path.startsWith("/webfolders") && this.basePath == null) {
            path = path.substring(11);
            if (path.length() == 0) {
                path = "/";
            }
        }

        if (this.basePath != null) {
            // A child context with a real base path joins directly, with no folder lookup; a base
            // of "/" falls through to top-level resolution.
            if (this.basePath.length() > 1) {
                return PathUtils.joinPaths(this.basePath, path);
            }

            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        }

        if (path.equals("/") || path.equals("")) {
            return "/";
        } else {
            // -1 for a single name, e.g. "/new.txt", which with no matching folder resolves to
            // "/MyDocs//new.txt"; an unknown first segment followed by more segments throws.
            int slashIndex = path.indexOf('/', 1);
            FileNode node = this.findFolder(path);
            String resolved;
            if (node == null) {
                if (slashIndex != -1) {
                    this.flagRollback();
                    LocalizedException ex = new LocalizedException("File folder not found: {0}", new Object[]{path});
                    ex.setDetails("File folder not found: " + path + " - user=" + this.user.getUsername());
                    throw ex;
                }

                // a single unknown top-level name is placed under MyDocs
                resolved = "/MyDocs//" + path.substring(1);
            } else {
                resolved = node.resolvePath();
                // The remainder keeps its leading slash, e.g. "/a.txt", before joining.
                if (slashIndex > 0) {
                    resolved = PathUtils.joinPaths(resolved, path.substring(slashIndex));
                }
            }

            return resolved;
        }
    }

    /**
     * Matches only the first path segment against the root folder's children; on a miss it
     * refetches the root once, which also refreshes the cache, before returning null.
     */
    private FileNode findFolder(String path) throws Exception {
        TreeNode folder = this.getCachedRootFolder();
        int slashIndex = path.indexOf('/', 1);
        String name;
        if (slashIndex == -1) {
            name = path.substring(1);
        } else {
            name = path.substring(1, slashIndex);
        }

        FileNode node = (FileNode)folder.getChildByName(name);
        if (node == null) {
            folder = this.fetchRootFolder();
            node = (FileNode)folder.getChildByName(name);
        }

        return node;
    }

    public NamingEnumeration search(String name, String filter, Object[] filterArgs, SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, Attributes attrs) throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, Attributes attrs, String[] attrsToReturn) throws NamingException {
        return null;
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext getSchema(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * A top-level name (no second slash) needs the "create_file_root" right first. An existing
     * target fails with NameAlreadyBoundException. The new folder is returned through lookup as a
     * child context. A LocalizedException keeps its own message, while other errors get the
     * generic bind-failed text.
     */
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        try {
            if (name.indexOf('/', 1) == -1) {
                this.user.checkRight("create_file_root");
            }

            String realPath = this.resolvePath(name);
            if (this.exists(realPath)) {
                this.flagRollback();
                throw new NameAlreadyBoundException(this.stringManager.getString("resources.alreadyBound", name));
            }

            this.storage.createFolder(this.user, realPath);
            return (DirContext)this.lookup(name);
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (LocalizedException e) {
            this.flagRollback();
            throw new DavNamingException(e.getMessage(), e);
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(this.stringManager.getString("resources.bindFailed", name), e);
        }
    }

    /**
     * Content may come from a Resource or a raw InputStream; a Resource whose stream cannot be
     * opened is reported as a bind failure. A DirContext hides any existing entry and creates a
     * folder instead of copying.
     */
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            InputStream inputStream = null;
            if (obj instanceof Resource) {
                try {
                    inputStream = ((Resource)obj).streamContent();
                } catch (Exception ex) {
                    inputStream = null;
                }
            } else if (obj instanceof InputStream) {
                inputStream = (InputStream)obj;
            } else if (obj instanceof DirContext) {
                if (this.storage.exists2(this.user, realPath)) {
                    this.storage.setVisible(this.user, realPath, false);
                }

                this.storage.createFolder(this.user, realPath);
                return;
            }

            if (inputStream == null) {
                this.flagRollback();
                throw new NamingException(this.stringManager.getString("resources.bindFailed", name));
            } else {
                Object result = null;
                int length = -1;

                try {
                    OutputStream outputStream = this.storage.openOutputStream(this.user, realPath);
                    try {
                        StreamCopier copier = new StreamCopier();
                        copier.copy(inputStream, outputStream);
                    } finally {
                        // The output stream is closed before the input stream, and each close runs
                        // even if the copy fails.
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }

                this.storage.removeResource(this.user, realPath);
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            // Socket errors are rethrown without logging; all other failures are logged by
            // DavNamingException.
            boolean logError = !(e instanceof SocketException);
            throw new DavNamingException(this.stringManager.getString("resources.bindFailed", name), e, logError);
        }
    }

    /**
     * Requires a non-null request; every failure path that marks rollback goes through here.
     */
    private void flagRollback() {
        System.out.println("rollback");
        this.request.setAttribute("DNScheduleRollback", Boolean.TRUE);
    }

    /**
     * Refuses existing names before delegating, so through bind, rebind only ever writes new
     * entries.
     */
    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            if (this.exists(realPath)) {
                this.flagRollback();
                throw new NameAlreadyBoundException(this.stringManager.getString("resources.alreadyBound", name));
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(this.stringManager.getString("resources.bindFailed", name), e);
        }

        this.rebind(name, obj, attrs);
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
    }

    /**
     * Only existence is checked now. The returned attributes query storage lazily, so later
     * storage errors surface from their getters as WrappedRuntimeException.
     */
    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            if (!this.exists(realPath)) {
                this.flagRollback();
                throw new NamingException(this.stringManager.getString("resources.notFound", name));
            } else {
                return new DavResourceAttributes(this, realPath);
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(e);
        }
    }

    /**
     * Null for the top-level context.
     */
    public String getNameInNamespace() throws NamingException {
        return this.basePath;
    }

    public Object lookupLink(String name) throws NamingException {
        return this.lookup(name);
    }

    /**
     * Same as unbind, so the folder is hidden, not deleted.
     */
    public void destroySubcontext(String name) throws NamingException {
        this.unbind(name);
    }

    /**
     * Fails with NamingException when the path is missing; bindings carry child contexts or
     * DavResource objects from listChildren.
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            if (!this.exists(realPath)) {
                this.flagRollback();
                throw new NamingException(this.stringManager.getString("resources.notFound", name));
            } else {
                Vector entries = this.listChildren(realPath);
                return new NamingContextBindingsEnumeration(entries.iterator(), this);
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(e);
        }
    }

    /**
     * Unlike listBindings, this does not check existence first and relies on listChildren, which
     * returns an empty list for non-folder paths.
     */
    public NamingEnumeration list(String name) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            if (realPath == null) {
                this.flagRollback();
                throw new NamingException(this.stringManager.getString("resources.notFound", name));
            } else {
                Vector entries = this.listChildren(realPath);
                return new NamingContextEnumeration(entries.iterator());
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(e);
        }
    }

    /**
     * A missing source flags rollback and throws NamingException; other errors propagate unwrapped
     * and unflagged to the caller.
     */
    void copyEntry(String orig, String dest) throws Exception {
        String origPath = this.resolvePath(orig);
        if (!this.exists(origPath)) {
            this.flagRollback();
            throw new NamingException(this.stringManager.getString("resources.notFound", orig));
        } else {
            String destPath = this.resolvePath(dest);
            this.storage.setPermission(this.user, origPath, destPath);
        }
    }

    /**
     * Same checks as copyEntry, then renames the source to the resolved destination in the store.
     */
    void moveEntry(String orig, String dest) throws Exception {
        String origPath = this.resolvePath(orig);
        if (!this.exists(origPath)) {
            this.flagRollback();
            throw new NamingException(this.stringManager.getString("resources.notFound", orig));
        } else {
            String destPath = this.resolvePath(dest);
            this.storage.renameResource(this.user, origPath, destPath);
        }
    }

    /**
     * A missing source is flagged for rollback only through the catch below, and other errors are
     * wrapped in DavNamingException.
     */
    public void rename(String oldName, String newName) throws NamingException {
        try {
            String oldPath = this.resolvePath(oldName);
            if (!this.exists(oldPath)) {
                throw new NamingException(this.stringManager.getString("resources.notFound", oldName));
            } else {
                String newPath = this.resolvePath(newName);
                this.storage.renameResource(this.user, oldPath, newPath);
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(e);
        }
    }

    /**
     * Removal hides the entry with setVisible(false) rather than deleting it.
     */
    public void unbind(String name) throws NamingException {
        try {
            String realPath = this.resolvePath(name);
            if (!this.exists(realPath)) {
                throw new NamingException(this.stringManager.getString("resources.notFound", name));
            } else {
                this.storage.setVisible(this.user, realPath, false);
            }
        } catch (NamingException e) {
            this.flagRollback();
            throw e;
        } catch (Exception e) {
            this.flagRollback();
            throw new DavNamingException(this.stringManager.getString("resources.unbindFailed", name), e);
        }
    }

    /**
     * Never flags rollback. Each call builds a fresh child context or DavResource, with no
     * caching.
     */
    public Object lookup(String name) throws NamingException {
        try {
            Object result = null;
            String realPath = this.resolvePath(name);
            if (!this.exists(realPath)) {
                throw new NamingException(this.stringManager.getString("resources.notFound", name));
            } else {
                Object target;
                if (this.resolveType(realPath) == 0) {
                    WebDavContext ctx = new WebDavContext(this.user, this.service, this.environment, this.request);
                    ctx.setBasePath(realPath);
                    target = ctx;
                } else {
                    target = new DavResource(this, realPath);
                }

                return target;
            }
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            throw new DavNamingException(e);
        }
    }

    public void setBasePath(String path) {
        this.basePath = path;
    }

    public WebDavContext(UserAccount user, ServerContext service, Hashtable env, HttpServletRequest req) {
        super(env);
        this.initialize(user, service, req);
    }

    public WebDavContext(UserAccount user, ServerContext service, HttpServletRequest req) {
        this.initialize(user, service, req);
    }

    /**
     * The store is taken from the service once, and any setup failure is rethrown unchecked as
     * WrappedRuntimeException.
     */
    private void initialize(UserAccount user, ServerContext service, HttpServletRequest req) {
        try {
            this.user = user;
            this.service = service;
            this.request = req;
            this.storage = service.getResourceStore();
            ServiceRegistry.clampChunk(10);
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }
    }
}
