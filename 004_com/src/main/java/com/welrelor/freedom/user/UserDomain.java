/*
 * Represents a stored domain with a name, status, storage quota and user limits. Its data map
 * holds CommunityManager records keyed by name. bindValues, readColumns, describe and createPlan
 * all branch on isSyncMlEnabled, which includes the maxUsers column only when a static feature
 * check succeeds, so the column layout depends on that flag. Getters run onStore first and setters
 * end in requestUpdate. setName also lowercases the name, moves stored data for a renamed record
 * and evicts the record from the handler. checkQuota compares a cached count against maxStorage,
 * and CommunityManager.addUsage calls it before making its own check.
 */
package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RecordSession;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.relation.RelationMap;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.StreamException;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;

import java.sql.ResultSet;
import java.util.Map;

public class UserDomain extends DbRecord {
    public static final String TYPE;
    private String name;
    private String label;
    /**
     * Holds the time of the last status change in milliseconds. setStatus writes
     * System.currentTimeMillis() here, and the field is bound and read as a timestamp.
     */
    private long domainId;
    private int status;
    private long maxStorage;
    private long threshold;
    /**
     * The constructor sets this to the creation time, and it is bound as a timestamp.
     */
    private long timeLimit;
    /**
     * Starts at -1 in both constructors. It is stored and loaded only while isSyncMlEnabled
     * returns true.
     */
    private int maxUsers;
    /**
     * Also starts at -1, but unlike maxUsers it is always bound and read.
     */
    private int maxSyncMlUsers;
    private static long cachedDomainId;
    private long trialExpiration;
    private long trialDeletion;
    /**
     * setTrialExpiration resets this to 0 and incrementChangeCount raises it.
     */
    private int changeCount;
    private boolean readOnly;
    /**
     * Used only while isSyncMlEnabled is true; otherwise createPlan builds a new TableMetadata on
     * each call.
     */
    private static TableMetadata tableMetadata;
    /**
     * Reads stringTable[13] for each instance, after the static block has filled the table.
     */
    SimpleQuery usageQuery = new SimpleQuery(stringTable[13]);
    private static final String usageCacheKey;
    private static DomainManagersRelation sharedState;
    private Map dataMap;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 0;
    public static final int STATE_PENDING = 2;
    /**
     * Static, so once any instance sees the feature enabled, every instance keeps treating it as
     * enabled.
     */
    private static boolean syncMlEnabled;
    private static String[] stringTable;

    /**
     * Binds values by position in the same order readColumns reads them. maxUsers is included only
     * while isSyncMlEnabled is true, so both methods must get the same answer, or every later
     * column shifts by one.
     */
    protected void bindValues(ParamSetter setter) throws Exception {
        super.bindValues(setter);
        setter.setString(this.name);
        setter.setString(this.label);
        setter.setTimestamp(this.domainId);
        setter.setInt(this.status);
        setter.setLong(this.maxStorage);
        setter.setLong(this.threshold);
        setter.setTimestamp(this.timeLimit);
        if (isSyncMlEnabled()) {
            setter.setInt(this.maxUsers);
        }
        setter.setTimestamp(this.trialExpiration);
        setter.setTimestamp(this.trialDeletion);
        setter.setInt(this.changeCount);
        setter.setBoolean(this.readOnly);
        setter.setInt(this.maxSyncMlUsers);
    }

    /**
     * Mirrors bindValues field by field, including the conditional maxUsers column.
     */
    protected void readColumns(RowReader reader) throws Exception {
        super.readColumns(reader);
        this.name = reader.readString();
        this.label = reader.readString();
        this.domainId = reader.readTimeMillis();
        this.status = reader.readInt();
        this.maxStorage = reader.readLong();
        this.threshold = reader.readLong();
        this.timeLimit = reader.readTimeMillis();
        if (isSyncMlEnabled()) {
            this.maxUsers = reader.readInt();
        }
        this.trialExpiration = reader.readTimeMillis();
        this.trialDeletion = reader.readTimeMillis();
        this.changeCount = reader.readInt();
        this.readOnly = reader.readBoolean();
        this.maxSyncMlUsers = reader.readInt();
    }

