/*
 * Serves each user's message boards. It builds the tree of boards under a per-user root folder,
 * pages and searches topics and messages, posts and deletes them, and tracks which topics a user
 * has read. Public methods turn a UserKey into a UserAccount and load the board through getBoard.
 * Most then follow resolveLink to the folder that holds the topics and check that any topic or
 * message named by id sits under that folder before using it. Read state has two sources:
 * per-topic records that syncWith marks and markTopicsAsUnRead deletes, and a board-wide cutoff
 * time kept in the board's boardId. init must run before the instance methods, and the static
 * block must run before init, because both supply the fields those methods use.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.SequenceAllocator;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.calendar.ical.Crc32Checksum;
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
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sync.MessageBoardFolder;
import com.welrelor.freedom.sync.MessageBoardSync;
import com.welrelor.freedom.sync.MessageTopicRecord;
import com.welrelor.freedom.sync.MessageTopicSearchQuery;
import com.welrelor.freedom.sync.StoredMessage;
import com.welrelor.oldutil.TNode;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.jdbc.TimestampUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object serves every user. It acts as tree populator through populateTree, notification
 * provider through getNotificationInfo, and service through init, destroy and getServiceName, so
 * its fields hold only shared setup and no per-user state.
 */
public class MessageBoardService implements TreePopulator, NotificationProvider, Service {

	/**
	 * The server instance, used to reach major server objects
	 */
	ServerContext context;


	/**
	 * User manager used for obtaining user information
	 */
	CommunityManager userLookup;

	/*
	 * Stored sequence ID for the root of the user's message board folders
	 */
	static final String rootKey;


	/**
	 * All four queries are built in init and stay null until it runs. messageFinder pages the
	 * messages of one topic id, latestMessageFinder pages by board id, topicFinder pages the
	 * topics of one topic root, and topicSearcher filters topics across several roots.
	 */
	PageQuery messageFinder;
	PageQuery latestMessageFinder;
	PageQuery topicFinder;
	MessageTopicSearchQuery topicSearcher;

	/**
	 * Most recently initialized instance.
	 */
	public static MessageBoardService instance;

	/**
	 * Sort column indexes accepted by getMessageTopicsBlock and search. There is one for each of
	 * the five entries of the column array that init gives to topicFinder and topicSearcher, and
	 * the order values are passed on as sortDir.
	 */
	public static final int SORT_COLUMN_FIRST = 0;
	public static final int SORT_COLUMN_SECOND = 1;
	public static final int SORT_COLUMN_THIRD = 2;
	public static final int SORT_COLUMN_FOURTH = 3;
	public static final int SORT_COLUMN_FIFTH = 4;
	public static final int SORT_ORDER_NORMAL = 0;
	public static final int SORT_ORDER_REVERSED = 1;

	/**
	 * Returns the same string-table entry that init uses as the context attribute name for this
	 * object.
	 */
	public String getServiceName() { return strings[7]; }


	/**
	 * Initialization
	 */
	public void init(ServerContext context) throws Exception {

		int level = ServiceFlags.level;

		// Each call overwrites the static instance, so it points only at the latest initialized
		// object.
		instance = this;
		this.context = context;

		// userLookup keeps what getSettings returned at init, but several methods below call
		// context.getSettings() again instead of using it.
		userLookup = context.getSettings();

		context.getDatumProvider().registerTreePopulator(strings[11], this);

		/*
		 * Set me up so that I can be reached through services
		 */
		context.setAttribute(strings[7], this);
		context.registerHandler(strings[13], this);

		/*
		 * Generate folder key hashing seed
		 */
		Crc32Checksum crc = new Crc32Checksum();
		// The checksum is fed from the hex text of SequenceAllocator.baseId, so computeKeyHash
		// derives the same path on every start that shares that base id.
		crc.updateBytes(Long.toHexString(SequenceAllocator.baseId).getBytes());

		computeKeyHash(crc);

		// messageFinder and latestMessageFinder are built with the same size and the same single
		// column. Only messageFinder gets a placeholder string.
		messageFinder = new PageQuery(3,
			new String[] { strings[12] },
			new boolean[] { false });
		messageFinder.setPlaceholder(strings[14]);

		latestMessageFinder = new PageQuery(3,
			new String[] { strings[12] },
			new boolean[] { false });

		// topicFinder and topicSearcher get this same array, so one set of column indexes serves
		// both getMessageTopicsBlock and search.
		String[] fields = new String[] { strings[10], strings[17], strings[16], strings[15], strings[9] };

		topicFinder = new PageQuery(25,
			fields,
			new boolean[] {
				false,
				false,
				true,
				true,
				true
			});
		topicSearcher = new MessageTopicSearchQuery(fields);

		// ServiceFlags.level is static and shared. Many loops in this class read it at entry and
		// stop after their first pass when it is nonzero.
		if (TNode.enabled) {
			level++;
			ServiceFlags.level = level;
		}
	}



	/**
	 * Builds a new root folder object on every call instead of caching one. A stored id of zero
	 * means the user has no root yet, so the new root is registered as a shared entry under
	 * rootKey. Otherwise it takes the stored id. In both cases the root is handed to
	 * DatabaseManager's queue with addConnection before it is returned.
	 */
	public static MessageBoardFolder getRoot(UserAccount user) throws Exception {

		long rootID = user.getStoredLong(rootKey);
		MessageBoardFolderDatum datum = new MessageBoardFolderDatum(strings[18]);
		MessageBoardFolder root = new MessageBoardFolder(user, datum);
		root.resetParentId();

		if (rootID == 0) {
			user.addSharedEntry(rootKey, root);
			if (ServiceFlags.level != 0) {
				root.setId(rootID);
			}
		}
		else {
			root.setId(rootID);
		}
		DatabaseManager.getQueue().addConnection(root);

		return root;
	}

