/*
 * Delivers one spooled mail file into a user's mail store and runs the follow-up actions the user
 * has configured. processFile opens the file as a MimeMessage and calls processMessage.
 * processMessage reads the headers into a MailDatum and runs the user's mail filters into an
 * IndexState. It then parses the body, stores attachments, runs the virus, content and spam
 * checks, and files the message into folders, message boards or file paths. Last it sends filter
 * replies, auto-responses, alerts and forwards. When anything fails, archiveFile moves the file to
 * a retry directory with a higher index, or deliverMessage puts it in a failure store once retries
 * run out or the error is a mail or security error. The static services, sharedSettings and
 * spamHeader are set up by the first constructor call. The per-message fields are filled by
 * processMessage and read afterwards by deliverMessage and sendNotification.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.StreamException;
import com.welrelor.freedom.attachments.AttachmentList;
import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.mail2.AlertService;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.mail2.AutoResponderService;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.MessageBoardService;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.mail2.PropertyService;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.mail2.WhiteListService;
import com.welrelor.freedom.policy.MailPolicyService;
import com.welrelor.freedom.query.FileAttachmentHandler;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.query.MessageBoard;
import com.welrelor.freedom.query.MessageBoardFolderLoader;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.mail.FileSegment;
import com.welrelor.mail.MailException;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.MailUtils;
import com.welrelor.mail.ParsedHeader;
import com.welrelor.mail.SmimeMessageParser;
import com.welrelor.util.Checksum;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.DiskCache;
import com.welrelor.util.IOUtils;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.StoredFile;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Subclasses supply getUser, getTargetFolder and openMessageStream, and can override the protected
 * boolean hooks that switch processing, filtering, RBL checks, post-processing, spam marking and
 * the date fallback. When MailFlags.verbose is set, many loops in this class stop after their
 * first element and several early returns and breaks are skipped, so branches that are otherwise
 * exclusive run one after another.
 */
public abstract class MailEntryBase
{
  /**
   * Set by the first constructor call and shared by every instance afterwards; logging,
   * configuration, caching, task scheduling and file-system access all go through it.
   */
  protected static ServerContext services;
  /**
   * Spool file being processed; deliverMessage reassigns it to the stored copy, so later log lines
   * report the new location.
   */
  protected File messageFile;
  protected AbstractLogger logger;
  /**
   * Message of the last failure caught in processFile, or the quarantine text built in
   * deliverMessage.
   */
  protected String errorMessage;
  /**
   * Per-instance configuration that supplies the work and output directories, the two failure
   * caches and the retry limit.
   */
  protected StorageConfig accountSettings;
  /**
   * When set, processFile queues the spool-file deletion as a task and archives the file instead
   * of deleting it directly, and stopEngineIfNeeded and rollbackTransaction do nothing.
   */
  private boolean skipCommit;
  private static String cachedHostname;
  private static String localNamespace;

  static final int MAX_HEADER_LENGTH = 1020;

  /**
   * Built once by the first constructor from the server config store.
   */
  private static StorageConfig sharedSettings;

  /**
   * The user fields below are filled by processMessage once getUser returns, and deliverMessage,
   * sendNotification and the reply code read them afterwards.
   */
  protected long userId;
  protected UserKey userKey;
  protected long mailboxId;
  protected String senderAddress;
  protected String userLogin;
  /**
   * Set when the virus scan blocks an attachment; deliverMessage then builds the quarantine text
   * and may notify the recipient.
   */
  protected boolean quarantined;
  /**
   * Name of the attachment that caused the quarantine, copied into errorMessage.
   */
  private String blockedFileName;
  /**
   * Throwable caught by processMessage; deliverMessage logs its message for quarantined mail.
   */
  private Throwable processingError;
  /**
   * Set by the content filter or the virus scan; makes deliverMessage use the alternate store
   * instead of the primary one.
   */
  private boolean securityBlocked;

  /**
   * Reused for every message; processMessage sets its charset options from configuration right
   * before each parse.
   */
  private SmimeMessageParser mimeParser = new SmimeMessageParser();
  /**
   * The file name plus a fixed suffix; used as the POP3 id of the filed message and inside the
   * header block added to it.
   */
  protected String reportHeader;
  protected String messageName;
  /**
   * Valid only while processFile runs, because its finally block clears it; buildHeaderText reads
   * it.
   */
  protected Message mimeMessage;
  /**
   * Static and refreshed by PropertiesListener; null when unset or blank. Any message whose header
   * text contains it is rated 100 by the spam check.
   */
  protected static String spamHeader;
  private Throwable lastError;
  /**
   * Assigned near the end of the filing step in processMessage, so it stays null when the message
   * was not stored.
   */
  public MailMessage storedMessage;
  /**
   * 157,680,000,000 ms equals 1,825 days of 24 hours.
   */
  private long retentionMillis = 157680000000L;