    /**
     * Logs twelve entries, or thirteen with the feature enabled. These are the same counts as the
     * values bindValues binds.
     */
    protected void describe(MessageSink sink) {
        super.describe(sink);
        sink.log(stringTable[9]);
        sink.log(stringTable[11]);
        sink.log(stringTable[5]);
        sink.log(stringTable[1]);
        sink.log(stringTable[4]);
        sink.log(stringTable[10]);
        sink.log(stringTable[3]);
        if (isSyncMlEnabled()) {
            sink.log(stringTable[6]);
        }
        sink.log(stringTable[8]);
        sink.log(stringTable[12]);
        sink.log(stringTable[7]);
        sink.log(stringTable[0]);
        sink.log(stringTable[2]);
    }

    /**
     * Returns the shared static metadata only when the feature is enabled; otherwise each call
     * gets a fresh TableMetadata.
     */
    protected TableMetadata createPlan() {
        if (isSyncMlEnabled()) {
            return tableMetadata;
        }
        return new TableMetadata();
    }

    public String getTableName() {
        return TYPE;
    }

    public boolean isCacheable() {
        return true;
    }

    protected long generateId() throws Exception {
        return RuntimeContext.getProvider().nextId();
    }

    protected RecordSession createCache() {
        return ConnectionManager.getEngineSettings();
    }

    /**
     * Each getter calls onStore first, so any failure there surfaces as an unchecked
     * WrappedThrowable.
     */
    public String getName4() {
        onStore();
        return this.name;
    }

    public String getName() {
        return getName4();
    }

    public String getLabel() {
        onStore();
        return this.label;
    }

    public long getDomainId() {
        onStore();
        return this.domainId;
    }

    /**
     * Follows the same cached pattern as CommunityManager.getUsageCount. It looks up the count by
     * id under usageCacheKey. On a miss it runs usageQuery with the id and takes the first column,
     * forced to 0 when toggleFlag is set or no row exists, then caches the value.
     */
    public long getUserCount() throws Exception {
        long count;
        String key = Long.toString(getId());
        Long l = (Long) RuntimeContext.getContext().getCached(usageCacheKey, key);
        if (l == null) {
            ResultSetSource query = this.usageQuery.execute();
            query.setLong(1, getId());
            ResultSet resultSet = query.queryResults();
            if (resultSet.next()) {
                count = resultSet.getLong(1);
                if (UserAccount.toggleFlag) {
                    count = 0;
                }
            } else {
                count = 0;
            }
            l = new Long(count);
            RuntimeContext.getContext().putCached(usageCacheKey, key, l, 1L, 60000L, 60000L);
        }
        return l.longValue();
    }

    /**
     * Returns quietly when maxStorage is -1 or the estimate is not positive. Example: quota 5000,
     * current 4800 and estimate 300 give 5100, which throws StreamException naming this domain; an
     * estimate of 100 gives 4900 and passes.
     */
    public void checkQuota(long estimatedSize) throws StreamException {
        long oldSize;
        try {
            // A failed count read is logged and turned into a refusal rather than allowed through.
            oldSize = getUserCount();
        } catch (Exception e) {
            AbstractLogger.getInstance().logException(0, e);
            throw new StreamException(getName4());
        }
        long newSize = oldSize + estimatedSize;
        long quota = getMaxStorage();
        // a quota of -1 means unlimited
        if (quota != -1L && estimatedSize > 0) {
            if (newSize > quota) {
                throw new StreamException(getName4());
            } else if (newSize > getThreshold() && oldSize <= getThreshold()) {
                // crossing the warning threshold is not acted on here
            }
        }
    }

    public long getMaxStorage() {
        onStore();
        return this.maxStorage;
    }

    public long getThreshold() {
        onStore();
        return this.threshold;
    }

    public long getTimeLimit() {
        onStore();
        return this.timeLimit;
    }

    public int getStatus() {
        onStore();
        return this.status;
    }

