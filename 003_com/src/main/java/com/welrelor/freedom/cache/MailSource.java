package com.welrelor.freedom.cache;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.embed.MarkerHeaderCodec;
import com.welrelor.freedom.embed.ReferenceHeaderCodec;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.FreedomFullCertRetriever;
import com.welrelor.freedom.plugin.FreedomMailPlugin;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.AutoResponderService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ConfigService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MessageBoardService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.service.WhiteListService;
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.sync.FileAttachmentItem;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.freedom.sync.MessageBoardFolder;
import com.welrelor.freedom.sync.MessageBoardSync;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.mail.MailException;
import com.welrelor.mail.MailFile;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.MailUtils;
import com.welrelor.mail.ParamHeader;
import com.welrelor.mail.SmimeMailParser;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.mime.CharsetDetector;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.DiskCache;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.StoredFile;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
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

//
// Base class for parsing a spooled mail file and delivering it to an account.
//
public abstract class MailSource {

   //
   // Storage configuration.
   //
   protected static ServerContext context;                  // instance of context
   protected File            messageFile;
   protected AbstractLogger  logger;
   protected String          errorMessage;

   // Storage config.
   protected StorageConfig   config;

   // Flag to prevent database transactions.
   private boolean           skipTransaction;

   static final int          MAX_ATTEMPTS = 1020;

   //
   // Static data.
   //
   private static StorageConfig filterConfig;

   //
   // Message data
   //
   protected long            accountId;
   protected UserKey         userKey;
   protected long            folderId;
   protected String          fromAddress;          // the From: address
   protected String          userName;             // the mail account recipient
   protected boolean         notifyOnError;
   private String            blockedName;          // name of attachment that was virus scanned and blocked
   private Throwable         processingError;
   private boolean           securityBlocked;
   private SmimeMailParser   messageParser = new SmimeMailParser();
   protected String          headerText;           // file name with the message suffix
   protected String          fileName;
   protected Message         mimeMessage;          // root MIME message
   private boolean           hasLargeAttachment;   // set when an attachment with a checked extension is found
   private long              largestAttachmentSize;  // will be used only if hasLargeAttachment is true.

   // Match state.
   protected Set<Long>       filterMatchedIds = new HashSet<Long>();

   private static String         excludedAddresses;

   // Spam header.
   protected static String       spamHeaderName;

   // The last error.
   private Throwable         lastError;

   //
   // Current message state.
   //
   public MailItem            currentMessage;

   // strict mode setting
   private static boolean        strictMode;

   // The stopProcessing flag is set if matched mail filter has the stopProcessing
   // property set.  This variable stops processing mail filter matches for the
   // remaining filters.
   private boolean            stopProcessing;

   private static String[]    strings = new String[] {
      /* 0 */ xorDecode(toXorChars("")),
      /* 1 */ xorDecode(toXorChars("")),
      /* 2 */ xorDecode(toXorChars("")),
      /* 3 */ xorDecode(toXorChars("")),
      /* 4 */ xorDecode(toXorChars("")),
      /* 5 */ xorDecode(toXorChars("")),
      /* 6 */ xorDecode(toXorChars("")),
      /* 7 */ xorDecode(toXorChars("")),
      /* 8 */ xorDecode(toXorChars("")),
      /* 9 */ xorDecode(toXorChars("")),
      /* 10 */ xorDecode(toXorChars("")),
      /* 11 */ xorDecode(toXorChars("")),
      /* 12 */ xorDecode(toXorChars("")),
      /* 13 */ xorDecode(toXorChars("")),
      /* 14 */ xorDecode(toXorChars("")),
      /* 15 */ xorDecode(toXorChars("")),
      /* 16 */ xorDecode(toXorChars("")),
      /* 17 */ xorDecode(toXorChars("")),
      /* 18 */ xorDecode(toXorChars("")),
      /* 19 */ xorDecode(toXorChars("")),
      /* 20 */ xorDecode(toXorChars("")),
      /* 21 */ xorDecode(toXorChars("")),
      /* 22 */ xorDecode(toXorChars("")),
      /* 23 */ xorDecode(toXorChars("")),
      /* 24 */ xorDecode(toXorChars("")),
      /* 25 */ xorDecode(toXorChars("")),
      /* 26 */ xorDecode(toXorChars("")),
      /* 27 */ xorDecode(toXorChars("")),
      /* 28 */ xorDecode(toXorChars("")),
      /* 29 */ xorDecode(toXorChars("")),
      /* 30 */ xorDecode(toXorChars("")),
      /* 31 */ xorDecode(toXorChars("")),
      /* 32 */ xorDecode(toXorChars("")),
      /* 33 */ xorDecode(toXorChars("")),
      /* 34 */ xorDecode(toXorChars("")),
      /* 35 */ xorDecode(toXorChars("")),
      /* 36 */ xorDecode(toXorChars("")),
      /* 37 */ xorDecode(toXorChars("")),
      /* 38 */ xorDecode(toXorChars("")),
      /* 39 */ xorDecode(toXorChars("")),
      /* 40 */ xorDecode(toXorChars("")),
      /* 41 */ xorDecode(toXorChars("")),
      /* 42 */ xorDecode(toXorChars("")),
      /* 43 */ xorDecode(toXorChars("")),
      /* 44 */ xorDecode(toXorChars("")),
      /* 45 */ xorDecode(toXorChars("")),
      /* 46 */ xorDecode(toXorChars("")),
      /* 47 */ xorDecode(toXorChars("")),
      /* 48 */ xorDecode(toXorChars("")),
      /* 49 */ xorDecode(toXorChars("")),
      /* 50 */ xorDecode(toXorChars("")),
      /* 51 */ xorDecode(toXorChars("")),
      /* 52 */ xorDecode(toXorChars("")),
      /* 53 */ xorDecode(toXorChars("")),
      /* 54 */ xorDecode(toXorChars("")),
      /* 55 */ xorDecode(toXorChars("")),
      /* 56 */ xorDecode(toXorChars("")),
      /* 57 */ xorDecode(toXorChars("")),
      /* 58 */ xorDecode(toXorChars("")),
      /* 59 */ xorDecode(toXorChars("")),
      /* 60 */ xorDecode(toXorChars("")),
      /* 61 */ xorDecode(toXorChars("")),
      /* 62 */ xorDecode(toXorChars("")),
      /* 63 */ xorDecode(toXorChars("")),
      /* 64 */ xorDecode(toXorChars("")),
      /* 65 */ xorDecode(toXorChars("")),
      /* 66 */ xorDecode(toXorChars("")),
      /* 67 */ xorDecode(toXorChars("")),
      /* 68 */ xorDecode(toXorChars("")),
      /* 69 */ xorDecode(toXorChars("")),
      /* 70 */ xorDecode(toXorChars("")),
      /* 71 */ xorDecode(toXorChars("")),
      /* 72 */ xorDecode(toXorChars("")),
      /* 73 */ xorDecode(toXorChars("")),
      /* 74 */ xorDecode(toXorChars("")),
      /* 75 */ xorDecode(toXorChars("")),
      /* 76 */ xorDecode(toXorChars("")),
      /* 77 */ xorDecode(toXorChars("")),
      /* 78 */ xorDecode(toXorChars("")),
      /* 79 */ xorDecode(toXorChars("")),
      /* 80 */ xorDecode(toXorChars("")),
      /* 81 */ xorDecode(toXorChars("")),
      /* 82 */ xorDecode(toXorChars("")),
      /* 83 */ xorDecode(toXorChars("")),
      /* 84 */ xorDecode(toXorChars("")),
      /* 85 */ xorDecode(toXorChars("")),
      /* 86 */ xorDecode(toXorChars("")),
      /* 87 */ xorDecode(toXorChars("")),
      /* 88 */ xorDecode(toXorChars("")),
      /* 89 */ xorDecode(toXorChars("")),
      /* 90 */ xorDecode(toXorChars("")),
      /* 91 */ xorDecode(toXorChars("")),
      /* 92 */ xorDecode(toXorChars("")),
      /* 93 */ xorDecode(toXorChars("")),
      /* 94 */ xorDecode(toXorChars("")),
      /* 95 */ xorDecode(toXorChars("")),
      /* 96 */ xorDecode(toXorChars("")),
      /* 97 */ xorDecode(toXorChars("")),
      /* 98 */ xorDecode(toXorChars("")),
      /* 99 */ xorDecode(toXorChars("")),
      /* 100 */ xorDecode(toXorChars("")),
      /* 101 */ xorDecode(toXorChars("")),
      /* 102 */ xorDecode(toXorChars("")),
      /* 103 */ xorDecode(toXorChars("")),
      /* 104 */ xorDecode(toXorChars("")),
      /* 105 */ xorDecode(toXorChars("")),
      /* 106 */ xorDecode(toXorChars("")),
      /* 107 */ xorDecode(toXorChars("")),
      /* 108 */ xorDecode(toXorChars("")),
      /* 109 */ xorDecode(toXorChars("")),
      /* 110 */ xorDecode(toXorChars("")),
      /* 111 */ xorDecode(toXorChars("")),
      /* 112 */ xorDecode(toXorChars("")),
      /* 113 */ xorDecode(toXorChars("")),
      /* 114 */ xorDecode(toXorChars("")),
      /* 115 */ xorDecode(toXorChars("")),
      /* 116 */ xorDecode(toXorChars("")),
      /* 117 */ xorDecode(toXorChars("")),
      /* 118 */ xorDecode(toXorChars("")),
      /* 119 */ xorDecode(toXorChars("")),
      /* 120 */ xorDecode(toXorChars("")),
      /* 121 */ xorDecode(toXorChars("")),
      /* 122 */ xorDecode(toXorChars("")),
      /* 123 */ xorDecode(toXorChars("")),
      /* 124 */ xorDecode(toXorChars("")),
      /* 125 */ xorDecode(toXorChars("")),
      /* 126 */ xorDecode(toXorChars("")),
      /* 127 */ xorDecode(toXorChars("")),
      /* 128 */ xorDecode(toXorChars("")),
      /* 129 */ xorDecode(toXorChars("")),
      /* 130 */ xorDecode(toXorChars("")),
      /* 131 */ xorDecode(toXorChars("")),
      /* 132 */ xorDecode(toXorChars("")),
      /* 133 */ xorDecode(toXorChars("")),
      /* 134 */ xorDecode(toXorChars("")),
      /* 135 */ xorDecode(toXorChars("")),
      /* 136 */ xorDecode(toXorChars("")),
      /* 137 */ xorDecode(toXorChars("")),
      /* 138 */ xorDecode(toXorChars("")),
      /* 139 */ xorDecode(toXorChars("")),
      /* 140 */ xorDecode(toXorChars("")),
      /* 141 */ xorDecode(toXorChars("")),
      /* 142 */ xorDecode(toXorChars("")),
      /* 143 */ xorDecode(toXorChars("")),
      /* 144 */ xorDecode(toXorChars("")),
      /* 145 */ xorDecode(toXorChars("")),
      /* 146 */ xorDecode(toXorChars("")),
      /* 147 */ xorDecode(toXorChars("")),
      /* 148 */ xorDecode(toXorChars("")),
      /* 149 */ xorDecode(toXorChars("")),
      /* 150 */ xorDecode(toXorChars("")),
      /* 151 */ xorDecode(toXorChars("")),
      /* 152 */ xorDecode(toXorChars("")),
      /* 153 */ xorDecode(toXorChars("")),
      /* 154 */ xorDecode(toXorChars("")),
      /* 155 */ xorDecode(toXorChars("")),
      /* 156 */ xorDecode(toXorChars("")),
      /* 157 */ xorDecode(toXorChars("")),
      /* 158 */ xorDecode(toXorChars("")),
      /* 159 */ xorDecode(toXorChars("")),
      /* 160 */ xorDecode(toXorChars("")),
      /* 161 */ xorDecode(toXorChars("")),
      /* 162 */ xorDecode(toXorChars("")),
      /* 163 */ xorDecode(toXorChars("")),
      /* 164 */ xorDecode(toXorChars("")),
      /* 165 */ xorDecode(toXorChars("")),
      /* 166 */ xorDecode(toXorChars("")),
      /* 167 */ xorDecode(toXorChars("")),
      /* 168 */ xorDecode(toXorChars("")),
      /* 169 */ xorDecode(toXorChars("")),
      /* 170 */ xorDecode(toXorChars("")),
      /* 171 */ xorDecode(toXorChars("")),
      /* 172 */ xorDecode(toXorChars("")),
      /* 173 */ xorDecode(toXorChars("")),
      /* 174 */ xorDecode(toXorChars("")),
      /* 175 */ xorDecode(toXorChars("")),
      /* 176 */ xorDecode(toXorChars("")),
      /* 177 */ xorDecode(toXorChars("")),
      /* 178 */ xorDecode(toXorChars("")),
      /* 179 */ xorDecode(toXorChars("")),
      /* 180 */ xorDecode(toXorChars("")),
      /* 181 */ xorDecode(toXorChars("")),
      /* 182 */ xorDecode(toXorChars("")),
      /* 183 */ xorDecode(toXorChars("")),
      /* 184 */ xorDecode(toXorChars("")),
      /* 185 */ xorDecode(toXorChars("")),
      /* 186 */ xorDecode(toXorChars("")),
      /* 187 */ xorDecode(toXorChars("")),
      /* 188 */ xorDecode(toXorChars("")),
      /* 189 */ xorDecode(toXorChars("")),
      /* 190 */ xorDecode(toXorChars("")),
      /* 191 */ xorDecode(toXorChars("")),
      /* 192 */ xorDecode(toXorChars("")),
      /* 193 */ xorDecode(toXorChars("")),
   };

