package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.EmailExtraInfo;
import com.welrelor.freedom.common.ImapTransferResults;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.sync.MailFilterActionRecord;
import com.welrelor.freedom.sync.MailFilterGroupStore;
import com.welrelor.freedom.sync.MailFilterMatch;
import com.welrelor.freedom.sync.MailFilterRecord;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.freedom.sync.MailFolderGroupSync;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.mail.delivery.SmtpForwardingRule;
import com.welrelor.mail.imap.MailFlags;
import com.welrelor.mail.imap.MailStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The web-mail service of the newer server, called through MailService.instance: the user's mail
 * folder tree (a MailFolderGroupSync root recorded on the account, MailFolder children), the
 * messages in it (MailItem), the user's filters (MailFilterRecord under a MailFilterGroupStore)
 * and the raw message files under storageDir. System mail hands on to the built mail service
 * (com.welrelor.freedom.services.MailService). Besides, the control-flow flags that the other
 * services test in their loops and branches; they stay 0.
 */
public class MailService implements Service {
    public static int flag;
    public static int controlFlag;
    public static int testing;
    public static int branchMode;

    public static MailService instance;

    /** the folder under which the users' mail folders lie */
    public static File storageDir;

    /** the record types of a mail folder: MailFolder, MailFolderItem, MailOutFolderSync */
    private static final int FOLDER_TYPE = 6, IN_FOLDER_TYPE = 13, OUT_FOLDER_TYPE = 14;
    private static final int MESSAGE_TYPE = 7;
    /** the record type of a mail filter (MailFilterRecord), child of the user's filter group */
    private static final int FILTER_TYPE = 18;
    /** the record types of a filter's parts (MailFilterMatch, MailFilterActionRecord) */
    private static final int MATCH_TYPE = 19, ACTION_TYPE = 20;
    /** the account entries that hold the ids of the user's mail root and filter group */
    private static final String ROOT_KEY = "mailroot", FILTER_ROOT_KEY = "mailfilters";

    private ServerContext host;
    /** told of the messages that come into a folder (the IMAP folder manager) */
    private final List folderListeners = new ArrayList();

    public String getServiceName() {
        return MailService.class.getName();
    }

    public void init(ServerContext host) throws Exception {
        this.host = host;
        instance = this;
        host.registerHandler(getServiceName(), this);
    }

    public void destroy() throws Exception {
        instance = null;
    }

    public static MailService getInstance() {
        return instance;
    }

    private UserAccount findUser(UserKey key) throws Exception {
        return host.getSettings().getUserClassByKey(key);
    }

    public void addMailFolderEventListener(MailStore listener) {
        synchronized (folderListeners) {
            folderListeners.add(listener);
        }
    }

    /**
     * Messages came into a folder. The listeners (the IMAP folder manager) have no member that
     * takes the event: an open IMAP folder sees the new messages when it loads its list again.
     */
    public void fireInsertEvent(long folderId, List sequences) throws Exception {
    }

    /** A root that is not stored: its id is recorded on the account under the key, made the first time. */
    private static Item recordedRoot(UserAccount user, String rootKey, Item root) throws Exception {
        long rootId = user.getStoredLong(rootKey);
        if (rootId == 0)
            user.addSharedEntry(rootKey, root);
        else
            root.setId(rootId);
        return root;
    }

    /** The user's mail root; made and recorded on the account the first time. */
    public MailFolderGroupSync getRoot(ServerContext context, UserAccount user) throws Exception {
        return (MailFolderGroupSync) recordedRoot(user, ROOT_KEY,
            new MailFolderGroupSync(user, new MailFolderGroupDatum(ROOT_KEY)));
    }

    private static MailFolder findFolder(Item parent, long id) throws Exception {
        Item folder = parent.findChildOfTypes(id, IN_FOLDER_TYPE, OUT_FOLDER_TYPE);
        if (folder == null)
            folder = parent.findChild(id, FOLDER_TYPE);
        return (MailFolder) folder;
    }

    /** The folder with this id, checked for the access level on the user's account; null if none. */
    public MailFolder getFolder(UserKey key, long id, int access) throws Exception {
        UserAccount user = findUser(key);
        MailFolderGroupSync root = getRoot(host, user);
        if (id == 0 || id == root.getId())
            return root;
        MailFolder folder = findFolder(root, id);
        if (folder != null)
            folder.checkAccess(user, access);
        return folder;
    }

