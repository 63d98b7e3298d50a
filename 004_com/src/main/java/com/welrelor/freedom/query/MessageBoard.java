/*
 * Models a shareable message board with type code 4, parent type code 5 and child type code 3,
 * which stores a revision time and a topic count after the inherited columns. The count lives in
 * memory and reaches the database in two ways. refreshCount recounts through selectStatement and
 * schedules an absolute write through updateStatement. addCount adds deltas to a per-board
 * CountUpdater held in the engine settings attributes, and that updater's run later writes the
 * delta through insertStatement. A negative stored count triggers a recount when the row is read,
 * and linked boards pass count reads and additions to the board returned by followLink(1).
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.WrappedThrowable;

import java.sql.ResultSet;
import java.util.Map;

public class MessageBoard extends com.welrelor.freedom.attachments.ShareableDatum {
    @Override
    protected int getParentTypeId() {
        return 5;
    }

    @Override
    protected int[] getChildTypes() {
        return TYPE_IDS;
    }

    @Override
    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    @Override
    protected int getTypeCode() {
        return 4;
    }

    @Override
    public String getTableName() {
        return TYPE_NAME;
    }

    @Override
    protected void describe(MessageSink print) {
        super.describe(print);
        print.log(MessageBoard.labels[4]);
        print.logLine(MessageBoard.labels[3], false);
    }

    @Override
    protected void bindValues(ParamSetter prms) throws Exception {
        // bindKeyValues writes the inherited values and revision; count follows, which matches the
        // read order in readColumns.
        this.bindKeyValues(prms);
        prms.setInt(this.count);
    }

    /**
     * Binds the inherited values and then revision, without count; bindValues calls it and then
     * adds count.
     */
    protected void bindKeyValues(ParamSetter prms) throws Exception {
        super.bindValues(prms);
        prms.setTimestamp(this.revision);
    }

    @Override
    protected void readColumns(RowReader rrdr) throws Exception {
        super.readColumns(rrdr);
        this.revision = rrdr.readTimeMillis();
        this.count = rrdr.readInt();
        // A negative count is replaced from the database: a stored -1 makes refreshCount query the
        // real value, set it at once and schedule a write of it.
        if (this.count < 0) {
            this.refreshCount();
        }
    }

    /**
     * The in-memory count changes right away, while the row is updated only when the scheduled
     * task runs. Any failure, including one from getId or the query, is logged with the board id
     * (0 if getId failed) and is not rethrown.
     */
    public void refreshCount() {
        long folderId = 0;
        try {
            folderId = this.getId();
            AbstractLogger.getInstance().logMessage(4, String.valueOf(MessageBoard.labels[0]) + folderId);
            final int newCount = this.queryCount();
            this.count = newCount;
            // Copied into final locals because the anonymous task captures them.
            final long finalId = folderId;
            RuntimeContext.getContext().scheduleTask(2,
                    new ThrowingRunnable() {

                        @Override
                        public void run() throws Exception {
                            // updateStatement takes the new count as its first parameter and the
                            // board id as its second; the returned row count is not used.
                            RowCounter updater = MessageBoard.updateStatement.prepare();
                            updater.addInt(newCount);
                            updater.addLong(finalId);
                            updater.rowCount();
                        }
                    }, false);
        } catch (Throwable thr) {
            AbstractLogger.getInstance().logMessageException(0, String.valueOf(MessageBoard.labels[1]) + folderId, thr);
        }
    }

    private int queryCount() throws Exception {
        // A linked board counts as 0 here; getCount reads the real value from the linked board
        // instead.
        if (this.isLinked()) {
            return 0;
        }
        ResultSetSource querier = selectStatement.prepare();
        querier.setLong(1, this.getId());
        ResultSet rs = querier.queryResults();
        // Moves to the first row and reads column 1 as the count; parameter 1 of the query is the
        // board id.
        rs.next();
        int result = rs.getInt(1);
        rs.close();
        return result;
    }

    public void setRevision(long rev) {
        this.revision = rev;
        this.markDirty();
    }

    public long getRevision() {
        this.ensureLoaded();
        return this.revision;
    }

    public MessageBoard() {
    }

    public MessageBoard(MessageBoardDatum md, UserAccount ac) throws Exception {
        super(md, ac);
    }

    /**
     * Keeps one CountUpdater per board id in the engine settings attributes, keyed by labels[6]
     * plus the id. The first call creates it, stores it and passes it to
     * ConnectionManager.execute, and later calls return the same object. Checked failures are
     * rethrown inside a WrappedThrowable.
     */
    private CountUpdater getCounter() {
        try {
            String key = String.valueOf(MessageBoard.labels[6]) + this.getId();
            CountUpdater result = (CountUpdater) ConnectionManager.getEngineSettings().getAttributes().get(key);
            if (result == null) {
                result = this.new CountUpdater();
                ConnectionManager.getEngineSettings().getAttributes().put(key, result);
                ConnectionManager.execute(2, result, false);
            }
            return result;
        } catch (Exception exc) {
            throw new WrappedThrowable(exc);
        }
    }

    /**
     * Synchronized on this board instance while it changes count and the shared updater's delta.
     * For example, with count 10, addCount(3) gives count 13 and adds 3 to the pending delta that
     * the updater's run writes.
     */
    public synchronized void addCount(int cnt) throws Exception {
        if (this.isLinked()) {
            // A linked board passes the call to the board returned by followLink(1) and, unless
            // verbose is set, leaves its own count unchanged.
            MessageBoard replica = (MessageBoard) this.followLink(1);
            replica.addCount(cnt);
            if (!LocalMailFolder.verbose) return;
        }
        this.count += cnt;
        CountUpdater cu = this.getCounter();
        cu.delta += cnt;
    }

    @Override
    public String getDatumType() {
        return MessageBoard.labels[5];
    }

    @Override
    public Datum buildDatum(UserAccount user, ServerContext ctx) throws Exception {
        boolean verbose = LocalMailFolder.verbose;
        MessageBoardDatum mbd = new MessageBoardDatum(this.getName());
        // Uses getCount, so a linked board reports its target's count.
        mbd.setNumTopics(this.getCount());
        ShareSettings share = mbd.getShareSettings();
        if (this.isShared()) {
            share.shareData = this.getShares();
        }
        // The linked share is looked up whether or not isLinked is true; a null result falls
        // through to the all-true flags below.
        SharedItem link = this.getLinkedShare();
        if (link != null) {
            LinkData linkData = this.toLinkData();
            share.linkData = linkData;
            UserAccount guest = this.fetch();
            int i = 0;
            // Each of the eight access flags is asked of the linked share, using the fetched
            // account and the link password; with verbose false the method returns after this
            // loop.
            while (i < 8) {
                share.accessFlags[i] = link.isAllowed(guest, linkData.linkPassword, i);
                ++i;
                if (verbose) break;
            }
            if (!verbose) {
                mbd.setId(this.getId());
                return mbd;
            }
        }
        int i = 0;
        do {
            if (i >= 8) break;
            share.accessFlags[i] = true;
            ++i;
        } while (!verbose);
        mbd.setId(this.getId());
        return mbd;
    }

    public int getCount() throws Exception {
        // Delegates to the board returned by followLink(1), so the count always comes from the
        // link's target.
        if (this.isLinked()) {
            MessageBoard replica = (MessageBoard) this.followLink(1);
            return replica.getCount();
        }
        return this.count;
    }

    @Override
    protected String getStoreName() {
        return MessageBoard.labels[2];
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public long getCacheTimeout() {
        // Cache entries expire after 300000 ms (5 minutes) when clustered and after 1800000 ms (30
        // minutes) otherwise.
        return RuntimeContext.getContext().isClustered() ? 300000 : 1800000;
    }

    private static char[] toXorChars(String s1) {
        char[] arc = s1.toCharArray();
        // Only a one-character input is changed here; longer input reaches decode unchanged.
        if (arc.length < 2) {
            arc[0] = (char)(arc[0] ^ 96);
        }
        return arc;
    }

    // XOR-decodes an obfuscated string constant with a five-character key
    private static String decode(char[] arc) {
        int i = 0;
        int n = arc.length;
        while (i < n) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 96;
                    break;
            }
            arc[i] = (char)(arc[i] ^ key);
            ++i;
        }
        return new String(arc).intern();
    }

    protected Map properties;
    public static final String TYPE_NAME;
    private static String[] labels;
    private static final int[] TYPE_IDS;
    private static TableMetadata tableMetadata;
    /**
     * Revision time in milliseconds, bound and read right after the inherited columns.
     */
    long revision;
    /**
     * Topic count held in memory; a negative value on read triggers refreshCount.
     */
    int count;
    private static SimpleQuery selectStatement;
    private static SimpleUpdate updateStatement;
    private static SimpleUpdate insertStatement;
    static {
        String[] arrstring = new String[7];
        TYPE_NAME = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[0] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[1] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[2] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[3] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[4] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[5] = MessageBoard.decode(MessageBoard.toXorChars(""));
        arrstring[6] = MessageBoard.decode(MessageBoard.toXorChars(""));
        labels = arrstring;
        TYPE_IDS = new int[]{3};
        tableMetadata = new TableMetadata();
        // selectStatement takes the board id as parameter 1; updateStatement takes the new count
        // and then the id; insertStatement takes a delta and then the id.
        selectStatement = new SimpleQuery(MessageBoard.decode(MessageBoard.toXorChars("")));
        updateStatement = new SimpleUpdate(MessageBoard.decode(MessageBoard.toXorChars("")));
        insertStatement = new SimpleUpdate(MessageBoard.decode(MessageBoard.toXorChars("")));
    }
    /**
     * Holds a pending count delta for one board id. run writes the delta through insertStatement
     * only when it is nonzero, then calls ConnectionManager.startEngine, and it logs any failure
     * instead of throwing it.
     */
    private class CountUpdater
            implements Runnable {
        private int delta;
        private long folderId;
        private static String logPrefix;

        @Override
        public void run() {
            try {
                if (this.delta != 0) {
                    RowCounter updater = insertStatement.prepare();
                    int ordinal = 1;
                    // Parameters are bound by position: 1 is the delta and 2 is the board id.
                    updater.setInt(ordinal++, this.delta);
                    updater.setLong(ordinal++, this.folderId);
                    updater.rowCount();
                    ConnectionManager.startEngine();
                }
            } catch (Throwable thr) {
                AbstractLogger.getInstance().logMessageException(0, String.valueOf(logPrefix) + this.folderId, thr);
            }
        }

        CountUpdater() throws Exception {
            // The id is taken once, at construction, from the enclosing board.
            this.folderId = MessageBoard.this.getId();
        }

        private static char[] toChars(String s1) {
            char[] arc = s1.toCharArray();
            if (arc.length < 2) {
                arc[0] = (char)(arc[0] ^ 43);
            }
            return arc;
        }

        // XOR-decodes an obfuscated string constant with a five-character key
        private static String decode(char[] arc) {
            int i = 0;
            int n = arc.length;
            while (i < n) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 120;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 43;
                        break;
                }
                arc[i] = (char)(arc[i] ^ key);
                ++i;
            }
            return new String(arc).intern();
        }

        static {
            logPrefix = CountUpdater.decode(CountUpdater.toChars(""));
        }
    }

}