   // Reloads the spam header setting when properties change.
   private class PropertiesListener implements ConfigValidator {

      private static String   INITNAME = xorDecode(toXorChars(""));

      public void validate(TypedProperties config)
         throws Exception
      {
      }

      public void propertiesUpdated()
         throws Exception
      {
         spamHeaderName = context.getProperties().getStringDefault(INITNAME, (String)null);
         if ( spamHeaderName != null && spamHeaderName.trim().length() == 0 )
            spamHeaderName = null;
      }

	  private static char[] toXorChars(String s) {
		  char[] xorChars = s.toCharArray();
		  if (xorChars.length < 2) {
			  xorChars[0] ^= 120;
		  }

		  return xorChars;
	  }

	  private static String xorDecode(char[] cArr) {
		  int len = cArr.length;
		  int key;
		  for (int i = 0; i < len; i++) {
			  key = 120;
			  switch (i % 5) {
				  case 0 : key = 94; break;
				  case 1 : key = 65; break;
				  case 2 : key = 125; break;
				  case 3 : key = 46; break;
			  }
			  cArr[i] = (char)(cArr[i] ^ key);
		  }
		  return new String(cArr).intern();
	  }
   }

   //
   // Class construction/overrides.
   // 
   protected MailSource( File messageFile, StorageConfig config ) throws Exception {

      if ( context == null ) {
         // Initialize application context.
         context = RuntimeState.getService();
         filterConfig = new StorageConfig(context.getTypedProperties(), strings[141]);

         // Listen for properties changes.
         PropertiesListener  listener = new PropertiesListener();
         ConfigService.registerPropertiesChangeListener(listener);
         listener.propertiesUpdated();

         // Get strict mode setting.
         strictMode = context.getTypedProperties().isTrueOrDefault(strings[143], false);
         if ( strictMode )
            Log.logLevel(141, strings[140]);
         
         // Get excluded addresses if any.
         excludedAddresses = context.getTypedProperties().getStringChecked(strings[0], false);
         if ( excludedAddresses != null )
            Log.logLevel(141, strings[142] + excludedAddresses);
      }

      this.config = config;

      // Get error logger.
      this.logger = context.getErrorLogger();

      // Create instance data.
      this.messageFile = messageFile;
   }

   // Folder path from the storage configuration.
   protected String getFolderPath() {
      return config.getDir(3);
   }

   protected String getArchiveDir() {
      return config.getDir(1);
   }

   // Get primary store handler.
   protected DiskCache getPrimaryHandler()
      throws Exception
   {
      return config.getCache(2);
   }

   // Get secondary store handler.
   protected DiskCache getSecondaryHandler()
      throws Exception
   {
      return config.getCache(8);
   }

   // Get the retention limit.
   protected int getMaxRetries() {
      return config.getRetention();
   }

   // Default destination folder path for the message.
   protected abstract String getSourceName() throws Exception;

   //
   // Create a JavaMail session
   //
   protected Session createSession() {
      Properties  props = System.getProperties();

      Session     session = Session.getDefaultInstance(props, null);
      session.setDebug(false);
      return session;
   }

   /**
    * Parse and save the temporary file.
    */
   public void process()
   {
      MailFile mailFile = null;
      try {
         // Create the mail agent.
         Session s = createSession();

         // Initialize temporary log filename.
         fileName = this.getFileName();

         // Create a file stream connected to the untouched file.
         headerText = fileName + strings[106];
         mailFile = new MailFile(messageFile.getAbsolutePath());
         mimeMessage = new MimeMessage(s, mailFile);
         
         // Decode and store, apply filters, etc.
         parseMessage(mimeMessage);

         // Close the file; a failure here is only logged.
         try {
            mailFile.close();
            mailFile = null;
         } catch ( Exception e ) {
            Log.logMessageAndError(0, strings[187] + messageFile.getAbsolutePath() + strings[186],
                  e);
         }

         // With transactions skipped, the file is handled by scheduled tasks.
         if ( skipTransaction ) {
            final File  f = messageFile;

            context.scheduleTask(0, new Task() {
               public void execute() {
                  // Remove the processed message file.
                  f.delete();
               }
            }, false);

            context.pauseTask(0,  new Task() {
               public void execute() {
               }
            },  false);

            // Don't delete the file.
            return;
         }
         
         // Delete message file.
         if ( !messageFile.delete() )
            throw new Exception(strings[184] + messageFile.getAbsolutePath());

      } catch ( Throwable t ) {
         // Close the file we were parsing.
         if ( mailFile != null ) {
            try {
               mailFile.close();
               mailFile = null;
            } catch ( Exception e ) {
            }
         }
         
         // Set error message.
         errorMessage = (t instanceof PathException) ?  strings[188] : t.getMessage();
         lastError = t;

         // Log at a lower level for expected errors.
         logger.logTwoWithError(140, (t instanceof MailException || t instanceof PathException ||
               t instanceof FreedomException || t instanceof MessagingException) ? 5 : 0,
               strings[185] + fileName, t);

         // Expected failures go to the failure store.
         if ( t instanceof MailException || t instanceof FreedomSecurityException || t instanceof PathException ) {
            handleFailure();
            return;
         }

         // Otherwise archive the message for a retry.
         try {
            archiveMessage();
         } catch ( IOException e2 ) {
            logger.logErrorTwo(140, 0, e2);
         }
      } finally {
         // Close the stream to clean up.
         if ( mailFile != null ) {
            try {
               mailFile.close();
               mailFile = null;
            } catch ( Exception e ) {
            }
         }
         mimeMessage = null;
         messageParser.cleanup();
      }
   }

   // Return false to delete instead of archive a failed message.
   protected boolean isProcessable() {
      // Default returns true.
      return true;
   }

