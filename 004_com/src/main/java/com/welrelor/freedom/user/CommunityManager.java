/*
 * Represents one stored record that belongs to a UserDomain and may be linked to a single
 * UserAccount, with its own storage limits. Column values pass through bindValues and readColumns
 * in one fixed order. Every getter runs onStore first and every setter ends in requestUpdate, so
 * reads and writes both go through the DbRecord base. addUsage guards storage by checking the
 * owning domain's quota through getDomain, then this record's own maxStorage against a cached
 * usage count. One static activeId marks the active record for all instances, and toDatum gathers
 * everything into a CommunityManagerDatum.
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
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.StreamException;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;

import java.sql.ResultSet;
import java.util.Map;

public class CommunityManager extends DbRecord {
    /**
     * Returned by getTableName. It is computed at class load before the static block runs, which
     * works because decode uses only constant keys.
     */
    public static final String TYPE = decode(toXorChars(""));
    private String name;
    private String label;
    /**
     * Id of the linked UserAccount. The value 0 means nothing is linked, and getLinkedDatum turns
     * it into null.
     */
    private long linkedId;
    private long domainId;
    /**
     * Holds the time of the last status change in milliseconds. setStatus stores
     * System.currentTimeMillis() here, and the field is bound and read as a timestamp.
     */
    private long maxUsers;
    /**
     * Set to STATE_ENABLED by the constructor and changed through updateStatus. setStatus accepts
     * any int without a range check.
     */
    private int status;
    /**
     * Storage limit that addUsage checks. The value -1 turns the check off.
     */
    private long maxStorage;
    /**
     * addUsage compares against this only to detect a crossing, and that crossing has no effect
     * there.
     */
    private long threshold;
    private long timestamp;
    /**
     * Shared by every instance. toDatum flags the record whose id equals this value as active.
     */
    private static long activeId;
    private long trialExpiration;
    private long trialDeletion;
    /**
     * setTrialExpiration resets this to 0 and incrementVersion raises it.
     */
    private int version;
    private static TableMetadata tableMetadata;
    /**
     * Built lazily by getDataMap and then reused for the life of this instance.
     */
    private Map dataMap;
    /**
     * One relation object shared by every instance's data map.
     */
    private static ManagerAccountsRelation sharedCache;
    /**
     * Initialized for each object after class loading, so stringTable is already filled when this
     * reads entry 2.
     */
    SimpleQuery usageQuery = new SimpleQuery(stringTable[2]);
    /**
     * Cache region under which getUsageCount stores and finds counts, keyed by this record's id.
     */
    private static final String usageCacheKey;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 0;
    public static final int STATE_PENDING = 2;
    /**
     * getStatusFlag runs this with the record id and false as its two parameters.
     */
    private static final QueryBase statusQuery;
    private static String[] stringTable;

    /**
     * Binds values by position after the superclass's own, so this order must match readColumns
     * exactly. A field added here must go in at the same position in readColumns, with paired
     * types such as setTimestamp with readTimeMillis and setLong with readLong.
     */
    protected void bindValues(ParamSetter setter) throws Exception {
        super.bindValues(setter);
        setter.setString(this.name);
        setter.setString(this.label);
        setter.setLong(this.linkedId);
        setter.setTimestamp(this.maxUsers);
        setter.setInt(this.status);
        setter.setLong(this.maxStorage);
        setter.setLong(this.threshold);
        setter.setTimestamp(this.timestamp);
        setter.setLong(this.domainId);
        setter.setTimestamp(this.trialExpiration);
        setter.setTimestamp(this.trialDeletion);
        setter.setInt(this.version);
    }

    /**
     * Reads columns in the same order bindValues writes them. maxUsers, timestamp and both trial
     * fields come back as milliseconds.
     */
    protected void readColumns(RowReader reader) throws Exception {
        super.readColumns(reader);
        this.name = reader.readString();
        this.label = reader.readString();
        this.linkedId = reader.readLong();
        this.maxUsers = reader.readTimeMillis();
        this.status = reader.readInt();
        this.maxStorage = reader.readLong();
        this.threshold = reader.readLong();
        this.timestamp = reader.readTimeMillis();
        this.domainId = reader.readLong();
        this.trialExpiration = reader.readTimeMillis();
        this.trialDeletion = reader.readTimeMillis();
        this.version = reader.readInt();
    }

    /**
     * Logs twelve stringTable entries after the superclass's, the same count as the values bound
     * and read above. The order is fixed and does not follow index order.
     */
    protected void describe(MessageSink sink) {
        super.describe(sink);
        sink.log(stringTable[5]);
        sink.log(stringTable[7]);
        sink.log(stringTable[8]);
        sink.log(stringTable[4]);
        sink.log(stringTable[14]);
        sink.log(stringTable[9]);
        sink.log(stringTable[3]);
        sink.log(stringTable[12]);
        sink.log(stringTable[11]);
        sink.log(stringTable[13]);
        sink.log(stringTable[6]);
        sink.log(stringTable[10]);
    }

    /**
     * Every instance returns the one static TableMetadata built in the static block.
     */
    protected TableMetadata createPlan() {
        return tableMetadata;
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
     * Each getter calls onStore before reading its field, so a failure there reaches the caller as
     * an unchecked WrappedThrowable.
     */
    public String getName3() {
        onStore();
        return this.name;
    }

    /**
     * Delegates to getName3, so both methods return the same value.
     */
    public String getName() {
        return getName3();
    }

    public String getLabel() {
        onStore();
        return this.label;
    }

    public long getDomainId() {
        onStore();
        return this.domainId;
    }

    private long getLinkedId() {
        onStore();
        return this.linkedId;
    }

    public long getMaxUsers() {
        onStore();
        return this.maxUsers;
    }

    public long getMaxStorage() {
        onStore();
        return this.maxStorage;
    }

    public long getThreshold() {
        onStore();
        return this.threshold;
    }

    public long getTimestamp() {
        onStore();
        return this.timestamp;
    }

    public int getStatus() {
        onStore();
        return this.status;
    }

    /**
     * validateLogin runs before the assignment. A rejected name throws and leaves both the field
     * and requestUpdate untouched.
     */
    public void setName(String name) throws Exception {
        UserManager2.validateLogin(name);
        this.name = name;
        requestUpdate();
    }

    public void setLabel(String label) {
        this.label = TextUtils.nullToEmpty(label);
        requestUpdate();
    }

    private void setLinkedId(long linkedId) {
        this.linkedId = linkedId;
        requestUpdate();
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
        requestUpdate();
    }

    private void setMaxUsers(long maxUsers) {
        this.maxUsers = maxUsers;
        requestUpdate();
    }

    public void setMaxStorage(long maxStorage) {
        this.maxStorage = maxStorage;
        requestUpdate();
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
        requestUpdate();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        requestUpdate();
    }

    /**
     * Changing status also records the current time through setMaxUsers, whose requestUpdate
     * covers both fields.
     */
    private void setStatus(int status) {
        this.status = status;
        setMaxUsers(System.currentTimeMillis());
    }

    public CommunityManager() {
    }

    /**
     * Runs each setter in turn, so setName's validation can throw before the object is usable.
     * setStatus comes last and stamps the status-change time.
     */
    public CommunityManager(String name, String label, long maxStorage, long threshold, long domainId) throws Exception {
        setName(name);
        setLabel(label);
        setMaxStorage(maxStorage);
        setThreshold(threshold);
        setDomainId(domainId);
        setTimestamp(System.currentTimeMillis());
        setStatus(STATE_ENABLED);
    }

    /**
     * Refuses an account from a different domain with FreedomSecurityException. For an account in
     * the same domain, it calls setLinkedId, and so requestUpdate, only when the id actually
     * changes.
     */
    public void linkTo(UserAccount account) throws Exception {
        if (account.getDomainId() != getDomainId()) {
            throw new FreedomSecurityException(stringTable[0], stringTable[1]);
        }
        if (getLinkedId() != account.getId()) {
            getName3();
            setLinkedId(account.getId());
        }
    }

    public UserAccount getLinkedDatum() throws Exception {
        long id = getLinkedId();
        if (id == 0) {
            return null;
        }
        // Any Throwable from fetchById, not only a missing row, triggers the fallback below, and
        // that fallback also rewrites linkedId.
        try {
            return ConnectionManager.getHandler().fetchById(id);
        } catch (Throwable e) {
            // the linked account is gone; fall back to the domain's account and relink
            UserAccount account = ConnectionManager.getHandler().findByRef(getDomainId());
            setLinkedId(account.getId());
            return account;
        }
    }

    public static long getActiveId() {
        return activeId;
    }

    /**
     * Looks up, through the connection handler, the record whose id is the shared activeId.
     */
    public static CommunityManager getActive() throws Exception {
        return ConnectionManager.getHandler().getLinkById(getActiveId());
    }

    /**
     * Package-private, so only classes in this package can change which record is active.
     */
    static void setActiveId(long id) {
        activeId = id;
    }

    /**
     * The map is created on the first call and cached afterwards. Its entries come from the shared
     * relation for this record and are keyed by each UserAccount's login name.
     */
    public Map getDataMap() throws Exception {
        if (this.dataMap == null) {
            this.dataMap = new RelationMap(sharedCache, this) {
                protected Object getKey(DbRecord record) throws Exception {
                    return ((UserAccount) record).getLoginName();
                }
            };
        }
        return this.dataMap;
    }

    /**
     * Goes through setStatus, so every call restamps the status-change time, even when the value
     * is unchanged.
     */
    public void updateStatusValue(int value) throws Exception {
        setStatus(value);
    }

    // updateStatusValue under the name that its callers use
    public void updateStatus(int value) throws Exception {
        updateStatusValue(value);
    }

    static {
        // Fills the fifteen-entry table plus usageCacheKey, the metadata, the shared relation and
        // statusQuery once at class load. Instance fields that read stringTable depend on this
        // block running first.
        String[] strings = new String[15];
        usageCacheKey = decode(toXorChars(""));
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
        sharedCache = new ManagerAccountsRelation();
        statusQuery = new SimpleQuery(decode(toXorChars("")));
    }

    /**
     * Wraps any checked exception from the base class in WrappedThrowable, so the getters need no
     * throws clause.
     */
    public void onStore() {
        try {
            super.onStore();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    public UserDomain getDomain() throws Exception {
        return ConnectionManager.getHandler().getSummaryById(getDomainId());
    }

    /**
     * Looks up the count in the context cache by this record's id. On a miss it runs usageQuery
     * with the id as parameter 1, takes the first column of the first row and stores the result.
     * Later calls then skip the database until the cache drops the entry.
     */
    public long getUsageCount() throws Exception {
        long count;
        String key = Long.toString(getId());
        Long l = (Long) RuntimeContext.getContext().getCached(usageCacheKey, key);
        if (l == null) {
            ResultSetSource query = this.usageQuery.execute();
            query.setLong(1, getId());
            ResultSet resultSet = query.queryResults();
            if (resultSet.next()) {
                count = resultSet.getLong(1);
                // When UserAccount.toggleFlag is set, the count is forced to 0 before it is
                // cached.
                if (UserAccount.toggleFlag) {
                    count = 0;
                }
            } else {
                // No row is treated as zero usage.
                count = 0;
            }
            l = new Long(count);
            RuntimeContext.getContext().putCached(usageCacheKey, key, l, 1L, 60000L, 60000L);
        }
        return l.longValue();
    }

    /**
     * The domain check comes first, so a domain over its quota rejects the write even when this
     * record has room. Example: quota 1000, cached usage 900 and size 200 give 1100, which throws
     * StreamException; size 50 gives 950 and passes. A size of zero or less never throws here.
     */
    public void addUsage(long size) throws StreamException {
        UserDomain domain;
        try {
            domain = getDomain();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
        domain.checkQuota(size);
        long oldUsage;
        try {
            // If the usage count cannot be read, the error is logged and the write is refused
            // rather than allowed.
            oldUsage = getUsageCount();
        } catch (Exception e) {
            AbstractLogger.getInstance().logException(0, e);
            throw new StreamException(getName3());
        }
        long newUsage = oldUsage + size;
        long quota = getMaxStorage();
        // a quota of -1 means unlimited
        if (quota != -1L && size > 0) {
            if (newUsage > quota) {
                throw new StreamException(getName3());
            } else if (newUsage > getThreshold() && oldUsage <= getThreshold()) {
                // crossing the warning threshold is not acted on here
            }
        }
    }

    /**
     * Calls getLinkedDatum, which may relink this record as a side effect, and also runs the usage
     * and status lookups. When nothing is linked, the login passed on is null and the linked id is
     * 0.
     */
    public CommunityManagerDatum toDatum() throws Exception {
        UserAccount linkedDatum = getLinkedDatum();
        CommunityManagerDatum communityManagerDatum = new CommunityManagerDatum(getName3(), linkedDatum == null ? null : linkedDatum.getLoginName(), getLabel(), getUsageCount(), getThreshold(), getId(), linkedDatum == null ? 0 : linkedDatum.getId(), getStatusFlag(), getId() == getActiveId(), getDomainId());
        communityManagerDatum.setStatus(getStatus());
        communityManagerDatum.trialDeletion = getTrialDeletion();
        communityManagerDatum.trialExpiration = getTrialExpiration();
        return communityManagerDatum;
    }

    /**
     * Binds this record's id and false, then reads the first column of the first row.
     */
    public int getStatusFlag() throws Exception {
        ResultSetSource query = statusQuery.execute();
        query.setLong(1, getId());
        query.setBoolean(2, false);
        ResultSet resultSet = query.queryResults();
        resultSet.next();
        return resultSet.getInt(1);
    }

    /**
     * Development mode returns the shorter of the two fixed values.
     */
    public long getCacheTimeout() {
        return RuntimeContext.getContext().isDevelopment() ? 300000L : 3600000L;
    }

    public long getTrialExpiration() {
        onStore();
        return this.trialExpiration;
    }

    /**
     * Setting the trial expiration also resets version to 0.
     */
    public void setTrialExpiration(long timeStamp) {
        this.trialExpiration = timeStamp;
        this.version = 0;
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

    public void incrementVersion() {
        this.version++;
        requestUpdate();
    }

    /**
     * An input shorter than two characters has its first character XORed with a space before
     * decode runs.
     */
    private static char[] toXorChars(String encoded) {
        char[] charArr = encoded.toCharArray();
        if (charArr.length < 2) {
            charArr[0] = (char) (charArr[0] ^ ' ');
        }
        return charArr;
    }

    // XOR-decodes an entry of the obfuscated string table with a five-key cycle
    private static String decode(char[] chars) {
        // The key is picked by i % 5, so positions 0, 5 and 10 share one key. The result is
        // interned, so equal texts share one String.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
