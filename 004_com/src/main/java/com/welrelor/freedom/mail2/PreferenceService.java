/*
 * Serves per-user preferences stored as rows keyed by user account, group name and preference
 * name, with a cache in front of them held by the shared ServerContext. Reads first try a
 * per-preference cache entry, then either a per-user map of group objects built by
 * preLoadAllPreferences or a single-row query. Absent results are cached as the emptyValue marker
 * and turned back into null before they are returned. Writes update or insert the row, then
 * storePreference refreshes the cached group, the cache entry and the registered listeners, and
 * setUserPreference finally hands both cache keys to a task run through the context. Set-valued
 * preferences are one encoded string handled by TagCodec, and init must run first because every
 * method reads the static context it stores.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ExpiryListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.UserEventListener;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.logging.session.SessionLister;
import com.welrelor.freedom.logging.session.UserSession;
import com.welrelor.freedom.persistence.QueryOnly;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.UserPreferenceItem;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.ConfigException;
import com.welrelor.util.TagCodec;
import com.welrelor.util.ThrowingRunnable;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * context and instance are static, so the object most recently passed through init is the one
 * every instance and static method works with.
 */
public class PreferenceService implements ServiceLifecycle {
  private static ServerContext context;
  private static final String serviceName;
  private static final String cacheName;
  /**
   * Listeners are kept in registration order and called in that order; nothing removes an entry.
   */
  private List changeListeners = new ArrayList();
  /**
   * Null until init has run.
   */
  public static PreferenceService instance;
  // Cached marker for a preference known to be absent; compared by identity.
  public static final String emptyValue;
  /**
   * The query texts come from the strings table, which the static block fills before any instance
   * field initializer runs; selectValueQuery binds user id, group and name, and its column 1 is
   * read as the value.
   */
  SimpleQuery selectValueQuery = new SimpleQuery(PreferenceService.strings[4]);
  /**
   * Cursor over every preference item of one account id, used only by preLoadAllPreferences.
   */
  QueryOnly groupQuery = new QueryOnly(PreferenceService.strings[3]);
  /**
   * Bound as value, name, group, account id in that order.
   */
  private SimpleUpdate updateQuery = new SimpleUpdate(PreferenceService.strings[0]);
  /**
   * Bound as name, group, account id.
   */
  private SimpleUpdate deleteQuery = new SimpleUpdate(PreferenceService.strings[1]);
  /**
   * Bound as group name and user id.
   */
  private SimpleUpdate deleteGroupQuery = new SimpleUpdate(PreferenceService.strings[2]);
  private static String[] strings;
  
  static {
    // Indexes 0 to 4 feed the query fields above; the rest serve as log text, exception messages,
    // the listener keys, the domain group prefix and the per-user key prefix.
    String[] values = new String[16];
    cacheName = PreferenceService.decode(PreferenceService.toChars(""));
    emptyValue = PreferenceService.decode(PreferenceService.toChars(""));
    serviceName = PreferenceService.decode(PreferenceService.toChars(""));
    values[0] = PreferenceService.decode(PreferenceService.toChars(""));
    values[1] = PreferenceService.decode(PreferenceService.toChars(""));
    values[2] = PreferenceService.decode(PreferenceService.toChars(""));
    values[3] = PreferenceService.decode(PreferenceService.toChars(""));
    values[4] = PreferenceService.decode(PreferenceService.toChars(""));
    values[5] = PreferenceService.decode(PreferenceService.toChars(""));
    values[6] = PreferenceService.decode(PreferenceService.toChars(""));
    values[7] = PreferenceService.decode(PreferenceService.toChars(""));
    values[8] = PreferenceService.decode(PreferenceService.toChars(""));
    values[9] = PreferenceService.decode(PreferenceService.toChars(""));
    values[10] = PreferenceService.decode(PreferenceService.toChars(""));
    values[11] = PreferenceService.decode(PreferenceService.toChars(""));
    values[12] = PreferenceService.decode(PreferenceService.toChars(""));
    values[13] = PreferenceService.decode(PreferenceService.toChars(""));
    values[14] = PreferenceService.decode(PreferenceService.toChars(""));
    values[15] = PreferenceService.decode(PreferenceService.toChars(""));
    strings = values;
  }
  
  public String getServiceName() {
    return serviceName;
  }
  
