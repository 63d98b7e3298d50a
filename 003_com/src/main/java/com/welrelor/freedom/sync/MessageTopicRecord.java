/*
 * Persists a message topic: author, subject, last post author and date, last change date and a
 * message count. The class extends a shared item base whose writeValues and onRead must list these
 * columns in the same order. addMessages updates the count in memory and collects each delta in
 * one CounterUpdater per topic. That updater is found by name in the queue's record map and
 * applied later as a single SQL update. syncWith keeps a transient per-board state and compares a
 * stored timestamp with lastChangeDate to decide which range statement to write. detach resets
 * that state to idle.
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
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.jdbc.TimestampUtil;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Message topic record.
 */
public class MessageTopicRecord extends com.welrelor.freedom.share.Item
{
	public static final String tableName = decode(toChars(""));
	public static final String typeName = decode(toChars(""));

	/**
	 * The values held in syncState. IDLE tells syncWith to consult the stored timestamp first;
	 * PENDING and SYNCED choose which range statement it writes.
	 */
	public static final int STATE_PENDING = 1;

	public static final int STATE_SYNCED = 2;

	public static final int STATE_IDLE = 0;

	/* state of update */
	private transient int syncState = STATE_IDLE;
	private String author;
	private String subject;
	private long lastPostDate;
	private String lastPostAuthor;
	private long lastChangeDate;
	private int numMessages;

	/**
	 * One descriptor is shared by every instance and returned from createQueryInfo.
	 */
	private static QueryInfo descriptor = new QueryInfo();

	/**
	 * Binds the pending message delta and then the topic id; executed by CounterUpdater.
	 */
	private static NamedStatement	counterStatement =
		new NamedStatement(decode(toChars("")));

	private static final StatementBase selectStartStatement =
		new SqlStatement(decode(toChars("")));

	private static final NamedStatement	updateRangeStatement =
		new NamedStatement(decode(toChars("")));

	private static final NamedStatement	resetRangeStatement =
		new NamedStatement(decode(toChars("")));

	/**
	 * Sentinel returned by findEndId when there is no stored row. Real results are timestamps in
	 * milliseconds.
	 */
	private static final long NO_RESULT = -1L;

	private static final StatementBase selectChildIdsStatement =
		new SqlStatement(decode(toChars("")));

	private static final StatementBase selectLastIdStatement =
		new SqlStatement(decode(toChars("")));

	@Override
	protected int getParentType() {
		return 4;
	}

	/**
	 * Overridden in order to write values to the db.
	 */
	protected void writeHeader(ValueWriter out) throws Exception
	{
		// Calls the superclass writeValues directly, so base columns come first. The field order
		// below must mirror onRead.
		super.writeValues(out);

		out.writeString(author);
		out.writeString(subject);
		out.writeTime(lastPostDate);
		out.writeString(lastPostAuthor);
		out.writeTime(lastChangeDate);
	}

	/**
	 * Overridden in order to write values to the db.
	 */
	@Override
	protected void writeValues(ValueWriter out) throws Exception
	{
		// numMessages is written last, matching where onRead reads it.
		writeHeader(out);
		out.writeInt(numMessages);
	}

	/**
	 * Overridden in order to read values from the db.
	 */
	@Override
	protected void onRead(ResultReader in) throws Exception
	{
		super.onRead(in);

		author = in.readString();
		subject = in.readString();
		lastPostDate = in.readTime();
		lastPostAuthor = in.readString();
		lastChangeDate = in.readTime();
		numMessages = in.readInt();
	}

	/**
	 * Describes the database operations.
	 */
	@Override
	protected void describe(MessageSink log)
	{
		super.describe(log);
		log.showMessage(strings7[5]);
		log.showMessage(strings7[3]);
		log.showMessage(strings7[2]);
		log.showMessage(strings7[1]);
		log.showMessage(strings7[4]);
		log.showMessageWithFlag(strings7[0], false);
	}

	@Override
	protected int schemaVersion()
	{
		return 25;
	}