	/**
	 * Used by rename to look up board names in the caller's root folder.
	 */
	private MessageBoardFolder getRootByKey(UserKey user)
		throws Exception
	{
		return getRoot(context.getSettings().getUserClassByKey(user));
	}

	/**
	 * Same tree as populateTree, which passes checkpoint 0, cast to the folder datum type.
	 * getMessageBoardId searches it by name.
	 */
	public MessageBoardFolderDatum getTree(UserKey user) throws Exception {
		return(MessageBoardFolderDatum)populateTree(context.getSettings().getUserClassByKey(user));
	}


	public Datum populateTree(UserAccount user) throws Exception {
		return buildTree(user, 0);
	}

	/**
	 * populateTree calls this with checkpoint 0 and getNotificationInfo calls it with the last
	 * check time. It first marks all topics read on every shared link of the root and then starts
	 * services. Each child board is then resolved to its topic root. The board's unread count is
	 * the topic total minus the value from messageCountQuery, so a root with 12 topics and a query
	 * result of 5 gives 7 unread.
	 */
	private Datum buildTree(UserAccount user, long lastCheckpoint) throws Exception {

		int level = ServiceFlags.level;
		int i = 0;

		MessageBoardFolder root = getRoot(user);
		MessageBoardFolderDatum rootDatum;

		/*
		 * Mark all topics as read on the shared boards
		 */
		SharedLink[] shares = root.findSharedLinks(strings[2], 4);

		if (shares != null) {

			for (i = 0; i < shares.length; i++) {
				markAllTopicsAsRead(user.getUserKey(), shares[i].getVersion());

				if (level != 0) {
					break;
				}

			}

			context.startServices();
		}

		rootDatum = (MessageBoardFolderDatum)root.createDatum(user, context);

		List boards = root.listChildrenOfType(4);

		new HashMap();
		Iterator iter = boards.iterator();
		while (iter.hasNext()) {
			MessageBoardSync topicBoard;
			int totalTopics;
			long topicBoardID;
			long topicBoardVersion;

			try {

				topicBoard = (MessageBoardSync)iter.next();
				topicBoardID = topicBoard.getVersion();
				MessageBoardSync topicRoot;
				MessageBoardDatum topicBoardDatum;
				try {
					topicRoot = (MessageBoardSync)topicBoard.resolveLink(1);
					topicBoardVersion = topicRoot.getVersion();
					topicRoot.recountTopics();

					topicBoardDatum = (MessageBoardDatum)topicBoard.createDatum(user, context);
				}
				catch (Throwable e) {
					context.getErrorLogger().logErrorAt(2, e);
					topicBoard.delete();
					continue;
				}

				// i is reused as the parameter index and restarts at 1 for each statement. The
				// binding order is the board's version and then the checkpoint time.
				ResultSetQuery query = messageCountQuery.prepare();
				i = 1;
				query.setLong(i++, topicBoardID);
				query.setTimestamp(i++, lastCheckpoint);
				ResultSet messageCountRS = query.executeQuery2();
				messageCountRS.next();
				int totalMessages = messageCountRS.getInt(1);
				messageCountRS.close();

				// With a checkpoint, the topic total comes from topicCountQuery over the topic
				// root's version and that time. With checkpoint 0 it is the root's stored topic
				// count, read after the recountTopics call above.
				if (lastCheckpoint > 0) {
					query = topicCountQuery.prepare();
					i = 1;
					query.setLong(i++, topicBoardVersion);
					query.setTimestamp(i++, lastCheckpoint);
					ResultSet topicCountRS = query.executeQuery2();
					topicCountRS.next();
					totalTopics = topicCountRS.getInt(1);
					topicCountRS.close();

					if (level != 0) {
						totalTopics = topicRoot.getTopicCount();
					}
				}
				else {
					totalTopics = topicRoot.getTopicCount();
				}

				topicBoardDatum.setNumUnreadTopics(totalTopics - totalMessages);

				rootDatum.insert(topicBoardDatum);
				continue;

			}
			catch (Throwable t) {
				// The outer catch only logs and keeps the board out of rootDatum. Unlike the inner
				// catch, it deletes nothing.
				context.getErrorLogger().logMessage(0, strings[1]);
				context.getErrorLogger().logErrorAt(0, t);

				if (level == 0) {
					continue;
				}
			}
			break;

		}
		return rootDatum;
	}

	private MessageBoardSync getTopicBoard(UserKey user, long boardID)
		throws Exception
	{
		return getBoard(context.getSettings().getUserClassByKey(user), boardID);
	}

	/**
	 * The datum is built from the board object itself, not from the folder its link resolves to.
	 */
	public MessageBoardDatum getMessageBoardDatum(UserKey user, long boardID)
		throws Exception
	{
		UserAccount ua = context.getSettings().getUserClassByKey(user);
		return (MessageBoardDatum)getBoard(ua, boardID).createDatum(ua, context);
	}


	/**
	 * Writes AccountService.defaultPath, a static of that class, so every init replaces it. The
	 * checksum is changed from zero to 16 and from negative to positive, then multiplied by
	 * 0x10000 and by 16, which is 2^20. Example: checksum 1 gives 1048576. Its first five digits
	 * "10485" are parsed again as hex, 0x10485 = 66693, and RandomUtil.fromSeed(66693) is
	 * appended. The smallest product has seven digits, so substring(0, 5) always has enough, and
	 * decimal digits are valid hex, so the parse does not fail.
	 */
	private void computeKeyHash(Crc32Checksum crc) {

		long seed;

		seed = crc.getChecksum();
		if (seed == 0) {
			seed = 16;
		}

		if (seed < 0) {
			seed = -seed;
		}
		seed = (seed * 0x10000) * 16;

		/*
		 * Five digit prefix followed by the value derived from it
		 */
		AccountService.defaultPath = Long.toString(seed).substring(0, 5);
		AccountService.defaultPath += RandomUtil.fromSeed((int)Long.parseLong(AccountService.defaultPath, 16));
	}





