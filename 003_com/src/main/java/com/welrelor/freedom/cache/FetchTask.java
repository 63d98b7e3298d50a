/*
 * Fetches the messages of one external mail account for a FetchRequest and stores them as decoded
 * files in the request's cache directory. execute calls fetchMessages; fetchMessages connects,
 * compares the server's message ids with a snapshot of the account's folder map, and downloads
 * only ids not yet known, up to request.maxCount. Each message is written to a temp file with a
 * custom header, optionally dropped as a duplicate by its message id, then decoded and moved into
 * the cache. The folder map is then updated. On success request.files holds the cache files; on
 * any failure the files are deleted, the context is shut down and a MailException is thrown.
 * execute then clears the account's pending entry, queues another fetch if the batch limit was
 * hit, and wakes the outgoing mail service when files exist.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.plugin.AccountSyncService;
import com.welrelor.freedom.plugin.OutgoingMailService;
import com.welrelor.mail.EncodingStream;
import com.welrelor.mail.MailException;
import com.welrelor.mail.smtp.SmtpClient2;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class FetchTask
{
  private static Hashtable registry = new Hashtable();
  
  private FetchRequest request;
  
  /**
   * Taken from the request in the constructor and used for every connection and folder-map update.
   */
  private ExternalMailAccount account;
  
  private ServerContext context;
  
  private String cacheDir;
  
  private String tempDir;
  
  /**
   * Must be set before execute to take effect; when true, refreshIfNeeded does nothing.
   */
  private boolean suppressRefresh;
  
  /**
   * Becomes true only when a run saves exactly request.maxCount messages, which tells execute that
   * more may remain and a new fetch should be queued.
   */
  private boolean completed;
  
  /**
   * Shared by all tasks: filled from a property by the first task that writes a message, so later
   * changes to that property are not seen.
   */
  private static String header = null;
  
  /**
   * Looked up by position, so reordering or removing entries changes the text of the messages
   * built from them.
   */
  private static String[] encodedStrings = 
  {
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
    fromXorChars(toXorChars("")), 
    fromXorChars(toXorChars("")) };
  
  public FetchTask(FetchRequest request, ServerContext context)
  {
    this.request = request;
    this.account = request.account;
    this.context = context;
    this.cacheDir = request.cacheDir;
    this.tempDir = request.tempDir;
  }
  
  /**
   * MailException is only logged here; other runtime exceptions propagate, but the finally block
   * still runs.
   */
  public void execute()
  {
    // Stays null when buildKey throws, so no pending entry is removed in that case.
    String key = null;
    try
    {
      key = this.account.buildKey();
      fetchMessages();
    }
    catch (MailException ex)
    {
      this.context.getErrorLogger().logErrorAt(129, ex);
    }
    finally
    {
      AccountSyncService service = AccountSyncService.getInstance();
      if (key != null) {
        service.pendingAccounts.remove(key);
      }
      // Another fetch is queued only after a full batch; a partial batch means the server had
      // nothing more to give.
      if (this.completed)
      {
        this.context.getErrorLogger().logMessageAt(129, encodedStrings[41] + this.account.getUserName() + encodedStrings[42] + this.account.getServerName());
        service.fetchAccount(this.account);
      }
      // A zero-length array set when the server has no messages does not wake the service.
      if ((this.request.files != null) && (this.request.files.length > 0)) {
        OutgoingMailService.getInstance().wakeUp();
      }
    }
  }
  
  private void fetchMessages()
    throws MailException
  {
    // When this value is nonzero, every loop in this method stops after its first pass.
    int counter = ExternalMailAccount.counter;
    AbstractLogger logger = this.context.getErrorLogger();
    String server = this.account.getServerName();
    String login = this.account.getUserName();
    int port = this.account.getPort();
    String password = this.account.getPassword();
    boolean deleteAfterFetch = this.account.isDeleteAfterFetch();
    SmtpClient2 session = new SmtpClient2();
    FileOutputStream out = null;
    FileInputStream in = null;
    File temp = null;
    ArrayList tempFiles = new ArrayList();
    long accountId;
    // A failed id lookup falls back to 0, which then appears as the prefix "0" in temp file names.
    try
    {
      accountId = this.account.getAccountId();
    }
    catch (Exception ex)
    {
      accountId = 0L;
    }
    // Rejects the call before any connection is opened; the exception passes straight to execute.
    if ((server == null) || (login == null) || (password == null) || (this.cacheDir == null)) {
      throw new MailException(encodedStrings[26]);
    }
    Long id = new Long(accountId);
    if (logger.isLoggable(137))
    {
      String log = login + "" + server + encodedStrings[14] + login + encodedStrings[13] + server + encodedStrings[25];
      log = log + !this.account.isDeleteAfterFetch();
      logger.logMessageAt(137, log);
    }
    try
    {
      // The timeout property is in seconds with a default of 90, so 90 is passed to connect as
      // 90000 milliseconds.
      session.connect(server, port, login, password, this.context.getTypedProperties().getInt(encodedStrings[6], 90) * 1000, this.account.isSsl());
      int count = session.getCount();
      // An empty mailbox still runs through the rest of the method; the empty array is replaced at
      // the end on normal completion.
      if (count == 0)
      {
        if (logger.isLoggable(137))
        {
          String log = login + "" + server + encodedStrings[7] + login + encodedStrings[13] + server + "";
          this.context.getErrorLogger().logMessageAt(137, log);
        }
        this.request.files = new File[0];
      }
      this.context.setState(1);
      try
      {
        // An account no longer in ObjectCache raises a plain Exception, which the outer catch
        // turns into a MailException after cleanup.
        ObjectCache.getInstance().getObject(this.account.getAccountId());
      }
      catch (FreedomObjectNotFoundException ex)
      {
        this.completed = false;
        throw new Exception(encodedStrings[24] + this.account.getAccountId() + encodedStrings[28]);
      }
      String log = null;
      logger.logMessageAt(137, encodedStrings[37]);
      Map folderMap = this.account.getFolderMap();
      logger.logMessageAt(137, encodedStrings[3]);
      // The copy is taken before clearFolderMap, so every membership test below uses this
      // snapshot.
      HashMap folderMapCopy = new HashMap(folderMap);
      refreshIfNeeded();
      this.account.clearFolderMap();
      folderMap = null;
      
      logger.logMessageAt(137, encodedStrings[36]);
      // Starts with every known id; each id the server still reports is removed, leaving ids that
      // are gone from the server.
      HashMap obsoleteFolders = new HashMap(folderMapCopy);
      int downloadedCount = 0;
      ArrayList downloadedFolders = new ArrayList();
      String[] folders = session.retrieveUids();
      Map uidHashtable = new HashMap();
      File tempDir = null;
      // Stops at the end of the id list, at maxCount saved messages, or when the gate turns red;
      // with maxCount 10, duplicates do not count toward the 10.
      for (int i = 0; (i < folders.length) && (downloadedCount < this.request.maxCount) && (this.request.gate.isGreen()); i++)
      {
        String folderName = folders[i];
        if (folderName == null)
        {
          String previousElement = "";
          // A null id at position 0 logs no previous id.
          if ((i != 0) || (counter != 0)) {
            previousElement = encodedStrings[32] + folders[(i - 1)];
          }
          log = encodedStrings[15] + i + previousElement;
          logger.logMessageAt(137, log);
        }
        else
        {
          // Ids already in the folder map are skipped without downloading.
          if (folderMapCopy.containsKey(folderName))
          {
            // Server message numbers are 1-based, so array slot 0 is message 1.
            int messageNumber = i + 1;
            log = login + "" + server + encodedStrings[9] + messageNumber + encodedStrings[40] + folderName;
            logger.logMessageAt(137, log);
            obsoleteFolders.remove(folderName);
          }
          else
          {
            // The temp directory is created only when the first new message is found.
            if (tempDir == null)
            {
              tempDir = new File(this.tempDir);
              if (!tempDir.exists()) {
                tempDir.mkdirs();
              }
            }
            int messageNumber = i + 1;
            log = login + "" + server + encodedStrings[20] + messageNumber + encodedStrings[40] + folderName;
            logger.logMessageAt(137, log);
            // Example: account id 255 and id "a/b" give "ff" followed by the escaped id, a dot and
            // the current time in hex.
            temp = new File(tempDir, Long.toHexString(accountId) + "" + StringUtils.escapeNonAlphanumeric(folderName) + '.' + Long.toHexString(System.currentTimeMillis()));
            tempFiles.add(temp);
            
            out = new FileOutputStream(temp);
            if (header == null) {
              header = this.context.getTypedProperties().getProperty(encodedStrings[10], encodedStrings[2]);
            }
            // The header line is written before the message body, so it appears at the top of
            // every stored message.
            String customHeader = header + this.account.getOwnerName() + '@' + this.account.getOwnerLabel() + encodedStrings[30];
            out.write(customHeader.getBytes());
            
            boolean saveFile = true;
            // When deleteAfterFetch is set, this call also passes the delete flag to the server
            // for that message.
            session.retrieve(i + 1, out, deleteAfterFetch);
            out.close();
            // Duplicate checking is on unless the property is set to false.
            if (this.context.getTypedProperties().getBoolean(encodedStrings[38], true))
            {
              String messageId = readMessageId(temp);
              if (messageId != null)
              {
                // A second message with a message id already seen in this run is dropped from
                // tempFiles and deleted, and is not counted.
                if (uidHashtable.containsKey(messageId))
                {
                  log = login + "" + server + encodedStrings[29] + messageId + encodedStrings[23];
                  logger.logMessageAt(137, log);
                  tempFiles.remove(temp);
                  if (!temp.delete())
                  {
                    logger.logMessageAt(137, login + "" + server + encodedStrings[34] + temp.getAbsolutePath());
                  }
                  else
                  {
                    saveFile = false;
                    if (counter != 0) {
                      uidHashtable.put(messageId, messageId);
                    }
                  }
                }
                else
                {
                  uidHashtable.put(messageId, messageId);
                }
              }
            }
            if (saveFile) {
              downloadedCount++;
            }
            // Duplicates are recorded as well, so their ids join the folder map and are not
            // fetched again.
            downloadedFolders.add(folderName);
          }
        }
        if (counter != 0) {
          break;
        }
      }
      // A red gate ends the run early, leaving request.files and the folder map as they were.
      if (!this.request.gate.isGreen()) {
        return;
      }
      if (downloadedCount == this.request.maxCount) {
        this.completed = true;
      }
      ArrayList decodedStreams = new ArrayList();
      File decodedDir = null;
      // Each raw file is decoded through EncodingStream into a sibling file, the raw file is
      // deleted, and the decoded file is moved into the cache under the raw file's name.
      for (Iterator it = tempFiles.iterator(); it.hasNext();)
      {
        File file = (File)it.next();
        if (!file.exists()) {
          Log.logWithCode(129, 0, encodedStrings[18] + file.getAbsolutePath() + encodedStrings[12]);
          continue;
        }
        in = new FileInputStream(file);
        EncodingStream encoding = new EncodingStream(in);
        // tempDir is set here because every file in tempFiles was created after it was assigned.
        File decodedFile = new File(tempDir, file.getName() + encodedStrings[33]);
        out = new FileOutputStream(decodedFile);
        StreamCopier.copyStream(encoding, out);
        out.close();
        in.close();
        encoding.close();
        // If the raw file cannot be deleted the run fails, and the outer catch deletes the
        // remaining files.
        if (!file.delete()) {
          throw new Exception(encodedStrings[5] + file.getAbsolutePath());
        }
        if (decodedDir == null)
        {
          decodedDir = new File(this.cacheDir);
          if (!decodedDir.exists()) {
            decodedDir.mkdirs();
          }
        }
        File cacheFile = new File(decodedDir, file.getName());
        FileUtils.renameOrThrow(decodedFile, cacheFile);
        decodedStreams.add(cacheFile);
        if (counter != 0) {
          break;
        }
      }
      // From here on the list holds cache files, so a later failure deletes those instead of temp
      // files.
      tempFiles = decodedStreams;
      try
      {
        // A failed quit is only logged and does not undo the downloaded files.
        session.quit(true);
      }
      catch (Exception ex)
      {
        logger.logErrorAt(137, ex);
      }
      // The folder map is rewritten only when ids disappeared from the server or new ids were
      // fetched.
      if ((obsoleteFolders.size() > 0) || (downloadedFolders.size() > 0))
      {
        log = login + "" + server + encodedStrings[0];
        logger.logMessageAt(137, log);
        this.context.setState(2);
        
        logger.logMessageAt(137, encodedStrings[11]);
        folderMap = this.account.getFolderMap();
        // Removal is by the snapshot's values; the entries added below map each id to itself.
        for (Iterator iter = obsoleteFolders.values().iterator(); iter.hasNext();)
        {
          Object folderNumber = iter.next();
          log = login + "" + server + encodedStrings[31] + folderNumber;
          logger.logMessageAt(137, log);
          folderMap.remove(folderNumber);
          if (counter != 0) {
            break;
          }
        }
        for (int i = 0; i < downloadedFolders.size(); i++)
        {
          String internalFolderNumber = (String)downloadedFolders.get(i);
          log = login + "" + server + encodedStrings[19] + internalFolderNumber;
          logger.logMessageAt(137, log);
          String folderNumber = (String)downloadedFolders.get(i);
          folderMap.put(folderNumber, folderNumber);
          if (counter != 0) {
            break;
          }
        }
        // Refreshes a second time so the updated folder map is picked up.
        refreshIfNeeded();
        this.account.clearFolderMap();
        folderMap = null;
      }
      log = login + "" + server + encodedStrings[39] + count + encodedStrings[22] + downloadedCount;
      logger.logMessageAt(129, log);
      
      // Reached only on success, so request.files lists the cache files that execute checks.
      this.request.files = ((File[])tempFiles.toArray(new File[tempFiles.size()]));
    }
    catch (Throwable ex)
    {
      // Catches Errors and checked exceptions too, including the Exception raised for a missing
      // cache entry; each cleanup step ignores its own failure so the rest still run.
      try
      {
        notifyFailure();
      }
      catch (Exception ex0) {}
      if (out != null) {
        try
        {
          out.close();
        }
        catch (Exception ex0) {}
      }
      if (in != null) {
        try
        {
          in.close();
        }
        catch (Exception ex0) {}
      }
      if (tempFiles != null) {
        for (Iterator iter = tempFiles.iterator(); iter.hasNext();)
        {
          temp = (File)iter.next();
          if (temp.exists()) {
            try
            {
              FileUtils.deleteOrThrow(temp);
            }
            catch (Exception ex0)
            {
              Log.logErrorAtLevel(0, ex0);
            }
          }
          if (counter != 0) {
            break;
          }
        }
      }
      try
      {
        session.quit(false);
      }
      catch (Exception ex0) {}
      logger.logErrorAt(129, ex);
      StringBuffer sb = new StringBuffer();
      sb.append(encodedStrings[17]).append(login).append(encodedStrings[1]).append(server).append(encodedStrings[4]);
      // The message ends with the server and port for a refused connection, with the server for an
      // unknown host, with a fixed text when the exception has no message, and otherwise with that
      // message.
      if ((ex instanceof ConnectException)) {
        sb.append(encodedStrings[16]).append(server).append(encodedStrings[8]).append(port);
      } else if ((ex instanceof UnknownHostException)) {
        sb.append(encodedStrings[35]).append(server).append("");
      } else if (ex.getMessage() == null) {
        sb.append(encodedStrings[27]);
      } else {
        sb.append(ex.getMessage());
      }
      // stopQueue runs in the finally block even when resolving the account fails.
      DatabaseManager.flushQueue(1);
      try
      {
        String diagnostics = this.request.account.resolve().getQualifiedName();
        sb.append(encodedStrings[21]).append(diagnostics).append("");
      }
      catch (Exception ex0)
      {
        Log.logErrorAtLevel(0, ex0);
      }
      finally
      {
        try
        {
          DatabaseManager.stopQueue();
        }
        catch (Exception ex0)
        {
          Log.logErrorAtLevel(0, ex0);
        }
      }
      throw new MailException(sb.toString());
    }
  }
  
  /**
   * Returns the text after the first 11 chars of the first matching header line, or null when no
   * line matches or the file cannot be read; the read error is logged at level 137.
   */
  private String readMessageId(File file)
  {
    int counter = ExternalMailAccount.counter;
    BufferedReader reader = null;
    FileReader fr = null;
    try
    {
      fr = new FileReader(file);
      reader = new BufferedReader(fr);
      // only the header block is scanned; it ends at the first blank line
      for (String line = reader.readLine(); (line != null) && (line.trim().length() > 0); line = reader.readLine()) {
        if (StringUtils.startsWithIgnoreCase(line, encodedStrings[44])) {
          // No trimming is done, so a space right after the 11th char stays part of the returned
          // id.
          return line.substring(11);
        }
        if (counter != 0) {
          break;
        }
      }
      return null;
    }
    catch (Exception ex)
    {
      AbstractLogger.getInstance().logMessageAt(137, encodedStrings[43] + file.getName());
    }
    finally
    {
      if (fr != null) {
        try
        {
          fr.close();
        }
        catch (IOException ex) {}
      }
    }
    return null;
  }
  
  public void setSuppressRefresh(boolean suppressRefresh)
  {
    this.suppressRefresh = suppressRefresh;
  }
  
  /**
   * Called twice per successful fetch: once after the folder map snapshot is taken and once after
   * the map is updated.
   */
  private void refreshIfNeeded()
    throws Exception
  {
    if (!this.suppressRefresh) {
      this.context.restartServices();
    }
  }
  
  /**
   * Called only from fetchMessages' failure path; its own exception is ignored there.
   */
  private void notifyFailure()
    throws Exception
  {
    this.context.shutdown();
  }
  
  /**
   * Only input shorter than two chars is changed, and only in its first char.
   */
  private static char[] toXorChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = ((char)(chars[0] ^ 'j'));
    }
    return chars;
  }
  
  // XORs each char with a rotating five-value key
  private static String fromXorChars(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; i < (length = chars.length); i++)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 'K')); break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 0xD)); break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 0x5)); break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 31)); break;
      default: 
        chars[i] = ((char)(chars[i] ^ 'j'));
      }
    }
    // Interning lets the array entries share instances with equal string literals.
    return new String(chars).intern();
  }
}
