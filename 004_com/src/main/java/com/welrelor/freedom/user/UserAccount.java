/*
 * Keeps one user account as a database record and serves account data to the rest of the server.
 * Fields go out to the table through bindValues and update and come back through readColumns; each
 * getter calls onStore before it reads a field. Passwords are stored twice: as an int folded from
 * a DES CBC MAC (computeHash), and as triple-DES ciphertext (encodedPassword). matchesPassword
 * checks against either form, and getUserKey builds a salted token from them. Folder items from
 * two queries are cached by type and name, and two PersistentMaps hold named properties. Storage
 * growth goes through addStorageUsed, which checks quotas and queues one UsageUpdateTask per
 * account.
 */
package com.welrelor.freedom.user;

import com.welrelor.db.ParamSetter;
import com.welrelor.db.DbRecord;
import com.welrelor.db.MessageSink;
import com.welrelor.db.RecordSession;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.attachments.ShortRequestFactory;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.PathResolver;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.StreamException;
import com.welrelor.freedom.files.TreeBuilder;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.persistence.Fetchable;
import com.welrelor.freedom.persistence.PersistentMap;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.Checksum;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedThrowable;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.DESParameters;

/**
 * Static crypto state and the name constants are set lazily by initCrypto. Both constructors call
 * it while adminName is still null, so a loaded or a new account works with whatever key material
 * is present on first use.
 */
public class UserAccount extends DbRecord implements Fetchable
{
    /**
     * Distinct from the record id returned by getId(); getUserRecord looks up the linked community
     * record by this value.
     */
    private long userId;
    private long domainId;
    private String loginName;
    /**
     * Int produced by computeHash. When encodedPassword is null, matchesPassword compares a hash
     * of the proposed password against this value. getUserKey also puts its hex form into the key
     * suffix.
     */
    private int passwordHash;

    /**
     * Running byte total kept in memory. addStorageUsed adds each delta to it, and beforeDelete
     * subtracts the full amount from the community record.
     */
    private long storageUsed;
    /**
     * Upper bound checked by addStorageUsed before usage may grow; -1 turns off both that check
     * and the threshold warning.
     */
    private long storageQuota;
    /**
     * Used as the base for the maxQuotaPercent warning threshold and as this account's own limit
     * in getEffectiveQuota; -1 there means no limit.
     */
    private long fileQuota;
    /**
     * Set to the current time by touch(). getExpirationDate returns it as a Date, and
     * hasMailImport and hasValidCreationTime compare it against a fixed instant.
     */
    private long creationTime;
    private long modificationTime;
    private long lastLoginTime;
    /**
     * Despite the type, it holds a time in milliseconds. setStatus writes the current time here,
     * and update and bindValues store it as a Timestamp.
     */
    private long classId;
    /**
     * Identifies the user class within the domain. setClassVersion only accepts values that
     * ConnectionManager can resolve to a class datum for the current domainId; 89 is the fallback
     * used throughout.
     */
    private long classVersion=89;
    /**
     * ByteEncoder text form of the length-prefixed triple-DES ciphertext of the password,
     * encrypted with cipherKey.
     */
    private String encodedPassword;
    private Map permissionMap;
    /**
     * Created on first use by getPropertyMap as a PersistentMap owned by this record.
     */
    private Map preferenceMap;
    /**
     * Created on first use by getDisplayPropertyMap. removeProperty clears a key here as well as
     * in the property map.
     */
    private Map settingMap;
    /**
     * Holds one of the STATUS_ constants. getStatus can move ACTIVE to EXPIRED as it reads.
     */
    private int status;
    /**
     * Bit mask: hasFlag tests bits and addFlag sets them. Nothing here clears a bit.
     */
    private long permissionFlags;
    /**
     * Not persisted; readColumns copies creationTime into it on every load.
     */
    private transient long currentUsage;
    /**
     * Set to the current time by markModified, which every folder-cache change calls.
     */
    private long lastActivityTime;
    private String firstName;
    private String middleName;
    private String lastName;
    private boolean usingSyncML;
    private boolean passwordExpired;
    private boolean enabled;
    /**
     * A positive value makes usesHashedPath return true. Setting it also resets trialCount.
     */
    private long trialExpirationTime;
    private long trialDeletionTime;
    private int trialCount;
    /**
     * Folder cache, type to (location name to SharedItem). Null means not loaded; loadFolderMap
     * fills it and clearFolderCache sets it back to null.
     */
    private Map contactCache;
    private static int adminCounter;
    private static String prefix;
    /**
     * Bumped by nextSessionCount, which initCrypto calls on every run, so each computeHash call
     * advances it too.
     */
    public static int sessionCounter;
    /**
     * One MAC instance shared by all accounts. computeHash is synchronized and resets the MAC
     * after each use so the next hash starts clean.
     */
    private static Mac macKey;
    /**
     * Eight-character token generated once per class load. It prefixes the suffix in getUserKey,
     * and matchesPassword uses it to tell salted tokens from plain passwords.
     */
    private static String salt;
    /**
     * Assembled by initCrypto from six CharUnpacker segments; computeKeyHash puts it at the front
     * of its statement text.
     */
    private static String macInput;
    /**
     * Must be assigned before the first computeHash call. When it is null, initCrypto returns
     * before creating macKey, and adminName stays null.
     */
    public static byte[] desKey;
    public static byte[] cipherKey;
    /**
     * Also acts as the "initialised" marker: constructors and getPropertyNames run initCrypto
     * while this is null.
     */
    private static String adminName;
    private static String guestName;
    /**
     * Read from the config store during initCrypto. When false, getPropertyNames leaves adminName
     * out of a system admin's list.
     */
    private static boolean showSystemEntries;
    private static final String updateSql ;
    /**
     * Plaintext cached by getPassword after its first decrypt; changePassword clears it so the
     * next read decrypts the new ciphertext.
     */
    private transient String decodedPassword;
    public static final String specialLoginName ;
    private static final String folderIdCacheKey ;
    /**
     * Percentage of fileQuota at which addStorageUsed schedules a warning. With 80 and a 1000-byte
     * quota, the threshold is 800. Setting it to -1 disables the warning.
     */
    public static int maxQuotaPercent = 80;
    /**
     * Copied into the cached UserKey on every getUserKey call, so a later change here still
     * reaches the key.
     */
    transient String suName;
    public static final String tableName ;
    private static TableMetadata tableMetadata = new TableMetadata();
    private static ResourceKeyProvider resourceKeys = new ResourceKeyProvider();
    private static SimpleQuery linkIdsQuery = new SimpleQuery( decode(toChars("")) );
    private static SimpleUpdate shareQuery=new SimpleUpdate(decode(toChars("")));
    private static SimpleUpdate unshareQuery=new SimpleUpdate(decode(toChars("")));
    /**
     * Set through setAdminCount. While positive, getLong and getProperty call setSyncStatus(1),
     * and getClassIdForPermissions resets any non-89 class version.
     */
    private static int pendingAdmins;
    /**
     * Instance initializers run after the class's static block, so strings[17] and strings[18] are
     * already filled when these are built.
     */
    SimpleUpdate clearFolderQuery = new SimpleUpdate(strings[17]);
    SimpleUpdate clearFolderAclQuery = new SimpleUpdate(strings[18]);
    private ContactStore contactStore = new ContactStore();
    private FolderStore folderStore = new FolderStore();
    /**
     * Built lazily by getUserKey from the salt and password fields; changePassword sets it to null
     * so the key is rebuilt from the new password.
     */
    private UserKey userKey;
    public static final int STATUS_ACTIVE=1;
    public static final int STATUS_DISABLED=0;
    public static final int STATUS_SUSPENDED=2;
    public static final int STATUS_EXPIRED=3;
    private static final SimpleUpdate deleteClassQuery=new SimpleUpdate(decode(toChars("")));
    public static final String systemName=decode(toChars(""));
    /**
     * When true, hasPermission grants everything and getClassIdForPermissions skips its class
     * lookup.
     */
    public static boolean disableSecurity=false;
    /**
     * Set at the end of the creating constructor so hasPermission grants everything while the
     * account is set up; detach clears it.
     */
    protected boolean initializing;
    /**
     * Read into a local by several loops, which then stop after their first element when it was
     * true. update flips it after each successful write when logging is on.
     */
    public static boolean toggleFlag;
    private static String[] strings=new String[70];