	@Override
	protected QueryInfo createQueryInfo()
	{
		return descriptor;
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	public String getAuthor()
	{
		ensureLoaded();
		return author;
	}

	public String getSubject()
	{
		ensureLoaded();
		return subject;
	}


	public long getLastPostDate()
	{
		ensureLoaded();
		return lastPostDate;
	}

	public String getLastPostAuthor()
	{
		ensureLoaded();
		return lastPostAuthor;
	}

	public long getLastChangeDate()
	{
		ensureLoaded();
		return lastChangeDate;
	}

	public int getNumMessages()
	{
		ensureLoaded();
		return numMessages;
	}

	private void setAuthor(String author)
	{
		this.author = author;
		markDirty();
	}

	private void setSubject(String subject)
	{
		this.subject = subject;
		markDirty();
	}


	public void setLastPostDate(long lastPostDate)
	{
		this.lastPostDate = lastPostDate;
		markDirty();
	}
	public void setLastChangeDate(long changeDate)
	{
		this.lastChangeDate = changeDate;
		markDirty();
	}

	public void setLastPostAuthor(String lastPostAuthor)
	{
		this.lastPostAuthor = lastPostAuthor;
		markDirty();
	}

	/**
	 * Synchronized on this record. The in-memory count always changes, but the delta is queued for
	 * the database only while the state is not SYNCED. For example, addMessages(3) then
	 * addMessages(2) before the updater runs leaves pendingCount at 5, applied in one statement.
	 */
	public synchronized void addMessages(int num) throws Exception
	{
		numMessages += num;
		
		if ((syncState != STATE_SYNCED)) {
			/* collate our changes */
			getCounter().pendingCount += num;
		}
	}

	/**
	 * Looks up the updater under a fixed prefix plus this topic's id. If none is found, it creates
	 * one, registers it and schedules it. Registering before scheduling lets later calls in that
	 * window add to the same instance. Checked exceptions are rethrown unchecked.
	 */
	private CounterUpdater getCounter() {
		try {
			String name = new String(strings7[6] + getId());
			CounterUpdater counter =
				(CounterUpdater) DatabaseManager.getQueue().getRecordMap().get(name);

			if (counter == null) {
				counter = new CounterUpdater();
				DatabaseManager.getQueue().getRecordMap().put(name, counter);
				DatabaseManager.executeTask(2, counter, false);
			}

			return counter;
		} catch (Exception e) {
			throw new WrappedException2(e);
		}
	}

	/**
	 * Captures the topic id at construction, so run binds that id even though it executes later on
	 * another thread.
	 */
	private class CounterUpdater implements Runnable {
		private int pendingCount;
		private long originId;
		private static String prefix =
			unscramble(scrambledChars(""));

		CounterUpdater() throws Exception {
			originId = MessageTopicRecord.this.getId();
		}

		public void run() {
			try {
				// Skips the database when the deltas cancel out, for example +3 then -3. The queue
				// is resumed only after an update has run.
				if (pendingCount != 0) {
					UpdateBinding updater = MessageTopicRecord.counterStatement.prepare();
					int param = 1;
					updater.setInt(param++, pendingCount);
					updater.setLong(param++, originId);
					updater.executeUpdate2();
					DatabaseManager.resumeQueue();
				}
			} catch (Throwable e) {
				// Logs the error with the topic id and swallows it, so the scheduled task does not
				// propagate failures.
				AbstractLogger.getInstance().logErrorMessageAt(
					0, prefix + originId, e);
			}
		}

		private static char[] scrambledChars(String in) {
			char[] chars = in.toCharArray();

			if (chars.length < 2) {
				chars[0] = (char)(chars[0]^93);

			}
			return chars;
		}

		private static String unscramble(char[] in) {
			int length = in.length;
			for (int i = 0; (length = in.length) > i; i++) {
				in[i] ^= (new int[] {
					21,
					105,
					74,
					12,
					93}
					)[i%5];
			}
			return new String(in).intern();
		}
	}

	/**
	 * No arg ctor
	 */
	public MessageTopicRecord() {
	}

	/**
	 * Creation ctor.
	 */
	public MessageTopicRecord(UserAccount createdUser, UserAccount modUser,
		ServerContext context,
		MessageTopicDatum datum) throws Exception {

		super(datum, modUser);

		setAuthor(datum.author);
		// A null subject is stored as an empty string; the author fields are stored as given.
		setSubject(StringUtils.nullToEmpty(datum.subject));
		setLastPostAuthor(datum.lastPostAuthor);
		// Both dates share one clock reading, so a new topic starts with lastPostDate equal to
		// lastChangeDate.
		long now = System.currentTimeMillis();
		setLastPostDate(now);
		setLastChangeDate(now);
	}

	/**
	 * Create a copy of the datum for transmission.
	 */
	@Override
	public Datum createDatum(UserAccount user, ServerContext context)
		throws Exception {
		MessageTopicDatum datum = new MessageTopicDatum();
		datum.author = getAuthor();
		datum.subject = getSubject();
		// firstpostdate comes from the item's creation time, not from lastPostDate.
		datum.firstpostdate = getCreatedTime();
		long id = getId();
		datum.setId(id);
		// The name is the decimal id; id 42 gives "42".
		datum.setName(Long.toString(id));
		datum.lastPostAuthor = getLastPostAuthor();
		datum.lastpostdate = getLastPostDate();
		datum.lastchangedate = getLastChangeDate();
        datum.numMessages = getNumMessages();
		return datum;
	}

	@Override
	public boolean isVersioned()
	{
		return true;
	}

	@Override
	public long getLockTimeout() {
		return RuntimeState.getService().isClustered() ? 
			// 5 minutes
			300000L :
			// 30 minutes
			1800000L;
	}

	/**
	 * @return the timestamp stored for the given sync id, or NO_RESULT.
	 */
	private long findEndId(long id) throws Exception {
		// Binds the board sync id and then this topic's id, and reads column 1 of the first row as
		// milliseconds.
		ResultSetQuery select = selectStartStatement.prepare();
		int pos = 1;
		select.setLong(pos++, id);
		select.setLong(pos++, getId());
		ResultSet rs = select.executeQuery2();
		long start;
		if (rs.next()) {
			start = TimestampUtil.getTimestampMillis(rs, 1);
		} else {
			start = NO_RESULT;
		}
		rs.close();
		return start;
	}

	private void writeSyncStart(long endId) throws Exception {
		UpdateBinding updateRange = updateRangeStatement.prepare();
		int pos = 1;
		// Stores lastChangeDate + 1000, so 1,000,000 becomes 1,001,000. If findEndId later reads
		// this value back, it is at least lastChangeDate, and an idle syncWith returns early until
		// the topic changes.
		updateRange.setTimestamp(pos++,
			getLastChangeDate() + 1000L);
		updateRange.setLong(pos++, endId);
		updateRange.setLong(pos++, getId());
		updateRange.executeUpdate2();
	}

	private void writeSyncEnd(long endId) throws Exception {
		UpdateBinding reset = resetRangeStatement.prepare();
		int pos = 1;		
		// Same values as writeSyncStart, but bound as sync id, topic id, timestamp to match the
		// reset statement.
		reset.setLong(pos++, endId);
		reset.setLong(pos++, getId());
		reset.setTimestamp(pos++,
			getLastChangeDate() + 1000L);
		reset.executeUpdate2();
	}

	/**
	 * Sync this topic with a MessageBoardSync
	 */
	public void syncWith(MessageBoardSync sync) throws Exception	{
		// Passes the current field, so a state left by an earlier call carries over until detach
		// sets IDLE.
		syncWith(sync, syncState);	
	}
		
	/**
	 * Sync this topic with a MessageBoardSync
	 */
	public void syncWith(MessageBoardSync sync,
		int state)		throws Exception
	{
		long endId;
		long syncId = sync.getId();

		syncState = state;

			
		// Idle path: no stored row means SYNCED and the reset statement runs. A stored value at or
		// after lastChangeDate means nothing changed, so the method returns. An older value means
		// PENDING. For example, stored 3000 with lastChangeDate 4000 leads to writeSyncStart.
		if (syncState == STATE_IDLE) {
			endId = findEndId(syncId);
			
			if (endId == NO_RESULT) {
				syncState = STATE_SYNCED;
			} else if (endId >= getLastChangeDate()) {
				return;
			} else {
				syncState = STATE_PENDING;
			}
		}

		switch (syncState) {
			case STATE_PENDING:
				writeSyncStart(syncId);
				break;
			// After the reset is written the state becomes PENDING, so the next call without a
			// state argument writes the start statement.
			case STATE_SYNCED:
				writeSyncEnd(syncId);	
				syncState = STATE_PENDING;
				break;
			// Any other state value writes nothing.
			default:
				break;
		}
	}

	/**
	 * Resets the sync state.
	 */
	@Override
	public void detach() {
		// Resets before super.detach so the next sync consults the stored timestamp again.
		syncState = STATE_IDLE;
		super.detach();
	}
		
	/**
	 * @return an array containing ids of children.
	 */
	public long[] getChildIds() throws Exception {
		ResultSetQuery select = selectChildIdsStatement.prepare();
		select.setLong(1, getId());
		ResultSet result = select.executeQuery2();
		// Collects column 1 of every row in query order. No rows gives a zero-length array.
		ArrayList list = new ArrayList();
		while (result.next()) {
			list.add(new Long(result.getLong(1)));
		}
		result.close();
		int count = list.size();
		long[] children = new long[count];

		for (int i = 0; i < count; i++) {
			children[i] = ((Long) list.get(i)).longValue();
		}

		return children;
	}

	public void refreshLastPostDate() throws Exception {
		ResultSetQuery select = selectLastIdStatement.prepare();
		select.setLong(1, getId());
		ResultSet result = select.executeQuery2();
		if (result.next()) {
			long date = TimestampUtil.getTimestampMillis(result, 1);
			// Only moves the date earlier. With a stored date of 2000, a query result of 1500 sets
			// 1500 and marks the record dirty, while 2500 is ignored; no row also leaves it
			// unchanged.
			if ((date < getLastPostDate())) {
				setLastPostDate(date);
			}
		}
		result.close();
	}

	private static String decode(char[] in) {
		int length = in.length;
		for (int i = 0; (length = in.length) > i; i++) {
			in[i] ^= (new int[] {
				24,
				76,
				106,
				10,
				124}
				)[i%5];
		}
		return new String(in).intern();
	}

	private static char[] toChars(String in) {
		char[] chars = in.toCharArray();

		if (chars.length < 2) {
			chars[0] = (char)(chars[0]^124);

		}
		return chars;
	}

	/**
	 * Static initializers run in source order, so this array is filled after the statements above.
	 * Only instance methods read it.
	 */
	private static String[] strings7 = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

}
