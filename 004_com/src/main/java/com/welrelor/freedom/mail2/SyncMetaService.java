/*
 * Provides the sync back end. It records deleted-item log rows and collects added, changed or
 * deleted items across folders through host.invoke. It keeps a two-way remote/local id map per
 * user and type, cached through the host, and stores and reads per-device sync anchors. init must
 * run first: it sets host, userStore and the static instance, reads the extra settings that drive
 * licensed, userLimit, expiryTime and verified, schedules CleanupTask and registers a preference
 * listener. getLastSynchAnchor reads those fields to decide whether a call may proceed and whether
 * a new device is being provisioned.
 */
package com.welrelor.freedom.mail2;

import com.calmezo.SyncAnchor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.files.PathResolver;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.Base64InputStream;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.UserEventListener;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.crypto.Mac;

public class SyncMetaService implements ServiceLifecycle {

  /**
   * Set only by init. Every public method dereferences it, and CleanupTask reads it through
   * package access, so no call is valid before init.
   */
  ServerContext host;
  /**
   * Comes from host.getServerConfig() in init and turns each UserKey into a UserAccount.
   */
  private com.welrelor.freedom.user.AccountService userStore;

  public static final String mapTableName = fromXorChars(toXorChars("")); //$NON-NLS-1$
  public static final String anchorTableName = fromXorChars(toXorChars("")); //$NON-NLS-1$

  public static final String lookupKey = fromXorChars(toXorChars("")); //$NON-NLS-1$

  /**
   * These four values serve both as the mode passed to getChanged/getAdded and as the
   * category/type stored in deleted-log rows; clearDeleted expands SYNC_ALL into SYNC_ADDED plus
   * SYNC_CHANGED.
   */
  public static final int SYNC_ADDED = 1;
  public static final int SYNC_CHANGED = 2;
  public static final int SYNC_DELETED = 3;
  public static final int SYNC_ALL = 4;

  /**
   * A value of 0 means getLastSynchAnchor skips the anchor-count check entirely.
   */
  private int userLimit;
  private boolean licensed;
  /**
   * Parallel lists kept in step by insertSorted: sortedValues.get(i) is the setting value for the
   * key at sortedKeys.get(i).
   */
  private List sortedValues = new ArrayList();
  private List sortedKeys = new ArrayList();
  /**
   * Starts null, and joinValues appends to it without resetting it first.
   */
  private String digest;
  private boolean verified;
  /**
   * Stays 0 unless init reads a later date, and 0 disables the expiry check in getLastSynchAnchor.
   */
  private long expiryTime;

  public static SyncMetaService instance;

  /** Control-flow flags that 003's element.ContactCalendarQuery tests; they stay false. */
  public static boolean ready;
  public static boolean enabled;

  /**
   * Statement templates are built once per instance, and each call runs prepare() again to get
   * fresh parameter slots.
   */
  SimpleUpdate deletedLogQuery = new SimpleUpdate(strings[4]);
  SimpleUpdate mapUpdateQuery = new SimpleUpdate(strings[3]);
  SimpleUpdate mapInsertQuery = new SimpleUpdate(strings[1]);
  SimpleQuery mapSelectQuery = new SimpleQuery(strings[5]);


  private static final String serviceName = fromXorChars(toXorChars("")); //$NON-NLS-1$
  private static final String mapKeyPrefix = fromXorChars(toXorChars("")); //$NON-NLS-1$
  SimpleUpdate dropAllMapQuery = new SimpleUpdate(strings[2]);
  SimpleUpdate dropMapQuery = new SimpleUpdate(strings[6]);


  /**
   * Used as the plain numbers 1 and 2: an offset from the end of a path, a JDBC column/parameter
   * index, and the state passed to host.setState.
   */
  private static final int MODE_ONE = 1;
  private static final int MODE_TWO = 2;

  /**
   * Entries are read by fixed position throughout the class, so inserting or reordering one breaks
   * every later caller; each entry goes through fromXorChars during class initialization.
   */
  private static String[] strings = new String[] {
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
  };