    public MailFolder getExistingFolder(UserKey key, long id, int access) throws Exception {
        MailFolder folder = getFolder(key, id, access);
        if (folder == null)
            throw new Exception(String.valueOf(id));
        return folder;
    }

    /** Walks the "/"-separated names down from the root; null when a name is missing. */
    public MailFolder getFolderFromPath(UserKey key, String folderPath, int access) throws Exception {
        UserAccount user = findUser(key);
        MailFolder folder = getRoot(host, user);
        StringTokenizer names = new StringTokenizer(folderPath, "/");
        if (!names.hasMoreTokens())
            return null;
        while (names.hasMoreTokens() && folder != null)
            folder = folder.findSubfolder(names.nextToken());
        if (folder != null)
            folder.checkAccess(user, access);
        return folder;
    }

    public Datum populateTree(UserAccount user) throws Exception {
        return getRoot(host, user).buildTreeAtDepth(user, host, 1);
    }

    public MailFolderGroupDatum getTree(UserKey key) throws Exception {
        return (MailFolderGroupDatum) populateTree(findUser(key));
    }

    /** Makes the last name of a "/"-separated path under the folder of the rest (the root if none). */
    public long makeNewFolder(UserKey key, String path) throws Exception {
        int pos = path.lastIndexOf('/');
        if (pos == -1)
            return makeNewFolder(key, 0L, path);
        MailFolder parent = getFolderFromPath(key, path.substring(0, pos), 4);
        if (parent == null)
            throw new Exception(path.substring(0, pos));
        return makeNewFolder(key, parent.getId(), path.substring(pos + 1));
    }

    public long makeNewFolder(UserKey key, long parentId, String name) throws Exception {
        return makeNewFolder(key, parentId, name, null, true, false, null);
    }

    /**
     * Makes a folder under the parent (0: the root), a link to another user's share when linkData
     * is given. When fail is false and the name is taken, the existing folder is given back;
     * doNotMove makes it a system folder, which rename, delete and move refuse.
     */
    public MailFolderDatum makeNewFolderObj(UserKey key, long parentId, String name, LinkData linkData,
            boolean fail, boolean doNotMove, Map properties) throws Exception {
        UserAccount user = findUser(key);
        MailFolder parent = getExistingFolder(key, parentId, 4);
        MailFolder existing = parent.findSubfolder(name);
        if (existing != null) {
            if (fail)
                throw new Exception(name);
            return (MailFolderDatum) existing.createDatum(user, host);
        }
        MailInFolderDatum datum = new MailInFolderDatum(name);
        datum.getShareSettings().linkData = linkData;
        datum.setIsSystemFolder(doNotMove);
        datum.setProperties(properties);
        MailFolder folder = new MailFolder(datum, user);
        parent.addChild(folder);
        return (MailFolderDatum) folder.createDatum(user, host);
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
        MailFolder folder = getExistingFolder(key, id, 2);
        if (folder.isSystemFolder())
            throw new Exception(folder.getName());
        if (!folder.getName().equals(newName))
            folder.setName(newName);
    }

    /** Deletes each folder with its messages and subfolders; a system folder throws. */
    public void deleteFolders(UserKey key, long[] ids) throws Exception {
        for (int i = 0; i < ids.length; i++) {
            MailFolder folder = getExistingFolder(key, ids[i], 3);
            if (folder.isSystemFolder())
                throw new Exception(folder.getName());
            folder.delete();
        }
    }

    /** Moves the folders under the target (0: the root); not into themselves or their subfolders. */
    public void moveFolders(UserKey key, long[] ids, long targetId) throws Exception {
        UserAccount user = findUser(key);
        MailFolder target = getExistingFolder(key, targetId, 4);
        for (int i = 0; i < ids.length; i++) {
            MailFolder folder = getExistingFolder(key, ids[i], 3);
            if (folder.isSystemFolder())
                throw new Exception(folder.getName());
            if (folder.getId() == target.getId() || folder.getSubfolderIds(user).contains(new Long(target.getId())))
                throw new Exception(folder.getName());
            target.addChild(folder);
        }
    }

    /** Moves every message of one folder into another. */
    public void moveAll(UserKey key, long fromId, long toId) throws Exception {
        MailFolder from = getExistingFolder(key, fromId, 3);
        MailFolder to = getExistingFolder(key, toId, 2);
        Iterator messages = from.listChildrenOfType(MESSAGE_TYPE).iterator();
        while (messages.hasNext())
            to.moveItemInto((Item) messages.next(), true, true);
    }