   /**
    * Archive the message.
    */
   protected void archiveMessage()
      throws IOException
   {
      // If the message is not processable, delete it, don't archive.
      if ( !isProcessable() ) {
         logger.logMessageAt(141,  strings[135]);
         FileUtils.deleteOrThrow(messageFile);
         return;
      }

      // Messages that reached the retry limit go to the failure store.
      SpoolFileName     fn = new SpoolFileName(messageFile);
      int               i = fn.getIndex();

      if ( i >= getMaxRetries() ) {
         handleFailure();
         return;
      }

      // Get a reference to the archive base directory.
      String            archivePath = getArchiveDir();

      // Archive the file.
      File              archiveFolder = new File(archivePath);
      try {
         // Create the archive folder if necessary.
         if ( !archiveFolder.exists() && !archiveFolder.mkdirs() )
            throw new Exception(strings[133] + getArchiveDir());

         // Name the archived file with the next retry index.
         String            newName = fn.withIndex(i + 1);
         File              nextFolder = new File(archiveFolder, newName);

         // Archive the file.
         FileUtils.renameOrThrow(messageFile, nextFolder);
         logger.logMessageAt(140,  strings[136] + nextFolder.getPath());
      } catch ( Exception e2 ) {
         logger.logTwoWithError(140, 0, messageFile.getPath() + strings[134], e2);
           
         // More serious error, force it.
         handleFailure();
      }
   }

   // Send system mail to the configured mailbox.  
   protected void sendSystemMail(boolean sendToSender) {
      try {
         String locale = MessageCatalog.getUserLocaleName(accountId);
         String subject = MessageCatalog.getString(locale, strings[137]);
         String msgText = MessageCatalog.formatMessage(locale, strings[139], new Object[] {
            fromAddress });
         if ( sendToSender )
            msgText += MessageCatalog.getString(locale, strings[138]);

         MailService.instance.sendSystemMail(accountId, subject, msgText);

         // Commit the session.
         context.restartServices();
      } catch ( Throwable t ) {
         // Roll back; log the original error only if that fails.
         try {
            context.shutdown();
         }
         catch (Exception e) {
            context.getErrorLogger().logErrorAt(0, t); // dump original error, not reason we couldn't shutdown.
         }
      }
   }
   
   // Move the message to the failure store, sending a notification for blocked messages when configured.
   protected void handleFailure() {
      // Disk cache to copy the message file to.
      DiskCache                     c = null;

      // Get the storage location.
      try {
         c = securityBlocked ? getSecondaryHandler() : getPrimaryHandler();
      } catch ( Throwable t ) {
         logger.logErrorTwo(140, 0, t);
         messageFile.delete();
      }

      if ( notifyOnError ) {
         errorMessage = strings[169] + blockedName + strings[172];

         // Read the notification settings.
         boolean     mailToRecipient = false;
         boolean     mailToSender = false;
         try {
            mailToRecipient = VirusScanService.getInstance().isMailToRecipient();
            mailToSender = VirusScanService.getInstance().isMailBackToSender();
            context.restartServices();
         } catch ( Throwable t ) {
            try {
               context.shutdown();
            }
            catch (Exception e) {
               // error on shutdown, what can we do?
            }
            context.getErrorLogger().logErrorAt(0, t);
         }

         if ( mailToRecipient )
            sendSystemMail(mailToSender);
      }

      // Move the file to the failure store.
      try {
         SpoolFileName     fn = new SpoolFileName(messageFile);
         StoredFile        sf = c.store(messageFile, fn.getSuffix());
         messageFile = sf.getFile();

         if ( notifyOnError ) {
            String   msg = null;
            if ( processingError == null )
               msg = strings[173] + userName;
            else
               msg = processingError.getMessage();

            logger.logTwo(140, 3, msg + strings[171] +
                  sf.getAbsolutePath2());
            return;
         } else {
            logger.logMessageAt(140,  strings[174] + sf.getAbsolutePath2());
         }
      } catch ( Exception e2 ) {
         logger.logTwoWithError(140, 0, messageFile.getPath() + strings[170], e2);

         // If we can't archive, delete it.
         try {
            messageFile.delete();
         } catch ( Exception e3 ) {
         }
      }
   }

   // The account the message is delivered to.
   protected abstract UserAccount getAccount() throws Exception;

   // Creates a file for the attachment from the stream.
   protected String storeAttachment(UserAccount msgAccount, int count, long timestamp,
      InputStream kin, String filename)
      throws Exception
   {
      // The stream to write attachment to disk with.
      OutputStream            kout = null;

      try {
         // Build unique name.
         String               tempFilename = buildAttachmentName(count, timestamp, filename);

         // Retrieve the context filesystem.
         FileStore            fileStore = context.getFileStore();

         // Open an output stream to the filename of the pattern.
         kout = fileStore.openOutputStream(msgAccount, tempFilename);

         // Copy the attachment to the output stream.
         try {
            StreamCopier.copyStream(kin, kout);
         } catch ( IOException e1 ) {
            AbstractLogger.getInstance().logErrorMessageAt(140, strings[145] +
                  msgAccount.getQualifiedName() + strings[146], e1);
         }

         // Return the output filename.
         return tempFilename;
      } finally {
         StreamUtils.closeQuietly(kout);
      }
   }

   // Stores an inline part under a file name chosen by the file store.
   protected String storeBody(UserAccount msgAccount, InputStream kin)
         throws Exception
   {
      // The stream to write the body to.
      OutputStream            kout = null;

      try {
         // Retrieve the context filesystem.
         FileStore            fileStore = context.getFileStore();

         // Fetch the storage file name.
         String               tempFilename = fileStore.getHomePath(msgAccount);

         // Open an output stream to the filename of the pattern.
         kout = fileStore.openOutputStream(msgAccount, tempFilename);

         // Copy the attachment to the output stream.
         try {
            StreamCopier.copyStream(kin, kout);
         } catch ( IOException e1 ) {
            AbstractLogger.getInstance().logErrorMessageAt(140, strings[145] +
                  msgAccount.getQualifiedName() + strings[146], e1);
         }

         // Return the output filename.
         return tempFilename;
      } finally {
         StreamUtils.closeQuietly(kout);
      }
   }

   // Name the attachment.
   protected static String buildAttachmentName(int count, long timestamp, String filename) {

      if ( filename.endsWith("") ) {
         filename = filename.substring(filename.length() - 1);
      }
      // Escape the extension and the base name.
      String      extension = StringUtils.escapeNonAlphanumeric(
            CommonUtil.extractFileExtension(filename));
      String      basename = StringUtils.escapeNonAlphanumeric(
            CommonUtil.extractFileNameNoExtension(filename));
      
      // Truncate the basename if its longer than the max filename size (64).
      if ( basename.length() > 64 )
         basename = basename.substring(0, 64);

      // Shorten the extension if its longer than 16.
      if ( extension.length() > 0 ) {
         if ( extension.length() > 16 ) {
            extension = extension.substring(16);
         }
         basename += ("" + extension);
      }

      // Return the unique filename for the attachment.
      return strings[130] + RandomUtil.randomString(8) + Long.toHexString(timestamp) + '_' +
         count + '_' + basename;
   }

   //
   // Format a list of addresses, numeric entities unescaped.
   // 
   public static String formatAddresses(Address addrs[])
         throws Exception
   {
      return StringUtils.unescapeNumericEntities(MailUtils.formatAddresses(addrs,
            strictMode, excludedAddresses));
   }

   /**
    * Determine if any filters match the message and apply any filtering actions.
    */
   private void applyFilters(UserKey userKey, IndexState indexState, Datum filters[], MailDatum message)
         throws Exception
   {
      // Filters are only applied when the virus filter and filtering are enabled.
      if ( VirusScanService.enabled && isFilteringEnabled() ) {
         for ( int i = 0; i < filters.length; i++ ) {
            MailFilterDatum      filter = (MailFilterDatum) filters[i];
            boolean              matched = filterMatchedIds.contains(filter.getId());

            // If enabled and matches return true, add to matched filters set.
            if ( !stopProcessing && !matched && filter.match(message) ) {
               logger.logMessageAt(141, strings[129] + fileName +
                     strings[58] + userName + strings[128] + filter.getName());
               filterMatchedIds.add(filter.getId());

               // Sort the actions of the filter.
               ArrayList      matchList = new ArrayList();
               for ( Enumeration e = filter.children(); e.hasMoreElements(); ) {
                  Datum d =  (Datum) e.nextElement();
                  if ( d instanceof MailFilterActionDatum )
                     matchList.add(d);
               }
               MailFilterActionDatum matches[] = (MailFilterActionDatum[]) matchList.toArray(
                     new MailFilterActionDatum[matchList.size()]);
               Arrays.sort(matches, new Comparator() {
                  public int compare(Object o1, Object o2) {
                     MailFilterActionDatum   dm1 = (MailFilterActionDatum) o1;
                     MailFilterActionDatum   dm2 = (MailFilterActionDatum) o2;
                     return Long.compare(dm1.getId(), dm2.getId());
                  }
               });

               // Apply each action.
               for ( int j = 0; j < matches.length; j++ ) {
                  // Get the name of the folder.
                  MailFilterActionDatum   fad = matches[j];
                  String                  data = fad.getDestFolderName();

                  // Take different action depending on the action type
                  switch ( fad.getAction() ) {
                     case 1:
                        indexState.path = data;
                        break;

                     case 2:
                        if ( indexState.byId == null )
                           indexState.byId = new HashMap();
                        indexState.byId.put(data, data);
                        break;

                     case 3:
                        indexState.dirty = true;
                        break;

                     case 4:
                        indexState.path = "";
                        break;

                     case 5:
                        indexState.path = "";
                        // fall through

                     case 6:
                        if ( indexState.byName == null )
                           indexState.byName = new HashMap();
                        indexState.byName.put(data, data);
                        break;

                     case 7:
                        indexState.path = "";
                        // fall through

                     case 8:
                        if ( indexState.byKey == null )
                           indexState.byKey = new HashMap();
                        indexState.byKey.put(data, data);
                        break;

                     case 9: {
                        if ( indexState.byOwner == null )
                           indexState.byOwner = new HashMap();
                        InternetAddress   addrs[] = MailService.instance.getAddresses(userKey, data);
                        for ( int k = 0; k < addrs.length; k++ )
                           indexState.byOwner.put(addrs[k], addrs[k]);
                        break;
                     }

                     case 10: {
                        // Add to the list of entries for autoreplies.
                        if ( indexState.entries == null )
                           indexState.entries = new ArrayList();
                        ReplyTemplate  t = new ReplyTemplate();
                        t.subject = fad.getParam1();
                        t.body = fad.getParam2();
                        indexState.entries.add(t);
                        break;
                     }

                     case 11:
                        indexState.locked = true;
                        break;

                     default:
                        break;
                  }
               }
               if ( !indexState.readOnly )
                  indexState.readOnly = filter.hasBodyMatch();

               // Set filters stop processing flag.
               if ( filter.getStopProcessing() ) {
                  stopProcessing = true;
                  break;
               }
            }
         }
      }

      indexState.enabled = false;
   }
   
