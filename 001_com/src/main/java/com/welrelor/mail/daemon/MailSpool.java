/*
 * Manages twelve spool directories, addressed by the index constants and created by the
 * constructor from configured paths, which default to folders under rootPath. Messages move
 * between directories by renaming files. New content is first written into the temp directory and
 * then renamed into its target, so a file appears in its target folder only once fully written.
 * The constructor clears temp of leftovers. Retry files carry a "retryN-" name prefix, which
 * moveToRetry increments and parseRetryCount reads. POP3 folders are subdirectories of the POP3
 * directory: loadMessages reads them and storeMessage fills them.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;

import app.common.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class MailSpool
{

  /**
   * Each index selects a slot in directories and must stay below its length of 12.
   */
  public static final int QUARANTINE_INDEX = 11;

  public static final int ERROR_INDEX = 10;

  public static final int TEMP_INDEX = 9;

  public static final int SMTP_WORK_INDEX = 8;

  public static final int DELIVERY_WORK_INDEX = 7;

  public static final int OUTGOING_WORK_INDEX = 6;

  public static final int POP3_INDEX = 5;

  public static final int INTERNAL_DIRECT_INDEX = 4;

  public static final int SMTP_INDEX = 3;

  public static final int DELIVERY_RETRY_INDEX = 2;

  public static final int DELIVERY_INDEX = 1;

  public static final int OUTGOING_INDEX = 0;

  /**
   * Filled slot by slot in the constructor; every slot must be set before any other method runs.
   */
  private File[] directories = new File[12];

  public File getDirectory(final int index)
  {
    return this.directories[index];
  }

  /**
   * A name like "retry3-abc" gives 3, and a name without the prefix gives 0. A name starting with
   * "retry" but having no '-' makes substring throw, and non-digits before the '-' make parseInt
   * throw.
   */
  public int parseRetryCount(final File file)
  {
    int retryCount = 0;
    final String name = file.getName();
    if (name.startsWith("retry"))
    {
      retryCount =
          Integer.parseInt(name.substring(("retry").length(), name
              .indexOf('-')));
    }
    return retryCount;
  }

  public StoredMessage readMessage(File messageFile) throws Exception
  {
    return StoredMessage.load(messageFile);
  }

  /**
   * Writes a Delivered-To line, a Return-Path line (the envelope sender, as DirectIn's forwards and
   * bounces read it) and the body into temp, then renames the file into the
   * internal-direct directory and notifies settings. Errors are logged, not thrown, so the caller
   * cannot tell a failed delivery from a successful one.
   */
  public void deliverLocally(String userName, String domain, InputStream in,
      String fileName, Recipient from)
  {
    File deliveringFile = null;
    FileOutputStream out = null;

    boolean delivering = false;
    try
    {
      // An envelope-sender-based name that would resolve outside temp makes fileInDirectory throw;
      // this is logged, and nothing is delivered.
      deliveringFile = fileInDirectory(this.directories[TEMP_INDEX], fileName);
      out = new FileOutputStream(deliveringFile);
      PrintStream print = new PrintStream(out);
      print.print("Delivered-To: ");
      print.println(userName + "@" + domain);
      print.println("Return-Path: <" + (from == null ? "" : from.toString()) + ">");
      StreamCopier.getInstance().copy(in, out);
      // Set only after the whole body is copied, so a partly written file is never moved into the
      // internal-direct directory.
      delivering = true;
    }
    catch (Throwable t)
    {
      LeveledLogger.getInstance().log(0,
          "Could not write to " + this.directories[TEMP_INDEX].getAbsolutePath());
      LeveledLogger.getInstance().log(0, t);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException ignored)
        {
          ignored.printStackTrace();
        }
      }
    }

    if (delivering)
    {
      File targetFile = null;
      try
      {
        targetFile = moveFileTo(deliveringFile, INTERNAL_DIRECT_INDEX);
      }
      catch (Throwable t1)
      {
        LeveledLogger.getInstance().log(0,
            "Could not write to " + this.directories[INTERNAL_DIRECT_INDEX].getAbsolutePath());
        LeveledLogger.getInstance().log(0, t1);
      }
      if (targetFile != null)
      {
        MailServer.getInstance().settings.notifyDirectStore(targetFile);
      }
    }

    // The temp file still exists only if writing or moving failed; a successful rename has already
    // taken it away.
    if (deliveringFile != null && deliveringFile.exists())
    {
      deliveringFile.delete();
    }
  }

  /**
   * Compares canonical paths, with a separator appended to the directory. For directory
   * /spool/temp, the name "../outgoing/m" resolves to /spool/outgoing/m and is rejected. A sibling
   * such as /spool/temp2/m also fails, because it does not start with "/spool/temp/".
   */
  private static File fileInDirectory(File directory, String name)
      throws IOException
  {
    File file = new File(directory, name);
    String directoryPath = directory.getCanonicalPath();
    if (!file.getCanonicalPath().startsWith(directoryPath + File.separator))
    {
      throw new IOException("Invalid file name: " + name);
    }
    return file;
  }

  /**
   * An unreadable file is moved to error, or deleted if that move fails, and the whole folder is
   * then re-read from the start. As a result the returned array holds no slots left empty by
   * failed reads. A missing folder yields an empty array. The order is whatever listFiles returns,
   * which File does not specify.
   */
  public StoredMessage[] loadMessages(String folderName) throws Exception
  {
    File folder = new File(this.directories[POP3_INDEX], folderName);
    if (folder.exists())
    {
      File[] mails = folder.listFiles();
      StoredMessage[] messages = new StoredMessage[mails.length];
      for (int i = 0; i < mails.length; i++)
      {
        try
        {
          messages[i] = readMessage(mails[i]);
        }
        catch (Throwable t)
        {
          LeveledLogger.getInstance().log(0,
              "Encountered problem in reading file "
                  + mails[i].getAbsolutePath() + " - moving to /error");
          LeveledLogger.getInstance().log(0, t);
          try
          {
            moveFileTo(mails[i], ERROR_INDEX);
          }
          catch (Throwable t2)
          {
            LeveledLogger.getInstance().log(0,
                "Move to /error failed");
            mails[i].delete();
          }
          return loadMessages(folderName);
        }
      }
      return messages;
    }
    else
    {
      return new StoredMessage[0];
    }
  }

  public void clearFolder(String folderName) throws Exception
  {
    // Removes the named folder itself, not only its contents.
    FileUtil.deleteRecursive(new File(this.directories[POP3_INDEX], folderName));
  }

  /**
   * Copies the message's file rather than moving it, so the source stays in place. The copy goes
   * into temp under fileName and is then renamed into the POP3 subfolder, which is created if
   * needed. Any failure is only logged.
   */
  public void storeMessage(String folderName, StoredMessage message,
      String fileName)
  {
    try
    {
      File storeFolder = ensureDirectory(folderName);
      File temporaryFile = fileInDirectory(this.directories[TEMP_INDEX], fileName);
      FileUtil.copy(message.getFile(), temporaryFile);
      File targetFile = new File(storeFolder, temporaryFile.getName());
      if (!temporaryFile.renameTo(targetFile))
      {
        throw new Exception("Could not move "
            + temporaryFile.getAbsolutePath() + " to "
            + targetFile.getAbsolutePath() + " . "
            + "Please check that background antivirus scanning is "
            + "disabled for the directory \\desknowdata");
      }
    }
    catch (Throwable t)
    {
      LeveledLogger.getInstance().log(0, t);
    }
  }

  public File ensureDirectory(String subfolderName) throws Exception
  {
    File subfolder = new File(this.directories[POP3_INDEX], subfolderName);
    // Returns an existing path as is, creating directories only when nothing exists there.
    if (!subfolder.exists() && !subfolder.mkdirs())
    {
      throw new Exception("Could not create directory "
          + subfolder.getAbsolutePath());
    }
    return subfolder;
  }

  /**
   * Same flow as writeMessage, but the content is stored through storeEncrypted. If storing
   * throws, the exception propagates and no file is moved.
   */
  public StoredMessage writeMessageCopy(int targetFolderIndex,
      MailInfo mailInfo, InputStream mailBody) throws Exception
  {
    File temporaryFile = fileInDirectory(this.directories[TEMP_INDEX],
        mailInfo.getEnvelopeSender());
    StoredMessage result = null;
    try
    {
      result = StoredMessage.storeEncrypted(mailInfo, mailBody, temporaryFile);
      File targetFile = moveFileTo(temporaryFile, targetFolderIndex);
      // Points the result at the file's final location, since the temp path no longer exists after
      // the rename.
      result.setFile(targetFile);
    }
    finally
    {
      // The temp file exists here only when storing or moving failed.
      if (temporaryFile.exists() && !temporaryFile.delete())
      {
        LeveledLogger.getInstance().log(0,
            "Could not delete " + temporaryFile.getAbsolutePath());
      }
    }
    return result;
  }

  public StoredMessage writeMessage(int targetFolderIndex,
                                    MailInfo mailInfo, InputStream mailBody) throws Exception
  {
    File temporaryFile = fileInDirectory(this.directories[TEMP_INDEX],
        mailInfo.getEnvelopeSender());
    StoredMessage result = null;
    try
    {
      result = StoredMessage.storePlain(mailInfo, mailBody, temporaryFile);
      File targetFile = moveFileTo(temporaryFile, targetFolderIndex);
      result.setFile(targetFile);
    }
    finally
    {
      if (temporaryFile.exists() && !temporaryFile.delete())
      {
        LeveledLogger.getInstance().log(0,
            "Could not delete " + temporaryFile.getAbsolutePath());
      }
    }
    return result;
  }

  /**
   * "msg" becomes "retry1-msg", and "retry2-msg" becomes "retry3-msg". The file lands in the
   * target directory with its modification time set to now. If that touch fails, the method
   * throws, though the file has already been moved.
   */
  public File moveToRetry(File fromFile, int targetFolderIndex) throws Exception
  {
    String fileName = fromFile.getName();
    int retryCount = 0;
    if (fileName.startsWith("retry"))
    {
      int index = fileName.indexOf('-');
      retryCount =
          Integer.parseInt(fileName.substring(("retry").length(), index));
      fileName = fileName.substring(index + 1);
    }
    fileName = "retry" + (retryCount + 1) + '-' + fileName;
    File deliveryFile = new File(this.directories[targetFolderIndex], fileName);
    if (!fromFile.renameTo(deliveryFile))
    {
      throw new Exception("Could not move " + fromFile.getAbsolutePath()
          + " to " + deliveryFile.getAbsolutePath() + " . "
          + "Please check that background antivirus scanning is "
          + "disabled for the directory \\desknowdata");
    }
    if (!deliveryFile.setLastModified(System.currentTimeMillis()))
    {
      throw new Exception("Could not touch "
          + deliveryFile.getAbsolutePath() + " . "
          + "Please check that background antivirus scanning is "
          + "disabled for the directory \\desknowdata");
    }
    return deliveryFile;
  }

  /**
   * Moves the files in list order and stops at the first failed move by throwing; files moved
   * before it stay moved.
   */
  public File[] moveOlderFiles(int sourceFolderIndex, int targetFolderIndex, long ageInMillis) throws Exception
  {
    File[] sourceFiles = listFilesOlderThan(sourceFolderIndex, ageInMillis);
    File[] result = new File[sourceFiles.length];
    for (int i = 0; i < sourceFiles.length; i++)
    {
      result[i] = moveFileTo(sourceFiles[i],targetFolderIndex);
    }
    return result;
  }

  /**
   * An age of -1 lists every entry. Any other value filters through AgeFileFilter, built with this
   * spool and the age.
   */
  public File[] listFilesOlderThan(int directoryIndex, long ageInMillis)
  {
    File[] files;
    if (ageInMillis == -1)
    {
      files = this.directories[directoryIndex].listFiles();
    }
    else
    {
      files =
          this.directories[directoryIndex].listFiles(new AgeFileFilter(this, ageInMillis));
    }
    return files;
  }

  /**
   * Keeps the source file name. A failed rename throws before any touch is attempted.
   */
  public File moveFileTo(File sourceFile, int index) throws Exception
  {
    File targetFile =
        new File(this.directories[index], sourceFile.getName());
    if (!sourceFile.renameTo(targetFile))
    {
      throw new Exception("Could not move " + sourceFile.getAbsolutePath()
          + " to " + targetFile.getAbsolutePath() + " . "
          + "Please check that background antivirus scanning is "
          + "disabled for the directory \\desknowdata");
    }
    // touch the moved file, trying up to six times with a pause in between
    boolean result = false;
    // Sets the time 2000 ms in the past. Each failure sleeps 3000 ms, including after the sixth
    // attempt, so the worst case waits 18 seconds before throwing.
    for (int i = 0; i < 6 && !result; i++)
    {
      if (!targetFile.setLastModified(System.currentTimeMillis() - 2000))
      {
        Thread.sleep(3000);
      }
      else
      {
        result = true;
      }
    }
    if (!result)
    {
      throw new Exception("Could not touch " + targetFile.getAbsolutePath()
          + " . "
          + "Please check that background antivirus scanning is "
          + "disabled for the directory \\desknowdata");
    }
    return targetFile;

  }

  public MailSpool(final ConfigProperties config) throws Exception
  {
    // With rootPath set, each path key left unset defaults to a subfolder: rootPath /data gives
    // errorPath /data/error. Keys set explicitly are kept.
    String basePath = config.getString("rootPath", false);
    String path;
    if (basePath != null)
    {
      if (config.getString("errorPath", false) == null)
      {
        config.put("errorPath", basePath + File.separator + "error");
      }
      if (config.getString("outgoingPath", false) == null)
      {
        config.put("outgoingPath", basePath + File.separator + "outgoing");
      }
      if (config.getString("deliveryPath", false) == null)
      {
        config.put("deliveryPath", basePath + File.separator + "delivery");
      }
      if (config.getString("deliveryRetryPath", false) == null)
      {
        config.put("deliveryRetryPath",
            basePath + File.separator + "delivery_retry");
      }
      if (config.getString("SMTPPath", false) == null)
      {
        config.put("SMTPPath", basePath + File.separator + "smtp");
      }
      if (config.getString("SMTPWorkPath", false) == null)
      {
        config.put("SMTPWorkPath", basePath + File.separator + "smtp_work");
      }
      if (config.getString("internalDirectPath", false) == null)
      {
        config.put("internalDirectPath",
            basePath + File.separator + "internal");
      }
      if (config.getString("POP3Path", false) == null)
      {
        config.put("POP3Path", basePath + File.separator + "pop3");
      }
      if (config.getString("outgoingWorkPath", false) == null)
      {
        config.put("outgoingWorkPath", basePath + File.separator
            + "outgoing_work");
      }
      if (config.getString("deliveryWorkPath", false) == null)
      {
        config.put("deliveryWorkPath", basePath + File.separator
            + "delivery_work");
      }
      if (config.getString("tempPath", false) == null)
      {
        config.put("tempPath", basePath + File.separator + "temp");
      }
      if (config.getString("quarantinePath", false) == null)
      {
        config.put("quarantinePath", basePath + File.separator + "quarantine");
      }
    }
    // Without rootPath, every path key must be present. A missing one leaves path null, and new
    // File(null) throws NullPointerException.
    path = config.getProperty("outgoingPath");
    this.directories[OUTGOING_INDEX] = new File(path);

    path = config.getProperty("deliveryPath");
    this.directories[DELIVERY_INDEX] = new File(path);

    path = config.getProperty("deliveryRetryPath");
    this.directories[DELIVERY_RETRY_INDEX] = new File(path);

    path = config.getProperty("SMTPPath");
    this.directories[SMTP_INDEX] = new File(path);

    path = config.getProperty("internalDirectPath");
    this.directories[INTERNAL_DIRECT_INDEX] = new File(path);

    path = config.getProperty("POP3Path");
    this.directories[POP3_INDEX] = new File(path);

    path = config.getProperty("outgoingWorkPath");
    this.directories[OUTGOING_WORK_INDEX] = new File(path);

    path = config.getProperty("deliveryWorkPath");
    this.directories[DELIVERY_WORK_INDEX] = new File(path);

    path = config.getProperty("SMTPWorkPath");
    this.directories[SMTP_WORK_INDEX] = new File(path);

    path = config.getProperty("tempPath");
    this.directories[TEMP_INDEX] = new File(path);

    path = config.getProperty("errorPath");
    this.directories[ERROR_INDEX] = new File(path);

    path = config.getProperty("quarantinePath");
    this.directories[QUARANTINE_INDEX] = new File(path);

    // Creates each missing directory; any failure aborts construction.
    for (int i = 0; i < this.directories.length; i++)
    {
      if (!this.directories[i].exists())
      {
        if (!this.directories[i].mkdirs())
        {
          throw new Exception("Could not create directory: "
              + this.directories[i].getAbsolutePath());
        }
      }
    }
    // Clears leftovers from temp at startup. Any entry that cannot be deleted, such as a non-empty
    // subdirectory, aborts construction.
    File[] temporaryFiles = listFilesOlderThan(TEMP_INDEX,-1);
    for (int i = 0; i < temporaryFiles.length; i++)
    {
      if (!temporaryFiles[i].delete())
      {
        throw new Exception("Failed to delete "
            + temporaryFiles[i].getAbsolutePath());
      }
    }
  }

}