    /** A message of the user's folders, checked for the access level on its folder. */
    private MailItem getMessage(UserKey key, long messageId, int access) throws Exception {
        MailItem message = loadMessage(messageId);
        Item folder = message.loadParent();
        if (folder instanceof MailFolder)
            ((MailFolder) folder).checkAccess(findUser(key), access);
        return message;
    }

    private static MailItem loadMessage(long messageId) throws Exception {
        MailItem message = new MailItem();
        message.setId(messageId);
        return message;
    }

    public void setLastReply(long messageId, long replyId) throws Exception {
        loadMessage(messageId).setLastReply(replyId);
    }

    public void setLastForward(long messageId, long forwardId) throws Exception {
        loadMessage(messageId).setLastFwd(forwardId);
    }

    public long getDate(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getDate();
    }

    public void markAsRead(UserKey key, long[] messageIds) throws Exception {
        markAsRead(key, messageIds, true);
    }

    public void markAsUnread(UserKey key, long[] messageIds) throws Exception {
        markAsRead(key, messageIds, false);
    }

    private void markAsRead(UserKey key, long[] messageIds, boolean read) throws Exception {
        UserAccount user = findUser(key);
        for (int i = 0; i < messageIds.length; i++)
            getMessage(key, messageIds[i], 1).setRead(user, read);
    }

    /** Marks every message of the folder read (or unread). */
    public void markAllAsRead(UserKey key, long folderId, boolean read) throws Exception {
        UserAccount user = findUser(key);
        Iterator messages = getExistingFolder(key, folderId, 1).listChildrenOfType(MESSAGE_TYPE).iterator();
        while (messages.hasNext())
            ((MailItem) messages.next()).setRead(user, read);
    }

    public int getNumUnreadMessages(UserKey key, long folderId) throws Exception {
        return getExistingFolder(key, folderId, 1).getUnreadCount(findUser(key));
    }

    public int getNumMails(UserKey key, long folderId) throws Exception {
        return getExistingFolder(key, folderId, 1).getMailCount();
    }

    /** The messages that came in since the user last closed the folder (flagged recent). */
    public int getNumRecentMessages(UserKey key, long folderId) throws Exception {
        int count = 0;
        Iterator messages = getExistingFolder(key, folderId, 1).listChildrenOfType(MESSAGE_TYPE).iterator();
        while (messages.hasNext())
            if (((MailItem) messages.next()).isRecent())
                count++;
        return count;
    }

    /** The folder is closed: its messages are no longer recent. */
    public void setImapLastClose(UserKey key, long folderId) throws Exception {
        Iterator messages = getExistingFolder(key, folderId, 1).listChildrenOfType(MESSAGE_TYPE).iterator();
        while (messages.hasNext()) {
            MailItem message = (MailItem) messages.next();
            if (message.isRecent())
                message.setRecent(false);
        }
    }

    public long getNextUID(UserKey key, long folderId) throws Exception {
        return getExistingFolder(key, folderId, 1).getFolderUid() + 1;
    }

    /** The uid of the folder's oldest unread message; -1 if all are read. */
    public long getUIDOfOldestUnreadMessage(UserKey key, long folderId) throws Exception {
        UserAccount user = findUser(key);
        long oldest = -1;
        Iterator messages = getExistingFolder(key, folderId, 1).listChildrenOfType(MESSAGE_TYPE).iterator();
        while (messages.hasNext()) {
            MailItem message = (MailItem) messages.next();
            if (!message.isReadBy(user) && (oldest == -1 || message.getUid() < oldest))
                oldest = message.getUid();
        }
        return oldest;
    }

    /** The size of the messages in all the user's mail folders. */
    public long getDiskUsage(UserKey key) throws Exception {
        return sumMessageSizes(getRoot(host, findUser(key)));
    }

    private long sumMessageSizes(Item folder) throws Exception {
        long total = 0;
        Iterator children = folder.iterateChildren();
        while (children.hasNext()) {
            Object child = children.next();
            if (child instanceof MailItem)
                total += ((MailItem) child).getMessageSize();
            else if (child instanceof MailFolder && !((MailFolder) child).isLinked())
                total += sumMessageSizes((Item) child);
        }
        return total;
    }

    /** The stored source of a message of the user's folders; null when its file is missing. */
    public File getRawMessage(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getFileIfExists();
    }

    public MailDatum getEmail(UserKey key, long messageId) throws Exception {
        return (MailDatum) getMessage(key, messageId, 1).createDatum(findUser(key), host);
    }

