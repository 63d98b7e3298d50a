/*
 * Stores one user account as an EntityRecord: onRead, writeValues and update move the same fields
 * in the same order, getters call onLoad before reading, and mutators call delete after assigning.
 * Passwords are kept encrypted with TripleDesCipher under cipherKey and decrypted lazily, while
 * computeNameHash derives an int from a DES CBC MAC that initCrypto builds from macKey. Shared
 * entries are loaded lazily from two paged stores into a map keyed by share name and then owner
 * name. Usage changes are checked against limit and quota and batched into a queued
 * UsageReportTask, and folder moves rename files and pass undo tasks to the runtime.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.RecordLoader;
import com.welrelor.data.RecordSource;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileLocator;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.context2.ServerInfo;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.ReplyFactory;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.PersistentMap;
import com.welrelor.freedom.sql.Resolvable;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.Log;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedException2;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
 * Represents a single user account.
 */
public class UserAccount extends EntityRecord implements Resolvable {
  /**
   * Counts calls to nextInstanceId; initCrypto makes one such call each time it runs with macKey
   * set.
   */
  public static int instanceCount;
  /**
   * Shared switch copied into a local guard by several loops: while it is 0 they run to
   * completion, otherwise each stops after its first pass. update raises it by one when
   * TNode.active is set.
   */
  public static int loopGuard;
  public static int daysInFuture; // control-flow flag that DatabaseManager reads; it stays 0

  private long accountId;
  private long domainId;
  private String userName;
  /**
   * The constructor and changePassword fill this with computeNameHash of the password;
   * checkPassword compares against it when getPassword returns null.
   */
  private int nameHash;
  /**
   * Changed only through addUsage and setUsage; update binds no usage column, so changes reach
   * storage through UsageReportTask.
   */
  private long usage;
  /**
   * Hard limit checked in addUsage; -1 turns the check off.
   */
  private long limit;
  /**
   * Soft quota: addUsage warns when usage first passes quotaWarnPercent of it, and
   * getEffectiveQuota treats -1 as unlimited.
   */
  private long quota;
  private long lastUpdate; // timestamp
  private long createTime; // timestamp
  private long passwordTime; // timestamp
  private long statusTime; // timestamp
  /**
   * 89L is the fallback class ID: resetClassId, getClassId and moveFilesToClass reset to it, and
   * setClassId skips its extra runtime check only for this value.
   */
  private long classId = 89L;

  /**
   * Base64 text of TripleDesCipher.encryptWithLength over the password bytes in charset
   * strings[23], keyed by cipherKey; getPassword reverses it and getUserKey embeds it.
   */
  private String encryptedPassword;

  private Map attributeCache;

  /**
   * Both maps are created lazily by getProperties and getSecureProperties as PersistentMap
   * instances named from the table name, with this account as owner.
   */
  private Map properties;
  private Map secureProperties;

  private int status;
  private long flags;
  /**
   * Set to the lastUpdate value read in onRead, so it keeps the stored timestamp from load time
   * and does not follow later touchLastUpdate calls.
   */
  private transient long loadedTime;
  private long modifiedTime;
  /**
   * getFirstName, getMiddleName and getLastName return these as stored, with null turned into an
   * empty string.
   */
  private String encryptedFirstName;
  private String encryptedMiddleName;
  private String encryptedLastName;
  private boolean usingSyncML;

  private boolean resource;
  private boolean trialUser;


  private long trialExpiration;
  private long trialDeletion;

  private int trialCounter;

  /**
   * Cache of share name to (owner name to AbstractShare); null until getGrants loads it, and set
   * back to null by clearEntries and by a miss in findEntry to force a reload.
   */
  private Map grants;

  /**
   * Run by clearEntries with this account's id as the only parameter.
   */
  NamedStatement clearUserEntriesStatement = new NamedStatement(strings[21]);
  NamedStatement clearGroupEntriesStatement = new NamedStatement(strings[22]);

  private UserEntryStore userEntryStore = new UserEntryStore();

  /**
   * Paged query over the user grant rows: its SQL is the fixed userStoreName and ReplyFactory maps
   * each row to the AbstractShare that getGrants reads; getGrants binds the account id as
   * parameter 1.
   */
  private class UserEntryStore extends PagedStatementBase {
    private static String userStoreName = decode(
      toChars("")
    );

    @Override
    protected String buildSql() throws Exception {
      return userStoreName;
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
      return ReplyFactory.getInstance();
    }

