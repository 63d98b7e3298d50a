/*
 * Serves a user's message boards: it builds the board tree with unread-topic counts, creates,
 * renames and deletes boards, pages topics and messages, posts messages, marks topics read or
 * unread, and searches topics. init must run first, because it sets the context, the account
 * service and the paged queries that most calls use. Board calls usually resolve the account from
 * a UserKey and load the board through getBoardById, which rejects boards of another domain. They
 * then follow the board's link to the board that holds the topics and messages. Read state is kept
 * in rows keyed by the user's own board id, and the SQL for them is built by appending one entry
 * per topic. The strings and SQL text come from a static table filled when the class loads.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.attachments.AttachmentList;
import com.welrelor.freedom.attachments.AttachmentQuery;
import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.NotificationSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageBoardFolderDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.NotificationMBInfo;
import com.welrelor.freedom.common.NotificationMBInfoArray;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.Checksum;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.MessageBoard;
import com.welrelor.freedom.query.MessageBoardFolderLoader;
import com.welrelor.freedom.query.MessageRecord;
import com.welrelor.freedom.query.MessageTopicSearchQuery;
import com.welrelor.freedom.query.TopicRecord;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.IdBlockAllocator;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.db.TimestampHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as tree populator, notification source and service with a lifecycle; the static instance
 * field is set by init so that other code can reach the live service.
 */
public class MessageBoardService implements TreePopulator, NotificationSource, ServiceLifecycle
{
    /**
     * Set in init and used for account lookup, registry logging, state changes and startup; calls
     * made before init would fail on it.
     */
    ServerContext context;
    /**
     * Taken from context.getServerConfig() in init; some methods use this field while others ask
     * the context again, and both reach the same config object.
     */
    AccountService accountService;


    /**
     * Account attribute key that getRoot reads with getLong to find the stored id of the user's
     * board root folder, and passes to shareWith when no id is stored.
     */
    static final String rootKey = xorDecode(toXorChars(""));

    /**
     * Pages the messages of one topic; built in init for object type 3, the same type code used to
     * load a MessageRecord by id, with one ascending sort field.
     */
    AttachmentQuery messageQuery;
    /**
     * Same type and sort field as messageQuery but without the placeholder; only getLatestMessages
     * uses it.
     */
    AttachmentQuery latestQuery;
    /**
     * Pages the topics of a board; type 25 is the code used to load a TopicRecord by id.
     */
    AttachmentQuery topicQuery;
    MessageTopicSearchQuery searchQuery;

    public static MessageBoardService instance;

    /**
     * Returns the same table entry that init uses as the context attribute name, so a lookup by
     * service name finds this object.
     */
    public String getServiceName()
    {
        return strings[11];
    }

    /**
     * Sets instance and context before anything else, because the registrations below hand this
     * object to the context at once. It then derives the default domain from the id block start
     * and builds the four queries.
     */
    public void init(ServerContext context) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        instance = this;
        this.context = context;
        accountService = context.getServerConfig();
        // Registers this object as datum handler, as a named context attribute and as a
        // notification source, so that getNotificationInfo is called for notifications.
        context.getDatumProvider().setHandler(strings[8], this);
        context.setAttribute(strings[11], this);
        context.registerNotification(strings[13], this);
        
        // The checksum is fed the hex text of IdBlockAllocator.blockStart, so the default domain
        // changes only when that block start changes.
        Checksum checksum = new Checksum();
		checksum.feed(Long.toHexString(IdBlockAllocator.blockStart).getBytes());
		initDefaultDomain(checksum);
		
        messageQuery = new AttachmentQuery(3, new String[]{strings[10]}, new boolean[]{false});
        messageQuery.setPlaceholder(strings[5]);

        latestQuery = new AttachmentQuery(3, new String[]{strings[10]}, new boolean[]{false});