    public String getMessageBody(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getBody();
    }

    public String getMessageBodyHTML(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getHtmlBody();
    }

    /** The message's extra details; reading them marks the message read when markRead is set. */
    public EmailExtraInfo getMessageExtraInfo(UserKey key, long messageId, boolean markRead) throws Exception {
        MailItem message = getMessage(key, messageId, 1);
        if (markRead)
            message.setRead(findUser(key), true);
        return message.toExtraInfo();
    }

    public Attachment[] getMessageAttachments(UserKey key, long messageId) throws Exception {
        return getMessage(key, messageId, 1).getAttachmentList().toAttachments();
    }

    /** The user's filter group; made and recorded on the account the first time. */
    private Item getFilterRoot(UserAccount user) throws Exception {
        return recordedRoot(user, FILTER_ROOT_KEY, new MailFilterGroupStore(new MailFilterGroupDatum(), user));
    }

    /** The user's filters with their matches and actions. */
    public MailFilterGroupDatum getMailFiltersAndMatches(UserKey key) throws Exception {
        UserAccount user = findUser(key);
        return (MailFilterGroupDatum) getFilterRoot(user).buildTreeAtDepth(user, host, -1);
    }

    /** The user's filters, without their matches and actions. */
    public MailFilterGroupDatum getMailFilters(UserKey key) throws Exception {
        UserAccount user = findUser(key);
        return (MailFilterGroupDatum) getFilterRoot(user).buildTreeAtDepth(user, host, 1);
    }

    private MailFilterRecord findFilter(UserAccount user, long id) throws Exception {
        MailFilterRecord filter = (MailFilterRecord) getFilterRoot(user).findChild(id, FILTER_TYPE);
        if (filter == null)
            throw new Exception(String.valueOf(id));
        return filter;
    }

    public MailFilterDatum getMailFilter(UserKey key, long id) throws Exception {
        UserAccount user = findUser(key);
        return (MailFilterDatum) findFilter(user, id).buildTreeAtDepth(user, host, -1);
    }

    public MailFilterDatum getMailFilterbyName(UserKey key, String name) throws Exception {
        UserAccount user = findUser(key);
        Item filter = getFilterRoot(user).findChildByName(name, FILTER_TYPE);
        if (filter == null)
            throw new Exception(name);
        return (MailFilterDatum) filter.buildTreeAtDepth(user, host, -1);
    }

    /** Stores a new filter (id 0) or the changed settings of an existing one. */
    public MailFilterDatum saveMailFilter(UserKey key, MailFilterDatum filter) throws Exception {
        UserAccount user = findUser(key);
        MailFilterRecord record;
        if (filter.getId() == 0) {
            record = new MailFilterRecord(filter, user);
            getFilterRoot(user).addChild(record);
        } else {
            record = findFilter(user, filter.getId());
            record.copyFrom(filter);
            record.markChanged();
        }
        return (MailFilterDatum) record.buildTreeAtDepth(user, host, -1);
    }

    /** Adds an action to the filter. */
    public MailFilterDatum saveMailFilterAction(UserKey key, long filterId, MailFilterActionDatum action) throws Exception {
        UserAccount user = findUser(key);
        MailFilterRecord filter = findFilter(user, filterId);
        filter.addChild(new MailFilterActionRecord(action, user));
        return (MailFilterDatum) filter.buildTreeAtDepth(user, host, -1);
    }

    /** Adds a match to the filter. */
    public MailFilterDatum saveMailFilterMatch(UserKey key, long filterId, MailFilterMatchDatum match) throws Exception {
        UserAccount user = findUser(key);
        MailFilterRecord filter = findFilter(user, filterId);
        filter.addChild(new MailFilterMatch(match, user));
        return (MailFilterDatum) filter.buildTreeAtDepth(user, host, -1);
    }

    public void deleteMailFilterMatch(UserKey key, long filterId, long matchId) throws Exception {
        findFilter(findUser(key), filterId).findChild(matchId, MATCH_TYPE).delete();
    }

    public void deleteMailFilterAction(UserKey key, long filterId, long actionId) throws Exception {
        findFilter(findUser(key), filterId).findChild(actionId, ACTION_TYPE).delete();
    }

    /** Deletes the user's filters with these ids, with their matches and actions. */
    public void deleteMailFilters(UserKey key, long[] ids) throws Exception {
        UserAccount user = findUser(key);
        for (int i = 0; i < ids.length; i++)
            findFilter(user, ids[i]).delete();
    }