   // Parse the message, looking for content that qualifies for a folder
   private void parseMessage( Message msg )
         throws Throwable
   {
      // Logger for the daily logfile.
      AbstractLogger       logger = context.getErrorLogger();
      
      // Set when the message is classified as spam.
      boolean              spamWriting = false;

      try {
         // Set state.
         context.setState(2);

         // Get my user account.
         final UserAccount account = getAccount();
         if ( account == null )
            throw new MailException(strings[66]);

         // Set message user account and name.
         this.accountId = account.getAccountId();
         this.userKey = account.getUserKey();
         final boolean isResource = account.isResource();
         
         // Get the user's locale for error messages.
         String         userLocale = MessageCatalog.getUserLocaleName(accountId);

         folderId = account.getDomainId();
         
         // Extract source name from mail store.
         final String   sourceName = getSourceName();

         // Record user name for exception reporting.
         userName = account.getQualifiedName();

         String         postmaster = account.getUserName();
         String         mailAddr =
            DatabaseManager.getHandler().getDomain(account.getDomainId()).getName();
         
         // Get the context file system.
         FileStore      fileStore = context.getFileStore();

         // Target for forwarding to the postmaster; never set.
         Object         postmasterTarget = null;

         // Collect destination folders.
         ArrayList      allowedFolderIds = new ArrayList();
         
         // Check for mail monitored for this recipient.
         if ( isSelfSent(msg) )
            throw new MailException(strings[61] + context.getHostName() + strings[102] + userName + strings[86]);

         // Log processing of the file.
         logger.logTwo(140, 141, strings[69] + fileName + strings[58] +
               userName + strings[57] + messageFile.length() + strings[27]);
         
         // Log allied resource.
         if ( isResource )
            Log.logLevel(141, "" + userName + strings[97]);
        
         // Collect required data from the message headers and store it in an Email datum.
         MailDatum      email = new MailDatum();

         email.date = getReceivedTime(msg);

         // Use the sent date, falling back to the received date.
         Date        sentDate = msg.getSentDate();
         email.sentdate = (sentDate == null) ? email.date : sentDate.getTime();

         // Reject dates outside of the sane range.
         if ( email.date < 315524701637L || email.date > 2145908737940L ||
                  email.sentdate < 315524701637L || email.sentdate > 2145908737940L )
            throw new MailException(strings[38]);

         // Save the headers.
         email.headers = getHeadersText(msg);
         
         // Get from and fail the delivery if the sender is not allowed.
         try {
            Address     fromAddrs[];
            if ( (fromAddrs = msg.getFrom()) != null ) {
               
               // Check whether the sender is allowed to send mail to the recipient.
               if ( isSecurityCheckEnabled() ) {
                  String      badSender = MailService.instance.filterAddresses(true,
                        new ArrayIterator(fromAddrs), folderId);
                  if ( badSender != null ) {
                     securityBlocked = true;
                     throw new FreedomSecurityException(strings[111],
                           strings[101] + postmaster + '@' +
                        mailAddr + strings[112] + badSender);
                  }
               }
               
               // Unescape and convert numeric entities to Unicode.
               email.from = formatAddresses(fromAddrs);
            } else {
               email.from = "" + MessageCatalog.getString(userLocale, strings[31])+ '>';
            }
         } catch ( FreedomSecurityException e1 ) {
            logger.logErrorAt(3, e1);            
            throw new MailException(e1.getMessage());
         } catch ( Exception e2 ) {
            email.from = "" + MessageCatalog.getString(userLocale, strings[125]) +
                  '>';
         }
         if ( email.from.length() > 250 )
            email.from = email.from.substring(0, 250);
         fromAddress = email.from;
         
         // Get and store the To fields.  
         try {
            Address     toAddrs[];
            if ( (toAddrs = msg.getRecipients(Message.RecipientType.TO)) != null ) {
               email.to = formatAddresses(toAddrs);
            } else {
               email.to = "";
            }   
         } catch ( Exception e1 ) {
            email.to = "" + MessageCatalog.getString(userLocale, strings[125]) + '>';
         }

         // Get and store the CC fields.
         try {
            Address     ccAddrs[];
            if ( (ccAddrs = msg.getRecipients(Message.RecipientType.CC)) != null ) {
               email.cc = formatAddresses(ccAddrs);
            } else {
               email.cc = "";
            }   
         } catch ( Exception e1 ) {
            email.cc = "" + MessageCatalog.getString(userLocale, strings[125]) + '>';
         }
         
         // Store the Reply-To as a formatted list, or empty string if missing
         try {
            Address     replyToAddrs[];
            
            if ( (replyToAddrs = msg.getReplyTo()) != null )
               email.replyTo = formatAddresses(replyToAddrs);
            else
               email.replyTo = "";
         } catch ( Exception e1 ) {
            email.replyTo = "";
         }

         // Get and decode the subject.
         String         subject = MailUtil.getHeaderValue(msg, strings[110]);
         
         if ( subject != null ) {
            try {
               subject = MailUtil.unfoldHeader(subject);
               subject = MailUtil.decodeHeader(subject);
            } catch (Throwable e2) {
               Log.logErrorAtLevel(141, e2);
            }
         }
         
         if ( subject != null && strictMode )
            subject = new CharsetDetector().decodeText(subject);
         email.object = subject;
         if ( email.object == null || email.object.length() == 0 )
            email.object = "" + MessageCatalog.getString(userLocale, strings[41]) + '>';

         // Parse all the rest of the headers we need to process this message intelligently.
         email.rfc822MessageId = MailUtil.getHeaderValue(msg, strings[71]);
         email.readReceipt = MailUtil.getHeaderValue(msg, strings[93]);
         email.inReplyTo = MailUtil.getHeaderValue(msg, strings[80]);
         email.priority = MailUtil.getPriority(msg);
         
         // Set threadId from inReplyTo
         if (email.inReplyTo != null)
            email.threadId = MailService.instance.getThreadIdFromInReplyTo(account.getUserKey(), 
                  email.inReplyTo);

         // Truncate the inReplyTo field for the database.
         if ( email.inReplyTo != null && email.inReplyTo.length() > 253 )
            email.inReplyTo = email.inReplyTo.substring(0, 253);

         // Clear attachments before computing appropriate headers.
         email.setAttachments(null);

         // Create a message item to make sure this flows through the system.
         MailItem             message = null;

         IndexState        indexState = new IndexState();
         indexState.path = sourceName;

         // Create map of matched filters.
         Datum   matchedFilters[] = null;

         if ( isFilteringEnabled() ) {
            // Get matched filters sorted by priority and apply them.
            matchedFilters = MailService.instance.getMailFiltersAndMatches(account.getUserKey())
                  .childrenByPriority();

            // Scan the filters for a match.
            logger.logMessageAt(141, strings[94] + fileName + strings[99]);
            applyFilters(account.getUserKey(), indexState, matchedFilters, email);
            logger.logMessageAt(141,  strings[23]);
         }

         boolean              hasCalendar = false;

         // Only process the message for content if there is somewhere to deliver it or a filter needs the body.
         if ( (indexState.path != null && indexState.path.length() != 0) || indexState.byId != null ||
               indexState.byName != null || indexState.byKey != null || indexState.readOnly ) {
            Log.logLevel(141, strings[30]);
            configureParser(messageParser, account);
            messageParser.parse( (Part) msg );
            
            // Debug logging.
            Log.logLevel(141, strings[109]);

            // Get final text for the new email message.
            email.message = messageParser.getBodyText();

            if ( email.message.length() > 0 )
               email.message = email.message + messageParser.getHtmlText() +
                     ConditionalStripper.stripMarked(messageParser.getAltText());
            email.messageHtml = messageParser.getFirstText();
            if ( email.messageHtml.length() == 0 )
               email.messageHtml = null;
            else {
               // Compose html from the html part, the escaped text and the alternative text.
               String   plainText = StringUtils.nullToEmpty(messageParser.getHtmlText());
               if ( plainText.length() != 0 )
                  plainText = StringUtils.escapeHtml(plainText);
               email.messageHtml = email.messageHtml + plainText + messageParser.getAltText();
            }

            // Store decryption and verification results.
            email.smimeDecryptResult = messageParser.decryptResult;
            email.smimeVerifyResult = messageParser.verifyResult;
            
            // Create a message object so we can add attachments to it.
            Collection parts = messageParser.getPartInfos();
            message = new MailItem(account, fileStore, email);

            if ( parts.size() > 0 ) {
               Set            pathsSet = new HashSet();
               AttachmentList atts = new AttachmentList(message, true);
               int            calloc = 0;
               int            block = 0;

               // Create the attachment entries.
               for ( Iterator it = parts.iterator(); it.hasNext(); ) {
                  
                  Log.logLevel(141, strings[103] + block);
                  
                  // Get name of attachment.
                  SmimeMailParser.PartInfo   tempFile = (SmimeMailParser.PartInfo) it.next();
                  String                     origFilename = tempFile.getFileName();
                  ContentType                parsedContentType = tempFile.getContentType();
                  ParamHeader                parsedHeaders = tempFile.getHeaders();

                  // For attachments without filenames, build a name with an extension from the MIME type.
                  if ( origFilename.length() == 0 ) {
                     String      ext;
                     if ( parsedContentType.match(strings[121]) )
                        ext = strings[126];
                     else if ( parsedContentType.match(strings[64]) )
                        ext = strings[29];
                     else if ( parsedContentType.match(strings[36]) )
                        ext = strings[84];
                     else if ( parsedContentType.match(strings[116]) )
                        ext = strings[35];
                     else if ( parsedContentType.match(strings[33]) )
                        ext = strings[63];
                     else
                        ext = strings[113];

                     origFilename = "" + Long.toHexString(message.getRecordId()) + '_' + calloc + "" + ext;
                  }

                  // If the name is already used, number it starting at 2.
                  if ( pathsSet.contains(origFilename) ) {
                     String      extension = FileUtils.getExtension(origFilename);
                     String      basename = FileUtils.removeExtension(origFilename);
      
                     boolean     done = false;
                     for ( int   n = 2; !done; n++ ) {
                        // Test whether a new number generates an unused name.
                        String   fn = ((basename) != null ? basename : "") + '_' + n;
                        if ( extension != null )
                           fn = fn + '.' + extension;
                        if ( !pathsSet.contains(fn) ) {
                           origFilename = fn;
                           done = true;
                        }
                     }
                  }

                  // Remember paths.
                  pathsSet.add(origFilename);

                  String         contentType = tempFile.getContent();
                  if ( parsedContentType.match(strings[17]) ) {
                     // Remember this for further processing;
                     hasCalendar = true;
                  }

                  String               tempPath;
                  MessageAttachment    attach;
                  InputStream          kin = tempFile.openStream();
                  String               contentId = tempFile.getContentId();
                  if ( contentId != null ) {
                     tempPath = storeBody(account, kin);
                     attach = atts.addAttachment(origFilename, account, tempPath, parsedContentType);
                     attach.setContentType(contentId);
                     attach.setTempPath(tempPath);

                     // Remember the size of the first attachment with a checked extension.
                     if ( !hasLargeAttachment ) {
                        String      ext = FileUtils.getExtension(origFilename);
                        if ( ext != null ) {
                           ext = ext.toLowerCase();
                           if ( ext.equals(strings[84]) || ext.equals(strings[29]) ||
                                 ext.equals(strings[35]) || ext.equals(strings[63]) )
                           {
                              hasLargeAttachment = true;
                              long        size = attach.getSize();
                              if ( size > largestAttachmentSize )
                                 largestAttachmentSize = size;
                           }
                        }
                     }
                  } else {
                     tempPath = storeAttachment(account, calloc++, email.date, kin, origFilename);
                     attach = atts.addAttachment(origFilename, account, tempPath, parsedContentType);
                     attach.setTempPath(tempPath);
                  }
                  // Set the original content type and content disposition.
                  if ( contentType != null )
                     attach.setCharset(contentType);
                  if ( parsedHeaders != null && attach instanceof FileAttachmentItem )
                     ((FileAttachmentItem) attach).setDisposition(parsedHeaders);

                  // Set offsets.
                  attach.setStartOffset(tempFile.getSize());
                  attach.setEndOffset(tempFile.getIndex());
                  
                  // Debug logging.
                  Log.logLevel(141, strings[73] + block + strings[76]);
                  
                  block++;
               }

               // Update attachments on message.
               message.updateAttachments(context, atts);
            } else {
               Log.logLevel(141, strings[21]);
            }

            // Check whether the message content is blocked.
            String   textBody;
            if ( message.hasHtml() ) {
               textBody = ConditionalStripper.stripMarked(message.getHtmlBody());
            } else {
               textBody = message.getBody();
            }
            if ( isSecurityCheckEnabled() ) {
               String            error = MailService.instance.filterMessage(
                     true, message, textBody, folderId);
               if ( error != null ) {
                  securityBlocked = true;
                  throw new FreedomSecurityException(error);
               }
            }
            for ( Iterator it = message.getAttachmentList().iterator2(); it.hasNext(); ) {
               MessageAttachment tempFile = (MessageAttachment) it.next();
               if ( isBlockedByScan(account, tempFile.getContentAsString())) {
                  notifyOnError = true;
                  securityBlocked = true;
                  blockedName = tempFile.getAttachmentName();
                  throw new FreedomSecurityException(strings[81] + fileName +
                     strings[42] + email.from + strings[58] + account.getQualifiedName() + strings[16] + blockedName);
               }
               tempFile.setTempPath("");
            }

            // Apply the filters again now that the body text is known.
            email.message = textBody;
            if ( !spamWriting && isFilteringEnabled() ) {
               // Scan the filters for a match.
               logger.logMessageAt(141, strings[94] + fileName + strings[46]);
               applyFilters(account.getUserKey(), indexState, matchedFilters, email);
               logger.logMessageAt(141,  strings[23]);
            }

            // Antispam checks.  The results are collected in a footer prefixed to the stored message.
            double            spamScore = 0.0;
            boolean           rbl = false;
            StringBuffer      warningFooter = new StringBuffer();
            warningFooter.append(strings[70] + context.getBaseUrl() + strings[59] +
                  headerText + '\n');
            if ( isAntispamEnabled() ) {
               if ( indexState.locked ) {
                  // A matching filter skips the spam checks.
                  warningFooter.append(strings[70] + context.getBaseUrl() + strings[108]);
               } else {
                  if ( spamHeaderName != null && email.headers != null &&
                        email.headers.indexOf(spamHeaderName) != -1 ) {
                     spamScore = 100.0;
                     warningFooter.append(strings[70] + context.getBaseUrl() + strings[118]);
                  }

                  // Look up the sender on various RBL lists.
                  if ( spamScore == 0.0 && isRblEnabled() ) {
                     // Get the list of hosts.
                     ArrayList      hosts = getHostList(msg);
                     if (hosts != null) {
                        for ( Iterator i = hosts.iterator(); i.hasNext() &&
                              rbl == false; ) {
                           String   host = (String) i.next();
                           if ( host != null && host.length() > 0 ) {
                              logger.logMessageAt(141,  strings[91] + fileName + strings[120] + host + "");
                              String   rblHost = AntispamService.instance.checkRBL(host);
                              if ( rblHost != null ) {
                                 logger.logMessageAt(141, strings[81] + fileName + strings[74] +
                                       rblHost + strings[123] + host + strings[51]);
                                 rbl = true;
                                 spamScore = 100.0;
   
                                 // Append the RBL host the message was found on.
                                 warningFooter.append(strings[70] + context.getBaseUrl()
                                       + strings[98]);
                                 warningFooter.append(rblHost);
                                 warningFooter.append(strings[100]);
                                 warningFooter.append(host);
                                 warningFooter.append(strings[87]);
                              }
                           }
                        }
                        if ( rbl == false )
                           logger.logMessageAt(141,  strings[81] + fileName + strings[28]);
                     } else {
                        AbstractLogger.getInstance().logMessageAt(141,
                              strings[9] + fileName);
                     }
                  }

                  // Check SURBL.
                  if ( spamScore == 0.0 ) {
                     String      body = (message.hasHtml() ? message.getHtmlBody() : textBody);
                     String      checkResult = AntispamService.instance.checkSURBL(email.object, body);
                     if ( checkResult != null ) {
                        logger.logMessageAt(141, strings[81] + fileName +
                              strings[25] + checkResult);
                        spamScore = 100.0;
                        warningFooter.append(strings[70] + context.getBaseUrl()
                              + strings[19]);
                        warningFooter.append(checkResult);
                        warningFooter.append(strings[83]);
                     }
                  }

                  // Check for missing headers and large attachments.
                  if ( spamScore == 0.0 ) {
                     if ( context.getTypedProperties().isTrueOrDefault(strings[7], false) &&
                           msg.getHeader(strings[110]) == null) {
                        spamScore = 100.0;
                        warningFooter.append(strings[70] + context.getBaseUrl()
                              + strings[107]);
                        warningFooter.append(strings[83]);
                     }
                     if ( context.getTypedProperties().isTrueOrDefault(strings[24], false) &&
                           msg.getHeader(strings[67]) == null) {
                        spamScore = 100.0;
                        warningFooter.append(strings[70] + context.getBaseUrl()
                              + strings[34]);
                        warningFooter.append(strings[83]);
                     }
                     if ( hasLargeAttachment ) {
                        long        minsize = context.getTypedProperties().getLongDefault(strings[20], -1L);
                        if ( minsize != -1L && minsize < largestAttachmentSize ) {
                           spamScore = 100.0;
                           warningFooter.append(strings[70] + context.getBaseUrl()
                                 + strings[55]);
                           warningFooter.append(strings[83]);
                        }
                     }
                  }

                  // If no other check matched, classify with naive bayes.
                  if ( spamScore == 0.0 ) {
                     logger.logMessageAt(141,  strings[8] + fileName);
                     spamScore = AntispamService.instance.classify(account.getUserKey(),
                           email.object, textBody);
                     warningFooter.append(strings[70] + context.getBaseUrl()
                           + strings[119]);
                     warningFooter.append((new DecimalFormat(strings[96])).format(spamScore));
                     warningFooter.append(strings[83]);
                     logger.logMessageAt(141, strings[81] + fileName +
                           strings[3] + spamScore);
                  }

                  // Determine the spam threshold for this user.
                  double         threshold;
                  if ( spamScore > 0.0 ) {
                     String      configValue = UserPreferenceService.instance.getUserPreferenceOrConfiguration(
                           account.getUserKey(), strings[40],
                           strings[122],
                           AntispamService.versionTag, AntispamService.buildTag);
                     try {
                        threshold = Double.parseDouble(configValue);
                     } catch (NumberFormatException e) {
                        logger.logMessageAt(0, strings[53] + configValue +
                           strings[90]);
                        threshold = Double.parseDouble(AntispamService.buildTag);
                     }
                  } else {
                     threshold = 2.0;
                  }
                  spamWriting = (spamScore > threshold);

                  // Flag local-domain senders whose message lacks the marker and reference headers.
                  boolean        headerFlagged = false;
                  String         address;
                  try {
                     address = (new InternetAddress(email.from)).getAddress();
                  } catch ( AddressException ae ) {
                     address = null;
                  }
                  if ( isHeaderCheckEnabled() && address != null ) {
                     String      mailer = MailUtil.getHostname(address);
                     if ( mailer != null &&
                           context.getSettings().getString(mailer) != null &&
                           email.headers != null && email.headers.indexOf(strings[75]) != -1 &&
                           MarkerHeaderCodec.findMarker(email.headers) == null &&
                           ReferenceHeaderCodec.findReference(email.headers) == null ) {
                        logger.logMessageAt(141, strings[81] +
                           fileName + strings[65]);
                        headerFlagged = true;
                        spamWriting = true;
                        warningFooter.append(strings[70] + context.getBaseUrl()
                              + strings[47]);
                     }
                  }

                  // Check the white list.
                  boolean        whiteListed = false;
                  if ( spamWriting && !headerFlagged ) {
                     if ( address != null ) {
                        whiteListed = WhiteListService.instance.hasAddress(account.getUserKey(), address);
                     }
                     if ( whiteListed ) {
                        logger.logMessageAt(141, strings[81] + fileName + strings[44]);
                        warningFooter.append(strings[70] + context.getBaseUrl()
                              + strings[85]);
                        spamWriting = false;
                     }
                  }

                  // Deliver spam to the spam folder.
                  if ( spamWriting ) {
                     IndexState  spamState = new IndexState();
                     spamState.path = MessageCatalog.getMessageOrDefault(
                           MessageCatalog.getUserLocaleName(account.getUserKey()), strings[62], strings[13]);

                     // Mark as read.
                     spamState.dirty = true;
                     indexState = spamState;
                     
                     message.setUid(System.currentTimeMillis());
                  }
                     
                  if ( spamWriting ) {
                     warningFooter.append(strings[4]);
                     String      warningPrefix = (context.getProperties().getStringDefault(strings[89],
                           strings[72]));
                     if ( warningPrefix != null && warningPrefix.length() > 0 )
                        warningFooter.append(strings[32] + warningPrefix + ' ' +
                              message.getObject() + strings[83]);

                     logger.logMessageAt(141, strings[81] + fileName +
                           strings[43]);
                     
                     // Don't process calendar content of spam.
                     hasCalendar = false;
                  }
               }
            }

            // Prefix the footer to the headers.
            int      headerLen = warningFooter.length();
            message.setHeaders(warningFooter + email.headers);
            message.setMessageSize(messageFile.length() + warningFooter.length());
            
            // Set the message for later use.
            currentMessage = message;
            
            // File the message into the mail folders.
            if ( (indexState.path != null && indexState.path.length() > 0) || indexState.byId != null ) {
               // Process calendar messages.
               if ( hasCalendar && isFilteringEnabled() ) {
                  String   parse = UserPreferenceService.instance.getUserPreference(
                        account.getUserKey(), strings[54], strings[11]);
                  if ( parse == null || parse.equalsIgnoreCase(strings[37]) ) {
                     try {
                        CalendarService.instance.processIncomingICal(message, messageFile);
                     } catch ( FreedomObjectNotFoundException e2 ) {
                        Log.logLevel(141, strings[49] + account.getQualifiedName());
                     }
                  }
               }
               
               // Offset the attachments for the prefixed footer.
               message.getAttachmentList().shiftOffsets(headerLen);

               if ( !isResource && indexState.path.length() > 0 ) {
                  MailFolder              folder;
                  if ( indexState.path.startsWith(strings[6]) ) {
                     // The path holds a hexadecimal folder record id.
                     long                          recordId = Long.parseLong(
                           indexState.path.substring(4), 16);
                     folder = MailService.instance.getFolder(account.getUserKey(), recordId, 2); 
                  } else {
                     folder = MailService.instance.getFolderFromPath(account.getUserKey(),
                           indexState.path, 2);
                  }

                  // Fall back to a folder of the root when the folder is missing.
                  if ( folder == null ) {
                     Log.logLevel(141, strings[82] + indexState.path +
                           strings[124]);
                     
                     folder = (MailFolder) MailService.getInstance()
                           .getRoot(context, account)
                           .findChildByName(strings[56], 13);
                     if ( folder == null )
                        throw new Exception(strings[10] + postmaster +
                           '@' + mailAddr);
                  }

                  // Add the message to the folder.
                  message.setPop3Id(headerText);
                  folder.addChild(message);

                  message.setRead(account, indexState.dirty || isForcedFolderDelivery());

                  // Set the processed flag for some folders.
                  String   folderName = folder.getName();
                  boolean        bulk =
                     (folderName.equals(strings[13]) || folderName.equals(strings[22])) ? true
                     : false;
                  if ( bulk )
                     message.setUid(System.currentTimeMillis());
                  
                  // Copy the message file with the footer to the message directory.
                  File           temp = message.getDirectory();
                  copyWithPrefix(messageFile, temp, warningFooter.toString());
                  logger.logMessageAt(141, strings[81] + temp.getName() +
                        strings[52] + folder.getName());
                  
                  allowedFolderIds.add(new Long(folder.getRecordId()));
               }
               
               // Copy the message to the other folders.
               if ( !isResource && indexState.byId != null  ) {
                  for ( Iterator i = indexState.byId.keySet().iterator();
                        i.hasNext(); ) {
                     String         folderPath = (String) i.next();
                     MailFolder     folder = MailService.instance.getFolderFromPath(account.getUserKey(), folderPath,
                           2);
                     if ( folder != null ) {
                        MailItem    copy = (MailItem) message.copyTree(folder);

                        copy.setRead(account, indexState.dirty || isForcedFolderDelivery());
                        
                        // Build a new POP3 ID for the copy.
                        String      pop3Id = message.getPop3Id();
                        if ( pop3Id == null )
                           pop3Id = headerText;
                        else {
                           int         idx = pop3Id.lastIndexOf('.');
                           if ( idx == -1 )
                              pop3Id = pop3Id + strings[68] + RandomUtil.randomString(3) +
                                 strings[106];
                           else
                              pop3Id = pop3Id.substring(0, idx) + strings[68] +
                                 RandomUtil.randomString(3) + strings[106];
                           copy.setPop3Id(pop3Id);
                        }

                        // Copy the message file contents with the footer.
                        File     temp = copy.getDirectory();
                        copyWithPrefix(messageFile, temp, warningFooter.toString());
                        copy.setMessageSize(temp.length());
                        logger.logMessageAt(141, strings[81] + temp.getName() +
                              strings[48] + folder.getName());

                        allowedFolderIds.add(new Long(folder.getRecordId()));
                     }
                  }
               }
            }

            // Post to message boards.
            if ( !isResource && indexState.byName != null ) {
               boolean        freeFile = false;
               if ( message.getDirectory() == null ) {
                  message.setDirectory(messageFile);
                  message.getAttachmentList().shiftOffsets(-headerLen);
                  freeFile = true;
               }

               // Iterate the message boards.
               MessageBoardFolder   allBoards = MessageBoardService.getRoot(account);
               for ( Iterator it = indexState.byName.keySet().iterator(); it.hasNext(); ) {
                  String            boardName = (String) it.next();
                  for ( Iterator it1 = allBoards.listChildren(4).iterator();
                        it1.hasNext(); ) {
                     MessageBoardSync     msgBd = (MessageBoardSync) it1.next();
                     String name = MessageCatalog.getMessageOrDefault(userLocale, strings[115], msgBd.getName());
                     if ( name.equals(boardName) ) {
                        postToMessageFolder(account, msgBd, message, email, indexState.dirty);
                        logger.logMessageAt(141,
                              strings[81] + fileName + strings[14] +
                              msgBd.getName());
                     }
                  }
               }

               // Free the file.
               message.setDirectory((File) null);
               if ( freeFile ) {
                  message.getAttachmentList().shiftOffsets(-headerLen);
               }
            }

            // Save the attachments to named folders.
            if ( !isResource && indexState.byKey != null ) {
               boolean        freeFile = false;
               if ( message.getDirectory() == null ) {
                  message.setDirectory(messageFile);
                  message.getAttachmentList().shiftOffsets(-headerLen);
                  freeFile = true;
               }
               
               for ( Iterator it0 = indexState.byKey.keySet().iterator(); it0.hasNext(); ) {
                  String            boardName = (String) it0.next();
                  String            path = FileSystemService.instance.convertNamedPathToVpath(
                        account.getUserKey(), boardName);
                  if ( path != null ) {
                     saveToPath(account, path, message, email);
                     logger.logMessageAt(141,
                           strings[81] + fileName + strings[95] + boardName);
                  }
               }

               // Free the file.
               message.setDirectory((File) null);
               if ( freeFile ) {
                  message.getAttachmentList().shiftOffsets(-headerLen);
               }
            }
         } else {
            logger.logMessageAt(141, strings[15] + fileName + strings[12]);
         }

         // Schedule the follow-up task for a filed message.
         if ( !isResource && allowAutoReply() && message != null &&
               ((indexState.path != null && indexState.path.length() > 0) || indexState.byId != null) ) {
            final String            contents = message.getObject();
            final String            msgId = message.getRfc822MessageId();
            final UserAccount account2 = account;
            final ArrayList         allFolderIds = allowedFolderIds;
            if ( spamWriting == false ) {
               context.scheduleTask(1, new Task() {
                  public void execute() {
                  }
               }, false);
            }
         }

         // Send the autoreplies of matched filters.
         if ( !isResource && indexState.entries != null ) {
            for ( Iterator it = indexState.entries.iterator(); it.hasNext(); ) {
               MailDatum      outbound = new MailDatum();
               ReplyTemplate  t = (ReplyTemplate) it.next();

               // Use the original subject if the template has none.
               if ( t.subject.trim().length() == 0 ) {
                  if ( !email.object.startsWith(strings[92]) )
                     outbound.object = strings[92] + email.object;
               } else
                  outbound.object = t.subject;
               outbound.to = email.getValidReplyAddress();
               InternetAddress   replyAddress = new InternetAddress(outbound.to);
               String      replyTo = replyAddress.getAddress();
               if ( replyTo == null )
                  replyTo = outbound.to;
               String      address = replyTo.toLowerCase().trim();
               String      metricEntry1 = strings[105];
               String      metricEntry2 = Long.toString(account.getAccountId()) + "" + address;

               // Reply at most once per address within the cache time.
               if ( context.getCachedValue(metricEntry1, metricEntry2) != null ) {
                  AbstractLogger.getInstance().logMessageAt(140,  strings[77] + address + strings[5]);
                  continue;
               }
               if ( isSenderBlocked(address, email) ) {
                  AbstractLogger.getInstance().logMessageAt(140,  strings[79] + context.getHostName() + strings[78] +
                        userName + strings[18] + replyAddress);
               } else {
                  outbound.message = t.body;
                  buildReplyHeaders(outbound.headers);
                  if ( email.rfc822MessageId != null )
                     outbound.headers = outbound.headers + strings[117] +
                           email.rfc822MessageId + strings[83];
                  MailIdentity temp = MailService.instance.getMyMailIdentityFromRecipients(
                        account.getUserKey(), email.to, email.cc);
                  if ( temp != null )
                     outbound.mailIdentity = temp.getName();

                  // Send the message.
                  MailService.instance.sendNewMail(account.getUserKey(), 
                        outbound, -1L, null);
                  logger.logMessageAt(141,  strings[88] + outbound.object +
                        strings[26] + fileName + strings[18] +
                        outbound.to);
               }

               // Update the cache.
               context.recordMetric(metricEntry1, metricEntry2, Boolean.TRUE, 1L,
                     3600000L, 3600000L);
            }
         }
         
         // Send the active autoresponder to the sender, except for calendar messages.
         if ( !isResource && isFilteringEnabled() && !spamWriting &&
               StringUtils.nullToEmpty(email.headers).indexOf(strings[127]) == -1 ) {
            try {
               String            sender = email.getValidReplyAddress();

               // Parse the sender email to get proper casing.
               InternetAddress   replies[] = null;
               try {
                  replies = InternetAddress.parse(sender);
               } catch (AddressException e) {
                  AbstractLogger.getInstance().logErrorMessageAt(140, strings[114], e);
               }

               // Send autoresponse to each entry in the reply-to.
               if ( replies != null ) {
                  for ( int k = 0; k < replies.length; k++ ) {
                     InternetAddress      reply = replies[k];

                     AutoResponderSettings settings;
                     settings = AutoResponderService.instance.getActiveAutoResponder(
                           account.getUserKey(), email.to, email.cc, reply.getAddress());
                     if ( settings != null ) {
                        MailDatum      outbound = new MailDatum();

                        // Use the original subject if the autoresponder has none.
                        if ( settings.subject.trim().length() == 0 ) {
                           if ( !email.object.startsWith(strings[92]) )
                              outbound.object = strings[92] + email.object;
                        } else
                           outbound.object = settings.subject;
                        outbound.to = sender;
                        outbound.message = settings.text;
                        buildReplyHeaders(outbound.headers);
                        if ( email.rfc822MessageId != null )
                           outbound.headers = outbound.headers +
                                 strings[117] + email.rfc822MessageId +
                                 strings[83];
                        MailIdentity   temp = MailService.instance
                              .getMyMailIdentityFromRecipients(account.getUserKey(),
                                    email.to, email.cc);
                        if ( temp != null )
                           outbound.mailIdentity = temp.getName();
                        
                        // Send a new message.
                        MailService.instance.sendNewMail( account.getUserKey(), outbound, -1L, null);
                        logger.logMessageAt(141,  strings[104] + outbound.object + strings[26] + fileName +
                              strings[18] + outbound.to);
                     }
                  }
               }
            } catch ( Throwable t ) {
               context.logError(t);
            }
         }

         // Free the file.
         if ( message != null )
            message.setDirectory((File) null);
         
         // Commit the database session.
         commitSession();

         // Forward the message to the filter recipients.
         if ( !isResource && indexState.byOwner != null ) {
            forwardToRecipients(userName, indexState.byOwner.keySet()
                  .iterator(), null, email);
         }

         if ( postmasterTarget != null ) {
            SingleValueIterator targetAddresses = new SingleValueIterator(
                  postmasterTarget);
            forwardToRecipients(strings[50] + mailAddr, targetAddresses,
                  strings[70] + context.getBaseUrl() + strings[60], email);
         }

         // Log complete.
         if ( logger.isLoggable(140) )
            logger.logTwo(140, 141, strings[81] + fileName +
                  strings[39] + userName);
      } catch ( Throwable t ) {
         logger.logErrorAt(2, t);
         
         // Remember the error.
         processingError = t;

         // Roll back the session.
         try {
            rollbackSession();
         } catch ( Exception e1 ) {
            logger.logTwo(140, 0, strings[45]);
            logger.logErrorTwo(140, 0, t);
         }
         throw t;
      }
   }

