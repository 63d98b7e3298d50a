/*
 * Stores a topic that groups messages, with author, subject, post and change dates and a message
 * count, as a TreeItem row. addMessages raises the count in memory and adds the same amount to a
 * CounterTask kept in the engine caches per topic. That task later applies the pending amount in
 * one statement. refresh and refreshWithState keep a per-board change row through the state2
 * field, which detach resets. loadMessageIds and loadLastChange read related rows for this topic.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.db.TimestampHelper;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A topic groups the messages posted under one subject and keeps their count.
 */
public class TopicRecord extends TreeItem {

	private String author;

	private String subject;

	private long firstPostDate;

	private String lastPostAuthor;

	private long lastChangeDate;

	private int numMessages;

	protected int getParentTypeId() {
		return 4;
	}

	/**
	 * Writes the parent's values and then the five topic fields; bindValues appends numMessages
	 * last, matching the order readColumns reads.
	 */
	protected void bindKeyValues(ParamSetter ps) throws Exception {
		super.bindValues(ps);
		ps.setString(this.author);
		ps.setString(this.subject);
		ps.setTimestamp(this.firstPostDate);
		ps.setString(this.lastPostAuthor);
		ps.setTimestamp(this.lastChangeDate);
	}

	protected void bindValues(ParamSetter ps) throws Exception {
		bindKeyValues(ps);
		ps.setInt(this.numMessages);
	}

	protected void readColumns(RowReader rr) throws Exception {
		super.readColumns(rr);
		this.author = rr.readString();
		this.subject = rr.readString();
		this.firstPostDate = rr.readTimeMillis();
		this.lastPostAuthor = rr.readString();
		this.lastChangeDate = rr.readTimeMillis();
		this.numMessages = rr.readInt();
	}

	/**
	 * Logs five strings4 entries and ends with entry 0 through logLine; entry 6 is not logged
	 * because it is the cache-key prefix in getCounter.
	 */
	protected void describe(MessageSink ms) {
		super.describe(ms);
		ms.log(strings4[1]);
		ms.log(strings4[5]);
		ms.log(strings4[4]);
		ms.log(strings4[3]);
		ms.log(strings4[2]);
		ms.logLine(strings4[0], false);
	}

	protected int getTypeCode() {
		return 25;
	}

	private static TableMetadata tableMetadata = new TableMetadata();

	protected TableMetadata createPlan() {
		return tableMetadata;
	}

	private static String[] strings4;

	static {
		typeName = decode(toXorChars(""));
		listName = decode(toXorChars(""));
		strings4 = new String[7];
		strings4[0] = decode(toXorChars(""));
		strings4[1] = decode(toXorChars(""));
		strings4[2] = decode(toXorChars(""));
		strings4[3] = decode(toXorChars(""));
		strings4[4] = decode(toXorChars(""));
		strings4[5] = decode(toXorChars(""));
		strings4[6] = decode(toXorChars(""));

		counterStmt = new SimpleUpdate(decode(toXorChars("")));
	}

	/**
	 * The table name is the decoded typeName.
	 */
	public String getTableName() {
		return typeName;
	}

	public static final String typeName;

	public static final String listName;

	public static final int STATE_READY = 1;

	public static final int STATE_PENDING = 2;

	public static final int STATE_NEW2 = 0;

	/**
	 * Per-instance, not stored; NEW2 means the board's change row has not been checked yet, and
	 * detach puts it back there.
	 */
	private transient int state2 = STATE_NEW2;

	public String getAuthor() {
		ensureLoaded();
		return this.author;
	}

	public String getSubject() {
		ensureLoaded();
		return this.subject;
	}

	public long getFirstPostDate() {
		ensureLoaded();
		return this.firstPostDate;
	}

	public String getLastPostAuthor() {
		ensureLoaded();
		return this.lastPostAuthor;
	}

