/*
 * Bayesian spam classification and learning, and DNSBL lookups of sender IP addresses. When Bayes
 * is enabled, init builds the engine and loads its data file, falling back to a bundled default.
 * It also schedules a compaction task every 4 hours and a training task every 24 hours. The
 * learning methods set two flags: dirty, which makes destroy save the data, and pendingSave, which
 * the compaction task reads and clears. Classification, learning and DNSBL checks also depend on
 * the static deadline and unlimitedAccess fields.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.codec.StringDecoder;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.mail.bayes.BayesEngine;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Antispam functionality: Bayesian classification and learning, and DNSBL lookups.
 * */
public class AntiSpamService implements ModuleLifecycle {

  /**
   * The user's right check runs before any setting is read. Learning then needs Bayes to be
   * enabled and Mail.AntiSpam.Bayes.EnableLearning, which defaults to true when unset.
   */
  public boolean allowLearning(final UserEntry ui) throws Exception {
    context.getSecurityManager().findUserByInfo(ui).requireRight("learn_antispam");
    return isBayesEnabled()
        && context.getProperties().getBooleanDefault("Mail.AntiSpam.Bayes.EnableLearning", true);
  }

  /** Teaches the antispam engine that the given text is not spam. */
  public void learnHam(
      final UserEntry ui,
      final String rId,
      final String textToAdd)
          throws Exception {
    // Called first so that it runs before the user's learning permission is checked.
    checkAccess();
    if (!allowLearning(ui))
      throw new LocalizedException("This functionality has been disabled by the administrator");
    // The ham path calls untrain on the engine, while learnSpam calls train. Both paths mark the
    // data dirty for destroy and pending for the compaction task.
    bayesManager.untrain(rId, textToAdd);
    dirty = true;
    pendingSave = true;
  }

  /**
   * Teaches the antispam engine to consider this text as spam.
   */
  public void learnSpam(
      final UserEntry ui,
      final String recId,
      final String textToAdd)
          throws Exception {
    checkAccess();
    if (!allowLearning(ui))
      throw new LocalizedException("This functionality has been disabled by the administrator");
    bayesManager.train(recId, textToAdd);
    dirty = true;
    pendingSave = true;
  }

  /**
   * Returns the spam probability the engine gives to a message, or 0 when
   * Bayes filtering is disabled.
   */
  public double classify(
      final UserEntry ui,
      final String recId,
      final String content)
          throws Exception {
    if (!isBayesEnabled())
      return 0d;
    // The text is normalized and trimmed before scoring, so a message that differs only in
    // surrounding whitespace gets the same score.
    final String normalizedContent = TextUtil.normalizeText(content).trim();
    return bayesManager.classify(recId, normalizedContent);
  }

  /**
   * Returns the value of the first configured DNSBL service that lists the address, or null when
   * none does. Null is also returned for local addresses, and when unlimitedAccess is off and the
   * deadline has passed, in which case only the tag is logged. Services are tried in the order
   * that keysWithPrefix enumerates them.
   */
  public String checkRBL(final String ip) throws Exception {
    if (!unlimitedAccess && System.currentTimeMillis() >= deadline) {
      context.getLogger().log(-1, dnsblTag);
      return null;
    }
    if (isLocalAddress(ip))
      return null;

    final Enumeration dnsblProviders = context.getProperties().keysWithPrefix(
        "Mail.AntiSpam.DNSBL.Service.");
    while (dnsblProviders.hasMoreElements()) {
      final String dnsbl =
          "Mail.AntiSpam.DNSBL.Service.".concat((String) dnsblProviders.nextElement());
      final String dnsblSrv = context.getProperties().getProperty(dnsbl);
      try {
        // the address octets in reverse order, followed by the DNSBL zone
        final StringBuffer lu = new StringBuffer();
        for (final StringTokenizer st = new StringTokenizer(ip, " .", false); st
            .hasMoreTokens();)
          lu.insert(0, st.nextToken().concat("."));
        lu.append(dnsblSrv);
        final String dnsblTestAddress = lu.toString();
        LeveledLogger.getInstance().log(2,
            "AntiSpam DNSBL: Querying ".concat(dnsblTestAddress));
        // A successful resolution means the address is listed. An UnknownHostException means it is
        // not listed, and the loop moves on to the next service.
        final InetAddress rv = InetAddress.getByName(dnsblTestAddress);
        LeveledLogger.getInstance().log(2,
            "AntiSpam DNSBL: Query positive! Result: ".concat(rv.toString()));
        return dnsblSrv;
      } catch (final UnknownHostException noBotnet) {
        LeveledLogger.getInstance().log(2,
            "AntiSpam DNSBL: Query negative. OK.");
      }
    }
    return null;
  }

  private void checkAccess() throws Exception {
    ServiceRegistry.chunkSize(22, deadline);
  }

  /**
   * Saves only when learning changed the data since the last save. Any failure is logged rather
   * than thrown, so shutdown continues.
   */
  public void destroy() {
    if (dirty)
      try {
        saveBayesData();
      } catch (final Throwable t) {
        context.logError(t);
      }
  }

  public static AntiSpamService getInstance() {
    return instance;
  }

  /**
   * Bayes is enabled only when the engine exists, access is unlimited or the deadline is still
   * ahead, and Mail.AntiSpam.Bayes.use is true (the default). The engine becomes null after a
   * failed reload, which disables every Bayes path.
   */
  public boolean isBayesEnabled() throws Exception {
    return bayesManager != null
        && (unlimitedAccess || System.currentTimeMillis() < deadline)
        && context.getProperties().getBooleanDefault("Mail.AntiSpam.Bayes.use", true);
  }