   /**
    * Configure a message parser.  If the virus filter is enabled, a certificate retriever is set.  If it's
    * disabled, the signatures are never verified.
    */
   public static void configureParser(SmimeMailParser parser, UserAccount account) {
      if ( !VirusScanService.enabled )
         parser.verifySignatures = false;
      else
         parser.certRetriever = new FreedomFullCertRetriever(account);
      
      // Set charset error handling and the default charset.
      parser.ignoreCharset = RuntimeState.getService().getTypedProperties()
         .isTrueOrDefault(strings[1], false);
      parser.defaultCharset = RuntimeState.getService().getProperties()
         .getStringDefault(strings[0], strings[2]);
   }

   protected boolean isDeferred() {
      return false;
   }

   // Return true to suppress sending mail to the address.
   protected boolean isSenderBlocked(String address, MailDatum mailDatum)
      throws Exception
   {
      return false;
   }
   
   // Return true if a monitor header names the recipient of the message.
   protected boolean isSelfSent( Message msg ) throws Exception {

      String      values[] = msg.getHeader(strings[180]);
      if ( values != null ) {
         for ( int i = 0; i < values.length; i++ ) {
            if ( this.userName.equalsIgnoreCase(values[i]) )
               return true;
         }
      }
      return false;
   }

   // Append a header for the recipient and each monitor header of the message to the given headers.
   protected String buildReplyHeaders(String currentVal)
      throws Exception
   {
      String      headers = StringUtils.nullToEmpty(currentVal);
      headers = headers + strings[183] + userName + strings[83];
      String      monitors[] = mimeMessage.getHeader(strings[180]);
      if ( monitors != null ) {
         for ( int i = 0; i < monitors.length; i++ )
            headers = headers + strings[183] + monitors[i] + strings[83];
      }
      return headers;
   }

