/*
 * Provides the mail server's spam checks: a Bayes classifier with per-user training, hostname
 * extraction from message text through a HostnameResolver, DNS blocklist lookups on sender
 * addresses, and greylisting of sender IPs kept in an SQL table. init wires the service into the
 * server context, reads two bundled resources, applies configuration through a listener that runs
 * once at start and again on every change, and schedules three timer tasks. The request methods
 * and the timer tasks share the bayes model and the dirty and pendingLearn flags: training sets
 * both flags, the flush task recomputes tables and clears pendingLearn, and saving clears dirty.
 * checkRBL and lookupIpAddress return null to let a sender through and a non-null string
 * otherwise.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.mail.bayes.HostnameResolver;
import com.welrelor.mail.delivery.DnsResolver;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.AddressFilter;
import com.welrelor.util.Log;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;

public class AntispamService implements com.welrelor.freedom.api.Service

{
  /**
   * Key under which init publishes this instance as a server context attribute.
   */
  public static final String serviceName = xorDecode(toXorChars(""));
  public static final String serviceLabel = xorDecode(toXorChars(""));

  private com.welrelor.mail.bayes.ModelStore bayes;
  private com.welrelor.freedom.api.ServerContext host;
  /**
   * Set by learnSpam and learnHam, cleared by saveBayesData; destroy writes the model only while
   * this is set, so untrained changes are not written again.
   */
  private boolean dirty;
  /**
   * Tells BayesFlushTask that training happened since the last recompute, so idle periods skip the
   * recompute.
   */
  private boolean pendingLearn;

  public com.welrelor.mail.bayes.ModelStore getBayesManager() {
    return bayes;
  }

  /**
   * Returns the service name of this Service instance.
   * 
   * @return serviceName
   */
  public String getServiceName() {
    return serviceName;
  }

  public void init(com.welrelor.freedom.api.ServerContext freedom)
      throws Exception
  {
    // host must be set first, because the validator and every check method read configuration
    // through it.
    host = freedom;
    instance = this;
    freedom.setAttribute(serviceName, this);
    // Appends two texts built from fixed long constants to the static status string.
    statusInfo += " " + com.welrelor.freedom.calendar.ical.LongText.fromLong(
        8070898716056810700L, 4, 0, 7) + ' ' +
        com.welrelor.freedom.calendar.ical.LongText.fromLong(
            8070450535621476068L, 4, 97, 5);

    // The rules and exceptions resources come from the servlet context and are closed right after
    // the resolver is built, so anything it needs from them has to be read in its constructor.
    String rulesFileName = strings[44];
    java.io.Reader rulesReader = new java.io.InputStreamReader(freedom.
        getServletContext().getResourceAsStream(rulesFileName));
    if (rulesReader == null) {
      throw new Exception(strings[46] + rulesFileName);
    }
    String exceptionsFileName = strings[45];
    java.io.Reader exceptionsReader = new java.io.InputStreamReader(freedom.
        getServletContext().getResourceAsStream(exceptionsFileName));
    if (rulesReader == null) {
      throw new Exception(strings[46] + exceptionsFileName);
    }
    surbl = new com.welrelor.mail.bayes.HostnameResolver(rulesReader,
        exceptionsReader);
    rulesReader.close();
    exceptionsReader.close();
    // validate vets a new property set before it is applied; propertiesUpdated then copies the
    // accepted settings into this service's fields.
    com.welrelor.freedom.api.ConfigValidator antispamValidator = new
        com.welrelor.freedom.api.ConfigValidator() {
      private static final String[] strings = {
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")), };

      public void validate(com.welrelor.util.TypedProperties newProperties)
          throws Exception {
        // The lower delay must be positive and the upper one must reach at least max(lower + 1,
        // 10). Example: lower 5 gives max 6, raised to 10, so an upper value of 8 is refused;
        // lower 30 needs an upper of at least 31.
        TypedProperties spf = newProperties.getSection(strings[0]);
        int minDelay = spf.getIntDefault(strings[4], 10);
        if (minDelay <= 0) {
          throw new FreedomException(strings[3]);
        }
        int max = minDelay + 1;
        if (max < 10) {
          max = 10;
        }
        if (spf.getIntDefault(strings[2], 1440) < max) {
          throw new FreedomException(strings[1] + max);
        }
      }

      public void propertiesUpdated() throws Exception {
        boolean skipLoop = MailService.flag != 0;
        if (host.getTypedProperties().isTrueOrDefault(strings[7],
            false)) {
          // A model is built only when none exists, so a settings change does not reload a model
          // already in memory; switching the option off drops it, and switching it on again
          // reloads from disk.
          if (bayes == null) {
            bayes = new com.welrelor.mail.bayes.ModelStore();
            loadBayesData(true);
            if (skipLoop) {
              bayes = null;
            }
          }
        } else {
          bayes = null;
        }
        TypedProperties spf = host.getTypedProperties().getSection(strings[0]);
        ipCheckEnabled = spf.isTrueOrDefault(strings[10],
            false);
        // Both settings are minutes: the defaults 10 and 1440 become 600000 ms and 86400000 ms.
        lowerAgeMillis = spf.getIntDefault(strings[4], 10) *
            60000L;
        upperAgeMillis = spf.getIntDefault(strings[2],
            1440) * 60000L;

        // Each sorted value of the allow section becomes a HostMatcher, and the whole array is
        // replaced in one assignment rather than edited in place.
        TypedProperties allow = spf.getSection(strings[9]);
        Collection ipList = new ArrayList();
        Enumeration e = allow.sortedValues();
        while (e.hasMoreElements()) {
          String hostMatch = (String) e.nextElement();
          ipList.add(new com.welrelor.util.HostMatcher(hostMatch));
          if (skipLoop) {
            break;
          }
        }
        ipWhitelist = (AddressFilter[])ipList.toArray(new AddressFilter[ipList.
            size()]);
        rejectTag = spf.getStringDefault(strings[6],
            strings[11]);
        spfEnabled = spf.isTrueOrDefault(strings[8], true);
        matchSubnet = spf.isTrueOrDefault(strings[5],
            true);
      }

      // For a string shorter than two characters, XORs its first char with a fixed value before
      // xorDecode runs.
      private static char[] toXorChars(String str) {
        char[] xorEncoded = str.toCharArray();
        if (xorEncoded.length < (2)) {
          xorEncoded[0] ^= (4);
        }
        return xorEncoded;
      }

      // XORs each char with one of five key values picked by its position modulo 5, in place, and
      // returns the interned result.
      private static String xorDecode(char[] encoded) {
        char[] decoded = encoded;
        for (int i = 0, len = decoded.length; i < len; i++) {
          int keyPtr = i % 5;
          int keyChar = 4;
          switch (keyPtr) {
            case 0:
              keyChar = 118;
              break;
            case 1:
              keyChar = 55;
              break;
            case 2:
              keyChar = 108;
              break;
            case 3:
              keyChar = 121;
              break;
            case 4:
            default:
              ;
          }

          decoded[i] ^= keyChar;
        }
        return new String(decoded).intern();
      }
    };
    // Runs the listener once now so every greylisting field is set before the first check, then
    // registers it for later changes.
    antispamValidator.propertiesUpdated();
    ConfigService.registerPropertiesChangeListener(antispamValidator);

    com.welrelor.util.TypedProperties settings = DatabaseManager.getSettings();
    // The settings key is built from a fixed long constant; only when it is on are the stored
    // encrypted settings applied.
    featureEnabled = settings.isTrueOrDefault(LongEncoder.encodeLowercase(
        3458764513820556864L), false);

    if (featureEnabled) {
      String propStatus = StoredPropertyService.instance.getStoredProperty(
          strings[47]);
      if (propStatus != null) {
        DatabaseManager.applyEncryptedSettings(propStatus, false);
      }
    }

    // The flush task runs every 4 hours (14400000 ms) and the retrain task every 24 hours; the
    // stats task first runs after 5 minutes and then every 10.
    freedom.getTimer().schedule(new BayesFlushTask(), FOUR_HOURS_MILLIS,
                                FOUR_HOURS_MILLIS);
    freedom.getTimer().schedule(new BayesRetrainTask(), ONE_DAY_MILLIS,
                                ONE_DAY_MILLIS);
    freedom.getTimer().schedule(new StatsTask(), 300000, 600000);
  }

  static public com.welrelor.freedom.service.AntispamService getInstance() {
    return instance;
  }

  /**
   * Write errors are logged rather than thrown, so shutdown continues.
   */
  public void destroy() {
    if (dirty) {
      try {
        saveBayesData();
      } catch (Throwable t) {
        host.logError(t);
      }
    }
  }

  /**
   * Delegates to ExpiryCheck with expiryTime; both training methods call this before anything
   * else.
   */
  private void checkExpiry() throws Exception {
    com.welrelor.freedom.calendar.ExpiryCheck.verify(22, expiryTime);
  }

  /**
   * Returns what the resolver extracts from the given texts, or null when the service is
   * unavailable, the check is switched off, or the resolver throws (that error is only logged).
   */
  public String checkSURBL(String urlText, String bodyText) throws Exception {
    String result = null;
    if (!available) {
      Log.logLevel(149, strings[6]);
      return result;
    }

    if (host.getTypedProperties().isTrueOrDefault(
        strings[7], true)) {
      try {
        result = surbl.extractHostname(urlText, bodyText);
      } catch (Throwable t) {
        AbstractLogger.getInstance().logErrorMessageAt(
            140, strings[5], t);
      }
    }
    return result;
  }

  /**
   * Tries each configured list in turn and returns the name of the first list in which the address
   * resolves; whitelisted hosts, an unavailable service or no hit give null.
   */
  public String checkRBL(String hostAddress) throws Exception {
    if (isWhitelistedHost(hostAddress)) {
      return null;
    }
    if (!available) {
      Log.logLevel(149, strings[14]);
      return null;
    }
    for (Enumeration keys = host.getTypedProperties().subKeys(strings[17]);
         keys.hasMoreElements(); ) {
      String postfix = strings[17] +
          (String) keys.nextElement();
      String rblList = host.getProperties().getProperty(postfix);
      long queryStart = System.currentTimeMillis();
      try {
        // The lookup name is built from the address and the list name and resolved over DNS; any
        // successful resolution means the address is listed.
        String reverseDomain = com.welrelor.util.IpAddresses.
            reverseDomain(hostAddress, rblList);
        AbstractLogger.getInstance().logMessageAt(141,
            strings[16] + reverseDomain);
        String result = DnsResolver.resolveHost(reverseDomain);
        AbstractLogger.getInstance().logMessageAt(141,
            strings[15] + result);
        return rblList;
      } catch (UnknownHostException e) {
        AbstractLogger.getInstance().logMessageAt(141,
            strings[12]);
      } catch (Throwable t) {
        AbstractLogger.getInstance().logErrorMessageAt(140,
            strings[18], t);
      } finally {
        // Runs for hits and misses alike; a lookup over 10 seconds is logged at level 0 with the
        // list name and elapsed milliseconds.
        long queryEnd = System.currentTimeMillis();
        if (queryEnd - queryStart > 10000L) {
          Log.logLevel(0, strings[13] + rblList +
                       strings[19] + (queryEnd - queryStart) + strings[20]);
        }
      }

      if (MailService.flag != 0) {
        break;
      }
    }
    return null;
  }

  public boolean isAntispamEnabled(UserKey uid) throws Exception {
    UserPreferenceService prefService = UserPreferenceService.instance;
    String state = prefService.getUserPreference(uid, strings[40],
        strings[42]);
    // A user with no stored preference counts as enabled; otherwise the value is compared
    // case-insensitively with one fixed text.
    return state == null || state.equalsIgnoreCase(strings[41]);
  }

  public double classify(UserKey uid, String encoding, String input) throws
      Exception {
    // With Bayes off the score is 0; otherwise whitespace is normalised and trimmed before
    // scoring, so layout differences don't change the result.
    if (!isBayesEnabled()) {
      return 0;
    }
    input = StringUtils.normalizeSpaces(input);
    input = input.trim();
    return bayes.classify(encoding, input);
  }

  public void learnSpam(UserKey uid, String encoding, String input) throws
      Exception {
    // Refuses with a FreedomException when learning is not allowed; on success both flags are set
    // so the flush task recomputes and destroy saves.
    checkExpiry();
    if (!allowLearning(uid)) {
      throw new FreedomException(strings[11]);
    }
    bayes.trainSpam(encoding, input);
    dirty = true;
    pendingLearn = true;
  }

  public void learnHam(UserKey uid, String encoding, String input) throws
      Exception {
    checkExpiry();
    if (!allowLearning(uid)) {
      throw new FreedomException(strings[11]);
    }
    bayes.trainHam(encoding, input);
    dirty = true;
    pendingLearn = true;
  }

  public boolean allowLearning(UserKey uid) throws Exception {
    // The permission check on the user runs before the Bayes and learning settings are looked at.
    host.getSettings().getUser(uid).requirePermission(strings[26]);
    return isBayesEnabled() &&
        host.getTypedProperties().isTrueOrDefault(strings[25],
            true);
  }

  /**
   * Writes the Bayes data to a temporary file and moves it over the
   * configured data file.
   */
  private void saveBayesData() throws Exception {
    // The model is written to the path returned by getTempDirectory and then renamed over the
    // configured data file.
    if (isBayesEnabled()) {
      String filename = host.getProperties().getString(strings[1]);
      AbstractLogger.getInstance().logMessageAt(133,
          strings[27] + filename + strings[30]);
      File tempfile = host.getTempDirectory();
      bayes.saveToZip(tempfile);
      File dataFile = new File(filename);
      // The old data file is deleted before the rename; if the rename fails, the failure is logged
      // at level 0 with both paths.
      dataFile.delete();
      if (!tempfile.renameTo(dataFile)) {
        AbstractLogger.getInstance().logMessageAt(0,
            strings[31] + tempfile.getAbsolutePath() +
            strings[29] +
            filename);
      }
      AbstractLogger.getInstance().logMessageAt(133,
          strings[28] + filename + "\n" +
          bayes.getStats());
    }
    // Cleared even when Bayes is off, so a later destroy does not try to save again.
    dirty = false;
  }

  public void createDefaultDataFile(String fileName) throws Exception {
    File dataFile = new File(fileName);
    // Creates missing parent directories, then copies the bundled default resource into the file;
    // close errors on either stream are ignored.
    dataFile.getParentFile().mkdirs();
    FileOutputStream os = null;
    InputStream in = null;
    try {
      os = new FileOutputStream(dataFile);
      in = host.getServletContext().getResourceAsStream(
          strings[43]);
      StreamCopier.getInstance().copyBuffered(in, os);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {}
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException ignore) {}
      }
    }
  }

  /**
   * Load the ham and spam data tables, creating a default data file if
   * requested; on failure the Bayes manager is dropped.
   */
  private void loadBayesData(boolean create) throws Exception {
    // A missing file is thrown as an exception too, so it takes the same fallback path as a
    // corrupt one.
    String filename = host.getProperties().getString(strings[1]);
    File dataFile = new File(filename);
    boolean reportAsError = true;
    try {
      if (!dataFile.exists()) {
        // Marks the missing-file case so it is logged at level 133 instead of as a level 0 error.
        reportAsError = false;
        throw new Exception(strings[3] + filename);
      }
      bayes.loadFromZip(dataFile);
      AbstractLogger.getInstance().logMessageAt(133,
          strings[4] + filename + "\n" +
          bayes.getStats());
    } catch (Throwable x) {
      String prefix = strings[0];
      if (create) {
        prefix += strings[2];
      }
      AbstractLogger.getInstance().logErrorMessageAt(reportAsError ?
          0 : 133, prefix, x);
      // With create set, a default file is written and loading is tried once more with create off,
      // so this recursion goes one level deep; the inner call drops the model itself if it also
      // fails.
      if (create) {
        createDefaultDataFile(filename);
        loadBayesData(false);
        if (MailService.flag == 0) {
          return;
        }
      }
      // Reached when loading failed without a retry; a null model makes isBayesEnabled return
      // false.
      bayes = null;
    }
  }

  public String checkIpAddress(InetAddress senderIp, boolean checkSpf) throws
      Exception {
    return lookupIpAddress(senderIp, checkSpf);
  }

  /**
   * Checks run in order: IP check switch, availability, SPF skip, whitelist, then the greylist
   * table; each early exit returns null.
   */
  private String lookupIpAddress(InetAddress senderIp, boolean checkSpf) throws
      Exception {
    boolean skipLoop = MailService.flag != 0;
    if (!ipCheckEnabled) {
      return null;
    }
    if (!available) {
      Log.logLevel(149, strings[34]);
      return null;
    }
    // When SPF is on and the caller asks for an SPF check, greylisting is not applied here.
    if (spfEnabled && checkSpf) {
      return null;
    }
    for (int i = 0; i < ipWhitelist.length; ++i) {
      if (ipWhitelist[i].accepts(senderIp)) {
        return null;
      }
      if (skipLoop) {
        break;
      }
    }
    String key = senderIp.getHostAddress();
    // With subnet matching, a four-part IPv4 key loses its last part and dot, so all hosts of one
    // /24 share a single row.
    if (matchSubnet && senderIp instanceof Inet4Address) {
      key = key.substring(0, key.lastIndexOf('.'));
    }
    ResultSetQuery lookup = selectQuery.prepare();
    lookup.setString(1, key);
    ResultSet rs = lookup.executeQuery2();
    // Labeled block: leaving it early with break skips the insert but still reaches the reject
    // below.
    recordEntry: {
      if (rs.next()) {
        Timestamp recorded = rs.getTimestamp(1);
        long delta = recorded.getTime();
        if (Log.isLevelEnabled(150)) {
          Log.logLevel(150, strings[38] + key + strings[33] +
                       new Date(delta));
        }
        // delta becomes the entry's age. With defaults, a retry 15 minutes after recording (900000
        // ms) is inside 600000..86400000 and is accepted; one after 2 minutes is rejected.
        delta = System.currentTimeMillis() - delta;
        if (delta > lowerAgeMillis && delta < upperAgeMillis) {
          // Middle age. If the sender repeats the transmission,
          // we will accept it. In the meantime, the greylisting
          // attempts fail.
          return null;
        }
        Log.logLevel(150, strings[37]);
        // An existing entry is not recorded again
        if (!skipLoop) {
          // An existing entry outside the window is not rewritten, so its recorded time is kept.
          break recordEntry;
        }
      }
      Log.logLevel(150, strings[36] + key + strings[32]);

      // A new key is stored with the current time, which starts its greylisting window.
      UpdateBinding insertOrUpdate = upsertQuery.prepare();
      insertOrUpdate.setString(1, key);
      insertOrUpdate.setTimestamp(2, System.currentTimeMillis());
      insertOrUpdate.executeUpdate2();
    }
    Log.logLevel(150, strings[39] + key);
    // Every path that reaches here rejects, with a fixed prefix followed by the configured reject
    // tag.
    return strings[35] + rejectTag;
  }

  /**
   * @return true if enabled
   */
  public boolean isBayesEnabled() throws Exception {
    // Before expiryTime Bayes works even when the service is unavailable; after it, availability
    // is required, and a model plus an enabled setting are needed in every case.
    boolean withinEvaluationLimit = available ||
        System.currentTimeMillis() < expiryTime;
    return bayes != null && withinEvaluationLimit &&
        host.getTypedProperties().isTrueOrDefault(strings[24],
            false);
  }

  /**
   * Matches one exact host text and two prefixes; checkRBL skips these hosts before any DNS
   * lookup.
   */
  private boolean isWhitelistedHost(String hostname) {
    return hostname.equals(strings[9]) ||
        hostname.startsWith(strings[8]) ||
        hostname.startsWith(strings[10]);
  }

  /**
   * True only when both IP checking and SPF are on.
   */
  public boolean forceSPFPassCheck() {
    return ipCheckEnabled && spfEnabled;
  }

  /**
   * Updates an sql table periodically to prune away old, unused entries.
   */
  private class StatsTask
      extends TimerTask
  {
    /**
     * Sets host state 2, runs the prune statement with a cutoff of now minus upperAgeMillis, then
     * restarts services; on any failure the host is shut down and the error logged.
     */
    public void run() {
      try {
        host.setState(2);
        UpdateBinding prune = statsQuery.prepare();
        prune.setTimestamp(1, System.currentTimeMillis() -
                           upperAgeMillis);
        prune.executeUpdate2();
        host.restartServices();
      } catch (Throwable t) {
        try {
          host.shutdown();
        } catch (Throwable ignore) {
          host.logError(ignore);
        }
        host.logError(t);
      }
    }
  }

  /**
   * Recomputes the bayes tables after new training.
   */
  private class BayesFlushTask
      extends TimerTask
  {
    public void run() {
      try {
        // Recomputes only when Bayes is enabled and training happened; pendingLearn is cleared
        // only after recompute returns.
        if (isBayesEnabled() && pendingLearn) {
          bayes.recompute();
          pendingLearn = false;
        }
      } catch (Throwable x) {
        host.logError(x);
      }
    }
  }

  /**
   * Applies the configured window size and saves the bayes data.
   */
  private class BayesRetrainTask
      extends TimerTask
  {
    private static final String dataKey = xorDecode(toXorChars(""));

    public void run() {
      try {
        if (isBayesEnabled()) {
          // Applies the configured window size, 50000 by default, before saving the model.
          bayes.setWindowSize(host.getTypedProperties().getIntDefault(
              dataKey, 50000));
          saveBayesData();
        }
      } catch (Throwable x) {
        host.logError(x);
      }
    }

    /**
     * For a string shorter than two characters, XORs its first char with a fixed value before
     * decoding.
     */
    private static char[] toXorChars(String str) {
      char[] xorEncoded = str.toCharArray();
      if (xorEncoded.length < (2)) {
        xorEncoded[0] ^= (115);
      }
      return xorEncoded;
    }

    /**
     * Same position-modulo-5 XOR scheme as the other decoders, with this class's own key values.
     */
    private static String xorDecode(char[] encoded) {
      char[] decoded = encoded;
      for (int i = 0, len = decoded.length; i < len; i++) {
        int keyPtr = i % 5;
        int keyChar = 115;
        switch (keyPtr) {
        case 0:
          keyChar = 27;
          break;
        case 1:
          keyChar = 85;
          break;
        case 2:
          keyChar = 115;
          break;
        case 3:
          keyChar = 64;
          break;
        case 4:
        default:
          ;
        }

        decoded[i] ^= keyChar;
      }
      return new String(decoded).intern();
    }
  }

  private long lowerAgeMillis; // minimum time to elapse before re-sending
  private long upperAgeMillis; // max duration between sender retries
  /**
   * Set from configuration by the listener; when false, lookupIpAddress returns null at once.
   */
  private boolean ipCheckEnabled;
  private boolean spfEnabled;
  private boolean matchSubnet; // hide ".nn" for IPv4 addresses
  /**
   * Replaced as a whole by the listener; any matching filter exempts a sender from greylisting.
   */
  private AddressFilter[] ipWhitelist;
  /**
   * Appended to the fixed reject prefix in lookupIpAddress.
   */
  private String rejectTag;
  private HostnameResolver surbl;

  /**
   * The three statements take their SQL from the strings table, which the static initializer fills
   * before any instance exists.
   */
  private SqlStatement selectQuery = new SqlStatement(strings[22]);
  private NamedStatement upsertQuery = new NamedStatement(strings[23]);
  private NamedStatement statsQuery = new NamedStatement(strings[21]);
  public static AntispamService instance;
  /**
   * When false, the SURBL, RBL and IP checks log and return early, and Bayes works only until
   * expiryTime.
   */
  public static boolean available = true;
  public static String versionTag = xorDecode(toXorChars("")),
      buildTag = xorDecode(toXorChars(""));
  /**
   * Epoch milliseconds checked by isBayesEnabled and passed to ExpiryCheck by checkExpiry.
   */
  public static long expiryTime = 1080781200000L;
  private static String statusInfo = xorDecode(toXorChars(""));
  public static boolean featureEnabled;
  /**
   * Filled once by the static initializer; its indices are used throughout the class.
   */
  private static String[] strings;

  /**
   * Timer periods in milliseconds: 3600000 for an hour, 14400000 for four hours and 86400000 for a
   * day.
   */
  private static final long ONE_HOUR_MILLIS = 60L * 60 * 1000;
  private static final long FOUR_HOURS_MILLIS = ONE_HOUR_MILLIS * 4;
  private static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;

  static {
    // The table is filled locally and published to strings only once all 48 entries are set.
    String[] decodedStrings = new String[48];
    decodedStrings[0] = xorDecode(toXorChars(""));
    decodedStrings[1] = xorDecode(toXorChars(""));
    decodedStrings[2] = xorDecode(toXorChars(""));
    decodedStrings[3] = xorDecode(toXorChars(""));
    decodedStrings[4] = xorDecode(toXorChars(""));
    decodedStrings[5] = xorDecode(toXorChars(""));
    decodedStrings[6] = xorDecode(toXorChars(""));
    decodedStrings[7] = xorDecode(toXorChars(""));
    decodedStrings[8] = xorDecode(toXorChars(""));
    decodedStrings[9] = xorDecode(toXorChars(""));
    decodedStrings[10] = xorDecode(toXorChars(""));
    decodedStrings[11] = xorDecode(toXorChars(""));
    decodedStrings[12] = xorDecode(toXorChars(""));
    decodedStrings[13] = xorDecode(toXorChars(""));
    decodedStrings[14] = xorDecode(toXorChars(""));
    decodedStrings[15] = xorDecode(toXorChars(""));
    decodedStrings[16] = xorDecode(toXorChars(""));
    decodedStrings[17] = xorDecode(toXorChars(""));
    decodedStrings[18] = xorDecode(toXorChars(""));
    decodedStrings[19] = xorDecode(toXorChars(""));
    decodedStrings[20] = xorDecode(toXorChars(""));
    decodedStrings[21] = xorDecode(toXorChars(""));
    decodedStrings[22] = xorDecode(toXorChars(""));
    decodedStrings[23] = xorDecode(toXorChars(""));
    decodedStrings[24] = xorDecode(toXorChars(""));
    decodedStrings[25] = xorDecode(toXorChars(""));
    decodedStrings[26] = xorDecode(toXorChars(""));
    decodedStrings[27] = xorDecode(toXorChars(""));
    decodedStrings[28] = xorDecode(toXorChars(""));
    decodedStrings[29] = xorDecode(toXorChars(""));
    decodedStrings[30] = xorDecode(toXorChars(""));
    decodedStrings[31] = xorDecode(toXorChars(""));
    decodedStrings[32] = xorDecode(toXorChars(""));
    decodedStrings[33] = xorDecode(toXorChars(""));
    decodedStrings[34] = xorDecode(toXorChars(""));
    decodedStrings[35] = xorDecode(toXorChars(""));
    decodedStrings[36] = xorDecode(toXorChars(""));
    decodedStrings[37] = xorDecode(toXorChars(""));
    decodedStrings[38] = xorDecode(toXorChars(""));
    decodedStrings[39] = xorDecode(toXorChars(""));
    decodedStrings[40] = xorDecode(toXorChars(""));
    decodedStrings[41] = xorDecode(toXorChars(""));
    decodedStrings[42] = xorDecode(toXorChars(""));
    decodedStrings[43] = xorDecode(toXorChars(""));
    decodedStrings[44] = xorDecode(toXorChars(""));
    decodedStrings[45] = xorDecode(toXorChars(""));
    decodedStrings[46] = xorDecode(toXorChars(""));
    decodedStrings[47] = xorDecode(toXorChars(""));
    strings = decodedStrings;
  }

  /**
   * XORs each char with a key value picked by position modulo 5, in place, and returns the
   * interned string, so equal results share one instance.
   */
  private static String xorDecode(char[] encoded) {
    char[] decoded = encoded;
    for (int i = 0, len = decoded.length; i < len; i++) {
      int keyPtr = i % 5;
      int keyChar = 97;
      switch (keyPtr) {
      case 0:
        keyChar = 36;
        break;
      case 1:
        keyChar = 26;
        break;
      case 2:
        keyChar = 32;
        break;
      case 3:
        keyChar = 17;
        break;
      case 4:
      default:
        ;
      }

      decoded[i] ^= keyChar;
    }
    return new String(decoded).intern();
  }

  /**
   * For a string shorter than two characters, XORs its first char with a fixed value; longer
   * strings pass through unchanged.
   */
  private static char[] toXorChars(String str) {
    char[] xorEncoded = str.toCharArray();
    if (xorEncoded.length < (2)) {
      xorEncoded[0] ^= (97);
    }
    return xorEncoded;
  }
}