  /**
   * Texts, configuration keys and header names used across the class. Each is built at class load
   * by passing a literal through toMaskedChars and then unmask, and the code refers to them only
   * by index, so inserting or reordering entries changes every use.
   */
  private static String[] TEXT = {
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
    unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars(""))};

  /**
   * The first call initialises the shared statics; later calls only store the settings, the logger
   * and the file.
   */
  protected MailEntryBase(
    File messageFile, StorageConfig settings) throws Exception
  {
    // The check is not synchronized, so the static set-up depends on the first instance being
    // built before any others.
    if (services == null)
    {
      services = RuntimeContext.getContext();
      sharedSettings = new StorageConfig(services.getConfigStore(),
        TEXT[37]);
      // The listener is registered for later changes and is also called once right away, so
      // spamHeader is loaded before the first message is processed.
      PropertiesListener c = new PropertiesListener();
      PropertyService.registerPropertiesChangeListener(c);
      c.propertiesUpdated();
    }
    this.accountSettings = settings;
    // The logger comes from the shared services, so every instance logs through the same registry.
    logger = services.getRegistry();
    
    this.messageFile = messageFile;
  }

  /**
   * Directory with id 3 from the account settings.
   */
  protected String getOutputDirectory()
  {
    return accountSettings.getDirPath(3);
  }

  /**
   * Directory that archiveFile moves failed spool files into, with a higher index in the file
   * name, for another try.
   */
  protected String getWorkDirectory()
  {
    return accountSettings.getDirPath(1);
  }


  /**
   * Failure cache that deliverMessage uses unless securityBlocked is set.
   */
  protected DiskCache
    getPrimaryStore() throws Exception
  {
    return accountSettings.getCache(2);
  }

  /**
   * Failure cache that deliverMessage uses for mail blocked by the content filter or the virus
   * scan.
   */
  protected DiskCache
    getAlternateStore() throws Exception
  {
    return accountSettings.getCache(8);
  }

  /**
   * The retention value from the settings is used as a count: archiveFile compares it with the
   * retry index in the spool file name.
   */
  protected int getMaxRetries()
  {
    return accountSettings.getRetention();
  }

  /**
   * Name of the folder the message goes to unless a filter or the spam check changes it; it
   * becomes the initial IndexState.source.
   */
  protected abstract String getTargetFolder() throws Exception;

  /**
   * Uses the JVM-wide default JavaMail session built from the system properties, with debug output
   * turned off.
   */
  protected Session createSession()
  {
    Session session = Session.getDefaultInstance(System.getProperties(), null);
    session.setDebug(false);
    return session;
  }

  /*
   * Parses the spool file as a MIME message and delivers it.
   */
  public void processFile()
  {
    // The flag is read once, so one call sees a single value even if it changes meanwhile.
    boolean verbose = MailFlags.verbose;
    FileSegment segment = null;

    try
    {
      Session session = createSession();
      // The file name identifies the message in every log line and in the POP3 id.
      messageName = getFileName();
      reportHeader = messageName + TEXT[102];
      // The FileSegment is the input stream that the MimeMessage constructor reads the message
      // from; this method must close it on every path.
      segment = new FileSegment(messageFile.getAbsolutePath());
      mimeMessage = new MimeMessage(session, segment);

      // Any throwable from parsing, filtering or filing lands in the catch below, which decides
      // between retry and the failure store.
      processMessage(mimeMessage);

      // close stream before deleting
      try
      {
        // Setting the variable to null stops the catch and finally blocks from closing the stream
        // a second time.
        segment.close();
        segment = null;
      }
      catch (Exception e)
      {
        // A failed close is only logged; processing still counts as a success.
        LogFacade.logError(0,
          TEXT[146] + messageFile.getAbsolutePath() + TEXT[147], e);
      }
      // With skipCommit set, deletion of the spool file is queued as a task and archiveFile runs
      // right away through runTaskNow; unless verbose is set, the method returns before the direct
      // delete below.
      if (skipCommit)
      {
        // A final local is needed by the anonymous class and pins the path even if the messageFile
        // field is later reassigned.
        final File fileToBeDeleted = messageFile;
        services.scheduleTask(0,
          new ThrowingRunnable()
        {
          public void run() throws Exception
          {
            fileToBeDeleted.delete();
          }
        }
        , false);

        services.runTaskNow(0,
          new ThrowingRunnable()
        {
          public void run() throws Exception
          {
            archiveFile();
          }
        }
        , false);

        if (!verbose)
        {
          return;
        }
      }
      // success, discard
      if (messageFile.delete() == false)
      {
        // A file that cannot be deleted after a successful run raises an error here, which the
        // catch treats like a processing failure and archives.
        throw new Exception(
          TEXT[148] + messageFile.getAbsolutePath());
      }
    }
    catch (Throwable e)
    {
      // The stream is closed before archiving or storing, because those steps rename or copy the
      // file.
      if (segment != null)
      {
        try
        {
          segment.close();
          segment = null;
        }
        catch (Exception ex)
        {
        }
      }
      // Kept for getLastError so callers can inspect the failure after processFile returns.
      errorMessage = e.getMessage();
      lastError = e;

      // Mail, stream, Freedom and messaging exceptions are logged with level 5; any other
      // throwable is logged with level 0.
      logger.logMessageAndExceptionToTwoLevels(
        140,
        (e instanceof MailException ||
         e instanceof StreamException ||
         e instanceof FreedomException ||
         e instanceof MessagingException) ?
        5 : 0,
        TEXT[145] +
        messageName,
        e);
      // These three kinds of error are not retried: the file goes straight to a failure store.
      // Every other throwable goes to archiveFile, which retries it until the limit is reached.
      if (e instanceof MailException ||
          e instanceof FreedomSecurityException ||
          e instanceof StreamException)
      {
        deliverMessage();
        if (!verbose)
        {
          return;
        }
      }
      try
      {
        // An IOException from archiving is only logged, so processFile never throws.
        archiveFile();
      }
      catch (IOException ioe)
      {
        logger.logExceptionToTwoLevels(140, 0, ioe);
      }
    }
    finally
    {
      if (segment != null)
      {
        try
        {
          segment.close();
          segment = null;
        }
        catch (Exception ex)
        {
        }
      }
      // Cleared so that buildHeaderText cannot read a message left over from an earlier run.
      mimeMessage = null;
    }
  }

  protected boolean isProcessable()
  {
    return true;
  }

  /**
   * Moves a failed spool file into the work directory with its retry index raised by one. It hands
   * the file to deliverMessage instead once the index reaches getMaxRetries or when the move
   * itself fails.
   */
  protected void archiveFile()
    throws IOException
  {
    boolean verbose = MailFlags.verbose;
    // When the subclass reports the file as not processable, the file is deleted rather than
    // retried; unless verbose is set, nothing else happens.
    if (!isProcessable())
    {
      logger.logMessage(141,
        TEXT[13]);
      FileUtils.ensureDeleted(messageFile);
      if (!verbose)
      {
        return;
      }
    }

    // The retry index and the suffix are read from the spool file name.
    SpoolFileName sfi = new SpoolFileName(messageFile);
    int currentIndex = sfi.getNumber();

    // For example, with a limit of 5, a file with index 5 goes to the failure store, and a file
    // with index 2 is renamed with index 3.
    if (currentIndex >= getMaxRetries())
    {
      deliverMessage();
      if (!verbose)
      {
        return;
      }
    }
    String retryDirName = getWorkDirectory();


    File retryDir = new File(retryDirName);
    try
    {
      // A missing work directory is created; if that fails, the exception leads to the catch,
      // which stores the file as failed.
      if (!retryDir.exists() && !retryDir.mkdirs())
      {
        throw new Exception(TEXT[11] +
          getWorkDirectory());
      }
      String newSpoolName = sfi.withIndex(currentIndex + 1);

      File retryFile = new File(retryDir, newSpoolName);
      // The file is moved, not copied, so the old spool path no longer exists afterwards.
      FileUtils.renameOrThrow(messageFile, retryFile);

      logger.logMessage(140, TEXT[10] +
        retryFile.getPath());
    }
    catch (Exception e)
    {
      // Any failure while moving the file for a retry ends in the failure store, so the file does
      // not stay in the spool.
      logger.logMessageAndExceptionToTwoLevels(140, 0,
        messageFile.getPath() + TEXT[12], e);
      deliverMessage();
    }
  }

  /**
   * Sends the recipient a system mail in their locale naming senderAddress, with extra text when
   * keepFile is true. On success it calls services.shutdown, as stopEngineIfNeeded does; on any
   * failure it calls services.restart and logs the original error only if the restart also fails.
   */
  protected void sendNotification(boolean keepFile)
  {
    try
    {
      // Uses the userKey set by processMessage, so this works only after getUser has succeeded.
      String locale = Messages.getLocaleFor(userKey);

      String subject = Messages.getMessageForKey(locale,
        TEXT[28]);

      String body = Messages.formatMessage(locale,
        TEXT[26],
        new Object[]{senderAddress});

      if (keepFile)
      {
        body = body + Messages.getMessageForKey(locale,
          TEXT[27]);
      }

      MailManager.instance.sendSystemMail(userId, subject, body);
      services.shutdown();
    }
    catch (Throwable ec)
    {
      try
      {
        services.restart();
      }
      catch (Exception ef)
      {
        services.getRegistry().logException(0, ec);
      }
    }
  }

  /*
   * Moves the spool file to the failure store, notifying the recipient
   * when the message was quarantined.
   */
  protected void deliverMessage()
  {
    // The store is chosen from securityBlocked, which processMessage sets for content-filter and
    // virus blocks.
    boolean verbose = MailFlags.verbose;
    DiskCache cache = null;

    try
    {
      // Store id 8 is used for security-blocked mail and store id 2 for everything else.
      cache = (securityBlocked) ?
        getAlternateStore() : getPrimaryStore();
    }
    catch (Throwable t)
    {
      logger.logExceptionToTwoLevels(140, 0, t);
      // If neither store can be obtained, the spool file is deleted and cache stays null.
      messageFile.delete();
    }
    // Quarantined mail gets the blocked-file error text, and the virus scanner's settings decide
    // whether the recipient is notified and whether the notice carries the extra keep-file text.
    if (quarantined)
    {
      errorMessage = TEXT[33] + blockedFileName + TEXT[34];
      boolean sendHeaders = false,
      keepFile = false;

      try
      {
        sendHeaders = VirusScanner.getInstance().isMailToRecipient();
        keepFile = VirusScanner.getInstance().isMailBackToSender();
        // As in sendNotification, services.shutdown follows a successful read of the settings and
        // services.restart follows a failure.
        services.shutdown();
      }
      catch (Throwable ec)
      {
        try
        {
          services.restart();
        }
        catch (Exception ef)
        {

        }
        services.getRegistry().logException(0, ec);
      }
      if (sendHeaders)
      {
        sendNotification(keepFile);
      }
    }
    try
    {
      SpoolFileName sfi = new SpoolFileName(messageFile);

      // The cache keeps the spool file's suffix; messageFile then points to the stored file.
      StoredFile sf = cache.store(
        messageFile, sfi.getSuffix());

      messageFile = sf.getFile();
      // Quarantined mail is logged at level 3 with the processing error's message, or a text
      // naming the user, plus the stored path; unless verbose is set, the method returns before
      // the generic log line.
      if (quarantined)
      {
        String detailMessage;

        if (processingError == null)
        {
          detailMessage = TEXT[29] + userLogin;
          if (verbose)
          {
            detailMessage =
              processingError.getMessage();
          }
        }
        else
        {
          detailMessage = processingError.getMessage();
        }

        logger.logToTwoLevels(
          140, 3,
          detailMessage +
          TEXT[32] + sf.getAbsolutePath2());
        if (!verbose)
        {
          return;
        }
      }

      logger.logMessage(140,
        TEXT[31] +
        sf.getAbsolutePath2());
    }
    catch (Exception ex)
    {
      // When storing fails, the error is logged and the spool file is deleted, so the message is
      // not kept anywhere.
      logger.logMessageAndExceptionToTwoLevels(140, 0,
        messageFile.getPath() +
        TEXT[30], ex);
      try
      {
        messageFile.delete();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Returns the account that owns the message; null makes processMessage throw a MailException,
   * which sends the file to the failure store without retry.
   */
  protected abstract UserAccount getUser() throws Exception;

  /**
   * Copies source into the user's file system under a name from buildStoredName and returns that
   * path. A copy error is logged, not thrown, so a partly written file still yields its path. The
   * output stream is closed here; the caller owns source.
   */
  protected
    String storeAttachment(
    UserAccount user,
    int fileIndex,
    long currentTime,
    InputStream source,
    String originalPath) throws Exception
  {
    String targetPath;
    OutputStream os = null;

    try
    {
      targetPath = buildStoredName(fileIndex,
                                   currentTime,
                                   originalPath);

      // The file-system layer resolves the returned name against the user's storage.
      os = services.getFileSystem().openOutput(user, targetPath);

      try
      {
        StreamCopier.copyStream(source, os);
      }
      catch (IOException ex)
      {
        AbstractLogger.getInstance().logMessageException(
          140,
          TEXT[25] +
          user.getDisplayName() + TEXT[24], ex);
      }

      return targetPath;
    }
    finally
    {
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Same copy-and-log pattern as storeAttachment, but the target is the path returned by
   * getHomeDirectory for the user, with no generated name.
   */
  protected
    String storeMessagePart(
    UserAccount user,
    InputStream source) throws Exception
  {
    String targetPath;
    OutputStream os = null;

    try
    {
      FileSystem fs = services.getFileSystem();

      targetPath = fs.getHomeDirectory(user);
      os = fs.openOutput(user, targetPath);

      try
      {
        StreamCopier.copyStream(source, os);
      }
      catch (IOException ex)
      {
        AbstractLogger.getInstance().logMessageException(
          140,
          TEXT[25] +
          user.getDisplayName() + TEXT[24], ex);
      }

      return targetPath;
    }
    finally
    {
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Builds a stored-file name from a random tag, the time, the part index and a shortened, escaped
   * form of the original name.
   */
  protected static String buildStoredName(
    int index,
    long baseTime,
    String origName
    )
  {
    String result;

    if (origName.endsWith(""))
    {
      origName = origName.substring(origName.length() - 1);
    }
    // Non-alphanumeric characters in the extension and the base name are escaped before the length
    // limits apply, so the limits count escaped characters.
    String ext = TextUtils.escapeNonAlphanumeric(
      CommonUtil.extractFileExtension(origName));
    String baseName = TextUtils.escapeNonAlphanumeric(
      CommonUtil.extractFileNameNoExtension(origName));
    // The base name is cut to 64 characters and the extension to 16, which bounds the length of
    // the final name.
    if (baseName.length() > 64)
    {
      baseName = baseName.substring(0, 64);
    }
    if (ext.length() > 0)
    {
      if (ext.length() > 16)
      {
        ext = ext.substring(0, 16);
      }
      baseName = baseName + "" + ext;
    }

    // For example, with baseTime 255 and index 3 the name ends in "ff_3_" followed by the base
    // name, after the prefix and 8 random characters.
    result = TEXT[152] +
      Checksum.randomString(8) +
      Long.toHexString(baseTime) +
      '_' + index + '_' + baseName;

    return result;
  }

  /*
   * Formats senders/recipients as a single string.
   */

  public static String addressesToString(Address[] recipients)
    throws Exception
  {
    // Formats the addresses through MailUtils, then turns numeric character escapes back into
    // characters.
    return TextUtils.unescapeNumeric(MailUtils.formatAddresses(recipients));
  }

  /*
   * Runs the user's mail filters against the message and records the
   * resulting actions in the given state.
   */

  private void applyFilters(
    UserKey key, IndexState state, Datum[] filters,
    MailDatum mailData) throws Exception
  {
    // Called twice by processMessage: first before the body is parsed, then with the body text in
    // mailData.message. state.enabled tells the two calls apart.
    boolean verbose = MailFlags.verbose;
    // Filters run only when the virus scanner reports itself available and the subclass allows
    // filtering; in every case state.enabled is cleared at the end.
    if (VirusScanner.available &&
        isFilterEnabled())
    {
      for (int j = 0;
           j < filters.length; j++)
      {
        MailFilterDatum filter =
          (MailFilterDatum)filters[j];

        boolean result;

        // On the first call, filter.match checks the header data. On the second call,
        // state.enabled is false and only matchBody runs, against the parsed body text.
        if (state.enabled)
        {
          result = filter.match(mailData);
          if (verbose)
          {
            result = filter.matchBody(mailData.message);
          }
        }
        else
        {
          result = filter.matchBody(mailData.message);
        }

        // A matching filter collects its action children and applies them to state; filters that
        // do not match leave state unchanged.
        if (result)
        {
          logger.logMessage(141, TEXT[156] +
            messageName + TEXT[116] +
            userLogin + TEXT[155] +
            filter.getName());

          ArrayList actions = new ArrayList();
          Enumeration children = filter.children();

          // Only MailFilterActionDatum children are kept; other child types are ignored.
          while (children.hasMoreElements())
          {
            Datum child = (Datum)children.nextElement();

            if (child instanceof MailFilterActionDatum)
            {
              actions.add(child);
            }
            if (verbose)
            {
              break;
            }
          }
          // actions run in id order
          MailFilterActionDatum[] sorted = (MailFilterActionDatum[])
            actions.toArray(
            new MailFilterActionDatum[actions.size()]);
          // Equal ids compare as 0, and Arrays.sort on objects is stable, so such actions keep
          // their child order.
          Arrays.sort(sorted, new Comparator()
          {
            public int compare(Object obj1,
                               Object obj2)
            {
              Datum dat1 = (Datum)obj1,
                dat2 = (Datum)obj2;
              if (dat1.getId() > dat2.getId())
              {
                return 1;
              }
              if (dat1.getId() < dat2.getId())
              {
                return -1;
              }
              return 0;
            }
          }
          );

          for (int l = 0;
               l < sorted.length;
               l++)
          {

            MailFilterActionDatum action = sorted[l];

            String destFolder = action.getDestFolderName();

            // Unless verbose is set, each case ends with break. Case 5 has no break and always
            // continues into 6, and case 7 always continues into 8. Cases 4, 5 and 7 clear
            // state.source, so the main folder is not used. Case 1 sets it to the destination, 3
            // marks the message read, 2 queues a copy, 6 a message-board post, 8 a file save, 9
            // forwards, and 10 a reply.
            switch (action.getAction())
            {
              case 4:
                state.source = "";
                if (!verbose)
                {
                  break;
                }
              case 1:
                state.source = destFolder;
                if (!verbose)
                {
                  break;
                }
              case 3:
                state.loaded = true;
                if (!verbose)
                {
                  break;
                }
              case 2:
              {

                if (state.byName == null)
                {
                  state.byName =
                    new HashMap();
                }
                state.byName.put(destFolder, destFolder);
                if (!verbose)
                {
                  break;
                }
              }
              case 5:
                state.source = "";
              case 6:
              {
                if (state.byId == null)
                {
                  state.byId =
                    new HashMap();
                }
                state.byId.put(destFolder, destFolder);
                if (!verbose)
                {
                  break;
                }
              }
              case 7:
              {
                state.source = "";
              }
              case 8:
              {
                if (state.byKey == null)
                {
                  state.byKey =
                    new HashMap();
                }
                state.byKey.put(destFolder, destFolder);
                if (!verbose)
                {
                  break;
                }
              }
              case 9:
              {
                if (state.byTag == null)
                {
                  state.byTag =
                    new HashMap();
                }
                // The destination name is looked up as an address list for this user, and each
                // address found becomes a forward target.
                InternetAddress[] recipients = MailManager.
                  instance.getAddresses(key, destFolder);

                for (int k = 0; k < recipients.length; k++)
                {

                  state.byTag.put(recipients[k],
                                  recipients[k]);
                  if (verbose)
                  {
                    break;
                  }
                }
                if (!verbose)
                {
                  break;
                }
              }
              // Each reply action adds its own ActionParams, so two matching reply filters produce
              // two replies.
              case 10:
                if (state.items == null)
                {
                  state.items = new ArrayList();
                }
                ActionParams newactions =
                  new ActionParams();
                newactions.param1 = action.getParam1();
                newactions.param2 = action.getParam2();
                state.items.add(newactions);
                break;
              default:
                break;
            }
            if (verbose)
            {
              break;
            }
          }
          // Once a matching filter with a body match sets locked, it stays set, and it forces
          // processMessage to parse and store the body.
          if (!state.locked)
          {
            state.locked = filter.hasBodyMatch();
          }
          // A matching filter with stop-processing set ends the loop, so filters of lower priority
          // are skipped.
          if (filter.getStopProcessing() && !verbose)
          {
            break;
          }
        }
        if (verbose)
        {
          break;
        }
      }
    }
    // Cleared so the next call takes the body-only branch.
    state.enabled = false;
  }

  /*
   * Parses, classifies, filters and stores the message, then runs the
   * alerts, auto-replies and forwards that apply to it.
   */

  private void processMessage(Message message)
    throws Throwable
  {
    boolean verbose = MailFlags.verbose;
    AbstractLogger logger = services.getRegistry();

    boolean linked = false;

    try
    {
      // The service state is set before any lookup, and the catch at the end calls
      // rollbackTransaction if anything fails.
      services.setState(2);

      // The account comes from the subclass; a null result ends processing with a MailException.
      UserAccount user = getUser();

      if (user == null)
      {
        throw new MailException(TEXT[104]);
      }

      userId = user.getId();
      userKey = user.getUserKey();
      // While this account flag is true, the message is still parsed and checked, but every
      // filing, reply, auto-response, alert and forward step below is skipped.
      boolean isDomainMailQuotaReached = user.isPasswordExpired();

      String theLocale = Messages.getLocaleFor(userKey),
        mailboxName;
      // The domain id is also used as the mailbox id for the address and content filters.
      mailboxId = user.getDomainId();

      mailboxName = getTargetFolder();

      userLogin = user.getDisplayName();

      String userName = user.getLoginName();

      // The domain name is used only in error and log texts and in the sender of the copy forward.
      String domainName = ConnectionManager.getHandler().findDomainById(user.getDomainId()).
        getName();

      FileSystem fileSystem =
        services.getFileSystem();

      Object copyRecipient = null;
      // Collects the id of each folder that receives a copy, for the alert task.
      ArrayList fids = new ArrayList();

      // Uses userLogin, set just above, so the loop check must come after it.
      if (isLoopMessage(message))
      {

        throw new MailException(TEXT[84] +

          services.getHostName() +
          TEXT[70] +
          userLogin +
          TEXT[118]);
      }

      logger.logToTwoLevels(140, 141,
        TEXT[117] + messageName + TEXT[116] +
        userLogin);

      if (isDomainMailQuotaReached)
      {
        LogFacade.log(141,
          "" + userLogin + TEXT[41]);
      }
      MailDatum mailData = new MailDatum();

      // getMessageTime never returns a time later than now.
      mailData.date = getMessageTime(message);

      Date sentDate = message.getSentDate();

      // Without a Date header, the sent date is the same as the delivery time.
      mailData.sentdate = (sentDate == null)
        ? mailData.date
        : sentDate.getTime();


      // get headers first
      mailData.headers = getAllHeaderText(message);

      try
      {
        Address[] from;

        from = message.getFrom();

        if (from != null)
        {
          // The sender filter runs before anything is stored. A hit becomes a
          // FreedomSecurityException, which the catch below logs and turns into a MailException,
          // sending the file to the primary failure store without retry.
          if (isFilterEnabled())
          {
            String filterType =
              MailManager.instance.filterAddresses(
              true, new ArrayIterator(from), mailboxId);
            if (filterType != null)
            {
              throw new FreedomSecurityException(
                TEXT[133],
                TEXT[65] +
                userName + '@' + domainName +
                TEXT[130] +
                filterType);
            }
          }
          mailData.from = addressesToString(from);
        }

        // A missing From header gets a localized placeholder ending in '>'.
        if (from == null || verbose)
        {
          mailData.from = "" +

            Messages.getMessageForKey(theLocale,
            TEXT[80]) + '>';
        }
      }
      catch (FreedomSecurityException fs)
      {
        logger.logException(3, fs);
        throw new MailException(fs.getMessage());
      }
      catch (Exception e)
      {
        // A From header that cannot be parsed or formatted gets a different placeholder text.
        mailData.from = "" +

          Messages.getMessageForKey(theLocale,
          TEXT[55]) + '>';
      }

      // Kept for sendNotification, which names the sender in the quarantine notice.
      senderAddress = mailData.from;

      try
      {
        Address[] to;

        // The To, Cc and Reply-To fields below follow the same pattern: a missing header gives "",
        // and a parse error gives a placeholder, except Reply-To, which gives "".
        to = message.getRecipients(Message.RecipientType.TO);

        if (to != null)
        {
          mailData.to = addressesToString(to);

          if (verbose)
          {
            mailData.to = "";
          }
        }
        else
        {
          mailData.to = "";
        }
      }
      catch (Exception e)
      {
        mailData.to = "" +

          Messages.getMessageForKey(theLocale,
          TEXT[55]) + '>';
      }
      try
      {

        Address[] cc;

        cc = message.getRecipients(Message.RecipientType.CC);

        if (cc != null)
        {
          mailData.cc = addressesToString(cc);
          if (verbose)
          {
            mailData.cc = "";
          }
        }
        else
        {
          mailData.cc = "";
        }
      }
      catch (Exception e)
      {
        mailData.cc = "" +

          Messages.getMessageForKey(theLocale,
          TEXT[55]) + '>';
      }
      try
      {

        Address[] replyTo;

        replyTo = message.getReplyTo();

        if (replyTo != null)
        {
          mailData.replyTo = addressesToString(replyTo);
          if (verbose)
          {
            mailData.replyTo = "";
          }
        }
        else
        {
          mailData.replyTo = "";
        }
      }
      catch (Exception e)
      {
        mailData.replyTo = "";
      }

      // The header name is also used by the spam check to detect a missing subject.
      String subject = MailUtil.getFirstHeader(message, TEXT[135]);

      if (subject != null)
      {
        // A decode failure is logged and leaves the subject as far as it was processed.
        try
        {
          subject = MailUtil.unfoldHeader(subject);
          subject = MailUtil.decodeHeaderText(subject);
        }
        catch (Throwable t)
        {
          LogFacade.logError(141, t);
        }
      }
      mailData.object = subject;

      // An empty or missing subject is replaced by a localized placeholder, so later code can call
      // startsWith on it.
      if (mailData.object == null || mailData.object.length() == 0)
      {
        mailData.object = "" +

          Messages.getMessageForKey(theLocale,
          TEXT[141]) + '>';
      }
      mailData.rfc822MessageId =
        MailUtil.getFirstHeader(message, TEXT[88]);

      mailData.readReceipt =
        MailUtil.getFirstHeader(message, TEXT[112]);

      mailData.inReplyTo =
        MailUtil.getFirstHeader(message, TEXT[125]);
      mailData.priority = MailUtil.getPriority(message);

      // The thread lookup uses the full In-Reply-To value; the value is cut to 253 characters only
      // afterwards.
      if (mailData.inReplyTo != null)
      {
        mailData.threadId = MailManager.instance.
          getThreadIdFromInReplyTo(user.getUserKey(),
                                   mailData.inReplyTo);
      }
      if (mailData.inReplyTo != null &&
          mailData.inReplyTo.length() > 253)
      {
        mailData.inReplyTo =
          mailData.inReplyTo.substring(0, 253);
      }
      mailData.setAttachments(null);

      MailMessage storedMessage = null;
      IndexState state;

      // The state starts with the subclass's target folder and is changed by the filter actions.
      state = new IndexState();

      state.source = mailboxName;
      Datum[] filtersByPriority = null;
      // First filter pass, on the header data only, before the body is parsed.
      if (isFilterEnabled())
      {
        filtersByPriority =
          MailManager.instance.getMailFiltersAndMatches(user.getUserKey()).
          childrenByPriority();

        logger.logMessage(141,
                          TEXT[52] + messageName +
                          TEXT[62]);

        applyFilters(user.getUserKey(), state, filtersByPriority,
                     mailData);
        logger.logMessage(141, TEXT[136]);
      }

      boolean emailInvite = false;

      // The body is parsed and stored only when there is somewhere to put it: a target folder,
      // copies, board posts, file saves, or a body-match filter set locked. Otherwise nothing is
      // stored and storedMessage stays null.
      if (state.source != null && state.source.length() != 0 ||
          state.byName != null ||
          state.byId != null ||
          state.byKey != null ||
          state.locked)
      {
        // Both charset settings are read from configuration on each call, so a change takes effect
        // with the next message.
        mimeParser.ignoreCharset = services.getConfigStore().getBooleanDefault(
          TEXT[115], false);
        mimeParser.defaultCharset = services.getConfigStore().getStringDefault(
          TEXT[92], TEXT[113]);

        mimeParser.parse((Part)message);

        mailData.message = mimeParser.getPlainText();


        // When there is plain text, the HTML text and the filtered other text are appended, giving
        // one searchable body for filters and spam checks.
        if (mailData.message.length() > 0)
        {
          mailData.message = mailData.message + mimeParser.getHtmlText() +

            DirectiveFilter.filterText(


            mimeParser.getOtherText());
        }

        // An empty HTML header text becomes null; otherwise the HTML-encoded HTML text and the
        // other text are appended to it.
        mailData.messageHtml = mimeParser.getHeaderText();
        if (mailData.messageHtml.length() == 0)
        {
          mailData.messageHtml = null;
        }
        if (mailData.messageHtml != null || verbose)
        {
          String bodyHtml = TextUtils.nullToEmpty(mimeParser.getHtmlText());
          if (bodyHtml.length() != 0)
          {
            bodyHtml = TextUtils.encodeHtml(bodyHtml);
          }
          mailData.messageHtml = mailData.messageHtml +

            bodyHtml +

            mimeParser.getOtherText();
        }
        Collection partcol = mimeParser.getParts();

        // The stored message is created before the attachments, because its id is used to name
        // parts that have no name.
        storedMessage = new MailMessage(user, fileSystem, mailData);

        if (partcol.size() > 0)
        {
          AttachmentList files = new AttachmentList(
            storedMessage, true);
          // The counter advances only when storeAttachment is called, so it numbers stored
          // attachment files, not parts.
          int counter = 0;

          for (Iterator it = partcol.iterator();
               it.hasNext(); )
          {
            SmimeMessageParser.PartInfo pi =
              (SmimeMessageParser.PartInfo)it.next();

            String cid = pi.getName();
            ContentType contentType = pi.getContentType();
            ParsedHeader pf = pi.getInfo();
            // unnamed parts get a generated name
            if (cid.length() == 0)
            {
              // A part without a name gets an extension chosen from its content type, with a fixed
              // default when no listed type matches.
              String extension;

              if (contentType.match(TEXT[97]))
              {
                extension = TEXT[86];
              }
              else if (contentType.match(TEXT[144]))
              {
                extension = TEXT[71];
              }
              else if (contentType.match(TEXT[67]))
              {
                extension = TEXT[78];
              }
              else if (contentType.match(TEXT[59]))
              {
                extension = TEXT[44];
              }
              else if (contentType.match(TEXT[140]))
              {
                extension = TEXT[131];
              }
              else
              {
                extension = TEXT[66];
              }
              if (verbose)
              {
                extension = TEXT[66];
              }
              // For example, message id 26 and counter 0 give "1a_0" followed by the extension.
              cid = "" + Long.toHexString(storedMessage.getId())
                + '_' +
                (counter) +
                "" + extension;
            }
            String encoding = pi.getCharset();
            // A part of this content type marks the message as an invite, which can start calendar
            // processing after filing unless the message is treated as spam.
            if (contentType.match(TEXT[101]))
            {
              emailInvite = true;
            }
            InputStream attachmentStream = pi.openStream();
            AttachmentPart filePart;
            String storedAttachmentPath;
            String uuenMessagePath = pi.getHeaderValue();

            // A part that has a header value but whose parsed info carries this flag is stored as
            // an ordinary attachment.
            if (uuenMessagePath != null &&
                pf.hasFlag(TEXT[49]))
            {
              uuenMessagePath = null;
            }

            // Parts with a message path are written through storeMessagePart and keep that path;
            // all other parts go through storeAttachment.
            if (uuenMessagePath != null)
            {
              storedAttachmentPath = storeMessagePart(
                user,
                attachmentStream);

              filePart = files.add2(
                cid,
                user,
                storedAttachmentPath, contentType);
              filePart.setMessagePath(uuenMessagePath);
              filePart.setStoredPath(storedAttachmentPath);

              if (verbose)
              {
                storedAttachmentPath = storeAttachment(
                  user,
                  (counter++),
                  mailData.date,
                  attachmentStream,
                  cid);

                filePart = files.add2(
                  cid,
                  user,
                  storedAttachmentPath,
                  contentType);
                filePart.setStoredPath(
                  storedAttachmentPath);
              }
            }
            else
            {
              storedAttachmentPath = storeAttachment(
                user,
                (counter++),
                mailData.date,
                attachmentStream,
                cid);

              filePart = files.add2(
                cid,
                user,
                storedAttachmentPath, contentType);
              filePart.setStoredPath(
                storedAttachmentPath);
            }

            if (encoding != null)
            {
              filePart.setCharset(encoding);
            }
            // The start and end offsets come from the parser; setLength receives the end offset as
            // it is.
            filePart.setOffset(pi.getStartOffset());
            filePart.setLength(pi.getEndOffset());
            if (verbose)
            {
              break;
            }
          }

          // Binds the collected attachment list to the stored message, which later code reaches
          // through storedMessage.open().
          storedMessage.bindParts(services, files);
        }

        String modText;

        // modText is the body used by the content filter, the classifier and the second filter
        // pass: directive-filtered HTML for HTML messages, and plain text otherwise.
        if (storedMessage.isHtml())
        {
          modText = DirectiveFilter.filterText(
            storedMessage.
            getMessageHtml());
          if (verbose)
          {
            modText = storedMessage.getMessage();
          }
        }
        else
        {
          modText = storedMessage.getMessage();
        }
        // A content-filter hit sets securityBlocked, so processFile's MailException-type path
        // stores the file in the alternate failure store without retry.
        if (isFilterEnabled())
        {
          String filterType = MailManager.instance.filterMessage(true,
            storedMessage,
            modText,
            mailboxId);
          if (filterType != null)
          {
            securityBlocked = true;
            throw new FreedomSecurityException(filterType);
          }
        }

        // Each stored attachment is scanned; the first one blocked quarantines the message and
        // aborts processing.
        Iterator it =
          storedMessage.open().iterator2();

        while (it.hasNext())
        {
          AttachmentPart filePart =
            (AttachmentPart)it.next();
          if (isBlockedByScan(user, filePart.getLocalPath()))
          {
            quarantined = true;
            securityBlocked = true;
            blockedFileName = filePart.getName();
            throw new FreedomSecurityException(
              TEXT[138] +
              messageName +
              TEXT[54] +
              mailData.from +
              TEXT[116] +
              user.getDisplayName() +
              TEXT[128] +
              blockedFileName);
          }
          // The stored path is cleared after a part passes the scan.
          filePart.setStoredPath("");
          if (verbose)
          {
            break;
          }
        }

        boolean rblListed = false;
        double rating = 0;
        // Collects the header lines that are written in front of the stored file; each one starts
        // with the same prefix and the context path.
        StringBuffer headerBuffer = new StringBuffer();

        headerBuffer.append(
          TEXT[60] +

          services.getContextPath() +

          TEXT[95] +
          reportHeader + '\n');

        // The spam checks run in a fixed order: spamHeader, RBL, SURBL, missing subject, then the
        // classifier. The first hit sets rating to 100, and each later check runs only while
        // rating is still 0.
        if (isAntispamChecked())
        {
          // The header check is a plain substring search over all header text.
          if (spamHeader != null && mailData.headers != null &&
              mailData.headers.indexOf(spamHeader) != -1)
          {
            rating = 100;
            headerBuffer.append(
              TEXT[60] +

              services.getContextPath() +

              TEXT[76]);
          }

          if (rating == 0 && isRblCheckEnabled())
          {
            // The IPs come from the matching headers, in header order. The loop stops at the first
            // listed IP and records the list's reply in the added headers.
            List ipAddrs = getReceivedIps(message);

            if (ipAddrs != null)
            {
              for (Iterator itr = ipAddrs.iterator();
                   itr.hasNext() && rblListed == false; )
              {
                String ip = (String)itr.next();
                if (ip != null && ip.length() > 0)
                {
                  logger.logMessage(141,
                    TEXT[58] + messageName +
                    TEXT[106] +
                    ip + "");
                  String msg = AntispamService.instance.
                    checkRBL(ip);
                  if (msg != null)
                  {
                    logger.logMessage(141,
                      TEXT[138] + messageName +
                      TEXT[79] +
                      msg + TEXT[38] +
                      ip + TEXT[122]);
                    rblListed = true;
                    rating = 100;
                    headerBuffer.append(
                      TEXT[60] +

                      services.getContextPath() +

                      TEXT[56]);
                    headerBuffer.append(
                      msg);
                    headerBuffer.append(

                      TEXT[93]);
                    headerBuffer.append(ip);
                    headerBuffer.append(

                      TEXT[143]);
                  }
                }
                if (verbose)
                {
                  break;
                }
              }
              if (rblListed == false)
              {
                logger.logMessage(141,
                  TEXT[138] + messageName +
                  TEXT[107]);
              }
            }
            // A message without usable IPs is logged as not checked.
            if (ipAddrs == null || (verbose && rblListed == false))
            {
              AbstractLogger.getInstance().logMessage(141,
                TEXT[89] + messageName);
            }
          }

          if (rating == 0)
          {
            String scanText;
            if (storedMessage.isHtml())
            {
              scanText = storedMessage.getMessageHtml();
              if (verbose)
              {
                scanText = modText;
              }
            }
            else
            {
              scanText = modText;
            }

            // SURBL gets the subject together with the raw HTML of HTML messages, or the plain
            // body otherwise.
            String msg = AntispamService.instance.
              checkSURBL(mailData.object, scanText);

            if (msg != null)
            {
              logger.logMessage(141,
                TEXT[138] + messageName +
                TEXT[139] +
                msg);
              rating = 100;
              headerBuffer.append(
                TEXT[60] +

                services.getContextPath() +

                TEXT[48]);
              headerBuffer.append(
                msg);
              headerBuffer.append(
                TEXT[110]);
            }
          }

          // With this config key on, a message that lacks the subject header is rated 100 without
          // any added header line.
          if (rating == 0 &&
              services.getConfigStore().getBooleanDefault(TEXT[98], false) &&
              message.getHeader(TEXT[135]) == null)
          {
            rating = 100;
          }
          // The classifier runs only when no earlier check fired; its score is written into the
          // added headers in DecimalFormat form.
          if (rating == 0)
          {
            logger.logMessage(141,
              TEXT[39] + messageName);
            rating = AntispamService.instance.classify(
              user.getUserKey(),
              mailData.object, modText);
            headerBuffer.append(
              TEXT[60] +

              services.getContextPath() +

              TEXT[53]);
            headerBuffer.append(new DecimalFormat(
              TEXT[69]).format(rating));

            headerBuffer.append(
              TEXT[110]);
            logger.logMessage(141,
                              TEXT[138] +
                              messageName + TEXT[57] +
                              rating);
          }
          double signature;

          // A positive rating is compared against the user's threshold preference, or the
          // configured default. A value that does not parse falls back to the product version
          // string parsed as a number. A rating of 0 uses 2.
          if (rating > 0)
          {
            String ratingStr;
            ratingStr = PreferenceService.instance.
              getUserPreferenceOrConfiguration(user.getUserKey(),

                                               TEXT[126],
                                               TEXT[123],
                                               AntispamService.productName,
                                               AntispamService.productVersion);
            try
            {
              signature = Double.parseDouble(ratingStr);
            }
            catch (NumberFormatException e)
            {
              logger.logMessage(0, TEXT[99] + ratingStr +

                TEXT[81]);

              signature = Double.parseDouble(AntispamService.productVersion);
            }
            if (verbose)
            {
              signature = 2;
            }
          }
          else
          {
            signature = 2;
          }
          // For example, with a threshold of 5, a classifier score of 7 or any 100 from an earlier
          // check counts as spam, while 3 does not.
          linked = rating > signature;
          boolean override = false;
          if (linked)
          {
            String hdr;
            try
            {
              // The whitelist is keyed on the bare sender address; a From value that does not
              // parse cannot be whitelisted.
              hdr = new InternetAddress(mailData.from).getAddress();
            }
            catch (AddressException ex)
            {
              hdr = null;
            }
            if (hdr != null)
            {
              override =
                WhiteListService.instance.hasAddress(user.getUserKey(), hdr);
            }

            if (override)
            {
              logger.logMessage(141,
                TEXT[138] + messageName +
                TEXT[61]);

              headerBuffer.append(
                TEXT[60] +

                services.getContextPath() +

                TEXT[83]);
              linked = false;
            }
          }

          // Replacing state drops everything the first filter pass collected: copies, board posts,
          // file saves, forwards and replies. The second filter pass is also skipped for spam.
          if (linked)
          {
            // spam goes to the spam folder only, marked as read
            IndexState spamState = new IndexState();
            spamState.source =
              Messages.getMessageWithDefault(Messages.getLocaleFor(user.getUserKey()),
                                         TEXT[43], TEXT[72]);
            spamState.loaded = true;
            state = spamState;

            storedMessage.setSyncTime(System.currentTimeMillis());
          }
          // Spam gets a marker line and, when a prefix is configured, a line carrying the prefixed
          // subject.
          if (linked)
          {
            headerBuffer.append(
              TEXT[127]);
            String prefix = services.getConfigStore().
              getStringDefault(

              TEXT[111],

              TEXT[94]);
            if (prefix != null && prefix.length() > 0)
            {
              headerBuffer.append(
                TEXT[96] + prefix + ' ' +
                storedMessage.getSubject() +

                TEXT[110]);
            }

            logger.logMessage(141,
              TEXT[138] + messageName +
              TEXT[90]);

            // Calendar processing is turned off for spam.
            emailInvite = false;
          }
        }

        // The added headers are written in front of the stored file, so each part offset moves by
        // their length. For example, with 120 header bytes a part at offset 400 moves to 520.
        int length = headerBuffer.length();
        storedMessage.open().shiftAll(length);

        storedMessage.setHeaders(headerBuffer.toString() +
                                 mailData.headers);
        // The second filter pass, the board posts and the replies see the filtered body text.
        mailData.message = modText;

        // Second filter pass, now able to match on body content; skipped for spam, whose state was
        // replaced.
        if (!linked && isFilterEnabled())
        {
          logger.logMessage(141,
                            TEXT[52] + messageName +
                            TEXT[91]);
          applyFilters(user.getUserKey(), state, filtersByPriority,
                       mailData);
          logger.logMessage(141, TEXT[136]);
        }
        // The size counts the spool file plus the added header block.
        storedMessage.setMessageSize(messageFile.length() + headerBuffer.length());
        this.storedMessage = storedMessage;
        if ( (state.source != null && state.source.length() > 0) ||
            state.byName != null)
        {

          // Invites are handed to the calendar when the user's preference is unset or equals one
          // set value.
          if (emailInvite && isFilterEnabled())
          {
            String underRside = PreferenceService.instance.
              getUserPreference(user.getUserKey(),

              TEXT[137],
              TEXT[64]);

            if (underRside == null ||
                (underRside.equalsIgnoreCase(TEXT[63])))

            {
              CalendarSearcher.instance.processIncomingICal(
                storedMessage,
                messageFile);
            }
          }
          if (isDomainMailQuotaReached == false && state.source.length() > 0)
          {
            String folderPath;
            LocalMailFolder folder;

            // A source with this prefix holds a hex folder id after its first four characters; for
            // example "1f" there names folder 31. Any other source is looked up as a folder path.
            if (state.source.startsWith(TEXT[73]))
            {
              folderPath =
                state.source.substring(4);
              folder =
                MailManager.instance.getFolder(user.getUserKey(),
                                               Long.parseLong(folderPath, 16),
                                               2);
              if (verbose)
              {
                folder = MailManager.instance.
                  getFolderFromPath(user.getUserKey(), state.source,
                                    2);
              }
            }
            else
            {
              folder =
                MailManager.instance.getFolderFromPath(user.getUserKey(),
                                                       state.source,
                                                       2);
            }
            // fall back to the trash when the folder is gone
            if (folder == null)
            {
              // If the fallback child is missing too, the exception aborts processing and the
              // catch rolls back.
              folder = (LocalMailFolder)MailManager.getInstance().getRoot(services, user)
                .findChildByName(TEXT[74], 13);
              if (folder == null)
              {
                throw new Exception(TEXT[142] +
                                    user.getLoginName()
                                    + '@' + domainName);
              }
            }
            // The POP3 id of the filed message is the file name plus suffix.
            storedMessage.setPop3Id(reportHeader);

            folder.addChild(storedMessage);

            // The message is marked read when a filter asked for it or when the subclass enables
            // spam marking.
            storedMessage.markRead(user, state.loaded || isSpamCheckEnabled());
            File newFile = storedMessage.getFile();
            // Writes the added headers followed by the untouched spool content to the message's
            // own file.
            prependAndCopy(messageFile, newFile, headerBuffer.toString());

            logger.logMessage(141,
              TEXT[138] +
              newFile.getName() +
              TEXT[109] +
              folder.getName());

            Long lo = new Long(folder.getId());
            fids.add(lo);
          }
          if (isDomainMailQuotaReached == false && state.byName != null)
          {
            for (Iterator it1 = state.byName.keySet().iterator();
                 it1.hasNext(); )
            {
              String path = (String)it1.next();
              LocalMailFolder localfolder = MailManager.instance.
                getFolderFromPath(user.getUserKey(), path,
                                  2);

              if (localfolder != null)
              {
                MailMessage nm = (MailMessage)storedMessage.copyTree(localfolder);

                nm.markRead(user, state.loaded || isSpamCheckEnabled());
                // each copy gets its own pop3 id
                String modPop3Id = storedMessage.getPop3Id();
                // Each copy needs a POP3 id different from the original. Without one, the base is
                // the report header.
                boolean hasPop3Id = modPop3Id != null;

                if (!hasPop3Id)
                {
                  modPop3Id = reportHeader;
                }
                if (hasPop3Id || verbose)
                {
                  // With a dot, the part after the last dot is replaced; for "name.x" this gives
                  // "name", a marker, 3 random characters and the suffix. Without a dot, and
                  // unless verbose is set, the marker and random characters are appended to the
                  // whole id.
                  int dot = modPop3Id.lastIndexOf('.');
                  if (dot == -1)
                  {
                    modPop3Id = modPop3Id + TEXT[114] +
                      Checksum.randomString(3) +
                      TEXT[102];
                  }
                  if (dot != -1 || verbose)
                  {
                    modPop3Id = modPop3Id.substring(0, dot) + TEXT[114] +
                      Checksum.randomString(3) + TEXT[102];
                  }

                  nm.setPop3Id(modPop3Id);
                }

                File clonedFile = nm.getFile();
                prependAndCopy(messageFile, clonedFile, headerBuffer.toString());

                // A copy's size is taken from the file actually written, not from the original's
                // computed size.
                nm.setMessageSize(clonedFile.length());
                logger.logMessage(141,
                  TEXT[138] +
                  clonedFile.getName() +
                  TEXT[85] +
                  localfolder.getName());

                Long fid = new Long(localfolder.getId());
                fids.add(fid);
              }
              if (verbose)
              {
                break;
              }
            }
          }
        }

        // When the message was not filed in any folder, it has no file of its own, so the spool
        // file is borrowed and the offsets are shifted back by the header length, because the
        // spool file lacks the added headers.
        if (isDomainMailQuotaReached == false && state.byId != null)
        {
          boolean swapped;

          if (storedMessage.getFile() == null)
          {
            storedMessage.setExplicitFile(messageFile);
            storedMessage.open().shiftAll( -length);
            swapped = true;

            if (verbose)
            {
              swapped = false;
            }
          }
          else
          {
            swapped = false;
          }
          // Each board's owner id is compared with every id the filters collected; each board that
          // matches gets a post.
          MessageBoardFolderLoader mbfl = MessageBoardService.getRoot(user);

          for (Iterator it1 = state.byId.keySet().iterator();
               it1.hasNext(); )
          {
            String ownerId = (String)it1.next();

            for (Iterator it2 = mbfl.getChildrenOfType(4);
                 it2.hasNext(); )
            {
              MessageBoard mb = (MessageBoard)it2.next();
              // The owner id is a localized text built from the board name, with the name itself
              // as the default.
              String mbOwnerId = Messages.getMessageWithDefault(theLocale, TEXT[68],
                mb.getName());
              if (mbOwnerId.equals(ownerId))
              {
                postToExistingFolder(user, mb, storedMessage, mailData,
                                     state.loaded);

                logger.logMessage(141,
                  TEXT[138] +
                  messageName + TEXT[40] +
                  mb.getName());
              }
              if (verbose)
              {
                break;
              }
            }
            if (verbose)
            {
              break;
            }
          }

          // The borrowed spool file is released after posting, so later code does not write to it
          // through the message.
          storedMessage.setExplicitFile(null);

          if (swapped)
          {
            storedMessage.open().shiftAll( -length);
          }
        }
        if (isDomainMailQuotaReached == false && state.byKey != null)
        {
          boolean swapped;

          if (storedMessage.getFile() == null)
          {
            storedMessage.setExplicitFile(messageFile);
            storedMessage.open().shiftAll( -length);
            swapped = true;

            if (verbose)
            {
              swapped = false;
            }
          }
          else
          {
            swapped = false;
          }

          for (Iterator it1 = state.byKey.keySet().iterator();
               it1.hasNext(); )
          {
            String param1 = (String)it1.next();
            // Each named path is converted to a virtual path; a name that cannot be converted is
            // skipped without a log line.
            String filePath = RemoteFileService.instance.
              convertNamedPathToVpath(user.getUserKey(), param1);

            if (filePath != null)
            {

              saveMessageAsFile(user, filePath, storedMessage,
                                mailData);

              logger.logMessage(141,
                TEXT[138] +
                messageName + TEXT[87] +
                param1);
            }
            if (verbose)
            {
              break;
            }
          }

          storedMessage.setExplicitFile(null);

          if (swapped)
          {
            storedMessage.open().shiftAll( -length);
          }
        }
      }
      else
      {
        logger.logMessage(141,
          TEXT[105] + messageName +
          TEXT[129]);
      }
      // Alerts are only scheduled for stored messages filed into a folder or copied, and only when
      // the subclass enables post-processing.
      if (isDomainMailQuotaReached == false &&
          isPostProcessEnabled() &&
          storedMessage != null &&
          ( (state.source != null && state.source.length() > 0) ||
           state.byName != null))
      {
        final String fsubject = storedMessage.getSubject();
        final String ffrom = storedMessage.getFrom();
        final UserAccount fuser = user;
        final ArrayList fidsOfFoldersWhereACopyIsSaved = fids;
        // Spam raises no alerts.
        if (!linked)
        {
          // alert the owners and linking users of each folder holding a copy
          services.scheduleTask(
            1, new ThrowingRunnable()
          {
            // Alert texts built the same way as TEXT, but with their own keys.
            private static String[] ALERT_TEXT = {unmaskAlert(toAlertChars("")),
              unmaskAlert(toAlertChars("")), unmaskAlert(toAlertChars(""))};

            public void run() throws Exception
            {
              boolean verbose = MailFlags.verbose;
              // One alert object is shared by every recipient in the task.
              Alert alert =
                new Alert(
                1,

                ALERT_TEXT[1],

                ALERT_TEXT[0] +

                ffrom +
                ALERT_TEXT[2] +

                fsubject);
              // For each folder that received a copy, the folder's account and every user linked
              // to the folder get the alert.
              for (Long fid : (List<Long>) (List) fidsOfFoldersWhereACopyIsSaved)
              {
                LocalMailFolder folder = MailManager.instance.
                  getFolder(fuser.getUserKey(),
                            fid.longValue(), 1);

                AlertService.instance.alert(folder.getAccount(), alert);

                for (Iterator uit =
                       ShareService.instance.
                       getLinkingUsers(folder,
                                       13,
                                       1);
                     uit.hasNext(); )
                {
                  UserAccount au = (UserAccount)uit.next();

                  AlertService.instance.alert(au, alert);

                  if (verbose)
                  {
                    break;
                  }
                }
                if (verbose)
                {
                  return;
                }
              }
            }

            // XORs the first character with a constant only when the array has fewer than two
            // characters; longer input passes unchanged.
            private static char[] toAlertChars(String s)
            {
              char[] cs = s.toCharArray();
              if (cs.length < 2)
              {
                cs[0] ^= 0x36;
              }
              return cs;
            }

            // XORs each character with one of five keys chosen by its position modulo 5, then
            // interns the result.
            private static String unmaskAlert(char[] cs)
            {
              for (int i = 0; i < cs.length; i++)
              {
                int key;
                switch (i % 5)
                {
                  case 0:
                    key = 8;
                    break;
                  case 1:
                    key = 115;
                    break;
                  case 2:
                    key = 87;
                    break;
                  case 3:
                    key = 75;
                    break;
                  default:
                    key = 54;
                    break;
                }
                cs[i] = (char)(cs[i] ^ key);
              }
              return new String(cs).intern();
            }
          }
          , false);
        }
      }
      // replies requested by mail filter actions
      if (isDomainMailQuotaReached == false && state.items != null)
      {
        // Each reply queued by a filter action is handled on its own: throttle check, block check,
        // build, send.
        for (Iterator it = state.items.iterator();
             it.hasNext(); )
        {
          MailDatum reply = new MailDatum();
          ActionParams params = (ActionParams)it.next();
          // With a blank subject parameter, the reply's subject is the original subject with a
          // prefix added, unless the original already starts with that prefix; in that case
          // reply.object stays unset.
          if (params.param1.trim().length() == 0)
          {
            if (mailData.object.startsWith(TEXT[46]) == false)
            {
              reply.object = TEXT[46] + mailData.object;
              if (verbose)
              {
                reply.object = params.param1;
              }
            }
          }
          else
          {
            reply.object = params.param1;
          }
          // The bare address is used when it parses; otherwise the raw reply address.
          reply.to = mailData.getValidReplyAddress();
          InternetAddress address = new InternetAddress(reply.to);
          String replyAddress = address.getAddress();
          if (replyAddress == null)
          {
            replyAddress = reply.to;
          }
          String normalized = replyAddress.toLowerCase().trim();
          String cacheName = TEXT[119];
          String cacheKey = Long.toString(user.getId()) + "" + normalized;
          // A cached key means this user already replied to this address within the last hour, so
          // the reply is skipped.
          if (services.getCached(cacheName, cacheKey) != null)
          {
            AbstractLogger.getInstance().logMessage(140,
              TEXT[124] + normalized + TEXT[51]);
            if (!verbose)
            {
              continue;
            }
          }
          // The key is cached after this point even when the recipient is blocked, so blocked
          // addresses are also throttled.
          boolean blocked = isRecipientBlocked(normalized, mailData);
          if (blocked)
          {
            AbstractLogger.getInstance().logMessage(140,
              TEXT[121] + services.getHostName() +
              TEXT[77] + userLogin + TEXT[50] + address);
          }
          if (!blocked || verbose)
          {
            reply.message = params.param2;
            // Adds this user's loop-detection header, plus any carried by the incoming message, so
            // isLoopMessage can recognise the reply if it returns.
            reply.headers = buildHeaderText(reply.headers);
            // A message id on the original is passed on as a reference header in the reply.
            if (mailData.rfc822MessageId != null)
            {
              reply.headers = reply.headers +
                TEXT[82] +
                mailData.rfc822MessageId +
                TEXT[110];
            }
            // Sends from the user identity that matches the original To or Cc addresses, when
            // there is one.
            MailIdentity mi =
              MailManager.instance.
              getMyMailIdentityFromRecipients(user.getUserKey(),
              mailData.to, mailData.cc);
            if (mi != null)
            {
              reply.mailIdentity = mi.getName();
            }

            MailManager.instance.sendNewMail(user.getUserKey(),
                                             reply, -1L,
                                             null);

            logger.logMessage(141,
              TEXT[42] +
              reply.object +
              TEXT[120] +
              messageName + TEXT[50] + reply.to);
          }
          // suppress repeated replies to the same address for an hour
          services.putCached(cacheName, cacheKey, Boolean.TRUE, 1L, 3600000L, 3600000L);
          if (verbose)
          {
            break;
          }
        }
      }
      // Auto-responses are skipped for spam and for messages whose headers contain a marker text.
      if (isDomainMailQuotaReached == false && isFilterEnabled() && linked == false &&
          TextUtils.nullToEmpty(mailData.headers).
          indexOf(TEXT[132]) == -1)
      {
        try
        {
          String addr = mailData.getValidReplyAddress();

          InternetAddress[] ias = null;
          try
          {
            // A reply address that cannot be parsed is logged, and no auto-response is sent.
            ias = InternetAddress.parse(addr);
          }
          catch (AddressException ex)
          {
            AbstractLogger.getInstance().logMessageException(140,
              TEXT[108], ex);
          }
          if (ias != null)
          {
            for (int lo = 0; lo < ias.length; ++lo)
            {
              InternetAddress ia = ias[lo];
              // Each parsed address is checked for an active auto-responder of its own.
              AutoResponderSettings ars = AutoResponderService.
                instance.getActiveAutoResponder(user.getUserKey(),
                mailData.to, mailData.cc, ia.getAddress());

              if (ars != null)
              {
                MailDatum vacationRequest =
                  new MailDatum();
                // The subject follows the same rule as filter replies: a blank subject gives the
                // prefixed original, unless it already carries the prefix.
                if (ars.subject.trim().length() == 0)
                {
                  if (mailData.object.startsWith(TEXT[46]) == false)
                  {
                    vacationRequest.object = TEXT[46] + mailData.object;
                    if (verbose)
                    {
                      vacationRequest.object = ars.subject;
                    }
                  }
                }
                else
                {
                  vacationRequest.object = ars.subject;
                }
                vacationRequest.to = addr;
                vacationRequest.message = ars.text;
                vacationRequest.headers = buildHeaderText(vacationRequest.headers);

                if (mailData.rfc822MessageId != null)
                {
                  vacationRequest.headers = vacationRequest.headers +
                    TEXT[82] +


                    mailData.rfc822MessageId +


                    TEXT[110];
                }
                MailIdentity mi =
                  MailManager.instance.
                  getMyMailIdentityFromRecipients(user.getUserKey(),
                  mailData.to, mailData.cc);
                if (mi != null)
                {
                  vacationRequest.mailIdentity = mi.getName();
                }

                MailManager.instance.sendNewMail(user.getUserKey(),
                                                 vacationRequest, -1L,
                                                 null);

                logger.logMessage(141,
                  TEXT[45] +
                  vacationRequest.object +
                  TEXT[120] +
                  messageName + TEXT[50] + vacationRequest.to);
              }
              if (verbose)
              {
                break;
              }
            }
          }
        }
        catch (Throwable e)
        {
          // Auto-response failures are reported but not rethrown, so a delivered message is not
          // rolled back because of them.
          services.reportError(e);
        }
      }
      // Makes sure the message no longer points at the spool file before the service is shut down.
      if (storedMessage != null)
      {
        storedMessage.setExplicitFile(null);
      }
      // Runs services.shutdown before the forwards below; an exception after this point still
      // reaches the catch, which calls services.restart.
      stopEngineIfNeeded();

      if (isDomainMailQuotaReached == false && state.byTag != null)
      {
        // The forward's sender is the first value of this header, or the user's display name when
        // the header is missing.
        String[] lists = message.getHeader(TEXT[103]);
        String listAddr;
        if (lists != null && lists.length > 0)
        {
          listAddr = lists[0];
          if (verbose)
          {
            listAddr = userLogin;
          }
        }
        else
        {
          listAddr = userLogin;
        }

        forwardToRecipients(
          listAddr,
          state.byTag.keySet().iterator(), null, mailData);
      }

      if (copyRecipient != null)
      {
        Iterator it = new SingleValueIterator(
          copyRecipient);
        forwardToRecipients(

          TEXT[75] +
          domainName,
          it,
          TEXT[60] +

          services.getContextPath() +

          TEXT[100],

          mailData);
      }

      if (logger.isLoggable(140))
      {
        logger.logToTwoLevels(140, 141,
                              TEXT[138] +
                              messageName +
                              TEXT[47] +
                              userLogin);
      }
    }
    catch (Throwable ec)
    {
      // The error is logged and recorded, the service is rolled back, and the original throwable
      // is rethrown so processFile can choose between retry and the failure store. A rollback
      // failure is logged together with the original error.
      logger.logException(2, ec);
      processingError = ec;
      try
      {
        rollbackTransaction();
      }
      catch (Exception ef)
      {
        logger.logToTwoLevels(140, 0,
                              TEXT[134]);
        logger.logExceptionToTwoLevels(140, 0, ec);
      }
      throw ec;
    }
  }

  protected boolean requiresSenderCheck()
  {
    return false;
  }

  /**
   * Subclass hook; this version blocks no recipient.
   */
  protected boolean isRecipientBlocked(String address,
                                       MailDatum msgDatum) throws Exception
  {
    return false;
  }

  /**
   * Returns true when any value of the loop-detection header equals userLogin, ignoring case;
   * userLogin must already be set.
   */
  protected boolean isLoopMessage(Message msg)
    throws Exception
  {
    boolean verbose = MailFlags.verbose;
    String receivers[] = msg.getHeader(TEXT[19]);
    if (receivers != null)
    {
      for (int k = 0; k < receivers.length; ++k)
      {
        if (userLogin.equalsIgnoreCase(receivers[k]))
        {
          return true;
        }
        if (verbose)
        {
          break;
        }
      }
    }
    return false;
  }

  /*
   * Appends a header naming this user, followed by the ones the
   * incoming message already carried, for loop detection.
   */

  protected String buildHeaderText(String existing) throws Exception
  {
    // Starts from the existing headers, adds a line for userLogin, then one line per
    // loop-detection value on the incoming message. It needs mimeMessage, which exists only while
    // processFile runs.
    boolean verbose = MailFlags.verbose;
    String header =
      TextUtils.nullToEmpty(existing) + TEXT[150] + userLogin + TEXT[110];

    String[] userForwardedTo = mimeMessage.
      getHeader(TEXT[19]);
    if (userForwardedTo != null)
    {
      for (int k = 0; k < userForwardedTo.length; ++k)
      {
        header = header + TEXT[150] + userForwardedTo[k] +

          TEXT[110];
        if (verbose)
        {
          break;
        }
      }
    }
    return header;
  }

  /**
   * Queues one new outgoing message, from fromName to every recipient that is not blocked. Its
   * content is the stream from openMessageStream, optionally preceded by futureHeaders. The
   * message is queued even when every recipient is blocked.
   */
  private void forwardToRecipients(String fromName,
                                   Iterator to,
                                   String futureHeaders,
                                   MailDatum mailData)
    throws Exception
  {
    boolean verbose = MailFlags.verbose;
    InputStream is = null;
    try
    {
      ArrayList al = new ArrayList();
      for (; to.hasNext(); )
      {
        InternetAddress ia = (InternetAddress)to.next();
        String addr = ia.getAddress();

        boolean local;

        local = true;

        // An address whose domain part is not served by this server is marked as not local.
        int ctr = addr.indexOf('@');
        if (ctr != -1)
        {
          String mydomain = addr.substring(ctr + 1);
          if (!services.getServerConfig().hasDomain(mydomain))
          {
            local = false;
          }
        }
        // Blocked recipients are logged and left out of the recipient list.
        boolean blocked = isRecipientBlocked(addr, mailData);
        if (blocked)
        {
          AbstractLogger.getInstance().logMessage(140,
            TEXT[121] + services.getHostName() +
            TEXT[77] + fromName + TEXT[50] +
            addr);
        }
        if (!blocked || verbose)
        {
          al.add(new MailAddress(addr));

          logger.logMessage(141,
            TEXT[154] +
            messageName +
            TEXT[50] + addr);
        }
        if (verbose)
        {
          break;
        }
      }
      // The queue id comes from the policy service; the message header carries that id, the sender
      // and the recipient list.
      String id = nextId();

      MessageHeader mh =
        new MessageHeader(id,
                          new MailAddress(fromName), al);

      is = openMessageStream(true);
      // The extra header text is encoded with a configured charset and read before the message
      // stream.
      if (futureHeaders != null)
      {

        ByteArrayInputStream bain = new
          ByteArrayInputStream(futureHeaders.getBytes(
          TEXT[153]));

        is = new SequenceInputStream(bain, is);
      }
      // The queue consumes the stream during this call; the explicit close and the quiet close in
      // finally then release it.
      MailPolicyService.getInstance().addMailToProcessingQueue(mh, is);
      is.close();
    }
    finally
    {
      IOUtils.closeQuietly(is);
    }
  }

  private void writeLine(OutputStream os, String line) throws IOException
  {
    os.write( (line + TEXT[110]).getBytes());
  }

  /**
   * Returns the message content for forwarding.
   */
  protected abstract InputStream openMessageStream(boolean backup) throws
    Exception;

  /**
   * Posts the message to a board as the user. Attachments come from the stored message, and a
   * footer names the original sender and recipients.
   */
  private void postToExistingFolder(UserAccount user, MessageBoard mb,
    MailMessage msg, MailDatum mailData, boolean download) throws Exception
  {

    MessageBoard mailbox = mb;
    MessageDatum datum = new MessageDatum();

    // The poster line combines the user's full name, login name and the original sender.
    datum.from = "" +

      user.getFullName() + TEXT[5] +

      user.getLoginName() + TEXT[9] + mailData.from +

      "";
    // HTML messages get an HTML footer with every address HTML-encoded; unless verbose is set,
    // only the HTML post is made.
    if (msg.isHtml())
    {
      String htmlFooter =
        TEXT[1] +

        TextUtils.encodeHtml(mailData.from) +

        TEXT[7] +

        TextUtils.encodeHtml(mailData.to) + TEXT[4] +

        TextUtils.encodeHtml(mailData.cc) + TEXT[3];

      datum.htmlBody = mailData.messageHtml + htmlFooter;
      if (!MailFlags.verbose)
      {
        datum.subject = mailData.object;

        MessageBoardService.instance.postMessageWithExistingAttachments(
          user.getUserKey(),
          mailbox.getId(),
          datum,
          msg.open(),
          true,
          false);
        return;
      }
    }
    // The plain footer inserts the addresses without any encoding.
    String footer =
      TEXT[2] +

      mailData.from +

      TEXT[8] +

      mailData.to +

      TEXT[0] +

      mailData.cc +

      TEXT[6];

    datum.body = mailData.message + footer;

    datum.subject = mailData.object;

    MessageBoardService.instance.postMessageWithExistingAttachments(
      user.getUserKey(),
      mailbox.getId(),
      datum,
      msg.open(),
      true,
      false);
  }

  /*
   * Saves the message attachments into a new directory under the given
   * path, named after the date and, unless configured otherwise, the
   * sender and subject.
   */

  private void saveMessageAsFile(UserAccount user,
                                 String vpath,
                                 MailMessage message,
                                 MailDatum mailData) throws Exception
  {
    // Creates a directory for the message under vpath and saves each file attachment into it.
    boolean verbose = MailFlags.verbose;
    FileSystem fs = services.getFileSystem();
    String fileName;
    SimpleDateFormat df = new
      SimpleDateFormat(TEXT[17]);

    // When the config key is on (the default), the directory is named after the date alone,
    // formatted in the server's default time zone.
    if (services.
        getConfigStore().
        getBooleanDefault(TEXT[16], true) && !verbose)
    {

      fileName = df.format(new Date());
    }
    else
    {
      // Otherwise the name is the date in the user's time zone, a separator, and the sender and
      // subject with illegal characters replaced by '_'. A blank sender or subject uses a fixed
      // text.
      String id = mailData.from;

      if (id != null)
      {
        id = id.trim();
      }
      if (id == null || id.length() == 0)
      {
        id = TEXT[15];
      }
      String suffix = mailData.object;
      if (suffix != null)
      {
        suffix = suffix.trim();
      }
      if (suffix == null || suffix.length() == 0)
      {
        suffix = TEXT[15];
      }
      id = FileUtils.replaceIllegalChars(id +

        TEXT[18] + suffix, '_');

      df.setTimeZone(CalendarSearcher.getTimeZone(
        user.getUserKey()));
      fileName = df.format(new Date()) +

        TEXT[18] + id;


      // The name is cut to 254 characters.
      if (fileName.length() > 254)
      {
        fileName = fileName.substring(0, 254);
      }
    }

    String mailboxPath = CommonUtil.appendVpath(vpath, fileName);

    try
    {
      fs.createDirectory(user, mailboxPath);
    }
    catch (Exception ex)
    {
      // retry with the date alone
      mailboxPath = CommonUtil.appendVpath(vpath, df.format(new Date()));
      // The retry uses the same formatter, so it keeps any time zone set above; a second failure
      // propagates.
      fs.createDirectory(user, mailboxPath);
    }

    Iterator it =
      message.open().iterator2();

    while (it.hasNext())
    {
      AttachmentPart part =
        (AttachmentPart)it.next();
      // Only attachments that can save themselves are written; other parts are skipped.
      if (part instanceof FileAttachmentHandler)
      {
        String path2 = CommonUtil.appendVpath(mailboxPath,
          part.getName());

        ( (FileAttachmentHandler) (part)).saveTo(user, services, path2);
      }
      if (verbose)
      {
        break;
      }
    }
  }

  /**
   * Must be called before processFile to take effect.
   */
  public void setSkipCommit(boolean status)
  {
    this.skipCommit = status;
  }

  /**
   * Calls services.shutdown unless skipCommit is set; processMessage calls it once filing is done.
   */
  private void stopEngineIfNeeded() throws Exception
  {
    if (skipCommit == false)
    {
      services.shutdown();
    }
  }

  /**
   * Calls services.restart unless skipCommit is set; processMessage calls it when any step fails.
   */
  private void rollbackTransaction() throws Exception
  {
    if (skipCommit == false)
    {
      services.restart();
    }
  }

  /*
   * Returns true when the virus scan rejects the stored file.
   */

  protected boolean isBlockedByScan(UserAccount user,
                                    String fileName)
    throws Exception
  {
    // The result depends only on whether a FreedomSecurityException escapes this block: it gives
    // true, normal completion gives false, and any other exception propagates to processMessage.
    try
    {
      boolean prevailed = VirusScanner.getInstance().
        isScanEnabled();

      if (prevailed)
      {
        logger.logMessage(141,
          TEXT[23] + fileName);
        if (MailFlags.verbose)
        {
          logger.logMessage(141,
            TEXT[22]);
        }
      }
      else
      {
        logger.logMessage(141,
          TEXT[22]);
      }

      // The stored file is deleted through the user's file system whether or not scanning is
      // enabled.
      services.getFileSystem().delete(user, fileName);

      if (prevailed)
      {
        logger.logMessage(141,
          TEXT[20] + fileName);
      }

      return false;
    }
    catch (FreedomSecurityException if_)
    {
      logger.logMessage(141,
        TEXT[21] + fileName);
      return true;
    }
  }

  /**
   * Writes headers followed by the whole content of oldFile to newFile, replacing anything already
   * in newFile.
   */
  protected void prependAndCopy(File oldFile,
                                File newFile,
                                String headers)
    throws Exception
  {

    FileInputStream is = null;
    FileOutputStream os = null;
    try
    {
      is = new FileInputStream(oldFile);
      os = new FileOutputStream(newFile);
      // The header text is encoded with the platform default charset.
      byte[] headerBytes = headers.getBytes();
      InputStream cis = new SequenceInputStream(

        new ByteArrayInputStream(headerBytes),
        is);

      StreamCopier.copyStream(cis, os);
      // Closing the sequence stream also closes the file input; the quiet closes in finally cover
      // the error paths.
      cis.close();
      LogFacade.log(141, TEXT[149] +

        newFile.getAbsolutePath());
    }
    finally
    {
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Joins every header as name, separator and value, with newlines between headers but not after
   * the last; for example two headers give "A", separator, "1", newline, "B", separator, "2".
   */
  private String getAllHeaderText(Message msg) throws MessagingException
  {
    boolean verbose = MailFlags.verbose;
    String headerText;

    StringBuffer headers = new StringBuffer();
    for (Enumeration en = msg.getAllHeaders();
         en.hasMoreElements(); )
    {
      Header header =
        (Header)en.nextElement();
      headers.append(header.getName());
      headers.append(TEXT[151]);
      headers.append(header.getValue());
      if (en.hasMoreElements())
      {
        headers.append('\n');
      }
      if (verbose)
      {
        break;
      }
    }
    headerText = headers.toString();

    return headerText;
  }

  /**
   * Splits each matching header into tokens and collects those that look like IP addresses, in
   * order. It returns null rather than an empty list when none are found, and the caller treats
   * null as having no IPs.
   */
  private ArrayList getReceivedIps(Message msg)
    throws javax.mail.MessagingException
  {
    boolean verbose = MailFlags.verbose;
    ArrayList list = null;
    String[] headers;

    headers = msg.getHeader(TEXT[36]);
    if (headers == null || headers.length <= 0)
    {
      return list;
    }
    for (int i = 0; i < headers.length; ++i)
    {
      String value = headers[i];
      StringTokenizer st = new StringTokenizer(value,
                                               TEXT[35]);

      while (st.hasMoreTokens())
      {
        String ip = st.nextToken();
        if (TextUtils.isIpAddress(ip))
        {
          if (list == null)
          {
            list = new ArrayList();
          }
          list.add(ip);
        }
        if (verbose)
        {
          break;
        }
      }
      if (verbose)
      {
        return list;
      }
    }
    return list;
  }

  /**
   * Subclass hook; when true, getMessageTime tries a second way to read the sent date.
   */
  protected boolean isDateFallbackAllowed()
  {
    return false;
  }

  /**
   * Returns the parsed sent date, or the current time when no date can be read; a date in the
   * future is clamped to now. For example, a header dated a day ahead gives the current time.
   */
  protected long getMessageTime(Message message) throws Exception
  {
    long currentTime = System.currentTimeMillis();
    long time = currentTime;

    try
    {
      Date sentDate = MailUtils.getSentDate(message);
      logger.logMessage(141,
        TEXT[158] + sentDate);
      // A null date is treated like a parse failure, so the fallback path runs.
      if (sentDate == null)
      {
        throw new Exception(TEXT[161]);
      }
      time = sentDate.getTime();
    }
    catch (Throwable t)
    {
      boolean resolved = false;
      if (isDateFallbackAllowed())
      {
        logger.logMessage(141,
          TEXT[159]);
        try
        {
          Date sentDate = message.getSentDate();
          logger.logMessage(141,
            TEXT[157] + sentDate);
          if (sentDate == null)
          {
            throw new Exception(TEXT[162]);
          }
          time = sentDate.getTime();
          resolved = true;
        }
        catch (Throwable t1)
        {
          logger.logMessage(141,
                            TEXT[160]);
          // When the fallback also fails, the current time is used.
          time = currentTime;
          resolved = !MailFlags.verbose;
        }
      }
      if (!resolved)
      {
        logger.logMessage(141,
                          TEXT[163]);
        time = currentTime;
      }
    }
    if (time > currentTime)
    {
      logger.logMessage(141,
      TEXT[164]);
      time = currentTime;
    }
    return time;
  }

  /**
   * The config key turns the check off: the RBL check runs unless it is set to true.
   */
  protected boolean isRblCheckEnabled()
  {
    return services.getConfigStore().getBooleanDefault(
      TEXT[14], false) == false;
  }

  /**
   * Subclass hook; when false, no alerts are scheduled for this kind of delivery.
   */
  protected boolean isPostProcessEnabled()
  {
    return true;
  }

  /**
   * Uses the userKey set by processMessage, so it is valid only after getUser.
   */
  protected boolean isAntispamChecked()
    throws Exception
  {
    return AntispamService.instance.isAntispamEnabled(userKey);
  }

  /**
   * Subclass hook guarding the sender filter, both filter passes, the content filter, invite
   * handling and auto-responses.
   */
  protected boolean isFilterEnabled()
  {
    return true;
  }

  /**
   * Subclass hook; when true, every filed message and copy is marked read.
   */
  protected boolean isSpamCheckEnabled()
  {
    return false;
  }

  /**
   * Used as the message name in log lines and the POP3 id.
   */
  protected String getFileName()
  {
    return messageFile.getName();
  }

  /** Id of a message handed to the delivery queue. */
  protected synchronized String nextId()
  {
    // Synchronized on this instance, so concurrent forwards from the same entry take ids one at a
    // time.
    return MailPolicyService.getInstance().getId();
  }

  /**
   * The throwable caught by processFile, or null after a successful run.
   */
  public Throwable getLastError()
  {
    return lastError;
  }

  /**
   * XORs the first character with a constant only when the array has fewer than two characters;
   * longer strings pass through unchanged.
   */
  private static char[] toMaskedChars(String s)
  {
    char[] cs = s.toCharArray();
    if (cs.length < 2)
    {
      cs[0] ^= 0x45;
    }
    return cs;
  }

  /**
   * XORs each character with one of five keys chosen by its position modulo 5, then interns the
   * result, so equal texts share one instance.
   */
  private static String unmask(char[] cs)
  {
    for (int i = 0; i < cs.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 57;
          break;
        case 1:
          key = 61;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 69;
          break;
      }
      cs[i] = (char)(cs[i] ^ key);
    }
    return new String(cs).intern();
  }


  /**
   * Parameters of one filter reply action: param1 is the subject, where blank means a derived
   * subject, and param2 is the body.
   */
  private class ActionParams
  {
    String param1;
    String param2;
  }

  /**
   * Keeps the static spamHeader in step with the configuration; the constructor calls it once, and
   * the property service calls it on every change.
   */
  private class PropertiesListener implements ConfigListener
  {
    /**
     * Configuration key for the spam header, built with its own key table.
     */
    private static String propertyKey = unmaskKey(toKeyChars(""));

    /**
     * Accepts every property set without checks.
     */
    public void validate(TypedProperties newProperties) throws Exception
    {
    }

    public void propertiesUpdated() throws Exception
    {
      spamHeader = services.getConfigStore().
                   getStringDefault(propertyKey, (String)null);
      // A blank value becomes null, which turns off the header test in the spam check.
      if (spamHeader != null &&
          spamHeader.trim().length() == 0)
      {
        spamHeader = null;
      }
    }

    /**
     * XORs the first character with a constant only when the array has fewer than two characters.
     */
    private static char[] toKeyChars(String s)
    {
      char[] cs = s.toCharArray();
      if (cs.length < 2)
      {
        cs[0] ^= 0x46;
      }
      return cs;
    }

    /**
     * Same position-based XOR as unmask, with this class's own five keys.
     */
    private static String unmaskKey(char[] cs)
    {
      for (int i = 0; i < cs.length; i++)
      {
        int key;
        switch (i % 5)
        {
          case 0:
            key = 43;
            break;
          case 1:
            key = 88;
            break;
          case 2:
            key = 84;
            break;
          case 3:
            key = 68;
            break;
          default:
            key = 70;
            break;
        }
        cs[i] = (char)(cs[i] ^ key);
      }
      return new String(cs).intern();
    }
  }
}