   /** 
    * Queue the message for delivery to the given recipients, skipping blocked addresses.
    * 
    * @param sender           the sender address of the envelope
    * @param recipients       an iterator of InternetAddress recipients
    * @param threadReference  the headers to prefix, or null
    * @param mailDatum        the parsed message data
    */
   private void forwardToRecipients(String sender, Iterator recipients, String threadReference,
         MailDatum mailDatum)
      throws Exception
   {
      InputStream            mailStream = null;
      try {
         ArrayList            al = new ArrayList();
         for ( ; recipients.hasNext(); ) {
            String   address = ((InternetAddress) recipients.next())
                  .getAddress();
            if ( isSenderBlocked(address, mailDatum) ) {
               AbstractLogger.getInstance().logMessageAt(140,  strings[79] +
                     context.getHostName() + strings[78] + sender +
                     strings[18] + address);
            } else {
               al.add(new MailAddress(address));
               logger.logMessageAt(141, strings[165] + fileName +
                     strings[18] + address);
            }
         }

         // Enqueue the message.  Only do this if there are valid recipients.
         if ( al.size() > 0 ) {
            String               id = FreedomMailPlugin.getInstance().getId();
            logger.logMessageAt(141, strings[167] + fileName +
                  strings[168] + id);

            // Build the headers to prefix to the message.
            String               headers = buildReplyHeaders(threadReference);
            
            Envelope             envelope = new Envelope(id, new MailAddress(sender), al);
            mailStream =  openMessageStream(true);
            
            // Prefix the message with header elements, if any.
            if ( headers != null ) {
               mailStream = new SequenceInputStream(new ByteArrayInputStream(headers
                     .getBytes(strings[166])), mailStream);
            }
            
            FreedomMailPlugin.getInstance().addMailToProcessingQueue(envelope, mailStream);
            mailStream.close();
         }
      } finally {
         StreamUtils.closeQuietly(mailStream);
      }
   }