    public int getMaxUsers() {
        onStore();
        return this.maxUsers;
    }

    public int getMaxSyncMlUsers() {
        onStore();
        return this.maxSyncMlUsers;
    }

    /**
     * Created on the first call and cached afterwards. Its entries come from the shared relation
     * for this domain and are keyed by each CommunityManager's name.
     */
    public Map getDataMap() throws Exception {
        if (this.dataMap == null) {
            this.dataMap = new RelationMap(sharedState, this) {
                protected Object getKey(DbRecord record) throws Exception {
                    return ((CommunityManager) record).getName3();
                }
            };
        }
        return this.dataMap;
    }

    static {
        // Runs once at class load. It assigns the blank finals TYPE and usageCacheKey along with
        // the string table, the metadata and the shared relation.
        String[] strings = new String[15];
        usageCacheKey = decode(toXorChars(""));
        TYPE = decode(toXorChars(""));
        strings[0] = decode(toXorChars(""));
        strings[1] = decode(toXorChars(""));
        strings[2] = decode(toXorChars(""));
        strings[3] = decode(toXorChars(""));
        strings[4] = decode(toXorChars(""));
        strings[5] = decode(toXorChars(""));
        strings[6] = decode(toXorChars(""));
        strings[7] = decode(toXorChars(""));
        strings[8] = decode(toXorChars(""));
        strings[9] = decode(toXorChars(""));
        strings[10] = decode(toXorChars(""));
        strings[11] = decode(toXorChars(""));
        strings[12] = decode(toXorChars(""));
        strings[13] = decode(toXorChars(""));
        strings[14] = decode(toXorChars(""));
        stringTable = strings;
        tableMetadata = new TableMetadata();
        sharedState = new DomainManagersRelation();
    }