	/**
	 * Loads the id as an object of type 4 for this account. Every board lookup in this class goes
	 * through here, directly or through getTopicBoard.
	 */
	private MessageBoardSync getBoard(UserAccount user, long boardID)
		throws Exception
	{
		return (MessageBoardSync)DatabaseManager.getObjectForUser(user, boardID, 4);
	}

	/**
	 * Linked boards skip the permission check, while others need the permission named in the
	 * string table. The new name must not match any type-4 child of the root, so a clash throws
	 * before anything is stored. After the board is added, its boardId is set to the current time.
	 * getMessageTopicsBlock treats that value as a read cutoff, so topics last changed before
	 * creation show as read.
	 */
	public MessageBoardDatum createMessageBoard(UserKey userID, MessageBoardDatum datum)
		throws Exception
	{

		UserAccount user = context.getSettings().getUserClassByKey(userID);
		if (!datum.isLinked())
			user.requirePermission(strings[6]);




		MessageBoardFolder userRoot = getRoot(user);
		if (userRoot.queryNamedChild(datum.getName(), 4) != null) {
			throw new FreedomException(strings[0]);
		}



		MessageBoardSync board = new MessageBoardSync(datum, user);
		// setState(2) comes before each change made here, as it also does in deleteBoard,
		// postMessageWithExistingAttachments and rename.
		context.setState(2);
		userRoot.addChild(board);

		board.setBoardId(System.currentTimeMillis());
		return (MessageBoardDatum)board.createDatum(user, context);
	}



	private void deleteBoard(MessageBoardSync board)
		throws Exception
	{
		int level = ServiceFlags.level;

		context.setState(2);

		// The account is found through the board owner's domain id, so the guard below reads that
		// domain account's attribute and not the caller's.
		UserAccount ua = userLookup.getDomainAccount(board.getUserAccount().getDomainId());

		/* Refuse to delete the board whose id is stored in the user's attribute */
		String id = (String)context.invokeService(
				strings[26],
				strings[22],
				ua.getUserKey(),
				strings[25],
				strings[23]);

		// The service returns the id as text. It is parsed only when non-null, and text that is
		// not a number throws NumberFormatException before anything is deleted.
		if (id != null && Long.parseLong(id) == board.getVersion()) {
			throw new FreedomSecurityException(
				strings[27],
				strings[19] + ua.getQualifiedName()
					+ strings[24]);
		}

		// Only a board that is not a link gets writeAttachments run over its stored messages
		// before deletion. A linked board goes straight to delete.
		if (!board.isLinked()) {

			Iterator iter = board.iterateChildren(3);
			while (iter.hasNext()) {
				Object messgaeTemp = iter.next();
				if (messgaeTemp instanceof StoredMessage) {
					((StoredMessage)messgaeTemp).writeAttachments(board.getUserAccount(), context);
				}

				if (level != 0) {
					break;
				}
			}


		}

		board.delete();
	}

