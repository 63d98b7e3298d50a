/*
 * Builds the per-user tree of file folders shown to clients: a synthetic "Files" root whose
 * children are the account's vroots, with the personal vroot replaced by one entry per subfolder.
 * The constructor loads the configured visible folders (names, descriptions, optional base URLs)
 * and registers the instance in ServiceRegistry. buildFolderTree first reconciles share links for
 * the account, then creates the top-level nodes, attaches lock and share data through
 * loadShareEntry, optionally fills children through populateChildren, and finally sets each top
 * node's alias. Shared vroots are parsed by the sharedOwnerName/sharedFolderName pair, and the
 * populated flag set by populateChildren gates verifyLicense.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.freedom.datum.SharedDatum;
import com.welrelor.freedom.model.AliasedFileFolder;
import com.welrelor.freedom.model.FileFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.services.ContactService;
import com.welrelor.freedom.calendar.ical.DecodingInputStream;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import org.bouncycastle.crypto.Mac;

import java.io.FilterInputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderTree implements TreePopulator {
    public static final String PERSONAL_VROOT;
    /**
     * Base URL per configured vroot, filled only for VisibleFolders entries that have a URL key.
     * It is keyed by the raw configured value, unlike folderNames and folderDescriptions, which
     * use the slash-wrapped form.
     */
    protected Map sharedVroots;
    /**
     * Configured descriptions keyed by '/' + value + '/'. They are read when aliasing top-level
     * folders, with "Fixed folder" as the fallback.
     */
    protected Map folderDescriptions;
    /**
     * Pretty names keyed by '/' + value + '/', plus the two built-in entries added at the end of
     * the constructor. They are consulted when the account has no name of its own for a vroot.
     */
    protected Map folderNames;
    /**
     * These mirror the depth values that loadNode and buildFolderTree compare against as literals.
     * In buildFolderTree, 1 yields top-level folders only and 2 also fills their subtrees; in
     * loadNode, 1 lists one level and 2 the whole subtree.
     */
    public static final int MODE_FULL = 2;
    public static final int MODE_SHALLOW = 1;
    public static final int MODE_NONE = 0;
    /**
     * Becomes true once any populateChildren call gets a non-null listing, and it stays true.
     * verifyLicense does nothing once it is set.
     */
    protected boolean populated;
    private static final String[] EMPTY_PARTS = new String[0];
    protected FileSystemServiceImpl keyVerifier;
    protected VirtualFileMapper settings;
    protected DomainDao fileStore;
    protected ServerContext context;
    protected ShareManager shareRegistry;
    protected FileStore fileService;

    static {
        // Strips the first character and the two trailing slashes. "/MyDocs//" has length 9, so
        // substring(1, 7) yields "MyDocs", the bare form that buildFolderTree compares against the
        // entries of account.getVroots().
        PERSONAL_VROOT = "/MyDocs//".substring(1, "/MyDocs//".length() - 2);
    }

    /**
     * Links shares from the community manager into the account. When that manager is not an
     * administrator, it also links shares from the domain's default manager.
     */
    private void reconcileLinks(final UserAccount account) throws Exception {
        final Community community = account.getCommunity();
        final UserAccount manager = community.getManager();
        this.createMissingLinks(account, manager, community);

        if (!manager.isAdministrator()) {
            final UserAccount master = EmbeddedDatabase.getSessionManager().getDefaultManager(account.getDomainId());
            this.createMissingLinks(account, master, community);
        }
    }

    /**
     * For each of the owner's file shares the account qualifies for, creates a link in the account
     * unless one already exists. A share whose path is missing or has a non-zero revision is
     * removed from the owner instead. A failure on one share is logged and the loop goes on with
     * the next, and the server context is reloaded once at the end if any link was created.
     */
    private void createMissingLinks(final UserAccount account, final UserAccount owner, final Community community) throws Exception {
        // An account never links to its own shares.
        if (account.equals(owner)) {
            return;
        }
        // Holds the share names the account already links to from this owner. It is used to skip
        // duplicates and is pruned when a share is removed.
        final Map linkedFolders = new HashMap<>();
        Enumeration vroots = account.getVroots();
        while (vroots.hasMoreElements()) {
            // Wraps the bare vroot as '/name/' so that charAt(1) holds the '$' marker and the
            // final character that sharedFolderName drops is the added slash.
            final String vroot = String.valueOf('/') + (String) vroots.nextElement() + '/';

            if (this.isSharedPath(vroot) && this.sharedOwnerName(vroot, account).equals(owner.getName())) {
                final String sharedFolderName = this.sharedFolderName(vroot, account);
                linkedFolders.put(sharedFolderName, sharedFolderName);
            }
        }

        boolean linksCreated = false;
        LeveledLogger logger = LeveledLogger.getInstance();
        String linkName = null;
        final Iterator shares = owner.getShares("file");

        while (shares.hasNext()) {
            try {
                final FileShareData share = (FileShareData) shares.next();

                // A share qualifies when it has authorization type 2 and lists this account, or
                // when the owner is an administrator and the type is 1 or 4. Any other share is
                // skipped before linkName changes.
                if (share.getAuthorizationType() == 2 && share.isAuthorizedUser(account) || owner.isAdministrator() && (share.getAuthorizationType() == 1 || share.getAuthorizationType() == 4)) {
                    linkName = share.getShareName();
                } else {
                    continue;
                }

                // Only a share whose path still exists and reports revision 0 gets linked.
                // Anything else goes to the removal branch.
                if (this.fileService.exists2(owner, share.getVpath()) && this.fileService.getRevision(owner, share.getVpath()) == 0) {
                    if (linkedFolders.containsKey(linkName)) {
                        continue;
                    }

                    this.context.handleCode(2);
                    final TitledValue link = new TitledValue();
                    link.key = owner.getName();
                    link.value = linkName;

                    if (logger.isLevelEnabled(2)) {
                        logger.log(2, "Creating link to '" + linkName + "' of '" + owner.getName() + "' for user '" + account.getName() + "'");
                    }

                    // A failed link creation is logged but still sets linksCreated, so the reload
                    // below happens anyway.
                    try {
                        FileSharingService.getInstance().createLink(account.getUserEntry(), linkName, link);
                    } catch (Throwable e) {
                        this.context.getLogger().log(0, e);
                    }

                    linksCreated = true;
                } else {
                    // Removes the share from the owner, not just the link from the account. Errors
                    // are logged, and the name is still dropped from linkedFolders.
                    try {
                        FileSharingService.getInstance().removeShare(owner.getUserEntry(), linkName);
                    } catch (Throwable e) {
                        this.context.getLogger().log(0, e);
                    }

                    linkedFolders.remove(linkName);
                }
            } catch (Throwable e) {
                this.context.getLogger().log(0, e);
            }
        }

        // One reload covers all the links created in this pass.
        if (linksCreated) {
            this.context.reload();
        }

    }

    /**
     * Gives the same result as resolvePath, but takes the already-loaded share entry instead of
     * looking up the owner and share again. A shared path with a null entry yields null.
     */
    private String resolveEntryPath(final UserAccount account, final String vroot, final FileShareData shareEntry) throws Exception {
        if (this.isSharedPath(vroot)) {
            if (shareEntry != null) {
                return shareEntry.getUrl();
            }
        } else {
            final String fullVroot = VirtualFileMapper.extractVroot(vroot);
            final String sharedBaseUrl = (String) this.sharedVroots.get(fullVroot);

            if (sharedBaseUrl != null) {
                // Joins the configured base URL, the account name and the rest of vroot after its
                // first fullVroot.length() + 2 characters.
                return sharedBaseUrl + account.getName() + vroot.substring(fullVroot.length() + 2);
            }
        }

        return null;
    }

    /**
     * Returns the share URL for a shared vroot, or the configured base URL plus account name and
     * remaining path for a vroot that has one. It returns null otherwise, including when the share
     * no longer exists.
     */
    public String resolvePath(final UserAccount account, final String vroot) throws Exception {
        if (this.isSharedPath(vroot)) {
            final UserAccount owner = EmbeddedDatabase.getSessionManager().findAccount(this.sharedOwnerName(vroot, account), account);
            final FileShareData share = ServiceRegistry.getShareRegistry().findShare(owner, this.sharedFolderName(vroot, account));

            if (share != null) {
                return share.getUrl();
            }
        } else {
            final String fullVroot = VirtualFileMapper.extractVroot(vroot);
            final String sharedBaseUrl = (String) this.sharedVroots.get(fullVroot);

            if (sharedBaseUrl != null) {
                return sharedBaseUrl + account.getName() + vroot.substring(fullVroot.length() + 2);
            }
        }

        return null;
    }

    // Shared vroots have the form /$owner$share/
    boolean isSharedPath(final String vroot) {
        return vroot.charAt(1) == '$';
    }

    /**
     * Returns the part after the second '$' without the final character. For "/$own$docs/" the
     * second '$' is at index 5, so the result is substring(6, 10), which is "docs". Non-shared
     * paths give null, and a shared path with no second '$' throws.
     */
    String sharedFolderName(final String vroot, final UserAccount account) throws LocalizedException {
        if (vroot.charAt(1) != '$') {
            return null;
        }

        final int pos = vroot.indexOf('$', 2);

        if (pos == -1) {
            throw new InternalServerException("Malformed shared vroot: '" + vroot + "' for user '" + account.getName() + "'");
        }
        return vroot.substring(pos + 1, vroot.length() - 1);
    }

    /**
     * Returns the text between the two '$' markers; for "/$own$docs/" that is substring(2, 5),
     * "own". The null and exception rules are the same as in sharedFolderName.
     */
    String sharedOwnerName(final String vroot, final UserAccount account) throws LocalizedException {
        if (vroot.charAt(1) != '$') {
            return null;
        }

        final int pos = vroot.indexOf('$', 2);

        if (pos == -1) {
            throw new InternalServerException("Malformed linked vroot: '" + vroot + "' for user '" + account.getName() + "'");
        }
        return vroot.substring(2, pos);
    }

    /**
     * Attaches sharing data to a folder node and returns the owner's share record for a shared
     * vroot, or null in every other case. With findOwner set, a shared vroot gets its link and
     * shared flag and the method returns early without attaching outgoing share entries, while a
     * non-shared vroot is marked shared and falls through. Outgoing entries come from the
     * shareRegistry map, keyed by vroot, when one is given.
     */
    FileShareData loadShareEntry(final UserAccount account, final String vroot, final FileFolder2 node, final boolean findOwner, final Map shareRegistry) throws Exception {
        FileShareData fullShareInfo = null;

        if (findOwner) {
            if (this.isSharedPath(vroot)) {
                final TitledValue link = new TitledValue();
                link.key = this.sharedOwnerName(vroot, account);
                link.value = this.sharedFolderName(vroot, account);

                final UserAccount owner = EmbeddedDatabase.getSessionManager().findAccount(this.sharedOwnerName(vroot, account), account);
                fullShareInfo = this.shareRegistry.findShare(owner, link.value);

                // A link whose share has vanished is dropped from the account before the exception
                // is thrown, so a later tree build no longer lists it.
                if (fullShareInfo == null) {
                    account.removeVroot(VirtualFileMapper.extractVroot(vroot));
                    throw new LocalizedException("Folder not found", "Non existing share to file folder, sharename=" + this.sharedFolderName(vroot, account) + " sharing user=" + owner.getName() + " from account " + account.getName() + ". Link removed.");
                }

                // The node counts as shared only when bit 2 of the share's permissions is set.
                node.setShared(fullShareInfo != null && (fullShareInfo.getPermissions() & 2) != 0);
                node.getSharing().link = link;
                return fullShareInfo;
            } else {
                node.setShared(true);
            }
        }

        if (shareRegistry != null) {
            final List usersEntries = (List) shareRegistry.get(vroot);

            if (usersEntries != null) {
                final int size = usersEntries.size();
                int index = 0;
                final ShareEntry[] entries = new ShareEntry[size];

                FileShareData shareData;
                // The loop header stores each record's settings after the body has fetched that
                // record, so entries keeps the list's order.
                for (final Iterator it = usersEntries.iterator(); it.hasNext(); entries[index++] = shareData.getSettings()) {
                    shareData = (FileShareData) it.next();
                }

                node.getSharing().shares = entries;
            }
        }

        return fullShareInfo;
    }

    public static FileItem createSizedFileNode(final String name, final long lastModified, final long size) {
        return new FileItem(name, size, lastModified);
    }

    /**
     * Loads one folder node for vroot, taking its display name from the account or from the
     * configured names and failing when neither has one. The node is fetched from the file store
     * and must be a FileFolder2. Root folders take the display name, share entries are copied from
     * the map, and for shared vroots the shared flag is set as in loadShareEntry, with the link
     * attached only to a root folder.
     */
    private FileFolder2 buildFileNode(final UserAccount account, final String vroot, final Map shareRegistry) throws Exception {
        final String folderId = VirtualFileMapper.extractVroot(vroot);
        String prettyName = account.getFolderName(folderId);
        final String folderKey = "/" + folderId + "/";

        if (prettyName == null) {
            prettyName = (String) this.folderNames.get(folderKey);
        }

        if (prettyName == null) {
            throw new LocalizedException("The path does not exist, or denotes a system folder: " + vroot);
        }

        final FileNode node = this.fileService.getFileInfo(account, vroot);

        if (node != null && node instanceof FileFolder2) {
            final FileFolder2 folderNode = (FileFolder2) node;
            folderNode.setPath(vroot);
            final boolean topFolder = folderNode.isRootFolder();

            if (topFolder) {
                folderNode.setName(prettyName);
            }

            if (shareRegistry != null) {
                final List usersEntries = (List) shareRegistry.get(vroot);

                if (usersEntries != null) {
                    final int size = usersEntries.size();
                    int index = 0;
                    final ShareEntry[] entries = new ShareEntry[size];

                    FileShareData shareData;
                    for (final Iterator it = usersEntries.iterator(); it.hasNext(); entries[index++] = shareData.getSettings()) {
                        shareData = (FileShareData) it.next();
                    }

                    folderNode.getSharing().shares = entries;
                }
            }

            if (this.isSharedPath(vroot)) {
                final TitledValue link = new TitledValue();
                link.key = this.sharedOwnerName(vroot, account);
                link.value = this.sharedFolderName(vroot, account);
                final UserAccount owner = EmbeddedDatabase.getSessionManager().findAccount(link.key, account);
                final SharedDatum fullShareInfo = this.shareRegistry.findShare(owner, link.value);
                folderNode.setShared(fullShareInfo != null && (fullShareInfo.getPermissions() & 2) != 0);

                if (topFolder) {
                    folderNode.getSharing().link = link;
                }
            } else {
                folderNode.setShared(true);
            }

            return folderNode;
        } else {
            throw new FileNotFoundException(account.getName(), vroot);
        }
    }

    /**
     * Builds the node for vroot and fills its children by depth. Depth 1 lists one level using the
     * map, which is fetched only when findOwner is set; depth 2 fetches the share map again and
     * recurses regardless of findOwner; any other value returns the bare node.
     */
    FileFolder2 loadNode(final UserAccount account, final String vroot, final int depth, final boolean findOwner) throws Exception {
        final Map shareRegistry = findOwner ? this.shareRegistry.getSharesByVroot(account) : null;
        final FileFolder2 folderNode = this.buildFileNode(account, vroot, shareRegistry);
        switch (depth) {
            case 1:
                this.populateChildren(account, folderNode, shareRegistry, false);
                break;
            case 2:
                this.populateChildrenFor(account, folderNode, true);
                break;
            default:
                break;
        }
        return folderNode;
    }

    /**
     * Called once the database is up (EmbeddedDatabase.afterStart): runs the licence check of the
     * file sharing settings.
     */
    public void initialize() throws Exception {
        // The user count is read from the database, as the directory reads it.
        EmbeddedDatabase.beginTransaction(1);
        this.verifyLicense();
    }

    /**
     * Runs only before any tree has been populated and when at least one account exists; otherwise
     * it returns false. It reads 16 bytes from the stored sharing setting through
     * DecodingInputStream and computes the shared MAC over the cached name. It then passes 128 to
     * setPermitted when the two match, or 1024 when they do not, and returns that call's result.
     */
    public boolean verifyLicense() throws Exception {
        final TreeManager fileManager = (TreeManager) ServiceRegistry.getContext().getFolderProvider();
        final int userCount = UserAccount.countAccounts();
        if (!this.populated && userCount > 0) {
            final VirtualFileMapper settings = this.settings;
            settings.sharingSetting += "==";
            final StringBufferInputStream bais = new StringBufferInputStream(this.settings.sharingSetting);
            final FilterInputStream dis = new DecodingInputStream(bais);
            final byte[] b = new byte[16];
            dis.read(b);
            dis.close();

            final byte[] idData = this.settings.cachedName.getBytes();
            final Mac digest = ContactService.cipher;
            // The MAC is a static shared object, so it is reset first to clear any earlier input.
            digest.reset();
            digest.update(idData, 0, idData.length);
            final byte[] hash = new byte[digest.getMacSize()];
            digest.doFinal(hash, 0);
            return this.settings.setPermitted(this.keyVerifier.bytesEqual(null, b, hash) ? 128 : 1024);
        }
        return false;
    }

    /**
     * Lists the entries under the folder's path and adds a child node for each. Level 0 becomes a
     * FileFolder2, level 1 a FileItem sized from getDelay, and level 2 or any other level is
     * skipped. Each child gets lock details from its pending file record, folders get their
     * outgoing share entries without an owner lookup, and with recursive set each folder is filled
     * the same way.
     */
    void populateChildren(final UserAccount account, final FileNode folder, final Map shareRegistry, final boolean recursive) throws Exception {
        final String vroot = folder.resolvePath();
        final Lease[] list = this.fileService.listEntries(account, vroot);
        // A null listing returns before populated is set.
        if (list == null) {
            return;
        }
        final String vrootPrefix = vroot + '/';

        for (int i = 0; i < list.length; ++i) {
            final int type = list[i].getLevel();
            final long date = list[i].getTimestamp();
            FileNode sizedFileNode = null;
            switch (type) {
                case 0:
                    sizedFileNode = new FileFolder2(list[i].getLabel(), date);
                    break;
                case 1:
                    final long size = list[i].getDelay();
                    sizedFileNode = createSizedFileNode(list[i].getLabel(), date, size);
                    if (sizedFileNode == null) {
                        continue;
                    }
                    break;
                case 2:
                    continue;
            }
            if (sizedFileNode != null) {
                folder.addChild(sizedFileNode);
                final String entryVroot = vrootPrefix + sizedFileNode.getName2();
                // The record is fetched only for paths that exists2 reports, so missing entries
                // get no lock.
                final PendingFile record = this.fileService.exists2(account, entryVroot) ? this.fileService.getFileRecord(account, entryVroot) : null;

                if (record != null) {
                    sizedFileNode.setLock(record.session.getName(), record.tempFile.lastModified());
                }
                if (sizedFileNode instanceof FileFolder2) {
                    final FileFolder2 folderNode = (FileFolder2) sizedFileNode;
                    // findOwner is false here, so loadShareEntry neither marks the child shared
                    // nor looks up a link. It only copies entries from the map, and a null map
                    // leaves the child without any.
                    this.loadShareEntry(account, entryVroot, folderNode, false, shareRegistry);
                    if (recursive) {
                        this.populateChildren(account, sizedFileNode, shareRegistry, recursive);
                    }
                }
            }
        }
        // Marks that a listing has been produced, which makes verifyLicense a no-op from then on.
        this.populated = true;
    }

    void populateChildrenWithShares(final UserAccount account, final FileNode parentNode, final Map shareRegistry) throws Exception {
        this.populateChildren(account, parentNode, shareRegistry, true);
    }

    void populateChildrenFor(final UserAccount account, final FileNode node, final boolean recursive) throws Exception {
        this.populateChildren(account, node, this.shareRegistry.getSharesByVroot(account), recursive);
    }

    void populateChildrenDefault(final UserAccount account, final FileNode node) throws Exception {
        this.populateChildrenFor(account, node, true);
    }

    /**
     * Builds the top-level tree for an account under a synthetic "Files" root. Depth 0 returns the
     * root empty. Otherwise links are reconciled first and each vroot becomes an AliasedFileFolder
     * child, except the personal vroot, which contributes one child per subfolder instead of
     * itself; with depth 2 each child's subtree is filled, and a second pass sets the aliases.
     */
    FileFolder buildFolderTree(final UserAccount account, final int depth, final boolean findOwner) throws Exception {
        final FileFolder dummyRoot = new FileFolder("Files");

        if (depth == 0) {
            return dummyRoot;
        }
        // With findOwner false, no outgoing share entries are attached anywhere in the tree.
        final Map shareRegistry = findOwner ? this.shareRegistry.getSharesByVroot(account) : null;
        // Runs before the vroots are enumerated, and it may create links and reload the context.
        this.reconcileLinks(account);
        Enumeration vroots = account.getVroots();

        while (vroots.hasMoreElements()) {
            final String vroot = (String) vroots.nextElement();
            String uniqueName = account.getFolderName(vroot);

            if (vroot.equals(FolderTree.PERSONAL_VROOT)) {
                try {
                    // Rebuilds "/MyDocs//" from the bare name, because that is the path form the
                    // file store is asked for here.
                    final String vrootPrefix = '/' + vroot + "//";
                    final Lease[] list = this.fileService.listEntries(account, vrootPrefix);

                    for (int i = 0; list != null && i < list.length; ++i) {
                        try {
                        // Only level-0 entries become top-level nodes, so files lying directly in
                        // the personal folder are not shown. An error on one entry is logged at
                        // level 0, and the remaining entries are still added.
                        if (list[i].getLevel() == 0) {
                            final String entryVroot = vrootPrefix + list[i].getLabel();
                            final FileFolder2 simpleNode = (FileFolder2) this.fileService.getFileInfo(account, entryVroot);
                            final AliasedFileFolder folderNode = new AliasedFileFolder(simpleNode.getName2(), entryVroot, simpleNode.getSize());
                            final PendingFile record = this.fileService.getFileRecord(account, entryVroot);

                            if (record != null) {
                                folderNode.setLock(record.session.getName(), record.tempFile.lastModified());
                            }

                            final FileShareData shareEntry = this.loadShareEntry(account, entryVroot, folderNode, true, shareRegistry);
                            final String baseUrl = this.resolveEntryPath(account, entryVroot, shareEntry);
                            folderNode.setQualifiedName(baseUrl);

                            if (depth == 2) {
                                this.populateChildrenWithShares(account, folderNode, shareRegistry);
                            }

                            dummyRoot.addChild(folderNode);
                        }
                        } catch (Throwable e) {
                            this.context.getLogger().log(0, e);
                        }
                    }
                } catch (Throwable e) {
                    this.context.getLogger().log(0, e);
                }
            } else {
                final String vrootString = '/' + vroot + '/';
                // Falls back to the configured names when the account gives none. A vroot named in
                // neither place is skipped without a log entry.
                if (uniqueName == null) {
                    uniqueName = (String) this.folderNames.get(vrootString);
                }

                if (uniqueName != null) {
                    try {
                        final AliasedFileFolder folderNode = new AliasedFileFolder(uniqueName, vrootString);
                        final PendingFile record = this.fileService.getFileRecord(account, vrootString);

                        if (record != null) {
                            folderNode.setLock(record.session.getName(), record.tempFile.lastModified());
                        }

                        final FileShareData shareEntry = this.loadShareEntry(account, vrootString, folderNode, true, shareRegistry);
                        final String resolvedEntryPath = this.resolveEntryPath(account, vrootString, shareEntry);
                        folderNode.setQualifiedName(resolvedEntryPath);

                        if (depth == 2) {
                            this.populateChildrenWithShares(account, folderNode, shareRegistry);
                        }

                        dummyRoot.addChild(folderNode);
                    } catch (Exception e) {
                        this.context.getLogger().log(2, e);
                    }
                }
            }
        }

        // In the second pass every child added above is an AliasedFileFolder, so the cast holds.
        vroots = dummyRoot.children();

        while (vroots.hasMoreElements()) {
            final AliasedFileFolder folderNode = (AliasedFileFolder) vroots.nextElement();
            final String entryVroot = folderNode.resolvePath();
            String prettyName;
            // Aliases by path: a shared vroot reads "Shared by <owner> as '<share>'", a personal
            // subfolder reads "Personal folder", and any other vroot uses its configured
            // description or "Fixed folder".
            if (this.isSharedPath(entryVroot)) {
                final String ownerName = this.sharedOwnerName(entryVroot, account);
                final String sharedFolder = this.sharedFolderName(entryVroot, account);
                prettyName = "Shared by " + ownerName + " as '" + sharedFolder + "'";
            } else if (entryVroot.startsWith("/MyDocs//")) {
                prettyName = "Personal folder";
            } else {
                prettyName = (String) this.folderDescriptions.get(entryVroot);
                if (prettyName == null) {
                    prettyName = "Fixed folder";
                }
            }
            folderNode.alias = prettyName;
        }

        return dummyRoot;
    }

    /**
     * Uses full depth with owner lookup, so each top node gets its share entries and its subtree.
     */
    public TreeNode populateTree(final UserAccount account) throws Exception {
        return this.buildFolderTree(account, 2, true);
    }

    /**
     * Reads every VisibleFolders Vroot.<key> entry, rejects the four reserved vroot values with a
     * plain Exception, and records the PrettyName, Description and optional URL under the same
     * key. A rejected value aborts construction before the instance is registered in
     * ServiceRegistry, which happens only as the last step.
     */
    public FolderTree(final FileSystemServiceImpl keyVerifier, final ConfigProperties config, final ServerContext context, final VirtualFileMapper settings) throws Exception {
        this.context = context;
        this.settings = settings;
        this.keyVerifier = keyVerifier;
        this.fileService = (FileStore) context.getResourceStore();
        this.shareRegistry = ServiceRegistry.getShareRegistry();
        this.fileStore = context.getSecurityManager();
        this.folderNames = new HashMap();
        this.folderDescriptions = new HashMap();
        this.sharedVroots = new HashMap();
        final ConfigProperties docstore = config.subset("VisibleFolders.");
        final Enumeration indices = docstore.keysWithPrefix("Vroot.");

        while (indices.hasMoreElements()) {
            final String visibleFolderKey = (String) indices.nextElement();
            final String visibleFolderValue = docstore.getString("Vroot." + visibleFolderKey);
            if (visibleFolderValue.equals("/LocalTemp//") || visibleFolderValue.equals("/Local//") || visibleFolderValue.equals("/MyDocs//") || visibleFolderValue.equals("/Native//")) {
                throw new Exception("This vroot name is reserved and cannot be used: " + visibleFolderValue);
            }
            final String prettyName = docstore.getString("PrettyName." + visibleFolderKey);
            final String description = docstore.getString("Description." + visibleFolderKey);
            // The URL is read raw and is optional. Only vroots that have one can be turned into a
            // URL by resolvePath and resolveEntryPath.
            final String domainUrl = docstore.getRawString("URL." + visibleFolderKey, false);
            if (domainUrl != null) {
                this.sharedVroots.put(visibleFolderValue, domainUrl);
            }

            final String vrootCamel = '/' + visibleFolderValue + '/';
            this.folderNames.put(vrootCamel, prettyName);
            this.folderDescriptions.put(vrootCamel, description);
        }

        // These built-in names are added after the configured ones, so they overwrite any
        // configured name stored under the same key.
        this.folderNames.put("/" + VirtualFileMapper.extractVroot("/Native//") + '/', "[All server files]");
        this.folderNames.put("/" + VirtualFileMapper.extractVroot("/Logs//") + '/', "[ValnoRel logs]");
        ServiceRegistry.setFolderTree(this);
    }
}
