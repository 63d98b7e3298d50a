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
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.ImapTransferResults;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.folder.FreedomDataStore;
import com.welrelor.freedom.mail.MailSender;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.query.MailFilterGroupRecord;
import com.welrelor.freedom.query.MailFilterRecord;
import com.welrelor.freedom.query.MailFolder;
import com.welrelor.freedom.query.MailFolderGroup;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.folders.MessageEntry;
import com.welrelor.folders.MessageFlags;
import com.welrelor.model.Dated;
import com.welrelor.model.Entity;
import com.welrelor.model.Linked;
import com.welrelor.model.Marked;
import com.welrelor.model.Ordered;
import com.welrelor.model.Tagged;
import com.welrelor.model.Textual;
import com.welrelor.model.Titled;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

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
    /** The preference group of a domain's mail filter: blocked senders, recipients and words (comma lists). */
    private static final String DOMAIN_FILTER_GROUP = "mailfilter";

    /** The user's mail identities by name, as the identity preferences store them. */
    public Map getIdentities(UserKey key) throws Exception {
        return identitiesOf(PreferenceService.instance.getGroup(key, UserPreferenceDatum.GROUP_MAIL_IDENTITIES));
    }

    /** The identities that a preference group of mail identities holds, by name (also 003's service.MailService). */
    public static Map identitiesOf(UserPreferenceGroupDatum group) throws Exception {
        Map identities = new TreeMap();
        Datum[] entries = group == null ? new Datum[0] : group.getChildrenArray();
        for (int i = 0; i < entries.length; i++) {
            MailIdentity identity = new MailIdentity(entries[i].getName());
            identity.assign(((UserPreferenceDatum) entries[i]).getValue());
            identities.put(identity.getName(), identity);
        }
        return identities;
    }

    /** The identity of this name; null if the user has none of it. */
    public MailIdentity getIdentity(UserKey key, String name) throws Exception {
        return (MailIdentity) getIdentities(key).get(name);
    }

    /** The user's own addresses (login and identities' from addresses, lower case) with their identity (null: the login). */
    public Map getMyAddresses(UserKey key) throws Exception {
        return ownAddresses(findUser(key).getQualifiedName(), getIdentities(key).values());
    }

    /** The login and the identities' from addresses, lower case, with their identity (null: the login). */
    public static Map ownAddresses(String login, Collection identities) {
        Map addresses = new HashMap();
        addresses.put(login.toLowerCase(), null);
        for (Iterator it = identities.iterator(); it.hasNext();) {
            MailIdentity identity = (MailIdentity) it.next();
            if (identity.getFromAddress() != null)
                addresses.put(identity.getFromAddress().toLowerCase(), identity);
        }
        return addresses;
    }

    /** The identity whose from address is among the recipients; null if none. */
    public MailIdentity getMyMailIdentityFromRecipients(UserKey key, String to, String cc) throws Exception {
        return identityAmong(getMyAddresses(key), getAddresses(key, (to == null ? "" : to) + (cc == null ? "" : "," + cc)));
    }

    /** The identity of the first recipient that is one of mine (ownAddresses); null if none. */
    public static MailIdentity identityAmong(Map mine, InternetAddress[] recipients) {
        for (int i = 0; i < recipients.length; i++) {
            Object identity = mine.get(recipients[i].getAddress().toLowerCase());
            if (identity != null)
                return (MailIdentity) identity;
        }
        return null;
    }

    /** The addresses of a list: parsed as RFC 822 when it holds an "@" and parses, else split on commas, semicolons and blanks. */
    public InternetAddress[] getAddresses(UserKey key, String list) throws Exception {
        if (list.indexOf('@') >= 0) {
            try {
                return InternetAddress.parse(list, false);
            } catch (AddressException e) {
                context().getLogger().logException(2, e);
            }
        }
        List addresses = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(list, ",; \t");
        while (tokens.hasMoreTokens())
            addresses.add(new InternetAddress(tokens.nextToken()));
        return (InternetAddress[]) addresses.toArray(new InternetAddress[addresses.size()]);
    }

    /** The entries of a comma list that the domain's filter holds under the name. */
    private List domainFilter(long domainId, String name) throws Exception {
        List entries = new ArrayList();
        UserAccount domain = context().getServerConfig().findByRef(domainId);
        String value = domain == null ? null : PreferenceService.instance.getUserPreference(domain.getUserKey(), DOMAIN_FILTER_GROUP, name);
        if (value != null) {
            StringTokenizer tokens = new StringTokenizer(value, ",");
            while (tokens.hasMoreTokens()) {
                String entry = tokens.nextToken().trim().toLowerCase();
                if (entry.length() > 0)
                    entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Checks the addresses (senders when the flag is set, else recipients) against the domain's
     * blocked list, whose entries are addresses or "@domain"; gives the entry that matched, null if none.
     */
    public String filterAddresses(boolean senders, Iterator addresses, long domainId) throws Exception {
        List blocked = domainFilter(domainId, senders ? "blockedSenders" : "blockedRecipients");
        while (addresses.hasNext()) {
            Object next = addresses.next();
            String address = (next instanceof InternetAddress ? ((InternetAddress) next).getAddress() : String.valueOf(next)).toLowerCase();
            for (int i = 0; i < blocked.size(); i++) {
                String entry = (String) blocked.get(i);
                if (address.equals(entry) || entry.startsWith("@") && address.endsWith(entry))
                    return entry;
            }
        }
        return null;
    }

    /** Checks the message's senders and its subject and text against the domain's filter; gives what matched, null if none. */
    public String filterMessage(boolean senders, MailMessage message, String text, long domainId) throws Exception {
        String from = message.getFrom();
        if (from != null) {
            String matched = filterAddresses(senders, java.util.Arrays.asList(getAddresses(null, from)).iterator(), domainId);
            if (matched != null)
                return matched;
        }
        String content = ((message.getSubject() == null ? "" : message.getSubject()) + "\n" + (text == null ? "" : text)).toLowerCase();
        List words = domainFilter(domainId, "blockedWords");
        for (int i = 0; i < words.size(); i++)
            if (content.indexOf((String) words.get(i)) >= 0)
                return (String) words.get(i);
        return null;
    }

    /** The message as a mail datum (headers, text and HTML bodies). */
    public MailDatum getEmail(UserKey key, long messageId) throws Exception {
        return (MailDatum) getMessage(key, messageId, 1).buildDatum(findUser(key), context());
    }

    /** The text body, the HTML body and the headers of the message; marks it read when asked. */
    public String[] getMessageBodyAndHeaders(UserKey key, long messageId, boolean markRead) throws Exception {
        MailDatum datum = getEmail(key, messageId);
        if (markRead)
            markAsRead(key, new long[] {messageId});
        return new String[] {datum.message, datum.messageHtml, datum.headers};
    }

    /** The thread of the user's message with this message id; 0 (a new thread) if none. */
    public long getThreadIdFromInReplyTo(UserKey key, String inReplyTo) throws Exception {
        List messages = new ArrayList();
        collectMessages(getRoot(context(), findUser(key)), messages);
        for (int i = 0; i < messages.size(); i++) {
            MailMessage message = (MailMessage) messages.get(i);
            if (inReplyTo.equals(message.getRfc822MessageId()))
                return message.getThreadId();
        }
        return 0;
    }

    /** The messages of the folder and (not through links) of its subfolders. */
    private void collectMessages(TreeItem folder, List messages) throws Exception {
        Iterator children = folder.iterateChildren();
        while (children.hasNext()) {
            Object child = children.next();
            if (child instanceof MailMessage)
                messages.add(child);
            else if (child instanceof LocalMailFolder && !((LocalMailFolder) child).isLinked())
                collectMessages((TreeItem) child, messages);
        }
    }

    private static boolean matches(StringSearchParameter p, String value) {
        return p == null || p.isMatch(value);
    }

    /** The messages of the folders that match, sorted by a column (0 date, 1 from, 2 subject, 3 size), descending when direction is 0. */
    private List search(UserKey key, long[] folderIds, MailSearchParameters p, final int column, int direction) throws Exception {
        UserAccount user = findUser(key);
        List found = new ArrayList();
        for (int f = 0; f < folderIds.length; f++) {
            Iterator messages = getExistingFolder(key, folderIds[f], 1).getChildrenOfType(MESSAGE_TYPE);
            while (messages.hasNext()) {
                MailMessage message = (MailMessage) messages.next();
                if (!matches(p.from, message.getFrom()) || !matches(p.subject, message.getSubject())
                        || p.toCcBcc != null && !p.toCcBcc.isMatch(message.getTo()) && !p.toCcBcc.isMatch(message.getCc())
                            && !p.toCcBcc.isMatch(message.getBcc())
                        || p.date1 != null && message.getDate() < p.date1.getTime()
                        || p.date2 != null && message.getDate() > p.date2.getTime())
                    continue;
                MailDatum datum = (MailDatum) message.buildDatum(user, context());
                if (p.body != null && !p.body.isMatch(datum.message) && !p.body.isMatch(datum.messageHtml))
                    continue;
                found.add(new DatumExt(datum, new Long(folderIds[f])));
            }
        }
        Comparator order = new Comparator() {
            public int compare(Object o1, Object o2) {
                MailDatum a = (MailDatum) ((DatumExt) o1).getDatum(), b = (MailDatum) ((DatumExt) o2).getDatum();
                switch (column) {
                    case 1: return String.valueOf(a.from).compareToIgnoreCase(String.valueOf(b.from));
                    case 2: return String.valueOf(a.object).compareToIgnoreCase(String.valueOf(b.object));
                    case 3: return Long.compare(a.messageSize, b.messageSize);
                    default: return Long.compare(a.date, b.date);
                }
            }
        };
        Collections.sort(found, direction == 0 ? Collections.reverseOrder(order) : order);
        return found;
    }

    public int getNumSearchMails(UserKey key, long[] folderIds, MailSearchParameters p) throws Exception {
        return search(key, folderIds, p, 0, 0).size();
    }

    /** A page of the search: from offset on, at most count, each with the id of its folder. */
    public DatumExt[] searchMails(UserKey key, long[] folderIds, MailSearchParameters p, int offset, int count,
            int column, int direction) throws Exception {
        List found = search(key, folderIds, p, column, direction);
        List page = found.subList(Math.min(Math.max(offset, 0), found.size()), Math.min(Math.max(offset, 0) + count, found.size()));
        return (DatumExt[]) page.toArray(new DatumExt[page.size()]);
    }

    /** Sends a mail from the user (the identity the datum names, else the login address). */
    public void sendNewMail(UserKey key, MailDatum mail, long replyingId, String charset) throws Exception {
        MailIdentity identity = mail.mailIdentity == null ? null : getIdentity(key, mail.mailIdentity);
        String from = identity != null && identity.getFromAddress() != null ? identity.getFromAddress()
            : findUser(key).getQualifiedName();
        sendNewMailDirect(key, mail, from, replyingId, charset);
    }

    /** Sends a mail from the user under the given from address. */
    public void sendNewMailDirect(UserKey key, MailDatum mail, String fromAddress, long replyingId, String charset)
            throws Exception {
        UserAccount user = findUser(key);
        mail.replyingId = replyingId;
        if (mail.date == 0)
            mail.date = System.currentTimeMillis();
        MailMessage item = new MailMessage(user, context().getFileSystem(), mail);
        new MailSender(user, fromAddress, item, charset).run();
        item.purgeContent(user, context());
    }

    /** Sends a mail from the system to an address. */
    public void sendSystemMail(String to, String subject, String text) throws Exception {
        MailDatum mail = new MailDatum();
        mail.to = to;
        mail.object = subject;
        mail.message = text;
        mail.date = System.currentTimeMillis();
        MailSender.sendMail(mail, 0);
    }

    /** Sends a mail from the system of the user's domain to the user. */
    public void sendSystemMail(long userId, String subject, String text) throws Exception {
        UserAccount user = context().getServerConfig().fetchById(userId);
        MailDatum mail = new MailDatum();
        mail.to = user.getQualifiedName();
        mail.object = subject;
        mail.message = text;
        mail.date = System.currentTimeMillis();
        MailSender.sendMail(mail, user.getDomainId());
    }

    /** The IMAP flags of a message. */
    public MessageFlags getImapFlags(UserKey key, long messageId) throws Exception {
        return toFlags(findUser(key), getMessage(key, messageId, 1), new MessageFlags());
    }

    private static MessageFlags toFlags(UserAccount user, MailMessage message, MessageFlags flags) throws Exception {
        flags.setSeen(message.isRead(user));
        flags.setAnswered(message.getLastReply() != 0);
        flags.setFlagged(message.getFlag() != 0);
        flags.setDeleted(message.isImapDeleted());
        flags.setRecent(message.isRecent());
        return flags;
    }

    public void setImapFlags(UserKey key, long messageId, MessageFlags flags) throws Exception {
        UserAccount user = findUser(key);
        MailMessage message = getMessage(key, messageId, 2);
        message.markRead(user, flags.isSeen());
        if (flags.isAnswered() != (message.getLastReply() != 0))
            message.setLastReply(flags.isAnswered() ? System.currentTimeMillis() : 0);
        if (flags.isFlagged() != (message.getFlag() != 0))
            message.setFlag(flags.isFlagged() ? 1 : 0);
        message.setImapDeleted(flags.isDeleted());
        message.setRecent(flags.isRecent());
    }

    /** The folder's messages for IMAP, by uid: id (sequence), uid, stored file name, size and flags. */
    public List getImapMessageInfo(UserKey key, long folderId) throws Exception {
        UserAccount user = findUser(key);
        List entries = new ArrayList();
        Iterator messages = getExistingFolder(key, folderId, 1).getChildrenOfType(MESSAGE_TYPE);
        while (messages.hasNext()) {
            MailMessage message = (MailMessage) messages.next();
            MessageEntry entry = (MessageEntry) toFlags(user, message, new MessageEntry());
            entry.sequence = message.getId();
            entry.uid = message.getSyncTime();
            entry.name = message.getPop3Id();
            entry.size = message.getMessageSize();
            entries.add(entry);
        }
        Collections.sort(entries, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Long.compare(((MessageEntry) o1).uid, ((MessageEntry) o2).uid);
            }
        });
        return entries;
    }

    /** Deletes the folder's messages that are flagged deleted. */
    public void imapExpunge(UserKey key, long folderId) throws Exception {
        LocalMailFolder folder = getExistingFolder(key, folderId, 3);
        List deleted = new ArrayList();
        for (Iterator it = folder.getChildrenOfType(MESSAGE_TYPE); it.hasNext();) {
            MailMessage message = (MailMessage) it.next();
            if (message.isImapDeleted())
                deleted.add(message);
        }
        for (int i = 0; i < deleted.size(); i++)
            folder.removeChild((TreeItem) deleted.get(i));
    }

    /**
     * The uids of the folder's messages that meet every criterion of an IMAP SEARCH: flags (a label
     * starting with "UN" negated), FROM/TO/CC/BCC/SUBJECT/BODY/TEXT, HEADER, dates (BEFORE, ON,
     * SINCE and their SENT forms), LARGER/SMALLER, ALL and UID sets; an enabled criterion is negated.
     */
    public List imapSearch(UserKey key, long folderId, List criteria) throws Exception {
        UserAccount user = findUser(key);
        List uids = new ArrayList();
        for (Iterator it = getImapMessageInfo(key, folderId).iterator(); it.hasNext();) {
            MessageEntry entry = (MessageEntry) it.next();
            MailMessage message = (MailMessage) ConnectionManager.requireObjectById(entry.sequence, MESSAGE_TYPE);
            boolean all = true;
            for (int i = 0; all && i < criteria.size(); i++) {
                Entity criterion = (Entity) criteria.get(i);
                all = matches(user, message, entry, criterion) != criterion.isEnabled();
            }
            if (all)
                uids.add(new Long(entry.uid));
        }
        return uids;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().indexOf(text.toLowerCase()) >= 0;
    }

    private boolean matches(UserAccount user, MailMessage message, MessageEntry entry, Entity criterion) throws Exception {
        String label = String.valueOf(criterion.getLabel()).toUpperCase();
        if (criterion instanceof Marked) {
            String flag = label.startsWith("UN") ? label.substring(2) : label;
            boolean set = flag.equals("SEEN") ? entry.isSeen() : flag.equals("ANSWERED") ? entry.isAnswered()
                : flag.equals("FLAGGED") ? entry.isFlagged() : flag.equals("DELETED") ? entry.isDeleted()
                : flag.equals("DRAFT") ? entry.isDraft() : flag.equals("RECENT") ? entry.isRecent()
                : flag.equals("OLD") ? !entry.isRecent() : flag.equals("NEW") && entry.isRecent() && !entry.isSeen();
            return set;
        }
        if (criterion instanceof Textual) {
            String text = ((Textual) criterion).getText();
            if (label.equals("FROM")) return contains(message.getFrom(), text);
            if (label.equals("TO")) return contains(message.getTo(), text);
            if (label.equals("CC")) return contains(message.getCc(), text);
            if (label.equals("BCC")) return contains(message.getBcc(), text);
            if (label.equals("SUBJECT")) return contains(message.getSubject(), text);
            MailDatum datum = (MailDatum) message.buildDatum(user, context());
            if (label.equals("BODY")) return contains(datum.message, text) || contains(datum.messageHtml, text);
            return contains(datum.headers, text) || contains(datum.message, text) || contains(datum.messageHtml, text);
        }
        if (criterion instanceof Titled) {
            String headers = message.getHeaderText();
            String name = ((Titled) criterion).getTitle();
            String value = ((Titled) criterion).getSummary();
            if (headers == null)
                return false;
            for (StringTokenizer lines = new StringTokenizer(headers, "\r\n"); lines.hasMoreTokens();) {
                String line = lines.nextToken();
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)
                        && contains(line.substring(colon + 1), value == null ? "" : value))
                    return true;
            }
            return false;
        }
        if (criterion instanceof Dated) {
            Date date = ((Dated) criterion).getDate();
            if (date == null)
                return ((Dated) criterion).getSize() < 0 ? entry.size < 0 : entry.size > ((Dated) criterion).getSize();
            long time = label.startsWith("SENT") ? message.getSentDate() : message.getDate();
            long day = date.getTime();
            if (label.endsWith("BEFORE")) return time < day;
            if (label.endsWith("SINCE")) return time >= day;
            return time >= day && time < day + 86400000L;
        }
        if (criterion instanceof Ordered) {
            long size = ((Ordered) criterion).getPosition();
            return label.equals("SMALLER") ? entry.size < size : entry.size > size;
        }
        if (criterion instanceof Linked)
            return ((Linked) criterion).getTarget().contains(entry.uid);
        return criterion instanceof Tagged;
    }

    /** The parts of a stored mail file as a mail datum: addresses, subject, dates, ids, headers and bodies. */
    private static MailDatum parse(File source) throws Exception {
        MimeMessage mime;
        InputStream in = new FileInputStream(source);
        try {
            mime = new MimeMessage(Session.getInstance(new Properties()), in);
        } finally {
            in.close();
        }
        MailDatum datum = new MailDatum();
        datum.from = addresses(mime.getFrom());
        datum.to = addresses(mime.getRecipients(Message.RecipientType.TO));
        datum.cc = addresses(mime.getRecipients(Message.RecipientType.CC));
        datum.replyTo = addresses(mime.getReplyTo());
        datum.object = mime.getSubject();
        datum.sentdate = mime.getSentDate() == null ? 0 : mime.getSentDate().getTime();
        datum.rfc822MessageId = mime.getMessageID();
        String[] inReplyTo = mime.getHeader("In-Reply-To");
        datum.inReplyTo = inReplyTo == null ? null : inReplyTo[0];
        StringBuffer headers = new StringBuffer();
        for (java.util.Enumeration lines = mime.getAllHeaderLines(); lines.hasMoreElements();)
            headers.append(lines.nextElement()).append("\r\n");
        datum.headers = headers.toString();
        readBodies(mime, datum);
        datum.hasHtml = datum.messageHtml != null;
        datum.messageSize = source.length();
        return datum;
    }

    private static String addresses(Address[] list) {
        return list == null ? null : InternetAddress.toString(list);
    }

    /** The first text/plain part as the text body and the first text/html part as the HTML body. */
    private static void readBodies(Part part, MailDatum datum) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            for (int i = 0; i < parts.getCount(); i++)
                readBodies(parts.getBodyPart(i), datum);
        } else if (part.isMimeType("text/plain") && datum.message == null) {
            datum.message = String.valueOf(part.getContent());
        } else if (part.isMimeType("text/html") && datum.messageHtml == null) {
            datum.messageHtml = String.valueOf(part.getContent());
        }
    }

    /** Stores a mail file in the folder with the given date, blind copies and IMAP flags; gives the message id. */
    public long importImapMail(UserKey key, long folderId, File source, Date internalDate, String bcc, boolean recent,
            boolean seen, boolean deleted, boolean flagged, boolean answered) throws Exception {
        UserAccount user = findUser(key);
        LocalMailFolder folder = getExistingFolder(key, folderId, 2);
        MailDatum datum = parse(source);
        datum.bcc = bcc;
        datum.date = internalDate == null ? System.currentTimeMillis() : internalDate.getTime();
        MailMessage message = new MailMessage(user, context().getFileSystem(), datum);
        folder.addChild(message);
        File target = message.resolveFile(true);
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MessageFlags flags = new MessageFlags();
        flags.setRecent(recent);
        flags.setSeen(seen);
        flags.setDeleted(deleted);
        flags.setFlagged(flagged);
        flags.setAnswered(answered);
        setImapFlags(key, message.getId(), flags);
        fireInsertEvent(folderId, Collections.singletonList(new Long(message.getSyncTime())));
        return message.getId();
    }

    /** The message's stored file; made anew from its stored headers and text when it is missing. */
    public File recreateMessageSourceFromDB(long messageId) throws Exception {
        MailMessage message = (MailMessage) ConnectionManager.requireObjectById(messageId, MESSAGE_TYPE);
        File file = message.getExistingFile();
        if (file != null)
            return file;
        file = message.resolveFile(true);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            String headers = message.getHeaders();
            String text = message.getMessage();
            out.write(((headers == null ? "" : headers) + "\r\n" + (text == null ? "" : text)).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }

    /** Makes anew the missing files of all the user's messages; gives how many. */
    public int recreateMissingSourceForAllMessages(UserKey key) throws Exception {
        List messages = new ArrayList();
        collectMessages(getRoot(context(), findUser(key)), messages);
        int made = 0;
        for (int i = 0; i < messages.size(); i++) {
            MailMessage message = (MailMessage) messages.get(i);
            if (message.getExistingFile() == null) {
                recreateMessageSourceFromDB(message.getId());
                made++;
            }
        }
        return made;
    }
    /**
     * Copies the folders and messages of a remote IMAP account into the user's mail folders of the
     * same names (STARTTLS required when asked); a message that fails is counted as an error.
     */
    public ImapTransferResults imapTransfer(UserKey key, String host, int port, String user, String password,
            boolean requireTLS) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.imap.starttls.enable", String.valueOf(requireTLS));
        props.setProperty("mail.imap.starttls.required", String.valueOf(requireTLS));
        Store store = Session.getInstance(props).getStore("imap");
        store.connect(host, port, user, password);
        ImapTransferResults results = new ImapTransferResults();
        try {
            Folder[] folders = store.getDefaultFolder().list("*");
            for (int i = 0; i < folders.length; i++)
                transferFolder(key, folders[i], results);
        } finally {
            store.close();
        }
        return results;
    }

    private void transferFolder(UserKey key, Folder remote, ImapTransferResults results) throws Exception {
        if ((remote.getType() & Folder.HOLDS_MESSAGES) == 0)
            return;
        String path = remote.getFullName().replace(remote.getSeparator(), '/');
        LocalMailFolder local = getFolderFromPath(key, path, 2);
        long folderId = local != null ? local.getId() : makeNewFolder(key, path);
        results.addNumFolders(1);
        remote.open(Folder.READ_ONLY);
        try {
            Message[] messages = remote.getMessages();
            for (int i = 0; i < messages.length; i++) {
                File temp = File.createTempFile("imap", ".eml");
                try {
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        messages[i].writeTo(out);
                    } finally {
                        out.close();
                    }
                    Flags flags = messages[i].getFlags();
                    importImapMail(key, folderId, temp, messages[i].getReceivedDate(), null,
                        flags.contains(Flags.Flag.RECENT), flags.contains(Flags.Flag.SEEN), flags.contains(Flags.Flag.DELETED),
                        flags.contains(Flags.Flag.FLAGGED), flags.contains(Flags.Flag.ANSWERED));
                    results.addNumMessages(1);
                } catch (Exception e) {
                    context().getLogger().logException(2, e);
                    results.addNumErrors(1);
                } finally {
                    temp.delete();
                }
            }
        } finally {
            remote.close(false);
        }
    }
}