  /**
   * Linear scan for the first existing key that sorts after the new one by String.compareTo, so
   * the lists stay ascending and an equal key goes after its duplicates. For example, keys [a, c]
   * with b inserted gives index 1. Each insert costs O(n).
   */
  private void insertSorted(String key, String chunk) {
    int index;
    for (index = 0; index < sortedValues.size(); index++) {
      if (key.compareTo((String) sortedKeys.get(index)) < 0) {
        break;
      }
    }
    sortedKeys.add(index, key);
    sortedValues.add(index, chunk);
  }

  /**
   * Concatenates the values in key order onto digest, with no separator. Calling it twice appends
   * the whole sequence a second time; init calls it once.
   */
  void joinValues() {
    for (int i = 0; i < sortedValues.size(); i++) {
      String value = (String) sortedValues.get(i);

      if (digest == null) {
        digest = value;
      } else {
        digest = digest + value;
      }
    }
  }

  /**
   * Returns false on a length mismatch, otherwise compares byte by byte and stops at the first
   * difference.
   */
  boolean macEquals(UserKey ukey, byte[] check, byte[] computed) {
    if (check.length != computed.length) {
      return false;
    }

    for (int i = 0; i < check.length; i++) {
      if (check[i] != computed[i]) {
        return false;
      }
    }

    return true;
  }



  /**
   * If p is null, Java concatenation turns it into the text null. The bytes use the platform
   * default charset.
   */
  private String signKey(String p) throws IOException {
    String u = p + ""; //$NON-NLS-1$
    u = u + AccountService.defaultDomain;
    byte[] pa = u.getBytes();

    // Shares the static ContactService.mac with init, so the input is only correct if no other
    // update is pending on that Mac.
    Mac mac = ContactService.mac;
    mac.update(pa, 0, pa.length);

    byte[] out = new byte[mac.getMacSize()];
    mac.doFinal(out, 0);

    ByteArrayOutputStream boa = new ByteArrayOutputStream();
    EncodingOutputStream goa = new EncodingOutputStream(boa);
    goa.write(out);
    goa.close();
    String x = new String(boa.toByteArray());
    // Drops the last two encoded characters, then keeps the first six in upper case. Their
    // character codes are summed (ABCDEF gives 65+66+67+68+69+70 = 405), and Checksum.checksumOf
    // of that sum is appended.
    x = x.substring(0, x.length() - 2);

    x = x.substring(0, 6).toUpperCase();

    int val = 0;
    for (int i = 0; i < x.length(); i++) {
      val += (int) x.charAt(i);
    }

    x += Checksum.checksumOf(val);

    return x;
  }

  /**
   * Runs a count query with a true flag in parameter 1 and reads column 1 of the first row, so the
   * query must always return exactly one row.
   */
  private int countSynchAnchors() throws Exception {
    SimpleQuery sq = new SimpleQuery(strings[14]);
    ResultSetSource cm = sq.prepare();

    cm.setBoolean(1, true);

    ResultSet r = cm.queryResults();

    r.next();
    int num = r.getInt(1);

    return num;
  }

  /**
   * gets count of all the cal sync mLusers
   * @param domainId
   * @return num Integer
   * @throws Exception
   */
  public int getNumberofSyncMLUSers(long domainId) throws Exception{
    // Same pattern as countSynchAnchors, with the domain id bound as parameter 2.
    SimpleQuery sq = new SimpleQuery(strings[27]);
    ResultSetSource cm = sq.prepare();

    cm.setBoolean(1, true);
    cm.setLong(2, domainId);
    ResultSet r = cm.queryResults();

    r.next();
    int num = r.getInt(1);

    return num;
  }

  public String getServiceName() {
    return serviceName;
  }

