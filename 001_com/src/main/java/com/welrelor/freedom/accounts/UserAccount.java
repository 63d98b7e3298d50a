package com.welrelor.freedom.accounts;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.SharedDatum;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.store.PersistentStringMap;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.WrappedRuntimeException;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persistent USERS row: a user of a community of a domain. The password is kept twice: as a hash
 * (passwordHash, for quick checks) and encrypted with the server's keys (epwd), which Registrar
 * makes from the stored start time (seed) when the server starts.
 * Fields are stored in the order that collectFieldNames lists them.
 */
public class UserAccount extends SqlPersistentObject implements com.welrelor.freedom.store.UserAware
{
  /** The status that HomeHandler, MailService and a new Community take as active (TrialUserCleaner sets 2). */
  public static final int STATUS_ACTIVE = 1;

  /** 003's share entries of this account, type -> (name -> share), as its two stores read them. */
  private Map grants;

  private class UserEntryStore extends com.welrelor.freedom.sql.PagedStatementBase {
    private static String userStoreName = decode(
      toChars("")
    );

    @Override
    protected String buildSql() throws Exception {
      return userStoreName;
    }

    @Override
    protected com.welrelor.data.RecordLoader getMapper() throws Exception {
      return com.welrelor.freedom.share.ReplyFactory.getInstance();
    }