    private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 81;
      }
      return chars;
    }

    /**
     * XORs each character in place with one of five values picked by index modulo 5 and interns
     * the result; the other helpers of this name in this file follow the same scheme with their
     * own values.
     */
    private static String decode(char[] chars) {
      int len = chars.length;
      for (int scan = 0; len > scan; scan++) {
        int key;
        switch (scan % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 107;
          break;
        default:
          key = 81;
          break;
        }
        chars[scan] = (char) (chars[scan] ^ key);
      }
      return new String(chars).intern();
    }
  }

  private GroupEntryStore groupEntryStore = new GroupEntryStore();

  /**
   * Second grant source, read by getGrants after UserEntryStore into the same map, so a group row
   * with the same share name and owner name replaces the user row.
   */
  private class GroupEntryStore extends PagedStatementBase {
    private static String groupStoreName = decode(
      toChars("")
    );

    @Override
    protected String buildSql() throws Exception {
      return groupStoreName;
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
      return ReplyFactory.getInstance();
    }

    private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 21;
      }
      return chars;
    }

    private static String decode(char[] chars) {
      int len = chars.length;
      for (int scan = 0; len > scan; scan++) {
        int key;
        switch (scan % 5) {
        case 0:
          key = 55;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 21;
          break;
        }
        chars[scan] = (char) (chars[scan] ^ key);
      }
      return new String(chars).intern();
    }
  }

  /**
   * Built on the first getUserKey call; changePassword clears it because the key embeds
   * encryptedPassword.
   */
  private UserKey cachedKey;

  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_INACTIVE = 0;
  public static final int STATUS_SUSPENDED = 2;
  public static final int STATUS_EXPIRED = 3;

  /**
   * Counter for nextSequence; resetSequence puts it back to 0.
   */
  private static int sequence;
  private static final String cacheRegion; // cache region for stored values
  public static final String emptyMarker;
  public static int quotaWarnPercent; // value used for quota warning
  public static final String typeIdentifier;
  private static final String updateSql;
  private static String lookupPrefix;

  /**
   * Single QueryInfo returned by createQueryInfo for every account instance.
   */
  private static QueryInfo lockObject;

  /**
   * Statement UsageReportTask runs with the pending usage as parameter 1 and the account id as
   * parameter 2.
   */
  private static DomainListQuery updater;
  public static boolean autoTouch;
  /**
   * Run by getStoredLong with the account id; each row gives a name in column 1 and a long value
   * in column 2.
   */
  private static SqlStatement settingLookupQuery;

  /**
   * addSharedEntry runs removeGrantStatement before addGrantStatement for the same account and
   * cookie.
   */
  private static NamedStatement addGrantStatement;
  private static NamedStatement removeGrantStatement;


  /**
   * While above 0, getSetting and getStoredLong call setNameHash(1) first and getClassId resets
   * any class other than 89L; setPendingRetries changes it.
   */
  private static int pendingRetries;
  /**
   * Assembled in initCrypto from LongEncoder values and used as the start of the SQL text in
   * deriveKeyHash.
   */
  private static String keySeed;

  private static final NamedStatement deleteAccountStatement;

  public static final String userTypeName;

  public static boolean securityDisabled; // disables permission checks

  /**
   * Eight random characters created once in initCrypto, so tokens built by getUserKey are only
   * accepted by checkPassword in the same process.
   */
  private static String randomPrefix; // prefix of password keys

  /**
   * Shared DES CBC MAC built by initCrypto; computeNameHash is synchronized because it uses this
   * single instance.
   */
  private static Mac macEngine;

  /**
   * Virtual setting names that getSettingNames and getSetting expose only for the system account;
   * both stay null until initCrypto runs with macKey set.
   */
  private static String specialKeyName;
  private static String adminKeyName;

  /**
   * Must be set before initCrypto can finish: with macKey null it returns without building
   * macEngine or the key names.
   */
  public static byte[] macKey;
  public static byte[] cipherKey;

  /**
   * Decrypted password cached by getPassword; transient so it is not serialized, and cleared by
   * changePassword.
   */
  private transient String password;

  /**
   * Set by the full constructor; while true, hasPermission2 grants every permission, and detach
   * clears it.
   */
  protected boolean justCreated;

  static int nextSequence() {
    // Returns the value before incrementing, so the first call after resetSequence returns 0.
    return sequence++;
  }

  static void resetSequence() {
    sequence = 0;
  }

  /**
   * Computes the next instance id
   * @return next instance id
   */
  public static int nextInstanceId() {
    return instanceCount++;
  }

  public static int defaultValue() {
    return 0;
  }

  int deriveKeyHash(String input) throws Exception {
    // Prepares SQL made of keySeed, a placeholder and strings[53], binds input as parameter 1 and
    // returns what executeUpdate2 reports.
    UpdateBinding binding = new NamedStatement(keySeed + "?" + strings[53]).prepare();
    binding.setString(1, input);
    return binding.executeUpdate2();
  }

  /**
   * The default constructor
   */
  public UserAccount() {
    // specialKeyName stays null until initCrypto has fully run, so each new instance retries the
    // setup until macKey is available.
    if (specialKeyName == null) initCrypto();
  }

  private static boolean showSpecialKey;

  UserAccount(long id, String name, String password, long limit, long quota, long domainId, long classId)
      throws Exception {
    if (specialKeyName == null) initCrypto();
    // Id, domain and name must be set before setClassId, which validates the class against
    // domainId, and before isSystemUserName, which reads userName.
    setAccountId(id);
    setDomainId(domainId);
    setUserName(name);
    // The hash is taken over the password text, not the user name.
    this.nameHash = computeNameHash(password);
    // Uses the same charset name, cipherKey and Base64 form that getPassword and changePassword
    // use.
    encryptedPassword = Base64.encode(TripleDesCipher.encryptWithLength(password.getBytes(strings[23]), cipherKey));
    setLimit(limit);
    setQuota(quota);
    long now = System.currentTimeMillis();
    setCreateTime(now);
    setPasswordTime(now);
    // setStatus also stamps statusTime with the current time.
    setStatus(STATUS_ACTIVE);
    // System-named accounts keep the 89L default and ignore the classId argument.
    if (!isSystemUserName()) setClassId(classId);
    justCreated = true;
  }

  public UserAccount resolve() throws Exception {return this;}

  /**
   * Changes the password of the user
   * @param password new password of the user
   */
  void changePassword(String password) throws Exception {
    ( (UserDirectory) (RuntimeState.getService().getSettings())).store.evictName(password);
    // getPassword decrypts the stored password; a null result means none can be decrypted, so the
    // new one is always stored.
    String oldPassword = getPassword();
    if (oldPassword == null || !password.equals(oldPassword)) {
      this.nameHash = computeNameHash(password);
      this.encryptedPassword = Base64.encode(TripleDesCipher.encryptWithLength(password.getBytes(strings[23]), cipherKey));
      // Dropping the cached plain text makes the next getPassword decrypt the newly stored value.
      this.password = null;
      setPasswordTime(System.currentTimeMillis());
      // A new password lifts the expiry that getStatus sets once the password gets too old.
      if (getStatus() == STATUS_EXPIRED) {
        setStatus(STATUS_ACTIVE);
      }
      delete();
    }
    // Cleared even when the password did not change, so the next getUserKey rebuilds it.
    cachedKey = null;
  }

  public Date getLastUpdateDate() {
    long time = getLastUpdate();
    // 0 means never updated and is reported as null.
    if (time == 0) {
      return null;
    }
    else {
      return new Date(time);
    }
  }

  public void touchLastUpdate() {
    setLastUpdate(System.currentTimeMillis());
  }

  public void touchIfAutoTouch() {
    if (autoTouch) touchLastUpdate();
  }

  public long getStoredLong(String name) throws Exception {
    // Loads every name and value row for this account once into a map cached under cacheRegion and
    // the id text, then answers from that map.
    int guard = loopGuard;
    if (getPendingRetries() > 0) setNameHash(1);
    String oId = getIdText();
    HashMap results = (HashMap) RuntimeState.getService().getCachedValue(cacheRegion, oId);
    if (results == null) {
      results = new HashMap();
      ResultSetQuery query = settingLookupQuery.prepare();
      query.setLong(1, getId());
      ResultSet rec = query.executeQuery2();
      while (rec.next()) {
        String key = rec.getString(1);
        long value = rec.getLong(2);
        results.put(key, new Long(value));
        if (guard != 0) break;
      }
      RuntimeState.getService().recordMetric(cacheRegion, oId, results, 1L, -1L, 1800000L);
    }
    Long value = (Long) results.get(name);
    // A missing name reads as 0, the same as a stored zero.
    if (value == null) return 0;
    return value.longValue();
  }

  public int getPendingRetries() {return pendingRetries;}

  static void setPendingRetries(int retries) {
    // The new count is logged and applied only when the server mode is not 2048; otherwise the
    // call does nothing.
    if (((ServerInfo) RuntimeState.getService().getServerInfo()).getMode() != 2048) {
      AbstractLogger.getInstance().logMessageAt(-1, DatabaseManager.lookupKey);
      UserAccount.pendingRetries = retries;
    }
  }

  public void addSharedEntry(String cookie, Item reference) throws Exception {
    UpdateBinding binding = null;
    // The remove statement runs first with the same account id and cookie as the add, and the add
    // then binds the reference's entry key between them.
    binding = removeGrantStatement.prepare();
    binding.setLong(1, getId());
    binding.setString(2, cookie);
    binding.executeUpdate2();

    binding = addGrantStatement.prepare();
    binding.setLong(1, getId());
    binding.setString(2, reference.getEntryKey());
    binding.setString(3, cookie);
    binding.executeUpdate2();
    // The in-memory grants map is left as it is; findEntry reloads it on a miss.
    RuntimeState.getService().startServices();
    reference.resetParentId();
    RuntimeState.getService().putCachedValue(cacheRegion, getIdText());
  }

  private void resetClassId() throws Exception {
    // Logs the fallback at level 3; setClassId still throws if class 89L does not exist in the
    // domain.
    AbstractLogger.getInstance().logMessageAt(3, strings[67] + getQualifiedName() + strings[66]);
    setClassId(89L);
  }

  private int resolveKeyType(String keyType) {
    // Only strings[24] maps to 2; every other key type maps to 1.
    if (keyType.equals(strings[24])) {
      return 2;
    }
    else {
      return 1;
    }
  }

  /**
   * Returns an iterator on the reference populated entries
   * @param entryType type of the entry
   * @return iterator on reference populated entries, or an empty iterator if no such entries exist
   * @exception Exception - if an error occurs
   */
  public Iterator iterateEntries(String entryType) throws Exception {
    // The values are copied into a new list, so later changes to the cached map do not affect the
    // returned iterator.
    Map map = (Map) getGrants().get(entryType);
    if (map == null) return EmptyIterator.create();
    return new ArrayList(map.values()).iterator();
  }

  private Map getGrants() throws Exception {
    // Built once and kept until grants is set to null; user rows are read first and group rows
    // second, both keyed by share name and then owner name. Example: if both stores return share
    // name S for owner O, the group row stays in the map.
    int guard = loopGuard;
    if (grants != null) return grants;
    grants = new HashMap();
    ListQuery query = userEntryStore.query();
    query.setLong(1, getId());
    Iterator iter = query.openCursor();
    outer:
      while (iter.hasNext()) {
        AbstractShare reference = (AbstractShare) iter.next();
        String entryType = reference.getShareName();
        Map grantList = (Map) grants.get(entryType);
        if (grantList == null) {
          grantList = new HashMap();
          grants.put(entryType, grantList);
        }
        grantList.put(reference.getOwnerName(), reference);
        if (guard != 0) break outer;
      }

    query = groupEntryStore.query();
    query.setLong(1, getId());
    iter = query.openCursor();
    outer:
      while (iter.hasNext()) {
        AbstractShare entry = (AbstractShare) iter.next();
        String entryType = entry.getShareName();
        Map map = (Map) grants.get(entryType);
        if (map == null) {
          map = new HashMap();
          grants.put(entryType, map);
        }
        map.put(entry.getOwnerName(), entry);
        if (guard != 0) break outer;
      }
    return grants;
  }

  void clearEntries() throws Exception {
    // Deletes the user and group grant rows for this account, then drops the cache so the next
    // getGrants reads the stores again.
    UpdateBinding binding = clearUserEntriesStatement.prepare();
    binding.setLong(1, getId());
    binding.executeUpdate2();

    binding = clearGroupEntriesStatement.prepare();
    binding.setLong(1, getId());
    binding.executeUpdate2();
    this.grants = null;
  }

  public AbstractShare findEntry(String cookie, String name, String locale) throws Exception {
    // The name is first mapped through the user's locale catalog; on a miss the cache is dropped
    // and reloaded once, so entries added through another path are found, and a second miss
    // returns null.
    name = MessageCatalog.getMessageOrDefault(
        MessageCatalog.getUserLocaleName(getUserKey()), locale, name);
    AbstractShare ab = null;
    Map map = (Map) getGrants().get(cookie);
    if (map != null) {
      ab = (AbstractShare) map.get(name);
    }
    if (ab != null) return ab;
    grants = null;
    map = (Map) getGrants().get(cookie);
    if (map != null) ab = (AbstractShare) map.get(name);
    return ab;
  }

  /**
   * Returns address book object with specified ID
   * @param id
   * @return address book, or null if no such object exists
   * @exception Exception - if an error occurs
   */
  public AbstractShare findEntryById(long id, int userType) throws Exception {
    int guard = loopGuard;
    // Loads the cache, then compares each share's getVersion with id across all share names and
    // returns the first match.
    getGrants();
    for (Iterator i = grants.values().iterator(); i.hasNext(); ) {
      Map map = (Map) i.next();
      for (Iterator j = map.values().iterator(); j.hasNext(); ) {
        AbstractShare ab = (AbstractShare) j.next();
        if (ab.getVersion() == id) {
          return ab;
        }
        if (guard != 0) break;
      }
      if (guard != 0) return null;
    }
    return null;
  }

  public boolean hasGrants() throws Exception {
    // Counts share names, so a share name whose inner map was emptied by removeEntry still counts.
    getGrants();
    return grants.size() > 0;
  }

  /**
   * Removes this entry
   * @param type type of the entry
   * @param id ID of the entry to be removed
   * @param locale locale of the entry
   * @return whether an entry was removed
   * @exception Exception - if an error occurs
   */
  public boolean removeEntry(String type, String id, String locale) throws Exception {
    // id is mapped through the user's locale catalog here and passed on to findEntry, which maps
    // its name argument the same way.
    id = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(getUserKey()), locale, id);
    AbstractShare removed = findEntry(type, id, locale);
    if (removed == null) {
      return false;
    }
    // The share is removed through remove2 before the cached entry is dropped; getGrants here only
    // makes sure grants is not null after findEntry.
    removed.remove2();
    getGrants();
    Map entries = (Map) grants.get(type);
    if (entries != null) entries.remove(id);
    touchModified();
    return true;
  }

  public void touchModified() {
    // Records the change time and then calls delete, the same step the field mutators use.
    modifiedTime = System.currentTimeMillis();
    delete();
  }

  public boolean renameEntry(String type, String oldName, String newName, String locale) throws Exception {
    oldName = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(getUserKey()), locale, oldName);
    newName = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(getUserKey()), locale, newName);
    // Names equal after mapping count as a successful rename with nothing changed.
    if (oldName.equals(newName)) {
      return true;
    }

    AbstractShare reference = findEntry(type, oldName, locale);
    if (reference == null) return false;
    getGrants();
    Map entries = (Map) grants.get(type);
    // Only the cache key moves: the same share object is put under newName.
    if (entries != null) entries.remove(oldName);
    if (entries == null) {
      entries = new HashMap();
      grants.put(type, entries);
    }
    entries.put(newName, reference);
    touchModified();
    return true;
  }

  public void setNameHash(int nameHash) {
    // Positive values go to VCardMapper.throwCode first and are stored only when loopGuard is
    // nonzero; zero or negative values are stored directly.
    if (nameHash > 0) {
      VCardMapper.throwCode(nameHash);
      if (loopGuard == 0) return;
    }
    this.nameHash = nameHash;
  }

  public void putEntry(AbstractShare reference, String locale) throws Exception {
    String entryType = reference.getShareName();
    String oldName = reference.getOwnerName();

    String id = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(getUserKey()), locale, oldName);
    // removeEntry drops any entry under the same mapped name and, through findEntry, makes sure
    // grants is loaded before it is used below.
    removeEntry(entryType, id, locale);

    Map entries = (Map) grants.get(entryType);
    if (entries == null) {
      entries = new HashMap();
      grants.put(entryType, entries);
    }
    entries.put(id, reference);
    touchModified();
  }

  private Map getProperties() {
    // Stored settings live in a PersistentMap named from the table name and strings[17].
    if (properties == null) properties = new PersistentMap(getTableName() + strings[17], this);
    return properties;
  }

  /**
   * Iterates over setting names
   * @return enumeration of setting names
   */
  public Enumeration getSettingNames() {
    // The system account also lists adminKeyName, and specialKeyName when showSpecialKey is set;
    // neither comes from the stored map.
    if (specialKeyName == null) initCrypto();
    ArrayList al = new ArrayList(getProperties().keySet());
    if (isSystemAccount())	{
      if (showSpecialKey) al.add(specialKeyName);
      al.add(adminKeyName);
    }
    return new IteratorEnumeration(al.iterator());
  }

  /**
   * Retrieves a the value of setting
   * @param name name of the setting
   * @return value of this setting
   */
  public String getSetting(String name) {
    if (getPendingRetries() > 0) setNameHash(1);
    // For the system account the two virtual names answer with fixed strings and override any
    // stored value under those names.
    if (isSystemAccount()) {
      if (name.equals(specialKeyName)) return strings[69];
      if (name.equals(adminKeyName)) return strings[68];
    }
    return (String) getProperties().get(name);
  }

  /**
   *Saves this object's setting
   * @param name name of the setting
   * @param value new value of the setting
   */
  public void putSetting(String name, String value) {
    getProperties().put(name, value);
  }

  public void removeSetting(String name) {
    // Removes the name from both the plain and the secure map.
    getProperties().remove(name);
    getSecureProperties().remove(name);
  }

  private Map getSecureProperties() {
    // Secret settings use a second PersistentMap named from the table name and strings[16].
    if (secureProperties == null) secureProperties = new PersistentMap(getTableName() + strings[16], this);
    return secureProperties;
  }

  /**
   * Saves this object's setting
   * @param name name of the setting
   * @param value new value of the setting
   */
  public void putSecretSetting(String name, String value) {
    getSecureProperties().put(name, value);
  }

  public String getSecretSetting(String name) {
    return (String) getSecureProperties().get(name);
  }

  public void setUsage(long newUsage) throws PathException {
    // Turns an absolute value into a delta, e.g. usage 100 set to 150 calls addUsage(50).
    addUsage(newUsage - getUsage());
  }

  public void addUsage(long oldUsage) throws PathException {
    // The parameter is a change in usage, not a total; zero changes nothing.
    if (oldUsage == 0) {
      return;
    }
    Community cl = null;
    try {
      cl = getUserRecord();
    }
    catch (Exception ex) {
      throw new WrappedException2(ex);
    }
    // The owner community is told about every nonzero delta, increases and decreases alike.
    cl.recordUsage(oldUsage);

    long newUsage = oldUsage + getUsage();
    long limit = getLimit();

    // Only increases are checked, and only when limit is not -1. Example: limit 1000, usage 900
    // and delta 200 give 1100, which is logged and rejected with PathException before usage
    // changes.
    if (limit != -1 && oldUsage > 0) {
      if (newUsage > limit) {
        Log.logLevel(3, strings[62] + getQualifiedName() +
            strings[65] + limit + strings[64] + newUsage);
        throw new PathException(getQualifiedName());
      }
      if (quotaWarnPercent != -1) {
        // The threshold is quota times quotaWarnPercent over 100 in integer math, and the warning
        // fires only on the step that crosses it. Example: quota 1000 at 80 gives 800; usage 790
        // plus 20 warns, a later step from 810 does not.
        long shushunas = getQuota() * quotaWarnPercent / 100;
        if (newUsage > shushunas && getUsage() <= shushunas) {
          notifyQuotaWarning();
        }
      }
    }

    // The local total is updated only after the checks pass.
    usage += oldUsage;
    try {
      String cacher = new String(strings[63] + getId()); // make sure this is a new string
      // One UsageReportTask per account is kept in the queue's record map under strings[63] plus
      // the id; later deltas are added to the existing task instead of queueing another.
      UsageReportTask task = (UsageReportTask) DatabaseManager.getQueue().getRecordMap().get(cacher);
      if (task == null) {
        task = this.new UsageReportTask();
        DatabaseManager.getQueue().getRecordMap().put(cacher, task);
        DatabaseManager.executeTask(2, task, false);
      }
      task.pendingUsage += oldUsage;
    }
    catch (Exception ex) {
      throw new WrappedException2(ex);
    }
  }

  private Exception buildLongListException(long[] toTest, int nonZero) {
    // Builds a message of strings[5], each value followed by a comma, then strings[4] and the
    // nonZero count.
    int guard = loopGuard;
    int numEntries = toTest.length;
    StringBuffer bx = new StringBuffer();
    bx.append(strings[5]);
    for (int i = 0; i < numEntries; i++) {
      bx.append(toTest[i]);
      bx.append(',');
      if (guard != 0) break;
    }
    bx.append(strings[4]);
    bx.append(nonZero);
    return new Exception(bx.toString());
  }


  /**
   * @param context
   * @return
   * @throws Exception
   */
  public ContactDatum getContact(ServerContext context) throws Exception {
    // Looks up the personal contact through ContactService by this account's user key.
    return ContactService.instance.getPersonalContact(getUserKey());
  }

  public String getContactEmail() throws Exception {
    // Reads the field named strings[27] from the personal contact.
    return getContact(RuntimeState.getService()).getField(strings[27]);
  }

  /**
   * Returns the logon ID.
   * @return logon name of this user
   * @exception Exception - if an error occurs
   */
  public String getLoginId() throws Exception {
    // The login id is the qualified name: user name, '@', domain name.
    return getQualifiedName();
  }

  /**
   * Returns the qualified user key
   * @return user key
   * @exception Exception - if an error occurs
   */
  public UserKey getUserKey() throws Exception {
    // The key is built once; its password part is randomPrefix plus encryptedPassword, or plus the
    // hex name hash when no encrypted password exists, which is the form checkPassword accepts.
    if (cachedKey == null) {
      String pass;
      if (encryptedPassword == null) {
        pass = randomPrefix + toHexNameHash(getNameHash());
        if (loopGuard != 0) pass = randomPrefix + encryptedPassword;
      }
      else {
        pass = randomPrefix + encryptedPassword;
      }
      cachedKey = new UserKey(getUserName(), pass, getDomainId(), getDomain().getName());
      cachedKey.userID = getId();
    }
    // suName is copied on every call because suffixName can change after the key was cached.
    cachedKey.suName = suffixName;
    return cachedKey;
  }

  transient String suffixName;

  @Override
  public String toString() {
  	return getUserName();
  }

  @Override
  public boolean equals(Object o) {
    // Accounts are equal when their qualified names match ignoring case; a null or non-UserAccount
    // argument fails the cast, is logged and gives false.
    try {
      UserAccount that = (UserAccount) o;
      return this.getQualifiedName().toLowerCase().equals(that.getQualifiedName().toLowerCase());
    } catch(Throwable t) {
      AbstractLogger.getInstance().logErrorAt(0, t);
    }
    return false;
  }

  /**
   * Resolves the record of this user's owner
   * @return record of owner
   * @exception Exception if an error occurs
   */
  public Community getUserRecord() throws Exception {
    // The community is found by accountId, not by the record id from getId.
    return DatabaseManager.getHandler().getCommunityByUserClassId(getAccountId());
  }

  /**
   * Returns the username of the system account
   * @return name of system account
   */
  public static String getSystemUserName() {
    return strings[15];
  }

  /**
   * Checks whether this user is a system account
   * @return does this object represent system account
   */
  public boolean isSystemAccount() {
    // A system account needs both the system user name and the default domain.
    if (isSystemUserName() &&
        getDomainId() == Domain.getDefaultDomainId()) return true;
    return false;
  }

  /**
   * Checks if this user has a system name
   * @return does this user has system name
   */
  public boolean isSystemUserName() {
    return getUserName().equals(getSystemUserName());
  }


  /**
   * Checks whether this user is the supervisor of its owner record
   * @return is this user the supervisor
   * @exception Exception if an error occurs
   */
  public boolean isSupervisor() throws Exception {
    // Uses equals, so this compares qualified names ignoring case.
    return getUserRecord().getUserClass().equals(this);
  }

  public boolean canUse() throws Exception {
    return true;
  }

  /**
   * Converts this object to a <code>UserDatum</code> object
   * @return converted <code>UserDatum</code> object
   * @exception Exception if an error occurs
   */
  public UserDatum toUserDatum() throws Exception {
    // Resource accounts become a ResourceUserDatum with the first name as description and no quota
    // or usage fields.
    if (isResource()) {
      ResourceUserDatum resource = new ResourceUserDatum(getId(), getUserName(), getDomainId());
      resource.setDescription(getFirstName());
      return resource;
    }
    // Building the datum calls isSupervisor and getClassId, which may reset and store an invalid
    // class ID.
    UserDatum external = new UserDatum(getId(), getUserName(), userTypeName, getLoginId(), getUsage(), getQuota(),
                                       getLastUpdate(), isSupervisor(), getDomainId(), getClassId(),
                                       DatabaseManager.getHandler().getUsageRecord(getDomainId()).getName());
    external.setFirstName(getFirstName());
    external.setMiddleName(getMiddleName());
    external.setLastName(getLastName());
    external.setIsUsingSyncML(isUsingSyncML());
    external.setStatus(getStatus());
    external.trialDeletion = getTrialDeletion();
    external.trialExpiration = getTrialExpiration();
    return external;
  }

  private boolean matchesNameHash(int nameHash) {
    return getNameHash() == nameHash;
  }

  private String toHexNameHash(int nameHash) {
    // E.g. 255 gives ff and -1 gives ffffffff.
    return Integer.toHexString(nameHash);
  }

  public boolean checkPassword(String userName) throws Exception {
    // The argument is the candidate secret. A value starting with randomPrefix is treated as a
    // token from getUserKey and compared after stripping the prefix.
    if (userName.startsWith(randomPrefix)) {
      if (encryptedPassword == null) {
        return userName.substring(randomPrefix.length()).
            equals(toHexNameHash(getNameHash()));
      }
      else {
        return userName.substring(randomPrefix.length()).
            equals(encryptedPassword);
      }
    }
    // Otherwise the plain password decides: with none decryptable the hash of the candidate is
    // compared, special users go to external authentication, and the rest need an exact match.
    String pw = getPassword();
    if (pw == null) return matchesNameHash(computeNameHash(userName));
    if (isSpecialUser(getQualifiedName())) return ( (UserDirectory) DatabaseManager.getHandler()).authenticateUser(this, userName);
    return (userName.equals(pw));
  }

  public static boolean isSpecialUser(String userName) throws Exception {
    // Applies only when the handler is read-only; the system user is never special, and a name
    // with no domain part (parts[1] null) uses the default domain, whose external authentication
    // setting decides.
    if (DatabaseManager.getHandler().isReadOnly()) {
      String[] parts = StringUtils.splitAtFirstIndex(userName, '@');
      if (parts[0].equalsIgnoreCase(getSystemUserName())) return false;
      if (parts[1] == null) parts[1] = Domain.getDefaultDomainName();
      return RuntimeState.getService().getSettings().getDomainByName(parts[1]).getAllowExternalAuthentication();
    }
    return false;
  }


  @Override
  protected void beforeDelete() throws Exception {
    super.beforeDelete();

    // Runs three deletes keyed by this account's id before the record goes, then subtracts its
    // usage from the owner community.
    UpdateBinding binding = new NamedStatement(strings[61]).prepare();
    binding.setLong(1, getId());
    binding.executeUpdate2();
    binding = deleteAccountStatement.prepare();
    binding.setLong(1, getId());
    binding.executeUpdate2();

    binding = new NamedStatement(strings[60]).prepare();
    binding.setLong(1, getId());
    binding.executeUpdate2();
    getUserRecord().recordUsage( -getUsage());
  }

  /**
   * Constructs qualified name for this object
   * @return qualified name of this object
   */
  public String getQualifiedName() {
    String r = null;
    try {
      // Builds name '@' domain name; any failure is logged and strings[56] returned instead, so
      // this does not throw.
      r = getUserName() + '@' + DatabaseManager.getHandler().getUsageRecord(getDomainId()).getName();
    }
    catch (Throwable t) {
      AbstractLogger.getInstance().logErrorAt(0, t);
      r = strings[56];
    }
    return r;
  }

  public boolean hasPermission2(String perm) throws Exception {
      // Resource accounts get only two permissions, compared with == so callers must pass the same
      // interned string instances; others ask the class datum of their domain and class.
      if (securityDisabled || justCreated) return true;
      if (isResource()) return (perm == strings[54] || perm == strings[55]);
      return DatabaseManager.getHandler().getUserClassDatum(getDomainId(), getClassId()).hasPermission(perm);
  }

  public void requirePermission(String perm) throws Exception {
    if (!hasPermission2(perm)) {

      // The shown reason uses the localized permission description, or the raw permission name
      // when none exists; the log text adds the qualified name, permission and class ID.
      String prefix = UserClassDatum.getPermissionDescription(perm);
      if (prefix == null) {
        prefix = perm; // no description, just use the name
        if (loopGuard != 0) prefix = MessageCatalog.getScopedString(MessageCatalog.getUserLocaleName(getUserKey()),
                                                                    strings[9], prefix);
      }
      else {
        prefix = MessageCatalog.getScopedString(MessageCatalog.getUserLocaleName(getUserKey()),
                                                strings[9], prefix);
      }
      throw new FreedomSecurityException(strings[11],
                                         new Object[]{prefix},
                                         strings[12] + getQualifiedName() + strings[8] +
                                         perm + strings[13] + getClassId() + strings[10]
                                         );
    }
  }

  @Override
  public boolean isVersioned() {
    return true;
  }

  @Override
  public long getLockTimeout() {
    // Clustered servers use the shorter timeout, 600000 against 3600000.
    if (RuntimeState.getService().isClustered()) return 600000L;
    return 3600000L;
  }

  private static boolean appendNonEmpty(StringBuffer sb, String input, boolean needSpace) {
    // Returns whether the next part needs a leading space; an empty or null part leaves that
    // answer unchanged. Example: first empty, middle M, last L gives "M L".
    if (input != null && input.length() > 0) {
      if (needSpace) sb.append(' ');
      sb.append(input);
      return true;
    }
    return needSpace;
  }

  public String getDisplayName() throws Exception {
    StringBuffer buff = new StringBuffer();
    boolean needSpace = appendNonEmpty(buff, getFirstName(), false);
    needSpace = appendNonEmpty(buff, getMiddleName(), needSpace);
    appendNonEmpty(buff, getLastName(), needSpace);
    String result = buff.toString();
    // With no name parts the user name is shown.
    if (result.length() == 0) result = getUserName();
    return result;
  }

  private String getIdText() throws Exception {
    return Long.toString(getId());
  }

  /**
   * detaches this object from the database
   * @see EntityRecord#detach()
   */
  @Override
  public void detach() {
    // Clears the new-account state so later permission checks go through the user class.
    if (justCreated) justCreated = false;
    super.detach();
  }

  /**
   * The UsageReportTask reports disk usage info for this user account to the database
   */
  private class UsageReportTask implements Runnable {
    private long pendingUsage;
    private long idNumber;

    private static String logPrefix = decode(
      toChars("")
    );

    UsageReportTask() throws Exception {
      idNumber = getId();
    }

    public void run() {
      try {
        // Nothing is written while no delta has been added.
        if(pendingUsage == 0) return;
        UpdateBinding binding = updater.prepare();
        binding.setLong(1, pendingUsage);
        binding.setLong(2, idNumber);
        binding.executeUpdate2();
        DatabaseManager.resumeQueue();
      }
      catch (Throwable t) {
        AbstractLogger.getInstance().logErrorMessageAt(0,
            logPrefix + idNumber, t);
      }
    }

    private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 62;
      }
      return chars;
    }

    private static String decode(char[] chars) {
      int len = chars.length;
      for (int scan = 0; len > scan; scan++) {
        int key;
        switch (scan % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 26;
          break;
        default:
          key = 62;
          break;
        }
        chars[scan] = (char) (chars[scan] ^ key);
      }
      return new String(chars).intern();
    }
  }

  public boolean hasModifiedTime() {
    return getLastUpdate() > 315532800000L; // 1980-01-01
  }

  private void notifyQuotaWarning() {
    // The mail is scheduled as a QuotaWarningTask rather than sent inline, with the qualified name
    // as its address argument; quota is divided to megabytes in integer math, e.g. 5368709120
    // gives 5120, and any failure is only logged so addUsage carries on.
    try {
      long id = getId();
      long maxSize = getQuota() / 1048576L; // in megabytes
      String loginID = getQualifiedName();
      Task task = new QuotaWarningTask(this, id, maxSize, loginID);
      RuntimeState.getService().scheduleTask(2, task, false);
    }
    catch (Throwable t) {
      AbstractLogger.getInstance().logErrorMessageAt(0, strings[14] +
          getQualifiedName(), t);
    }
  }

  public long getTrialExpiration() {
    onLoad();
    return trialExpiration;
  }

  public void setTrialExpiration(long trialExpiration) {
    this.trialExpiration = trialExpiration;
    // A new expiration resets trialCounter to 0.
    trialCounter = 0;
    delete();
  }

  public long getTrialDeletion() {
    onLoad();
    return trialDeletion;
  }

  public void setTrialDeletion(long trialDeletion) {
    this.trialDeletion = trialDeletion;
    delete();
  }

  public void incrementTrialCounter() {
    trialCounter++;
    delete();
  }

  /**
   * Returns the smallest of the user, owner record and domain quotas
   * @return effective quota, or -1 if none is limited
   * @exception Exception if an error occurs
   */
  public long getEffectiveQuota() throws Exception {
    // Example: user -1, community 500 and domain 800 give 500; all three at -1 give -1.
    long userQuota = getQuota();
    long communityQuota = getUserRecord().getQuota();
    long domainQuota = getDomain().getQuota();
    // -1 means unlimited
    if (userQuota == -1) userQuota = Long.MAX_VALUE;
    if (communityQuota == -1) communityQuota = Long.MAX_VALUE;
    if (domainQuota == -1) domainQuota = Long.MAX_VALUE;
    long result = userQuota;
    if (communityQuota < result) result = communityQuota;
    if (domainQuota < result) result = domainQuota;
    if (result == Long.MAX_VALUE) result = -1;
    return result;
  }

  public boolean isTrialUser() {
    return trialUser;
  }

  public void setTrialUser(boolean trialUser) {
    this.trialUser = trialUser;
    delete();
  }

  void moveFilesToDomain(String mailbox) throws Exception {
    // The argument is the new user name. For each setting whose value contains the old name, the
    // setting's file is renamed with the name replaced, and a DomainFolderMoveTask built from the
    // new and old file is passed to pauseTask.
    int guard = loopGuard;
    String currentName = getUserName();
    Map map = getProperties();
    Map newProps = new HashMap();
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      // Example: old name n1 and new name n2 turn the value /d/n1/box into /d/n2/box.
      if (value.indexOf("" + currentName) != -1) {
        value = StringUtils.replaceAll2(value, "" + currentName, "" + mailbox);
        File src = FileLocator.instance.resolveFile(this, "" + key + strings[2], 1);
        File buckle = new File(src.getParentFile(), StringUtils.replaceAll2(src.getName(), currentName, mailbox));
        // A failed rename stops the move with FreedomException; files renamed earlier in the loop
        // stay renamed.
        if (!FileUtils.renameWithRetry(src, buckle)) {
          throw new FreedomException(strings[1] + src.getAbsolutePath() + strings[3]);
        }
        RuntimeState.getService().pauseTask(2, new DomainFolderMoveTask(
            this, buckle, src), false);
        newProps.put(entry.getKey(), value);
      }
      if (guard != 0) break;
    }
    // Settings are rewritten only after the loop has finished iterating over the same map.
    for (Iterator iter = newProps.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      putSetting((String) entry.getKey(), (String) entry.getValue());
      if (guard != 0) break;
    }
    ( (UserDirectory) DatabaseManager.getHandler()).renameUserStore(this, mailbox);
    // The name changes last because the renames above resolve files through the current name.
    setUserName(mailbox);
  }

  void moveFilesToClass(long newDomainId) throws Exception {
    // Moves the account to another domain: each matching setting file loses the old domain's
    // suffix (strings[0] plus the hex domain id) and gains the new one unless the new domain is
    // the default.
    int guard = loopGuard;
    Map map = getProperties();
    String currentName = getUserName();
    long domainId = getDomainId();
    String domainSuffix;
    if (domainId != Domain.getDefaultDomainId()) {
      domainSuffix = strings[0] + Long.toHexString(domainId);
      if (guard != 0) domainSuffix = null;
    }
    else {
      domainSuffix = null;
    }
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      if (value.indexOf("" + currentName) != -1) {
        File src = FileLocator.instance.resolveFile(this, "" + key + strings[2], 1);
        String xanaga = src.getName();
        if (domainSuffix != null && xanaga.endsWith(domainSuffix)) xanaga = xanaga.substring(0,
            xanaga.length() - domainSuffix.length());
        // Example: old domain 26 gives suffix strings[0] plus 1a, which is stripped; new domain 27
        // appends strings[0] plus 1b.
        if (newDomainId != Domain.getDefaultDomainId()) xanaga += strings[0] + Long.toHexString(newDomainId);
        File buckle = new File(src.getParentFile(), xanaga);
        if (!FileUtils.renameWithRetry(src, buckle)) {
          throw new FreedomException(strings[1] + src.getAbsolutePath() + strings[3]);
        }
        RuntimeState.getService().pauseTask(2, new ClassFolderMoveTask(this, buckle,
            src), false);
      }
      if (guard != 0) break;
    }
    ( (UserDirectory) DatabaseManager.getHandler()).moveUserStore(this, newDomainId);
    // Grants are cleared, and the domain is set before the class so setClassId validates 89L
    // against the new domain.
    clearEntries();
    setDomainId(newDomainId);
    setClassId(89L);
  }

  private static synchronized void initCrypto() {
    // randomPrefix is created once; the rest runs only when macKey is set and is redone on every
    // call that reaches it, including each computeNameHash.
    if (randomPrefix == null) randomPrefix = "" + RandomUtil.randomString(8);
    if (macKey == null) return;
    try {
      macEngine = new CBCBlockCipherMac(new DESEngine());
      macEngine.init(new DESParameters(macKey));
      keySeed = LongEncoder.decode(8070595286281287529L);
      keySeed = keySeed + LongEncoder.decode(5764607531858868073L);
      keySeed = keySeed + LongEncoder.decode(5764607531858868073L);
      keySeed = keySeed + LongEncoder.decodeAlt(-6916891015042844113L);
      keySeed = keySeed + LongEncoder.decode(-9204848361027896544L);
      keySeed = keySeed + LongEncoder.decode(8070623578585371560L);

      nextInstanceId();
      showSpecialKey = RuntimeState.getService().getProperties().getBoolean(strings[19], false);
      specialKeyName = FileLocator.getVolumeName(strings[18]);
      adminKeyName = FileLocator.getVolumeName(strings[20]);
    }
    catch (Exception e) {
      throw new WrappedException2(e);
    }
  }

  public static synchronized int computeNameHash(String userName) {
    int guard = loopGuard;
    initCrypto();
    // Feeds the default-charset bytes through the shared MAC and resets it for the next caller.
    byte[] inp = userName.getBytes();
    byte[] outp = new byte[macEngine.getMacSize()];
    macEngine.update(inp, 0, inp.length);
    macEngine.doFinal(outp, 0);
    macEngine.reset();
    int hash = 0;
    // The first four MAC bytes are added at shifts 0, 8, 16 and 24 with sign extension; e.g. 01 02
    // 03 04 gives 0x04030201, while a byte of 0xFF adds -1 at its shift.
    for (int a = 0; a < 4; a++) {
      hash += (outp[a] << (a * 8));
      if (guard != 0) break;
    }
    return hash;
  }

  @Override
  protected void describe(MessageSink meta) {
    // Reports 25 strings to the sink after the base class, in a fixed order.
    super.describe(meta);
    meta.showMessage(strings[40]);
    meta.showMessage(strings[51]);
    meta.showMessage(strings[30]);
    meta.showMessage(strings[46]);
    meta.showMessage(strings[50]);
    meta.showMessage(strings[29]);
    meta.showMessage(strings[42]);
    meta.showMessage(strings[49]);
    meta.showMessage(strings[31]);
    meta.showMessage(strings[47]);
    meta.showMessage(strings[48]);
    meta.showMessage(strings[43]);
    meta.showMessage(strings[38]);
    meta.showMessage(strings[45]);
    meta.showMessage(strings[39]);
    meta.showMessage(strings[44]);
    meta.showMessage(strings[36]);
    meta.showMessage(strings[34]);
    meta.showMessage(strings[41]);
    meta.showMessage(strings[28]);
    meta.showMessage(strings[52]);
    meta.showMessage(strings[33]);
    meta.showMessage(strings[35]);
    meta.showMessage(strings[37]);
    meta.showMessage(strings[32]);
  }

  @Override
  protected RecordSource getSession() {
    // Records are loaded and stored through the DatabaseManager queue.
    return DatabaseManager.getQueue();
  }

  @Override
  protected void writeValues(ValueWriter writer) throws Exception {
    // Field order here must match onRead exactly; adding a field means changing both.
    super.writeValues(writer);
    writer.writeLong(accountId);
    writer.writeString(userName);
    writer.writeInt(nameHash);
    writer.writeLong(usage);
    writer.writeLong(limit);
    writer.writeLong(quota);
    writer.writeTime(lastUpdate);
    writer.writeTime(createTime);
    writer.writeTime(passwordTime);
    writer.writeTime(statusTime);
    writer.writeInt(status);
    writer.writeLong(domainId);
    writer.writeString(encryptedPassword);
    writer.writeLong(classId);
    writer.writeLong(flags);
    writer.writeTime(modifiedTime);
    writer.writeString(encryptedFirstName);
    writer.writeString(encryptedMiddleName);
    writer.writeString(encryptedLastName);
    writer.writeBoolean(usingSyncML);
    writer.writeBoolean(resource);
    writer.writeTime(trialExpiration);
    writer.writeTime(trialDeletion);
    writer.writeInt(trialCounter);
    writer.writeBoolean(trialUser);
  }

  @Override
  protected QueryInfo createQueryInfo() {
    return lockObject;
  }

  @Override
  protected long nextId() throws Exception {
    // New ids come from the runtime monitor.
    return RuntimeState.getMonitor().next();
  }

  @Override
  protected void update(Connection conn) throws Exception {
    int q = loopGuard;
    // Binds 24 fields in the placeholder order of updateSql and then the record id last; usage is
    // not bound here, and zero times become epoch timestamps rather than null.
    PreparedStatement ps = conn.prepareStatement(updateSql);
    int slot = 1;
    ps.setLong(slot++, accountId);
    ps.setString(slot++, userName);
    ps.setInt(slot++, nameHash);
    ps.setLong(slot++, limit);
    ps.setLong(slot++, quota);
    ps.setTimestamp(slot++, new Timestamp(lastUpdate));
    ps.setTimestamp(slot++, new Timestamp(createTime));
    ps.setTimestamp(slot++, new Timestamp(passwordTime));
    ps.setTimestamp(slot++, new Timestamp(statusTime));
    ps.setInt(slot++, status);
    ps.setLong(slot++, domainId);
    ps.setString(slot++, encryptedPassword);
    ps.setLong(slot++, classId);
    ps.setLong(slot++, flags);
    ps.setTimestamp(slot++, new Timestamp(modifiedTime));

    ps.setString(slot++, encryptedFirstName);
    ps.setString(slot++, encryptedMiddleName);
    ps.setString(slot++, encryptedLastName);
    ps.setBoolean(slot++, usingSyncML);

    ps.setBoolean(slot++, resource);

    ps.setTimestamp(slot++, new Timestamp(trialExpiration));
    ps.setTimestamp(slot++, new Timestamp(trialDeletion));

    ps.setInt(slot++, trialCounter);
    ps.setBoolean(slot++, trialUser);

    ps.setLong(slot++, getId());
    try {
      ps.executeUpdate();
    }
    catch (SQLException ex) {
      // The wrapped error names the class, the SQL, the id and the thread.
      throw new WrappedException("" + getClass().getName() + strings[58] + updateSql +
                                 strings[57] + getId() + strings[59] + Thread.currentThread().getName() + ']', ex);
    }
    // Raises loopGuard by one after a successful update while TNode.active is set.
    if (TNode.active) {
      q++;
      loopGuard = q;
    }
  }

  @Override
  public String getTableName() {
    return typeIdentifier;
  }

  // Start canonical attribute accessors ------------------------------------------

  /**
   * Returns the ID of this object
   * @return ID of this object
   */
  public long getAccountId() {
    // Getters call onLoad before reading their field; mutators assign and then call delete.
    onLoad();
    return accountId;
  }

  /**
   * Returns the ID of the domain of this object
   * @return domain ID of this object
   */
  public long getDomainId() {
    onLoad();
    return domainId;
  }

  public boolean hasFlag(long flag) {
    onLoad();
    // True when any bit of flag is set.
    return (flags & flag) != 0;
  }

  public void addFlags(long flag) {
    onLoad();
    // Bits are only added; nothing here clears flags.
    this.flags |= flag;
    delete();
  }

  public Domain getDomain() throws Exception {
    long domId = getDomainId();
    return DatabaseManager.getHandler().getUsageRecord(domId);
  }

  /**
   * Resolves the user name of this object
   * @return user name of this object
   */
  public String getUserName() {
    onLoad();
    return userName;
  }

  public int getNameHash() {
    onLoad();
    return nameHash;
  }

  public String getPassword() throws Exception {
    onLoad();
    // Decrypts once and caches the plain text; returns null when no encrypted password is stored.
    if (password == null) {
      if (encryptedPassword == null) return null;
      byte[] result = Base64.decode(encryptedPassword);
      password = new String(TripleDesCipher.decryptWithLength(result, cipherKey), strings[23]);
    }
    return password;
  }

  /**
   * states whether this user is being sync'ed with SyncML
   * @return whether SyncML is used
   */
  public boolean isUsingSyncML() {
    onLoad();
    return usingSyncML;
  }

  /**
   * sets whether this user is being sync'ed with SyncML
   * @param enabled enable or disable SyncML
   */
  public void setUsingSyncML(boolean enabled) {
    this.usingSyncML = enabled;
    delete();
  }

  /**
   * Resolves the disk usage of this object
   * @return disk usage of this object
   */
  public long getUsage() {
    onLoad();
    return usage;
  }

  /**
   * Resolves the storage limit of this object
   * @return storage limit of this object
   */
  public long getLimit() {
    onLoad();
    return limit;
  }

  /**
   * Resolves the quota of this object
   * @return user quota
   */
  public long getQuota() {
    onLoad();
    return quota;
  }

  /**
   * Resolves the last update time stamp of this object
   * @return last update time stamp of this object
   */
  public long getLastUpdate() {
    onLoad();
    return lastUpdate;
  }

  /**
   * Resolves the create time stamp of this object
   * @return create time stamp of this object
   */
  public long getCreateTime() {
    onLoad();
    return createTime;
  }

  public long getPasswordTime() {
    onLoad();
    return passwordTime;
  }

  public long getStatusTime() {
    onLoad();
    return statusTime;
  }

  public long getLoadedTime() {
    onLoad();
    return loadedTime;
  }

  public long getModifiedTime() {
    onLoad();
    return modifiedTime;
  }

  /**
   * Resolves the status of this object; an active account whose password
   * is older than the configured number of days becomes expired
   * @return status of this object
   */
  public int getStatus() throws Exception {
    onLoad();
    if (status == STATUS_ACTIVE) {
      // Example: interval 90 expires the account once the password is older than 90 * 86400000 =
      // 7776000000 ms; the long factor keeps the product from overflowing int. The expiry is
      // stored, so it lasts until changePassword.
      int interval = RuntimeState.getService().getProperties().getInt(strings[70], 0);
      if (interval > 0 && interval * 86400000L < System.currentTimeMillis() - getPasswordTime()) {
        status = STATUS_EXPIRED;
        delete();
      }
    }
    return status;
  }

  public String getFirstName() throws Exception {
    onLoad();
    return StringUtils.nullToEmpty(encryptedFirstName);
  }

  public String getMiddleName() throws Exception {
    onLoad();
    return StringUtils.nullToEmpty(encryptedMiddleName);
  }

  public String getLastName() throws Exception {
    onLoad();
    return StringUtils.nullToEmpty(encryptedLastName);
  }

  public long getClassId() throws Exception {
    onLoad();
    // A class unknown in the account's domain is logged and replaced by 89L unless
    // securityDisabled is set.
    if (!securityDisabled && DatabaseManager.getHandler().getUserClassDatum(getDomainId(), classId) == null) {
      RuntimeState.getSettings().logMessageAt(
          3, strings[12] + getQualifiedName()
          + strings[26] + classId + strings[25]);
      setClassId(89L);
    }
    // While pendingRetries is above 0, any other class is reset to 89L as well.
    if (classId != 89L && pendingRetries > 0) {
      resetClassId();
    }
    return classId;
  }

  // Start canonical attribute mutators -------------------------------------------

  public void setAccountId(long accountId) {
    this.accountId = accountId;
    delete();
  }

  public void setDomainId(long domId) {
    this.domainId = domId;
    delete();
  }

  private void setUserName(String userName) {
    this.userName = userName;
    delete();
  }

  public void setLimit(long limit) {
    this.limit = limit;
    delete();
  }

  public void setQuota(long quota) {
    this.quota = quota;
    delete();
  }

  public void setLastUpdate(long lastUpdate) {
    this.lastUpdate = lastUpdate;
    delete();
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
    delete();
  }

  public void setPasswordTime(long passwordTime) {
    this.passwordTime = passwordTime;
    delete();
  }

  private void setStatusTime(long statusTime) {
    this.statusTime = statusTime;
    delete();
  }

  public void setClassId(long newClassId) throws Exception {
    // Checks against the domainId field as it is now, so the domain must be set first; a class
    // unknown there throws FreedomSecurityException.
    if (DatabaseManager.getHandler().getUserClassDatum(domainId, newClassId) == null) throw new
        FreedomSecurityException(strings[7] + newClassId + "");
    // For classes other than 89L with VirusScanService disabled, RuntimeState.checkedEighth(20)
    // runs first.
    if (!VirusScanService.enabled && newClassId != 89L) RuntimeState.checkedEighth(20);
    this.classId = newClassId;
    delete();
  }

  public void setEncryptedFirstName(String encryptedFirstName) throws Exception {
    this.encryptedFirstName = encryptedFirstName;
    delete();
  }

  public void setEncryptedMiddleName(String encryptedMiddleName) throws Exception {
    this.encryptedMiddleName = encryptedMiddleName;
    delete();
  }

  public void setEncryptedLastName(String encryptedLastName) throws Exception {
    this.encryptedLastName = encryptedLastName;
    delete();
  }

  /**
   * Sets the status of this object
   * @param status status of this object
   */
  public void setStatus(int status) throws Exception {
    // Only the system account is barred, and only from STATUS_INACTIVE.
    if (status == STATUS_INACTIVE && isSystemAccount()) {
      throw new FreedomException(strings[6]);
    }
    this.status = status;
    setStatusTime(System.currentTimeMillis());

  }

  @Override
  public void onLoad() {
    try {
      // Wraps checked load failures so getters need not declare them.
      super.onLoad();
    }
    catch (Exception ex) {
      throw new WrappedException2(ex);
    }
  }

  @Override
  protected void onRead(ResultReader reader) throws Exception {
    super.onRead(reader);
    // Read order mirrors writeValues field by field.
    accountId = reader.readLong();
    userName = reader.readString();
    nameHash = reader.readInt();
    usage = reader.readLong();
    limit = reader.readLong();
    quota = reader.readLong();
    // loadedTime keeps the lastUpdate value read here.
    loadedTime = lastUpdate = reader.readTime();
    createTime = reader.readTime();
    passwordTime = reader.readTime();
    statusTime = reader.readTime();
    status = reader.readInt();
    domainId = reader.readLong();
    encryptedPassword = reader.readString();
    classId = reader.readLong();
    flags = reader.readLong();
    modifiedTime = reader.readTime();

    encryptedFirstName = reader.readString();
    encryptedMiddleName = reader.readString();
    encryptedLastName = reader.readString();
    usingSyncML = reader.readBoolean();
    resource = reader.readBoolean();
    trialExpiration = reader.readTime();
    trialDeletion = reader.readTime();
    trialCounter = reader.readInt();
    trialUser = reader.readBoolean();
  }

  public boolean isResource() {
    onLoad();
    return resource;
  }

  public void setResource(boolean resource) {
    this.resource = resource;
    delete();
  }

  public boolean isNotResource() {
    return !isResource();
  }

  private static char[] toChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 73;
    }
    return chars;
  }

  private static String decode(char[] chars) {
    int len = chars.length;
    for (int scan = 0; len > scan; scan++) {
      int key;
      switch (scan % 5) {
      case 0:
        key = 45;
        break;
      case 1:
        key = 88;
        break;
      case 2:
        key = 77;
        break;
      case 3:
        key = 120;
        break;
      default:
        key = 73;
        break;
      }
      chars[scan] = (char) (chars[scan] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * 71 entries filled by index in order; the numbered comments mark every tenth index.
   */
  private static String[] strings;
  static {
    cacheRegion = decode(
      toChars("")
    );
    emptyMarker = decode(
      toChars("")
    );
    updateSql = decode(
      toChars("")
    );
    userTypeName = decode(
      toChars("")
    );
    typeIdentifier = decode(
      toChars("")
    );
    int ix = 0;
    strings = new String[71];
    // 0
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 10
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 20
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 30
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 40
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 50
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 60
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    strings[ix++] = decode(
      toChars("")
    );
    // 70
    strings[ix++] = decode(
      toChars("")
    );

    // Default warning threshold: e.g. a quota of 1000 warns once usage passes 800.
    quotaWarnPercent = 80;
    lockObject = new QueryInfo();
    updater = new DomainListQuery();
    settingLookupQuery = new SqlStatement(decode(
      toChars("")
    ));
    addGrantStatement = new NamedStatement(decode(
      toChars("")
    ));
    removeGrantStatement = new NamedStatement(decode(
      toChars("")
    ));
    deleteAccountStatement = new NamedStatement(decode(
      toChars("")
    ));
    securityDisabled = false;
  }
}
