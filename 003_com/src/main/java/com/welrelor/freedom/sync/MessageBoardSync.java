/*
 * Keeps a shared message board as a SharedLink with a board id and a cached topic count. A
 * negative count read from storage triggers recountTopics, which queries the total and schedules a
 * task to write it back. addTopics adds to the in-memory count and to one TopicCountUpdater per
 * board; that updater is kept in the database queue's record map under a prefix plus the id, and
 * when it runs it writes its pending delta. Linked boards forward counting and reads to the record
 * returned by resolveLink(1).
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Task;
import com.welrelor.util.WrappedException2;

import java.sql.ResultSet;
import java.util.Map;

public class MessageBoardSync extends SharedLink {
	/**
	 * Cached topic total. A negative stored value means unknown, and onRead then recomputes it.
	 */
	int topicCount;
	long boardId;
	private static QueryInfo syncState = new QueryInfo();
	public static final String typeKey = decode(toChars(""));
	private static String[] stringTable = new String[] {decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
	private static SqlStatement topicsQuery = new SqlStatement(decode(toChars("")));
	static NamedStatement recordUpdateQuery = new NamedStatement(decode(toChars("")));
	private static NamedStatement counterUpdateQuery = new NamedStatement(decode(toChars("")));
	protected Map topicMap;
	/**
	 * Collects topic-count changes for one board: addTopics raises count, and run binds that delta
	 * and then the board id to counterUpdateQuery. A zero delta writes nothing, and errors are
	 * logged with the board id instead of being thrown.
	 */
	private class TopicCountUpdater implements Runnable {
		private static String logPrefix = decodeXor(stringToChars(""));;
		private long topicId;
		private int count;

		TopicCountUpdater() throws Exception {
			// Captures the board id when the updater is created, because run executes later on a
			// scheduled task.
			topicId = getId();
		}
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				if (count!=0) {
					UpdateBinding update = counterUpdateQuery.prepare();
					int index =1 ;
					update.setInt(index++, count);
					update.setLong(index++, topicId);
					update.executeUpdate2();
					DatabaseManager.resumeQueue();
				}
			} catch (Throwable e) {
				AbstractLogger.getInstance().logErrorMessageAt(0, 
					logPrefix+topicId, e);
			}
		}
		private static char[] stringToChars(String word) {
			char[] vals = word.toCharArray();
			if (vals.length<2)
				vals[0]^=0x43;
			return vals;
		}
		private static String decodeXor(char[] vals) {
			for (int i=0; vals.length>i; i++) {
				vals[i]^=((i%5)==0)? 0x1: (i%5)==1? 0x22: (i%5)==2? 0x1e: 
					(i%5)==3?0x4: 0x43;
			}
			return new String(vals).intern();
		}
	}
	
	@Override
	protected int getParentType() {
		return 5;
	}
	@Override
	protected int[] getSupportedTypes() {
		return typeIds;
	}
	private static final int[] typeIds = new int[] {3};
	@Override
	protected QueryInfo createQueryInfo() {
		return syncState;
	}
	@Override
	protected int schemaVersion() {
		return 4;
	}
	@Override
	public String getTableName() {
		return typeKey;
	}
	@Override
	protected void describe(MessageSink out) {
		super.describe(out);
		out.showMessage(stringTable[3]);
		out.showMessageWithFlag(stringTable[2], false);
	}
	@Override
	protected void writeValues(ValueWriter out) throws Exception {
		// writeKeys writes the base values and boardId, and topicCount follows; onRead reads
		// boardId and then topicCount in the same order.
		writeKeys(out);
		out.writeInt(topicCount);
	}
	@Override
	protected void writeKeys(ValueWriter out) throws Exception {
		super.writeValues(out);
		out.writeTime(boardId);
	
	}
	@Override
	protected void onRead(ResultReader in) throws Exception {
		super.onRead(in);
		boardId = in.readTime();
		topicCount = in.readInt();
		if (topicCount<0) {
			recountTopics();
		}
	}
	public void recountTopics() {
		long id = 0;
		try {
			id = getId();
			AbstractLogger.getInstance().logMessageAt(4, stringTable[0]+id);
			// The field is updated at once, while the stored row is updated later by the scheduled
			// task. The count and id are copied into final locals because the anonymous Task can
			// only capture effectively final values.
			int count = queryTopicCount();
			topicCount= count;
			final int topicCount = count;
			final long fid=id;
			RuntimeState.getService().scheduleTask(2, new Task() {
				public void execute() throws Exception {
					UpdateBinding update = recordUpdateQuery.prepare();
					update.addInt(topicCount);
					update.addLong(fid);
					update.executeUpdate2();
				}
			}, false);
		} catch (Throwable e) {
			// If the count query throws, topicCount keeps its previous value and only the log
			// entry with the board id records the failure.
			AbstractLogger.getInstance().logErrorMessageAt(
				0, stringTable[1]+id, e);
		}
	}
	private int queryTopicCount() throws Exception {
		// A linked board has no topics of its own here and reports 0 without querying. Otherwise
		// the board id is bound and the first column of the first result row is read.
		if (isLinked()) return 0;
		ResultSetQuery query = topicsQuery.prepare();
		int index=1;
		query.setLong(index++, getId());
		ResultSet set = query.executeQuery2();
		set.next();
		int count = set.getInt(1);
		set.close();
		return count;

	}
	public void setBoardId(long boardId) {
		this.boardId = boardId;
		markDirty();
	}
	public long getBoardId() {
		onLoad();
		return boardId;
	}

	public MessageBoardSync() {
	}

	public MessageBoardSync(MessageBoardDatum folder, UserAccount context) throws Exception {
		super(folder, context);
	}
	private TopicCountUpdater getTopicCounter() {
		try {
			// The key is a fixed prefix followed by the id, so each board maps to one entry.
			// addTopics is synchronized, and it is the only caller, so a board's check-then-put
			// runs under that board's lock; while the entry stays in the map, later calls add to
			// the existing updater instead of scheduling another.
			String key = new String(stringTable[6]+getId());
			TopicCountUpdater counter = (TopicCountUpdater) DatabaseManager.getQueue().getRecordMap().get(key);
			if (counter == null) {
				counter = new TopicCountUpdater();
				DatabaseManager.getQueue().getRecordMap().put(key, counter);
				DatabaseManager.executeTask(2, counter, false);
			}
			return counter;
		} catch (Exception e) {
			throw new WrappedException2(e);
		}
	}
	public synchronized void addTopics(int topics)
	throws Exception {
		// A linked board passes the increment to the resolved target record.
		if (isLinked()) {
			((MessageBoardSync) resolveLink(1)).addTopics(topics);
			if (!MailFolder.loopGuard) return;
		}
		topicCount+=topics;
		getTopicCounter().count+=topics;
		
	}
	@Override
	public String getTableName2() {
		return stringTable[4];
	}
	@Override
	public Datum createDatum(UserAccount context, ServerContext itemContext)
	throws Exception {
		boolean loopGuard = MailFolder.loopGuard;
		MessageBoardDatum board = new MessageBoardDatum(getName());
		board.setNumTopics(getTopicCount());
		ShareSettings settings = board.getShareSettings();
		// Share data is filled only when hasLinkForUser is true. With a link record, the eight
		// access flags come from isAllowedAt for this account and the link password, and the datum
		// returns early; without one, every flag is set to true.
		if (hasLinkForUser())
			settings.shareData = getShares();
		AbstractShare linkRoot = getLinkRecord();
		if (linkRoot!=null) {
			LinkData linkData = toLinkData();
			settings.linkData = linkData;
			UserAccount linkContext = getUserAccount();
			for (int i = 0; i<8 ; i ++) {
				settings.accessFlags[i] = 
					linkRoot.isAllowedAt(linkContext, linkData.linkPassword,i);
				if (loopGuard) break;
			}
			if (!loopGuard) {
				board.setId(getId());
				return board;
			}
		}
		for (int i = 0; i<8 ; i ++) {
			settings.accessFlags[i] = true;
			if (loopGuard) break;
		}
		board.setId(getId());
		return board;
	}
	public int getTopicCount() throws Exception {
		// A linked board reports the count of the record returned by resolveLink(1), not its own
		// field.
		if (isLinked())
			return ((MessageBoardSync) resolveLink(1)).getTopicCount();
		else
			return topicCount;
	}
	@Override
	protected String getDatabaseName() {
		return stringTable[5];
	}
	@Override
	public boolean isVersioned() {
		return true;
	}
	@Override
	public long getLockTimeout() {
		// Returns five minutes (300000 ms) when clustered and thirty minutes (1800000 ms)
		// otherwise.
		if (RuntimeState.getService().isClustered())
			return (5*60*1000);
		else 
			return (30*60*1000);
	}
	private static char[] toChars(String word) {
		char[] vals = word.toCharArray();
		if (vals.length<2)
			vals[0]^=0x38;
		return vals;
	}
	private static String decode(char[] vals) {
		// Changes each character in place with XOR, using one of five constants chosen by the
		// position modulo 5, and returns the interned string.
		for (int i=0; vals.length>i; i++) {
			vals[i]^=((i%5)==0)? 0x4b: (i%5)==1? 0x75: (i%5)==2? 0x18: 
				(i%5)==3?0x37: 0x38;
		}
		return new String(vals).intern();
	}
}