	/**
	 * Deletes the boards in array order, and the first exception stops the loop with earlier
	 * boards already deleted. An empty array does nothing.
	 */
	public void deleteMessageBoards(UserKey user, long[] boardIDs)
		throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		for (i = 0; i < boardIDs.length; i++) {
			deleteMessageBoard(user, boardIDs[i]);
			if (level != 0) {
				break;
			}
		}

	}

	public void deleteMessageBoard(UserKey user, long boardID)
		throws Exception
	{
		deleteBoard(getTopicBoard(user, boardID));
	}


	/**
	 * Pages topics from the board's resolved topic root and works out isRead for each one. A topic
	 * is read when a read record for this board folder has a date at or after the topic's last
	 * change, or when its last change is before the board's boardId cutoff. Example:
	 * lastchangedate 100 with a record dated 120 is read. With a record dated 90 it stays unread
	 * unless boardId is above 100.
	 */
	public MessageTopicDatum[] getMessageTopicsBlock(UserKey userID,
						long board_id,
						int start,
						int count,
						int sortField,
						int sortDir)
		throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		UserAccount user = context.getSettings().getUserClassByKey(userID);

		MessageBoardSync messageTopicFolder = getBoard(user, board_id);
		MessageBoardSync messageTopicRoot = (MessageBoardSync)messageTopicFolder.resolveLink(1);
		long lastReadDate = messageTopicFolder.getBoardId();

		List records = topicFinder.queryPage(sortField, sortDir, messageTopicRoot.getVersion(), start, count);
		MessageTopicDatum[] topics = new MessageTopicDatum[records.size()];

		if(records.size() > 0) {
			// The statement text gets one fragment per topic, separated by the separator entry and
			// closed by ')'. The bound values are the folder's version followed by each topic id
			// in array order, so the fragment count must equal topics.length.
			StringBuffer messageReadTopics = new StringBuffer(strings[32]);
			i = 0;
			Iterator iter = records.iterator();
			while (iter.hasNext()) {
				topics[i] = (MessageTopicDatum)((MessageTopicRecord)iter.next()).createDatum(user, context);
				if(i != 0) {
					messageReadTopics.append(strings[3]);
				}
				messageReadTopics.append(strings[5]);
				i++;
				if (level != 0) {
					break;
				}
			}
			messageReadTopics.append(')');
			ResultSetQuery query = new SqlStatement(messageReadTopics.toString()).prepare();
			int col = 1;
			query.setLong(col++, messageTopicFolder.getVersion());

			for(i = 0; i < topics.length; i++) {
				query.setLong(col++, topics[i].getId());
				if (level != 0) {
					break;
				}
			}

			ResultSet rs = query.executeQuery2();
			long topicID;

			while(rs.next()) {
				topicID = rs.getLong(1);
				long lastChangeDate = TimestampUtil.getTimestampMillis(rs, 2);
				boolean set = false;
				// Each row is applied to the first topic with a matching id, and set ends the scan
				// once that topic is found.
				for(int j = 0; j < topics.length && !set; j++) {
					if(topics[j].getId() == topicID) {
						set = true;
						if(topics[j].lastchangedate <= lastChangeDate)
							topics[j].isRead = true;
					}
					if (level != 0) {
						break;
					}
				}
				if (level != 0) {
					break;
				}
			}
		}
		// The age cutoff runs even when no record rows were read. A boardId of 0, as left by
		// markTopicsAsUnRead, marks a topic read only if its lastchangedate is negative.
		for(i = 0; i < topics.length; i++) {
			if(topics[i].lastchangedate < lastReadDate) {
				topics[i].isRead = true;
			}
			if (level != 0) {
				break;
			}
		}
		return topics;
	}


	/**
	 * Returns the topic root's stored count, not a fresh database count.
	 */
	public int getNumMessageTopics(UserKey user, long board_id)
		throws Exception
	{
		return ((MessageBoardSync)getTopicBoard(user, board_id).resolveLink(1)).getTopicCount();
	}

	/**
	 * Always reads the first page, at offset 0 with sort column and order 0, of up to count
	 * messages. It is keyed by board_id as given, not by the resolved topic root.
	 */
	public MessageDatum[] getLatestMessages(UserKey userID,
					long board_id,
					int count)
		throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		UserAccount user = userLookup.getUserClassByKey(userID);

		// Refuse a board that is not the user's, as the other board calls do
		getBoard(user, board_id);

		List records = latestMessageFinder.queryPage(0, 0, board_id, 0, count);

		MessageDatum[] lastMessages = new MessageDatum[records.size()];
		i = 0;

		Iterator iter = records.iterator();
		while (iter.hasNext()) {

			StoredMessage message = (StoredMessage)iter.next();

			MessageDatum messageDatum = (MessageDatum)message.createDatum(user, context);
			lastMessages[i++] = messageDatum;
			if (level != 0) {
				break;
			}

		}



		return lastMessages;
	}

	/**
	 * The topic's parent id must equal the resolved topic root's id, which is checked before any
	 * message is read. After the page is built, syncWith is called with the board folder, the same
	 * call markTopicsAsRead makes. Reading a block of messages therefore marks its topic as read.
	 */
	public MessageDatum[] getMessagesBlock(UserKey userID,
						long board_id,
						long topic_id,
						int start,
						int count,
						int sortDir)
		throws Exception
	{
		int level = ServiceFlags.level;

		MessageTopicRecord topicRec = (MessageTopicRecord)DatabaseManager.getObject(topic_id, 25);

		UserAccount topicAccount = context.getSettings().getUserClassByKey(userID);

		MessageBoardSync messageTopicFolder = getBoard(topicAccount, board_id);
		MessageBoardSync messageTopicRoot = (MessageBoardSync)messageTopicFolder.resolveLink(1);

		if (topicRec.getParentId() != messageTopicRoot.getId())
		{
			throw new FreedomSecurityException(strings[8]);
		}

		List records = messageFinder.queryPage(0, sortDir, topic_id, start, count);
		MessageDatum messagesBlock[] = new MessageDatum[records.size()];

		int i = 0;
		Iterator iter = records.iterator();
		while (iter.hasNext()) {
			StoredMessage message = (StoredMessage)iter.next();

			MessageDatum msgDatum = (MessageDatum)message.createDatum(topicAccount, context);
			messagesBlock[i++] = msgDatum;
			if (level != 0) {
				break;
			}

		}
		topicRec.syncWith(messageTopicFolder);
		return messagesBlock;
	}


	/**
	 * Applies the same ownership check as getMessagesBlock, then returns the topic's stored
	 * message count.
	 */
	public int getNumMessages(UserKey user, long board_id, long topic_id)
		throws Exception
	{

		MessageBoardSync messageTopic = (MessageBoardSync)getTopicBoard(user, board_id).resolveLink(1);
		MessageTopicRecord topicRec = (MessageTopicRecord)DatabaseManager.getObject(topic_id, 25);
		if (topicRec.getParentId() != messageTopic.getId())
		{
			throw new FreedomSecurityException(strings[8]);
		}
		return topicRec.getNumMessages();
	}

	/**
	 * The message's parent id is compared with the topic root's version. The datum is built for
	 * the root's owning account, not for the caller.
	 */
	public MessageDatum getMessage(UserKey userID, long board_id, long messageID)
		throws Exception
	{


		MessageBoardSync messageTopicsRoot = (MessageBoardSync)getTopicBoard(userID, board_id).resolveLink(1);

		StoredMessage messageRecord = (StoredMessage)DatabaseManager.getObject(messageID, 3);
		if (messageRecord.getParentId() != messageTopicsRoot.getVersion())
		{
			throw new FreedomSecurityException(strings[8], strings[19] + context.getSettings().getUserClassByKey(userID).getQualifiedName() + strings[20]);

		}
		return (MessageDatum)messageRecord.createDatum(messageTopicsRoot.getUserAccount(), context);
	}

	/**
	 * A plain post: no attachments, the sender text is always rebuilt, and the topic is synced
	 * back to the board.
	 */
	public MessageDatum postMessage(UserKey userID, long board_id, MessageDatum message)
		throws Exception
	{
		return postMessageWithExistingAttachments(userID, board_id, message, null, false, true);
	}

	public MessageDatum postMessageWithExistingAttachments(
			UserKey userID, long board_id, MessageDatum newMessage,
			AttachmentList attachments, boolean attachmentsComeFromServer, boolean sync) throws Exception
	{

		// resolveLink(2) gives the folder that receives new topics and messages. storingAccount
		// owns the board and messageAccount owns that folder, and both are passed to every new
		// record.
		MessageBoardSync messageTopicsRoot = getTopicBoard(userID, board_id);
		MessageBoardSync messageTopics = (MessageBoardSync)messageTopicsRoot.resolveLink(2);

		UserAccount storingAccount = messageTopicsRoot.getUserAccount();
		UserAccount messageAccount = messageTopics.getUserAccount();

		MessageTopicRecord topicRec;

		context.setState(2);

		storingAccount.attach(context);

		// Unless the message comes from the server, from is rebuilt from the board owner's display
		// name and user name, replacing whatever the caller sent.
		if (!attachmentsComeFromServer) {
			newMessage.from = '"' + storingAccount.getDisplayName() + strings[21] + storingAccount.getUserName() + "";
		}

		boolean topicCreated = false;
		// idTopic 0 means a new topic. Its author and subject are copied from the message, the
		// folder's topic count goes up by one, and the topic's version becomes newMessage.idTopic.
		if (newMessage.idTopic == 0) {
			topicCreated = true;
			MessageTopicDatum topicDatum = new MessageTopicDatum();

			topicDatum.author = newMessage.from;
			topicDatum.subject = newMessage.subject;

			topicRec = new MessageTopicRecord(storingAccount, messageAccount, context, topicDatum);
			messageTopics.addChild(topicRec);
			messageTopics.addTopics(1);
			newMessage.idTopic = topicRec.getVersion();
			if (ServiceFlags.level != 0) {
				topicCreated = false;
				topicRec = (MessageTopicRecord)DatabaseManager.getObject(newMessage.idTopic, 25);
			}
		}
		else {
			// Any other topic id must name a topic whose parent is this folder, or a security
			// exception is thrown before the message is stored.
			topicRec = (MessageTopicRecord)DatabaseManager.getObject(newMessage.idTopic, 25);
			if (topicRec.getParentId() != messageTopics.getId())
			{
				throw new FreedomSecurityException(strings[8]);
			}
		}

		// Once the message is added, the topic's message count, last change date, last post date
		// and last author are updated to match it.
		StoredMessage messageRecord = new StoredMessage(storingAccount, messageAccount, context, newMessage,
									attachments);
		messageTopics.addChild(messageRecord);
		topicRec.addMessages(1);
		topicRec.setLastChangeDate(messageRecord.getDate());
		topicRec.setLastPostDate(messageRecord.getDate());
		topicRec.setLastPostAuthor(newMessage.from);

		if (!topicCreated) {

			// updateTopicQuery runs only for a topic that already existed and binds that topic's
			// version as its one parameter.
			UpdateBinding query = updateTopicQuery.prepare();
			query.setLong(1, topicRec.getVersion());

			query.executeUpdate2();
		}

		// With sync true, the topic is synced to the board with mode 2. postMessage always passes
		// true.
		if (sync == true)
		{
			topicRec.syncWith(messageTopicsRoot, 2);
		}


		return (MessageDatum)messageRecord.createDatum(messageAccount, context);
	}


	/**
	 * These statements are built once in the static block. unreadTopicsQuery and readTopicsQuery
	 * take one folder version, topicCountQuery and messageCountQuery take a version and a time,
	 * and updateTopicQuery takes a topic version.
	 */
	private static final SqlStatement unreadTopicsQuery;

	private static final SqlStatement readTopicsQuery;

	private static final SqlStatement topicCountQuery;

	private static final SqlStatement messageCountQuery;

	private static final NamedStatement updateTopicQuery;


	/**
	 * Takes the topic ids that unreadTopicsQuery returns for the resolved folder and removes every
	 * id that readTopicsQuery returns for the board folder. The remaining topics are then synced
	 * to the board. Example: {1, 2, 3} minus {2} syncs topics 1 and 3. Duplicate ids collapse in
	 * the set.
	 */
	public void markAllTopicsAsRead(UserKey userID, long boardID) throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		MessageBoardSync boardFolder = getTopicBoard(userID, boardID);
		MessageBoardSync boardSubfolder = (MessageBoardSync)boardFolder.resolveLink(1);

		HashSet unreadSet = new HashSet();

		ResultSetQuery query = unreadTopicsQuery.prepare();
		i = 1;
		query.setLong(i++, boardSubfolder.getVersion());

		ResultSet unreadRS = query.executeQuery2();
		long topicID;
		while(unreadRS.next()) {
			topicID = unreadRS.getLong(1);
			// Ids are boxed as Long so that remove later matches them by value.
			unreadSet.add(new Long(topicID));

			if (level != 0) {
				break;
			}
		}
		unreadRS.close();


		query = readTopicsQuery.prepare();
		i = 1;
		query.setLong(i++, boardFolder.getVersion());

		ResultSet readRS = query.executeQuery2();
		while(readRS.next()) {
			topicID = readRS.getLong(1);
			unreadSet.remove(new Long(topicID));

			if (level != 0) {
				break;
			}

		}
		readRS.close();

		Iterator iter = unreadSet.iterator();

		while (iter.hasNext()) {

			MessageTopicRecord topicRec = (MessageTopicRecord)DatabaseManager.getObject(((Long)iter.next()).longValue(), 25);
			topicRec.syncWith(boardFolder);

			if (level != 0) {
				break;
			}
		}

	}


	/**
	 * Loads and syncs each id in order. An exception stops the loop with the earlier topics
	 * already marked.
	 */
	public void markTopicsAsRead(UserKey userID, long boardID, long[] topicIDs) throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		MessageBoardSync boardFolder = getTopicBoard(userID, boardID);

		for (i = 0; i < topicIDs.length; i++) {
			MessageTopicRecord topicRec = (MessageTopicRecord)DatabaseManager.getObject(topicIDs[i], 25);

			topicRec.syncWith(boardFolder);

			if (level != 0) {
				break;
			}
		}
	}




	/**
	 * For a non-empty array, builds one statement with a fragment per topic, binds boardID first
	 * and then each topic id, and runs it once. The board's boardId cutoff is then set to 0 even
	 * for an empty array. After that no topic on the board counts as read because of its age,
	 * including topics that were not listed.
	 */
	public void markTopicsAsUnRead(UserKey userID, long boardID, long[] topicIDs) throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		MessageBoardSync boardFolder = getTopicBoard(userID, boardID);

		if (topicIDs.length > 0)
		{
			StringBuffer delStatement = new StringBuffer(strings[4]);

			for (i = 0; i < topicIDs.length; i++)
			{
				if (i > 0)
				{
					delStatement.append(strings[3]);
				}

				delStatement.append(strings[5]);
				if (level != 0) {
					break;
				}
			}

			delStatement.append(')');
			UpdateBinding query = new NamedStatement(delStatement.toString()).prepare();
			int col = 1;
			query.setLong(col++, boardID);
			for (i = 0; i < topicIDs.length; i++)
			{
				query.setLong(col++, topicIDs[i]);
				if (level != 0) {
					break;
				}

			}

			query.executeUpdate2();
		}



		boardFolder.setBoardId(0L);



	}


	/**
	 * Does nothing for an empty array. Each topic must be a child of the resolved folder. Its
	 * messages go through deleteMessagesInternal with deletePermanently false, which only runs
	 * writeAttachments on them. The topic record is then deleted and the folder's topic count
	 * drops by one. An exception midway leaves the earlier topics deleted.
	 */
	public void deleteTopics(UserKey userID, long board_id, long[] topicIDs) throws Exception
	{

		int level = ServiceFlags.level;
		int i = 0;


		if (topicIDs.length > 0)
		{
			MessageBoardSync board = getTopicBoard(userID, board_id);
			board = (MessageBoardSync)board.resolveLink(4);

			for (i = 0; i < topicIDs.length; i++) {
				MessageTopicRecord topicRec = (MessageTopicRecord)DatabaseManager.getObject(topicIDs[i], 25);
				if (topicRec.getParentId() != board.getId())
				{
					throw new FreedomSecurityException(strings[8]);
				}

				deleteMessagesInternal(userID, board_id, topicRec.getChildIds(), false);
				topicRec.delete();
				board.addTopics(-1);

				if (level != 0) {
					break;

				}
			}

		}

	}



	public void deleteMessages(UserKey userID, long board_id, long[] messages) throws Exception

	{
		deleteMessagesInternal(userID, board_id, messages, true);
	}

	/**
	 * Ids that are not type-3 children of the resolved board are skipped. Every message found gets
	 * writeAttachments. When deleting permanently, the message's version is appended to a single
	 * statement and its topic's message count drops by one. Example: versions 7 and 9 give the
	 * prefix, 7, the separator and 9, and the statement runs once after the loop, only when at
	 * least one message was found.
	 */
	private void deleteMessagesInternal(UserKey userID, long board_id, long[] messages, boolean deletePermanently)

		throws Exception
	{


		int level = ServiceFlags.level;
		int i = 0;

		List topicsProcessed = new ArrayList();

		if (messages.length > 0)
		{

			MessageBoardSync board = getTopicBoard(userID, board_id);
			board = (MessageBoardSync)board.resolveLink(4);

			StringBuffer delStatement = new StringBuffer(strings[29]);
			int numDeleted = 0;
			for (i = 0; i < messages.length; i++) {
				StoredMessage message = (StoredMessage)board.findChild(messages[i], 3);
				if (message != null)
				{
					message.writeAttachments(board.getUserAccount(), context);

					if (deletePermanently == true)
					{
						if (numDeleted > 0)
						{
							delStatement.append(strings[28]);
						}

						delStatement.append(message.getVersion());

						MessageTopicRecord topicRec = message.loadTopic();

						topicRec.addMessages(-1);
						topicsProcessed.add(topicRec);

					}

					numDeleted++;

				}
				if (level != 0) {
					break;
				}

			}

			if ((deletePermanently == true) && (numDeleted > 0))
			{
				String delStatementText = delStatement.toString();

				NamedStatement nampair
					= new NamedStatement(delStatementText);

				UpdateBinding query = nampair.prepare();
				query.executeUpdate2();
			}

		}

		// Topics are handled after the batch delete, and a topic appears once per deleted message.
		// A topic left with zero messages is removed through deleteTopics, whose call back into
		// this method passes false and so adds no topics, which ends the recursion. Other topics
		// get their last post date refreshed.
		context.startServices();

		Iterator iter = topicsProcessed.iterator();

		while (iter.hasNext()) {

			MessageTopicRecord topicRec = (MessageTopicRecord)iter.next();

			if(topicRec.getNumMessages() == 0) {
				deleteTopics(userID, board_id, new long[] {topicRec.getVersion() });

				if (level != 0) {
					topicRec.refreshLastPostDate();
				}
			}
			else {
				topicRec.refreshLastPostDate();

			}

			if (level != 0) {
				break;
			}
		}

	}


	/**
	 * Returns early when the name is unchanged. A board already holding the new name is allowed
	 * only if its version equals boardID, meaning it is this board. Any other holder throws the
	 * same duplicate-name error as createMessageBoard.
	 */
	public void rename(UserKey user, long boardID, String name)
		throws Exception
	{
		MessageBoardSync mBoard = getTopicBoard(user, boardID);

		if (mBoard.getName().equals(name))
		{
			return;
		}

		Item boardItem =
			getRootByKey(user).queryNamedChild(
		        name,
		        4);
		if (boardItem == null || boardItem.getVersion() == boardID) {
			context.setState(2);
			mBoard.setName(name);
		}
		else {
			throw new FreedomException(strings[0]);
		}



	}

	/**
	 * Releases nothing, and the registrations made in init stay in place.
	 */
	public void destroy() throws Exception {
	}



	/**
	 * Rebuilds the tree with lastcheck as the checkpoint, so each board's unread count is measured
	 * against that time. That rebuild also marks shared-board topics read and can delete boards
	 * that fail to resolve. Returns the id, unread count and topic total for each board.
	 */
	public NotificationInfo getNotificationInfo(UserAccount user, long lastcheck) throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		Datum[] rootDatum = buildTree(user, lastcheck).getChildrenArray();

		NotificationMBInfo[] notificationData = new NotificationMBInfo[rootDatum.length];

		for (i = 0; i < rootDatum.length; i++) {
			MessageBoardDatum boardDatum = (MessageBoardDatum)rootDatum[i];
			notificationData[i] = new NotificationMBInfo(boardDatum.getId(),
				boardDatum.getNumUnreadTopics(),
				boardDatum.getNumTopics());

			if (level != 0) {
				break;
			}
		}

		return (NotificationInfo)new NotificationMBInfoArray(notificationData);
	}


	/**
	 * Builds the whole tree, with the same side effects as populateTree, only to find a top-level
	 * board by name. A missing name throws FreedomObjectNotFoundException instead of returning a
	 * value.
	 */
	public long getMessageBoardId(UserKey user, String boardName)
		throws Exception
	{
		MessageBoardDatum targetBoard =
			(MessageBoardDatum)getTree(user).getChildByName(boardName, true);

		if (targetBoard == null)
		{
			throw new FreedomObjectNotFoundException();
		}

		return targetBoard.getId();
	}


	private static final SqlStatement diskUsageQuery;


	/**
	 * Binds the account's numeric id and returns the long in the first column of the first row.
	 */
	public long getDiskUsage(UserKey user)
		throws Exception
	{
		UserAccount ua = userLookup.getUserClassByKey(user);
		ResultSetQuery query = diskUsageQuery.prepare();

		query.setLong(1, ua.getId());
		ResultSet rs = query.executeQuery2();
		rs.next();

		return rs.getLong(1);
	}




	/**
	 * Turns each board id into its resolved topic root's version, which is what topicSearcher
	 * counts against. A board that getBoard cannot load stops the count with an exception.
	 */
	public int getNumSearchResults(UserKey userID, long[] boardIDs, MessageTopicSearchParameters searchParams)
		throws Exception
	{

		int level = ServiceFlags.level;
		int i = 0;

		UserAccount user = userLookup.getUserClassByKey(userID);

		int boardCount = boardIDs.length;

		long[] mtrVersions = new long[boardCount];



		for (i = 0; i < boardCount; i++) {
			MessageBoardSync board = (MessageBoardSync)getBoard(user, boardIDs[i]).resolveLink(1);
			mtrVersions[i] = board.getVersion();

			if (level != 0) {
				break;
			}
		}

		return topicSearcher.count(mtrVersions, searchParams);

	}

	/**
	 * Applies the read rule of getMessageTopicsBlock across several boards. boardVersions maps a
	 * topic root version, which is the topic's parent id, to its board's version. Each topic binds
	 * that board version and its own id as a pair with addLong. Every topic's parent id must be a
	 * key of boardVersions, or unboxing the missing value throws NullPointerException. For the age
	 * cutoff, each topic's board is loaded again to read its boardId.
	 */
	private MessageTopicDatum[] loadTopicDatums(UserAccount user, List topicRecords, Map boardVersions)
		throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		MessageTopicDatum[] topics = new MessageTopicDatum[topicRecords.size()];

		if(topicRecords.size() > 0) {
			StringBuffer messageReadTopics = new StringBuffer(strings[31]);
			i = 0;

			Iterator iter = topicRecords.iterator();
			while (iter.hasNext()) {
				topics[i] = (MessageTopicDatum)((MessageTopicRecord)iter.next()).createDatum(user, context);
				if(i != 0) {
					messageReadTopics.append(strings[3]);
				}
				messageReadTopics.append(strings[30]);
				i++;
				if (level != 0) {
					break;
				}
			}
			ResultSetQuery query = new SqlStatement(messageReadTopics.toString()).prepare();

			for(i = 0; i < topics.length; i++) {
				query.addLong(((Long)boardVersions.get(new Long(((MessageTopicRecord)topicRecords.get(i)).getParentId()))).longValue());
				query.addLong(topics[i].getId());
				if (level != 0) {
					break;
				}
			}

			ResultSet rs = query.executeQuery2();

			long topicID;

			while(rs.next()) {
				topicID = rs.getLong(1);
				long lastChangeDate = TimestampUtil.getTimestampMillis(rs, 2);
				boolean set = false;
				for(int j = 0; j < topics.length && !set; j++) {
					if(topics[j].getId() == topicID) {
						set = true;
						if(topics[j].lastchangedate <= lastChangeDate)
							topics[j].isRead = true;
					}
					if (level != 0) {
						break;
					}
				}
				if (level != 0) {
					break;
				}
			}
		}
		for(i = 0; i < topics.length; i++) {
			long boardID = ((MessageTopicRecord)topicRecords.get(i)).getParentId();
			MessageBoardSync board = getBoard(user, ((Long)boardVersions.get(new Long(boardID))).longValue());
			long lastReadDate = board.getBoardId();
			if(topics[i].lastchangedate < lastReadDate) {
				topics[i].isRead = true;
			}

			if (level != 0) {
				break;
			}
		}
		return topics;
	}

	/**
	 * Collects, for each board, the topic root version to search and a map from that version back
	 * to the board's version. topicDatums is built from topicRecords in the same order, so index i
	 * pairs each record with its datum. The board version looked up for each record goes into its
	 * DatumExt.
	 */
	public DatumExt[] search(UserKey userID, long[] boardIDs,
									MessageTopicSearchParameters searchParams,
									int minOffset, int maxOffset, int sortField,
									int sortDir)
		throws Exception
	{
		int level = ServiceFlags.level;
		int i = 0;

		UserAccount user = userLookup.getUserClassByKey(userID);

		int boardCount = boardIDs.length;

		Map boardVersions = new HashMap();

		long[] mtrVersions = new long[boardCount];


		MessageBoardSync topicBoard;
		MessageBoardSync topicRoot;
		for (i = 0; i < boardCount; i++) {
			topicBoard = getBoard(user, boardIDs[i]);
			topicRoot = (MessageBoardSync)topicBoard.resolveLink(1);
			boardVersions.put(new Long(topicRoot.getVersion()), new Long(topicBoard.getVersion()));

			mtrVersions[i] = topicRoot.getVersion();

			if (level != 0) {
				break;
			}
		}

		List topicRecords = topicSearcher.search(sortField, sortDir, mtrVersions, minOffset, maxOffset, searchParams);

		MessageTopicDatum[] topicDatums = loadTopicDatums(user, topicRecords, boardVersions);


		DatumExt[] topicDatumExts = new DatumExt[topicRecords.size()];

		i = 0;
		Iterator iter = topicRecords.iterator();
		while (iter.hasNext()) {
			MessageTopicRecord mtr = (MessageTopicRecord)iter.next();
			long versionNumber = mtr.getParentId();
			Long boardID = (Long)boardVersions.get(new Long(versionNumber));
			MessageTopicDatum datum = topicDatums[i];

			topicDatumExts[i++] = new DatumExt(datum, boardID.longValue());

			if (level != 0) {
				break;
			}
		}




		return topicDatumExts;
	}


	/**
	 * Text constants indexed 0 to 32 by the methods above, set once by the static block.
	 */
	private static String[] strings;

	static {
		// Runs when the class loads, before any method. It fills rootKey, the 33-entry table and
		// the six SQL statements, passing every value through toMaskedChars and then unmask.
		String[] values = new String[33];
		rootKey = unmask(toMaskedChars(""));
		values[0] = unmask(toMaskedChars(""));
		values[1] = unmask(toMaskedChars(""));
		values[2] = unmask(toMaskedChars(""));
		values[3] = unmask(toMaskedChars(""));
		values[4] = unmask(toMaskedChars(""));
		values[5] = unmask(toMaskedChars(""));
		values[6] = unmask(toMaskedChars(""));
		values[7] = unmask(toMaskedChars(""));
		values[8] = unmask(toMaskedChars(""));
		values[9] = unmask(toMaskedChars(""));
		values[10] = unmask(toMaskedChars(""));
		values[11] = unmask(toMaskedChars(""));
		values[12] = unmask(toMaskedChars(""));
		values[13] = unmask(toMaskedChars(""));
		values[14] = unmask(toMaskedChars(""));
		values[15] = unmask(toMaskedChars(""));
		values[16] = unmask(toMaskedChars(""));
		values[17] = unmask(toMaskedChars(""));
		values[18] = unmask(toMaskedChars(""));
		values[19] = unmask(toMaskedChars(""));
		values[20] = unmask(toMaskedChars(""));
		values[21] = unmask(toMaskedChars(""));
		values[22] = unmask(toMaskedChars(""));
		values[23] = unmask(toMaskedChars(""));
		values[24] = unmask(toMaskedChars(""));
		values[25] = unmask(toMaskedChars(""));
		values[26] = unmask(toMaskedChars(""));
		values[27] = unmask(toMaskedChars(""));
		values[28] = unmask(toMaskedChars(""));
		values[29] = unmask(toMaskedChars(""));
		values[30] = unmask(toMaskedChars(""));
		values[31] = unmask(toMaskedChars(""));
		values[32] = unmask(toMaskedChars(""));
		strings = values;
		unreadTopicsQuery = new SqlStatement(unmask(toMaskedChars("")));
		readTopicsQuery = new SqlStatement(unmask(toMaskedChars("")));
		topicCountQuery = new SqlStatement(unmask(toMaskedChars("")));
		messageCountQuery = new SqlStatement(unmask(toMaskedChars("")));
		updateTopicQuery = new NamedStatement(unmask(toMaskedChars("")));
		diskUsageQuery = new SqlStatement(unmask(toMaskedChars("")));
	}

	/**
	 * Returns the characters of the text. When the text is shorter than two characters, its first
	 * character is also XORed with 0x4d before unmask runs.
	 */
	private static char[] toMaskedChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x4d;
		}
		return chars;
	}

	/*
	 * XORs each character with a five-value repeating key
	 */
	private static String unmask(char[] chars) {
		// Changes the array in place and picks the key by position i % 5, so index 7 uses the
		// remainder-2 key, 41. intern() makes equal results share one String instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