    static {
        // Static initializers earlier in the class decode their own text without touching strings.
        // Every use of strings[n] in methods and instance initializers happens after this block
        // has run.
        updateSql=decode(toChars(""));
        folderIdCacheKey=decode(toChars(""));
        specialLoginName=decode(toChars(""));
        tableName=decode(toChars(""));
        strings[0]=decode(toChars(""));
        strings[1]=decode(toChars(""));
        strings[2]=decode(toChars(""));
        strings[3]=decode(toChars(""));
        strings[4]=decode(toChars(""));
        strings[5]=decode(toChars(""));
        strings[6]=decode(toChars(""));
        strings[7]=decode(toChars(""));
        strings[8]=decode(toChars(""));
        strings[9]=decode(toChars(""));
        strings[10]=decode(toChars(""));
        strings[11]=decode(toChars(""));
        strings[12]=decode(toChars(""));
        strings[13]=decode(toChars(""));
        strings[14]=decode(toChars(""));
        strings[15]=decode(toChars(""));
        strings[16]=decode(toChars(""));
        strings[17]=decode(toChars(""));
        strings[18]=decode(toChars(""));
        strings[19]=decode(toChars(""));
        strings[20]=decode(toChars(""));
        strings[21]=decode(toChars(""));
        strings[22]=decode(toChars(""));
        strings[23]=decode(toChars(""));
        strings[24]=decode(toChars(""));
        strings[25]=decode(toChars(""));
        strings[26]=decode(toChars(""));
        strings[27]=decode(toChars(""));
        strings[28]=decode(toChars(""));
        strings[29]=decode(toChars(""));
        strings[30]=decode(toChars(""));
        strings[31]=decode(toChars(""));
        strings[32]=decode(toChars(""));
        strings[33]=decode(toChars(""));
        strings[34]=decode(toChars(""));
        strings[35]=decode(toChars(""));
        strings[36]=decode(toChars(""));
        strings[37]=decode(toChars(""));
        strings[38]=decode(toChars(""));
        strings[39]=decode(toChars(""));
        strings[40]=decode(toChars(""));
        strings[41]=decode(toChars(""));
        strings[42]=decode(toChars(""));
        strings[43]=decode(toChars(""));
        strings[44]=decode(toChars(""));
        strings[45]=decode(toChars(""));
        strings[46]=decode(toChars(""));
        strings[47]=decode(toChars(""));
        strings[48]=decode(toChars(""));
        strings[49]=decode(toChars(""));
        strings[50]=decode(toChars(""));
        strings[51]=decode(toChars(""));
        strings[52]=decode(toChars(""));
        strings[53]=decode(toChars(""));
        strings[54]=decode(toChars(""));
        strings[55]=decode(toChars(""));
        strings[56]=decode(toChars(""));
        strings[57]=decode(toChars(""));
        strings[58]=decode(toChars(""));
        strings[59]=decode(toChars(""));
        strings[60]=decode(toChars(""));
        strings[61]=decode(toChars(""));
        strings[62]=decode(toChars(""));
        strings[63]=decode(toChars(""));
        strings[64]=decode(toChars(""));
        strings[65]=decode(toChars(""));
        strings[66]=decode(toChars(""));
        strings[67]=decode(toChars(""));
        strings[68]=decode(toChars(""));
        strings[69]=decode(toChars(""));
    }

    /**
     * Writes every persisted field except storageUsed with one prepared statement. The last
     * placeholder receives the record id. The setter order must match the placeholders of
     * updateSql.
     */
    protected void update(Connection conn) throws Exception {
        boolean b=toggleFlag;
        PreparedStatement us=conn.prepareStatement(updateSql);
        int n=1;
        us.setLong(n++,this.userId);
        us.setString(n++,this.loginName);
        us.setInt(n++,this.passwordHash);
        us.setLong(n++,this.storageQuota);
        us.setLong(n++,this.fileQuota);
        us.setTimestamp(n++,new Timestamp(this.creationTime));
        us.setTimestamp(n++,new Timestamp(this.modificationTime));
        us.setTimestamp(n++,new Timestamp(this.lastLoginTime));
        // classId holds milliseconds (see setStatus), so it is bound as a Timestamp like the other
        // time fields.
        us.setTimestamp(n++,new Timestamp(this.classId));
        us.setInt(n++,this.status);
        us.setLong(n++,this.domainId);
        us.setString(n++,this.encodedPassword);
        us.setLong(n++,this.classVersion);
        us.setLong(n++,this.permissionFlags);
        us.setTimestamp(n++,new Timestamp(this.lastActivityTime));
        us.setString(n++,this.firstName);
        us.setString(n++,this.middleName);
        us.setString(n++,this.lastName);
        us.setBoolean(n++,this.usingSyncML);
        us.setBoolean(n++,this.passwordExpired);
        us.setTimestamp(n++,new Timestamp(this.trialExpirationTime));
        us.setTimestamp(n++,new Timestamp(this.trialDeletionTime));
        us.setInt(n++,this.trialCount);
        us.setBoolean(n++,this.enabled);
        us.setLong(n++,this.getId());
        try {
            us.executeUpdate();
        } catch (SQLException e) {
            throw new WrappedException(getClass().getName()+strings[21]+updateSql+strings[20]+
                    getId()+strings[19]+Thread.currentThread().getName()+']',e);
        }
        // Only runs after executeUpdate returned normally; a failure leaves toggleFlag unchanged.
        if (AbstractLogger.level!=0) {
            toggleFlag=!b;
        }
    }

    /**
     * Appends this class's values after the superclass's. The sequence has to stay identical to
     * readColumns, so a new column goes into the same position in both methods.
     */
    protected void bindValues(ParamSetter ps) throws Exception {
        super.bindValues(ps);
        ps.setLong(userId);
        ps.setString(loginName);
        ps.setInt(passwordHash);
        ps.setLong(storageUsed);
        ps.setLong(storageQuota);
        ps.setLong(fileQuota);
        ps.setTimestamp(creationTime);
        ps.setTimestamp(modificationTime);
        ps.setTimestamp(lastLoginTime);
        ps.setTimestamp(classId);
        ps.setInt(status);
        ps.setLong(domainId);
        ps.setString(encodedPassword);
        ps.setLong(classVersion);
        ps.setLong(permissionFlags);
        ps.setTimestamp(lastActivityTime);
        ps.setString(firstName);
        ps.setString(middleName);
        ps.setString(lastName);
        ps.setBoolean(usingSyncML);
        ps.setBoolean(passwordExpired);
        ps.setTimestamp(trialExpirationTime);
        ps.setTimestamp(trialDeletionTime);
        ps.setInt(trialCount);
        ps.setBoolean(enabled);
    }