  /**
   * Order matters: host and instance are set first because the preference listener and the
   * scheduled CleanupTask both rely on them, and the settings block fills the fields that
   * getLastSynchAnchor reads later.
   */
  public void init(ServerContext host) throws Exception {
    this.host = host;

    instance = this;
    userStore = host.getServerConfig();

    host.setAttribute(serviceName, this);

    TypedProperties ep = ConnectionManager.getExtraSettings();

    // A mode of 0 skips the whole settings block, leaving licensed and verified false. Any other
    // value except 4 first goes to VcardParser.throwError(16).
    int mode = ep.getIntDefault(CharUnpacker.unpack(-6917055942860545910L), 0);
    if (mode != 0) {
      if (mode != 4) {
        VcardParser.throwError(16);
      }
      licensed = true;

      userLimit = ep.getIntDefault(CharUnpacker.unpack(-9223371399972103156L), 0);
      long exp = ep.getDate(strings[39], strings[40]).getTime();
      // Only dates later than this value are kept. Otherwise expiryTime stays 0 and no expiry
      // check happens.
      if (exp > 157766400000l) {
        expiryTime = exp;
      }

      // The one setting left out of the join below; its own value is the encoded MAC to compare
      // against.
      String expectedDigest = CharUnpacker.unpack(3458764513820565642L);

      // all other settings, joined in key order, are checked against the MAC stored under this key
      Enumeration e = ep.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();

        if (!key.equals(expectedDigest)) {
          insertSorted(key, ep.getStringChecked(key, false));
        }
      }

      joinValues();
      String encodedMac = ep.getProperty(expectedDigest);

      // Two '=' padding characters are added before Base64 decoding. Only 16 bytes are read, so
      // macEquals fails whenever the Mac's size is not 16.
      String enc = encodedMac + '=';
      enc += '=';

      StringBufferInputStream bia = new StringBufferInputStream(enc);
      Base64InputStream b64 = new Base64InputStream(bia);

      byte[] provided = new byte[16];
      b64.read(provided);
      b64.close();

      byte[] pa = digest.getBytes();
      Mac mac = ContactService.mac;
      // The Mac is reset first so partial input left on the shared instance does not mix into this
      // digest.
      mac.reset();
      mac.update(pa, 0, pa.length);

      byte[] calculated = new byte[mac.getMacSize()];
      mac.doFinal(calculated, 0);

      // Passes 128 to PathResolver.updateFlag when the MACs match and 1024 when they do not.
      PathResolver.updateFlag(macEquals(null, provided, calculated) ? 128 : 1024);

      String entitlement = SettingsStore.instance.getStoredProperty(CharUnpacker.decode(5764607547070932691L));

      String origUser = ep.getProperty(strings[41]);
      // On a match, the signed value is published in ActionServlet.upgradeWizardUrl and verified
      // is set. getLastSynchAnchor later treats a null URL as invalid and a licensed but
      // unverified state as an error.
      String x = signKey(origUser);
      if (x.equals(entitlement)) {
        ActionServlet.upgradeWizardUrl = x;
        verified = true;
      } else {
        ActionServlet.upgradeWizardUrl = null;
      }

      BaseServlet.upgradeWizardUser = origUser;
    }

    // First run one hour (3,600,000 ms) after init, then every 86,400,000 ms; that product still
    // fits in an int.
    host.getTimer().schedule(
        new CleanupTask(this),
        3600000,
        (1000 * 24 * 60 * 60));

