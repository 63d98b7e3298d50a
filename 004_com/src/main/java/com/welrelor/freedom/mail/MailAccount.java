/*
 * Holds one user's settings for fetching mail from an external server and stores them as a
 * database record. Settings come in from an ExternalEmailAccountDatum through loadFrom and go back
 * out through toDatum. bindValues and readColumns move the same fields to and from a row in one
 * fixed column order, encrypting the password on write and decrypting it on read. The owning
 * user's login name and domain name live in transient fields. They are set by the main constructor
 * or looked up lazily through the server context.
 */
package com.welrelor.freedom.mail;

import com.welrelor.db.DbRecord;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RecordSession;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.EqualKeyMap;
import com.welrelor.freedom.persistence.Fetchable;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.LogFacade;

import java.util.Map;

public class MailAccount extends DbRecord implements Fetchable {
  private String accountId;
  private String userName;
  private String password;
  private String serverName;
  private String toFolder;
  private long databaseId;
  /**
   * Instance initializers run after the static block, so a new account starts with the configured
   * default port rather than the literal fallback.
   */
  private int port = defaultPort;
  private boolean deleteAfterFetch;
  private boolean daemon;
  private boolean fetchOnLogin;
  private boolean useSsl;
  public static String typeName;
  private static String storeName;
  /**
   * Built lazily by getCache2 and discarded by clearCache, so the next getCache2 call makes a
   * fresh map.
   */
  private EqualKeyMap cache2;
  /**
   * Transient, so after deserialization these are null and getServerAddress or getOwnerName reload
   * them through refreshHostInfo.
   */
  private transient String serverAddress;
  private transient String ownerName;
  private static TableMetadata schema;
  public static boolean verbose;
  public static final String NO_PASSWORD;
  public static int defaultPort;
  private static String[] messages;

  static {
    messages = new String[14];
    NO_PASSWORD = decode(toXorChars(""));
    messages[0] = decode(toXorChars(""));
    messages[1] = decode(toXorChars(""));
    messages[2] = decode(toXorChars(""));
    messages[3] = decode(toXorChars(""));
    messages[4] = decode(toXorChars(""));
    messages[5] = decode(toXorChars(""));
    messages[6] = decode(toXorChars(""));
    messages[7] = decode(toXorChars(""));
    messages[8] = decode(toXorChars(""));
    messages[9] = decode(toXorChars(""));
    messages[10] = decode(toXorChars(""));
    messages[11] = decode(toXorChars(""));
    messages[12] = decode(toXorChars(""));
    messages[13] = decode(toXorChars(""));

    // Fallback port, used when the settings lookup below yields nothing.
    defaultPort = 110;
    typeName = decode(toXorChars(""));
    storeName = decode(toXorChars(""));
    schema = new TableMetadata();

    try {
      // Any exception from the settings lookup is swallowed so class initialization still succeeds
      // and the fallback port stays in force.
      defaultPort = ConnectionManager.getSettings().getIntDefault(CharUnpacker.unpackLowercase(4611686018427535123L), defaultPort);
    } catch (Exception e) {
    }
  }

  public MailAccount(UserAccount ua, ExternalEmailAccountDatum data)
      throws Exception {
    // Both this call and loadFrom mark the record dirty, so a freshly built account is written on
    // the next save.
    setDatabaseId(ua.getId());
    loadFrom(data);
    serverAddress = ua.getLoginName();
    ownerName = ConnectionManager.getHandler().getDomain(ua.getDomainId()).getName();
  }

  public MailAccount() {
  }

  public void loadFrom(ExternalEmailAccountDatum data) {
    markDirty();
    userName = data.getUserName();
    // The stored password is replaced only when the incoming value differs from NO_PASSWORD.
    // toDatum always sends NO_PASSWORD, so a datum echoed back unchanged keeps the existing
    // password.
    if (data.getPassword().compareTo(NO_PASSWORD) != 0) {
      password = data.getPassword();
    }
    serverName = data.getServerName();
    port = data.getPort();
    // The datum's flag is the inverse of this field: leaveOnServer true means deleteAfterFetch
    // false.
    deleteAfterFetch = !data.getLeaveOnServer();
    daemon = data.getAsDaemon();
    fetchOnLogin = data.getOnLogin();
    useSsl = data.getSsl();
    toFolder = data.getToFolder();
  }

  public ExternalEmailAccountDatum toDatum() throws Exception {
    ExternalEmailAccountDatum data = new ExternalEmailAccountDatum(userName + "" + serverName);
    data.setId(getId());
    data.setLeaveOnServer(!deleteAfterFetch);
    data.setAsDaemon(daemon);
    // The real password is never copied out; callers get the placeholder, which loadFrom
    // recognizes and ignores.
    data.setPassword(NO_PASSWORD);
    data.setServerName(serverName);
    data.setToFolder(toFolder);
    data.setUserName(userName);
    data.setPort(port);
    data.setOnLogin(fetchOnLogin);
    data.setSsl(useSsl);
    return data;
  }

  public String getTableName() {
    return typeName;
  }