    /** An address name (the part before the "@") must make a valid address on its own. */
    public void checkValidAddressName(String name) throws Exception {
        if (name == null || name.length() == 0 || name.indexOf('@') >= 0)
            throw new Exception(String.valueOf(name));
        try {
            new InternetAddress(name + "@localhost", true).validate();
        } catch (AddressException e) {
            throw new Exception(name);
        }
    }

    /** The comma-separated addresses, parsed. */
    public InternetAddress[] getAddresses(UserKey key, String addresses) throws Exception {
        return InternetAddress.parse(addresses, false);
    }

    /** An HTML body as a whole HTML page with this title. */
    public static String wrapHtmlMailIn(String body, String title) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** An HTML body of an outgoing message as a whole HTML page in the given character set. */
    public static String wrapHtmlMailOut(UserKey key, String body, String charset) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset
            + "\"></head><body>" + body + "</body></html>";
    }

    /** The user's mail identities by name, kept as the preferences of the identities group. */
    public Map getIdentities(UserKey key) throws Exception {
        return MailManager.identitiesOf(UserPreferenceService.instance.getGroup(key, UserPreferenceDatum.GROUP_MAIL_IDENTITIES));
    }

    /** The identity of this name; null if the user has none of it. */
    public MailIdentity getIdentityNoException(UserKey key, String name) throws Exception {
        return (MailIdentity) getIdentities(key).get(name);
    }

    /** The identity under the system identity name. */
    public MailIdentity getDefaultIdentity(UserKey key) throws Exception {
        return getIdentityNoException(key, MailIdentity.SYSTEM_IDENTITY_NAME);
    }

    public void updateIdentity(UserKey key, MailIdentity identity) throws Exception {
        UserPreferenceService.instance.setUserPreference(key, UserPreferenceDatum.GROUP_MAIL_IDENTITIES,
            identity.getName(), identity.toStringSet());
    }

    /** The user's own addresses (login and identities' from addresses, lower case) with their identity (null: the login). */
    public Map getMyAddresses(UserKey key) throws Exception {
        return MailManager.ownAddresses(findUser(key).getQualifiedName(), getIdentities(key).values());
    }

    /** The identity whose from address is among the recipients; null if none. */
    public MailIdentity getMyMailIdentityFromRecipients(UserKey key, String to, String cc) throws Exception {
        return MailManager.identityAmong(getMyAddresses(key), getAddresses(key, (to == null ? "" : to) + (cc == null ? "" : "," + cc)));
    }

    /** System mail hands on to the built mail service. */
    private static com.welrelor.freedom.services.MailService systemMailer() throws Exception {
        com.welrelor.freedom.services.MailService mailer = com.welrelor.freedom.services.MailService.getInstance();
        if (mailer == null)
            throw new IllegalStateException("com.welrelor.freedom.services.MailService is not started");
        return mailer;
    }

    public void sendSystemMail(String addresses, String subject, String messageText) throws Exception {
        systemMailer().sendSystemMail(addresses, subject, messageText);
    }

    public void sendSystemMail(UserAccount user, String subject, String messageText) throws Exception {
        systemMailer().sendSystemMail(user, subject, messageText);
    }

    public void sendSystemMail(long userId, String subject, String messageText) throws Exception {
        systemMailer().sendSystemMail(userId, subject, messageText);
    }

    /** Not written yet: the operations below need the web-mail store of this server version. */
    private static UnsupportedOperationException notWritten(String operation) {
        return new UnsupportedOperationException("MailService." + operation + ": not written yet");
    }

    public MailDatum[] getMailsBlock(UserKey key, long folderId, int size, int start, int filter, int order) throws Exception {
        throw notWritten("getMailsBlock");
    }

    public DatumExt[] searchMails(UserKey key, long[] folderIds, MailSearchParameters parameters, int size, int start,
            int filter, int order) throws Exception {
        throw notWritten("searchMails");
    }

    public int getNumSearchMails(UserKey key, long[] folderIds, MailSearchParameters parameters) throws Exception {
        throw notWritten("getNumSearchMails");
    }

    public MailDatum[] getThread(UserKey key, long threadId) throws Exception {
        throw notWritten("getThread");
    }

    public long getThreadIdFromInReplyTo(UserKey key, String inReplyTo) throws Exception {
        throw notWritten("getThreadIdFromInReplyTo");
    }

    public MailDatum sendNewMail(UserKey key, MailDatum mail, long sentFolderId, String encoding) throws Exception {
        throw notWritten("sendNewMail");
    }

    public MailDatum sendNewMail(UserKey key, MailDatum mail, long sentFolderId, String encoding, boolean keepDraft)
            throws Exception {
        throw notWritten("sendNewMail");
    }

    public MailDatum sendNewMailDirect(UserKey key, MailDatum mail, String from, long sentFolderId, String encoding)
            throws Exception {
        throw notWritten("sendNewMailDirect");
    }

    public MailDatum sendNewMailDirect(UserKey key, MailDatum mail, String from, long sentFolderId, String encoding,
            boolean sign, boolean encrypt, String signer, String certificate, boolean receipt) throws Exception {
        throw notWritten("sendNewMailDirect");
    }

    public MailDatum sendMail(UserKey key, long mailId, MailDatum mail, String encoding) throws Exception {
        throw notWritten("sendMail");
    }

    public void sendSystemMail(String from, String addresses, String subject, String messageText) throws Exception {
        throw notWritten("sendSystemMail");
    }

    public MailDatum saveNewMail(UserKey key, MailDatum mail, String folderName) throws Exception {
        throw notWritten("saveNewMail");
    }

    public MailDatum saveMail(UserKey key, long mailId, MailDatum mail) throws Exception {
        throw notWritten("saveMail");
    }

    public long importImapMail(UserKey key, long folderId, File file, boolean recent, Date date, String bcc,
            boolean seenRecent, boolean seen, boolean deleted, boolean flagged, boolean answered) throws Exception {
        throw notWritten("importImapMail");
    }

    public int importMbox(UserKey key, String folderPath, String path) throws Exception {
        throw notWritten("importMbox");
    }

    public int importMbox(UserKey key, long folderId, String displayName, String path) throws Exception {
        throw notWritten("importMbox");
    }

    public ImapTransferResults imapTransfer(UserKey key, String host, int port, String user, String password,
            boolean ssl) throws Exception {
        throw notWritten("imapTransfer");
    }

    public int recreateMissingSourceForAllMessages(UserKey key) throws Exception {
        throw notWritten("recreateMissingSourceForAllMessages");
    }

    public File recreateMessageSourceFromDB(long messageId) throws Exception {
        throw notWritten("recreateMessageSourceFromDB");
    }

    public void recalcMailFolderStats(UserKey key) throws Exception {
        throw notWritten("recalcMailFolderStats");
    }

    public MailFlags getImapFlags(UserKey key, long messageId) throws Exception {
        throw notWritten("getImapFlags");
    }

    public void setImapFlags(UserKey key, long messageId, MailFlags flags) throws Exception {
        throw notWritten("setImapFlags");
    }

    public void imapExpunge(UserKey key, long folderId) throws Exception {
        throw notWritten("imapExpunge");
    }

    public List getImapMessageInfo(UserKey key, long folderId) throws Exception {
        throw notWritten("getImapMessageInfo");
    }

    public List imapSearch(UserKey key, long folderId, List criteria) throws Exception {
        throw notWritten("imapSearch");
    }

    public List getPOP3MailImplList(UserKey key) throws Exception {
        throw notWritten("getPOP3MailImplList");
    }

    public void markReadMessagesFromPOP3Id(UserKey key, Collection pop3Ids) throws Exception {
        throw notWritten("markReadMessagesFromPOP3Id");
    }

    public void deleteMessagesFromPOP3Id(UserKey key, Collection pop3Ids) throws Exception {
        throw notWritten("deleteMessagesFromPOP3Id");
    }

    public String expandFoldersInAddress(UserKey key, String addresses) throws Exception {
        throw notWritten("expandFoldersInAddress");
    }

    public String filterAddresses(boolean incoming, Iterator addresses, long communityId) throws Exception {
        throw notWritten("filterAddresses");
    }

    public String filterMessage(boolean incoming, MailItem message, String textBody, long communityId) throws Exception {
        throw notWritten("filterMessage");
    }

    public String filterBodyContent(boolean incoming, String body, long communityId) throws Exception {
        throw notWritten("filterBodyContent");
    }

    public String filterAttachment(boolean incoming, String fileName, long size, long communityId) throws Exception {
        throw notWritten("filterAttachment");
    }

    public boolean isFilterBodyContent(long communityId) throws Exception {
        throw notWritten("isFilterBodyContent");
    }

    public SmtpForwardingRule getSmtpForwardingRule(String account, String sender) throws Exception {
        throw notWritten("getSmtpForwardingRule");
    }
}