    /**
     * Reads columns in the same order bindValues writes them. Time columns come back as
     * milliseconds through readTimeMillis.
     */
    protected void readColumns(RowReader reader) throws Exception {
        super.readColumns(reader);
        this.userId=reader.readLong();
        this.loginName=reader.readString();
        this.passwordHash=reader.readInt();
        this.storageUsed=reader.readLong();
        this.storageQuota=reader.readLong();
        this.fileQuota=reader.readLong();
        this.creationTime=reader.readTimeMillis();
        // currentUsage is not stored anywhere, so getCurrentUsage reports the creation time read
        // by the latest load.
        currentUsage=creationTime;
        modificationTime=reader.readTimeMillis();
        lastLoginTime=reader.readTimeMillis();
        classId=reader.readTimeMillis();
        status=reader.readInt();
        this.domainId=reader.readLong();
        encodedPassword=reader.readString();
        classVersion=reader.readLong();
        permissionFlags = reader.readLong();
        lastActivityTime = reader.readTimeMillis();
        firstName = reader.readString();
        middleName = reader.readString();
        lastName = reader.readString();
        usingSyncML = reader.readBoolean();
        passwordExpired=reader.readBoolean();
        trialExpirationTime=reader.readTimeMillis();
        trialDeletionTime=reader.readTimeMillis();
        trialCount =reader.readInt();
        enabled=reader.readBoolean();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Adds this class's 25 entries after the superclass's, in a fixed order that mirrors neither
     * the field order nor bindValues.
     */
    protected void describe(MessageSink out) {
        super.describe(out);
        out.log(strings[46]);
        out.log(strings[41]);
        out.log(strings[40]);
        out.log(strings[33]);
        out.log(strings[39]);
        out.log(strings[38]);
        out.log(strings[42]);
        out.log(strings[35]);
        out.log(strings[28]);
        out.log(strings[27]);
        out.log(strings[47]);
        out.log(strings[34]);
        out.log(strings[26]);
        out.log(strings[24]);
        out.log(strings[31]);
        out.log(strings[48]);
        out.log(strings[44]);
        out.log(strings[30]);
        out.log(strings[25]);
        out.log(strings[29]);
        out.log(strings[36]);
        out.log(strings[43]);
        out.log(strings[37]);
        out.log(strings[45]);
        out.log(strings[32]);
    }

    /**
     * Like the other getters, runs the onStore hook before reading the field; onStore wraps any
     * checked exception in WrappedThrowable, so the getter throws nothing checked.
     */
    public long getUserId() {
        onStore();
        return userId;
    }

    public long getDomainId() {
        onStore();
        return domainId;
    }

    /**
     * True when any bit of the argument is set. With flags 0b0101, the argument 0b0100 gives true,
     * 0b0010 gives false, and 0 always gives false.
     */
    public boolean hasFlag(long flag) {
        onStore();
        return (permissionFlags & flag)!=0;
    }

    /**
     * Only ORs bits in; setChanged marks the record for the next write.
     */
    public void addFlag(long flag) {
        onStore();
        permissionFlags|=flag;
        setChanged();
    }

    public UserDomain getDomain() throws Exception {
        long domainId = getDomainId();
        return ConnectionManager.getInstance().getDomainRecord(domainId);
    }

    public String getLoginName() {
        onStore();
        return loginName;
    }

    public int getPasswordHash() {
        onStore();
        return passwordHash;
    }

    /**
     * Decrypts once and keeps the plaintext in decodedPassword. It returns null when no ciphertext
     * is stored, which sends matchesPassword down its hash path. strings[12] names the charset and
     * must equal the one used to encrypt.
     */
    public String getPassword() throws Exception {
        onStore();
        if (this.decodedPassword==null) {
            if (encodedPassword==null) {
                return null;
            } else {
                byte[] bytes = ByteEncoder.decode(this.encodedPassword);
                decodedPassword=new String(TripleDesCipher.decryptWithLength(bytes,UserAccount.cipherKey),strings[12]);
            }
        }
        return this.decodedPassword;
    }

    public boolean isUsingSyncML() {
        onStore();
        return usingSyncML;
    }

    /**
     * Unlike the getter, it does not call onStore first.
     */
    public void setUsingSyncML(boolean flag) {
        this.usingSyncML=flag;
        setChanged();
    }

    public long getStorageUsed() {
        onStore();
        return storageUsed;
    }

    public long getStorageQuota() {
        onStore();
        return storageQuota;
    }

    public long getFileQuota() {
        onStore();
        return fileQuota;
    }

    public long getCreationTime() {
        onStore();
        return creationTime;
    }

    public long getModificationTime() {
        onStore();
        return modificationTime;
    }

    public long getLastLoginTime() {
        onStore();
        return lastLoginTime;
    }

    public long getClassId() {
        onStore();
        return classId;
    }

    public long getCurrentUsage() {
        onStore();
        return currentUsage;
    }

    public long getLastActivityTime() {
        onStore();
        return lastActivityTime;
    }

    /**
     * Only an ACTIVE account can expire here. With the config value set to 30, the limit is 30 ×
     * 86,400,000 = 2,592,000,000 ms. If more time than that has passed since the last login,
     * status becomes EXPIRED and the record is marked changed. A value of 0 or less turns expiry
     * off.
     */
    public int getStatus() throws Exception {
        onStore();
        if (status==STATUS_ACTIVE) {
            int expiresDays=RuntimeContext.getContext().getConfigStore()
                    .getInt(strings[49],0);
            // expiry is configured in days
            if (expiresDays>0 && expiresDays*86400000L <
                    System.currentTimeMillis() - getLastLoginTime()) {
                status=STATUS_EXPIRED;
                setChanged();
            }
        }
        return status;
    }

    /**
     * Returns an empty string for a null name, so getFullName and toUserDatum can use the result
     * without null checks.
     */
    public String getFirstName() throws Exception {
        onStore();
        return TextUtils.nullToEmpty(firstName);
    }

    public String getMiddleName() throws Exception {
        onStore();
        return TextUtils.nullToEmpty(middleName);
    }

    public String getLastName() throws Exception {
        onStore();
        return TextUtils.nullToEmpty(lastName);
    }

    /**
     * The class version is checked against the current domain first. If no class datum exists, the
     * account is logged and moved to class 89 through setClassVersion, which throws if 89 does not
     * resolve either. While pendingAdmins is positive, any other version is also reset to 89.
     */
    public long getClassIdForPermissions() throws Exception {
        onStore();
        if (!disableSecurity &&
                ConnectionManager.getInstance().getClassDatum(getDomainId(),
                        classVersion)==null) {
            RuntimeContext.getLogger().logMessage(
                    3,
                    strings[1]+getDisplayName()+strings[22]+classVersion+strings[23]);
            setClassVersion(89);
        }
        if (classVersion!=89 && pendingAdmins>0) {
            resetClassVersion();
        }
        return classVersion;
    }

    public void setUserId(long userId) {
        this.userId = userId;
        setChanged();
    }

    public void setDomainId(long domainId) {
        this.domainId=domainId;
        setChanged();
    }

    private void setLoginName(String loginName) {
        this.loginName = loginName;
        setChanged();
    }

    public void setStorageQuota(long quota) {
        storageQuota = quota;
        setChanged();
    }

    public void setFileQuota(long quota) {
        this.fileQuota = quota;
        setChanged();
    }

    public void setCreationTime(long time) {
        creationTime = time;
        setChanged();
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
        setChanged();
    }

    public void setLastLoginTime(long time) {
        lastLoginTime = time;
        setChanged();
    }

    private void setClassId(long classId) {
        this.classId = classId;
        setChanged();
    }

    /**
     * Refuses versions that have no class datum in this account's domainId, so the domain must be
     * set before the class version. The VirusScanner branch only runs for versions other than 89.
     */
    public void setClassVersion(long version) throws Exception {
        if (ConnectionManager.getInstance().getClassDatum(domainId,
                version)==null) {
            throw new FreedomSecurityException(strings[16]+version+
                    "");
        }
        if (!VirusScanner.available) {
            if (version!=89) {
                RuntimeContext.shiftRight3(20);
            }
        }
        this.classVersion=version;
        setChanged();
    }

    public void setFirstName(String firstName) throws Exception {
        this.firstName=firstName;
        setChanged();
    }

    public void setMiddleName(String middleName) throws Exception {
        this.middleName=middleName;
        setChanged();
    }

    public void setLastName(String lastName) throws Exception {
        this.lastName=lastName;
        setChanged();
    }

    /**
     * Disabling the system admin is refused. Any status change also stamps classId with the
     * current time, and setClassId marks the record changed.
     */
    public void setStatus(int newStatus) throws Exception {
        if (newStatus==STATUS_DISABLED && isSystemAdmin()) {
            throw new FreedomException(strings[63]);
        }
        this.status = newStatus;
        setClassId(System.currentTimeMillis());
    }

    protected TableMetadata createPlan() {
        return tableMetadata;
    }

    /**
     * Record ids come from the runtime provider's sequence, not from the database.
     */
    protected long generateId() throws Exception {
        return RuntimeContext.getProvider().nextId();
    }

    protected RecordSession createCache() {
        return ConnectionManager.getEngineSettings();
    }

    /**
     * Turns the superclass hook's checked exception into an unchecked WrappedThrowable, so getters
     * do not have to declare it.
     */
    public void onStore() {
        try {
            super.onStore();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired=passwordExpired;
        setChanged();
    }

    public boolean isPasswordExpired() {
        onStore();
        return this.passwordExpired;
    }

    /**
     * Plain negation of isPasswordExpired, for callers that need the opposite test.
     */
    public boolean isNotPasswordExpired() {
        return !isPasswordExpired();
    }

    /**
     * Synchronized because it rebuilds the shared MAC. The salt is created only once, but with
     * desKey present every call rebuilds macKey and macInput, advances sessionCounter and rereads
     * config. computeHash calls this on each use.
     */
    private static synchronized void initCrypto() {
        if (salt==null) {
            salt=new StringBuffer().append("").append(Checksum
                    .generateToken(8)).toString();
        }
        if (desKey == null) {
            // Returning here leaves macKey null and adminName unset, so constructors keep retrying
            // until a key is assigned.
            return;
        }
        try {
            macKey = new CBCBlockCipherMac(new DESEngine());
            macKey.init(new DESParameters(desKey));
            // The six CharUnpacker values are concatenated in this order; computeKeyHash depends
            // on the result as its statement prefix.
            macInput = CharUnpacker.unpackRaw(8070595286281287529L);
            macInput = macInput+CharUnpacker.unpackRaw(5764607531858868073L);
            macInput = macInput+CharUnpacker.unpackRaw(5764607531858868073L);
            macInput = macInput+CharUnpacker.unpackLowercase(-6916891015042844113L);
            macInput = macInput+CharUnpacker.unpackRaw(-9204848361027896544L);
            macInput = macInput+CharUnpacker.unpackRaw(8070623578585371560L);
            nextSessionCount();
            showSystemEntries=RuntimeContext.getContext().getConfigStore().getBoolean(strings[69],false);
            adminName=PathResolver.extractVolumeName(strings[67]);
            guestName=PathResolver.extractVolumeName(strings[68]);
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * Used when the record layer loads an existing row; readColumns fills the fields afterwards.
     */
    public UserAccount() {
        if (adminName==null) {
            initCrypto();
        }
    }

    /**
     * Order matters here. The login name is set before setStatus, because setStatus calls
     * isSystemAdmin, which reads the login name. The domain is set before setClassVersion, which
     * looks the class up in that domain. The system user skips setClassVersion, and initializing
     * is set last.
     */
    UserAccount(long userId,String loginName,String password,long storageQuota,
            long fileQuota,long domainId,long classId ) throws Exception{
        if (adminName==null) {
            initCrypto();
        }
        setUserId(userId);
        setDomainId(domainId);
        setLoginName(loginName);
        // Both password forms are written together, so matchesPassword and getUserKey agree from
        // the start.
        this.passwordHash=computeHash(password);
        encodedPassword=ByteEncoder.encode(TripleDesCipher.encryptWithLength(password.getBytes(strings[12]),
                UserAccount.cipherKey));
        setStorageQuota(storageQuota);
        setFileQuota( fileQuota);
        long now = System.currentTimeMillis();
        setModificationTime(now);
        setLastLoginTime(now);
        setStatus(STATUS_ACTIVE);
        if(!isSystemUser()) {
            setClassVersion( classId);
        }
        initializing=true;
    }

    public UserAccount fetch() throws Exception {
        return this;
    }

    /**
     * Validation runs before anything changes, so a rejected password leaves the account
     * untouched. Setting the same password again changes nothing except that the cached key is
     * dropped.
     */
    void changePassword(String password) throws Exception {
        ((UserManager)RuntimeContext.getContext().getServerConfig()).store.validatePassword(password);
        String oldPassword=getPassword();
        if (oldPassword==null || !password.equals(oldPassword)) {
            this.passwordHash=computeHash(password);
            encodedPassword=ByteEncoder.encode(TripleDesCipher.encryptWithLength(password.getBytes(strings[12]),
                    UserAccount.cipherKey));
            decodedPassword=null;
            // Resetting the last login time restarts the window getStatus measures expiry against,
            // so an expired account becomes ACTIVE here and stays active.
            setLastLoginTime(System.currentTimeMillis());
            if (getStatus()==STATUS_EXPIRED){
                setStatus(STATUS_ACTIVE);
            }
            setChanged();
        }
        // Always cleared, because the key suffix built in getUserKey is derived from
        // encodedPassword.
        userKey =null;
    }

    /**
     * A zero creation time means it was never set; callers get null instead of the 1970 epoch.
     */
    public Date getExpirationDate() {
        long time = getCreationTime();
        if (time==0) {
            return null;
        } else {
            return new Date(time);
        }
    }

    /**
     * Only changes creationTime; getExpirationDate and hasMailImport read that stamp.
     */
    public void touch() {
        setCreationTime(System.currentTimeMillis());
    }

    /**
     * Whether the account's time stamp (touch) is set, as its 003 twin's hasModifiedTime: one
     * without it has not logged in, and a pending mail import is scheduled at its first login.
     */
    public boolean hasMailImport() {
        onStore();
        return creationTime > 315532800000L; // 1980-01-01
    }

    /**
     * A trial account keeps its store in a folder named after the last digits of its id
     * (as its 003 twin's store path for a trial user).
     */
    public boolean usesHashedPath() {
        return getTrialExpirationTime() > 0;
    }

    /**
     * Looks up a folder id by name in a per-account map kept in the runtime context. On a miss the
     * map is rebuilt from linkIdsQuery, with column 1 as the name and column 2 as the id, and
     * stored for 1,800,000 ms (30 minutes). Unknown names return 0.
     */
    public long getLong(String key) throws Exception {
        boolean b=toggleFlag;
        if (getAdminCount() > 0) {
            setSyncStatus(1);
        }
        String idString = getUserIdString();
        HashMap folderIds=(HashMap)RuntimeContext.getContext().getProperty(folderIdCacheKey,
                idString);
        if (folderIds==null) {
            folderIds=new HashMap();
            ResultSetSource rs = linkIdsQuery.prepare();
            rs.setLong(1, getId());
            ResultSet rows = rs.queryResults();
            while (rows.next()) {
                String name=rows.getString(1);
                long id=rows.getLong(2);
                folderIds.put(name,new Long(id));
                if (b) break;
            }
            // The key pair (folderIdCacheKey, user id string) is the same one shareWith passes to
            // setProperty.
            RuntimeContext.getContext().recordMetric(folderIdCacheKey, idString,
                    folderIds, 1L, -1L, 1800000L);
        }
        Long result =(Long) folderIds.get(key);
        if (result==null) {
            return 0;
        } else {
            return result.longValue();
        }
    }

    /**
     * Returns the static pendingAdmins, so the value is shared by every account.
     */
    public int getAdminCount() {
        return pendingAdmins;
    }

    /**
     * The count is only stored, and the settings key only logged, when the datum provider's status
     * is not 2048.
     */
    static void setAdminCount(int count) {
        TreeBuilder dp =
                (TreeBuilder) RuntimeContext
                .getContext().getDatumProvider();
        if (dp.getStatus()!= 2048) {
            AbstractLogger.getInstance().logMessage(-1,
                    ConnectionManager.settingsKey);
            pendingAdmins = count;
        }
    }

    /**
     * Runs the unshare statement for this id and the other owner first, then the share statement
     * with the new parent's owner key. It then starts the context, clears the parent and calls
     * setProperty on this account's folder-id key.
     */
    public void shareWith(String otherOwner,TreeItem newParent) throws Exception{
        RowCounter rc =unshareQuery.prepare();
        rc.setLong(1,getId());
        rc.setString(2,otherOwner);
        rc.rowCount();
        RowCounter rc2 = shareQuery.prepare();
        rc2.setLong(1, getId());
        rc2.setString(2, newParent.getOwnerKey());
        rc2.setString(3, otherOwner);
        rc2.rowCount();

        RuntimeContext.getContext().startup();
        newParent.clearParent();
        RuntimeContext.getContext().setProperty(folderIdCacheKey,getUserIdString());
    }

    /**
     * Logs the account's display name before falling back; setClassVersion(89) still throws if
     * class 89 does not exist in the domain.
     */
    private void resetClassVersion() throws Exception{
        AbstractLogger.getInstance().logMessage(3,
                strings[54]+getDisplayName()+strings[55]);
        setClassVersion(89);
    }

    /**
     * Returns 2 for the one hash type named by strings[51] and 1 for anything else; a null
     * argument throws NullPointerException.
     */
    private int hashTypeFor(String hashType) {
        return hashType.equals( strings[51])?
                2:1;
    }

    /**
     * Copies the values into a new list, so later cache changes do not affect the caller's
     * iteration. An unknown type returns the shared empty iterator.
     */
    public Iterator getFolders(String type) throws Exception {
        Map t = (Map)loadFolderMap().get(type);
        if (t==null) {
            return EmptyIterator.getInstance();
        } else {
            return new ArrayList(t.values()).iterator();
        }
    }


    /**
     * Returns the value before the increment, so the first call after resetAdminCount returns 0.
     */
    static int nextAdminCount() {
        return adminCounter++;
    }

    static void resetAdminCount() {
        adminCounter=0;
    }

    /**
     * Loads both stores into one map, grouped by item type and then by location. ContactStore rows
     * go in first and FolderStore rows second. If both stores hold the same type and location, the
     * FolderStore item wins. Once filled, the map is returned as is until clearFolderCache sets it
     * to null.
     */
    private Map loadFolderMap() throws Exception {
        boolean b=toggleFlag;
        if (contactCache==null){
            contactCache=new HashMap();
            QueryExecutor qe = contactStore.executor();
            qe.setLong(1,getId());
            Iterator it = qe.openCursor();
            while (it.hasNext()) {
                SharedItem f = (SharedItem)it.next();
                String fc = f.getName7();
                Map fm = (Map)contactCache.get(fc);
                if (fm==null) {
                    fm = new HashMap();
                    contactCache.put(fc,fm);
                }
                fm.put(f.getLocation(),f);
                if (b) break;
            }
            qe=folderStore.executor();
            qe.setLong(1,getId());
            it=qe.openCursor();
            while (it.hasNext()) {
                SharedItem f = (SharedItem)it.next();
                String fc = f.getName7();
                Map fm = (Map)contactCache.get(fc);
                if (fm==null) {
                    fm = new HashMap();
                    contactCache.put(fc,fm);
                }
                fm.put(f.getLocation(),f);
                if (b) break;
            }
        }
        return contactCache;
    }

    /**
     * Both stored statements run before the cache is dropped; the next folder lookup then reloads
     * from the stores.
     */
    void clearFolderCache() throws Exception {
        RowCounter qe=clearFolderQuery.prepare();
        qe.setLong(1,getId());
        qe.rowCount();
        qe=clearFolderAclQuery.prepare();
        qe.setLong(1,getId());
        qe.rowCount();
        contactCache=null;
    }

    /**
     * The name is resolved through the resource catalog for the user's locale before the lookup,
     * so cache keys are localized names. A key with no entry in the catalog falls back to itself.
     */
    public SharedItem getFolderByName(String type,String key,
            String resourceCatalog) throws Exception {
        String fileName=Messages.getMessageWithDefault(
                Messages.getLocaleFor(getUserKey()),resourceCatalog, key);
        Map typeMap = (Map)loadFolderMap().get(type);
        if (typeMap==null) {
            return null;
        } else {
            return (SharedItem)typeMap.get(fileName);
        }
    }

    /**
     * Scans every type's map and returns the first item whose folder id matches, or null.
     */
    public SharedItem getFolderById(long id, int type) throws Exception {
        boolean b=toggleFlag;
        loadFolderMap();
        Iterator typeIt,itemIt;
        for (typeIt=contactCache.values().iterator();typeIt.hasNext();) {
            Map tm = (Map)typeIt.next();
            for (itemIt=tm.values().iterator();itemIt.hasNext();) {
                SharedItem f = (SharedItem)itemIt.next();
                if (f.getFolderId()==id) {
                    return f;
                }
                if (b) break;
            }
            if (b) break;
        }
        return null;
    }

    /**
     * Deletes the stored item first, then drops its cache entry. Returns false when no item
     * matched, and in that case nothing is marked modified.
     */
    public boolean removeFolder(String type, String key,
            String resourceCatalog) throws Exception {
        key=Messages.getMessageWithDefault(Messages.getLocaleFor(getUserKey()),
                resourceCatalog, key);
        SharedItem user =
                getFolderByName(type,key,resourceCatalog);
        if (user==null) {
            return false;
        }
        user.delete();
        // Ensures contactCache is loaded before it is read directly on the next line.
        loadFolderMap();
        Map typeMap = (Map)contactCache.get(type);
        if (typeMap!=null) {
            typeMap.remove(key);
        }
        markModified();
        return true;
    }

    public void markModified() {
        lastActivityTime=System.currentTimeMillis();
        setChanged();
    }

    /**
     * Identical names after localization count as success with no lookup. Otherwise the item is
     * re-keyed from oldName to newName inside the cached type map, which is created if missing.
     */
    public boolean renameFolder(String type, String oldName,
            String newName,String resourceCatalog) throws Exception {
        oldName=Messages.getMessageWithDefault(Messages.getLocaleFor(getUserKey()),
                resourceCatalog, oldName);
        newName=Messages.getMessageWithDefault(Messages.getLocaleFor(getUserKey()),
                resourceCatalog, newName);
        if (oldName.equals(newName)) {
            return true;
        }

        SharedItem user =
                getFolderByName(type,oldName,resourceCatalog);
        if (user==null) {
            return false;
        }
        loadFolderMap();
        Map typeMap = (Map)contactCache.get(type);
        if (typeMap!=null) {
            typeMap.remove(oldName);
        }
        if (typeMap==null) {
            typeMap=new HashMap();
            contactCache.put(type,typeMap);
        }
        typeMap.put(newName,user);
        markModified();
        return true;
    }

    /**
     * A positive argument is passed to VcardParser.throwError and then returns unless toggleFlag
     * is set. A value of zero or below is written into passwordHash.
     */
    public void setSyncStatus(int i) {
        if (i>0) {
            VcardParser.throwError(i);
            if (!toggleFlag){
                return;
            }
        }
        this.passwordHash=i;
    }

    /**
     * Any existing item with the same type and localized name is deleted first. That removeFolder
     * call also leaves contactCache loaded, which the direct map access below depends on.
     */
    public void addFolder(SharedItem user, String resourceCatalog) throws Exception {
        String type = user.getName7();
        String name = user.getLocation();
        name=Messages.getMessageWithDefault(Messages.getLocaleFor(getUserKey()),
                resourceCatalog, name);
        removeFolder(type,name,resourceCatalog);
        Map typeMap = (Map)contactCache.get(type);
        if (typeMap==null) {
            typeMap=new HashMap();
            contactCache.put(type,typeMap);
        }
        typeMap.put(name,user);
        markModified();
    }

    /**
     * The map name is the table name plus a fixed suffix, so properties of different record types
     * stay apart.
     */
    private Map getPropertyMap() {
        if (preferenceMap ==null) {
            preferenceMap =new PersistentMap(getTableName() + strings[9],
                    this);
        }
        return preferenceMap;
    }

    /**
     * Returns a snapshot of the stored keys. A system admin also gets guestName, and adminName too
     * when showSystemEntries is on. Those two names are never stored in the map.
     */
    public Enumeration getPropertyNames() {
        if (adminName ==null) {
            initCrypto();
        }
        ArrayList out = new ArrayList(getPropertyMap().keySet());
        if (isSystemAdmin()){
            if (showSystemEntries) {
                out.add(adminName);
            }
            out.add(guestName);
        }
        return new IteratorEnumeration(out.iterator());
    }

    /**
     * For the system admin, the two reserved names return fixed strings and never reach the map;
     * every other key is read from the persistent map.
     */
    public String getProperty(String key) {
        if (getAdminCount() > 0){
            setSyncStatus(1);
        }
        if (isSystemAdmin()) {
            if (key.equals(adminName)){
                return strings[58];
            } else if (key.equals(guestName)) {
                return strings[59];
            }
        }
        return (String)getPropertyMap().get(key);
    }

    public void putProperty(String key,String val) {
        getPropertyMap().put(key,val);
    }

    /**
     * Removes the key from both the property map and the display-property map, so a name cannot
     * survive in one of them.
     */
    public void removeProperty(String key) {
        getPropertyMap().remove(key);
        getDisplayPropertyMap().remove(key);
    }

    private Map getDisplayPropertyMap() {
        if (settingMap ==null) {
            settingMap =new PersistentMap(getTableName()+strings[53],this);
        }
        return settingMap;
    }

    public void setDisplayProperty(String key,String val) {
        getDisplayPropertyMap().put(key,val);
    }

    public String getDisplayProperty(String key) {
        return (String)getDisplayPropertyMap().get(key);
    }

    /**
     * Turns an absolute total into a delta: stored 500 and new total 800 add 300, while a new
     * total of 200 adds -300.
     */
    public void addUsage(long newUsage) throws StreamException {
        addStorageUsed(newUsage-getStorageUsed());
    }

    /**
     * Zero changes nothing. The community record is updated before the quota checks. Only growth
     * is checked, and only when storageQuota is not -1; exceeding it throws StreamException. The
     * warning fires once, when usage crosses the threshold: quota 1000 at 80% gives 800, so going
     * from 790 to 810 warns and going from 810 to 830 does not.
     */
    public void addStorageUsed(long usage) throws StreamException {
        if (usage==0) {
            return;
        }
        CommunityManager record;
        try {
            record=getUserRecord();
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
        record.addUsage(usage);
        long newQuota=usage+getStorageUsed();
        long maxSpace =  getStorageQuota();
        if (maxSpace!=-1&&usage>0) {
            if (newQuota > maxSpace) {
                throw new StreamException(getDisplayName());
            }
            if (maxQuotaPercent!=-1) {
                long maxFileQuota=getFileQuota()*maxQuotaPercent/100;
                if (newQuota>maxFileQuota && getStorageUsed()<=maxFileQuota) {
                    notifyQuotaExceeded();
                }
            }
        }
        // The delta is applied in memory first; the database write is left to the account's
        // UsageUpdateTask.
        storageUsed +=usage;
        String resourceKey;
        try {
            resourceKey = new String(strings[52] +
                                     getId());
            // One task per record id lives in the engine caches. The first delta creates and
            // schedules it, and later deltas only add to its pendingBytes.
            UsageUpdateTask uut =
                    (UsageUpdateTask)ConnectionManager.getEngineSettings().getCaches().get(resourceKey);
            if (uut==null) {
                uut = new UsageUpdateTask();
                ConnectionManager.getEngineSettings().getCaches().put(resourceKey,uut);
                ConnectionManager.execute(2,
                        uut,false);
            }
            uut.pendingBytes +=usage;
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * Builds a message from a prefix, each value followed by a comma, a second label and the
     * index.
     */
    private Exception buildArrayError(long[] actualBytes,
            int indexStoreUsage) {
        boolean b=toggleFlag;
        int len=actualBytes.length;
        StringBuffer sb = new StringBuffer();
        sb.append(strings[56]);
        for (int i=0;i<len;i++) {
            sb.append(actualBytes[i]);
            sb.append(',');
            if (b) break;
        }
        sb.append(strings[57]);
        sb.append(indexStoreUsage);
        return new Exception(sb.toString());
    }

    /**
     * Looks the contact datum up in the given context under two fixed names, keyed by this
     * account's UserKey.
     */
    public ContactDatum getContactDatum(ServerContext ctx) throws Exception {
        return (ContactDatum)ctx.lookup(strings[61],strings[60],
                getUserKey());
    }

    /**
     * Returns one named field from the contact datum; a missing datum throws NullPointerException.
     */
    public String getContactEmail() throws Exception {
        ContactDatum contact = getContactDatum(RuntimeContext.getContext());
        return contact.getField(strings[66]);
    }

    public String getSuName() throws Exception {
        return getDisplayName();
    }

    /** the id of the user's item tree (the owner id its items carry) */
    public long getTreeId() throws Exception {
        return getId();
    }

    /**
     * The key suffix is the salt plus encodedPassword. With no ciphertext it is the salt plus the
     * hex of passwordHash; a hash of 255 gives salt + "ff". matchesPassword accepts exactly these
     * suffixes after the salt, so the key works as a password token.
     */
    public UserKey getUserKey() throws Exception {
        if (userKey==null) {
            String suffix;
            if (encodedPassword==null) {
                suffix=new StringBuffer().append(salt).append(getHashType(getPasswordHash()))
                        .toString();
                if (toggleFlag) {
                    suffix= salt + encodedPassword;
                }
            } else {
                suffix= salt + encodedPassword;
            }
            userKey = new UserKey(getLoginName(),suffix,getDomainId(),
                    getDomain().getName());
            userKey.userID=getId();
        }
        // Refreshed on every call, even when the key was cached, so the current suName is always
        // carried.
        userKey.suName=suName;
        return userKey;
    }

    public String toString() {
        return getLoginName();
    }

    /**
     * Compares login@domain names case-insensitively. Any failure, including a null or a
     * non-account argument, is logged and returns false.
     */
    public boolean equals(Object other) {
        try {
            return getDisplayName().toLowerCase().equals(
                    ((UserAccount)other).getDisplayName().toLowerCase());
        } catch (Throwable e) {
            AbstractLogger.getInstance().logException(
                    0,e);
        }
        return false;
    }

    /**
     * Resolved through userId, not the record id.
     */
    public CommunityManager getUserRecord() throws Exception {
        return ConnectionManager.getInstance().getLinkById(getUserId());
    }

    /** The account of the same id as an account of 003's callers (accounts.UserAccount); null for null. */
    public static UserAccount forAccount(com.welrelor.freedom.accounts.UserAccount account) throws Exception {
        // Resolves by the other account's id through ConnectionManager's loader.
        return account == null ? null : ConnectionManager.getInstance().loadById(account.getId());
    }

    public static String getSystemLoginName() {
        return strings[65];
    }

    /**
     * The system login counts as admin only in the default domain; the same login elsewhere is
     * just a system user.
     */
    public boolean isSystemAdmin() {
        if (isSystemUser() && getDomainId()==UserDomain.getDefaultDomainId()) {
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison with the system login name.
     */
    public boolean isSystemUser() {
        return getLoginName().equals(getSystemLoginName());
    }

    // the members above and below under the names that most callers use
    public boolean isAdmin() {
        return isSystemUser();
    }

    public boolean isSuperAdmin() {
        return isSystemAdmin();
    }

    public boolean checkPassword(String proposed) throws Exception {
        return matchesPassword(proposed);
    }

    public String getQualifiedName() {
        return getDisplayName();
    }

    public CommunityManager getCommunity() throws Exception {
        return getUserRecord();
    }

    public long getCommunityId() throws Exception {
        return getCommunity().getId();
    }

    /**
     * True when the community record's linked datum equals this account, using the
     * case-insensitive equals above.
     */
    public boolean isOwnedBySelf() throws Exception {
        return getUserRecord().getLinkedDatum().equals(this);
    }

    public boolean isAlwaysTrue() throws Exception {
        return true;
    }

    /**
     * An account whose password is expired is reported as a resource datum that carries only id,
     * login, domain and first name. Otherwise getClassIdForPermissions and getStatus run here and
     * may change the class version or the status before the values are copied.
     */
    public UserDatum toUserDatum() throws Exception {
        if (isPasswordExpired()) {
            ResourceUserDatum resource = new ResourceUserDatum(getId(),getLoginName(),getDomainId());
            resource.setDescription(getFirstName());
            return resource;
        }
        UserDatum user = new UserDatum(
            getId(),
            getLoginName(),
            systemName,
            getSuName(),
            getStorageUsed(),
            getFileQuota(),
            getCreationTime(),
            isOwnedBySelf(),
            getDomainId(),
            getClassIdForPermissions(),
            ConnectionManager.getInstance().getDomainRecord(getDomainId()).getName()
        );
        user.setFirstName(getFirstName());
        user.setMiddleName(getMiddleName());
        user.setLastName(getLastName());
        user.setIsUsingSyncML(isUsingSyncML());
        user.setStatus(getStatus());
        user.trialDeletion = getTrialDeletionTime();
        user.trialExpiration = getTrialExpirationTime();
        return user;
    }

    /**
     * Synchronized because macKey is shared. The MAC is reset after each digest so the next call
     * is unaffected. Stored passwordHash values depend on this exact folding, so changing it would
     * stop existing accounts from matching.
     */
    public static synchronized int computeHash(String password) {
        boolean b=toggleFlag;
        initCrypto();
        byte[] inBytes=password.getBytes();
        byte[] outBytes=new byte[macKey.getMacSize()];
        macKey.update(inBytes,0,inBytes.length);
        macKey.doFinal(outBytes,0);
        macKey.reset();

        // fold the first four MAC bytes into an int
        int dig = 0;
        for (int i=0;i<4;i++) {
            // Bytes are signed, so a byte above 0x7F adds a negative, sign-extended amount. The
            // digest 01 02 03 04 folds to 0x04030201, but FF 00 00 00 folds to -1.
            dig+=outBytes[i]<<(8*i);
            if (b){break;}
        }
        return dig;
    }

    /**
     * Returns the value before the increment.
     */
    public static int nextSessionCount() {
        return sessionCounter++;
    }

    public static int getInitialSessionCount() {
        return 0;
    }

    /**
     * Builds the statement text from macInput, a placeholder and strings[64], binds the password
     * to that placeholder and returns the affected row count.
     */
    int computeKeyHash(String password) throws Exception {
        RowCounter rc = new
                SimpleUpdate(macInput + "?" + strings[64]).prepare();
        rc.setString(1,password);
        return rc.rowCount();
    }

    private boolean isStatus(int hash) {
        return getPasswordHash() == hash;
    }

    /**
     * Integer.toHexString shows negative values in two's complement, so a hash of -1 becomes
     * "ffffffff", the form getUserKey also uses.
     */
    private String getHashType(int hashType) {
        String s = Integer.toHexString(hashType);
        return s;
    }

    /**
     * Input that starts with the salt is treated as a key token and compared against the suffix
     * getUserKey builds. Other input is a password. With no stored ciphertext its hash is
     * compared; when the stored plaintext equals specialLoginName and the manager is ready, the
     * check is delegated to the UserManager. Otherwise the comparison is plain and case-sensitive.
     * A null argument throws NullPointerException.
     */
    public boolean matchesPassword(String proposed) throws Exception {
        if (proposed.startsWith(salt)) {
            if (encodedPassword==null) {
                return proposed.substring(salt.length()).equals(
                        getHashType(getPasswordHash()));
            } else {
                return proposed.substring(salt.length()).equals(
                        encodedPassword);
            }
        } else {
            String actual=getPassword();
            if (actual==null) {
                return isStatus(computeHash(proposed));
            } else {
                if (actual.equals(specialLoginName) &&
                    ConnectionManager.getInstance().isReady()) {
                    return ((UserManager)ConnectionManager.getInstance())
                        .authenticate(this,proposed);
                }
                return proposed.equals(actual);
            }
        }
    }

    /**
     * Runs three delete statements keyed by the record id, then takes this account's stored bytes
     * off the community record, so usage there stays balanced.
     */
    protected void beforeDelete() throws Exception {
        super.beforeDelete();
        RowCounter rc =  new
                SimpleUpdate(strings[13]).prepare();
        rc.setLong(1,getId());
        rc.rowCount();
        rc = deleteClassQuery.prepare();
        rc.setLong( 1,getId());
        rc.rowCount();
        rc = new
                SimpleUpdate(strings[14]).prepare();
        rc.setLong(1,getId());
        rc.rowCount();
        getUserRecord().addUsage(-getStorageUsed());
    }

    /**
     * Formats as login@domain. If the domain lookup fails, the error is logged and a fixed
     * placeholder name is returned, so callers always get a string.
     */
    public String getDisplayName() {
        String displayName;
        try {
            displayName = getLoginName()+'@'+
            ConnectionManager.getInstance().getDomainRecord(getDomainId())
            .getName();
        } catch (Throwable t) {
            AbstractLogger.getInstance().logException(0,t);
            displayName=strings[15];
        }
        return displayName;
    }

    /**
     * Accounts being set up, or all accounts when security is disabled, pass every check. An
     * account whose password is expired gets only the two permissions in strings[10] and
     * strings[11]. These use ==, so they match only the same String instance: decode interns its
     * result, and equal literals are interned too, but text built at run time does not match.
     */
    public boolean hasPermission(String permission) throws Exception {
        if (disableSecurity || initializing) {
            return true;
        }
        if (isPasswordExpired()) {
            return (permission == strings[11] || permission == strings[10]);
        }
        return ConnectionManager.getInstance()
                .getClassDatum(getDomainId(), getClassIdForPermissions()).hasPermission(permission);
    }

    /**
     * If the permission has a registered description, that text is localized for the message.
     * Otherwise the raw permission name is used. The exception carries a message key, the
     * localized text and a detail string with the account, the permission and the class version.
     */
    public void checkPermission(String permission) throws Exception {
        if (!hasPermission(permission)) {
            String description = UserClassDatum.getPermissionDescription(permission);
            String localizedDescription;
            if (description==null) {
                localizedDescription = permission;
                if (toggleFlag) {
                    localizedDescription = Messages.getMessageSection(
                        Messages.getLocaleFor(getUserKey()),
                        strings[0], localizedDescription
                    );
                }
            }else{
                localizedDescription = Messages.getMessageSection(
                    Messages.getLocaleFor(getUserKey()),
                    strings[0],description
                );
            }
            throw new FreedomSecurityException(strings[5],
                    new Object[]{localizedDescription},
                    strings[1]+getDisplayName()+strings[4]+
                                         permission+strings[2]+
                                         getClassIdForPermissions()+strings[3]);
        }
    }

    public boolean isCacheable() {
        return true;
    }

    /**
     * Cached entries expire after 600,000 ms (10 minutes) in a cluster and after 3,600,000 ms (1
     * hour) otherwise.
     */
    public long getCacheTimeout() {
        if (RuntimeContext.getContext().isClustered()) {
            return 600000;
        } else {
            return 3600000;
        }
    }

    /**
     * Adds a space only between non-empty parts. "Ann", "", "Lee" gives "Ann Lee"; a null or empty
     * name is skipped and leaves started unchanged.
     */
    private static boolean appendName(StringBuffer sb,String name,boolean started) {
        if (name != null && name.length() > 0) {
            if (started) {
                sb.append(' ');
            }
            sb.append(name);
            started=true;
        }
        return started;
    }

    /**
     * If all three name parts are empty, the login name is used, so the result is never empty
     * while a login exists.
     */
    public String getFullName() throws Exception {
        StringBuffer sb = new StringBuffer();
        boolean started=false;
        started = appendName(sb, getFirstName(), started);
        started = appendName(sb, getMiddleName(), started);
        appendName(sb, getLastName(), started);
        String result = sb.toString();
        if (result.length()==0) {
            result = getLoginName();
        }
        return result;
    }

    private String getUserIdString() throws Exception {
        return Long.toString(getId());
    }

    /**
     * Ends the setup phase, after which hasPermission checks class permissions normally.
     */
    public void detach() {
        if (initializing) {
            initializing = false;
        }
        super.detach();
    }

    /**
     * Uses the same 1980 boundary as hasMailImport: zero and other very early stamps count as
     * unset.
     */
    public boolean hasValidCreationTime() {
        return getCreationTime() > 315532800000L;
    }

    /**
     * Captures id, quota and address before scheduling because the task runs later. The quota is
     * converted to whole MiB by integer division: 5,242,880 bytes become 5, and 5,000,000 bytes
     * become 4. Errors are logged, not thrown, so addStorageUsed still goes on to record the
     * usage.
     */
    private void notifyQuotaExceeded() {
        try {
            final long id = getId();
            final long fquota = getFileQuota()/1048576L;
            final String addr = getDisplayName();
            RuntimeContext.getContext().scheduleTask(2,
                new ThrowingRunnable() {

                // This array shadows the outer strings for the task; its five entries come from
                // the task's own decode keys.
                private static String[] strings = new String[5];

                public void run() throws Exception {
                    ConnectionManager.getInstance().getCurrent();
                    String msg = Messages.getMessageByCode(id);
                    DecimalFormat fmt = new DecimalFormat(strings[0]);
                    // The subject gets only the percentage; the body below gets the percentage and
                    // the formatted MiB quota.
                    String subject=Messages.formatMessage(msg,strings[3],
                            new Object[]{Integer.toString(maxQuotaPercent)});
                    msg = Messages.formatMessage(msg,strings[2],
                            new Object[]{Integer.toString(maxQuotaPercent),
                            fmt.format(fquota)});
                    RuntimeContext.getContext().invoke(strings[4],strings[1],
                            addr,subject,msg);
                }

                static {
                    strings[0]=decode(toChars(""));
                    strings[1]=decode(toChars(""));
                    strings[2]=decode(toChars(""));
                    strings[3]=decode(toChars(""));
                    strings[4]=decode(toChars(""));
                }

                // Input shorter than two characters has its first character XORed with 0x17 before
                // decode runs.
                private static char [] toChars(String in) {
                    char[] s = in.toCharArray();
                    if (s.length<2) {
                        s[0]^=0x17;
                    }
                    return s;
                }

                // XORs each character with a key chosen by its index modulo 5, cycling 8, 22, 59,
                // 31, 23, and interns the result.
                private static String decode(char [] s){
                    for (int i1=0;i1<s.length;i1++) {
                        int key;
                        switch (i1 % 5) {
                            case 0:key=8;break;
                            case 1:key=22;break;
                            case 2:key=59;break;
                            case 3:key=31;break;
                            default:key=23;break;
                        }
                        s[i1]=(char)(s[i1]^key);
                    }
                    return new String(s).intern();
                }
            },false);
        } catch (Throwable e) {
            AbstractLogger.getInstance().logMessageException(
                    0,
                    strings[62]+getDisplayName(),e);
        }
    }

    public long getTrialExpirationTime() {
        onStore();
        return this.trialExpirationTime;
    }

    /**
     * A new expiration time also resets trialCount to 0.
     */
    public void setTrialExpirationTime(long trialExpirationTime) {
        this.trialExpirationTime = trialExpirationTime;
        this.trialCount=0;
        setChanged();
    }

    public long getTrialDeletionTime() {
        onStore();
        return this.trialDeletionTime;
    }

    public void setTrialDeletionTime(long trialDeletionTime) {
        this.trialDeletionTime = trialDeletionTime;
        setChanged();
    }

    /**
     * Marks the record changed so the new count is written with the next update.
     */
    public void incrementTrialCount() {
        this.trialCount++;
        setChanged();
    }

    /**
     * Returns the smallest of the account's own quota, the community record's maximum and the
     * domain's maximum, with -1 meaning no limit. Own 1000, record -1 and domain 500 give 500.
     * When all three are -1 the result is -1.
     */
    public long getEffectiveQuota() throws Exception {
        long ownQuota=getFileQuota();
        long recordMax=getUserRecord().getMaxStorage();
        long domainMax=getDomain().getMaxStorage();
        if (ownQuota==-1) {
            ownQuota=Long.MAX_VALUE;
        }
        if (recordMax==-1) {
            recordMax=Long.MAX_VALUE;
        }
        if (domainMax==-1) {
            domainMax=Long.MAX_VALUE;
        }
        long candidateQuota = ownQuota;
        if (recordMax<candidateQuota) {
            candidateQuota=recordMax;
        }
        if (domainMax<candidateQuota) {
            candidateQuota=domainMax;
        }
        if (candidateQuota==Long.MAX_VALUE) {
            candidateQuota=-1;
        }
        return candidateQuota;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** a disabled account is locked: it may not log in */
    public boolean isLocked() {
        // Same flag as isEnabled, read the other way round.
        return !isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setChanged();
    }

    /**
     * Finds every property whose value contains the old login and renames the directory resolved
     * from that key, replacing the old name in the directory name. Each move registers an undo
     * task. The property values are rewritten afterwards, then the user stores are renamed, and
     * the login name changes last.
     */
    void renameFolders(final String newName) throws Exception {
        boolean b = toggleFlag;
        final String oldName=getLoginName();
        Map props=getPropertyMap();
        Map differences = new HashMap();
        for(Iterator i=props.entrySet().iterator();i.hasNext();){
            Map.Entry entry=(Map.Entry)i.next();
            String key=(String)entry.getKey();
            String value=(String)entry.getValue();
            boolean isUserFolder;
            if (value.indexOf(""+oldName)!=-1) {
                isUserFolder=true;
            } else {
                isUserFolder=false;
            }
            if (isUserFolder) {
                String newValue = TextUtils.replace(value, ""+oldName,
                                                    ""+newName);
                File oldFile = PathResolver.instance.resolveFile(this,
                        ""+key+strings[7],1);
                String newDirName=TextUtils.replace(
                        oldFile.getName(),oldName,newName);
                final File oldDir=oldFile;
                final File newDir = new File(oldFile.getParentFile(),
                                             newDirName);
                // A failed move throws before this entry's undo task or new value is recorded;
                // directories moved earlier keep the undo tasks already registered for them.
                if (!FileUtils.renameWithRetry(oldFile, newDir)) {
                    throw new FreedomException(
                            strings[8] + oldFile.getAbsolutePath() +
                            strings[6]
                    );
                }
                // undo the directory rename if the transaction is rolled back
                RuntimeContext.getContext().runTaskNow(2,new ThrowingRunnable() {
                    public void run() throws Exception {
                        FileUtils.renameOrThrow(newDir,oldDir);
                    }
                },false);
                differences.put(entry.getKey(),newValue);
            }
            if (b) break;
        }
        // Changes are collected first and written after the scan, so the property map is not
        // modified while its entry set is being iterated.
        for(Iterator i=differences.entrySet().iterator();i.hasNext();){
            Map.Entry entry=(Map.Entry)i.next();
            putProperty((String)entry.getKey(),(String)entry.getValue());
            if (b) break;
        }
        ((UserManager)ConnectionManager.getInstance())
                .renameUserStores(this,newName);

        setLoginName(newName);
    }

    /**
     * Moves per-user directories from the old domain to the new one. A non-default domain is
     * marked by a suffix of strings[50] plus the domain id in hex. Moving from domain 26 to the
     * default strips the "1a" suffix; moving to domain 255 appends the "ff" form.
     */
    void renameFoldersById(long domainId) throws Exception {
        boolean b = toggleFlag;
        Map props=getPropertyMap();
        String loginName=getLoginName();
        long oldDomain=getDomainId();
        String oldSuffix = null;
        if (oldDomain!= UserDomain.getDefaultDomainId()) {
            oldSuffix=strings[50]+ Long.toHexString(oldDomain);
            if (b) {oldSuffix = null;}
        }
        for(Iterator i=props.entrySet().iterator();i.hasNext();){
            Map.Entry entry=(Map.Entry)i.next();
            String key=(String)entry.getKey();
            String value=(String)entry.getValue();
            if (value.indexOf(""+loginName)!=-1) {
                File oldFile = PathResolver.instance.resolveFile(this,
                        ""+key+strings[7],1);
                String oldName=oldFile.getName();
                String newName;
                if (oldSuffix!=null&&oldName.endsWith(oldSuffix)) {
                    newName = oldName.substring(0,
                            oldName.length()-oldSuffix.length());
                } else {
                    newName=oldName;
                }
                if (domainId!= UserDomain.getDefaultDomainId()) {
                    newName+=strings[50]+Long.toHexString(domainId);
                }
                final File newDir = new File(oldFile.getParentFile(),newName);
                final File oldDir=oldFile;
                if (!FileUtils.renameWithRetry(oldFile, newDir)) {
                    throw new FreedomException(
                        strings[8] + oldFile.getAbsolutePath() +
                        strings[6]
                    );
                }
                // undo the directory rename if the transaction is rolled back
                RuntimeContext.getContext().runTaskNow(2,new ThrowingRunnable() {
                    public void run() throws Exception {
                        FileUtils.renameOrThrow(newDir,oldDir);
                    }
                },false);
            }
            if (b) break;
        }
        ((UserManager)ConnectionManager.getInstance())
            .moveUserStores(this,domainId);
        // After the stores have moved, the folder cache is cleared, then the domain changes.
        // setClassVersion(89) comes last because it looks the class up in the new domainId and
        // throws if 89 is missing there.
        clearFolderCache();
        setDomainId(domainId);
        setClassVersion(89);
    }

    /**
     * Source of the first set of folder items for loadFolderMap, which binds the record id as
     * parameter 1 of its query.
     */
    private class ContactStore extends RangeQueryBase {
        private static String queryText = decode(toChars(""));

        protected String getQuery() throws Exception {
            return queryText;
        }

        protected RecordRegistry getRegistry() throws Exception {
            return ShortRequestFactory.getInstance();
        }

        /**
         * Input shorter than two characters has its first character XORed with 0x6a before decode.
         */
        private static char [] toChars(String in) {
            char[] s = in.toCharArray();
            if (s.length<2) {
                s[0]^=0x6a;
            }
            return s;
        }

        /**
         * Cycles the keys 119, 37, 126, 42, 106 by index modulo 5 and interns the result.
         */
        private static String decode(char [] s){
            for (int i1=0;i1<s.length;i1++) {
                int key;
                switch (i1 % 5) {
                    case 0:key=119;break;
                    case 1:key=37;break;
                    case 2:key=126;break;
                    case 3:key=42;break;
                    default:key=106;break;
                }
                s[i1]=(char)(s[i1]^key);
            }
            return new String(s).intern();
        }
    }

    /**
     * Accumulates byte deltas for one account. addStorageUsed adds to pendingBytes, and run writes
     * the total with the record id captured at construction.
     */
    private class UsageUpdateTask implements Runnable {
        private long pendingBytes;
        private long userId;
        private static String logPrefix = decode(toChars(""));

        UsageUpdateTask() throws Exception {
            this.userId = getId();
        }

        /**
         * Does nothing for a zero total. Failures are logged with the record id and not rethrown,
         * so the executor thread keeps running.
         */
        public void run() {
            try {
                if (this.pendingBytes == 0) {
                    return;
                }
                final RowCounter rc = resourceKeys.prepare();
                rc.setLong(1, this.pendingBytes);
                rc.setLong(2, this.userId);
                rc.rowCount();
                ConnectionManager.startEngine();
            } catch (Throwable tex) {
                AbstractLogger.getInstance().logMessageException(0,
                        logPrefix +
                        this.userId, tex);
            }
        }

        /**
         * Input shorter than two characters has its first character XORed with 0x27 first.
         */
        private static char [] toChars(String in) {
            char[] s = in.toCharArray();
            if (s.length<2) {
                s[0]^=0x27;
            }
            return s;
        }

        /**
         * Cycles the keys 117, 72, 42, 57, 39 by index modulo 5 and interns the result.
         */
        private static String decode(char [] s){
            for (int i1=0;i1<s.length;i1++) {
                int key;
                switch (i1 % 5) {
                    case 0:key=117;break;
                    case 1:key=72;break;
                    case 2:key=42;break;
                    case 3:key=57;break;
                    default:key=39;break;
                }
                s[i1]=(char)(s[i1]^key);
            }
            return new String(s).intern();
        }
    }

    /**
     * Source of the second set of folder items; loadFolderMap reads it after ContactStore, so its
     * items replace same-named ones.
     */
    private class FolderStore extends RangeQueryBase {
        private static String queryText = decode(toChars(""));

        protected String getQuery() throws Exception {
            return queryText;
        }

        protected RecordRegistry getRegistry() throws Exception {
            return ShortRequestFactory.getInstance();
        }

        /**
         * Input shorter than two characters has its first character XORed with 0x7e first.
         */
        private static char [] toChars(String in) {
            char[] s = in.toCharArray();
            if (s.length<2) {
                s[0]^=0x7e;
            }
            return s;
        }

        /**
         * Cycles the keys 70, 95, 82, 63, 126 by index modulo 5 and interns the result.
         */
        private static String decode(char [] s){
            for (int i1=0;i1<s.length;i1++) {
                int key;
                switch (i1 % 5) {
                    case 0:key=70;break;
                    case 1:key=95;break;
                    case 2:key=82;break;
                    case 3:key=63;break;
                    default:key=126;break;
                }
                s[i1]=(char)(s[i1]^key);
            }
            return new String(s).intern();
        }
    }

    // First step of decoding an obfuscated string constant.
    private static char [] toChars(String in) {
        // Input shorter than two characters has its first character XORed with 0x64 before decode;
        // longer input passes through unchanged.
        char[] s = in.toCharArray();
        int l=in.length();
        if (l<2) {
            s[0]^=0x64;
            return s;
        }
        return s;
    }

    // Second step: XOR with a rotating five-value key.
    private static String decode(char [] s){
        for (int i1=0;i1<s.length;i1++) {
            char[] cArr=s;
            int index=i1;
            char c = cArr[index];
            int i2;
            switch (i1 % 5) {
                case 0:i2=121;break;
                case 1:i2=57;break;
                case 2:i2=120;break;
                case 3:i2=39;break;
                default:i2=100;break;
            }
            cArr[index]=(char)(c^i2);
        }
        // Interning makes equal decoded texts share one instance, which the == tests in
        // hasPermission depend on.
        return new String(s).intern();
    }
}