    // On any preference change whose domain equals one of two fixed names, deletes one preference
    // group for that user and releases the runtime context. A null domain throws inside the try,
    // and every throwable is reported rather than passed on.
    PreferenceService.instance.registerPreferenceChangeListener(new UserEventListener() {

      // This listener has its own string table and XOR helpers with different keys, which hide the
      // outer ones inside the anonymous class.
      private static String[] strings = new String[] {
          fromXorChars(toXorChars("")),
          fromXorChars(toXorChars("")),
          fromXorChars(toXorChars("")),
      };

      public void notifyUser(UserKey user, String domain, String group) {
        handlePreferenceChange(user, domain);
      }

      public void notifyUserWithDetail(UserKey user, String domain, String group, String detail) {
        handlePreferenceChange(user, domain);
      }


      private void handlePreferenceChange(UserKey user, String domain) {
        try {
          if (domain.equals(strings[2]) || domain.equals(strings[1])){
            PreferenceService.instance.deleteUserPreferenceGroup(user, strings[0]);
            ((com.welrelor.freedom.files.ServerContext) RuntimeContext.getContext()).release();
          }
        } catch(Throwable tw){
          RuntimeContext.getContext().reportError(tw);
        }
      }

      private static char[] toXorChars(String src) {
        char[] arr = src.toCharArray();
        if (arr.length < 2) {
          arr[0] ^= 0x20;
        }
        return arr;
      }

      private static String fromXorChars(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
          char c = arr[i];
          int j = i % 5;
          switch (j) {
            case 0:
              c ^= 66;
              break;
            case 1:
              c ^= 104;
              break;
            case 2:
              c ^= 126;
              break;
            case 3:
              c ^= 37;
              break;
            default:
              c ^= 32;
          }
          arr[i] = c;
        }
        return new String(arr).intern();
      }

    });
  }

  public void destroy() {
  }

  /**
   * Binds login name, category, id, the fourth argument and the current time to parameters 1 to 5
   * in that order, so the statement's placeholders must follow the same order.
   */
  public void addDeletedLog(UserKey user, int category, long id, long irrelevant) throws Exception {
    int i = 1;
    UserAccount uobj = userStore.findByKey(user);

    RowCounter rc = deletedLogQuery.prepare();

    rc.setString(i++, uobj.getLoginName());
    rc.setInt(i++, category);
    rc.setLong(i++, id);
    rc.setLong(i++, irrelevant);
    rc.setLongAt(i++, System.currentTimeMillis());

    rc.rowCount();
  }

  /**
   * Each first-column long becomes its decimal String, and the result set is closed only after it
   * is fully drained.
   */
  private List readLongIds(ResultSet dq) throws Exception {
    List out = new ArrayList();
    while (dq.next()) {
      out.add(Long.toString(dq.getLong(1)));
    }
    dq.close();

    return out;
  }

  /**
   * Gives the category's label for the debug log; any value outside 1 to 4 throws.
   */
  private String deletedLogTypeName(int type) throws Exception {
    switch (type) {
      case SYNC_ADDED:
        return strings[18];
      case SYNC_CHANGED:
        return strings[15];
      case SYNC_DELETED:
        return strings[17];
      case SYNC_ALL:
        return strings[19];
      default:
        throw new Exception(strings[16] + type);
    }
  }

  /**
   * The label lookup runs only when level 154 is loggable, so an unknown category throws only in
   * that case.
   */
  public List getDeletedIds(UserKey user, int category, long[] ids, long from, long to) throws Exception {
    if (host.getRegistry().isLoggable(154)) {
      host
          .getRegistry()
          .logMessage(
              154,
              strings[33]
                  + deletedLogTypeName(category)
                  + strings[31]
                  + new Date(from) + strings[28] + new Date(to));
    }

    UserAccount uobj = userStore.findByKey(user);

    // Builds one placeholder per id, with separators between them, then a closing parenthesis.
    // Three ids give prefix + p + sep + p + sep + p + ). Parameters 1 and 2 are the time range and
    // the ids start at 3.
    StringBuffer sb = new StringBuffer(strings[30]);
    for (int j = 0; j < ids.length; j++) {
      if (j > 0) {
        sb.append(strings[32]);
      }
      sb.append(strings[29]);
    }
    sb.append(')');
    String sql = sb.toString();

    SimpleQuery sq = new SimpleQuery(sql);
    ResultSetSource cm = sq.prepare();

    int k = 1;
    cm.setLongAt(k++, from);
    cm.setLongAt(k++, to);
    for (int j = 0; j < ids.length; j++) {
      cm.setLong(k++, ids[j]);
    }

    ResultSet r = cm.queryResults();

    return readLongIds(r);
  }

  /**
   * Boolean.valueOf is true only for the text true, in any letter case, so other values leave a
   * folder out. A non-numeric preference name throws NumberFormatException to the caller.
   */
  private long[] readSelectedFolderIds(UserAccount uobj) throws Exception {
    UserPreferenceGroupDatum gd = PreferenceService.instance.getGroup(uobj.getUserKey(),
        strings[0]);

    List tmpList = new ArrayList();
    for (Enumeration en = gd.children(); en.hasMoreElements();) {
      UserPreferenceDatum upd = (UserPreferenceDatum) en.nextElement();
      Boolean include = Boolean.valueOf(upd.getValue());
      if (include.booleanValue()) {
        tmpList.add(Long.valueOf(upd.getName()));
      }
    }

    long[] ret = new long[tmpList.size()];
    for (int j = 0; j < tmpList.size(); j++) {
      ret[j] = ((Long) tmpList.get(j)).longValue();
    }

    return ret;
  }

  /**
   * Keeps every full path whose last element equals a selected id. A path is added once per
   * matching preference, and the cost is preferences × paths.
   */
  private List readFolderPaths(UserAccount uobj) throws Exception {
    long[][] arr = ContactService.instance.getAllFolderIdPaths(uobj.getUserKey(), true);

    UserPreferenceGroupDatum gd = PreferenceService.instance.getGroup(uobj.getUserKey(),
        strings[38]);

    List ret = new ArrayList();
    for (Enumeration en = gd.children(); en.hasMoreElements();) {
      UserPreferenceDatum upd = (UserPreferenceDatum) en.nextElement();
      Boolean include = Boolean.valueOf(upd.getValue());

      if (include.booleanValue()) {
        long id = Long.valueOf(upd.getName()).longValue();

        for (int j = 0; j < arr.length; j++) {
          if (id == arr[j][arr[j].length - MODE_ONE]) {
            ret.add(arr[j]);
          }
        }
      }
    }

    return ret;
  }

  /**
   * The timestamps fill whichever pair matches docType, with the other pair zeroed. For
   * SYNC_CHANGED with addedSince 100 and updatedSince 200 the four values are 0, 0, 200, 100; any
   * other docType sends all zeros.
   */
  private List queryDatums(
      UserAccount uobj,
      long[] documentIds,
      long addedSince,
      long updatedSince,
      int docType,
      boolean doCreate,
      boolean doChange) throws Exception {
    UserKey user = uobj.getUserKey();

    Long zero = new Long(0);

    DatumExt[] objects = (DatumExt[]) host.invoke(
        strings[26],
        strings[25],
        new Object[] {
            user, documentIds, Boolean.valueOf(doCreate), Boolean.valueOf(doChange),
            docType == SYNC_ADDED ? new Long(updatedSince) : zero,
            docType == SYNC_ADDED ? new Long(addedSince) : zero,
            docType == SYNC_CHANGED ? new Long(updatedSince) : zero,
            docType == SYNC_CHANGED ? new Long(addedSince) : zero, });

    List ret = new ArrayList();
    for (int i = 0; i < objects.length; i++) {
      ret.add(objects[i].getDatum());
    }

    return ret;
  }

  /**
   * Makes one host.invoke per folder path and joins the results in path order.
   */
  private List queryDatumsByPath(UserAccount uobj, long[][] folderPaths, long addedSince,
      long updatedSince, int docType) throws Exception {
    UserKey user = uobj.getUserKey();

    Long zero = new Long(0);

    List ret = new ArrayList();

    for (int i = 0; i < folderPaths.length; i++) {
      long[] fp = folderPaths[i];

      DatumExt[] objects = (DatumExt[]) host.invoke(
          strings[7],
          strings[8],
          user,
          fp,
          docType == SYNC_ADDED ? new Long(updatedSince) : zero,
          docType == SYNC_ADDED ? new Long(addedSince) : zero,
          docType == SYNC_CHANGED ? new Long(updatedSince) : zero,
          docType == SYNC_CHANGED ? new Long(addedSince) : zero);

      for (int j = 0; j < objects.length; j++) {
        ret.add(objects[j].getDatum());
      }
    }

    return ret;
  }

  /**
   * The document id of each folder is the last element of its path, so path {5, 9, 12} gives 12.
   * The create/change flags are true/false for SYNC_ADDED, false/true for SYNC_CHANGED and
   * true/true for SYNC_ALL. SYNC_DELETED queries per path instead, and any other mode throws.
   */
  private List queryChanges(UserAccount uobj, int mode, long[][] folderPaths, long addedSince,
      long changedSince, int docType) throws Exception {
    long[] documentIds = null;

    if (mode == SYNC_ADDED || mode == SYNC_CHANGED || mode == SYNC_ALL) {
      documentIds = new long[folderPaths.length];
      for (int i = 0; i < folderPaths.length; i++) {
        documentIds[i] = folderPaths[i][folderPaths[i].length - MODE_ONE];
      }
    }

    switch (mode) {
      case SYNC_ADDED:
        return queryDatums(uobj, documentIds, addedSince, changedSince, docType, true, false);
      case SYNC_CHANGED:
        return queryDatums(uobj, documentIds, addedSince, changedSince, docType, false, true);
      case SYNC_DELETED:
        return queryDatumsByPath(uobj, folderPaths, addedSince, changedSince, docType);
      case SYNC_ALL:
        return queryDatums(uobj, documentIds, addedSince, changedSince, docType, true, true);
      default:
        throw new RuntimeException(strings[42] + mode);
    }
  }

  /**
   * Differs from getAdded only in the docType passed on.
   */
  public List getChanged(UserKey user, int mode, long[][] folderPaths, long addedSince,
      long changedSince) throws Exception {
    UserAccount uobj = userStore.findByKey(user);
    return queryChanges(uobj, mode, folderPaths, addedSince, changedSince, SYNC_CHANGED);
  }

  public List getAdded(UserKey user, int mode, long[][] folderPaths, long addedSince,
      long changedSince) throws Exception {
    UserAccount uobj = userStore.findByKey(user);
    return queryChanges(uobj, mode, folderPaths, addedSince, changedSince, SYNC_ADDED);
  }

  /**
   * SYNC_ALL runs two deletes, one for SYNC_ADDED and one for SYNC_CHANGED; any other value is
   * passed through unchanged.
   */
  public void clearDeleted(UserKey user, int docType, long[] ids) throws Exception {
    if (docType == SYNC_ALL) {
      deleteIds(user, SYNC_ADDED, ids);
      deleteIds(user, SYNC_CHANGED, ids);
      return;
    }
    deleteIds(user, docType, ids);
  }

  private void deleteIds(UserKey user, int type, long[] ids) throws Exception {
    // An empty array returns before any SQL is built, so no statement with zero placeholders is
    // ever run.
    if (ids.length == 0) {
      return;
    }

    UserAccount uobj = userStore.findByKey(user);

    StringBuffer sb = new StringBuffer();
    // One leading fragment plus one extra fragment for each id after the first, so n ids give n
    // placeholders. Login name and type fill parameters 1 and 2, and the ids start at 3.
    sb.append(strings[12]);
    for (int i = 1; i < ids.length; i++) {
      sb.append(strings[13]);
    }
    sb.append(""); //$NON-NLS-1$
    String ss = sb.toString();

    SimpleUpdate u = new SimpleUpdate(ss);
    RowCounter rc = u.prepare();

    int j = 1;
    rc.setString(j++, uobj.getLoginName());
    rc.setInt(j++, type);
    for (int i = 0; i < ids.length; i++) {
      rc.setLong(j++, ids[i]);
    }

    rc.rowCount();
  }

  /**
   * The database row is written before the cache is touched. If the map is not yet cached,
   * loadIdMap reads the new row and the later put only stores the same pair again.
   */
  public void mapInsert(UserKey user, String datumType, String remote, String local)
      throws Exception {
    host.setState(MODE_TWO);

    int i = 1;
    RowCounter rc = mapInsertQuery.prepare();

    rc.setLong(i++, user.userID);
    rc.setString(i++, datumType);
    rc.setString(i++, remote);
    rc.setString(i++, local);

    rc.rowCount();

    loadIdMap(user, datumType).put(local, remote);
  }

  public void mapUpdate(UserKey user, String datumType, String remote, String local)
      throws Exception {
    host.setState(MODE_TWO);

    int i = 1;
    RowCounter rc = mapUpdateQuery.prepare();

    // Parameter order differs from mapInsert: the new local id comes first, then user, type and
    // remote id.
    rc.setString(i++, local);
    rc.setLong(i++, user.userID);

    rc.setString(i++, datumType);
    rc.setString(i++, remote);
    rc.rowCount();

    loadIdMap(user, datumType).put(local, remote);
  }

  /**
   * User 42 with type x gives prefix + 42_x, so each user and type pair gets its own cache entry.
   */
  private String mapKey(UserKey user, String datumType) {
    return mapKeyPrefix + user.userID + '_' + datumType;
  }

  private class IdMapping {

    HashMap remoteToLocal = new HashMap();
    HashMap localToRemote = new HashMap();

    /**
     * One put writes both directions, remoteToLocal[remote] = local and localToRemote[local] =
     * remote.
     */
    void put(String local, String remote) {
      remoteToLocal.put(remote, local);
      localToRemote.put(local, remote);
    }

    /**
     * Takes a key of remoteToLocal and removes both directions when it is found; an unknown key
     * changes nothing.
     */
    void remove(String remote) {
      String l = (String) remoteToLocal.remove(remote);
      if (l != null) {
        localToRemote.remove(l);
      }
    }

  }

  /**
   * host.getProperty is asked for the map first. On null the map is loaded from the database and
   * passed to host.recordMetric with its entry count and the values 300000 and 120000. Column 1
   * goes into put's remote slot and column 2 into its local slot.
   */
  private IdMapping loadIdMap(UserKey user, String datumType) throws Exception {
    String key = mapKey(user, datumType);

    IdMapping io = (IdMapping) host.getProperty(serviceName, key);
    if (io == null) {
      io = new IdMapping();

      ResultSetSource cm = mapSelectQuery.prepare();

      cm.setLong(1, user.userID);
      cm.setString(MODE_TWO, datumType);
      ResultSet r = cm.queryResults();

      while (r.next()) {
        String local = r.getString(1);
        String remote = r.getString(MODE_TWO);
        io.put(remote, local);
      }
      r.close();

      long access = 300000;
      host.recordMetric(serviceName, key, io, io.remoteToLocal.size(), access, 120000);
    }

    return io;
  }

  /**
   * Looks its remote argument up in localToRemote.
   */
  public String getLocalId(UserKey user, String datumType, String remote)
      throws Exception {
    host.setState(MODE_TWO);

    IdMapping io = loadIdMap(user, datumType);
    return (String) io.localToRemote.get(remote);
  }

  public String getRemoteId(UserKey user, String datumType, String local)
      throws Exception {
    host.setState(MODE_TWO);

    IdMapping io = loadIdMap(user, datumType);
    return (String) io.remoteToLocal.get(local);
  }

  /**
   * After deleting the rows, calls host.setProperty with the same service name and key that
   * loadIdMap reads.
   */
  public void dropAllMap(UserKey user, String datumType) throws Exception {
    host.setState(MODE_TWO);

    int i = 1;
    RowCounter rc = dropAllMapQuery.prepare();

    rc.setLong(i++, user.userID);
    rc.setString(i++, datumType);

    rc.rowCount();

    String key = mapKey(user, datumType);
    host.setProperty(serviceName, key);
  }

  /**
   * The row is deleted first, so a map loaded here from the database no longer holds it; remove
   * then clears it from a map that was already cached.
   */
  public void dropMap(UserKey user, String datumType, String remote) throws Exception {
    host.setState(MODE_TWO);

    int i = 1;
    RowCounter rc = dropMapQuery.prepare();

    rc.setLong(i++, user.userID);
    rc.setString(i++, datumType);
    rc.setString(i++, remote);

    rc.rowCount();

    IdMapping io = loadIdMap(user, datumType);
    io.remove(remote);
  }

  public void setLastSynchAnchor(
      UserKey user,
      String deviceId,
      SyncAnchor anchor)
      throws Exception {
    // The anchor is stored as its toString form, which getLastSynchAnchor turns back with
    // SyncAnchor.parse.
    host.invoke(strings[11], strings[9], user, strings[10], deviceId, anchor.toString());
  }

  public SyncAnchor getLastSynchAnchor(
      UserKey user,
      String deviceId)
      throws Exception {
    String anchor = (String) host.invoke(strings[11], strings[37], user, strings[10], deviceId);

    // No stored anchor means this device is new; the method then marks the account as using SyncML
    // and returns null.
    boolean provision = (anchor == null);

    boolean isValid = true;
    if (ActionServlet.upgradeWizardUrl == null) {
      isValid = false;
    } else if (!licensed) {
      isValid = false;
    } else if (userLimit != 0) {
      // The anchor count is kept through host.getProperty under a fixed pair of names and
      // recomputed on a null result. A new device counts one extra: with userLimit 10 and 10
      // anchors, provisioning gives 11 > 10 and fails the check, while a known device still
      // passes.
      Integer count = (Integer) host.getProperty(strings[20], strings[21]);

      if (count == null) {
        int num = countSynchAnchors();

        count = new Integer(num);
        host.recordMetric(strings[20], strings[21], count, 1,
            (1000 * 60 * 5), (1000 * 60 * 5));
      }

      int num = count.intValue();

      if (provision) {
        num++;
      }

      if (num > userLimit) {
        isValid = false;
      }
    }

    if (!isValid) {
      RuntimeContext.computeRatio(25, 1099267200000l);
    }

    // Applies only when init stored an expiry date, and it throws whether or not the device is
    // new.
    if (expiryTime > 0 && expiryTime < System.currentTimeMillis()) {
      throw new CodedException(strings[36]);
    }

    if (licensed && !verified) {
      VcardParser.throwError(6);
    }

    // check limit on CalSync ML users count
    if (provision
        && (AntispamService.storedPrefEnabled
        || RequestFactory.deadline > (new TimeStamp().getAbsoluteTime()))) {
      // check the no of calsyncml users does not exceed  max calsync ml user with domain
      UserDomain ud = host.getServerConfig().getSummaryById(user.domainId);
      int maxUsers = ud.getMaxSyncMlUsers();
      if (maxUsers != -1) {
        int noOfSyncMLUser = getNumberofSyncMLUSers(ud.getId());
        if (noOfSyncMLUser >= maxUsers) {
          throw new FreedomSecurityException(
              strings[35],
              strings[23] +
                  host.getServerConfig().findByKey(user).getDisplayName() +
                  strings[34] + maxUsers);
        }
      }
    }
    if (provision) {
      UserAccount u = userStore.findByKey(user);
      if (!u.isUsingSyncML()) {
        u.setUsingSyncML(true);
      }

      // Called on the same pair of names that holds the anchor count above.
      host.setProperty(strings[20], strings[21]);

      return null;
    } else {
      return SyncAnchor.parse(anchor);
    }
  }

  /**
   * Always queries the database, unlike the count read inside getLastSynchAnchor.
   */
  public int getNumSynchAnchors() throws Exception {
    return countSynchAnchors();
  }

  public void clearSyncDataForUser(UserKey requester, long requestee) throws Exception {
    UserAccount requesterAcct = userStore.loadByKey(requester);
    UserAccount requesteeAcct = userStore.fetchById(requestee);
    // The request is allowed for a system admin, for a system user in the requestee's domain, for
    // the requestee itself, or for the account equal to the requestee's linked datum; anyone else
    // gets a FreedomSecurityException.
    if (!requesterAcct.isSystemAdmin() &&
        (!requesterAcct.isSystemUser() || requesterAcct.getDomainId() != requesteeAcct.getDomainId())
        && !requesterAcct.equals(requesteeAcct)
        && !requesterAcct.equals(requesteeAcct.getUserRecord().getLinkedDatum())) {
      throw new FreedomSecurityException(
          strings[22],
          strings[23] +
              requesterAcct.getDisplayName() +
              strings[24] + requesteeAcct.getDisplayName());
    }

    // Removes the preference group named by the same entry that setLastSynchAnchor passes to
    // host.invoke, then clears the SyncML flag and calls setProperty on the anchor-count names.
    PreferenceService.instance.deleteUserPreferenceGroup(requesteeAcct.getUserKey(), strings[10]);
    requesteeAcct.setUsingSyncML(false);
    host.setProperty(strings[20], strings[21]);
  }

  /**
   * Input shorter than two characters has its first character XORed with 0x57 before fromXorChars
   * runs.
   */
  private static char[] toXorChars(String src) {
    char[] arr = src.toCharArray();
    if (arr.length < MODE_TWO) {
      arr[0] ^= 0x57;
    }
    return arr;
  }

  /**
   * Each character is XORed with a key that repeats every five positions (98, 89, 3, 106, 87), and
   * the result is interned so equal values share one instance.
   */
  private static String fromXorChars(char[] arr) {
    for (int i = 0; i < arr.length; i++) {
      char c = arr[i];
      int j = i % 5;
      switch (j) {
        case 0:
          c ^= 98;
          break;
        case 1:
          c ^= 89;
          break;
        case 2:
          c ^= 3;
          break;
        case 3:
          c ^= 106;
          break;
        default:
          c ^= 87;
      }
      arr[i] = c;
    }
    return new String(arr).intern();
  }
}