  /**
   * The context goes into the static field before the listener is added, and instance is published
   * only after the attribute and listener are in place.
   */
  public void init(ServerContext context) throws Exception {
    PreferenceService.context = context;
    context.setAttribute(PreferenceService.serviceName, this);
    context.addListener(PreferenceService.strings[9], PreferenceService.strings[8], new UserFlagListener());
    PreferenceService.instance = this;
  }
  
  public void setPreferenceDatum(UserKey userKey, String groupName, UserPreferenceDatum datum) throws Exception {
    // With ALTERNATE_FLOW false, each early branch returns after its own write, so exactly one
    // write path runs.
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    UserPreferenceItem item;
    AbstractLogger.getInstance().logMessage(2, new StringBuffer().append(PreferenceService.strings[6]).append(datum.getId()).toString());
    PreferenceService.context.getServerConfig().getAccount(userKey);
    // A datum with id 0 is written by name through setUserPreference, which decides between update
    // and insert.
    if (datum.getId() == 0L) {
      this.setUserPreference(userKey, groupName, datum.getName(), datum.getValue());
      if (!bl) return;
    }
    // Type code 15 is passed as given; an id with no matching item also falls back to the by-name
    // write.
    if ((item = (UserPreferenceItem)ConnectionManager.findObjectById(datum.getId(), 15)) == null) {
      this.setUserPreference(userKey, groupName, datum.getName(), datum.getValue());
      if (!bl) return;
    }
    // A found item takes the datum's name and value and the group as its display name;
    // storePreference then matches the cached datum by the item's id.
    item.setName(datum.getName());
    item.setValue(datum.getValue());
    item.setDisplayName(groupName);
    this.storePreference(userKey, groupName, item.getId(), item.getName(), item.getValue());
  }
  