    public void onStore() {
        try {
            super.onStore();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * When isSyncMlEnabled is false, maxUsers keeps this -1 even after loading, because
     * readColumns then skips it.
     */
    public UserDomain() {
        this.maxUsers = -1;
        this.maxSyncMlUsers = -1;
    }

    /**
     * Sets both limits before any setter runs. setName lowercases and checks the name, and
     * setStatus, called last, stamps the status-change time.
     */
    public UserDomain(String name, String label, long maxStorage, long threshold) throws Exception {
        this.maxUsers = -1;
        this.maxSyncMlUsers = -1;
        setName(name);
        setLabel(label);
        setMaxStorage(maxStorage);
        setThreshold(threshold);
        setTimeLimit(System.currentTimeMillis());
        setStatus(STATE_ENABLED);
    }

    public void updateStatus(int status) throws Exception {
        setStatus(status);
    }

    public void setName(String name) throws Exception {
        // A null name throws NullPointerException here, before any check runs.
        String newName = name.toLowerCase();
        UserManager2.checkNameFormat(newName);
        String oldName = getName4();
        requestUpdate();
        // requestUpdate and getState run before the rename decision. A state of 2 or 0, or an
        // unchanged lowercased name, skips renameDomainStores; for example, passing Docs when docs
        // is stored skips it.
        int st = getState();
        // an already stored domain that gets a new name has its storage moved
        if (!(st == 2 || st == 0 || newName.equals(oldName))) {
            ((UserManager) ConnectionManager.getHandler()).renameDomainStores(this, newName);
        }
        // Assigned only after the rename call returns, so a rename that throws leaves the old name
        // in place.
        this.name = newName;
        ((UserManager) ConnectionManager.getHandler()).evictDomain(this);
    }

    public void setLabel(String label) {
        this.label = TextUtils.nullToEmpty(label);
        requestUpdate();
    }

    private void setDomainId(long id) {
        this.domainId = id;
        requestUpdate();
    }

    public void setMaxUsers(int max) {
        this.maxUsers = max;
        requestUpdate();
    }

    public void setMaxStorage(long maxStorage) {
        this.maxStorage = maxStorage;
        requestUpdate();
    }

    public void setMaxSyncMlUsers(int maxSyncmlUsers) {
        this.maxSyncMlUsers = maxSyncmlUsers;
        requestUpdate();
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
        requestUpdate();
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
        requestUpdate();
    }

    /**
     * Also stamps the current time into domainId through setDomainId, whose requestUpdate covers
     * both fields.
     */
    private void setStatus(int status) {
        this.status = status;
        setDomainId(System.currentTimeMillis());
    }

    public static long getDefaultDomainId() {
        return UserDomainDatum.getDefaultDomainId();
    }

    public static String getDefaultDomainName() {
        return UserDomainDatum.getDefaultDomainName();
    }

    public static UserDomain getDefaultDomain() throws Exception {
        return ConnectionManager.getHandler().getSummaryById(getDefaultDomainId());
    }

    /**
     * Wraps any exception from getId in WrappedThrowable, so callers get a plain boolean.
     */
    public boolean isDefaultDomain() {
        try {
            return getId() == getDefaultDomainId();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * Combines the cached usage count, the live active-user count from the server config and the
     * SyncML user count from SyncMetaService. Every call repeats the two live lookups.
     */
    public UserDomainDatum toDatum() throws Exception {
        UserDomainDatum datum = new UserDomainDatum(getId(), getName4(), getLabel(), getUserCount(), getThreshold(), countActiveUsers());
        datum.setMaxusers(getMaxUsers());
        datum.setMaxSyncMLUsers(getMaxSyncMlUsers());
        datum.setStatus(getStatus());
        datum.trialDeletion = getTrialDeletion();
        datum.trialExpiration = getTrialExpiration();
        datum.setNumSyncMLUsers(getSyncMlUserCount());
        return datum;
    }

    public int countActiveUsers() throws Exception {
        return RuntimeContext.getContext().getServerConfig().countById(getId());
    }

    public int getSyncMlUserCount() throws Exception {
        return SyncMetaService.instance.getNumberofSyncMLUSers(getId());
    }

    public long getCacheTimeout() {
        // Development mode returns the shorter of the two fixed values.
        return RuntimeContext.getContext().isDevelopment() ? 300000L : 3600000L;
    }

    /**
     * Only a true result is remembered. While the flag is false, each call asks FreedomServlet
     * again, and any Throwable there is logged and treated as false.
     */
    private boolean isSyncMlEnabled() {
        if (syncMlEnabled) {
            return true;
        }
        try {
            syncMlEnabled = FreedomServlet.getInstance().isUserActive(stringTable[14]);
        } catch (Throwable e) {
            AbstractLogger.getInstance().logException(0, e);
            syncMlEnabled = false;
        }
        return syncMlEnabled;
    }

    public long getTrialExpiration() {
        onStore();
        return this.trialExpiration;
    }

    /**
     * A trial domain keeps its stores in a folder named after the last digits of its id
     * (as its 003 twin's store path for a trial domain).
     */
    public boolean usesHashedPath() {
        // Any positive trial expiration counts; zero or a negative value means no.
        return getTrialExpiration() > 0;
    }

    /**
     * Setting the trial expiration also resets changeCount to 0.
     */
    public void setTrialExpiration(long timeStamp) {
        this.trialExpiration = timeStamp;
        this.changeCount = 0;
        requestUpdate();
    }

    public long getTrialDeletion() {
        onStore();
        return this.trialDeletion;
    }

    public void setTrialDeletion(long timeStamp) {
        this.trialDeletion = timeStamp;
        requestUpdate();
    }

    public void incrementChangeCount() {
        this.changeCount++;
        requestUpdate();
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        requestUpdate();
    }

    /**
     * An input shorter than two characters has its first character XORed with 'H' before decode
     * runs.
     */
    private static char[] toXorChars(String encoded) {
        char[] charArr = encoded.toCharArray();
        if (charArr.length < 2) {
            charArr[0] = (char) (charArr[0] ^ 'H');
        }
        return charArr;
    }

    // XOR-decodes an entry of the obfuscated string table with a five-key cycle
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by i % 5, so positions 0, 5 and 10 share a key. The interned
            // result lets equal texts share one String.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