   // Write a simple line to an I/O stream.
   private void writeLine(OutputStream s, String v) throws IOException {
      s.write((v + strings[83]).getBytes());
   }

   // Open the message stream.
   protected abstract InputStream openMessageStream(boolean keepHeaders)
      throws Exception;

   // 
   // Post the message with its attachments to a message board.
   // 
   private void postToMessageFolder(UserAccount acct, MessageBoardSync mbf, 
         MailItem temp, MailDatum mailDatum, boolean dirty) throws Exception
   {
      MessageDatum         md = new MessageDatum();

      String               html;
      String               text;
      md.from = "" + acct.getDisplayName() + strings[158] + acct.getUserName() + strings[159] +
            mailDatum.from + "";

      // Compute the text of the email from the html or the raw text.
      if ( temp.hasHtml() ) {
         html = strings[161] + StringUtils.escapeHtml(StringUtils.nullToEmpty(mailDatum.from)) + strings[162] +
               StringUtils.escapeHtml(StringUtils.nullToEmpty(mailDatum.to)) + strings[155] +
               StringUtils.escapeHtml(StringUtils.nullToEmpty(mailDatum.cc)) + strings[156];
         md.htmlBody = mailDatum.messageHtml + html;
         md.subject = mailDatum.object;
         MessageBoardService.instance.postMessageWithExistingAttachments(acct.getUserKey(), mbf.getRecordId(),
               md, temp.getAttachmentList(), true, false);
         return;
      }

      text = strings[163] + mailDatum.from + strings[164] + mailDatum.to + strings[157] + mailDatum.cc + strings[160];
      md.body = mailDatum.message + text;
      md.subject = mailDatum.object;

      MessageBoardService.instance.postMessageWithExistingAttachments(acct.getUserKey(), mbf.getRecordId(), md,
            temp.getAttachmentList(), true, false);
   }
   
