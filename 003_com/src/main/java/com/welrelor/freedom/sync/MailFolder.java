/*
 * Persistent mail folder record on top of SharedLink that stores a second name, a system flag,
 * mail and recent counters, a per-owner uid value and encoded properties, in the same order for
 * writing and reading. Counter changes apply to the fields at once and add to a per-folder
 * CountUpdate, which DatabaseManager writes later; countCache and keyedLock are the shared state
 * that getCountUpdate, CountUpdate and CacheEvictTask coordinate through. moveItemInto reparents
 * mail items and subfolders, adjusts counters on both folders, renames files on disk and schedules
 * CopyFolderTask and FireInsertEventTask. A folder's directory comes from its parent chain or the
 * account's storage directory, and a linked folder takes its counts and directory from the target
 * returned by resolveLink(1).
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.KeyedLock;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.util.WrappedException2;

import java.io.File;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MailFolder extends SharedLink {

    protected String name2;

    protected boolean systemFolder;

    /**
     * A negative value read from the store means the count is unknown: onRead then calls
     * refreshCounts, and getMailCount reports it as 0.
     */
    protected int mailCount;

    protected int recentCount;

    /**
     * Starts at 1. getFolderId returns it for the owning account, and setFolderId replaces it with
     * the current getFolderUid value.
     */
    private long uidValidity = 1;

    /**
     * Kept in TaggedListCodec form; getProperties decodes it into a Map on each call.
     */
    private String properties;

    private final static int [] typeCodes = { 6, 7 };

    /**
     * A single instance shared by every MailFolder and handed out by createQueryInfo.
     */
    private static QueryInfo queryInfo = new QueryInfo();

    protected int getParentType() { return schemaVersion(); }
    protected int [] getSupportedTypes() { return typeCodes; }

    public final static String tableName = decode(toChars(""));
    public final static String baseName = decode(toChars(""));
    public final static String typeName = decode(toChars(""));

    public MailFolder() { }

    /**
     * After the superclass stores the datum, a name that trims to length 0 is rejected; for
     * example "   " throws FreedomException.
     */
    public MailFolder(MailFolderDatum data,
        UserAccount owner) throws Exception {
        super(data, owner);
        if (getName().trim().length() == 0) {
            throw new FreedomException(encodedStrings[0]);
        }
        setName2(getName10());
        setSystemFolder(data.getIsSystemFolder());
        setProperties(data.getProperties());
    }

    protected void describe(MessageSink sink) {
        super.describe(sink);
        sink.showMessage(encodedStrings[10]);
        sink.showMessage(encodedStrings[9]);
        sink.showMessageWithFlag(encodedStrings[8], false);
        sink.showMessageWithFlag(encodedStrings[11], false);
        sink.showMessage(encodedStrings[7]);
        sink.showMessage(encodedStrings[6]);
    }

    /**
     * onRead reads these fields by position, so this order must stay the same as there: name2,
     * systemFolder, mailCount, recentCount, uidValidity, properties, each after the superclass
     * values.
     */
    protected void writeValues(ValueWriter out) throws Exception {
        super.writeValues(out);
        out.writeString(name2);
        out.writeBoolean(systemFolder);
        out.writeInt(mailCount);
        out.writeInt(recentCount);
        out.writeLong(uidValidity);
        out.writeString(properties);
    }

    /**
     * Writes the same fields as writeValues except the two counters.
     */
    protected void writeKeys(ValueWriter out) throws Exception {
        super.writeValues(out);
        out.writeString(name2);
        out.writeBoolean(systemFolder);
        out.writeLong(uidValidity);
        out.writeString(properties);
    }

    protected void onRead(ResultReader in) throws Exception {
        super.onRead(in);
        name2 = in.readString();
        systemFolder = in.readBoolean();
        mailCount = in.readInt();
        recentCount = in.readInt();
        // A negative counter triggers refreshCounts right away, which queries the database, writes
        // both counters back and overwrites mailCount and recentCount.
        if (mailCount < 0 || recentCount < 0)
            refreshCounts();
        uidValidity  = in.readLong();
        properties = in.readString();
    }

    protected QueryInfo createQueryInfo() {
        return queryInfo;
    }

    protected int schemaVersion() {
        return 6;
    }

    public String getTableName()  {
        return tableName;
    }

    /**
     * Each setter calls markDirty so that the change is written back with the record.
     */
    private void setName2(String name2) {
        this.name2 = name2;
        markDirty();
    }
    
    public void setSystemFolder(boolean systemFolder) {
        this.systemFolder = systemFolder;
        markDirty();
    }

    public String getName10() { ensureLoaded(); return name2; }
    public boolean isSystemFolder() { ensureLoaded(); return systemFolder; }

    /**
     * Looks up the stored value for this account and folder version. Returns the first column of
     * the first row, or -1 when there is no row, which setFolderId uses to choose between insert
     * and update.
     */
    private long findFolderId(UserAccount account) throws Exception {
        ResultSetQuery stmt = selectOwnerStatement.prepare();
        stmt.addLong(account.getId());
        stmt.addLong(getVersion());
        ResultSet rs = stmt.executeQuery2();
        return rs.next() ? rs.getLong(1) : -1;
    }

    /**
     * For the owning account (account id equals this record id) the value is the stored
     * uidValidity. Any other account reads its own row, and gets 1 when none exists, the same as
     * uidValidity's default.
     */
    public long getFolderId(UserAccount account) throws Exception {
        long owner = getRecordId();
        if (owner == account.getId()) {
            ensureLoaded();
            return uidValidity;
        }
        long ownerId = findFolderId(account);
        return ownerId == -1 ? 1 : ownerId;
    }

    /**
     * Saves the current getFolderUid for an account. With flag false, the owner's value goes into
     * uidValidity and is written with the record; another account gets a row inserted when none
     * exists, and updated otherwise.
     */
    public void setFolderId(UserAccount account) throws Exception {
        boolean dep = flag;
        if (getRecordId() == account.getId()) {
            uidValidity = getFolderUid();
            markDirty();
            if (!dep) return;
        }

        long ownerId = findFolderId(account);
        if (ownerId == -1) {
            // Bind order is account id, folder version, uid; the update below binds uid first,
            // then account id and version.
            UpdateBinding stmt = insertGrantStatement.prepare();
            stmt.addLong(account.getId());
            stmt.addLong(getVersion());
            stmt.addLong(getFolderUid());
            stmt.executeUpdate2();
            if (!dep) return;
        }

        UpdateBinding stmt = updateGrantStatement.prepare();
        stmt.addLong(getFolderUid());
        stmt.addLong(account.getId());
        stmt.addLong(getVersion());
        stmt.executeUpdate2();
    }

    public int getImapUidValidity() throws Exception {
        return(int)getVersion();
    }

    /**
     * The current UsageTracker count for this record and version; hasChanged compares it with the
     * value saved per account by setFolderId.
     */
    public long getFolderUid() throws Exception {
        return UsageTracker.instance.getCount(getRecordId(), getVersion());
    }

    /**
     * A linked folder reports its target's count. An unknown (negative) count is reported as 0.
     */
    public int getMailCount() throws Exception {
        if (isLinked())
            return ((MailFolder) resolveLink(1)).getMailCount();
        ensureLoaded();
        return mailCount < 0 ? 0 : mailCount;
    }

    /**
     * An owner gets the target's in-memory recentCount. Any other account gets a scalar query
     * bound to its account id and the target's version.
     */
    public int getUnreadCount(UserAccount account) throws Exception {
        MailFolder target = (MailFolder)resolveLink(1);
        if (isOwnedBy(account)) return target.recentCount;

        ResultSetQuery stmt = unreadCountStatement.prepare();
        int i = 1;
        stmt.setLong(i++, account.getId());
        stmt.setLong(i++, target.getVersion());
        return stmt.executeScalar();
    }

    // Collects count changes of one folder and writes them in a single deferred update.
    private class CountUpdate implements Runnable {

        /**
         * The deltas build up from creation until run writes them; addMailCount and addRecentCount
         * add to them through getCountUpdate.
         */
        private int mailDelta;

        private int recentDelta;

        private long folderId;

        /**
         * Uses getId() as its key, while getCountUpdate registers it under getVersion().
         */
        CountUpdate() throws Exception {
            folderId = MailFolder.this.getId();
        }

        /**
         * Under the folder's keyed lock it first removes the cache entry, so any later delta goes
         * into a new CountUpdate, then writes both deltas in one statement; for example deltas +2
         * and -1 add 2 to the mail count and subtract 1 from the recent count. A pair of zeros
         * writes nothing. Errors are logged rather than thrown, and the lock is released in
         * finally on every path.
         */
        public void run() {
            keyedLock.acquire(folderId);
            try {
                countCache.remove(new Long(folderId));
                if (mailDelta == 0 && recentDelta == 0)
                    return;
                Log.logLevel(2, strings[3] + 
                    folderId + strings[0] + 
                    mailDelta + strings[2] + recentDelta);
                UpdateBinding stmt = updateCountStatement.prepare();
                stmt.addInt(mailDelta);
                stmt.addInt(recentDelta);
                stmt.addLong(folderId);
                stmt.executeUpdate2();
                DatabaseManager.resumeQueue();
            } catch (Throwable t) {
                AbstractLogger.getInstance().logErrorMessageAt(
                    0, strings[1] + folderId, t);
            } finally {
                keyedLock.release(folderId);
            }
        }

        /**
         * Pieces of the log messages used by run.
         */
        private static String [] strings = { 
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")) };

        private static char[] toChars(String s) {
            char[] array = s.toCharArray();
            if (array.length < 2) array[0] ^= 0x7d;
            return array;
        }

        /**
         * XORs each char with a key chosen by its index mod 5, then interns the result.
         */
        private static String decode(char[] data) {
            for (int i = 0, max = data.length; i < max; i++) {
                switch (i % 5) {
                    case 0: data[i] = (char)(data[i] ^ 0x38); break;
                    case 1: data[i] = (char)(data[i] ^ 0x0e); break;
                    case 2: data[i] = (char)(data[i] ^ 0x46); break;
                    case 3: data[i] = (char)(data[i] ^ 0x6d); break;
                    default: data[i] = (char)(data[i] ^ 0x7d); break;
                }
            }
            return new String(data).intern();
        }

    }

    /**
     * Returns the pending CountUpdate for this folder version, creating it under the keyed lock so
     * that concurrent callers share one instance. A new one is put into countCache, queued with
     * DatabaseManager.executeTask, and paired with a CacheEvictTask queued with executeTaskLater
     * that removes the entry; until the entry is removed, further deltas add to the same object.
     * Any exception is wrapped in WrappedException2.
     */
    private CountUpdate getCountUpdate() throws Exception {
        long folderId = getVersion();
        Long lFolderId = new Long(folderId);
        keyedLock.acquire(folderId);
        try {
            CountUpdate update = (CountUpdate)countCache.get(lFolderId);
            if (update == null) {
                Log.logLevel(4, encodedStrings[4]+ folderId);
                update = new CountUpdate();
                countCache.put(lFolderId, update);
                DatabaseManager.executeTask(
                    2, update, false);
                DatabaseManager.executeTaskLater(
                    0,
                    new CacheEvictTask(this, folderId, lFolderId), false);
            }
            return update;
        } catch (Exception e) {
            throw new WrappedException2(e);
        } finally {
            keyedLock.release(folderId);
        }
    }

    /**
     * A linked folder is left unchanged. Otherwise the field always changes, and the database
     * delta is skipped for type 2; for example addMailCount(-1) on another type lowers both
     * mailCount and the pending mailDelta by 1.
     */
    void addMailCount(int delta) throws Exception {
        Log.logLevel(4, encodedStrings[20] + delta);
        if (!isLinked()) {
            mailCount += delta;
            if (getType() != 2)
                getCountUpdate().mailDelta += delta;
        }
    }

    /**
     * Unlike addMailCount, this has no isLinked check, so a linked folder's own recentCount
     * changes too.
     */
    void addRecentCount(int delta) throws Exception {
        Log.logLevel(4, encodedStrings[3] + delta);
        recentCount += delta;
        if (getType() != 2)
            getCountUpdate().recentDelta += delta;
    }

    private MailFolderDatum newDatum() {
        return new MailInFolderDatum(getName());
    }

    /**
     * Builds the datum for the client. Permissions 3, 2 and 4 fill canDelete, canWrite and
     * canCreateSubfolders: from the share record with the link password when one exists, and from
     * canAccess otherwise.
     */
    public Datum createDatum(UserAccount owner,
        ServerContext context) throws Exception {
        boolean dep = flag;
        MailFolderDatum data = newDatum();
        data.setId(getVersion());
        data.setDescription(getName10());
        data.setIsSystemFolder(isSystemFolder());
        AbstractShare share = getLinkRecord();
        if (share != null) {
            data.canDelete = getLinkRecord().isAllowedAt(owner,
                getLinkPassword(), 3);
            data.canWrite = getLinkRecord().isAllowedAt(owner,
                getLinkPassword(), 2);
            data.canCreateSubfolders = getLinkRecord().isAllowedAt(owner,
                getLinkPassword(), 4);
            if (dep) {
                data.canDelete = canAccess(owner, 3);
                data.canWrite = canAccess(owner, 2);
                data.canCreateSubfolders = canAccess(owner, 4);
            }
        } else {
            data.canDelete = canAccess(owner, 3);
            data.canWrite = canAccess(owner, 2);
            data.canCreateSubfolders = canAccess(owner, 4);
        }
        data.mails = getMailCount();
        int unread = getUnreadCount(owner);
        // The new-mail figure is the total minus getUnreadCount; for example 10 mails and 3 unread
        // give 7.
        data.setNewMails(data.mails - unread);
        data.setHasImapRecent(hasChanged(owner));
        data.setImapUIDValidity(getImapUidValidity());
        String name = getName();
        // Marked outgoing only when the name equals one of two fixed names.
        data.setIsOutgoing(name.equals(encodedStrings[16]) || 
            name.equals(encodedStrings[15]));

        if (hasLinkForUser()) {
            data.getShareSettings().shareData = getShares();
        }
        if (share != null) {
            LinkData linkData = toLinkData();
            data.getShareSettings().linkData = linkData;

            int i = 0;
            // A shared folder takes each of the 8 access flags from the share record for the
            // sharing user; with flag false the loop sets all 8.
            while (i < 8) {
                data.getShareSettings().accessFlags[i] = share.isAllowedAt(
                    getSharingUser(), linkData.linkPassword, i);
                i++;
                if (dep) break;
            }
            if (!dep) {
                // share is non-null on this path, so isOwner is always false for a shared folder.
                data.isOwner = (share == null) &&
                    (getRecordId() == owner.getId());

                data.setProperties(getProperties());

                return data;
            }
        }
        int i = 0;
        // Folders without a share get all 8 access flags set to true.
        while (i < 8) {
            data.getShareSettings().accessFlags[i] = true;
            i++;
            if (dep) break;
        }

        data.isOwner = (share == null) &&
            (getRecordId() == owner.getId());

        data.setProperties(getProperties());

        return data;
    }

    public Datum toGroupDatum() throws Exception {
        MailFolderGroupDatum datum = new MailFolderGroupDatum(getName());
        datum.setId(getVersion());
        return datum;
    }

    /**
     * When the superclass finds no parent and the parent id equals a value stored on the account
     * under a fixed key, the service's root is used as the parent.
     */
    public Item loadParent() throws Exception {
        Item parent = super.loadParent();
        if (parent == null && 
            getParentId() == getAccount().getStoredLong(
                encodedStrings[2])) {
            parent = MailService.instance.getRoot(RuntimeState.getService(),
                getAccount());
        }
        return parent;
    }

    /**
     * Recomputes both counters, writes them in one statement and then sets the fields. A linked
     * folder first refreshes its target and takes the mail count from it. Any failure is logged
     * with the folder id (0 if getVersion itself failed) and swallowed, so the fields keep their
     * old values.
     */
    public void refreshCounts() {
        boolean dep = flag;
        long folderId = 0;
        try {
            folderId = getVersion();
            AbstractLogger.getInstance().logMessageAt(4,
                encodedStrings[13] + folderId);
            MailFolder target = null;
            if (isLinked()) {
                target = (MailFolder)resolveLink(1);
                target.refreshCounts();
                if (dep) target = null;
            }
            int mails = 0;
            if (target == null) {
                mails = queryMailCount();
                if (dep) mails = target.getMailCount();
            } else {
                mails = target.getMailCount();
            }
            int recent = queryRecentCount();
            UpdateBinding stmt = updateCountsStatement.prepare();
            int i = 1;
            stmt.setInt(i++, mails);
            stmt.setInt(i++, recent);
            stmt.setLong(i++, folderId);
            stmt.executeUpdate2();
            mailCount = mails;
            recentCount = recent;
        } catch (Throwable t) {
            AbstractLogger.getInstance().logErrorMessageAt(
                0, encodedStrings[12] + folderId, t);
        }
    }

    /**
     * Counts mails for the link target or for this version, reading the first column of the first
     * row.
     */
    private int queryMailCount() throws Exception {
        long targetId = isLinked() ? getLinkTarget(1) : getVersion();

        ResultSetQuery stmt = mailCountStatement.prepare();
        int i = 1;
        stmt.setLong(i++, targetId);
        ResultSet rs = stmt.executeQuery2();
        rs.next();
        int mails = rs.getInt(1);
        rs.close();

        return mails;
    }

    /**
     * Only when the sharing user owns the folder is the count queried, bound to the target id and
     * true; otherwise the current in-memory recentCount is returned unchanged.
     */
    private int queryRecentCount() throws Exception {
        if (isOwnedBy(getSharingUser())) {
            long targetId = isLinked() ? getLinkTarget(1) : getVersion();
            ResultSetQuery recent = recentCountStatement.prepare();
            recent.addLong(targetId);
            recent.addBoolean(true);
            ResultSet rs = recent.executeQuery2();
            rs.next();
            int recentCount = rs.getInt(1);
            rs.close();
            return recentCount;
        } else {
            return recentCount;
        }
    }

    public boolean addChild(Item item) throws Exception {
        return moveItemInto(item, true, true);
    }

    /**
     * UsageTracker total for this record and version, used as the uid of each mail item moved in.
     */
    private long getFolderAttr() throws Exception {
        return UsageTracker.instance.getTotal(getRecordId(), getVersion());
    }

    /**
     * Moves an item under this folder. For a mail item it adjusts counters here and on the old
     * folder, assigns a new uid, moves its file, updates its link row and may schedule an insert
     * event. A subfolder is refused when a different subfolder of the same name exists, and its
     * directory moves with it. A move across accounts rewrites record ids down the subtree.
     * Returns the superclass addChild result.
     */
    public boolean moveItemInto(Item item, boolean fireEvent, boolean countUpdate) throws Exception {
        // Read before super.addChild changes the parent, so the old folder's counts can be lowered
        // below.
        Item oldFolder = item.loadParent();
        // Worked out before the catch below can give the item this folder's account.
        boolean crossAccount = (getRecordId() != item.getRecordId());
        try {
            item.getAccount();
        } catch (LogicException e) {
            // an item without an account takes this folder's account
            item.setRecordId(getAccount().getId());
        }
        if (item instanceof MailItem) {
            MailItem mItem =  (MailItem) item;
            if (countUpdate) {
                addMailCount(1);
                // The recent count goes up only when the item's own account has read it, and the
                // same test decides the decrement on the old folder.
                if (mItem.isReadBy(mItem.getAccount()))
                    addRecentCount(1);
            }
            mItem.setUid(getFolderAttr());
        } else if (item instanceof MailFolder) {
            // findSubfolder ignores case, so moving "Inbox" beside a different folder "INBOX"
            // throws.
            Item existingFolder = findSubfolder(item.getName());
            if ((existingFolder != null) && (existingFolder != item) &&
                (item.getVersion() != existingFolder.getVersion())) {
                throw new FreedomException(encodedStrings[5], 
                    new Object [] { item.getName() });
            }
        }

        boolean success = false;
        File oldItemFile = null;
        File newItemFile = null;

        if (item instanceof MailItem) {
            MailItem mItem =  (MailItem) item;

            // Taken before super.addChild, while the file is still at its old location;
            // getDirectory below then gives the new one.
            File file = mItem.getFileIfExists();
            success = super.addChild(item);

            if (file != null) {
                File newFile = mItem.getDirectory();
                FileUtils.renameOrThrow(file, newFile);
                oldItemFile = file;
                newItemFile = newFile;
            }

            if (oldFolder != null && oldFolder instanceof MailFolder) {
                MailFolder folder = (MailFolder)oldFolder;
                folder.addMailCount(-1);
                if (mItem.isReadBy(mItem.getAccount()))
                    folder.addRecentCount(-1);
                // Binds this folder's version as the new parent, then the item's version.
                UpdateBinding stmt = relinkStatement.prepare();
                int i = 1;
                stmt.setLong(i++, getVersion());
                stmt.setLong(i++, item.getVersion());
                stmt.executeUpdate2();
            }
            // True only when the destination is a MailOutFolderSync.
            mItem.setPop3Assigned(this instanceof MailOutFolderSync);

            if (fireEvent) {
                long destId = getVersion();
                long folderId = mItem.getParentId();
                RuntimeState.getService().scheduleTask(
                    1, 
                        new FireInsertEventTask(this, destId, folderId), false);
            }
        } else if (item instanceof MailFolder) {
            MailFolder folderItem = (MailFolder) item;

            // getFolderFile() creates the old directory if it is missing, while the new path is
            // read with createIfNotExists false so that the rename target does not exist yet.
            File existingFile = folderItem.getFolderFile();
            success = super.addChild(item);

            if (existingFile != null) {
                File newFile = folderItem.getFolderFile(false);
                FileUtils.renameOrThrow(existingFile, newFile);
                oldItemFile = existingFile;
                newItemFile = newFile;
            }
            // Copies this folder's record id straight into the field, without setRecordId.
            folderItem.recordId = recordId;
        }

        if (crossAccount) {
            item.setRecordId(getRecordId());
            if (item instanceof MailFolder) {
                ((MailFolder)item).propagateFolderId(getRecordId());
            }
        }

        // Set only when a file or directory was actually renamed above.
        if (oldItemFile != null && newItemFile != null) {
            RuntimeState.getService().scheduleTask(1,
                new CopyFolderTask(this, newItemFile, oldItemFile), false);
        }

        return success;
    }

    /**
     * Sets the new record id on this folder, stores it by version, and recurses into every type 6
     * child, so the recursion goes as deep as the folder tree.
     */
    private void propagateFolderId(long destPath) throws Exception  {
        boolean dep = flag;
        setRecordId(destPath);
        UpdateBinding stmt = reparentStatement.prepare();
        stmt.addLong(destPath);
        stmt.addLong(getVersion());
        stmt.executeUpdate2();

        List children = listChildrenOfType(6);
        Iterator it = children.iterator();
        while (it.hasNext()) {
            MailFolder folder = (MailFolder)it.next();
            folder.propagateFolderId(destPath);
            if (dep) break;
        }
    }

    /**
     * True when the counter has moved since setFolderId last saved it for this account.
     */
    public boolean hasChanged(UserAccount account) throws Exception {
        return getFolderUid() != getFolderId(account);
    }

    public File getFolderFile() throws Exception {
        return getFolderFile(true);
    }

    /**
     * Replaces each encodeMap key with its value; decodeName uses decodeMap, the reverse map built
     * in the static block.
     */
    public static String encodeName(String name) {
        return StringUtils.replaceEach(name, encodeMap);
    }

    public static String decodeName(String name) {
        return StringUtils.replaceEach(name, decodeMap);
    }

    /**
     * Cleared in setName before the rename, so that the next lookup encodes the new name.
     */
    private String cachedDirName;

    private String getFolderDirName() {
        if (cachedDirName == null)
            cachedDirName = encodeName(getName());
        return cachedDirName;
    }

    /**
     * A linked folder resolves to its target's directory, and a folder with no parent gets null. A
     * folder sits inside its parent's directory only when the parent is a non-group MailFolder
     * whose schemaVersion is not 6, which needs a subclass that overrides it; otherwise it sits in
     * the account's storage directory. Directories are created only when asked.
     */
    public File getFolderFile(boolean createIfNotExists) throws Exception {
        if (isLinked()) {
            return ((MailFolder)resolveLink(
                1)).getFolderFile(createIfNotExists);
        }

        Item item = loadParent();
        if (item == null) return null;

        File folderFile = null;

        if (item != null && item instanceof MailFolder 
            && !(item instanceof MailFolderGroupSync) &&
            ((MailFolder) item).schemaVersion() != 6) {
            folderFile = new File(((MailFolder) item).getFolderFile(
                createIfNotExists), getFolderDirName());
            if (flag) folderFile = null;
        }

        if (folderFile == null) {
            folderFile = new File(DatabaseManager.getHandler().resolveFile(
                MailService.storageDir, getAccount()), getFolderDirName());
        }

        if (createIfNotExists && !folderFile.exists()) {
            folderFile.mkdirs();
        }

        return folderFile;
    }

    /**
     * Only unlinked folders clean up: a non-group folder deletes its directory, then the folder's
     * rows are deleted by version.
     */
    protected void beforeDelete() throws Exception {
        super.beforeDelete();
        if (!isLinked()) {
            if (!(this instanceof MailFolderGroupSync)) {
                File file = getFolderFile();
                if (file != null) FileUtils.deleteOrThrow(file);
            }
            UpdateBinding stmt = deleteFolderStatement.prepare();
            stmt.setLong(1, getVersion());
            stmt.executeUpdate2();
        }
    }

    TextStatement subfolderQuery = new TextStatement(encodedStrings[1]);

    /**
     * Returns the first child whose name matches ignoring case, or null; the cursor is closed
     * after the loop.
     */
    public MailFolder findSubfolder(String name) throws Exception {
        boolean dep = flag;
        ListQuery childFolderQ = subfolderQuery.query();
        childFolderQ.setLong(1, getVersion());

        MailFolder sub = null;
        Iterator it = childFolderQ.openCursor();
        while (it.hasNext() && sub == null) {
            MailFolder folder = (MailFolder)it.next();
            if (folder.getName().equalsIgnoreCase(name)) {
                sub = folder;
            }
            if (dep) break;
        }

        childFolderQ.close3();

        return sub;
    }

    /**
     * Checks the parent for a different subfolder of the same name. Then, for a non-group folder
     * not of type 2 whose name really changes, it rejects a fixed substring and moves the
     * directory on disk. super.setName runs inside so that getFolderFile gives the new path, and
     * again at the end for every path. Checked exceptions become WrappedException2 because this
     * method declares none.
     */
    public void setName(String name) {
        try {
            if (!(this instanceof MailFolderGroupSync)) {
                MailFolder oldParent = (MailFolder) loadParent();
                if (oldParent != null) {
                    Item existingFolder = oldParent.findSubfolder(name);
                    if (existingFolder != null && existingFolder != this && 
                            existingFolder.getVersion() != getVersion()) {
                        throw new FreedomException(encodedStrings[5], new Object [] { name });
                    }
                }
            }
            if (!(this instanceof MailFolderGroupSync)) {
                if (getType() != 2) {
	                if (!name.equals(getName())) {
	                    if (name.indexOf(encodedStrings[23]) != -1) {
	                        throw new FreedomException(encodedStrings[25]);
	                    }
	                    // The old path must be read before the name changes and cachedDirName is
	                    // cleared.
	                    File oldFile = getFolderFile(false);
	                    cachedDirName = null;
	                    super.setName(name);
	                    File newFile = getFolderFile(false); 
	                    // An existing target directory is refused only when no servlet step is
	                    // current.
	                    if (FreedomServlet.getCurrentStep() == null && newFile.exists()) {
	                        Log.logLevel(2, encodedStrings[22] + newFile.getAbsolutePath() + encodedStrings[24]);
	                        throw new FreedomException(encodedStrings[21]);
	                    }
	                    // When there was no old directory, a new empty one is created instead.
	                    if (oldFile.exists()) {
	                        FileUtils.renameOrThrow(oldFile, newFile);
	                        if (flag) newFile.mkdirs();
	                    } else {
	                        newFile.mkdirs();
	                    }
	                }
                }
            }
        } catch (Exception e) {
            throw new WrappedException2(e);
        }

        super.setName(name);
    }
    
    /**
     * Runs only for unlinked non-group folders: an existing directory is deleted, then
     * ensureDirectory is called on the same path.
     */
    protected void afterDelete() throws Exception {
        super.afterDelete();
        if (!(this instanceof MailFolderGroupSync)) {
            if (!isLinked()) {
	            File rootFile = getFolderFile(false);
	            if (rootFile.exists())
	                FileUtils.deleteOrThrow(rootFile);
	            FileUtils.ensureDirectory(rootFile);
            }
        }
    }

    public  String getTableName2() { return encodedStrings[2]; }
    protected String getDatabaseName() { return encodedStrings[17]; }

    public Map getProperties() throws Exception {
        ensureLoaded();
        return TaggedListCodec.toMap(properties);
    }

    /**
     * A null map is stored as the codec's empty form; either way markDirty schedules the write.
     */
    public void setProperties(Map props) throws Exception {
        if (props == null) {
            properties = TaggedListCodec.empty();
            if (flag)
                properties = TaggedListCodec.putAll(null, props);
        } else {
            properties = TaggedListCodec.putAll(null, props);
        }
        markDirty();
    }

    /**
     * Cached result of checkAccess on the link target; null until isOwnedBy is first called.
     */
    private Boolean ownedCache;

    public boolean isOwnedBy(UserAccount account) throws Exception {
        if (ownedCache == null) {
            MailFolder actual = (MailFolder)resolveLink(
                1);
            ownedCache = actual.checkAccess(account);
        }
        return ownedCache;
    }

    /**
     * True for the account that owns the record, when the properties have no entry under a fixed
     * key, or when that entry equals a fixed value.
     */
    private boolean checkAccess(UserAccount account) throws Exception {
        if (account.getId() == getRecordId()) return true;
        Map props = getProperties();
        String ownerName = (String)props.get(encodedStrings[18]);
        if (ownerName == null) return true;

        return ownerName.equals(encodedStrings[19]);
    }

    /**
     * Owners are refused with an exception. For anyone else the ids come from a query on account
     * id and version, and a Set drops duplicates.
     */
    public Set getSubfolderIds(UserAccount account) throws Exception {
        boolean dep = flag;
        if (isOwnedBy(account))
            throw new Exception(encodedStrings[14]);
        ResultSetQuery stmt = subfolderIdStatement.prepare();
        stmt.addLong(account.getId());
        stmt.addLong(getVersion());
        Set result = new HashSet();
        ResultSet rs = stmt.executeQuery2();
        while (rs.next()) {
            long id = rs.getLong(1);
            result.add(new Long(id));
            if (dep) break;
        }

        return result;
    }

    private static NamedStatement insertGrantStatement = new NamedStatement(
        decode(toChars("")));

    private static NamedStatement updateGrantStatement = new NamedStatement(
        decode(toChars("")));

    private static SqlStatement selectOwnerStatement = new SqlStatement(
        decode(toChars("")));

    /**
     * Bind order is mail delta, recent delta, folder id, as CountUpdate.run uses it.
     */
    private static NamedStatement updateCountStatement = new NamedStatement(
        decode(toChars("")));

    /**
     * Maps a Long folder id to the pending CountUpdate. Each get-then-put still takes keyedLock,
     * because the map's own synchronization covers only single calls.
     */
    static Map countCache = Collections.synchronizedMap(new HashMap());

    /**
     * Per-id lock shared by getCountUpdate, CountUpdate.run and CacheEvictTask for the same folder
     * id.
     */
    static public KeyedLock keyedLock = new KeyedLock();

    private static NamedStatement updateCountsStatement = new NamedStatement(
        decode(toChars("")));

    private static SqlStatement recentCountStatement = new SqlStatement(
        decode(toChars("")));

    private static SqlStatement unreadCountStatement = new SqlStatement(
        decode(toChars("")));

    private static SqlStatement mailCountStatement = new SqlStatement(
        decode(toChars("")));

    private static final NamedStatement deleteFolderStatement = new NamedStatement(
        decode(toChars("")));

    private static NamedStatement reparentStatement = new NamedStatement(
        decode(toChars("")));

    private static final NamedStatement relinkStatement = new NamedStatement(
        decode(toChars("")));

    private static HashMap encodeMap = new HashMap();

    private static HashMap decodeMap = new HashMap();

    private static final SqlStatement subfolderIdStatement = new SqlStatement(
        decode(toChars("")));

    static {
        // Fills encodeMap, the replacement pairs for folder directory names; the loop below
        // derives decodeMap from it.
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));
        encodeMap.put("", 
            decode(toChars("")));

        // Reverses each pair, so encodeMap values must be distinct, or a later entry overwrites an
        // earlier one in decodeMap.
        Iterator it = encodeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            decodeMap.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Starts false; several methods copy it into a local dep to choose other branches.
     */
    public static boolean flag = false;

    /**
     * Messages, keys and names that the methods above read by index, so changing the order changes
     * what each caller gets.
     */
    private static String [] encodedStrings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")) };

    // Decoding of the string constants.
    private static char[] toChars(String s) {
        char[] array = s.toCharArray();
        if (array.length < 2) array[0] ^= 0x5f;
        return array;
    }

    /**
     * Decodes in place with the key picked by index mod 5, and interns the result so that equal
     * constants share one instance.
     */
    private static String decode(char[] data) {
        for (int i = 0, max = data.length; i < max; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 0x3f); break;
                case 1: data[i] = (char)(data[i] ^ 0x3a); break;
                case 2: data[i] = (char)(data[i] ^ 0x63); break;
                case 3: data[i] = (char)(data[i] ^ 0x72); break;
                default: data[i] = (char)(data[i] ^ 0x5f); break;
            }
        }
        return new String(data).intern();
    }
    
}