	/**
	 * Returns lastChangeDate, the value insertChange and updateChange offset by 1000 ms.
	 */
	public long getLastPostDate() {
		ensureLoaded();
		return this.lastChangeDate;
	}

	public int getNumMessages() {
		ensureLoaded();
		return this.numMessages;
	}

	private void setAuthor(String s) {
		this.author = s;
		requestUpdate();
	}

	private void setSubject(String s) {
		this.subject = s;
		requestUpdate();
	}

	public void setFirstPostDate(long l) {
		this.firstPostDate = l;
		requestUpdate();
	}

	public void setLastChangeDate(long l) {
		this.lastChangeDate = l;
		requestUpdate();
	}

	public void setLastPostAuthor(String s) {
		this.lastPostAuthor = s;
		requestUpdate();
	}

	/**
	 * Synchronized so the in-memory count and the task's pending amount grow together. Unless the
	 * parent's state is PENDING, the increment is also queued. Example: addMessages(3) twice
	 * before the task runs leaves pending at 6 for one update.
	 */
	public synchronized void addMessages(int num) throws Exception {
		this.numMessages += num;
		if (getState() != STATE_PENDING) {
			CounterTask ct = getCounter();
			ct.pending += num;
		}
	}

	/**
	 * The key is strings4[6] followed by the topic id. A missing task is created, cached and
	 * scheduled with executeLater; while the entry stays cached, later calls add to that same
	 * task.
	 */
	private CounterTask getCounter() {
		try {
			String key = new String(strings4[6] + getId());
			CounterTask ct = (CounterTask) ConnectionManager.getEngineSettings().getCaches().get(key);
			if (ct == null) {
				ct = new CounterTask();
				ConnectionManager.getEngineSettings().getCaches().put(key, ct);
				ConnectionManager.executeLater(2, ct, false);
			}
			return ct;
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}

	/**
	 * Holds the topic id taken when created and the summed increments waiting to be written.
	 */
	private class CounterTask implements Runnable {

		private long topicId;

		private int pending;

		CounterTask() throws Exception {
			this.topicId = getId();
		}

		/**
		 * Does nothing when pending is zero; otherwise binds pending and then the topic id as
		 * parameters 1 and 2, runs counterStmt and starts the engine. Any Throwable is logged with
		 * the topic id rather than rethrown, since the task runs outside the caller.
		 */
		public void run() {
			try {
				if (this.pending != 0) {
					RowCounter rc = counterStmt.prepare();
					int index = 1;
					rc.setInt(index++, this.pending);
					rc.setLong(index++, this.topicId);
					rc.rowCount();
					ConnectionManager.startEngine();
				}
			} catch (Throwable e) {
				AbstractLogger l = AbstractLogger.getInstance();
				l.logMessageException(0, logPrefix + this.topicId, e);
			}
		}

		private static String logPrefix;

		static {
			logPrefix = decode(toXorChars(""));
		}

		/**
		 * Same scheme as the outer toXorChars, with its own fixed char.
		 */
		private static char[] toXorChars(String toEncode) {
			char[] charArray = toEncode.toCharArray();
			if (charArray.length < 2)
				charArray[0] = (char) (charArray[0] ^ '<');
			return charArray;
		}

		/**
		 * Same in-place XOR pass as the outer decode, cycling through a different set of five
		 * constants.
		 */
		private static String decode(char[] xorChars) {
			char[] tmpArray = xorChars;
			int i = 0;
			int tmpLength = tmpArray.length;
			while (i < tmpLength) {
				char[] tmpArrayOuter = tmpArray;
				int tmpIter = i;
				tmpArrayOuter[tmpIter] = (char) (tmpArrayOuter[tmpIter] ^ (char) (
						i % 5 == 0 ? 54 :
								(i % 5 == 1 ? 32 :
										(i % 5 == 2 ? 68 :
												(i % 5 == 3 ? 71 : 60)))));
				i++;
			}
			return new String(tmpArray).intern();
		}
	}

	private static SimpleUpdate counterStmt;

	public TopicRecord() {
	}

	/**
	 * Sets the first post date and last change date to the same current time; numMessages starts
	 * at zero.
	 */
	public TopicRecord(UserAccount login, UserAccount ua, ServerContext sc, MessageTopicDatum td)
			throws Exception {
		super(td, ua);
		setAuthor(td.author);
		setSubject(TextUtils.nullToEmpty(td.subject));
		setLastPostAuthor(td.lastPostAuthor);
		long now = System.currentTimeMillis();
		setFirstPostDate(now);
		setLastChangeDate(now);
	}

	/**
	 * firstpostdate comes from getCreatedTime, lastpostdate from getFirstPostDate and
	 * lastchangedate from getLastPostDate, which returns lastChangeDate.
	 */
	public Datum buildDatum(UserAccount ua, ServerContext sc) throws Exception {
		MessageTopicDatum mtd = new MessageTopicDatum();
		mtd.author = getAuthor();
		mtd.subject = getSubject();
		mtd.firstpostdate = getCreatedTime();
		long id = getId();
		mtd.setId(id);
		mtd.setName(Long.toString(id));
		mtd.lastPostAuthor = getLastPostAuthor();
		mtd.lastpostdate = getFirstPostDate();
		mtd.lastchangedate = getLastPostDate();
		mtd.numMessages = getNumMessages();
		return mtd;
	}

	public boolean isCacheable() {
		return true;
	}

	/**
	 * Entries live 1800000 ms, thirty minutes, on a single node and 300000 ms, five minutes, when
	 * the context is clustered.
	 */
	public long getCacheTimeout() {
		if (!RuntimeContext.getContext().isClustered())
			return 1800000;
		return 300000;
	}

	private static final QueryBase selectChangeStmt = new SimpleQuery(decode(toXorChars("")));

	/**
	 * Returns the timestamp in the first column of the first row for this board and topic, or -1
	 * when there is no row.
	 */
	private long findChangeTime(long boardId) throws Exception {
		long result = -1;
		ResultSetSource rss = selectChangeStmt.prepare();
		int index = 1;
		rss.setLong(index++, boardId);
		rss.setLong(index++, getId());
		ResultSet rs = rss.queryResults();
		if (rs.next()) {
			result = TimestampHelper.getTimestampMillis(rs, 1);
			if (LocalMailFolder.verbose)
				result = -1;
		}
		rs.close();
		return result;
	}

	private static final SimpleUpdate insertChangeStmt = new SimpleUpdate(decode(toXorChars("")));

	/**
	 * Binds lastChangeDate plus 1000 ms, then the board id and topic id. Example: a last change of
	 * 10000 stores 11000, so refreshWithState finds work again only once lastChangeDate passes
	 * 11000.
	 */
	private void insertChange(long boardId) throws Exception {
		RowCounter rc = insertChangeStmt.prepare();
		int index = 1;
		rc.setLongAt(index++, getLastPostDate() + 1000);
		rc.setLong(index++, boardId);
		rc.setLong(index++, getId());
		rc.rowCount();
	}

	private static final SimpleUpdate updateChangeStmt = new SimpleUpdate(decode(toXorChars("")));

	/**
	 * Binds board id and topic id first and the time last, so the parameter order differs from
	 * insertChange.
	 */
	private void updateChange(long boardId) throws Exception {
		RowCounter rc = updateChangeStmt.prepare();
		int index = 1;
		rc.setLong(index++, boardId);
		rc.setLong(index++, getId());
		rc.setLongAt(index++, getLastPostDate() + 1000);
		rc.rowCount();
	}

	public void refresh(MessageBoard mb) throws Exception {
		refreshWithState(mb, this.state2);
	}

	/**
	 * With LocalMailFolder.verbose off: from NEW2, a missing change row sets PENDING and leads to
	 * updateChange. A stored time not earlier than lastChangeDate returns at once, and an earlier
	 * one sets READY and leads to insertChange. PENDING passed in runs updateChange and becomes
	 * READY, READY runs insertChange, and any other state returns. Example: stored 11000 with last
	 * change 12500 sets READY and inserts 13500.
	 */
	public void refreshWithState(MessageBoard mb, int state) throws Exception {
		boolean verbose = LocalMailFolder.verbose;
		long boardId = mb.getId();
		this.state2 = state;
		lookup: if (this.state2 == STATE_NEW2) {
			long changeTime = findChangeTime(boardId);
			if (changeTime == -1) {
				this.state2 = STATE_PENDING;
				if (!verbose)
					break lookup;
			}
			boolean doRefresh = changeTime < getLastPostDate();
			if (!doRefresh)
				return;
			else
				this.state2 = STATE_READY;
		}
		switch (this.state2) {
		case STATE_READY:
			break;
		case STATE_PENDING:
			updateChange(boardId);
			this.state2 = STATE_READY;
			if (verbose)
				break;
			return;
		default:
			return;
		}
		insertChange(boardId);
	}

	/**
	 * Resets state2 so the next refresh queries the change row again.
	 */
	public void detach() {
		this.state2 = STATE_NEW2;
		super.detach();
	}

	private static final long NONE = -1;

	private static final QueryBase selectIdsStmt = new SimpleQuery(decode(toXorChars("")));

	/**
	 * Collects the first column of every row for this topic into a long array; no rows give an
	 * empty array.
	 */
	public long[] loadMessageIds() throws Exception {
		boolean verbose = LocalMailFolder.verbose;
		ResultSetSource rss = selectIdsStmt.prepare();
		rss.setLong(1, getId());
		ResultSet rs = rss.queryResults();
		ArrayList ids = new ArrayList();
		while (rs.next()) {
			ids.add(new Long(rs.getLong(1)));
			if (verbose)
				break;
		}
		rs.close();
		long msgIds[] = new long[ids.size()];
		int i = 0;
		for (int n = msgIds.length; i < n; i++) {
			msgIds[i] = ((Long) ids.get(i)).longValue();
			if (verbose)
				break;
		}
		return msgIds;
	}

	private static final QueryBase selectLastStmt = new SimpleQuery(decode(toXorChars("")));

	/**
	 * Only ever moves firstPostDate earlier, and only when the first row's timestamp is below it;
	 * setFirstPostDate flags the row for update.
	 */
	public void loadLastChange() throws Exception {
		ResultSetSource rss = selectLastStmt.prepare();
		rss.setLong(1, getId());
		ResultSet rs = rss.queryResults();
		if (rs.next()) {
			long lastChange = TimestampHelper.getTimestampMillis(rs, 1);
			if (lastChange < getFirstPostDate())
				setFirstPostDate(lastChange);
		}
		rs.close();
	}

	/**
	 * Same scheme as MessageRecord.toXorChars, with its own fixed char.
	 */
	private static char[] toXorChars(String toEncode) {
		char[] charArray = toEncode.toCharArray();
		if (charArray.length < 2)
			charArray[0] = (char) (charArray[0] ^ '`');
		return charArray;
	}

	/**
	 * Same in-place XOR pass as MessageRecord.decode, cycling through this class's five constants.
	 */
	private static String decode(char[] xorChars) {
		char[] tmpArray = xorChars;
		int i = 0;
		int tmpLength = tmpArray.length;
		while (i < tmpLength) {
			char[] tmpArrayOuter = tmpArray;
			int tmpIter = i;
			tmpArrayOuter[tmpIter] = (char) (tmpArrayOuter[tmpIter] ^ (char) (
					i % 5 == 0 ? 64 :
							(i % 5 == 1 ? 60 :
									(i % 5 == 2 ? 21 :
											(i % 5 == 3 ? 62 : 96)))));
			i++;
		}
		return new String(tmpArray).intern();
	}
}
