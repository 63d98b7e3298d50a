/*
 * Manages each user's mail: a folder tree rooted at a "Mail" object stored on the user account,
 * plus listing, search, reading, moving and deleting of messages, mail filters with ordered
 * priorities, sending through MailSender batches, and mbox import into the "Mail.DirectIn" spool
 * folder. init must run before anything else, because it sets services, userManager, mailListing,
 * searchEngine and the static instance, schedules the cleanup and spam-summary timers, and
 * registers the listeners. Most public methods turn a UserEntry into a UserAccount with
 * userManager.findUserByInfo and then call getRootFolder, which lazily creates the default folders
 * and runs one-time upgrades guarded by user flags 1 and 2. Message lookups go through findMail,
 * which tries EmbeddedDatabase first and then a query. The filter tree is cached per user, and
 * every filter edit calls clearFilterCache on the same key.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumFetcher;
import com.welrelor.freedom.account.MailSender;
import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.NamedObjectNotFoundException;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.model.SpecialFolder2;
import com.welrelor.freedom.model.SystemFolder;
import com.welrelor.freedom.model.TimeSeries;
import com.welrelor.freedom.model.Transferable;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.freedom.datum2.CalendarEventCursor;
import com.welrelor.freedom.datum2.CalendarEventList;
import com.welrelor.freedom.datum2.MailFilter;
import com.welrelor.freedom.datum2.MailFilterAction;
import com.welrelor.freedom.datum2.MailFilterMatch;
import com.welrelor.freedom.datum2.MailFolder;
import com.welrelor.freedom.datum2.MailSearch;
import com.welrelor.freedom.datum2.MessageDatum;
import com.welrelor.freedom.datum2.ViewDatum;
import com.welrelor.freedom.support.DateFormats;
import com.welrelor.freedom.support.MemoryProbe;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.mail.AddressParser;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.BoundaryInputStream;
import com.welrelor.util.CalendarUtils;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.HtmlToText;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;

import javax.mail.internet.InternetAddress;

/**
 * One object serves all users. init stores it in the static instance, registers it as the "Mail"
 * tree populator, and registers it as the configuration listener whose propertiesUpdated reloads
 * the blacklist and the POP3 flag.
 */