  /**
   * Brings the cached view in line after a row was written: group datum, engine settings item,
   * per-preference cache entry, then listeners; it sends nothing to the database. An id of -1
   * matches the cached datum by name, any other id matches by id.
   */
  private void storePreference(UserKey userKey, String groupName, long id, String name, String value) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    UserPreferenceGroupDatum gd = this.getGroup(userKey, groupName);
    UserPreferenceDatum datum;
    if (id == -1L) {
      datum = (UserPreferenceDatum)gd.getChildByName(name);
      if (bl) {
        datum = (UserPreferenceDatum)gd.getChildByID(id);
      }
    } else {
      datum = (UserPreferenceDatum)gd.getChildByID(id);
    }
    done: {
      // A missing datum is created with the given id and inserted; with ALTERNATE_FLOW false the
      // copy below is skipped because the new datum already holds name and value.
      if (datum == null) {
        datum = new UserPreferenceDatum(name, value);
        datum.setId(id);
        gd.insert(datum);
        if (!bl) break done;
      }
      datum.setName(name);
      datum.setValue(value);
      // The engine settings item with the same id, if present, gets the same name and value so
      // both copies agree.
      UserPreferenceItem uri = (UserPreferenceItem)ConnectionManager.getEngineSettings().findItem(datum.getId());
      if (uri != null) {
        uri.setName(name);
        uri.setValue(value);
      }
    }
    String key = PreferenceService.buildCacheKey(userKey, groupName, name);
    // The new value replaces the per-preference entry, so the next read returns it without
    // loading.
    PreferenceService.context.recordMetric(PreferenceService.cacheName, key, value, 1L, -1L, 300000L);
    // Listeners are told only after the cache already holds the new value.
    this.notifyChanged(userKey, groupName, name, value);
  }
  
  /**
   * Unlike getGroup, a missing group is not created: it throws strings[13], and a missing name
   * throws strings[12] with group and name as arguments.
   */
  public UserPreferenceDatum getPreferenceDatum(UserKey userKey, String groupName, String name) throws Exception {
    HashMap map = this.getGroupMap(userKey);
    UserPreferenceGroupDatum posUi = (UserPreferenceGroupDatum)map.get(groupName);
    if (posUi == null) {
      throw new FreedomObjectNotFoundException(PreferenceService.strings[13]);
    }
    UserPreferenceDatum datum = (UserPreferenceDatum)posUi.getChildByName(name);
    if (datum == null) {
      throw new FreedomObjectNotFoundException(PreferenceService.strings[12], new Object[] { groupName, name });
    }
    return datum;
  }
  
  /**
   * Same lookup by id; both failures carry the id, with strings[15] when the datum is missing.
   */
  public UserPreferenceDatum getPreferenceDatum(UserKey userKey, String groupName, long id) throws Exception {
    HashMap map = this.getGroupMap(userKey);
    UserPreferenceGroupDatum posUi = (UserPreferenceGroupDatum)map.get(groupName);
    if (posUi == null) {
      throw new FreedomObjectNotFoundException(id, PreferenceService.strings[13]);
    }
    UserPreferenceDatum datum = (UserPreferenceDatum)posUi.getChildByID(id);
    if (datum == null) {
      throw new FreedomObjectNotFoundException(id, PreferenceService.strings[15]);
    }
    return datum;
  }

  
  public String getUserPreference(UserKey userKey, String groupName, String name) throws Exception {
    // Groups whose name starts with strings[5] belong to the domain: the user's account gives the
    // domain id, and the domain account's key replaces userKey for the cache key and every lookup
    // below.
    if (groupName.startsWith(PreferenceService.strings[5])) {
      UserAccount account = PreferenceService.context.getServerConfig().getAccount(userKey);
      userKey = PreferenceService.context.getServerConfig().getDomainAccount(account.getDomainId()).getUserKey();
    }
    String key = PreferenceService.buildCacheKey(userKey, groupName, name);
    // A hit may be the emptyValue marker rather than a real value.
    String value = (String)PreferenceService.context.getProperty(PreferenceService.cacheName, key);
    if (value == null) {
      // On a miss getGroup supplies the cached group map, loading every preference of the user
      // first when the map is not cached.
      UserPreferenceGroupDatum gd = this.getGroup(userKey, groupName);
      if (gd != null) {
        UserPreferenceDatum datum = (UserPreferenceDatum)gd.getChildByName(name);
        if (datum != null) {
          value = datum.getValue();
          PreferenceService.context.recordMetric(PreferenceService.cacheName, key, value, 1L, -1L, 300000L);
        }
      }
    }
    if (value == null) {
      // Caching the marker means repeated reads of a missing preference stop at the cache instead
      // of loading again.
      PreferenceService.context.recordMetric(PreferenceService.cacheName, key, PreferenceService.emptyValue, 1L, -1L, 300000L);
      if (!ConfigFlags.ALTERNATE_FLOW) return value;
    }
    // Turns the cached marker back into null so callers never receive it.
    if (value == PreferenceService.emptyValue) {
      value = null;
    }
    return value;
  }
  
  /**
   * Uses the cache-first path with the per-user map shortcut, querying a single row rather than
   * building group objects.
   */
  public String getUserPreferenceLight(UserKey userKey, String groupName, String name) throws Exception {
    return this.loadPreferenceValue(userKey, groupName, name, false);
  }
  
  /**
   * Returns the raw cache entry: null on a miss, and possibly the emptyValue marker, which is not
   * turned into null here.
   */
  public static String getCachedUserPreference(UserKey userKey, String groupName, String name) {
    String key = PreferenceService.buildCacheKey(userKey, groupName, name);
    return (String)PreferenceService.context.getProperty(PreferenceService.cacheName, key);
  }
  
  /**
   * With skipCache false, returns the cached value, or null when the user's whole map is cached,
   * and otherwise queries one row. With skipCache true the query runs, since the cache is read
   * only under ALTERNATE_FLOW, and its result still overwrites the cache entry.
   */
  private String loadPreferenceValue(UserKey userKey, String groupName, String name, boolean skipCache) throws Exception {
    String key;
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    if (groupName.startsWith(PreferenceService.strings[5])) {
      UserAccount account = PreferenceService.context.getServerConfig().getAccount(userKey);
      userKey = PreferenceService.context.getServerConfig().getDomainAccount(account.getDomainId()).getUserKey();
    }
    key = PreferenceService.buildCacheKey(userKey, groupName, name);
    // skipCache true with ALTERNATE_FLOW false starts value at null, which forces the query below.
    String value = skipCache ? (bl ? (String)PreferenceService.context.getProperty(PreferenceService.cacheName, key) : null) : (String)PreferenceService.context.getProperty(PreferenceService.cacheName, key);
    if (value == null) {
      // All preferences of the user are cached, so a miss means the preference does not exist.
      if (!skipCache && PreferenceService.context.getProperty(PreferenceService.cacheName, this.buildUserCacheKey(userKey)) != null) {
        PreferenceService.context.recordMetric(PreferenceService.cacheName, key, PreferenceService.emptyValue, 1L, -1L, 300000L);
        return null;
      }
      PreferenceService.context.setState(2);
      ResultSetSource rss = this.selectValueQuery.prepareQuery();
      int column = 1;
      // Binding order must match the query text: user id, then group, then name.
      rss.bind(column++, userKey.userID);
      rss.bind(column++, groupName);
      rss.bind(column++, name);
      ResultSet rs = rss.queryResults();
      String val;
      // A row gives the value from column 1 and caches it (the marker instead under
      // ALTERNATE_FLOW); no row caches the marker and returns null.
      if (rs.next()) {
        value = val = rs.getString(1);
        if (bl) {
          val = PreferenceService.emptyValue;
        }
      } else {
        val = PreferenceService.emptyValue;
      }
      PreferenceService.context.recordMetric(PreferenceService.cacheName, key, val, 1L, -1L, 300000L);
      // With ALTERNATE_FLOW false this returns directly, since value is already a real value or
      // null.
      if (!bl) return value;
    }      
    if (value == PreferenceService.emptyValue) {
      value = null;
    }
    return value;
  }
  
  /**
   * The returned map is the cached object itself, so getGroup and storePreference change the
   * cached copy in place.
   */
  private HashMap getGroupMap(UserKey userKey) throws Exception {
    HashMap map = (HashMap)PreferenceService.context.getProperty(PreferenceService.cacheName, this.buildUserCacheKey(userKey));
    if (map == null) {
      map = this.preLoadAllPreferences(userKey);
    }
    return map;
  }
  
  public HashMap preLoadAllPreferences(UserKey userKey) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    UserAccount account = PreferenceService.context.getServerConfig().getAccount(userKey);
    QueryExecutor pce = this.groupQuery.prepareCursor();
    pce.bind(1, account.getId());
    HashMap map = new HashMap();
    Iterator iter = pce.openCursor();
    while (iter.hasNext()) {
      UserPreferenceItem pui = (UserPreferenceItem)iter.next();
      // An item's display name is its group, so items are bucketed per display name; items (mail,
      // sig) and (mail, font) end up as two children of one group mail.
      String parent = pui.getDisplayName();
      UserPreferenceGroupDatum gd = (UserPreferenceGroupDatum)map.get(parent);
      if (gd == null) {
        gd = new UserPreferenceGroupDatum(parent);
        map.put(parent, gd);
      }
      UserPreferenceDatum datum = (UserPreferenceDatum)pui.buildDatum(account, PreferenceService.context);
      gd.insert(datum);
      // Each value is also cached under its own key, so later single reads hit without a query.
      PreferenceService.context.recordMetric(PreferenceService.cacheName, PreferenceService.buildCacheKey(userKey, parent, datum.getName()), datum.getValue(), 1L, -1L, 300000L);
      // Under ALTERNATE_FLOW the loop stops after the first item.
      if (bl) break;
    }
    // The map is cached under the per-user key only after every item is in, and while it stays
    // cached loadPreferenceValue treats a missing per-preference entry as absent.
    PreferenceService.context.recordMetric(PreferenceService.cacheName, this.buildUserCacheKey(userKey), map, 1L, -1L, 300000L);
    return map;
  }
  
  /**
   * Resolution order: user preference, then the config property named configName with defaultValue
   * as its fallback, then defaultValue alone when configName is null.
   */
  public String getUserPreferenceOrConfiguration(UserKey userKey, String groupName, String name, String configName, String defaultValue) throws Exception {
    String value = this.getUserPreferenceLight(userKey, groupName, name);
    if (value == null) {
      if (configName != null) {
        value = PreferenceService.context.getConfigStore().getProperty(configName, defaultValue);
        if (!ConfigFlags.ALTERNATE_FLOW) return value;
      }
      value = defaultValue;
    }
    return value;
  }
  
  /**
   * For userID 5, group mail and name sig the key is 38mail!sig, since 5 + 33 = 38.
   */
  private static String buildCacheKey(UserKey userKey, String groupName, String name) {
    return new StringBuffer().append(userKey.userID + 33L).append(groupName).append('!').append(name).toString();
  }
  
  /**
   * Per-user key for the cached group map: strings[14] followed by the raw userID, with no offset.
   */
  private String buildUserCacheKey(UserKey userKey) {
    return new StringBuffer().append(PreferenceService.strings[14]).append(userKey.userID).toString();
  }
  
  /**
   * A null or blank value deletes the preference, an empty group or name throws strings[7], and an
   * unchanged value skips the database write and storePreference but still runs the task below.
   */
  public void setUserPreference(UserKey userKey, String groupName, String name, String value) throws Exception {
    if (value != null && value.trim().length() != 0) {
      UserAccount account = PreferenceService.context.getServerConfig().getAccount(userKey);
      if (groupName.length() != 0 && name.length() != 0) {
        // The current value, read cache-first, decides between update and insert.
        String curVal = this.getUserPreferenceLight(userKey, groupName, name);
        done: {
          if (curVal != null) {
            if (curVal.equals(value)) break done;
            // Existing row: the update binds value, name, group, account id, then storePreference
            // with id -1 finds the cached datum by name.
            RowCounter qce = this.updateQuery.prepareUpdate();
            int column = 1;
            qce.bind(column++, value);
            qce.bind(column++, name);
            qce.bind(column++, groupName);
            qce.bind(column++, account.getId());
            qce.rowCount();
            this.storePreference(userKey, groupName, -1L, name, value);
            if (!ConfigFlags.ALTERNATE_FLOW) break done;
          } 
          // New row: the item is built from account and datum with the group as display name, and
          // saved before storePreference so it can pass the item's id.
          UserPreferenceDatum datum = new UserPreferenceDatum(name, value);
          UserPreferenceItem newItem = new UserPreferenceItem(account, datum);
          newItem.setDisplayName(groupName);
          newItem.save();
          this.storePreference(userKey, groupName, newItem.getId(), name, value);
        }
        final UserKey finalKey = userKey;
        final String finalGroup = groupName;
        final String finalName = name;
        // The task passes the per-preference key and the per-user key to setProperty under
        // cacheRegion; runTaskNow gets 0 and false as given.
        PreferenceService.context.runTaskNow(0, new ThrowingRunnable() {
          // Filled once when the task class is initialized.
          private static String cacheRegion = decode(toChars(""));
          
          public void run() throws Exception {
            String key = PreferenceService.buildCacheKey(finalKey, finalGroup, finalName);
            PreferenceService.context.setProperty(cacheRegion, key);
            PreferenceService.context.setProperty(cacheRegion, PreferenceService.this.buildUserCacheKey(finalKey));
          }

          // A one-character input has that character XORed with 0x6e; longer inputs come back as
          // their plain char array.
          private static char[] toChars(String s) {
            char[] cs = s.toCharArray();
            if (cs.length < 2) {
              cs[0] = (char)(cs[0] ^ 0x6e);
            }
            return cs;
          }

          // Each character is XORed with a mask picked by its position mod 5; position 7 gives 7
          // mod 5 = 2 and mask 54, and the result is interned.
          private static String decode(char[] cs) {
            for (int i = 0; i < cs.length; ++i) {
              int mask;
              switch (i % 5) {
                case 0:
                  mask = 56;
                  break;
                case 1:
                  mask = 87;
                  break;
                case 2:
                  mask = 54;
                  break;
                case 3:
                  mask = 52;
                  break;
                default:
                  mask = 110;
                  break;
              }
              cs[i] = (char)(cs[i] ^ mask);
            }
            return new String(cs).intern();
          }
        }, false);
        return;
      } 
      // Reached only with a non-blank value but an empty group or name.
      throw new FreedomException(PreferenceService.strings[7]);
    } 
    // Null or whitespace-only values are treated as a request to delete.
    this.deleteUserPreference(userKey, groupName, name);
  }
  
  /**
   * After the row delete, the per-preference key is passed to setProperty under cacheName, the
   * datum is removed from the cached group (created empty if absent), and listeners are notified
   * even when no datum was found.
   */
  public void deleteUserPreference(UserKey userKey, String groupName, String name) throws Exception {
    UserAccount account = PreferenceService.context.getServerConfig().getAccount(userKey);
    RowCounter qce = this.deleteQuery.prepareUpdate();
    qce.bind(1, name);
    qce.bind(2, groupName);
    qce.bind(3, account.getId());
    qce.rowCount();
    String key = PreferenceService.buildCacheKey(userKey, groupName, name);
    PreferenceService.context.setProperty(PreferenceService.cacheName, key);
    UserPreferenceGroupDatum gd = this.getGroup(userKey, groupName);
    UserPreferenceDatum datum = (UserPreferenceDatum)gd.getChildByName(name);
    if (datum != null) {
      gd.remove(datum);
    }
    this.notifyRemoved(userKey, groupName, name);
  }
  
  /**
   * Each child is deleted one at a time through deleteUserPreference, and then deleteGroupQuery
   * runs with the group name and the user id.
   */
  public void deleteUserPreferenceGroup(UserKey userKey, String groupName) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    UserPreferenceGroupDatum gd = this.getGroup(userKey, groupName);
    Enumeration e = gd.children();
    while (e.hasMoreElements()) {
      UserPreferenceDatum datum = (UserPreferenceDatum)e.nextElement();
      this.deleteUserPreference(userKey, groupName, datum.getName());
      if (bl) break;
    }
    RowCounter qce = this.deleteGroupQuery.prepareUpdate();
    qce.bind(1, groupName);
    qce.bind(2, userKey.userID);
    qce.rowCount();
  }
  
  /**
   * Never returns null: a missing group is created empty and put into the cached map, so it stays
   * visible while that map is cached.
   */
  public UserPreferenceGroupDatum getGroup(UserKey userKey, String groupName) throws Exception {
    HashMap map = this.getGroupMap(userKey);
    UserPreferenceGroupDatum gd = (UserPreferenceGroupDatum)map.get(groupName);
    if (gd == null) {
      gd = new UserPreferenceGroupDatum(groupName);
      map.put(groupName, gd);
    }
    return gd;
  }
  
  /**
   * Element count of the encoded set stored under this preference.
   */
  public int getPreferenceSetSize(UserKey userKey, String groupName, String name) throws Exception {
    return TagCodec.readCount(this.getUserPreference(userKey, groupName, name));
  }
  
  /**
   * Folds each string of baList into currVal in list order with the same silent flag, and an empty
   * result is replaced by TagCodec.emptyTagged().
   */
  public static String addUserPreferenceValues(String currVal, List baList, boolean silent) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    Iterator iter = baList.iterator();
    while (iter.hasNext()) {
      currVal = PreferenceService.addUserPreferenceValue(currVal, (String)iter.next(), silent);
      if (bl) break;
    }
    if (currVal.length() == 0) {
      currVal = TagCodec.emptyTagged();
    }
    return currVal;
  }
  
  /**
   * With silent false, a null from TagCodec.addValue becomes FreedomException strings[10] naming
   * the value; with silent true the null is returned.
   */
  public static String addUserPreferenceValue(String currVal, String value, boolean silent) throws Exception {
    String val = TagCodec.addValue(currVal, value, silent);
    if (!silent && val == null) {
      throw new FreedomException(PreferenceService.strings[10], new Object[] { value });
    }
    return val;
  }
  
  public Iterator getUserPreferenceSetIterator(UserKey userKey, String groupName, String name) throws Exception {
    return TagCodec.iterate(this.getUserPreference(userKey, groupName, name));
  }
  
  /**
   * Read-modify-write: in a cluster the current value comes from the database (skipCache is
   * isClustered()), a rejected element throws before anything is written, and context.startup()
   * runs after the write.
   */
  public void updatePreferenceAddElement(UserKey userKey, String groupName, String name, String value) throws Exception {
    String curVal = this.loadPreferenceValue(userKey, groupName, name, PreferenceService.context.isClustered());
    curVal = PreferenceService.addUserPreferenceValue(curVal, value, false);
    this.setUserPreference(userKey, groupName, name, curVal);
    PreferenceService.context.startup();
  }
  
  /**
   * Refuses when any value exists, throwing strings[11] with the name; otherwise stores
   * TagCodec.emptyTagged().
   */
  public void updatePreferenceCreateSet(UserKey userKey, String groupName, String name) throws Exception {
    String value = this.loadPreferenceValue(userKey, groupName, name, PreferenceService.context.isClustered());
    if (value != null) {
      throw new FreedomException(PreferenceService.strings[11], name);
    }
    this.setUserPreference(userKey, groupName, name, TagCodec.emptyTagged());
  }
  
  /**
   * A ConfigException from removeValue is swallowed, so the value read is written back unchanged.
   */
  public void updatePreferenceDeleteElement(UserKey userKey, String groupName, String name, String element) throws Exception {
    String value = this.loadPreferenceValue(userKey, groupName, name, PreferenceService.context.isClustered());
    try {
      value = TagCodec.removeValue(value, element);
    } catch (ConfigException e) {}
    this.setUserPreference(userKey, groupName, name, value);
  }
  
  /**
   * Same as the single-element removal, with every element copied into one list and removed in one
   * call.
   */
  public void updatePreferenceDeleteElements(UserKey userKey, String groupName, String name, String[] elements) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    String value = this.loadPreferenceValue(userKey, groupName, name, PreferenceService.context.isClustered());
    ArrayList<String> list = new ArrayList();
    for (int i = 0; i < elements.length; ++i) {
      list.add(elements[i]);
      if (bl) break;
    }
    try {
      value = TagCodec.removeAll(value, list);
    } catch (ConfigException e) {}
    this.setUserPreference(userKey, groupName, name, value);
  }
  
  /**
   * A missing preference answers false without calling TagCodec.
   */
  public boolean getUserPreferenceSetContainsElement(UserKey userKey, String groupName, String name, String element) throws Exception {
    String values = this.getUserPreference(userKey, groupName, name);
    return values != null ? TagCodec.containsValue(values, element) : false;
  }
  
  /**
   * The array is sized by readCount; if the iterator ends early the trailing slots stay null, and
   * any elements past the count are ignored.
   */
  public String[] getUserPreferenceSet(UserKey userKey, String groupName, String name) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    String values = this.getUserPreference(userKey, groupName, name);
    if (values == null) {
      return ArrayUtils.EMPTY_STRINGS;
    }
    int size = TagCodec.readCount(values);
    if (size == 0) {
      return ArrayUtils.EMPTY_STRINGS;
    }
    String[] arrval = new String[size];
    int pos = 0;
    Iterator scanner = TagCodec.iterate(values);
    while (pos < size && scanner.hasNext()) {
      arrval[pos++] = (String)scanner.next();
      if (bl) break;
    }
    return arrval;
  }
  
  /**
   * The value is passed on even when null.
   */
  public boolean isElementInPreferenceSetIgnoreCase(UserKey userKey, String groupName, String name, String element) throws Exception {
    String pref = this.getUserPreference(userKey, groupName, name);
    return TagCodec.containsIgnoreCase(pref, element);
  }
  
  public boolean isElementInPreferenceSet(UserKey userKey, String groupName, String name, String element) throws Exception {
    String pref = this.getUserPreference(userKey, groupName, name);
    return TagCodec.containsValue(pref, element);
  }
  
  /**
   * The list is encoded in one step from null with silent set, and the result goes through
   * setUserPreference, so a blank encoding deletes the preference.
   */
  public void setPreferenceSet(UserKey userKey, String groupName, String name, List vals) throws Exception {
    this.setUserPreference(userKey, groupName, name, TagCodec.addAll(null, vals, true));
  }
  
  public void destroy() throws Exception {
  }
  
  /**
   * No duplicate check: a listener added twice is called twice per event.
   */
  public void registerPreferenceChangeListener(UserEventListener listener) {
    this.changeListeners.add(listener);
  }
  
  /**
   * Listeners run in registration order; a runtime exception from one stops the rest and reaches
   * the caller after the delete has been done.
   */
  private void notifyRemoved(UserKey userKey, String groupName, String name) {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    Iterator iterator = this.changeListeners.iterator();
    while (iterator.hasNext()) {
      UserEventListener l = (UserEventListener)iterator.next();
      l.notifyUser(userKey, groupName, name);
      if (bl) break;
    }
  }
  
  /**
   * Same order and exception rule as notifyRemoved, with the new value passed along.
   */
  private void notifyChanged(UserKey userKey, String groupName, String name, String value) {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    Iterator iterator = this.changeListeners.iterator();
    while (iterator.hasNext()) {
      UserEventListener l = (UserEventListener)iterator.next();
      l.notifyUserWithDetail(userKey, groupName, name, value);
      if (bl) break;
    }
  }
  
  /**
   * The cached datum is renamed in place and written through setPreferenceDatum, so its id decides
   * whether a stored item is updated or the value is written by the new name; a missing preference
   * with ignoreMissing set returns null.
   */
  public UserPreferenceDatum renamePreference(UserKey userKey, String groupName, String name, String replacement, boolean ignoreMissing) throws Exception {
    UserPreferenceDatum prefItem = null;
    try {
      prefItem = this.getPreferenceDatum(userKey, groupName, name);
    } catch (FreedomObjectNotFoundException fone) {
      if (!ignoreMissing) {
        throw fone;
      }
    } 
    if (prefItem != null) {
      prefItem.setName(replacement);
      this.setPreferenceDatum(userKey, groupName, prefItem);
    } 
    return prefItem;
  }
  
  /**
   * Access is checked for the calling user, then the preference is set for the user of every
   * session listed for the domain.
   */
  public void setPreferenceForDomain(UserKey userKey, long domainId, String groupName, String name, String preference) throws Exception {
    boolean bl = ConfigFlags.ALTERNATE_FLOW;
    PreferenceService.context.getServerConfig().checkAccess(userKey);
    List sessions = SessionLister.listSessionsFor(domainId);
    Iterator iterator = sessions.iterator();
    while (iterator.hasNext()) {
      UserSession session = (UserSession)iterator.next();
      // A user with several sessions is written once per session; later passes find the value
      // unchanged and skip the database write.
      this.setUserPreference(session.getUserKey(), groupName, name, preference);
      // shutdown and then setState(2) run after each write, in that order.
      PreferenceService.context.shutdown();
      PreferenceService.context.setState(2);
      if (bl) break;
    }
  }
  
  /**
   * A one-character input has that character XORed with 0x52; longer inputs come back as their
   * plain char array.
   */
  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] = (char)(cs[0] ^ 0x52);
    }
    return cs;
  }
  
  /**
   * Each character is XORed with a mask picked by its position mod 5, from 102, 26, 122, 114, 82
   * in that order, and the result is interned.
   */
  private static String decode(char[] cs) {
    for (int i = 0; i < cs.length; ++i) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 102;
          break;
        case 1:
          mask = 26;
          break;
        case 2:
          mask = 122;
          break;
        case 3:
          mask = 114;
          break;
        default:
          mask = 82;
          break;
      }
      cs[i] = (char)(cs[i] ^ mask);
    }
    return new String(cs).intern();
  }
  
  /**
   * Registered by init as the expiry listener; strings[4] and strings[3] below name the group and
   * preference it sets.
   */
  private class UserFlagListener
  implements ExpiryListener {
    private static String[] strings = new String[] { UserFlagListener.decode(UserFlagListener.toChars("")), UserFlagListener.decode(UserFlagListener.toChars("")), UserFlagListener.decode(UserFlagListener.toChars("")), UserFlagListener.decode(UserFlagListener.toChars("")), UserFlagListener.decode(UserFlagListener.toChars("")) };
    
    public void expire(long id) throws Exception {
      // The account is found by the numeric id passed to expire.
      UserAccount account = PreferenceService.context.getServerConfig().getAccountById(id);
      UserKey userKey = account.getUserKey();
      // Runs once per account; flag 16 marks the preference as already migrated.
      if (!account.hasFlag(16L)) {
        // skipCache true reads the stored value straight from the database.
        String currentValue = PreferenceService.this.loadPreferenceValue(userKey, strings[4], strings[3], true);
        // A missing value, or one equal to strings[1] ignoring case, becomes strings[0]; any other
        // value becomes strings[2].
        if (currentValue == null || currentValue.equalsIgnoreCase(strings[1])) {
          currentValue = strings[0];
          if (ConfigFlags.ALTERNATE_FLOW) {
            currentValue = strings[2];
          }
        } else {
          currentValue = strings[2];
        }
        // The value is written before the flag is added, so if the write throws the flag stays
        // unset and the next expire call repeats the step.
        PreferenceService.this.setUserPreference(userKey, strings[4], strings[3], currentValue);
        account.addFlag(16L);
      }
    }
    
    /**
     * A one-character input has that character XORed with 0x14; longer inputs come back as their
     * plain char array.
     */
    private static char[] toChars(String s) {
      char[] cs = s.toCharArray();
      if (cs.length < 2) {
        cs[0] = (char)(cs[0] ^ 0x14);
      }
      return cs;
    }
    
    /**
     * Each character is XORed with a mask picked by its position mod 5, from 31, 37, 69, 123, 20
     * in that order, and the result is interned.
     */
    private static String decode(char[] cs) {
      for (int i = 0; i < cs.length; ++i) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 31;
            break;
          case 1:
            mask = 37;
            break;
          case 2:
            mask = 69;
            break;
          case 3:
            mask = 123;
            break;
          default:
            mask = 20;
            break;
        }
        cs[i] = (char)(cs[i] ^ mask);
      }
      return new String(cs).intern();
    }
  }
  
}