  /**
   * Registers this object both as the static instance and under SERVICE_NAME. The DNSBL validator
   * is registered with the configuration service on every init, so later configuration updates
   * test each DNSBL service.
   */
  public void init(final ServerContext ctx) throws Exception {
    context = ctx;
    instance = this;
    ctx.setOption(SERVICE_NAME, this);
    if (ctx.getProperties().getBooleanDefault("Mail.AntiSpam.Bayes.use", true)) {
      bayesManager = new BayesEngine();
      loadBayesData(true);
      context.getTimer().schedule(new BayesSaveTask(this), 14400000L,
          14400000L);
      context.getTimer().schedule(new BayesTrainingTask(this), 86400000L,
          86400000L);
    }

    // Appends two decoded words to the tag, separated by spaces. The result is what checkRBL logs
    // when the deadline has passed.
    dnsblTag = String.valueOf(new StringBuffer(String.valueOf(dnsblTag)).append(
        ' ').append(StringDecoder.decode(8070898716056810700L, 4, 0, 7)).append(' ').append(
        StringDecoder.decode(8070450535621476068L, 4, 97, 5)));
    ConfigurationService.registerPropertiesChangeListener(new DnsblPropertiesValidator());
  }

  private boolean isLocalAddress(final String ip) {
    return ip.equals("127.0.0.1") || ip.startsWith("192.168.")
        || ip.startsWith("10.");
  }

  /**
   * With reset true, any failure writes the bundled default file and retries once with reset
   * false. A second failure leaves the engine null, which turns Bayes off. The log level is 133
   * when the file is missing and 0 when loading an existing file fails.
   */
  private void loadBayesData(final boolean reset)
      throws Exception {
    final String fileName = context.getProperties().getString("Mail.AntiSpam.Bayes.DataFile");
    final File bayesDb = new File(fileName);
    boolean ok = true;
    try {
      if (!bayesDb.exists()) {
        ok = false;
        throw new Exception("AntiSpam datafile not found: "
            .concat(String.valueOf(fileName)));
      } else {
        bayesManager.load(bayesDb);
        LeveledLogger
            .getInstance()
            .log(
                133,
                String.valueOf(new StringBuffer("Antispam database loaded from ")
                    .append(fileName).append("\n").append(bayesManager.getStats())));
      }
    } catch (final Throwable t) {
      String msg = "Error while loading datafile for antispam.";
      if (reset)
        msg += " Resetting to default";
      LeveledLogger.getInstance().log(ok ? 0 : 133, msg, t);
      if (reset) {
        createDefaultDataFile(fileName);
        loadBayesData(false);
      } else
        bayesManager = null;
    }
  }

  /**
   * Copies the bundled /WEB-INF/res/nospam.adb resource over the given path. The path needs a
   * parent directory, because getParentFile is used to create the directories. Both streams are
   * closed in finally, and close errors are ignored.
   */
  public void createDefaultDataFile(final String fileName) throws Exception {
    final File bayesDb = new File(fileName);
    bayesDb.getParentFile().mkdirs();
    OutputStream out = null;
    InputStream in = null;
    try {
      out = new FileOutputStream(bayesDb);
      in = context.getServletContext().getResourceAsStream("/WEB-INF/res/nospam.adb");
      StreamCopier.getInstance().copy(in, out);
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (final IOException e) {
        }
      if (out != null)
        try {
          out.close();
        } catch (final IOException e) {
        }
    }
  }

  /**
   * The engine writes to the file that getDataDirectory returns. The destination is then deleted
   * and replaced by renaming, and a failed rename is only logged.
   */
  void saveBayesData() throws Exception {
    if (isBayesEnabled()) {
      final String fileName = context.getProperties().getString("Mail.AntiSpam.Bayes.DataFile");
      LeveledLogger.getInstance().log(
          133,
          String.valueOf(new StringBuffer("Saving Antispam database to ").append(
              fileName).append(" ...")));
      final File tmpFile = context.getDataDirectory();
      bayesManager.save(tmpFile);
      final File destFile = new File(fileName);
      destFile.delete();
      if (!tmpFile.renameTo(destFile))
        LeveledLogger.getInstance().log(
            0,
            String.valueOf(new StringBuffer("Could not move anti-spam database from ")
                .append(tmpFile.getAbsolutePath()).append(" to ").append(fileName)));
      LeveledLogger
          .getInstance()
          .log(
              133,
            String.valueOf(new StringBuffer("Antispam database saved to ")
                .append(fileName).append("\n").append(bayesManager.getStats())));
    }
    // Cleared even when Bayes is disabled, so destroy does not keep trying to save.
    dirty = false;
  }

  public BayesEngine getBayesManager() {
    return bayesManager;
  }

  protected ServerContext getContext() {
    return context;
  }

  boolean isPendingSave() {
    return pendingSave;
  }

  void setPendingSave(final boolean pending) {
    pendingSave = pending;
  }

  BayesEngine bayesManagerOf() {
    return bayesManager;
  }

  private ServerContext context;
  /**
   * dirty drives the save in destroy, and pendingSave drives compaction in BayesSaveTask. Both are
   * set together by learnHam and learnSpam.
   */
  private boolean dirty, pendingSave;
  private BayesEngine bayesManager;
  private static AntiSpamService instance;

  public static final String SERVICE_NAME = "AntiSpam";

  private static final long ONE_HOUR_MILLIS = 3600000L;
  public static boolean unlimitedAccess = true;
  public static String thresholdProperty =
                      "Mail.AntiSpam.Bayes.DefaultProbabilityThreshold",
                  defaultThreshold = "0.7";
  /**
   * Compared with System.currentTimeMillis() in checkRBL and isBayesEnabled whenever
   * unlimitedAccess is false.
   */
  public static long deadline = 1080781200000l;
  private static String dnsblTag = "DNSBL";
}
