package com.welrelor.freedom.mail2;

import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.SetUpdater;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.folder.FreedomDataStore;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.query.MailFilterGroupRecord;
import com.welrelor.freedom.query.MailFilterRecord;
import com.welrelor.freedom.query.MailFolder;
import com.welrelor.freedom.query.MailFolderGroup;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The web-mail service of the newer server, called through MailManager.instance: the user's mail
 * folder tree (a MailFolderGroup root under the user's account, LocalMailFolder children) and the
 * raw message files. Besides, the control-flow flag that the services test in their loops and
 * branches (it stays false) and the folder under which the users' mail folders lie.
 */
public class MailManager implements ServiceLifecycle, TreePopulator {
    public static MailManager instance;
    public static boolean loopBreakFlag;
    public static File rootDir;

    /** the record types of a mail folder: LocalMailFolder, MailFolder, MailOutFolder */
    private static final int[] FOLDER_TYPES = new int[] {6, 13, 14};
    private static final int MESSAGE_TYPE = 7;
    /** the record type of a mail filter (MailFilterRecord), child of the user's filter group */
    private static final int FILTER_TYPE = 18;
    /** the account entry that holds the id of the user's filter group */
    private static final String FILTER_ROOT_KEY = "mailfilters";

    private ServerContext context;
    /** told of the messages that come into a folder (the IMAP folder manager) */
    private final List folderListeners = new ArrayList();

    public String getServiceName() {
        return MailManager.class.getName();
    }

    public void init(ServerContext context) throws Exception {
        this.context = context;
        instance = this;
    }

    public void destroy() throws Exception {
        instance = null;
    }

    public static MailManager getInstance() {
        return instance;
    }

    private ServerContext context() {
        return context != null ? context : RuntimeContext.getContext();
    }

    private UserAccount findUser(UserKey key) throws Exception {
        return context().getServerConfig().findByKey(key);
    }

    public void addMailFolderEventListener(SetUpdater listener) {
        synchronized (folderListeners) {
            folderListeners.add(listener);
        }
    }

    /** Tells the listeners of the sequence numbers of messages added to a folder. */
    public void fireInsertEvent(long folderId, List sequences) throws Exception {
        Object[] listeners;
        synchronized (folderListeners) {
            listeners = folderListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++)
            ((SetUpdater) listeners[i]).addAll(folderId, sequences);
    }

    /** The user's mail root; made and recorded on the account the first time. */
    public LocalMailFolder getRoot(ServerContext ctx, UserAccount user) throws Exception {
        MailFolderGroup root = new MailFolderGroup(user, new MailFolderGroupDatum(LocalMailFolder.ROOT_NAME));
        return (LocalMailFolder) recordedRoot(user, root.getDatumType(), root);
    }

    /** A root that is not stored: its id is recorded on the account under the key, made the first time. */
    private static TreeItem recordedRoot(UserAccount user, String rootKey, TreeItem root) throws Exception {
        long rootId = user.getLong(rootKey);
        if (rootId == 0) {
            user.shareWith(rootKey, root);
        } else {
            root.setId(rootId);
        }
        root.clearParent();
        return root;
    }

    /** The folder with this id, checked for the access level on the user's account; null if none. */
    public LocalMailFolder getFolder(UserKey key, long id, int access) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder root = getRoot(context(), user);
        if (id == 0 || id == root.getId())
            return root;
        LocalMailFolder folder = (LocalMailFolder) root.loadObjectOfTypes(id, FOLDER_TYPES);
        if (folder != null)
            folder.checkAccess(user, access);
        return folder;
    }

    public LocalMailFolder getExistingFolder(UserKey key, long id, int access) throws Exception {
        LocalMailFolder folder = getFolder(key, id, access);
        if (folder == null)
            throw new FreedomObjectNotFoundException(id);
        return folder;
    }

    /** Walks the "/"-separated names down from the root; null when a name is missing. */
    public LocalMailFolder getFolderFromPath(UserKey key, String folderPath, int access) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder folder = getRoot(context(), user);
        StringTokenizer names = new StringTokenizer(folderPath, "/");
        if (!names.hasMoreTokens())
            return null;
        while (names.hasMoreTokens() && folder != null)
            folder = folder.findChild(names.nextToken());
        if (folder != null)
            folder.checkAccess(user, access);
        return folder;
    }

    public Datum populateTree(UserAccount user) throws Exception {
        return getRoot(context(), user).buildDatumTreeIgnoringDepth(user, context(), 1);
    }

    public MailFolderGroupDatum getTree(UserKey key) throws Exception {
        return (MailFolderGroupDatum) populateTree(findUser(key));
    }

    /** Makes the last name of a "/"-separated path under the folder of the rest (the root if none). */
    public long makeNewFolder(UserKey key, String path) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder parent;
        String name;
        int pos = path.lastIndexOf('/');
        if (pos == -1) {
            parent = getRoot(context(), user);
            name = path;
        } else {
            parent = getFolderFromPath(key, path.substring(0, pos), 4);
            if (parent == null)
                throw new FreedomException(path.substring(0, pos));
            name = path.substring(pos + 1);
        }
        MailFolder folder = new MailFolder(new MailInFolderDatum(name), user);
        parent.addChild(folder);
        FreedomDataStore.invalidateCache(user.getTreeId());
        return folder.getId();
    }

    /**
     * Makes a folder under the parent (0: the root), a link to another user's share when linkData
     * is given. When fail is false and the name is taken, the existing folder is given back;
     * doNotMove makes it a system folder, which rename, delete and move refuse.
     */
    public MailFolderDatum makeNewFolderObj(UserKey key, long parentId, String name, LinkData linkData,
            boolean fail, boolean doNotMove, Map properties) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder parent = getExistingFolder(key, parentId, 4);
        LocalMailFolder existing = parent.findChild(name);
        if (existing != null) {
            if (fail)
                throw new FreedomException(name);
            return (MailFolderDatum) existing.buildDatum(user, context());
        }
        MailInFolderDatum datum = new MailInFolderDatum(name);
        datum.getShareSettings().linkData = linkData;
        datum.setIsSystemFolder(doNotMove);
        datum.setProperties(properties);
        MailFolder folder = new MailFolder(datum, user);
        parent.addChild(folder);
        FreedomDataStore.invalidateCache(user.getTreeId());
        return (MailFolderDatum) folder.buildDatum(user, context());
    }

    public long makeNewFolder(UserKey key, long parentId, String name, LinkData linkData,
            boolean fail, boolean doNotMove, Map properties) throws Exception {
        return makeNewFolderObj(key, parentId, name, linkData, fail, doNotMove, properties).getId();
    }

    /** Renames a folder and sets its properties. */
    public void updateFolder(UserKey key, long id, String newName, Map properties) throws Exception {
        renameFolder(key, id, newName);
        getExistingFolder(key, id, 2).setProperties(properties);
    }

    public void renameFolder(UserKey key, long id, String newName) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder folder = getExistingFolder(key, id, 2);
        if (folder.isSystemFolder())
            throw new FreedomException(folder.getName5());
        if (folder.getName5().equals(newName))
            return;
        folder.setName(newName);
        FreedomDataStore.invalidateCache(user.getTreeId());
    }

    /** Deletes each folder with its messages and subfolders; a system folder throws. */
    public void deleteFolders(UserKey key, long[] ids) throws Exception {
        UserAccount user = findUser(key);
        for (int i = 0; i < ids.length; i++) {
            LocalMailFolder folder = getExistingFolder(key, ids[i], 3);
            if (folder.isSystemFolder())
                throw new FreedomException(folder.getName5());
            deleteNode(folder);
        }
        FreedomDataStore.invalidateCache(user.getTreeId());
    }

    private void deleteNode(TreeItem node) throws Exception {
        if (node instanceof LocalMailFolder && !((LocalMailFolder) node).isLinked()) {
            Iterator children = node.iterateChildren();
            while (children.hasNext())
                deleteNode((TreeItem) children.next());
        }
        TreeItem parent = node.loadParent();
        if (parent != null)
            parent.removeChild(node);
    }

    /** Moves the folders under the target (0: the root); not into themselves or their subfolders. */
    public void moveFolders(UserKey key, long[] ids, long targetId) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder target = getExistingFolder(key, targetId, 4);
        for (int i = 0; i < ids.length; i++) {
            LocalMailFolder folder = getExistingFolder(key, ids[i], 3);
            if (folder.isSystemFolder())
                throw new FreedomException(folder.getName5());
            if (folder.getId() == target.getId() || target.isDescendantOf(folder))
                throw new FreedomException(folder.getName5());
            target.addChild(folder);
        }
        FreedomDataStore.invalidateCache(user.getTreeId());
    }

    /** Moves every message of one folder into another. */
    public void moveAll(UserKey key, long fromId, long toId) throws Exception {
        LocalMailFolder from = getExistingFolder(key, fromId, 3);
        LocalMailFolder to = getExistingFolder(key, toId, 2);
        Iterator messages = from.getChildrenOfType(MESSAGE_TYPE);
        while (messages.hasNext())
            to.addChild((TreeItem) messages.next());
    }

    private MailMessage getMessage(UserKey key, long messageId, int access) throws Exception {
        MailMessage message = (MailMessage) ConnectionManager.requireObjectById(messageId, MESSAGE_TYPE);
        TreeItem folder = message.loadParent();
        if (folder instanceof LocalMailFolder)
            ((LocalMailFolder) folder).checkAccess(findUser(key), access);
        return message;
    }

    public void setLastReply(long messageId, long time) throws Exception {
        ((MailMessage) ConnectionManager.requireObjectById(messageId, MESSAGE_TYPE)).setLastReply(time);
    }

    public void setLastForward(long messageId, long time) throws Exception {
        ((MailMessage) ConnectionManager.requireObjectById(messageId, MESSAGE_TYPE)).setLastFwd(time);
    }

    public long getDate(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getDate();
    }

    public void markAsRead(UserKey key, long[] messageIds) throws Exception {
        UserAccount user = findUser(key);
        for (int i = 0; i < messageIds.length; i++)
            getMessage(key, messageIds[i], 1).markRead(user, true);
    }

    public int getNumUnreadMessages(UserKey key, long folderId) throws Exception {
        LocalMailFolder folder = getExistingFolder(key, folderId, 1);
        return folder.getMails() - folder.getReadMailCount(findUser(key));
    }

    /** Records that the user has seen the folder up to its present sequence. */
    public void setImapLastClose(UserKey key, long folderId) throws Exception {
        getExistingFolder(key, folderId, 1).saveSequence(findUser(key));
    }

    public long getNextUID(UserKey key, long folderId) throws Exception {
        return getExistingFolder(key, folderId, 1).computeSequence() + 1;
    }

    /** The messages that came into the folder after the user last closed it. */
    public int getNumRecentMessages(UserKey key, long folderId) throws Exception {
        LocalMailFolder folder = getExistingFolder(key, folderId, 1);
        long seen = folder.getSequence(findUser(key));
        int count = 0;
        Iterator messages = folder.getChildrenOfType(MESSAGE_TYPE);
        while (messages.hasNext())
            if (((MailMessage) messages.next()).getSyncTime() > seen)
                count++;
        return count;
    }

    /** The sequence number of the folder's oldest unread message; -1 if all are read. */
    public long getUIDOfOldestUnreadMessage(UserKey key, long folderId) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder folder = getExistingFolder(key, folderId, 1);
        long oldest = -1;
        Iterator messages = folder.getChildrenOfType(MESSAGE_TYPE);
        while (messages.hasNext()) {
            MailMessage message = (MailMessage) messages.next();
            if (!message.isRead(user) && (oldest == -1 || message.getSyncTime() < oldest))
                oldest = message.getSyncTime();
        }
        return oldest;
    }

    /** The size of the messages in all the user's mail folders. */
    public long getDiskUsage(UserKey key) throws Exception {
        return sumMessageSizes(getRoot(context(), findUser(key)));
    }

    private long sumMessageSizes(TreeItem folder) throws Exception {
        long total = 0;
        Iterator children = folder.iterateChildren();
        while (children.hasNext()) {
            Object child = children.next();
            if (child instanceof MailMessage)
                total += ((MailMessage) child).getMessageSize();
            else if (child instanceof LocalMailFolder && !((LocalMailFolder) child).isLinked())
                total += sumMessageSizes((TreeItem) child);
        }
        return total;
    }

    /** The stored source of a message of the user's folders; null when its file is missing. */
    public File getRawMessage(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getExistingFile();
    }

    /** The user's filter group; made and recorded on the account the first time. */
    private TreeItem getFilterRoot(UserAccount user) throws Exception {
        return recordedRoot(user, FILTER_ROOT_KEY, new MailFilterGroupRecord(new MailFilterGroupDatum(), user));
    }

    /** The user's filters with their matches and actions. */
    public MailFilterGroupDatum getMailFiltersAndMatches(UserKey key) throws Exception {
        UserAccount user = findUser(key);
        return (MailFilterGroupDatum) getFilterRoot(user).buildDatumTree(user, context());
    }

    public MailFilterDatum getMailFilterbyName(UserKey key, String name) throws Exception {
        UserAccount user = findUser(key);
        TreeItem filter = getFilterRoot(user).findChildByName(name, FILTER_TYPE);
        if (filter == null)
            throw new FreedomException(name);
        return (MailFilterDatum) filter.buildDatum(user, context());
    }

    /** Deletes the user's filters with these ids, with their matches and actions. */
    public void deleteMailFilters(UserKey key, long[] ids) throws Exception {
        UserAccount user = findUser(key);
        TreeItem root = getFilterRoot(user);
        for (int i = 0; i < ids.length; i++) {
            MailFilterRecord filter = (MailFilterRecord) ConnectionManager.requireOwnedObject(user, ids[i], FILTER_TYPE);
            List parts = new ArrayList();
            for (Iterator it = filter.iterateChildren(); it.hasNext();)
                parts.add(it.next());
            for (int j = 0; j < parts.size(); j++)
                filter.removeChild((TreeItem) parts.get(j));
            root.removeChild(filter);
        }
    }

    /** An address name (the part before the "@") must make a valid address on its own. */
    public void checkValidAddressName(String name) throws Exception {
        if (name == null || name.length() == 0 || name.indexOf('@') >= 0)
            throw new FreedomException(String.valueOf(name));
        try {
            new InternetAddress(name + "@localhost", true).validate();
        } catch (AddressException e) {
            throw new FreedomException(name);
        }
    }

    /** An HTML body as a whole HTML page with this title. */
    public static String wrapHtmlMail(String body, String title) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