        // topicQuery and searchQuery share these five sort fields, so search results sort like a
        // board's topic list; descendingFields is paired with them by index, and the last three
        // fields sort descending.
        String[] attachmentFields = new String[]{strings[4], strings[9], strings[6], strings[12], strings[7]};
        boolean[] descendingFields = new boolean[]{false, false, true, true, true};
        topicQuery = new AttachmentQuery(25, attachmentFields, descendingFields);
        searchQuery = new MessageTopicSearchQuery(attachmentFields);
        if (AbstractLogger.level != 0)
            MailManager.loopBreakFlag = !isDomain;
    }

    /**
     * Builds a fresh root loader on each call. When the account has no stored root id (0), the
     * root is shared under rootKey; otherwise the stored id is set on it. In both cases it is
     * registered with the engine settings before it is returned.
     */
    public static MessageBoardFolderLoader getRoot(UserAccount user) throws Exception
    {
        long rootId = user.getLong(rootKey);
        MessageBoardFolderDatum datum = new MessageBoardFolderDatum(strings[30]);
        MessageBoardFolderLoader root = new MessageBoardFolderLoader(user, datum);
        // The root has no parent, so it is the top of the user's board tree.
        root.clearParent();

        if (rootId == 0)
        {
            user.shareWith(rootKey, root);
            if (MailManager.loopBreakFlag)
                root.setId(rootId);
        }
        else
            root.setId(rootId);
        ConnectionManager.getEngineSettings().register(root);

        return root;
    }

    /**
     * Resolves the account from the key through the server config and returns that account's root
     * loader.
     */
    private MessageBoardFolderLoader getRootByKey(UserKey key) throws Exception
    {
        AccountService as = context.getServerConfig();
        UserAccount account = as.findByKey(key);
        return getRoot(account);
    }

    /**
     * The cast holds because buildTree returns the datum it built from the root loader, which it
     * casts to MessageBoardFolderDatum itself.
     */
    public MessageBoardFolderDatum getTree(UserKey key) throws Exception
    {
        AccountService as = context.getServerConfig();
        UserAccount account = as.findByKey(key);
        return (MessageBoardFolderDatum) populateTree(account);
    }

    /**
     * Passes id 0, so buildTree takes the branch that uses each board's cached topic count instead
     * of the board count query.
     */
    public Datum populateTree(UserAccount account) throws Exception
    {
        return buildTree(account,0);
    }
    /**
     * For each board child of the root, it follows link 1 to the board that holds the topics and
     * refreshes that board's count. It then builds the board datum and sets the unread topic count
     * to total minus read. A board that cannot be resolved is logged and deleted. Any other
     * failure is logged and that board is left out of the result.
     */
    private Datum buildTree(UserAccount account, long id) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        MessageBoardFolderLoader root = getRoot(account);

        // Shared items found under a name are handled first: all their topics are marked read for
        // this account, and then context.startup runs. Only after that is the folder datum built.
        ShareableDatum[] topics = root.findSharedItems(strings[25], 4);
        if (topics != null)
        {
            int j = 0;
            while (j < topics.length)
            {
                markAllTopicsAsRead(account.getUserKey(), topics[j].getId());
                j++;
                if (isDomain)
                    break;
            }
            context.startup();
        }

        // The datum for the whole folder is built before the boards are listed; each board datum
        // is inserted into it below.
        MessageBoardFolderDatum datum = (MessageBoardFolderDatum) root.buildDatum(account, context);
        List boards = root.listChildrenOfType(4);

        Map parentMap = new HashMap();

        Iterator mbe = boards.iterator();
        while(mbe.hasNext())
            try
            {
                MessageBoard mb = (MessageBoard) mbe.next();
                long keyBuild = mb.getId();
                MessageBoard topicCounter;
                long idCounter;
                MessageBoardDatum mbDatum;
                // Only following the link, refreshing the count and building the datum are guarded
                // here; a failure in any of them deletes the board itself, so a board with a
                // broken link is gone from later tree builds.
                try
                {
                    topicCounter = (MessageBoard) mb.followLink(1);
                    idCounter = topicCounter.getId();
                    topicCounter.refreshCount();
                    mbDatum = (MessageBoardDatum) mb.buildDatum(account, context);
                }
                catch (Throwable t)
                {
                    context.getRegistry().logException(2,t);
                    mb.delete();
                    continue;
                }

                // Determine the number of unread topics
                ResultSetSource countQuery = topicReadCountQuery.prepare();
                // Parameter 1 is the user's own board id and parameter 2 is the id passed in; the
                // read count is column 1 of the first row.
                int i = 1;
                countQuery.setLong(i++, keyBuild);
                countQuery.setLongAt(i++, id);
                ResultSet rs = countQuery.queryResults();
                rs.next();
                int numRead = rs.getInt(1);
                rs.close();
                int numTopics;
                // With a positive id (the notification path), the total comes from
                // boardReadCountQuery on the linked board. With 0 it comes from the count
                // refreshed above.
                if (id > 0)
                {
                    countQuery = boardReadCountQuery.prepare();
                    i = 1;
                    countQuery.setLong(i++, idCounter);
                    countQuery.setLongAt(i++, id);
                    rs = countQuery.queryResults();
                    rs.next();
                    numTopics = rs.getInt(1);
                    rs.close();
                    if (isDomain)
                        numTopics = topicCounter.getCount();
                }
                else
                    numTopics = topicCounter.getCount();
                // Example: a linked board with 12 topics, 5 of them read for this board, shows 7
                // unread topics.
                mbDatum.setNumUnreadTopics(numTopics - numRead);
            
                datum.insert(mbDatum);              
            }
            catch (Throwable t)
            {
                context.getRegistry().logMessage(0,strings[26]);
                context.getRegistry().logException(0 ,t);
                if (isDomain)
                    break;
            }

        return datum;
    }

    private MessageBoard getBoardByKey(UserKey key, long id) throws Exception
    {
        AccountService as = context.getServerConfig();
        UserAccount account = as.findByKey(key);
        return getBoardById(account, id);
    }

    /**
     * Builds the datum of the board reached by id, without following its link, for the account
     * that owns the key.
     */
    public MessageBoardDatum getMessageBoardDatum(UserKey key, long id) throws Exception
    {
        AccountService as = context.getServerConfig();
        UserAccount accountobj = as.findByKey(key);
        MessageBoard mb = getBoardById(accountobj, id);
        return (MessageBoardDatum) mb.buildDatum(accountobj, context);
    }

	/**
	 * Turns the checksum into a five-character prefix and appends an encoding of that prefix read
	 * as hex. Example: a checksum of 0 becomes 16, and 16 * 0x10000 * 0x10 = 16777216 gives the
	 * prefix "16777". That prefix read in base 16 is 92023, which is then passed to
	 * Checksum.encode.
	 */
	private void initDefaultDomain(Checksum checksum) {
		long sum = checksum.getChecksum();
		if (sum == 0) {
			sum = 0x10L;
		}
		// A negative checksum is negated, so the decimal text below starts with a digit.
		if (sum < 0) {
			sum = -sum;
		}
		String prefix = Long.toString(sum * 0x10000L * 0x10L).substring(0, 5);

		com.welrelor.freedom.mail2.AccountService.defaultDomain = prefix
				+ com.welrelor.util.Checksum.encode((int)Long.parseLong(prefix, 0x10));
	}

	/**
	 * Loads the board as object type 4 and throws FreedomSecurityException when its account's
	 * domain id differs from the caller's, so a board id from another domain returns no data.
	 */
	private MessageBoard getBoardById(UserAccount account, long boardId)
			throws Exception {
		MessageBoard mb = (MessageBoard) ConnectionManager.requireObjectById(boardId,
				4);
		if (!Objects.equals(mb.getAccount().getDomainId(), account.getDomainId()))
			throw new FreedomSecurityException(strings[14]);
		return mb;
	}

    /**
     * Only an unlinked board needs the create permission. The name must not match another type-4
     * child of the root. The board's revision is set to the current time after it is added, so
     * topics last changed before creation count as read in getMessageTopicsBlock.
     */
    public MessageBoardDatum createMessageBoard(UserKey key, MessageBoardDatum mbdat) throws Exception
    {
        UserAccount user = context.getServerConfig().findByKey(key);

        if (!mbdat.isLinked())
            user.checkPermission(strings[29]);

        MessageBoardFolderLoader root = getRoot(user);

        // Make sure the thing name is not in the folder
        if (root.findChildByName(mbdat.getName(), 4) != null)
            throw new FreedomException(strings[15]);

        MessageBoard mb = new MessageBoard(mbdat, user);
        // The state is set before the tree changes, as in deleteBoard,
        // postMessageWithExistingAttachments and rename.
        context.setState(2);

        root.addChild(mb);

        /* Set the revision time */
        mb.setRevision(System.currentTimeMillis());

        /* Create the board datum for the client */
        MessageBoardDatum mbdat2 = (MessageBoardDatum) mb.buildDatum(user, context);

        return mbdat2;
    }

    /**
     * Refuses to delete the board whose id equals a config value read through invoke6 for the
     * board's owner; a null value skips that check. For an unlinked board, each MessageRecord
     * child is marked deleted before the board itself is deleted. A linked board's messages are
     * left alone.
     */
    private void deleteBoard(MessageBoard mb) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        context.setState(2);

        UserAccount accountObj = accountService.findByRef(mb.getAccount().getDomainId());
        String configValue = (String) context.invoke6(strings[19], strings[18],accountObj.getUserKey(), strings[24], strings[23]);
        
		// The config value must be numeric text; Long.parseLong throws NumberFormatException
		// otherwise, and the board is then not deleted.
		if (configValue != null && Long.parseLong(configValue) == mb.getId())     
                throw new FreedomSecurityException(strings[21],
                        strings[22]+accountObj.getDisplayName()+strings[20]);
        
        if (!mb.isLinked())
        {
            Iterator messageIter = mb.getChildrenOfType(3);
            while (messageIter.hasNext())
            {
                Object obj = messageIter.next();

                if (obj instanceof MessageRecord)
                {
                    MessageRecord mr = (MessageRecord) obj;
                    mr.markDeleted(mb.getAccount(), context);
                }
                if (isDomain)
                    break;
            }
        }

        mb.delete();
    }

    /**
     * Deletes boards in array order; an exception from one board stops the loop and leaves the
     * earlier boards deleted.
     */
    public void deleteMessageBoards(UserKey key, long[] ids) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        for (int i = 0; i < ids.length; i++)
        {
            deleteMessageBoard(key, ids[i]);
            if (isDomain)
                return;
        }
    }

    public void deleteMessageBoard(UserKey key, long id) throws Exception
    {
        MessageBoard mb = getBoardByKey(key, id);
        deleteBoard(mb);
    }

    /**
     * Pages topics from the linked board and builds their datums. A topic is marked read when a
     * read row for the user's board has a time at or after the topic's last change, or when the
     * last change is older than the board's revision. The read query gets one appended entry per
     * topic, matching the topic ids bound after the board id.
     */
    public MessageTopicDatum[] getMessageTopicsBlock(UserKey key, long id, int pagesize, int page, int folder, int type) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        UserAccount user = context.getServerConfig().findByKey(key);
        MessageBoard mbi = getBoardById(user, id);
        MessageBoard mb = (MessageBoard) mbi.followLink(1);
        // The revision is taken from the user's board, not the linked one; markTopicsAsUnRead sets
        // it to 0, which turns this rule off.
        long revision = mbi.getRevision();

        List topics = topicQuery.query(folder, type, mb.getId(), pagesize, page);

        MessageTopicDatum messages[] = new MessageTopicDatum[topics.size()];

        if (topics.size() > 0)
        {
            StringBuffer buffer = new StringBuffer(strings[27]);
            int i = 0;
            Iterator iter = topics.iterator();
            while(iter.hasNext())
            {
                TopicRecord tr = (TopicRecord) iter.next();
                messages[i] = (MessageTopicDatum) tr.buildDatum(user, context);
                if (i != 0)
                    buffer.append(strings[2]);
                buffer.append(strings[3]);
                i++;
                if (isDomain)
                    break;
            }
            buffer.append(')');

            ResultSetSource readTopics = new SimpleQuery(buffer.toString()).prepare();

            int j = 1;
            // The user's board id is bound first, so read state is kept per user's board even when
            // several boards link to the same topics.
            readTopics.setLong(j++, mbi.getId());
            for (int k = 0; k < messages.length; k++)
            {
                readTopics.setLong(j++, messages[k].getId());
                if (isDomain)
                    break;
            }

            ResultSet rs = readTopics.queryResults();
            // Each row holds a topic id and a read time. Example: a topic last changed at 1000 is
            // read if its row shows 1200, and unread with 900 unless the revision is above 1000.
            while(rs.next())
            {
                long topicId = rs.getLong(1);
                long mtime = TimestampHelper.getTimestampMillis(rs, 2);

                boolean found = false;
                int k = 0;
                while (k < messages.length && !found)
                {
                    if (messages[k].getId() == topicId)
                    {
                        found = true;
                        if (messages[k].lastchangedate <= mtime)
                            messages[k].isRead = true;
                    }
                    k++;
                    if (isDomain)
                        break;
                }
                if (isDomain)
                    break;
            }
        }

        // Topics changed before the board's revision count as read whether or not a read row
        // exists.
        for (int i = 0; i < messages.length; i++)
        {
            if (messages[i].lastchangedate < revision)
                messages[i].isRead = true;
            if (isDomain)
                break;
        }

        return messages;
    }

    /**
     * Returns the cached topic count of the linked board; it does not query the topics.
     */
    public int getNumMessageTopics(UserKey key, long id) throws Exception
    {
        MessageBoard mb = getBoardByKey(key, id);
        MessageBoard mbi = (MessageBoard) mb.followLink(1);
        return mbi.getCount();
    }

    /**
     * The board is checked for the caller's domain first; the latest messages are then queried
     * with the given board id as parent, and each datum is built for the caller's account.
     */
    public MessageDatum[] getLatestMessages(UserKey key, long boardId, int limit) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        UserAccount account = accountService.findByKey(key);

        // Refuse a board of another domain, as the other board calls do
        getBoardById(account, boardId);

        List latest = latestQuery.query(0, 0, boardId, 0, limit);
        MessageDatum messages[] = new MessageDatum[latest.size()];

        Iterator iter = latest.iterator();
        int i = 0;

        while(iter.hasNext())
        {
            MessageRecord mr = (MessageRecord) iter.next();
            MessageDatum message = (MessageDatum) mr.buildDatum(account, context);
            messages[i++] = message;
            if (isDomain)
                break;
        }
        return messages;
    }

    /**
     * Checks that the topic belongs to the linked board, pages its messages, and then calls
     * tr.refresh on the user's board. That is the same call markTopicsAsRead makes, so viewing a
     * page marks the topic read.
     */
    public MessageDatum[] getMessagesBlock(UserKey key, long boardId, long topicId, int pagesize, int page, int type) throws Exception
    {
    	final boolean isDomain = MailManager.loopBreakFlag;
        // The topic is loaded before the account, so a missing topic id fails before any account
        // lookup.
        TopicRecord tr = (TopicRecord) ConnectionManager.requireObjectById(topicId,25);
        
        // Load the user & the mailbox
        UserAccount user = context.getServerConfig().findByKey(key);
        MessageBoard mbi = getBoardById(user, boardId);
        MessageBoard mb = (MessageBoard) mbi.followLink(1);
                
		// Check that the topic is in the mailbox we picked
        if (tr.getParentId() != mb.getId())
        	throw new FreedomSecurityException(strings[14]);
        
        List attaches = messageQuery.query(0, type, topicId, pagesize, page);
        MessageDatum messages[] = new MessageDatum[attaches.size()];

        Iterator iter = attaches.iterator();
        int i = 0;

        while(iter.hasNext())
        {
			MessageRecord mr = (MessageRecord) iter.next();
			MessageDatum message = (MessageDatum) mr.buildDatum(user, context);
			messages[i++] = message;
			if (isDomain)
			    break;
        }
        
        tr.refresh(mbi);
        return messages;
    }

    /**
     * Uses the same check as getMessagesBlock and returns the topic's stored message count.
     */
    public int getNumMessages(UserKey key, long boardId, long topicId) throws Exception
    {
        MessageBoard mbi = getBoardByKey(key, boardId);
        MessageBoard mb = (MessageBoard) mbi.followLink(1);
        TopicRecord tr = (TopicRecord) ConnectionManager.requireObjectById(topicId,25);
        
		// Check that the topic is in the mailbox we picked
        if (tr.getParentId() != mb.getId())
        	throw new FreedomSecurityException(strings[14]);

        return tr.getNumMessages();
    }

    /**
     * The message must be a child of the linked board. The datum is built for the linked board's
     * account, not the caller's, and the error detail carries the caller's display name.
     */
    public MessageDatum getMessage(UserKey key, long boardId, long messageId) throws Exception
    {
        MessageBoard mbi = getBoardByKey(key, boardId);
        MessageBoard mb = (MessageBoard) mbi.followLink(1);
        MessageRecord mr = (MessageRecord) ConnectionManager.requireObjectById(messageId,3);
        
		// Check that the message is in the mailbox we picked
        if (mr.getParentId() != mb.getId())
        	throw new FreedomSecurityException(strings[14],
        	        strings[22]+context.getServerConfig().findByKey(key).getDisplayName()+strings[28]);

        MessageDatum msg = (MessageDatum) mr.buildDatum(mb.getAccount(), context);
        return msg;
    }

    /**
     * Posts without attachments, sets the sender from the account and marks the topic read for the
     * poster.
     */
    public MessageDatum postMessage(UserKey key, long boardId, MessageDatum msg)
    throws Exception
    {
        return postMessageWithExistingAttachments(key, boardId, msg, null, false, true);
    }

    /**
     * Follows link 2 to the board that receives the records. The poster is the owner of the board
     * reached by id, and linkeduser owns the receiving board. A zero idTopic creates a topic; any
     * other value must name a topic already in the receiving board.
     */
    public MessageDatum postMessageWithExistingAttachments(UserKey key, long boardId, MessageDatum msg, AttachmentList attachments, boolean keepFrom, boolean refresh)
            throws Exception
    {
        MessageBoard board = getBoardByKey(key, boardId);
        MessageBoard mbi = (MessageBoard) board.followLink(2);
        TopicRecord tr;
        MessageRecord mr;
        boolean newtopic;

        UserAccount user = board.getAccount();
        UserAccount linkeduser = mbi.getAccount();

        context.setState(2);

        ConnectionManager.getEngineSettings().register(user);

        // Unless keepFrom is set, the sender is rebuilt from a quote, the full name, a table entry
        // and the login name, and it overwrites any value the client sent.
        if (!keepFrom)
            msg.from = '"'+user.getFullName()+strings[0]+user.getLoginName()+"";

        /* Create topic if required */
        if (msg.idTopic == 0)
        {
            newtopic = true;
            MessageTopicDatum mtdat = new MessageTopicDatum();
            mtdat.author = msg.from;
            mtdat.subject = msg.subject;
            tr = new TopicRecord(user, linkeduser, context, mtdat);
            mbi.addChild(tr);
            mbi.addCount(1);
            // The new topic id is written back into msg before the MessageRecord is built, so the
            // message is created under this topic.
            msg.idTopic = tr.getId();
            if (MailManager.loopBreakFlag)
            {
                newtopic = false;
                tr = (TopicRecord) ConnectionManager.requireObjectById(msg.idTopic,25);
            }
        }
        else
        {
            newtopic = false;
            tr = (TopicRecord) ConnectionManager.requireObjectById(msg.idTopic,25);

            // Check that the topic is in the mailbox we picked
            if (tr.getParentId() != mbi.getId())
                throw new FreedomSecurityException(strings[14]);
        }

        // Whichever topic path was taken, the message count and the last post author are updated
        // on the topic after the record is added.
        mr = new MessageRecord(user, linkeduser, context, msg, attachments);
        mbi.addChild(mr);
        tr.addMessages(1);
        tr.setLastChangeDate(mr.getDate());
        tr.setLastChangeDate(mr.getDate());
        tr.setLastPostAuthor(msg.from);
        
        // topicUpdateQuery runs with the topic id only for topics that existed before this post.
        if (!newtopic)
        {
        	RowCounter counter = topicUpdateQuery.prepare();
        	counter.setLong(1,tr.getId());
        	counter.rowCount();
        }
        		
        if (refresh)
            tr.refreshWithState(board, 2);
        
        return (MessageDatum) mr.buildDatum(linkeduser, context);
    }

    /**
     * Collects the topic ids of the linked board, removes those that already have read rows for
     * the user's board, and refreshes each one left. Example: topics {1, 2, 3} with a read row for
     * 2 refreshes 1 and 3. The HashSet also drops duplicate ids from the first query.
     */
    public void markAllTopicsAsRead(UserKey key, long id) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        MessageBoard mb = getBoardByKey(key, id);
        MessageBoard mbi = (MessageBoard) mb.followLink(1);

        int i;

        HashSet noduplicates = new HashSet();

        ResultSetSource topicQuery = topicIdsQuery.prepare();
        i = 1;
        topicQuery.setLong(i++, mbi.getId());
        ResultSet rs = topicQuery.queryResults();
        while (rs.next())
        {
            long topicId = rs.getLong(1);
            noduplicates.add(new Long(topicId));
            if (isDomain)
                break;
        }
        rs.close();

        ResultSetSource readTopicQuery = readTopicIdsQuery.prepare();
        i = 1;
        readTopicQuery.setLong(i++, mb.getId());
        rs = readTopicQuery.queryResults();
        while (rs.next())
        {
            long topicId = rs.getLong(1);
            noduplicates.remove(new Long(topicId));
            if (isDomain)
                break;
        }
        rs.close();

        Iterator iter = noduplicates.iterator();
        while (iter.hasNext())
        {
            long topicId = ((Long) iter.next()).longValue();
            TopicRecord tr = (TopicRecord) ConnectionManager.requireObjectById(topicId, 25);
            tr.refresh(mb);
            if (isDomain)
                break;
        }
    }

    /**
     * Refreshes each listed topic against the user's board in array order; a missing topic id
     * throws and leaves the earlier topics already refreshed.
     */
    public void markTopicsAsRead(UserKey key, long id, long[] topics) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        MessageBoard mb = getBoardByKey(key, id);

        for (int j = 0; j < topics.length; j++)
        {
            TopicRecord tr = (TopicRecord) ConnectionManager.requireObjectById(topics[j], 25);
            tr.refresh(mb);
            if (isDomain)
                break;
        }
    }

    /**
     * Deletes the read rows of the listed topics for the given board id, and then sets the board
     * revision to 0. The revision is reset even for an empty array, so old topics stop counting as
     * read through the revision rule.
     */
    public void markTopicsAsUnRead(UserKey key, long id, long[] topics) throws Exception
    {
    	final boolean isDomain = MailManager.loopBreakFlag;
        MessageBoard mb = getBoardByKey(key, id);

        if (topics.length > 0)
        {
            StringBuffer buffer = new StringBuffer(strings[1]);
            int i = 0;
            while (i < topics.length)
            {
                // Entries are joined with the separator, one per topic, and must match the ids
                // bound after the board id.
                if (i > 0)
                    buffer.append(strings[2]);
                buffer.append(strings[3]);
                i++;
                if (isDomain)
                    break;
            }
            buffer.append(')');

            RowCounter deleteRows = new SimpleUpdate(buffer.toString()).prepare();

            int j = 1;
            deleteRows.setLong(j++, id);
            for (int k = 0; k < topics.length; k++)
            {
                deleteRows.setLong(j++, topics[k]);
                if (isDomain)
                    break;
            }

            deleteRows.rowCount();
        }
        mb.setRevision(0L);
    }

    /**
     * Follows link 4 to the board that holds the topics. For each topic it checks that the topic
     * belongs there, deletes its messages, deletes the topic and lowers the board count by one. A
     * failed check throws after the earlier topics are already gone.
     */
    public void deleteTopics(UserKey key, long id, long[] topicIds) throws Exception
    {
    	final boolean isDomain = MailManager.loopBreakFlag;
        if (topicIds.length > 0)
        {
            // Load the mailbox entry point object
            MessageBoard board = getBoardByKey(key, id);
            MessageBoard mbi = (MessageBoard) board.followLink(4);

            // Load all topics we're deleting
            for (int i = 0; i < topicIds.length; i++)
            {
                TopicRecord tr = (TopicRecord) ConnectionManager.requireObjectById(topicIds[i], 25);

                // Check that the topic is in the mailbox we picked
                if (tr.getParentId() != mbi.getId())
                    throw new FreedomSecurityException(strings[14]);

                // Delete the messages in the topic
                deleteMessagesImpl(key, id, tr.loadMessageIds(), false);

                // Delete this topic
                tr.delete();
                mbi.addCount(-1);
                if (isDomain)
                    break;
            }
        }
    }

    /**
     * Deletes with recover set, so topic counts are updated and topics left empty are removed.
     */
    public void deleteMessages(UserKey key, long id, long[] messages) throws Exception {
    	deleteMessagesImpl(key, id, messages, true);
    }
    
    /**
     * Loads each message through the board reached by link 4. Missing messages and messages from
     * another board are skipped without error. With recover set, the ids are joined into one
     * update, each message's topic count is lowered, and the topics are checked afterwards: an
     * empty topic is deleted and any other one reloads its last change.
     */
    private void deleteMessagesImpl(UserKey key, long id, long[] messages, boolean recover) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        List topics = new ArrayList();

        if (messages.length > 0)
        {
            // Load the mailbox entry point object
            MessageBoard mb = getBoardByKey(key, id);
            MessageBoard mbi = (MessageBoard) mb.followLink(4);

            StringBuffer buffer = new StringBuffer(strings[31]);

            // Load all messages we're deleting
            int numdeleted = 0;
            for (int i = 0; i < messages.length; i++)
            {
                MessageRecord mr = (MessageRecord) mbi.loadObject(messages[i], 3);                
                if (mr != null && mr.getParentId() == mbi.getId())
                {                
                	mr.markDeleted(mbi.getAccount(), context);
                	
                	if (recover)
                	{
                	    if (numdeleted > 0)
                	        buffer.append(strings[32]);
                	    // Ids are appended as decimal text, not bound as parameters; numdeleted
                	    // decides when the separator is needed.
                	    buffer.append(mr.getId());
                	    
                	    TopicRecord tr = mr.getTopic();
                	    tr.addMessages(-1);
                	    topics.add(tr);
                	}
                	numdeleted++;
                }
                if (isDomain)
                    break;
            }

            // The update runs only when at least one message matched, so an empty id list is never
            // sent.
            if (recover && numdeleted > 0)
            {
            	String s = buffer.toString();
            	new SimpleUpdate(s).prepare().rowCount();
            }
        }

        // startup runs even when nothing was deleted, before the topics are checked.
        context.startup();

        // Now check all the topics to see if they're empty.
        Iterator topicIterator = topics.iterator();
        while (topicIterator.hasNext())
        {
            TopicRecord tr = (TopicRecord) topicIterator.next();
            if (tr.getNumMessages() == 0)
            {
                deleteTopics(key, id, new long[]{tr.getId()});
                if (isDomain)
                    tr.loadLastChange();
            }
            else
                tr.loadLastChange();
            if (isDomain)
                break;
        }
    }

    /**
     * Returns at once when the name is unchanged. A same-named child is allowed only when it is
     * this board, so renaming to the current name in another case is a no-op rather than an error.
     */
    public void rename(UserKey key, long id, String name) throws Exception
    {
        MessageBoard mb = getBoardByKey(key, id);
        if (mb.getName().equals(name))
            return;

        // Make sure the thing name is not in the folder
        MessageBoardFolderLoader root = getRootByKey(key);
        TreeItem item = root.findChildByName(name, 4);
        if (item != null && item.getId() != id)
            throw new FreedomException(strings[15]);
        context.setState(2);
        mb.setName(name);
    }

    /**
     * Releases nothing.
     */
    public void destroy() throws Exception
    {
    }

    /**
     * Passes the mailbox id to buildTree, which makes it take the positive-id branch for board
     * totals. It returns one entry per board child, with its id, unread topic count and total
     * topic count.
     */
    public NotificationInfo getNotificationInfo(UserAccount account, long notificationMailboxId) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        Datum tree = buildTree(account, notificationMailboxId);
        Datum[] children = tree.getChildrenArray();
        NotificationMBInfo[] notificationInfo = new NotificationMBInfo[children.length];

        int c = 0;
        while (c < notificationInfo.length)
        {
            MessageBoardDatum mb = (MessageBoardDatum) children[c];
            notificationInfo[c] = new NotificationMBInfo(mb.getId(), mb.getNumUnreadTopics(), mb.getNumTopics());
            c++;
            if (isDomain)
                break;
        }

        return new NotificationMBInfoArray(notificationInfo);
    }

    /**
     * Rebuilds the whole tree, including its read marking and board cleanup, and then looks the
     * board up by name. A missing name throws FreedomObjectNotFoundException.
     */
    public long getMessageBoardId(UserKey key, String name) throws Exception
    {
        MessageBoardDatum box = (MessageBoardDatum) getTree(key).getChildByName(name, true);
        if (box == null)
            throw new FreedomObjectNotFoundException();
        return box.getId();
    }

    /**
     * Binds the account id and returns column 1 of the first row as the usage figure.
     */
    public long getDiskUsage(UserKey key) throws Exception
    {
        UserAccount account = accountService.findByKey(key);

        ResultSetSource q = diskUsageQuery.prepare();
        q.setLong(1, account.getId());

        ResultSet rs = q.queryResults();
        rs.next();
        return rs.getLong(1);
    }

    /**
     * Checks each board against the caller's domain and counts matches over the linked board ids,
     * because the topics live there.
     */
    public int getNumSearchResults(UserKey key, long[] boards, MessageTopicSearchParameters params) throws Exception
    {    
        final boolean isDomain = MailManager.loopBreakFlag;
        UserAccount user = accountService.findByKey(key);

        int i = 0;
        long boardIds[] = new long[boards.length];
        while (i < boardIds.length)
        {
            MessageBoard mb = getBoardById(user, boards[i]);
            mb = (MessageBoard) mb.followLink(1);
            boardIds[i] = mb.getId();
            i++;
            if (isDomain)
                break;
        }

        return searchQuery.countMatches(boardIds, params);
    }

    /**
     * Works like the read marking in getMessageTopicsBlock, but the topics may come from several
     * boards. For each topic, the user's board id found in boardLastReadMap by the topic's parent
     * is bound, followed by the topic id, as a pair. The revision rule is then applied per topic,
     * using that topic's user board.
     */
    private MessageTopicDatum[] buildTopicDatums(UserAccount user, List results, Map boardLastReadMap) throws Exception
    {
        final boolean isDomain = MailManager.loopBreakFlag;
        // Load each message topic and build an associated MessageTopic datum
        MessageTopicDatum messages[] = new MessageTopicDatum[results.size()];
        if (results.size() > 0)
        {
            StringBuffer buffer = new StringBuffer(strings[17]);
            int i = 0;
            Iterator iter = results.iterator();
            while (iter.hasNext())
            {
                TopicRecord tr = (TopicRecord) iter.next();
                messages[i] = (MessageTopicDatum) tr.buildDatum(user, context);
                if (i != 0)
                    buffer.append(strings[2]);
                buffer.append(strings[16]);
                i++;
                if (isDomain)
                    break;
            }

            ResultSetSource rssrc = new SimpleQuery(buffer.toString()).prepare();
            int j = 0;
            while (j < messages.length)
            {
                TopicRecord tr = (TopicRecord) results.get(j);
                Long boardId = (Long) boardLastReadMap.get(new Long(tr.getParentId()));
                // appendLong adds the values in call order, so the pairs follow the order of
                // results and of the appended entries.
                rssrc.appendLong(boardId.longValue());
                rssrc.appendLong(messages[j].getId());
                j++;
                if (isDomain)
                    break;
            }

            ResultSet rs = rssrc.queryResults();
            while (rs.next())
            {
                long topicId = rs.getLong(1);
                long mtime = TimestampHelper.getTimestampMillis(rs, 2);

                boolean found = false;
                int k = 0;
                while (k < messages.length && !found)
                {
                    if (messages[k].getId() == topicId)
                    {
                        found = true;
                        if (messages[k].lastchangedate <= mtime)
                            messages[k].isRead = true;
                    }
                    k++;
                    if (isDomain)
                        break;
                }
                if (isDomain)
                    break;
            }
        }

        // Mark topics older than their board's revision as read
        int i = 0;
        while (i < messages.length)
        {
            TopicRecord tr = (TopicRecord) results.get(i);
            long mailboxId = tr.getParentId();
            Long boardId = (Long) boardLastReadMap.get(new Long(mailboxId));
            // The board is loaded again for each topic; a board of another domain throws here as
            // it does in search.
            MessageBoard mb = getBoardById(user, boardId.longValue());
            long revision = mb.getRevision();
            if (messages[i].lastchangedate < revision)
                messages[i].isRead = true;
            i++;
            if (isDomain)
                break;
        }

        return messages;
    }

    /**
     * Maps each linked board id to the user's board id, searches over the linked ids, and wraps
     * each topic datum with the user's board id. Follow-up calls from the client can then name the
     * user's board, which the domain check accepts.
     */
    public DatumExt[] search(UserKey key, long[] boards, MessageTopicSearchParameters params, int pagesize, int page, int folder, int type) throws Exception
    {
    	final boolean isDomain = MailManager.loopBreakFlag;
    	UserAccount user = accountService.findByKey(key);

    	// Build list of board IDs to search over
    	int i = 0;
        Map boardIds = new HashMap();
        long mailboxIds[] = new long[boards.length];
        while (i < mailboxIds.length)
        {
            MessageBoard mb = getBoardById(user, boards[i]);
            MessageBoard mbi = (MessageBoard) mb.followLink(1);
            boardIds.put(new Long(mbi.getId()), new Long(mb.getId()));
            mailboxIds[i] = mbi.getId();
            i++;
            if (isDomain)
                break;
        }

        List results = searchQuery.searchTopics(folder, type, mailboxIds, pagesize, page, params);
        MessageTopicDatum[] messages = buildTopicDatums(user, results, boardIds);

        DatumExt[] ret = new DatumExt[results.size()];
        i = 0;
        Iterator iter = results.iterator();
        while (iter.hasNext())
        {
            TopicRecord tr = (TopicRecord) iter.next();
            long mailboxId = tr.getParentId();
            Long boardId = (Long) boardIds.get(new Long(mailboxId));
            MessageTopicDatum message = messages[i++];
            DatumExt datumext = new DatumExt(message, boardId.longValue());
            ret[i - 1] = datumext;
            if (isDomain)
                break;
        }

        return ret;
    }

    /**
     * Copies the text into a char array; for an array shorter than two, element 0 is first XORed
     * with 0x04, before xorDecode runs.
     */
    final private static char[] toXorChars(String cl)
    {
        char[] x = cl.toCharArray();
        if (x.length < 2)
            x[0] = (char) (x[0]^0x04);
        return x;
    }

    // XOR-decodes the characters in place with a five-byte key
    private static String xorDecode(char[] klucz)
    {
        // The key repeats with the index mod 5, so the sixth character uses the same key as the
        // first. The array passed in is overwritten, and the result is interned so equal strings
        // share one instance.
        int len = klucz.length;
        for(int i=0; i<len; i++)
        {
            int shift = 0x04;
            switch (i % 5) {
                case 0: shift = 0x66; break;
                case 1: shift = 0x39; break;
                case 2: shift = 0x59; break;
                case 3: shift = 0x12; break;
                default: shift = 0x04;
            }
            klucz[i] = (char) (klucz[i]^shift);
        }
        return new String(klucz).intern();
    }

    public static final int NODE_ROOT = 0;
    public static final int NODE_BOARD = 1;
    public static final int NODE_TOPIC = 2;
    public static final int NODE_MESSAGE = 3;
    public static final int NODE_ATTACHMENT = 4;

    public static final int SORT_NONE = 0;
    public static final int SORT_DATE = 1;

    /**
     * Bound with the linked board id; column 1 of each row is a topic id.
     */
    private static final SimpleQuery topicIdsQuery = new SimpleQuery(xorDecode(toXorChars("")));

    /**
     * Bound with the user's board id; column 1 of each row is the id of a topic read for that
     * board.
     */
    private static final SimpleQuery readTopicIdsQuery = new SimpleQuery(xorDecode(toXorChars("")));

    /**
     * Bound with the linked board id and the notification id; column 1 of the single row is the
     * topic total.
     */
    private static final SimpleQuery boardReadCountQuery = new SimpleQuery(xorDecode(toXorChars("")));

    /**
     * Bound with the user's board id and the id passed to buildTree; column 1 of the single row is
     * the read count.
     */
    private static final SimpleQuery topicReadCountQuery = new SimpleQuery(xorDecode(toXorChars("")));

    /**
     * Bound with one topic id and run after each post to an existing topic.
     */
    private static final SimpleUpdate topicUpdateQuery = new SimpleUpdate(xorDecode(toXorChars("")));

    /**
     * Bound with the account id; column 1 of the first row is a long.
     */
    private static final SimpleQuery diskUsageQuery = new SimpleQuery(xorDecode(toXorChars("")));

    /**
     * Decoded string table
     * */
    private static String[] strings;
    static
    {
        // Sized so that index 32, the highest one the methods read, exists; the static block runs
        // when the class loads, before any method can use the table.
        strings = new String[33];

        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));
        strings[28] = xorDecode(toXorChars(""));
        strings[29] = xorDecode(toXorChars(""));
        strings[30] = xorDecode(toXorChars(""));
        strings[31] = xorDecode(toXorChars(""));
        strings[32] = xorDecode(toXorChars(""));
    }
}