   // Save the attachments of the message into a new subfolder of the given folder.
   private void saveToPath(UserAccount acct, String folder, MailItem message, MailDatum mailDatum)
         throws Exception
   {
      Iterator          i = message.getAttachmentList().iterator2();
      if ( i.hasNext() ) {
         FileStore      fileStore = context.getFileStore();

         // Name the target folder by date, optionally with sender and subject.
         String         path;
         SimpleDateFormat format = new SimpleDateFormat(strings[192]);
         if ( context.getTypedProperties().isTrueOrDefault(strings[191], true) ) {
            path = format.format(new Date());
         } else {
            String      fromStr = mailDatum.from;
            if ( fromStr != null )
               fromStr = fromStr.trim();
            if ( fromStr == null || fromStr.length() == 0 )
               fromStr = strings[189];
            String      objectStr = mailDatum.object;
            if ( objectStr != null )
               objectStr = objectStr.trim();
            if ( objectStr == null || objectStr.length() == 0 )
               objectStr = strings[189];
            objectStr = fromStr + strings[190] + objectStr;
            objectStr = FileUtils.replaceChars(objectStr, '_');
            format.setTimeZone(CalendarService.getTimeZone(acct.getUserKey()));
            path = format.format(new Date()) + strings[190] + objectStr;
            if ( path.length() > 254 )
               path = path.substring(0, 254);
         }
         path = CommonUtil.appendVpath(folder, path);
         
         try {
            fileStore.createFolder(acct, path);
         } catch ( Exception e ) {
            path = CommonUtil.appendVpath(folder, format.format(new Date()));
            fileStore.createFolder(acct, path);
         }

         for ( Iterator i1 = i; i1.hasNext(); ) {
            MessageAttachment    att = (MessageAttachment) i1.next();
            if ( att instanceof FileAttachmentItem )
               ((FileAttachmentItem) att).saveFileDatum(acct, context,
                     CommonUtil.appendVpath(path, att.getAttachmentName()));
         }
      }
   }
   
   // Disable automatic database transactions for this message.
   public void setSkipTransaction( boolean skipTransaction )
   {
      this.skipTransaction = skipTransaction;
   }
   
   // Conditionally commit the database session.
   private void commitSession()
      throws Exception
   {
      if ( !skipTransaction )
         context.restartServices();
   }

   // Conditionally roll back the database session.
   private void rollbackSession()
      throws Exception
   {
      if ( !skipTransaction )
         context.shutdown();
   }

   //
   // Return true if the virus scanner rejects the stored file.
   // 
   protected boolean isBlockedByScan(UserAccount acct, String attFileName)
      throws Exception
   {
      if ( !isStorageEnabled() ) {
         logger.logMessageAt(141, strings[176]);
         return false;
      }
      
      try {
         boolean        scanEnabled = VirusScanService.getInstance().isScanEnabled();
         if ( scanEnabled )
            logger.logMessageAt(141, strings[177]  + attFileName);
         else
            logger.logMessageAt(141, strings[179]);
         context.getFileStore().deleteFile(acct, attFileName);
         if ( scanEnabled )
            logger.logMessageAt(141, strings[178]  + attFileName);
         return false;
      } catch ( FreedomSecurityException e ) {
         logger.logMessageAt(141, strings[175] + attFileName);
         return true;
      }
   }
   
   // Copy the source file to the destination, prefixed with the given text.
   protected void copyWithPrefix( File srcFile, File dstFile, String prefix ) 
         throws Exception
   {
      FileInputStream      fintemp = null;
      FileOutputStream     foutput = null;
      
      try {
         fintemp = new FileInputStream(srcFile);
         foutput = new FileOutputStream(dstFile);

         // Prefix the header contents to the mail folder item.
         byte[]            headerContents = prefix.getBytes();
         InputStream       contents = new SequenceInputStream(new ByteArrayInputStream(headerContents), fintemp);
         StreamCopier.copyStream(contents, foutput);
         contents.close();
         Log.logLevel(141, strings[182] + dstFile.getAbsolutePath());
      } finally {
         StreamUtils.closeQuietly(fintemp);
         StreamUtils.closeQuietly(foutput);
      }
   }
   
   // Get the full header from a message.
   private String getHeadersText(Message message) throws MessagingException {

      StringBuffer buf = new StringBuffer();
      for (Enumeration e = message.getAllHeaders(); e.hasMoreElements(); ) {
         Header header = (Header)e.nextElement();
         buf.append(header.getName());
         buf.append(strings[193]);
         buf.append(header.getValue());
         if (e.hasMoreElements()) {
            buf.append('\n');
         }
      }
      return buf.toString();
   }

   // Create a list of all IPv4 addresses in the received headers.
   private ArrayList getHostList(Message msg)
         throws MessagingException
   {
      ArrayList         hosts = null;

      String            received[] = msg.getHeader(strings[131]);
      if ( received != null && received.length > 0 ) {
         for ( int i = 0; i < received.length; i++ ) {
            String            firstHeader = received[i];
            StringTokenizer   tokens = new StringTokenizer(
                  firstHeader, strings[132]);
            for ( ; tokens.hasMoreTokens(); ) {
               String   value = tokens.nextToken();
               if ( StringUtils.isIpv4Address(value) ) {
                  if ( hosts == null )
                     hosts = new ArrayList();
                  hosts.add(value);
               }
            }
         }
      }
      return hosts;
   }

   // Return true if the sent date can be used if the received date is missing.
   protected boolean useSentDateFallback() {
      return false;
   }

   //
   // Return the received time of the message.  If it is missing, use the sent date when the fallback is
   // enabled, else the current time.  Dates in the future are replaced by the current time.
   // 
   protected long getReceivedTime(Message msg)
         throws Exception
   {
      // Current time, used when no date can be parsed.
      long        fromTime = System.currentTimeMillis();

      long        toTime;
      try {
         Date        lastMFTDate = MailUtils.getDateHeader(msg);
         logger.logMessageAt(141, strings[152] + lastMFTDate);
         if (lastMFTDate == null) {
            throw new Exception(strings[148]);
         }
         toTime = lastMFTDate.getTime();
      } catch ( Throwable t1 ) {
         if ( useSentDateFallback() ) {
            logger.logMessageAt(141, strings[153]);
            try {
               Date        lastClosingMFT = msg.getSentDate();
               logger.logMessageAt(141, strings[151] + lastClosingMFT);
                  if (lastClosingMFT == null) {
                     throw new Exception(strings[149]);
                  }
               toTime = lastClosingMFT.getTime();
            } catch ( Throwable t2 ) {
               logger.logMessageAt(141, strings[147]);
               toTime = fromTime;
            }
         } else {
            logger.logMessageAt(141, strings[154]);
            toTime = fromTime;
         }
      }

      // Assure the date is not in the future.
      if ( toTime > fromTime ) {
         logger.logMessageAt(141, strings[150]);
         toTime = fromTime;
      }
      return toTime;
   }
   
   // RBL lookups are on unless disabled in the properties.
   protected boolean isRblEnabled() {
      return !context.getTypedProperties().isTrueOrDefault(strings[181], false);
   }

   // Return false to skip the follow-up task for filed messages.
   protected boolean allowAutoReply() {
      return true;
   }

   // Return false to skip virus scanning of attachments.
   protected boolean isStorageEnabled() {
      return true;
   }
   
   // Subclasses should override this to disable antispam.
   protected boolean isAntispamEnabled() throws Exception {
      return AntispamService.instance.isAntispamEnabled(userKey);
   }

   // Subclasses should override this to disable filtering.
   protected boolean isFilteringEnabled() {
      return true;
   }

   // Return true if the sender and content are checked against the security rules.
   protected boolean isSecurityCheckEnabled() {
      return true;
   }
   
   // Return true to mark filed messages as read.
   protected boolean isForcedFolderDelivery() {
      return false;
   }
   
   // The file name of the file we are processing, not including name of spool folder.
   protected String getFileName() {
      return messageFile.getName();
   }
   
   // Get the last error.
   public Throwable getLastError() {
      return lastError;
   }
   
   // Get strict mode setting.
   protected boolean isStrictMode() {
      return false;
   }
   
   // Return true if the header check is enabled.
   protected boolean isHeaderCheckEnabled() {
      return !isStrictMode() && context.getTypedProperties().isTrueOrDefault(strings[144], false);
   }

   private static char[] toXorChars(String s) {
      char[] xorChars = s.toCharArray();
      if (xorChars.length < 2) {
         xorChars[0] ^= 20;
      }

      return xorChars;
   }

   private static String xorDecode(char[] cArr) {
      int len = cArr.length;
      int key;
      for (int i = 0; i < len; i++) {
         key = 20;
         switch (i % 5) {
            case 0 : key = 39; break;
            case 1 : key = 118; break;
            case 2 : key = 122; break;
            case 3 : key = 111; break;
         }
         cArr[i] = (char)(cArr[i] ^ key);
      }
      return new String(cArr).intern();
   }

   private class ReplyTemplate {
      String               subject;
      String               body;
   }
}