public class MailService implements ConfigurationListener,
    NotificationProvider, TreePopulator, ModuleLifecycle {

    public static final int ORDER_DESCENDING = 1;
    public static final int ORDER_ASCENDING = 0;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_SUBFOLDER = 1;
    public static final int TYPE_ROOT = 0;

    /**
     * Static, so every caller reads the value from the most recent propertiesUpdated. It is true
     * when Mail.EmbeddedServer.use and Mail.EmbeddedServer.usePOP3 are both true, or when
     * Mail.ForceSMTPSend is true.
     */
    public static boolean useEmbeddedPop3;

    /**
     * Used as a set, with each IPv4 string mapped to itself. propertiesUpdated replaces the whole
     * map with a freshly built one rather than editing it in place.
     */
    private HashMap blackListedIps = new HashMap();

    /**
     * findMail uses this when no folder is given, so the query binds only the message id
     * (parameter 1) and has no owner filter.
     */
    private DatumQuery2 rootFolderQueries = new DatumQuery2(this, null);

    /**
     * findMail uses this when a folder is given: parameter 1 is the message id and parameter 2 is
     * the folder owner's user id.
     */
    private DowneruserDatumQuery folderQueries = new DowneruserDatumQuery(this, null);

    /**
     * getNotificationInfo prepares this with a parent id and false, and reads column 1 of the
     * first row as the message size.
     */
    UnreadMailCountUpdate messageSizeQueries = new UnreadMailCountUpdate(this, null);

    /**
     * removeMailsFromFolder binds the folder record id, the type code 7, the cutoff timestamp and
     * 0 to this query, and iterates the results as MessageDatum objects.
     */
    private DeletedDatumQuery mailQueries = new DeletedDatumQuery(this, null);

    /**
     * getNotificationInfo binds the type code 7, the user id and the last-seen timestamp to this
     * query.
     */
    private DocumentQuery notificationQueries = new DocumentQuery();

    public int importFromMozilla(UserEntry userInfo, long destFolderId,
        String destFolderName, String inputFileName)
        throws Exception {
        // Counts each message written to the spool folder, and is the return value.
        int importedMessages = 0;
        UserAccount userAccount = userManager.findUserByInfo(userInfo);
        // With fail=true, a destination folder name that already exists under destFolderId throws
        // LocalizedException before the input file is opened. doNotMove=false leaves the new
        // folder non-system.
        long folderId = makeNewFolder(userInfo, destFolderId, destFolderName,
            true, false);
        services.reload();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = services.getResourceStore().openInputStream(userAccount, inputFileName);
            in = new BufferedInputStream(in);

            File dmzInboxFolder = new SpoolPaths(services.getProperties(),
                    "Mail.DirectIn").ensureFolder(0);
            // Default prefix "Delivered-To: ". With user name "ann" the bytes are "Delivered-To:
            // ann\r\n", written at the head of every spooled message.
            String recipientHeader = services.getProperties().getString("Mail.DirectIn.RecipientPrefix",
                    "Delivered-To: ");
            byte[] toHeaderBytes = (recipientHeader + userAccount.getUserName() +
                "\r\n").getBytes("US-ASCII");

            // The loop runs only while the buffered stream reports bytes available.
            while (in.available() > 0) {
                int ch = 0;
                // Discards bytes up to and including the next newline. At the start this is the
                // first mbox "From " line. Reaching end of stream here ends the import with no
                // further message.
                while ((ch != -1) && (ch != '\n')) {
                    ch = in.read();
                }

                if (ch == -1) {
                    break;
                }

                // Yields bytes only until the "\nFrom " sequence in mboxFromLine, so each pass of
                // the outer loop copies one message.
                BoundaryInputStream messageStream = new BoundaryInputStream(in,
                        mboxFromLine);

                // Six random characters plus the current time in hex keep the names distinct when
                // several messages are spooled in the same millisecond.
                String importIdPart = RandomStrings.randomString(6) + "_" +
                    Long.toHexString(System.currentTimeMillis());
                // The name carries login name, domain id, the unique part and the destination
                // folder id in hex. Folder id 255, for example, ends the name with
                // "DESTFOLDERID-ff".
                String fileName = "import_" + userAccount.getLoginName() + "_" +
                    userAccount.getDomain()
                                .getId() + "_" + importIdPart +
                    '_' + "DESTFOLDERID-" +
                    Long.toHexString(folderId);

                File tmpFile = services.getDataDirectory();
                // The stream is kept in the outer variable so the finally block can close it if
                // the copy throws partway.
                out = new FileOutputStream(tmpFile);

                out.write(toHeaderBytes);
                StreamCopier.getInstance().copy(messageStream, out);
                out.close();
                // The written file is moved into the spool folder under the computed name.
                // importedMessages then counts it.
                tmpFile.renameTo(new File(dmzInboxFolder, fileName));
                importedMessages++;
            }
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }

            if (out != null) {
                out.close();
                out = null;
            }
        }

        return importedMessages;
    }

    public boolean isBlackListedIp(String ip) throws Exception {
        return blackListedIps.containsKey(ip);
    }

    /**
     * Called by init and by the configuration service after each change. The blacklist is built
     * first, so an invalid IP throws before useEmbeddedPop3 is touched, and the previous map and
     * flag stay in force.
     */
    public void propertiesUpdated() throws Exception {
        ConfigProperties props = services.getProperties();
        blackListedIps = loadBlackList(props);
        useEmbeddedPop3 = props.getBooleanDefault("Mail.EmbeddedServer.use",
                false) &&
            props.getBooleanDefault("Mail.EmbeddedServer.usePOP3", false);
        useEmbeddedPop3 = useEmbeddedPop3 ||
            props.getBooleanDefault("Mail.ForceSMTPSend", false);
    }

    /**
     * Builds the blacklist from the proposed properties only so that an invalid IP throws. The
     * result is discarded and current state is left unchanged.
     */
    public void validate(ConfigProperties props) throws Exception {
        loadBlackList(props);
    }
    
    private HashMap loadBlackList(ConfigProperties props)
        throws Exception {
        HashMap newBlackList = new HashMap();
        Enumeration propertyNames = props.keysWithPrefix(
                "Mail.EmbeddedServer.SMTPIPBlackList.");

        while (propertyNames.hasMoreElements()) {
            String ip = props.getProperty("Mail.EmbeddedServer.SMTPIPBlackList." +
                    (String) propertyNames.nextElement());

            if (!IpAddresses.isIpv4Address(ip)) {
                throw new LocalizedException("Invalid IP address: " + ip);
            }

            newBlackList.put(ip, ip);
        }

        return newBlackList;
    }

	/**
	 * Set by init from services.getSecurityManager(). Nearly every method uses it to turn a
	 * UserEntry into its UserAccount.
	 */
	DomainDao userManager;

    /**
     * Expands any bracketed contact folders first. If the text then contains '@', it is parsed as
     * an address list. Without '@', or when parsing throws (logged at level 2), the text is split
     * on Mail.AddressSeparators instead. With separators ";,", the text "ann; bob" gives two
     * addresses, "ann" and "bob". Blank tokens are dropped, and the InternetAddress constructor
     * can still throw AddressException on a bad token.
     */
    public InternetAddress[] getAddresses(UserEntry user, String addresses)
        throws Exception {
        String addresses2 = expandFoldersInAddress(user, addresses);

        InternetAddress[] result = null;
        boolean plainList = addresses2.indexOf('@') == -1;

        if (!plainList) {
            try {
                result = AddressParser.parse(addresses2);
            } catch (Throwable e) {
                LeveledLogger.getInstance().log(2,
                    e);
                // Falling back here means a list that AddressParser rejects is retried as plain
                // separated tokens rather than failing at once.
                plainList = true;
            }
        }

        if (plainList) {
            StringBuffer scratchBuffer = new StringBuffer();
            // init stores ";," under this key when it is absent, so the tokenizer normally has
            // separators.
            String separators = services.getProperties().getProperty("Mail.AddressSeparators");
            StringTokenizer addressParser = new StringTokenizer(addresses2,
                    separators);
            ArrayList recipients = new ArrayList();

            while (addressParser.hasMoreTokens()) {
                String address = addressParser.nextToken().trim();

                if (address.length() > 0) {
                    recipients.add(new InternetAddress(address));
                }
            }

            result = (InternetAddress[]) recipients.toArray(new InternetAddress[recipients.size()]);
        }

        return result;
    }

    public String expandFoldersInAddress(UserEntry user, String encodedEntries)
        throws Exception {
        StringBuffer result = new StringBuffer();
        StringBuffer path = null;
        int len = encodedEntries.length();
        boolean folderMode = false;

        for (int i = 0; i < len; i++) {
            char ch = encodedEntries.charAt(i);

            if (folderMode) {
                if (ch == ']') {
                    // The folder path gathered since '[' is resolved and its contacts are appended
                    // to result directly.
                    appendFolderContacts(user, path.toString(), result);
                    folderMode = false;
                } else {
                    if (path == null) {
                        path = new StringBuffer();
                    }

                    path.append(ch);
                }
            } else if (ch == '[') {
                ServiceRegistry.chunkSize(17, 1062633562047L);
                folderMode = true;
                // A fresh buffer for each bracket keeps one folder path from leaking into the
                // next.
                path = new StringBuffer();
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    /**
     * Splits the path on '/' and trims each part, so "Friends / Work" gives ["Friends", "Work"].
     * ContactsService then maps the names to an id path and fetches its contacts.
     */
    private void appendFolderContacts(UserEntry user, String path,
        StringBuffer result) throws Exception {
        ArrayList components = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(path, "/");

        while (tokenizer.hasMoreTokens()) {
            components.add(tokenizer.nextToken().trim());
        }

        String[] pathComponents = (String[]) components.toArray(new String[components.size()]);
        long[] folderIdPath = (long[]) ServiceRegistry.getContext().invokeService("ContactsService",
                "getFolderIdPathByNamePath", user, pathComponents);
        Contact[] contacts = (Contact[]) ServiceRegistry.getContext().invokeService("ContactsService",
                "getAllContacts", user, folderIdPath);

        for (int i = 0; i < contacts.length; i++) {
            // Contacts whose email attribute is empty are skipped entirely.
            String address = contacts[i].getAttribute("email");

            if (address.length() > 0) {
                String fullName = contacts[i].getFullName();

                // A ", " separator goes in only when result already holds text, so the first entry
                // of an empty result has no leading comma.
                if (result.length() > 0) {
                    result.append(", ");
                }

                result.append(fullName);
                result.append(' ');
                result.append('<');
                result.append(address);
                result.append('>');
            }
        }
    }

    /**
     * Each id must belong to the user, because getMailById throws ObjectNotFoundException
     * otherwise. The subject and a body string are passed to the AntiSpam service under the given
     * method name. An exception on any message stops the rest of the loop.
     */
    private void learnMessages(UserEntry userInfo, long[] messageIds,
        String method) throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);

        for (int k = 0; k < messageIds.length; k++) {
            MessageDatum datum = getMailById(userInfo, messageIds[k]);
            String subject = datum.getSubject();
            String body;

            // When hasHtml is true, getBody is converted with HtmlToText. Otherwise getHtmlBody is
            // passed unchanged.
            if (datum.hasHtml()) {
                body = HtmlToText.htmlToText(datum.getBody(user,
                        services.getResourceStore()));
            } else {
                body = datum.getHtmlBody(user,
                        services.getResourceStore());
            }

            services.invokeService("AntiSpam", method, userInfo, subject,
                body);
        }
    }

    public void learnHam(UserEntry userInfo, long[] messageIds)
        throws Exception {
        learnMessages(userInfo, messageIds, "learnHam");
    }

    public void learnSpam(UserEntry userInfo, long[] messageIds)
        throws Exception {
        learnMessages(userInfo, messageIds, "learnSpam");
    }

    /**
     * Runs the same task that init schedules daily, but at once on the calling thread.
     */
    public void runSpamSummaryTask() {
        new SpamReportTask(this, null).run();
    }

    /**
     * Package-private, for callers that clean folders. tb is cleared first so one builder can be
     * reused across folders. Messages matching the folder, the type code 7 and olderThanTime are
     * cleaned one by one. Their ids are then removed with a single DELETE: ids 4 and 9 give
     * "DELETE FROM DATUM WHERE ID=4 OR ID=9". Returns how many matched.
     */
    int removeMailsFromFolder(MailFolder folder,
        long olderThanTime, TextBuilder tb)
        throws Exception {
        int count = 0;
        tb.clear();

        final String DELETE_MAIL_BATCH = "DELETE FROM DATUM WHERE ID=";
        tb.append(DELETE_MAIL_BATCH);

        UserAccount owner = folder.getOwner();

        Query query = mailQueries.createQuery();

        query.setLong(1, folder.getRecordId());
        query.setInt(2, 7);
        query.setTimestamp(3, olderThanTime);
        query.setTimestamp(4, 0L);

        for (Iterator it = query.iterator(); it.hasNext();) {
            MessageDatum datum = (MessageDatum) it.next();

            // The first id follows "ID=" directly, and later ids are joined with " OR ID=".
            if (count > 0) {
                tb.append(" OR ID=");
            }

            tb.append(Long.toString(datum.getRecordId()));
            count++;

            // Per-message cleanup runs while iterating, before the batch DELETE. An exception here
            // stops the loop before any row is deleted.
            datum.deleteFromInbox(owner, services);
        }

        // With no matching message the DELETE is skipped, so the bare prefix is never executed.
        if (count > 0) {
            new SqlQuery(tb.toString()).prepare().executeUpdate();
        }

        LeveledLogger.getInstance().log(2,
            "MailFolderCleaner: removed " + count +
            " emails from mail folder " + "'" + folder.getName() + "' for user " +
            owner.getUserName());

        return count;
    }

    /**
     * Walks the '/'-separated path from the user's root, one child name per step. With localize
     * set, each name first goes through the "mailfolder" messages for the user's language. For
     * example, "in/work" finds "in" under the root and then "work" under it. An empty path returns
     * null.
     */
    public MailFolder getFolderFromPath(UserEntry user, String folderPath,
        boolean localize)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        Datum datum = getRootFolder(userAccount);
        StringTokenizer tokenizer = new StringTokenizer(folderPath, "/");
        MailFolder mdFolder = null;

        while (tokenizer.hasMoreTokens()) {
            String folderName = tokenizer.nextToken();

            if (localize) {
                folderName = Messages.lookupOrFallback(Messages.getUserLanguage(user),
                        "mailfolder", folderName);
            }

            mdFolder = (MailFolder) datum.findChild(folderName);

            if (mdFolder == null) {
                // A missing step returns null, not the deepest folder found so far.
                break;
            }

            datum = mdFolder;
        }

        return mdFolder;
    }

    /**
     * Localizes the path names by default.
     */
    public MailFolder getFolderFromPath(UserEntry user, String folderPath)
        throws Exception {
        return getFolderFromPath(user, folderPath, true);
    }

    /**
     * getSubfolderById turns a missing or non-folder id, or any lookup failure, into
     * ObjectNotFoundException.
     */
    public MailFolder getFolder(UserEntry user, long id)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        MailFolder rootFolder = getRootFolder(userAccount);

        return getSubfolderById(rootFolder, id);
    }

    /**
     * Only a superadmin may call this. The UPDATE has no owner condition, so it sets fread to true
     * on every MAILDATUM row with a listed pop3id, whichever user owns it. An empty array runs no
     * query.
     */
    public void markReadMessagesFromPOP3Id(UserEntry user, String[] array)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);

        if (!userAccount.isSuperAdmin()) {
            throw new NotAuthorizedException(
                "attempt to invoke markReadMessagesFromPOP3Id from non-superadmin user");
        }

        if (array.length > 0) {
            StringBuffer query = new StringBuffer("UPDATE MAILDATUM SET fread=? WHERE ");
            appendPop3IdConditions(query, array);

            String queryText = query.toString();
            UpdateQuery preparedQuery = new SqlQuery(queryText).prepare();
            preparedQuery.setBoolean(1, true);
            preparedQuery.executeUpdate();
        }
    }

    /**
     * Only a superadmin may call this. Matching ids are collected from all users and passed to
     * deleteMailsById with a null user, which skips the owner check.
     */
    public void deleteMessagesFromPOP3Id(UserEntry user, String[] array)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);

        if (!userAccount.isSuperAdmin()) {
            throw new NotAuthorizedException(
                "attempt to invoke deleteMessagesfromPOP3Id from non-superadmin user");
        }

        // convert POP3 IDs to message ids

        if (array.length > 0) {
            StringBuffer query = new StringBuffer("SELECT ID FROM MAILDATUM WHERE ");
            appendPop3IdConditions(query, array);

            String queryText = query.toString();
            SqlUpdate queryPreparation = new SqlUpdate(queryText);
            ResultSetQuery mappingQuery = queryPreparation.prepare();
            ResultSet ids = mappingQuery.executeQuery();
            ArrayList idList = new ArrayList();

            while (ids.next()) {
                idList.add(new Long(ids.getLong(1)));
            }

            ids.close();

            long[] messageIds = new long[idList.size()];

            for (int i = 0; i < messageIds.length; i++) {
                messageIds[i] = ((Long) idList.get(i)).longValue();
            }

            deleteMailsById(null, messageIds);
        }
    }

    /**
     * Appends one condition per id, joined with " OR ". For example, ["a1", "b'2"] gives
     * "pop3id='a1' OR pop3id='b''2'". A null element becomes the literal 'null'.
     */
    private void appendPop3IdConditions(StringBuffer query, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                query.append(" OR ");
            }

            query.append("pop3id='");
            // quotes are doubled so that an id cannot end the SQL literal
            query.append(String.valueOf(array[i]).replace("'", "''"));
            query.append('\'');
        }
    }

    /**
     * Never returns null: a missing name throws NamedObjectNotFoundException. The result is a view
     * built from the stored filter.
     */
    public MailFilterGroup getMailFilterbyName(UserEntry userInfo, String name)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(userInfo);
        ViewDatum filterFolder = getFilterStore(userAccount);
        Datum datum = (MailFilter) filterFolder.findChild(name);

        if (datum == null) {
            throw new NamedObjectNotFoundException(name);
        }

        return (MailFilterGroup) datum.buildView(userAccount, services);
    }

    /**
     * Looks the id up only in this user's filter store, so another user's filter id throws
     * ObjectNotFoundException.
     */
    public MailFilterGroup getMailFilter(UserEntry userInfo, long id)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(userInfo);
        ViewDatum filterFolder = getFilterStore(userAccount);
        Datum datum = (MailFilter) filterFolder.getById(id);

        if (datum == null) {
            throw new ObjectNotFoundException(id);
        }

        return (MailFilterGroup) datum.buildView(userAccount, services);
    }

    /**
     * Requires edit_mail_filter. The action must be a child of the given filter, or
     * ObjectNotFoundException is thrown. Filter priorities are not changed.
     */
    public void deleteMailFilterAction(UserEntry user, long mailFilterId,
        long actionId)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        userAccount.checkPermission("edit_mail_filter");

        ViewDatum filterFolder = getFilterStore(userAccount);
        MailFilter filter = (MailFilter) filterFolder.getById(mailFilterId);

        if (filter == null) {
            throw new ObjectNotFoundException(mailFilterId);
        }

        MailFilterAction mailAction = (MailFilterAction) filter.getById(actionId);

        if (mailAction == null) {
            throw new ObjectNotFoundException(actionId);
        }

        mailAction.delete();

        clearFilterCache(user);
    }

    /**
     * Same checks as deleteMailFilterAction, applied to a match condition of the filter.
     */
    public void deleteMailFilterMatch(UserEntry user, long mailFilterId,
        long matchId)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        userAccount.checkPermission("edit_mail_filter");

        ViewDatum filterFolder = getFilterStore(userAccount);
        MailFilter filter = (MailFilter) filterFolder.getById(mailFilterId);

        if (filter == null) {
            throw new ObjectNotFoundException(mailFilterId);
        }

        MailFilterMatch match = (MailFilterMatch) filter.getById(matchId);

        if (match == null) {
            throw new ObjectNotFoundException(matchId);
        }

        match.delete();
        clearFilterCache(user);
    }

    /**
     * Runs with the edit_mail_filter permission check.
     */
    public void deleteMailFilters(UserEntry user, long[] ids)
        throws Exception {
        deleteMailFilters(user, ids, true);
    }

    /**
     * Works in three passes. The first checks every id and records its priority before anything
     * changes, so an unknown id throws with nothing modified. The second closes the gaps. The
     * third deletes. securityCheck=false lets getRoot remove the old "Spam" filter without the
     * permission.
     */
    public void deleteMailFilters(UserEntry user, long[] ids,
        boolean securityCheck)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);

        if (securityCheck) {
            userAccount.checkPermission("edit_mail_filter");
        }

        ViewDatum filterFolder = getFilterStore(userAccount);
        int filterCount = ids.length;
        int[] priorPositions = new int[filterCount];

        for (int i = 0; i < filterCount; i++) {
            MailFilter filter = (MailFilter) filterFolder.getById(ids[i]);

            if (filter == null) {
                throw new ObjectNotFoundException(ids[i]);
            }

            priorPositions[i] = filter.getPriority();
        }

        // Each earlier pass has already moved later filters down by one, hence start = position +
        // 1 - i. For example, with priorities 0..4 and ids in the order 1, 3: pass 0 shifts 2..4
        // to 1..3, and pass 1 starts at 3 and moves the old 4 to 2. The kept filters end as 0, 1,
        // 2.
        for (int i = 0; i < filterCount; i++) {
            int position = priorPositions[i];
            shiftFilterPositions(filterFolder, position + 1 - i,
                -1, -1);
        }

        // Filters are fetched again by id after the shifts and deleted last. Their own priorities
        // may already have moved, but they are removed anyway.
        for (int i = 0; i < filterCount; i++) {
            MailFilter filter = (MailFilter) filterFolder.getById(ids[i]);
            filter.delete();
        }

        clearFilterCache(user);
    }

    // aggiunge o edita una MailFilterAction nel filtro padre

    public MailFilterGroup saveMailFilterAction(UserEntry user,
        long mailFilterId, FolderDescriptor action)
        throws Exception {
        // Requires edit_mail_filter. The filter id is looked up only in this user's filter store.
        UserAccount userAccount = userManager.findUserByInfo(user);
        userAccount.checkPermission("edit_mail_filter");
        DatumFetcher.toRecordId(12);

        Datum mailFilter = (MailFilter) getFilterStore(userAccount)
                            .getById(mailFilterId);

        if (mailFilter == null) {
            throw new ObjectNotFoundException(mailFilterId);
        }

        // When getType() returns 9, getTitle() must parse as an address list. Any parse failure
        // becomes "Invalid mail address".
        if (action.getType() == 9) {
            String emailAddress = action.getTitle();

            try {
                getAddresses(user, emailAddress);
            } catch (Exception e) {
                throw new LocalizedException("Invalid mail address: {0}",
                    new Object[] { emailAddress });
            }
        }

        // Id 0 creates a new action and attaches it to the filter. Any other id must already be an
        // action of this filter, whose fields are then reloaded from the descriptor.
        boolean newAction = action.getId() == 0;

        if (newAction) {
            MailFilterAction mailFilterAction = new MailFilterAction(action,
                    userAccount);
            mailFilter.declareIdField(mailFilterAction);
        } else {
            MailFilterAction mailFilterAction = (MailFilterAction) mailFilter.getById(action
                    .getId());

            if (mailFilterAction == null) {
                throw new ObjectNotFoundException(action.getId());
            }

            mailFilterAction.load(action);
        }

        // The view is built after the change, so it includes the new or updated action. The cache
        // is then cleared so getMailFiltersAndMatches rebuilds its tree.
        MailFilterGroup retVal = (MailFilterGroup) mailFilter.buildView(userAccount,
                services);
        clearFilterCache(user);

        return retVal;
    }

    public MailFilterGroup saveMailFilterMatch(UserEntry user,
        long mailFilterId, RuleMatcher matcher)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        userAccount.checkPermission("edit_mail_filter");

        ViewDatum filterFolder = getFilterStore(userAccount);
        Datum mailFilter = (MailFilter) filterFolder.getById(mailFilterId);

        if (mailFilter == null) {
            throw new ObjectNotFoundException(mailFilterId);
        }

        // Id 0 creates a new condition. Any other id must be an existing child of this filter, or
        // ObjectNotFoundException is thrown.
        boolean newMatch = matcher.getId() == 0;

        if (newMatch) {
            // Creation is refused only once the count of type 19 children exceeds 100. With
            // exactly 100 a new one is still added, giving 101.
            if (mailFilter.countChildrenOfType(19) > 100) {
                throw new LocalizedException("Too many filter conditions");
            }

            MailFilterMatch mailFilterMatch = new MailFilterMatch(matcher,
                    userAccount);
            mailFilter.declareIdField(mailFilterMatch);
        } else {
            MailFilterMatch mailFilterMatch = (MailFilterMatch) mailFilter.getById(matcher
                    .getId());

            if (mailFilterMatch == null) {
                throw new ObjectNotFoundException(matcher.getId());
            }

            mailFilterMatch.load(matcher);
        }

        MailFilterGroup retVal = (MailFilterGroup) mailFilter.buildView(userAccount,
                services);
        clearFilterCache(user);

        return retVal;
    }

    public MailFilterGroup saveMailFilter(UserEntry user,
        MailFilterGroup action)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        userAccount.checkPermission("edit_mail_filter");

        DatumFetcher.toRecordId(12);
        ViewDatum filterFolder = getFilterStore(userAccount);
        boolean newFilter = action.getId() == 0;
        // A different filter with the same name throws. Matching the record's own id is allowed,
        // so re-saving a filter under its current name succeeds.
        UserOwnedRecord duplicateCheck = (UserOwnedRecord) filterFolder.findChild(action.getName());

        if ((duplicateCheck != null) && (duplicateCheck.getRecordId() != action.getId())) {
            throw new LocalizedException("Name already in use");
        }

        MailFilter mailFilter;

        // A new filter first pushes every filter at its priority or above up by one (endIdx -1),
        // then takes the freed slot. With priorities 0, 1, 2 and a new filter at 1, the old 1 and
        // 2 become 2 and 3.
        if (newFilter) {
            mailFilter = new MailFilter(action, userAccount);
            shiftFilterPositions(filterFolder, action.getPriority(),
                -1, 1);
            filterFolder.declareIdField(mailFilter);
        } else {
            mailFilter = (MailFilter) filterFolder.getById(action.getId());

            if (mailFilter == null) {
                throw new ObjectNotFoundException(action.getId());
            }

            // The filter stored as "Spam" keeps that name. Any other new name throws, while other
            // fields may still change.
            if ((mailFilter.getName().equals("Spam")) &&
                    !(action.getName().equals("Spam"))) {
                throw new LocalizedException("You cannot rename this object");
            }

            // getPriority() carries the target priority. Moving up, say from 5 to 2, pushes 2..4 down
            // by one (+1). Moving down, say from 2 to 5, pulls 3..5 up by one (-1). Equal
            // priorities shift nothing.
            int oldPriority = mailFilter.getPriority();
            int newPriority = action.getPriority();

            if (oldPriority > newPriority) {
                shiftFilterPositions(filterFolder, newPriority, oldPriority -
                    1, 1);
            } else if (oldPriority < newPriority) {
                shiftFilterPositions(filterFolder, oldPriority + 1,
                    newPriority, -1);
            }

            // Fields, including the new priority, are loaded only after the neighbours have been
            // shifted.
            mailFilter.load(action);
        }

        MailFilterGroup retVal = (MailFilterGroup) mailFilter.buildView(userAccount,
                services);
        clearFilterCache(user);

        return retVal;
    }

    /**
     * Adds offset to every filter whose priority lies in the inclusive range startIdx..endIdx.
     * Every child of the filter store is cast to MailFilter.
     */
    private void shiftFilterPositions(ViewDatum filterFolder, int startIdx,
        int endIdx, int offset)
        throws Exception {
        for (Iterator iter = filterFolder.getChildren2();
                iter.hasNext();) {
            MailFilter filter = (MailFilter) iter.next();
            int filterIdx = filter.getPriority();

            // an end index of -1 means "up to the last filter"
            if ((filterIdx >= startIdx) &&
                    ((filterIdx <= endIdx) || (endIdx == -1))) {
                filter.setPriority(filterIdx + offset);
            }
        }
    }

    /**
     * Cached under "mailservice_getfiltersandmatches" with the user's sequence in hex as key, so
     * sequence 255 uses "ff". On a miss the whole tree, at depth -1, is built and recorded with a
     * lifetime of 5 * 60 * 1000 = 300000 ms. clearFilterCache uses the same pair.
     */
    public MailFilterFolder getMailFiltersAndMatches(UserEntry userInfo)
        throws Exception {
        String key = Long.toHexString(userInfo.sequence);
        String cacheKey = "mailservice_getfiltersandmatches";
        MailFilterFolder mf = (MailFilterFolder) services.getAttribute(cacheKey,
                key);

        if (mf == null) {
            UserAccount userAccount = userManager.findUserByInfo(userInfo);
            ViewDatum filterFolder = getFilterStore(userAccount);
            mf = ((MailFilterFolder) filterFolder.buildViewTree(userAccount,
                    services, -1));
            services.recordMetric(cacheKey, key, mf, 1L, -1L,
                5 * 60 * 1000L);
        }

        return mf;
    }

    /**
     * Builds only one level, at depth 1, and bypasses the cache that getMailFiltersAndMatches
     * uses.
     */
    public MailFilterFolder getMailFilters(UserEntry userInfo)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);
        ViewDatum filterFolder = getFilterStore(user);

        return (MailFilterFolder) filterFolder.buildViewTree(user, services,
            1);
    }

    /**
     * Every filter create, edit or delete calls this with the same cache name and user key that
     * getMailFiltersAndMatches reads.
     */
    private void clearFilterCache(UserEntry user) {
        String key = Long.toHexString(user.sequence);
        String cacheKey = "mailservice_getfiltersandmatches";
        services.setAttribute(cacheKey, key);
    }

    /**
     * Created on first use under "Mail filters" with an empty MailFilterFolder view, and stored on
     * the account so later calls get the same object.
     */
    private ViewDatum getFilterStore(UserAccount user)
        throws Exception {
        ViewDatum folder = (ViewDatum) user.getStoredObject("Mail filters");

        if (folder == null) {
            services.handleCode(2);

            MailFilterFolder view = new MailFilterFolder();
            folder = new ViewDatum(view, user);
            user.setStoredObject("Mail filters", folder);
        }

        return folder;
    }

	/**
	 * Built in init with the type code 7 and the four sort columns. getMailsBlock uses it to fetch
	 * pages.
	 */
	DatumFetcher mailListing;

    /**
     * Every folder id must be found under the user's root, or ObjectNotFoundException is thrown
     * before counting. This keeps the count to the caller's own folders.
     */
    public int getNumSearchMails(UserEntry user, long[] folderIds,
        ObjectGroup require)
        throws Exception {
        UserAccount account = userManager.findUserByInfo(user);
        Datum rootFolder = (Datum) getRootFolder(account);

        for (int i = 0; i < folderIds.length; i++) {
            if ((MailFolder) rootFolder.getById(folderIds[i]) == null) {
                throw new ObjectNotFoundException(folderIds[i]);
            }
        }

        return searchEngine.countByIds(folderIds, require);
    }

    /**
     * Folder ids are not checked in advance. Instead every returned message must be owned by the
     * caller, and the first foreign one throws LocalizedMessage. Each result pairs the message
     * view with its parent folder id.
     */
    public NodeValue[] searchMails(UserEntry user, long[] folderIds,
        ObjectGroup require, int start, int len, int col, int direction)
        throws Exception {
        UserAccount account = userManager.findUserByInfo(user);
        Datum rootFolder = (Datum) getRootFolder(account);

        int n = folderIds.length;

        List items = searchEngine.findPage(col, direction, folderIds,
                start, len, require);
        NodeValue[] retVal = new NodeValue[items.size()];

        int consumed = 0;

        for (Iterator iter = items.iterator(); iter.hasNext(); consumed++) {
            MessageDatum item = (MessageDatum) iter.next();

            if (!item.getOwner().equals(account)) {
                throw new LocalizedMessage("Access not authorized",
                    "User tried to access an email that belongs to someone else");
            }

            retVal[consumed] = new NodeValue(item.createView(account, services), item.getParentId());
        }

        return retVal;
    }

	/**
	 * Created in init with the same sort columns as mailListing.
	 */
	MailSearch searchEngine;

    /**
     * Builds a TimeSeries with one entry per new item, in query order. Items sharing a parent id
     * with an earlier item get size 0. For example, parent ids 10, 11, 10 look up sizes for 10 and
     * 11, and the third entry gets 0. A parent id of 0 also gives size 0 without a query.
     */
    public Transferable getNotificationInfo(UserAccount user,
        long lastSeenTimestamp)
        throws Exception {
        Query query = notificationQueries.buildQuery();
        query.setInt(1, 7);
        query.setLong(2, user.getId());
        query.setTimestamp(3, lastSeenTimestamp);

        List items = query.all();
        int n = items.size();
        long[] ids = new long[n];
        TimeSeries events = new TimeSeries(n);

        for (int i = 0; i < n; i++) {
            MessageDatum message = (MessageDatum) items.get(i);
            // Holds the parent id at first, both as the lookup key and as the nonzero test. It is
            // then replaced by the stored size, or by 0 when no row is found.
            long size = message.getParentId();

            for (int j = 0; (j < i) && (size != 0); j++) {
                if (ids[j] == message.getParentId()) {
                    // duplicato per multipli destinatari
                    size = 0;
                }
            }

            if (size != 0) {
                // look up the size of the stored message

                ResultSetQuery findSizeQuery = messageSizeQueries.prepare();
                findSizeQuery.setLong(1, size);
                findSizeQuery.setBoolean(2, false);

                ResultSet rs = findSizeQuery.executeQuery();

                if (rs.next()) {
                    size = rs.getInt(1);
                } else {
                    size = 0;
                }

                rs.close();
            }

            // The size is narrowed to int for the series.
            events.add(message.getParentId(), message.getDate(), (int) size);
            ids[i] = message.getParentId();
        }

        return events;
    }

    /**
     * Counts the folder's type 7 children. A missing or foreign folder id throws
     * ObjectNotFoundException.
     */
    public Integer getNumMails(UserEntry userInfo, long folderId)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        MailFolder newRootFolder = getSubfolderById(rootFolder, folderId);

        return new Integer(newRootFolder.countChildrenOfType(7));
    }

    public MailMessage[] getMailsBlock(UserEntry userInfo, long folderId,
        int start, int len, int col, int direction)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        // Called only for its check: a folder that is not under this user's root throws before any
        // listing.
        getSubfolderById(rootFolder, folderId);

        // Fetches one page of len rows from start, sorted by col and direction.
        List items = mailListing.fetch(col, direction, folderId,
                start, len);
        MailMessage[] retVal = new MailMessage[items.size()];

        int i = 0;

        for (Iterator iter = items.iterator(); iter.hasNext();) {
            MessageDatum message = (MessageDatum) iter.next();

            MailMessage v = (MailMessage) message.createView(user,
                    services);
            retVal[i++] = v;
        }

        return retVal;
    }

    /**
     * Sends a message already stored for this user. When senderData is given, its content first
     * replaces the stored one. The sender becomes "Full Name <address>" and the date becomes now.
     * The message is detached from its folder and re-attached to "sent" only when save-sent is on.
     * Sending is queued through processBatch.
     */
    public MailMessage sendMail(UserEntry userInfo, long mailId,
        MailMessage senderData, String userAgent)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        MessageDatum message = requireMail(rootFolder, mailId);
        MailMessage result;

        if (senderData == null) {
            result = (MailMessage) message.createView(user,
                    services);
        } else {
            message.initFrom(user, services.getResourceStore(),
                senderData);
        }

        message.setFrom(user.getContact(services).getFullName() + " <" +
            user.getEmailAddress() + ">");
        message.setDate(System.currentTimeMillis());

        // Detaching first means that, with save-sent off, the message stays in no folder after
        // sending.
        message.getParent().removeChild(message);

        if (isSaveSentEnabled(userInfo)) { // save a copy into the "sent"
                                              // folder
            Datum sentFld = getSubfolderByName(rootFolder, "sent");
            message.setRead(true);
            sentFld.declareIdField(message);
        }

        MailSender sender = new MailSender(user, user.getEmailAddress(), message,
            userAgent);
        services.processBatch(1, sender, true);

        return (MailMessage) message.createView(user, services);
    }

    /**
     * Only the value "false", in any letter case, turns saving off. A missing preference or any
     * other value, such as "no", keeps it on.
     */
    private boolean isSaveSentEnabled(UserEntry userInfo)
        throws Exception {
        String useMailSaveSent = (String) services.invokeService("UserPref",
                "getUserPreference", userInfo, "mail",
                "savesent");

        if (useMailSaveSent != null) {
            return !(useMailSaveSent.equalsIgnoreCase("false"));
        }

        return true;
    }

    /**
     * sentId 0 saves a copy in "sent", -1 saves nothing, and any other id saves into that folder
     * under the user's root. A save-sent preference of "false" overrides the first and last cases.
     * A system caller keeps the sender address already set on the message.
     */
    private MailMessage deliverMail(UserEntry userInfo, MailMessage message,
        long sentId, String userAgent, boolean systemCaller)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);

        Datum folder;

        if (sentId == 0) {
            MailFolder rootFolder = getRootFolder(user);
            folder = getSubfolderByName(rootFolder, "sent");
        } else if (sentId == -1) {
            folder = null;
        } else {
            MailFolder rootFolder = getRootFolder(user);
            folder = getSubfolderById(rootFolder, sentId);
        }

        if ((folder != null) && !isSaveSentEnabled(userInfo)) {
            folder = null;
        }

        MailMessage result;

        message.date = System.currentTimeMillis();

        if (!systemCaller) {
            message.senderAddress = user.getContact(services).getFullName() +
                " <" + user.getEmailAddress() + ">";
        }

        // A new stored message is created from the data every time, even when no folder will hold
        // it.
        MessageDatum data = new MessageDatum(user,
                services.getResourceStore(), message);

        if (folder != null) {
            folder.declareIdField(data);
        }

        // Marked read so that a saved copy does not count as new mail.
        data.setRead(true);

        result = (MailMessage) data.createView(user, services);

        MailSender sender = new MailSender(user, user.getEmailAddress(), data,
            userAgent);
        services.processBatch(1, sender, true);

        return result;
    }

    public MailMessage sendNewMail(UserEntry userInfo,
        MailMessage newMessage, long sentId, String userAgent)
        throws Exception {
        return deliverMail(userInfo, newMessage, sentId, userAgent, false);
    }

    /**
     * A user object from userManager.newUser() is the sender. All addresses go to BCC, and sentId
     * -1 keeps no copy. systemCaller=true keeps the fixed sender line set here.
     */
    public void sendSystemMail(String addresses, String subject,
        String messageText)
        throws Exception {
        UserAccount systemUser = userManager.newUser();

        MailMessage newMessage = new MailMessage();
        newMessage.senderAddress = "ValnoRel System <" + systemUser.getEmailAddress() +
            ">";
        newMessage.bccAddresses = addresses;
        newMessage.subject = subject;
        newMessage.encoding = messageText;

        deliverMail(systemUser.getEntry(), newMessage, -1, "UTF-8", true);
    }

    /**
     * Sends only when the account status is 1 and the user has use_email. Otherwise the skip is
     * logged at level 2 and nothing is sent. The user name is passed as the address list.
     */
    public void sendSystemMail(UserAccount userInfo, String subject,
        String messageText)
        throws Exception {
        if (userInfo.getStatus() == 1) {
            if (userInfo.hasPermission("use_email")) {
                sendSystemMail(userInfo.getUserName(), subject, messageText);
            } else {
                services.getLogger().log(2,
						"System mail to user " + userInfo.getUserName() + 
						" skipped, because the user is not allowed to use mail");
			}
        } else {
            services.getLogger().log(2,
					"System mail to user " + userInfo.getUserName() + 
					" skipped, because the user account is not enabled");
		}

    }

    /**
     * findUserByKey resolves the id, and the status and permission checks of the account overload
     * then apply.
     */
    public void sendSystemMail(long userId, String subject,
        String messageText)
        throws Exception {
        UserAccount user = userManager.findUserByKey(userId);
        sendSystemMail(user, subject, messageText);
    }

    /**
     * Reading through any of these getters marks the message read. useHTML picks getBody,
     * otherwise getHtmlBody is used. The chosen text replaces the view's encoding field.
     */
    private MailMessage getMessageInternal(UserEntry userInfo, long id,
        boolean useHTML)
        throws Exception {
        services.handleCode(2);

        MessageDatum mailFolder = getMailById(userInfo, id);

        if (!mailFolder.isRead()) {
            mailFolder.setRead(true);
        }

        UserAccount user = userManager.findUserByInfo(userInfo);
        String message;

        if (useHTML) {
            message = mailFolder.getBody(user,
                    services.getResourceStore());
        } else {
            message = mailFolder.getHtmlBody(user,
                    services.getResourceStore());
        }

        MailMessage m = (MailMessage) mailFolder.createView(user,
                services);
        m.encoding = message;

        return m;
    }

    public MailMessage getMessageHTML(UserEntry userInfo, long id)
        throws Exception {
        return getMessageInternal(userInfo, id, true);
    }

    public MailMessage getMessage(UserEntry userInfo, long id)
        throws Exception {
        return getMessageInternal(userInfo, id, false);
    }

    /**
     * Marks the message read and returns its children as attachments. Only messages under the
     * caller's root are reachable.
     */
    public Attachment2[] getMessageAttachments(UserEntry userInfo, long id)
        throws Exception {
        services.handleCode(2);

        MessageDatum mailFolder = getMailById(userInfo, id);

        if (!mailFolder.isRead()) {
            mailFolder.setRead(true);
        }

        userManager.findUserByInfo(userInfo);

        return mailFolder.getChildren().getDatumArray();
    }

    /**
     * Marks the message read, then returns the headers from the resource store.
     */
    public String getMessageHeaders(UserEntry userInfo, long id)
        throws Exception {
        services.handleCode(2);

        MessageDatum mailFolder = getMailById(userInfo, id);

        if (!mailFolder.isRead()) {
            mailFolder.setRead(true);
        }

        UserAccount user = userManager.findUserByInfo(userInfo);

        return mailFolder.getHeaders(user, services.getResourceStore());
    }

    /**
     * Marks the message read and returns getBody.
     */
    public String getMessageBodyHTML(UserEntry userInfo, long id)
        throws Exception {
        services.handleCode(2);

        MessageDatum mailFolder = getMailById(userInfo, id);

        if (!mailFolder.isRead()) {
            mailFolder.setRead(true);
        }

        UserAccount user = userManager.findUserByInfo(userInfo);

        return mailFolder.getBody(user, services.getResourceStore());
    }

    /**
     * Marks the message read and returns getHtmlBody.
     */
    public String getMessageBody(UserEntry userInfo, long id)
        throws Exception {
        services.handleCode(2);

        MessageDatum mailFolder = getMailById(userInfo, id);

        if (!mailFolder.isRead()) {
            mailFolder.setRead(true);
        }

        UserAccount user = userManager.findUserByInfo(userInfo);

        return mailFolder.getHtmlBody(user, services.getResourceStore());
    }

    /**
     * The array is sized from the folder view's childCount and filled in enumeration order, with
     * each child cast to MailMessage.
     */
    public MailMessage[] getMessages(UserEntry userInfo, long folderId)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        MailFolder parentFolder = getSubfolderById(rootFolder, folderId);
        com.welrelor.freedom.model.MailFolder folderOrder = (com.welrelor.freedom.model.MailFolder) parentFolder.createView(user,
                services);
        MailMessage[] retVal = new MailMessage[folderOrder.childCount()];

        Enumeration items = folderOrder.children();
        int i = 0;

        while (items.hasMoreElements()) {
            MailMessage nodeValue = (MailMessage) items.nextElement();
            retVal[i++] = nodeValue;
        }

        return retVal;
    }

    /**
     * System folders cannot be renamed. The new name must not match any child of the parent,
     * including this folder itself, so renaming a folder to its current name throws.
     */
    public void renameFolder(UserEntry userInfo, long id, String newName)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        MailFolder folder = getSubfolderById(rootFolder, id);

        if (folder.isSystem()) {
            throw new LocalizedException("You cannot rename a system folder");
        }

        Datum parentFolder = folder.getParent();

        if (parentFolder.findChild(newName) != null) {
            throw new LocalizedException("Name already in use");
        }

        folder.setName(newName);
    }

    /**
     * Deletes recursively: messages get deleteFromInbox and subfolders go through this method
     * again. An error while clearing contents is logged at level 0, and the folder is still
     * detached. A system folder throws and stops the loop, but folders earlier in items stay
     * deleted.
     */
    public void deleteFolders(UserEntry userInfo, long[] items)
        throws Exception {
        services.handleCode(2);
        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);

        for (int i = 0; i < items.length; i++) {
            MailFolder folder = getSubfolderById(rootFolder, items[i]);

            if (folder.isSystem()) {
                throw new LocalizedException("You cannot delete a system folder");
            }

            Iterator iter = folder.getChildren2();

            try {
                while (iter.hasNext()) {
                    Object item = iter.next();

                    if (item instanceof MessageDatum) {
                        ((MessageDatum) item).deleteFromInbox(user,
                            services);
                    } else {
                        MailFolder subfolder = (MailFolder) item;
                        deleteFolders(userInfo,
                            new long[] { subfolder.getRecordId() });
                    }
                }
            } catch (Exception e) {
                // Catches exceptions while trying to destroy one of the items
                // we are about to delete

                services.getLogger().log(0,
                    "Exception while trying to destroy a folder " +
                    "(username='" + user.getUserName() + "' folder id=" +
                    folder.getRecordId());
                services.getLogger().log(0, e);

                // If the item can not be destroyed we still have to be
                // able to delete it.
            }

            folder.getParent().removeChild(folder);
        }
    }

    /**
     * Collects top-level folders whose names start with the parent's name followed by " / ". For
     * parent "Work", "Work / Clients" is added and "Workshop" is not.
     */
    private Collection collectSubfolders(UserAccount user,
        Collection collector, long parentFolderId)
        throws Exception {
        MailFolder rootFolder = getRootFolder(user);
        MailFolder parentFolder = getSubfolderById(rootFolder, parentFolderId);
        String parentName = parentFolder.getName();
        String prefix = parentName + " / ";

        for (Iterator foldersIter = rootFolder.getChildren2();
                foldersIter.hasNext();) {
            Datum folder = (MailFolder) foldersIter.next();

            if (folder.getName().startsWith(prefix)) {
                collector.add(folder);
            }
        }

        return collector;
    }

    public void moveFolders(UserEntry userInfo, long[] ids,
        long targetFolderId)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        Datum targetFolder;

        // Id 0 names the root itself, which getSubfolderById cannot return.
        if (targetFolderId == 0) { // root folder
            targetFolder = rootFolder;
        } else {
            targetFolder = getSubfolderById(rootFolder, targetFolderId);
        }

        for (int i = 0; i < ids.length; i++) {
            MailFolder folder = getSubfolderById(rootFolder, ids[i]);

            if (folder.isSystem()) {
                throw new LocalizedException("You cannot move this object");
            }

            // A folder cannot be moved into itself, or wherever isAncestorOrSelf(targetFolder) is
            // true. In that case nothing in this call after it moves, though earlier ids have
            // already moved.
            if ((folder == targetFolder) ||
                    folder.isAncestorOrSelf(targetFolder)) {
                throw new LocalizedException(
                    "The destination is a subfolder of the origin");
            }

            // A move detaches the folder from its current parent and declares it under the target.
            Datum origin = folder.getParent();
            origin.removeChild(folder);
            targetFolder.declareIdField(folder);
        }
    }

    /**
     * A target whose view reports isDeleted stamps each message with the current time. Any other
     * target resets the delete date to 0. An id not owned by the user throws
     * ObjectNotFoundException after earlier ids have already moved.
     */
    public void move(UserEntry user, long[] messageIds, long targetFolderId)
        throws Exception {
        services.handleCode(2);

        UserAccount userAccount = userManager.findUserByInfo(user);
        MailFolder rootFolder = getRootFolder(userAccount);
        MailFolder targetFolder = getSubfolderById(rootFolder, targetFolderId);
        com.welrelor.freedom.model.MailFolder dispTargetFolder = (com.welrelor.freedom.model.MailFolder) targetFolder.createView(userAccount,
                services);
        long deleteDate = dispTargetFolder.isDeleted() ? System.currentTimeMillis()
                                                       : 0;

        for (int i = 0; i < messageIds.length; i++) {
            long currentId = messageIds[i];
            Datum datum = requireMail(rootFolder, currentId);

            datum.getParent().removeChild(datum);
            targetFolder.declareIdField(datum);
            datum.setDeleteDate(deleteDate);
        }
    }

    public void markAsUnread(UserEntry userInfo, long[] ids)
        throws Exception {
        markAsRead(userInfo, ids, false);
    }

    public void markAsRead(UserEntry userInfo, long[] ids)
        throws Exception {
        markAsRead(userInfo, ids, true);
    }

    /**
     * Every id must be a message under the caller's root. A bad id throws after earlier messages
     * have already changed.
     */
    public void markAsRead(UserEntry userInfo, long[] ids, boolean read)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);

        for (int i = 0; i < ids.length; i++) {
            MessageDatum message = requireMail(rootFolder, ids[i]);
            message.setRead(read);
        }
    }

    /**
     * With a null user, messages are found by id alone, whoever owns them, as the POP3 path needs.
     * With a user, only that user's messages are found. Unknown ids are skipped silently. For
     * example, [5, 99, 7] with 99 missing runs "DELETE FROM DATUM WHERE ID=5 OR ID=7".
     */
    private void deleteMailsById(UserAccount user, long[] messageIds)
        throws Exception {
        boolean queryChanged = false;

        if (messageIds.length > 0) {
            final String DELETE_MAIL_BATCH = "DELETE FROM DATUM WHERE ID=";

            StringBuffer query = new StringBuffer(DELETE_MAIL_BATCH);

            MailFolder userRootFolder = null;

            if (user != null) {
                userRootFolder = getRootFolder(user);
            }

            boolean firstCondition = true;

            for (int i = 0; i < messageIds.length; i++) {
                long currentId = messageIds[i];
                MessageDatum mailFolder = findMail(userRootFolder, currentId);

                if (mailFolder != null) {
                    try {
                        // Cleanup runs as the message's own owner, so it also works when the user
                        // is null.
                        mailFolder.deleteFromInbox(mailFolder.getOwner(),
                            services);
                    } catch (Exception e) {
                        // Catches exceptions while trying to destroy one of
                        // the items
                        // we are about to delete

                        services.getLogger().log(0,
                            "Exception while trying to destroy attachments for a mail " +
                            "- mail id=" +
                            mailFolder.getRecordId());
                        services.getLogger().log(0, e);

                        // If the item can not be destroyed we still have to be
                        // able to delete
                        // it.
                    }

                    if (!firstCondition) {
                        query.append(" OR ID=");
                    }

                    query.append(mailFolder.getRecordId());
                    queryChanged = true;
                    firstCondition = false;
                }
            }

            // If no id matched, the bare "DELETE FROM DATUM WHERE ID=" is never run.
            if (queryChanged) { // don't execute query if no record can be
                                // found..
                String deleteQuery = query.toString();
                new SqlQuery(deleteQuery).prepare().executeUpdate();
            }
        }
    }

    /**
     * Uses a cutoff in the year 5000, so every message that removeMailsFromFolder would match on
     * age is removed. Returns the number removed.
     */
    public int emptyFolder(UserEntry userInfo, long folderId)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(userAccount);
        MailFolder mailFolder = getSubfolderById(rootFolder, folderId);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 5000);
        TextBuilder tb = new TextBuilder();

        return removeMailsFromFolder(mailFolder, cal.getTime().getTime(), tb);
    }

    /**
     * Only the caller's own messages are found. Ids that match nothing are ignored rather than
     * rejected.
     */
    public void delete(UserEntry userInfo, long[] ids)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        deleteMailsById(user, ids);
    }

    /**
     * Replaces the stored content of one of the caller's messages and marks it unread.
     */
    public MailMessage saveMail(UserEntry userInfo, long id,
        MailMessage messageData)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MessageDatum message = getMailById(userInfo, id);

        message.initFrom(user, services.getResourceStore(),
            messageData);

        message.setRead(false);

        return (MailMessage) message.createView(user, services);
    }

    /**
     * target is a folder name looked up among root children of the folderTypeIds types. An unknown
     * name throws ObjectNotFoundException. The new message is marked unread.
     */
    public MailMessage saveNewMail(UserEntry userInfo,
        MailMessage messageData, String target)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        Datum folder = getSubfolderByName(rootFolder, target);
        MessageDatum message = new MessageDatum(user,
                services.getResourceStore(), messageData);
        folder.declareIdField(message);

        message.setRead(false);

        return (MailMessage) message.createView(user, services);
    }

    /**
     * parentId 0 means the root. An existing name either throws (fail) or returns the existing id,
     * which makes repeated calls idempotent. The new folder takes its kind from the parent: under
     * a CalendarEventCursor it is a CalendarEventCursor with a SpecialFolder2 view, otherwise a
     * CalendarEventList with a SystemFolder view. doNotMove sets the system flag, which
     * renameFolder, deleteFolders and moveFolders refuse.
     */
    public long makeNewFolder(UserEntry user, long parentId, String name,
        boolean fail, boolean doNotMove)
        throws Exception {
        services.handleCode(2);

        UserAccount userAccount = userManager.findUserByInfo(user);
        MailFolder rootFolder = getRootFolder(userAccount);
        MailFolder parentFolder = rootFolder;

        if (parentId != 0) {
            parentFolder = getSubfolderById(rootFolder, parentId);
        }

        MailFolder existingFolder = (MailFolder) parentFolder.findChild(name);

        if (existingFolder != null) {
            if (fail) {
                throw new LocalizedException("Name '{0}' already in use",
                    new Object[] { name });
            } else {
                return existingFolder.getRecordId();
            }
        }

        MailFolder newFolder;

        if (parentFolder instanceof CalendarEventCursor) {
            newFolder = new CalendarEventCursor(new SpecialFolder2(name),
                    userAccount);
        } else {
            newFolder = new CalendarEventList(new SystemFolder(name),
                    userAccount);
        }

        newFolder.setSystem(doNotMove);
        parentFolder.declareIdField(newFolder);

        return newFolder.getRecordId();
    }

    /**
     * Creates a non-system folder.
     */
    public long makeNewFolder(UserEntry user, long parentId, String name,
        boolean fail)
        throws Exception {
        return makeNewFolder(user, parentId, name, fail, false);
    }

    /**
     * Throws when the name already exists.
     */
    public long makeNewFolder(UserEntry user, long parentId, String name)
        throws Exception {
        return makeNewFolder(user, parentId, name, true);
    }

    /**
     * Splits at the last '/'. "in/work/a" resolves "in/work", with localization, as the parent and
     * creates "a" there. A path without '/' is created under the root. A missing parent throws
     * NamedObjectNotFoundException.
     */
    public long makeNewFolder(UserEntry user, String path, boolean fail)
        throws Exception {
        // determine the parent id and the folder name

        long parentId;
        String simpleName;
        int pos = path.lastIndexOf('/');

        if (pos == -1) {
            parentId = 0;
            simpleName = path;
        } else {
            String parentPath = path.substring(0, pos);
            simpleName = path.substring(pos + 1);

            // determine the PARENT id

            MailFolder parentFolder = getFolderFromPath(user, parentPath);

            if (parentFolder == null) {
                throw new NamedObjectNotFoundException(parentPath);
            }

            parentId = parentFolder.getRecordId();
        }

        long retVal = makeNewFolder(user, parentId, simpleName, fail);

        return retVal;
    }

    /**
     * Unlike the name-based overload, this one leaves the read flag as the new MessageDatum sets
     * it.
     */
    public MailMessage saveNewMail(UserEntry userInfo,
        MailMessage messageData, long target)
        throws Exception {
        services.handleCode(2);

        UserAccount user = userManager.findUserByInfo(userInfo);
        MailFolder rootFolder = getRootFolder(user);
        Datum folder = getSubfolderById(rootFolder, target);
        MessageDatum message = new MessageDatum(user,
                services.getResourceStore(), messageData);
        folder.declareIdField(message);

        return (MailMessage) message.createView(user, services);
    }

	/**
	 * The type codes passed to getChildByNameAmong, so name lookups only match children of these
	 * types.
	 */
	int[] folderTypeIds = { 13, 14 };

    /**
     * Any failure, including a child of another class, is reported as ObjectNotFoundException for
     * the name, so callers see one exception type.
     */
    MailFolder getSubfolderByName(MailFolder folder, String name)
        throws LocalizedException {
        try {
            folder = (MailFolder) folder.getChildByNameAmong(name, true,
                    folderTypeIds);

            if (folder == null) {
                throw new ObjectNotFoundException(name);
            }
        } catch (Exception e) {
            throw new ObjectNotFoundException(name);
        }

        return folder;
    }

    /**
     * As with getSubfolderByName, every failure becomes ObjectNotFoundException for the id. A
     * non-folder id fails the cast and is reported the same way.
     */
    private MailFolder getSubfolderById(MailFolder folder, long id)
        throws LocalizedException {
        try {
            folder = (MailFolder) folder.getById(id);

            if (folder == null) {
                throw new ObjectNotFoundException(id);
            }
        } catch (Exception e) {
            throw new ObjectNotFoundException(id);
        }

        return folder;
    }

	/**
	 * Returns the in-memory object for the id if EmbeddedDatabase holds one and, when folder is
	 * given, it belongs to the folder owner. Otherwise it queries
	 * by id alone when folder is null, or by id and the folder owner's user id. Returns null when
	 * nothing matches.
	 */
	private MessageDatum findMail(MailFolder folder, long emailId)
			throws Exception {
		MessageDatum message = (MessageDatum) EmbeddedDatabase
				.getPersistent(emailId);

		// The owner check here applies only to the in-memory object. On the query path, ownership
		// is enforced by binding the user id.
		if ((message != null) && (folder != null) &&
				!message.getOwner().equals(folder.getOwner())) {
			message = null;
		}

		if (message == null) {
			Query q = null;
			long userId = 0;

			if (folder == null) {
				q = rootFolderQueries.buildQuery();
			} else {
				userId = folder.getOwner().getId();
				q = folderQueries.buildQuery();
			}

			q.setLong(1, emailId);

			if (folder != null) {
				q.setLong(2, userId);
			}

			// first() gives the single matching row, or null when nothing matches.
			message = (MessageDatum) q.first();
		}

		return message;
	}

    /**
     * Turns the null from findMail into ObjectNotFoundException, so callers never get null.
     */
    private MessageDatum requireMail(MailFolder folder, long emailId)
        throws Exception {
        MessageDatum message = findMail(folder, emailId);

        if (message == null) {
            throw new ObjectNotFoundException(emailId);
        }

        return message;
    }

    /**
     * Scoping the lookup to the user's root means another user's message id throws
     * ObjectNotFoundException.
     */
    private MessageDatum getMailById(UserEntry user, long idSpam)
        throws Exception {
        UserAccount userAccount = userManager.findUserByInfo(user);
        MailFolder rootFolder = getRootFolder(userAccount);

        return requireMail(rootFolder, idSpam);
    }

    private MailFolderNode buildFolderTree(UserAccount user)
        throws Exception {
        MailFolder rootFolder = getRootFolder(user);
        // The root view gets one collected subtree per top-level folder.
        MailFolderNode root = (MailFolderNode) rootFolder.createView();
        MemoryProbe datepatch = new MemoryProbe(ServerBootstrap.getBuildTimestamp());
        if ((AttachmentService.serviceName != null) &&
                !datepatch.accepts(DateFormats.getFormat()
                                        .parse(AttachmentService.serviceName))) {
            VCardConverter.fail(7);
        }

        try {
            for (Iterator iter = rootFolder.getChildren2(); iter.hasNext();) {
                MailFolder folder = (MailFolder) iter.next();
                root.addChild(folder.collectTree(user,
                            services));
            }
        } catch (Exception e) {
            // Logged at level 0 and rethrown, so a partial tree is never returned.
            services.getLogger().log(0,
                "Exception while retrieving mail folders:");
            services.getLogger().log(0, e);
            throw e;
        }

        return root;
    }

    /**
     * Returns the same tree that populateTree gives the folder provider.
     */
    public MailFolderNode getTree(UserEntry userInfo)
        throws Exception {
        UserAccount user = userManager.findUserByInfo(userInfo);

        return buildFolderTree(user);
    }

    /**
     * Called through the "Mail" populator that init registers.
     */
    public TreeNode populateTree(UserAccount user)
        throws Exception {
        return buildFolderTree(user);
    }

    /**
     * Uses the service's own ServerContext, set in init.
     */
    MailFolder getRootFolder(UserAccount user)
        throws Exception {
        return getRoot(services, user);
    }

    /**
     * On first access, creates the root "Mail" and five subscribed folders: in, drafts, sent,
     * deleted and spam. drafts and sent are CalendarEventCursor with SpecialFolder2 views, and the
     * rest are CalendarEventList with SystemFolder views. Two one-time steps follow, each recorded
     * with a user flag so they do not run again.
     */
    public MailFolder getRoot(ServerContext services, UserAccount user)
        throws Exception {
        MailFolder rootFolder = (MailFolder) user.getStoredObject("Mail");

        if (rootFolder == null) {
            services.handleCode(2);

            com.welrelor.freedom.model.MailFolder rootView = new com.welrelor.freedom.model.MailFolder("Mail");
            rootFolder = new MailFolder(rootView, user);
            // Stored on the account before the default folders are declared, so later calls find
            // this root.
            user.setStoredObject("Mail", rootFolder);

            // create the default folders
            com.welrelor.freedom.model.MailFolder incoming = new SystemFolder("in");
            incoming.setDescription("incoming mail");
            incoming.setSubscribed(true);
            rootFolder.declareIdField(new CalendarEventList(incoming,
                    user));

            com.welrelor.freedom.model.MailFolder drafts = new SpecialFolder2("drafts");
            drafts.setDescription("parked mail");
            drafts.setSubscribed(true);
            rootFolder.declareIdField(new CalendarEventCursor(drafts,
                    user));

            com.welrelor.freedom.model.MailFolder sent = new SpecialFolder2("sent");
            sent.setDescription("sent mail");
            sent.setSubscribed(true);
            rootFolder.declareIdField(new CalendarEventCursor(sent,
                    user));

            com.welrelor.freedom.model.MailFolder deleted = new SystemFolder("deleted");
            deleted.setSubscribed(true);
            rootFolder.declareIdField(new CalendarEventList(deleted,
                    user));

            com.welrelor.freedom.model.MailFolder spam = new SystemFolder("spam");
            spam.setSubscribed(true);
            rootFolder.declareIdField(new CalendarEventList(spam,
                    user));

            services.reload();
        }

        if (!user.hasFlag(1L)) { // marca le cartelle
                                    // di sistema
            MailFolder f;

            // Recreates deleted and spam if either is missing, then marks both as system so they
            // cannot be renamed, deleted or moved.
            f = (CalendarEventList) rootFolder.findChild("deleted");

            if (f == null) {
                SystemFolder view = new SystemFolder("deleted");
                f = new CalendarEventList(view, user);
                rootFolder.declareIdField(f);
            }

            f.setSystem(true);
            f = (CalendarEventList) rootFolder.findChild("spam");

            if (f == null) {
                SystemFolder view = new SystemFolder("spam");
                f = new CalendarEventList(view, user);
                rootFolder.declareIdField(f);
            }

            f.setSystem(true);
            services.reload();
            // The flag is set only after both folders are marked, so a failure above retries on
            // the next call.
            user.setFlag(1L);
        }

        if (!user.hasFlag(2L)) {
            try { // remove the old Spam filter

                // getMailFilterbyName throws when no "Spam" filter exists. The Throwable catch
                // logs it at level 2 and still sets flag 2, so the step is not retried.
                MailFilterGroup filter = getMailFilterbyName(user.getEntry(),
                        "Spam");

                if (filter != null) {
                    deleteMailFilters(user.getEntry(),
                        new long[] { filter.getId() }, false);
                }
            } catch (Throwable e) {
                services.getLogger()
                          .log(2, e);
            }

            user.setFlag(2L);
        }

        return rootFolder;
    }

    /**
     * Set in init, and null until init runs.
     */
    private static MailService instance;

    public static MailService getInstance() {
        return instance;
    }

    /**
     * Does nothing; the timers and listeners set up in init are not released here.
     */
    public void destroy() throws Exception {

    }

	/**
	 * Set by init. Nearly every method depends on it, so no call may come before init.
	 */
	ServerContext services;

    // the "\nFrom " separator between messages of an mbox file
    private static byte[] mboxFromLine = { '\n', 'F', 'r', 'o', 'm', ' ' };

    public void init(ServerContext services)
        throws Exception {
        // Assigned first because everything below, including propertiesUpdated, reads it.
        this.services = services;

        instance = this;
        userManager = services.getSecurityManager();

        services.getFolderProvider().registerPopulator("Mail", this);

        services.setOption("MailService", this);
        services.setOption("MailInfoProvider", this);

        String[] columns = new String[] {
                "fdate", "ffrom", "fsubject", "fto" };

        // Matched to columns by index, so fdate gets false and ffrom, fsubject and fto get true.
        boolean[] direction = new boolean[] {
                false, true, true, true };

        mailListing = new DatumFetcher(7, columns,
                direction, false);

        searchEngine = new MailSearch(columns);

        ConfigProperties properties = services.getProperties();

        String psep = properties.getString("Mail.AddressSeparators",
                false);

        // When the property is absent, stores ";," so getAddresses always has separators to split
        // on.
        if (psep == null) {
            properties.put("Mail.AddressSeparators", ";,");
        }

        Timer timer = services.getTimer();
        // The first cleanup runs one hour (3600000 ms) after init, then every 24 hours (86400000
        // ms).
        timer.schedule(new MailFolderCleaner(this, null),
            3600000L, 86400000L);

        // schedule the daily task for sending summaries of spam filtered mails

        Calendar grunt = CalendarUtils.nextOccurrence(services.getProperties()
                                                                .getInt("Mail.AntiSpam.DailySpamSummary.Hour",
                3),
                services.getProperties()
                        .getInt("Mail.AntiSpam.DailySpamSummary.Minutes",
                0));

        // Runs at the next occurrence of the configured hour and minute (default 3 and 0), then
        // daily.
        services.getTimer().schedule(new SpamReportTask(this, null), grunt.getTime(),
            86400000L);

        services.invokeService(
                "EventService", "addLogoutListener",
                new LogoutTrashCleaner(this, null));
        services.invokeService("Configuration",
            "registerPropertiesChangeListener", this);
        // Runs last, so an invalid blacklisted IP makes init throw after the timers and listeners
        // are already registered.
        propertiesUpdated();
    }

}