    private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 81;
      }
      return chars;
    }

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

  private class GroupEntryStore extends com.welrelor.freedom.sql.PagedStatementBase {
    private static String groupStoreName = decode(
      toChars("")
    );

    @Override
    protected String buildSql() throws Exception {
      return groupStoreName;
    }

    @Override
    protected com.welrelor.data.RecordLoader getMapper() throws Exception {
      return com.welrelor.freedom.share.ReplyFactory.getInstance();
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

  private Map getGrants() throws Exception
  {
    if (grants != null) return grants;
    grants = new java.util.HashMap();
    addGrants(new UserEntryStore().query());
    addGrants(new GroupEntryStore().query());
    return grants;
  }

  private void addGrants(com.welrelor.sql.ListQuery query) throws Exception
  {
    query.setLong(1, getId());
    for (Iterator iter = query.openCursor(); iter.hasNext();) {
      com.welrelor.freedom.share.AbstractShare entry = (com.welrelor.freedom.share.AbstractShare) iter.next();
      Map map = (Map) grants.get(entry.getShareName());
      if (map == null) {
        map = new java.util.HashMap();
        grants.put(entry.getShareName(), map);
      }
      map.put(entry.getOwnerName(), entry);
    }
  }

  /** The share entries of a type. */
  public Iterator iterateEntries(String type) throws Exception
  {
    Map map = (Map) getGrants().get(type);
    if (map == null) return com.welrelor.util.EmptyIterator.create();
    return new java.util.ArrayList(map.values()).iterator();
  }

  /** The entry of the type named name (a message key of the catalog given as locale, or the name itself). */
  public com.welrelor.freedom.share.AbstractShare findEntry(String type, String name, String locale) throws Exception
  {
    name = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(
        com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(getUserKey()), locale, name);
    Map map = (Map) getGrants().get(type);
    com.welrelor.freedom.share.AbstractShare entry = map == null ? null : (com.welrelor.freedom.share.AbstractShare) map.get(name);
    if (entry != null) return entry;
    grants = null;
    map = (Map) getGrants().get(type);
    return map == null ? null : (com.welrelor.freedom.share.AbstractShare) map.get(name);
  }

  public com.welrelor.freedom.share.AbstractShare findEntryById(long id, int userType) throws Exception
  {
    for (Iterator i = getGrants().values().iterator(); i.hasNext();) {
      for (Iterator j = ((Map) i.next()).values().iterator(); j.hasNext();) {
        com.welrelor.freedom.share.AbstractShare entry = (com.welrelor.freedom.share.AbstractShare) j.next();
        if (entry.getVersion() == id) return entry;
      }
    }
    return null;
  }

  public boolean removeEntry(String type, String name, String locale) throws Exception
  {
    name = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(
        com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(getUserKey()), locale, name);
    com.welrelor.freedom.share.AbstractShare removed = findEntry(type, name, locale);
    if (removed == null) return false;
    removed.remove2();
    Map entries = (Map) getGrants().get(type);
    if (entries != null) entries.remove(name);
    markModified();
    return true;
  }

  public boolean renameEntry(String type, String oldName, String newName, String locale) throws Exception
  {
    String localeName = com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(getUserKey());
    oldName = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(localeName, locale, oldName);
    newName = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(localeName, locale, newName);
    if (oldName.equals(newName)) return true;
    com.welrelor.freedom.share.AbstractShare entry = findEntry(type, oldName, locale);
    if (entry == null) return false;
    Map entries = (Map) getGrants().get(type);
    if (entries != null) entries.remove(oldName);
    if (entries == null) {
      entries = new java.util.HashMap();
      grants.put(type, entries);
    }
    entries.put(newName, entry);
    markModified();
    return true;
  }

  /** Adds the entry under its type and name, in place of an entry of that name. */
  public void putEntry(com.welrelor.freedom.share.AbstractShare entry, String locale) throws Exception
  {
    String type = entry.getShareName();
    String name = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(
        com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(getUserKey()), locale, entry.getOwnerName());
    removeEntry(type, name, locale);
    Map entries = (Map) grants.get(type);
    if (entries == null) {
      entries = new java.util.HashMap();
      grants.put(type, entries);
    }
    entries.put(name, entry);
    markModified();
  }
  public static final String TABLE_NAME = "USERS";
  private static final String ADMIN_NAME = "admin";

  /** True while the server starts. */
  public static boolean initializing;
  /** 8 bytes from the stored start time, set by Registrar. */
  public static byte[] seed;
  /** 24 bytes of triple-DES key made from the seed, set by Registrar. */
  public static byte[] keys;

  /** Control-flow flags of 003's callers (read by its loops and DatabaseManager); they stay 0. */
  public static int loopGuard;
  public static int daysInFuture;
  /** Counter that 003's CheckedSyncTask steps and resets. */
  private static int sequence;

  private static SecretKeySpec cipherKey;
  private static TableInfo mapper = new TableInfo();
  private static BaseShareData sharesByGroup = new BaseShareData();
  private static ShareNameData shareByName = new ShareNameData();
  private static UserShareData shareById = new UserShareData();

  /** The share of the disk quota at which 003's services warn a user (UserService sets it from the settings). */
  public static int quotaWarnPercent;

  private long communityId;
  private String username;
  private int passwordHash;
  private long diskUsage;
  private long diskQuota;
  private long diskQuotaSoft;
  private long lastLogin;
  private long creation;
  private long passwordChangeDate;
  private long lastStatusChangeDate;
  private int status;
  private long domainId;
  private String epwd;
  private long userclass;
  private int patchstate;
  /** A resource (room, equipment) is booked, it does not log in. */
  private boolean resource;
  /** lastLogin as it was read, before recordLogin. */
  private long previousLogin;
  /** vroot -> zpath ("zroot#username", or the path inside a linked share). */
  private Map zpaths;
  /** vroot -> the name the user gave the folder or link. */
  private Map prettyNames;
  /** The data set by setProperty on this instance (key -> datum). */
  private Map storedProperties = new java.util.HashMap();
  private Map storedIds = new java.util.HashMap();

  public UserAccount() {}

  public UserAccount(long communityId, String username, String password, long diskQuota,
      long diskQuotaSoft, long domainId, long rights) throws Exception
  {
    this.communityId = communityId;
    this.username = username;
    this.diskQuota = diskQuota;
    this.diskQuotaSoft = diskQuotaSoft;
    this.domainId = domainId;
    this.userclass = rights;
    this.creation = System.currentTimeMillis();
    this.lastStatusChangeDate = creation;
    this.status = STATUS_ACTIVE;
    setPassword(password);
  }

  public static String getAdminName()
  {
    return ADMIN_NAME;
  }

  /** 003's name for the administrator's user name. */
  public static String getSystemUserName() { return getAdminName(); }

  public static String getAdminLogin()
  {
    return getAdminName();
  }

  /** Mail to the postmaster goes to the administrator. */
  public static String getPostmasterName()
  {
    return getAdminName();
  }

  /** Counts the instance ids handed out (nextInstanceId), as 003's account code steps it. */
  public static int instanceCount;

  public static int nextInstanceId() { return instanceCount++; }

  static int nextSequence() { return sequence++; }

  static void resetSequence() { sequence = 0; }

  /** The count of pending logins over the licensed limit, as 003's CheckedSyncTask finds it (0 while within). */
  private static int pendingRetries;

  static void setPendingRetries(int retries) { pendingRetries = retries; }

  public int getPendingRetries() { return pendingRetries; }

  /** The login limit that applies where the settings give none (003's CheckedSyncTask): none. */
  public static int defaultValue() { return 0; }

  public static int hashPassword(String password)
  {
    return password.hashCode();
  }

  /** Makes the cipher key from keys, once Registrar has set them. */
  public static synchronized void prepareKeys()
  {
    cipherKey = keys == null ? null : new SecretKeySpec(keys, "DESede");
  }

  /** Drops the cipher key, so that it is made again from the current keys. */
  public static synchronized void refreshCache()
  {
    cipherKey = null;
  }

  public static void initializeAccounts()
  {
    prepareKeys();
  }

  private static synchronized SecretKeySpec getCipherKey()
  {
    if (cipherKey == null)
      prepareKeys();
    if (cipherKey == null)
      throw new IllegalStateException("The password keys are not set up yet");
    return cipherKey;
  }

  private static String encrypt(String text) throws Exception
  {
    Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, getCipherKey());
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String decrypt(String text) throws Exception
  {
    Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, getCipherKey());
    return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
  }

  public static int countAccounts() throws Exception
  {
    ResultSetQuery query = new SqlUpdate("SELECT COUNT(*) FROM USERS").prepare();
    ResultSet rs = query.executeQuery2();
    int count = rs.next() ? rs.getInt(1) : 0;
    rs.close();
    return count;
  }

  /** The statement that adds a delta (parameter 1) to the disk usage of a user (parameter 2). */
  public static SqlQueryBase getDiskUsageUpdate()
  {
    return new DiskUsageUpdate();
  }

  /**
   * Rethrows unchecked so the getters can check the session without declaring exceptions.
   */
  public void checkSession()
  {
    try
    {
      super.checkSession();
    }
    catch (Exception ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getUsername()
  {
    checkSession();
    return username;
  }

  public String getName() { return getUsername(); }

  public String getUserName() { return getUsername(); }

  public String getLoginName() { return getUsername(); }

  public String getAccountName() { return getUsername(); }

  public String getLogin() { return getUsername(); }

  public String getLocalPart() { return getUsername(); }

  public String getDisplayName() { return getUsername(); }

  public long getUserId() throws Exception
  {
    return getId();
  }

  public long getDomainId()
  {
    checkSession();
    return domainId;
  }

  public long getCommunityId()
  {
    checkSession();
    return communityId;
  }

  public void setCommunityId(long communityId)
  {
    this.communityId = communityId;
    markModified();
  }

  public UserDomain getDomain() throws Exception
  {
    return EmbeddedDatabase.getSessionManager().findUserDomainById(getDomainId());
  }

  public String getDomainName() throws Exception
  {
    return getDomain().getName();
  }

  public Community getCommunity() throws Exception
  {
    return EmbeddedDatabase.getSessionManager().findCommunity(getCommunityId());
  }

  /** 003's names: the account id is the id of the user's community, the user record the community. */
  public long getAccountId() { return getCommunityId(); }

  public void setAccountId(long communityId) { setCommunityId(communityId); }

  public Community getUserRecord() throws Exception { return getCommunity(); }

  public String getEmailAddress() throws Exception
  {
    return getUsername() + '@' + getDomainName();
  }

  public String getEmail() throws Exception { return getEmailAddress(); }

  public String getMailAddress() throws Exception { return getEmailAddress(); }

  /** The address that 003's callers send a user's mail from the system to. */
  public String getContactEmail() throws Exception { return getEmailAddress(); }

  /** user@domain, the name 003's callers log and show a user under (getEmailAddress without its throws clause). */
  public String getQualifiedName()
  {
    try {
      return getEmailAddress();
    } catch (Exception e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /** The session entry of this user: login, password and domain. */
  public UserEntry getUserEntry() throws Exception
  {
    return new UserEntry(getLogin(), getPassword(), getDomainId());
  }

  public UserEntry getEntry() throws Exception
  {
    return getUserEntry();
  }

  /** The services take the user as its UserEntry, under each of these names. */
  public UserEntry getIdentity() throws Exception { return getUserEntry(); }

  /** The user's key as 003's services take it: login, password, domain id and name, and the user's id. */
  public com.welrelor.freedom.common.UserKey getUserKey() throws Exception
  {
    com.welrelor.freedom.common.UserKey key =
        new com.welrelor.freedom.common.UserKey(getLogin(), getPassword(), getDomainId(), getDomainName());
    key.userID = getId();
    return key;
  }

  public UserEntry getSession() throws Exception { return getUserEntry(); }

  public UserEntry getKey() throws Exception { return getUserEntry(); }

  /** The personal contact of this user, from the contacts service. */
  public Contact getContact(ServerContext context) throws Exception
  {
    return (Contact) context.invokeService("ContactsService", "getPersonalContact", getEntry());
  }

  private Map getZpaths()
  {
    if (zpaths == null)
      zpaths = new PersistentStringMap("USERS_ZPATHS", this);
    return zpaths;
  }

  private Map getPrettyNames()
  {
    if (prettyNames == null)
      prettyNames = new PersistentStringMap("USERS_PRETTYNAMES", this);
    return prettyNames;
  }

  /** The user's vroots (top folders and links), without slashes. */
  public Enumeration getVroots()
  {
    return Collections.enumeration(getZpaths().keySet());
  }

  public String getZpath(String vroot)
  {
    return (String) getZpaths().get(vroot);
  }

  public void setZpath(String vroot, String zpath)
  {
    getZpaths().put(vroot, zpath);
  }

  public void removeVroot(String vroot)
  {
    getZpaths().remove(vroot);
    getPrettyNames().remove(vroot);
  }

  /** The name the user gave the folder or link at vroot, or null. */
  public String getFolderName(String vroot)
  {
    return (String) getPrettyNames().get(vroot);
  }

  public String getLinkTitle(String vroot) { return getFolderName(vroot); }

  public void setLinkTitle(String vroot, String title)
  {
    getPrettyNames().put(vroot, title);
  }

  /** The shares of this user in a share group ("file", or a datum type's group). */
  public Iterator getShares(String group) throws Exception
  {
    Query query = sharesByGroup.buildQuery();
    query.setLong(1, getId());
    query.setString(2, group);
    return query.iterator();
  }

  /** The share of this user named name in the group; type is the kind of the shared object. */
  public SharedDatum findShare(String group, String name, String type) throws Exception
  {
    Query query = shareByName.buildQuery();
    query.setLong(1, getId());
    query.setString(2, group);
    query.setString(3, name);
    return (SharedDatum) query.first();
  }

  public SharedDatum getShareById(long id) throws Exception
  {
    Query query = shareById.buildQuery();
    query.setLong(1, getId());
    query.setLong(2, id);
    return (SharedDatum) query.first();
  }

  public String getPassword() throws Exception
  {
    checkSession();
    return epwd == null ? null : decrypt(epwd);
  }

  public void setPassword(String password) throws Exception
  {
    this.passwordHash = hashPassword(password);
    this.epwd = encrypt(password);
    this.passwordChangeDate = System.currentTimeMillis();
    markModified();
  }

  public int getNumericPassword()
  {
    checkSession();
    return passwordHash;
  }

  public boolean checkPassword(String password) throws Exception
  {
    return password != null && hashPassword(password) == getNumericPassword()
        && password.equals(getPassword());
  }

  public int getStatus()
  {
    checkSession();
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
    this.lastStatusChangeDate = System.currentTimeMillis();
    markModified();
  }

  public long getPasswordChangeDate()
  {
    checkSession();
    return passwordChangeDate;
  }

  public long getCreationDate()
  {
    checkSession();
    return creation;
  }

  public long getDiskQuota()
  {
    checkSession();
    return diskQuota;
  }

  public long getDiskUsage()
  {
    checkSession();
    return diskUsage;
  }

  public void adjustUsage(long delta)
  {
    checkSession();
    diskUsage += delta;
    markModified();
  }

  public void addUsedSpace(long delta)
  {
    adjustUsage(delta);
  }

  public void adjustQuota(long delta) { adjustUsage(delta); }

  /** 003's names for the disk usage. */
  public long getUsage() { return getDiskUsage(); }

  public void addUsage(long delta) { adjustUsage(delta); }

  public void setDiskQuota(long diskQuota)
  {
    this.diskQuota = diskQuota;
    markModified();
  }

  public void setDiskQuotaSoft(long diskQuotaSoft)
  {
    this.diskQuotaSoft = diskQuotaSoft;
    markModified();
  }

  public boolean isEnabled()
  {
    return getStatus() == STATUS_ACTIVE;
  }

  public long getClassId()
  {
    checkSession();
    return userclass;
  }

  public void setRights(long userclass)
  {
    this.userclass = userclass;
    markModified();
  }

  public void setClassId(long userclass) { setRights(userclass); }

  public boolean isResource()
  {
    checkSession();
    return resource;
  }

  public boolean isNotResource() { return !isResource(); }

  public void setResource(boolean resource)
  {
    this.resource = resource;
    markModified();
  }

  public void remove() throws Exception { delete(); }

  /** The time of the login before the one recordLogin stamped. */
  public long getPreviousLoginTime()
  {
    checkSession();
    return previousLogin;
  }

  public void recordLogin()
  {
    checkSession();
    previousLogin = lastLogin;
    lastLogin = System.currentTimeMillis();
    markModified();
  }

  /** The administrator account of its domain. */
  public boolean isAdmin()
  {
    return getAdminName().equals(getUsername());
  }

  public boolean isAdministrator() { return isAdmin(); }

  public boolean isDomainAdmin() { return isAdmin(); }

  /** The administrator of the server's own domain. */
  public boolean isSuperAdmin()
  {
    return isAdmin() && getDomainId() == UserDomain.getCurrentId();
  }

  public boolean isSuperUser() { return isSuperAdmin(); }

  /** The primary administrator is the administrator of the server's own domain. */
  public boolean isPrimary() { return isSuperAdmin(); }

  public boolean isServerAdmin() { return isSuperAdmin(); }

  /** 003's names: the system user is the administrator, the system account the one of the server's own domain. */
  public boolean isSystemUserName() { return isAdmin(); }

  public boolean isSystemAccount() { return isSuperAdmin(); }

  /** The manager of its community. */
  public boolean isManager() throws Exception
  {
    UserAccount manager = getCommunity().getManager();
    return manager != null && manager.getId() == getId();
  }

  /** Whether the user class of this user grants the permission; administrators have them all. */
  public boolean hasPermission(String permission) throws Exception
  {
    if (isAdmin())
      return true;
    UserPermissions permissions =
        EmbeddedDatabase.getSessionManager().findByCommunityAndId(getDomainId(), getClassId());
    return permissions != null && permissions.has(permission);
  }

  public void checkPermission(String permission) throws Exception
  {
    if (!hasPermission(permission))
      throw new NotAuthorizedException("Not authorized: " + permission);
  }

  public void requirePermission(String permission) throws Exception { checkPermission(permission); }

  public boolean hasPermission2(String permission) throws Exception { return hasPermission(permission); }

  public void requireRight(String permission) throws Exception { checkPermission(permission); }

  public void checkRight(String permission) throws Exception { checkPermission(permission); }

  /** Features are the permissions of the user class (UserPermissions keys such as my_calendar, use_email). */
  public boolean hasFeature(String feature) throws Exception { return hasPermission(feature); }

  public boolean hasOption(String feature) throws Exception { return hasPermission(feature); }

  public void requireFeature(String feature) throws Exception { checkPermission(feature); }

  public void checkFeature(String feature) throws Exception { checkPermission(feature); }

  public void enableFeature(String feature) throws Exception { checkPermission(feature); }

  /** A group stands as its community, whose account is the community's manager. */
  public boolean isGroup() throws Exception { return isManager(); }

  /**
   * The account as the manager pages show it (UserTag): name, password as email, disk usage as
   * birthday, soft quota as last contact, previous login as joined, manager flag as starred,
   * domain id as last seen and user class as record type.
   */
  public com.welrelor.freedom.model.Contact2 toInfo() throws Exception
  {
    return new com.welrelor.freedom.model.Contact2(getId(), getUsername(), getPassword(), "", getDiskUsage(),
        diskQuotaSoft, getPreviousLoginTime(), isManager(), getDomainId(), getClassId());
  }

  /**
   * A new share record is stored with the transaction once it has its id.
   */
  public void addShare(com.welrelor.freedom.store.UserOwnedRecord share, String datumType) throws Exception
  {
    share.getRecordId();
  }

  public void removeShare(String group, String name, String datumType) throws Exception
  {
    com.welrelor.freedom.store.UserOwnedRecord share = findShare(group, name, datumType);
    if (share != null) {
      share.delete();
    }
  }

  /**
   * The share record already holds its new name; the other users' links to it (LINKDATA) follow.
   */
  public void renameShare(String group, String oldName, String newName, String datumType) throws Exception
  {
    com.welrelor.persistency.query.UpdateQuery update = new com.welrelor.freedom.store.SqlQuery(
        "UPDATE LINKDATA SET sharename=? WHERE shareownername=? AND sharegroup=? AND sharename=?").createUpdate();
    update.setString(1, newName);
    update.setString(2, getName());
    update.setString(3, group);
    update.setString(4, oldName);
    update.executeUpdate();
  }

  /**
   * The user's root records (calendar root, contacts folder, message board root, own contact) by
   * key: USERS_PROPERTIES holds the id of the DATUM row kept under each key. Null when none is.
   */
  public com.welrelor.freedom.datum.Datum getProperty(String key) throws Exception
  {
    if (storedProperties.containsKey(key))
      return (com.welrelor.freedom.datum.Datum) storedProperties.get(key);
    Long id = readRootId(key);
    return id != null ? (com.welrelor.freedom.datum.Datum) com.welrelor.freedom.datum.DatumFactory.getInstance().loadById(id.longValue()) : null;
  }

  /** The id that USERS_PROPERTIES holds under key for this user, null when none. */
  private Long readRootId(String key) throws Exception
  {
    ResultSetQuery query = new SqlUpdate("SELECT IDdatum FROM USERS_PROPERTIES WHERE IDowneruser=? AND pkey=?").createQuery();
    query.setLong(1, getId());
    query.setString(2, key);
    ResultSet rs = query.executeQuery();
    try {
      return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
    } finally {
      rs.close();
    }
  }

  /**
   * Keeps value under key as a root record of this user (a datum without parent).
   */
  public void setProperty(String key, com.welrelor.freedom.datum.Datum value) throws Exception
  {
    value.clearParent();
    storeRootId(key, value.getId());
    // The connection defers writes to the end of the transaction: until then getProperty finds the
    // datum here.
    storedProperties.put(key, value);
  }

  /** The state of the user's personal information (own contact), kept in the patchstate column. */
  public int getPersonalInfoState()
  {
    checkSession();
    return patchstate;
  }

  public void setPersonalInfoState(int state)
  {
    patchstate = state;
    markModified();
  }

  public Object getStoredObject(String key) throws Exception { return getProperty(key); }

  public void setStoredObject(String key, com.welrelor.freedom.datum.Datum value) throws Exception
  {
    setProperty(key, value);
  }

  /** The once-per-account steps already done, as bits of patchstate. */
  public boolean hasFlag(long flag)
  {
    checkSession();
    return (patchstate & flag) != 0;
  }

  public void setFlag(long flag)
  {
    patchstate |= (int) flag;
    markModified();
  }

  public void addFlags(long flag) { setFlag(flag); }

  /** 003's names: a setting is the zpath of a vroot, its secret setting the name given to it. */
  public String getSetting(String vroot) { return getZpath(vroot); }

  public void putSetting(String vroot, String zpath) { setZpath(vroot, zpath); }

  public void removeSetting(String vroot) { removeVroot(vroot); }

  public Enumeration getSettingNames() { return getVroots(); }

  public String getSecretSetting(String vroot) { return getFolderName(vroot); }

  public void putSecretSetting(String vroot, String title) { setLinkTitle(vroot, title); }

  /** 003's callers mark a login so. */
  public void touchLastUpdate() { recordLogin(); }

  /** Records the id under key in USERS_PROPERTIES (replacing what was there). */
  private void storeRootId(String key, long id) throws Exception
  {
    com.welrelor.persistency.query.UpdateQuery delete = new com.welrelor.freedom.store.SqlQuery("DELETE FROM USERS_PROPERTIES WHERE IDowneruser=? AND pkey=?").createUpdate();
    delete.setLong(1, getId());
    delete.setString(2, key);
    delete.executeUpdate();
    com.welrelor.persistency.query.UpdateQuery insert = new com.welrelor.freedom.store.SqlQuery("INSERT INTO USERS_PROPERTIES (IDowneruser, pkey, IDdatum) VALUES (?,?,?)").createUpdate();
    insert.setLong(1, getId());
    insert.setString(2, key);
    insert.setLong(3, id);
    insert.executeUpdate();
  }

  /** Set when every use of an account counts as a login (003's services touch it then). */
  public static boolean autoTouch;

  public void touchIfAutoTouch() { if (autoTouch) touchLastUpdate(); }

  /**
   * The id of the record that 003's services keep under key for this user (the root of its
   * calendars, contacts, message boards, mail folders, white list), 0 when none is. USERS_PROPERTIES
   * holds it, as it holds the roots of getProperty.
   */
  public long getStoredLong(String key) throws Exception
  {
    if (storedIds.containsKey(key))
      return ((Long) storedIds.get(key)).longValue();
    Long id = readRootId(key);
    return id != null ? id.longValue() : 0;
  }

  /** Keeps the record under key as a root of this user: its id goes to USERS_PROPERTIES. */
  public void addSharedEntry(String key, com.welrelor.data.BaseEntity reference) throws Exception
  {
    long id = reference.getId();
    storeRootId(key, id);
    // The connection defers writes to the end of the transaction: until then getStoredLong finds
    // the id here.
    storedIds.put(key, new Long(id));
  }

  /** The records kept for an account (its paths, names, properties) are owned by the account. */
  public UserAccount getUserContext() { return this; }

  protected RecordStore createSession()
  {
    return EmbeddedDatabase.getPersistencyFactory();
  }

  /**
   * Ids come from the shared digest service, not from the table.
   */
  protected long generateId() throws Exception
  {
    return ServiceRegistry.getDigest().nextId();
  }

  protected String getTableName()
  {
    return TABLE_NAME;
  }

  protected TableInfo getTableInfo()
  {
    return mapper;
  }

  /**
   * This order must match readFields and writeFields.
   */
  protected void collectFieldNames(FieldNameVisitor names)
  {
    super.collectFieldNames(names);
    names.addFieldName("IDcommunity");
    names.addFieldName("username");
    names.addFieldName("passwordHash");
    names.addFieldName("diskUsage");
    names.addFieldName("diskQuota");
    names.addFieldName("diskQuotaSoft");
    names.addFieldName("lastLogin");
    names.addFieldName("creation");
    names.addFieldName("passwordChangeDate");
    names.addFieldName("lastStatusChangeDate");
    names.addFieldName("status");
    names.addFieldName("IDdomain");
    names.addFieldName("epwd");
    names.addFieldName("userclass");
    names.addFieldName("patchstate");
    names.addFieldName("resource");
    names.addFieldName("firstName");
    names.addFieldName("middleName");
    names.addFieldName("lastName");
    names.addFieldName("trialExpiration");
    names.addFieldName("trialDeletion");
    names.addFieldName("trialCounter");
    names.addFieldName("trialUser");
  }

  protected void readFields(PersistentReader reader) throws Exception
  {
    super.readFields(reader);
    communityId = reader.readLong();
    username = reader.readString();
    passwordHash = reader.readInt();
    diskUsage = reader.readLong();
    diskQuota = reader.readLong();
    diskQuotaSoft = reader.readLong();
    lastLogin = reader.readTimeMillis();
    previousLogin = lastLogin;
    creation = reader.readTimeMillis();
    passwordChangeDate = reader.readTimeMillis();
    lastStatusChangeDate = reader.readTimeMillis();
    status = reader.readInt();
    domainId = reader.readLong();
    epwd = reader.readString();
    userclass = reader.readLong();
    patchstate = reader.readInt();
    resource = reader.readBoolean();
    firstName = reader.readString();
    middleName = reader.readString();
    lastName = reader.readString();
    trialExpiration = reader.readTimeMillis();
    trialDeletion = reader.readTimeMillis();
    trialCounter = reader.readInt();
    trialUser = reader.readBoolean();
  }

  protected void writeFields(PersistentWriter writer) throws Exception
  {
    super.writeFields(writer);
    writer.writeLong(communityId);
    writer.writeString(username);
    writer.writeInt(passwordHash);
    writer.writeLong(diskUsage);
    writer.writeLong(diskQuota);
    writer.writeLong(diskQuotaSoft);
    writer.writeTimestamp(lastLogin);
    writer.writeTimestamp(creation);
    writer.writeTimestamp(passwordChangeDate);
    writer.writeTimestamp(lastStatusChangeDate);
    writer.writeInt(status);
    writer.writeLong(domainId);
    writer.writeString(epwd);
    writer.writeLong(userclass);
    writer.writeInt(patchstate);
    writer.writeBoolean(resource);
    writer.writeString(firstName);
    writer.writeString(middleName);
    writer.writeString(lastName);
    writer.writeTimestamp(trialExpiration);
    writer.writeTimestamp(trialDeletion);
    writer.writeInt(trialCounter);
    writer.writeBoolean(trialUser);
  }

  /** The user's names, as 003's copy keeps them (its personal contact sets them). */
  private String firstName;
  private String middleName;
  private String lastName;
  /** A trial account: when it expires and when it is deleted, the reminders sent about it. */
  private long trialExpiration;
  private long trialDeletion;
  private int trialCounter;
  private boolean trialUser;

  /** 003's name for the time of the last login. */
  public long getLastUpdate()
  {
    checkSession();
    return lastLogin;
  }

  public java.util.Date getLastUpdateDate()
  {
    long time = getLastUpdate();
    return time == 0 ? null : new java.util.Date(time);
  }

  /** Sets the disk usage to the total that was counted. */
  public void setUsage(long total) throws com.welrelor.freedom.context2.PathException { adjustUsage(total - getDiskUsage()); }

  /** 003's limit is the hard quota. */
  public void setLimit(long limit) { setDiskQuota(limit); }

  public String getFirstName()
  {
    checkSession();
    return firstName == null ? "" : firstName;
  }

  public String getMiddleName()
  {
    checkSession();
    return middleName == null ? "" : middleName;
  }

  public String getLastName()
  {
    checkSession();
    return lastName == null ? "" : lastName;
  }

  public void setEncryptedFirstName(String firstName)
  {
    this.firstName = firstName;
    markModified();
  }

  public void setEncryptedMiddleName(String middleName)
  {
    this.middleName = middleName;
    markModified();
  }

  public void setEncryptedLastName(String lastName)
  {
    this.lastName = lastName;
    markModified();
  }

  /** First, middle and last name, those that are set; the user name when none is. */
  public String getFullName()
  {
    String[] names = { getFirstName(), getMiddleName(), getLastName() };
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < names.length; i++)
      if (names[i].length() > 0)
        result.append(result.length() > 0 ? " " : "").append(names[i]);
    return result.length() > 0 ? result.toString() : getUsername();
  }

  public long getTrialExpiration()
  {
    checkSession();
    return trialExpiration;
  }

  /** A new expiry starts the count of reminders again. */
  public void setTrialExpiration(long trialExpiration)
  {
    this.trialExpiration = trialExpiration;
    trialCounter = 0;
    markModified();
  }

  public long getTrialDeletion()
  {
    checkSession();
    return trialDeletion;
  }

  public void setTrialDeletion(long trialDeletion)
  {
    this.trialDeletion = trialDeletion;
    markModified();
  }

  public void incrementTrialCounter()
  {
    trialCounter++;
    markModified();
  }

  public void setTrialUser(boolean trialUser)
  {
    this.trialUser = trialUser;
    markModified();
  }

  /** Whether the user has share entries (the ones findEntry reads, as 003's copy counts them). */
  public boolean hasGrants() throws Exception
  {
    return getGrants().size() > 0;
  }

  /** The user's shares changed: the record is written again with the transaction. */
  public void touchModified() { markModified(); }

  /** Registers the account with the unit of work of the current transaction (004's copy registers it with the engine's session). */
  public void attach(ServerContext context) throws Exception
  {
    createSession().save(this);
  }

  /**
   * ExpiryReminder's names for what mail/TrialUserCleaner reads: a member of a community with a
   * manager is left to its community, the warning level is the status.
   */
  public boolean isClosed() throws Exception { return getCommunity().getManager() != null; }

  /** The last status change, as ExpiryReminder reads it for a community. */
  public long getRenewalTime()
  {
    checkSession();
    return lastStatusChangeDate;
  }

  public void setWarningLevel(int level) { setStatus(level); }

  /** The account as 003's services give it; the password shows as the blank marker that UserService.updateUser leaves unchanged. */
  public com.welrelor.freedom.common.UserDatum toUserDatum() throws Exception
  {
    if (isResource()) {
      com.welrelor.freedom.common.ResourceUserDatum resource =
          new com.welrelor.freedom.common.ResourceUserDatum(getId(), getUsername(), getDomainId());
      resource.setDescription(getFirstName());
      return resource;
    }
    com.welrelor.freedom.common.UserDatum datum = new com.welrelor.freedom.common.UserDatum(getId(), getUsername(),
        com.welrelor.freedom.service.UserService.blankPassword, getQualifiedName(), getDiskUsage(), diskQuotaSoft,
        getLastUpdate(), isManager(), getDomainId(), getClassId(), getDomainName());
    datum.setFirstName(getFirstName());
    datum.setMiddleName(getMiddleName());
    datum.setLastName(getLastName());
    datum.setStatus(getStatus());
    datum.trialDeletion = getTrialDeletion();
    datum.trialExpiration = getTrialExpiration();
    return datum;
  }

  /** 003's callers set 1 when there are logins over the licensed limit (getPendingRetries): that throws its error code. */
  public void setNameHash(int nameHash)
  {
    if (nameHash > 0) {
      com.welrelor.freedom.calendar.ical.VCardMapper.throwCode(nameHash);
      if (loopGuard == 0) return;
    }
    passwordHash = nameHash;
  }

  /**
   * Renames the user (AccountManager and UserDirectory renameUserClass): each folder named after
   * the user takes the new name, and is moved back if the transaction is undone.
   */
  void moveFilesToDomain(String newName) throws Exception
  {
    String currentName = getUsername();
    Map renamed = new java.util.HashMap();
    for (Iterator i = getZpaths().entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String zpath = (String) entry.getValue();
      if (zpath.indexOf(currentName) != -1) {
        java.io.File src = resolveRoot((String) entry.getKey());
        java.io.File dest = new java.io.File(src.getParentFile(), src.getName().replace(currentName, newName));
        moveRoot(src, dest, new DomainFolderMoveTask(this, dest, src));
        renamed.put(entry.getKey(), zpath.replace(currentName, newName));
      }
    }
    getZpaths().putAll(renamed);
    username = newName;
    markModified();
    ((UserDirectory) EmbeddedDatabase.getSessionManager()).scheduleRefresh();
  }

  /**
   * Moves the user to another domain (AccountManager and UserDirectory moveUserClass): the folders
   * named after the user take the new domain's suffix (VirtualFileMapper.buildVrootKey), its
   * shares are dropped and it gets the default user class.
   */
  void moveFilesToClass(long newDomainId) throws Exception
  {
    String currentName = getUsername();
    String oldSuffix = "__" + Long.toHexString(getDomainId());
    for (Iterator i = getZpaths().entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      if (((String) entry.getValue()).indexOf(currentName) != -1) {
        java.io.File src = resolveRoot((String) entry.getKey());
        String name = src.getName();
        if (getDomainId() != UserDomain.getCurrentId() && name.endsWith(oldSuffix))
          name = name.substring(0, name.length() - oldSuffix.length());
        if (newDomainId != UserDomain.getCurrentId())
          name += "__" + Long.toHexString(newDomainId);
        java.io.File dest = new java.io.File(src.getParentFile(), name);
        moveRoot(src, dest, new ClassFolderMoveTask(this, dest, src));
      }
    }
    ResultSetQuery groups = new SqlUpdate("SELECT DISTINCT sharegroup FROM BASESHAREDATA WHERE IDowneruser=?").prepare();
    groups.setLong(1, getId());
    ResultSet rs = groups.executeQuery2();
    java.util.List names = new java.util.ArrayList();
    while (rs.next())
      names.add(rs.getString(1));
    rs.close();
    for (Iterator i = names.iterator(); i.hasNext();)
      for (Iterator shares = getShares((String) i.next()); shares.hasNext();)
        ((SharedDatum) shares.next()).delete();
    domainId = newDomainId;
    setClassId(89L);
    ((UserDirectory) EmbeddedDatabase.getSessionManager()).scheduleRefresh();
  }

  /** The folder of one of the user's roots. */
  private java.io.File resolveRoot(String vroot) throws Exception
  {
    return com.welrelor.freedom.context2.FileLocator.instance.resolveFile(this, '/' + vroot + '/', 1);
  }

  /** Moves a folder; task moves it back if the transaction is undone. */
  private void moveRoot(java.io.File src, java.io.File dest, com.welrelor.util.Task task) throws Exception
  {
    if (!com.welrelor.util.FileUtils.renameWithRetry(src, dest))
      throw new com.welrelor.freedom.common.FreedomException("Could not move " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
    com.welrelor.freedom.context2.RuntimeState.getService().pauseTask(2, task, false);
  }
}