  protected void bindValues(ParamSetter ps) throws Exception {
    // A zero databaseId means the account is not tied to a user, so writing is refused before any
    // parameter is bound.
    if (databaseId == 0) {
      throw new Exception(messages[0]);
    }
    // Parameter order must match the read order in readColumns exactly; reordering either side
    // shifts every later column.
    ps.setLong(databaseId);
    ps.setString(userName);
    ps.setString(serverName);
    ps.setInt(port);
    ps.setBoolean(deleteAfterFetch);
    ps.setString(toFolder);
    ps.setBoolean(daemon);
    ps.setBoolean(fetchOnLogin);
    ps.setBoolean(useSsl);
    ps.setString(RuntimeContext.getContext().encrypt(password));
  }

  protected void readColumns(RowReader r) throws Exception {
    databaseId = r.readLong();
    userName = r.readString();
    serverName = r.readString();
    port = r.readInt();
    deleteAfterFetch = r.readBoolean();
    toFolder = r.readString();
    daemon = r.readBoolean();
    fetchOnLogin = r.readBoolean();
    useSsl = r.readBoolean();
    password = r.readString();
    try {
      // If decryption fails, the failure is logged with the account and owner, and the password
      // falls back to NO_PASSWORD so the row still loads. If fetch() throws while building that
      // message, its exception leaves readColumns.
      password = RuntimeContext.getContext().decrypt(password);
    } catch (Exception ex) {
      LogFacade.log(0, messages[3] + userName + '@' + serverName + messages[1] +
                    fetch().getDisplayName() + messages[2]);
      password = NO_PASSWORD;
    }
  }

  protected void describe(MessageSink ms) {
    super.describe(ms);
    ms.log(messages[5]);
    ms.log(messages[6]);
    ms.log(messages[12]);
    ms.log(messages[13]);
    ms.log(messages[8]);

    ms.log(messages[7]);
    ms.log(messages[4]);
    ms.log(messages[11]);
    ms.log(messages[9]);
    ms.log(messages[10]);
  }

  protected long generateId() throws Exception {
    // Ids come from the runtime provider rather than from the database.
    return RuntimeContext.getProvider().nextId();
  }

  protected RecordSession createCache() {
    // This accessor hands back the engine settings object as the record session.
    return ConnectionManager.getEngineSettings();
  }

  /**
   * Returns the databaseId.
   *
   * @return long
   */
  public long getDatabaseId() {
    return databaseId;
  }

  /**
   * Sets the databaseId.
   *
   * @param databaseId The databaseId to set
   */
  public void setDatabaseId(long databaseId) {
    this.databaseId = databaseId;
    markDirty();
  }

  public UserAccount fetch() throws Exception {
    return ConnectionManager.getHandler().getUser(getDatabaseId());
  }

  protected TableMetadata createPlan() {
    return schema;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getServerName() {
    return serverName;
  }

  public int getPort() {
    return port;
  }

  public boolean isDeleteAfterFetch() {
    return deleteAfterFetch;
  }

  public boolean isDaemon() {
    return daemon;
  }

  public boolean isFetchOnLogin() {
    return fetchOnLogin;
  }

  public boolean isUseSsl() {
    return useSsl;
  }

  public String getToFolder() {
    return toFolder;
  }

  public Map getCache2() {
    if (cache2 == null) {
      cache2 = new EqualKeyMap(storeName, this);
    }
    return cache2;
  }

  public static int getDefaultPort() {
    return defaultPort;
  }

  public void clearCache() {
    cache2 = null;
  }

  /**
   * Joins the hex id, server, port, user and password with '$'. For example, id 255, server "srv",
   * port 995, user "bob" and password "pw" give "ff$srv$995$bob$pw". Changing any of these
   * settings therefore yields a different key. If getId throws, the id part is "0".
   */
  public String getCacheKey() {
    long id = 0;
    try {
      id = getId();
    } catch (Exception e) {
    }
    return Long.toHexString(id) + '$' +
        getServerName() + '$' +
        getPort() + '$' +
        getUserName() + '$' +
        getPassword();
  }

  /**
   * Looks up the owner by databaseId through the server context. If the context's state is 0, this
   * method switches it to 1 for the lookup and calls shutdown afterwards, even when the lookup
   * fails. A context already in another state is left as it was.
   */
  private void refreshHostInfo() throws Exception {
    ServerContext context = RuntimeContext.getContext();
    boolean success = false;
    if (context.getState() == 0) {
      context.setState(1);
      success = true;
    }
    try {
      UserAccount ua = context.getServerConfig().getUser(databaseId);
      serverAddress = ua.getLoginName();
      ownerName = context.getServerConfig().getDomain(ua.getDomainId()).getName();
    } finally {
      if (success) {
        context.shutdown();
      }
    }
  }

  public String getServerAddress() throws Exception {
    // Lazy load. One refresh fills both transient fields, so a later getOwnerName call does not
    // query again.
    if (serverAddress == null) {
      refreshHostInfo();
    }
    return serverAddress;
  }

  public String getOwnerName() throws Exception {
    if (ownerName == null) {
      refreshHostInfo();
    }
    return ownerName;
  }

  private static char[] toXorChars(String str) {
    char[] chars= str.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 15;
    return chars;
  }

  /**
   * XORs each character with one of five keys, chosen by its index modulo 5, in place, and returns
   * the interned result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, len = chars.length; i < len; ++i) {
      switch (i % 5) {
        case 0: chars[i] ^= 75; break;
        case 1: chars[i] ^= 4; break;
        case 2: chars[i] ^= 93; break;
        case 3: chars[i] ^= 111; break;
        default: chars[i] ^= 15;
      }
    }
    return new String(chars).intern();
  }
}
