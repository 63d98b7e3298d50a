/*
 * Downloads new messages for one external POP3 account into a storage directory, moves them to a
 * final directory, and records their POP3 UIDs in the account's attributes so later runs skip
 * them. The QueueItem drives each run: priority caps the count, semaphore can stop the loop,
 * keepOriginal decides whether a header line is prepended, and attachments receives the resulting
 * files. execute wraps fetchMessages, then always removes the account's pending key, reschedules
 * the account when the cap was reached, and wakes the parser when files were produced. On failure
 * the context is reinitialized, partial files are deleted and the error is rethrown as
 * MailProcessingException.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.mail.ExternalPop3Fetcher;
import com.welrelor.freedom.mail.ExternalPop3Parser;
import com.welrelor.mail.MailProcessingException;
import com.welrelor.mail.pop3.Pop3Client;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Pop3Fetcher {
    /**
     * These bytes are written before the server's bytes of each message unless keepOriginal is
     * set.
     */
    private static byte[] storeInPop3Header = "X-ValnoRel-StoreInPOP3: FALSE\r\n".getBytes();
    /**
     * Set only when the cap was reached, which makes execute queue the account again.
     */
    private boolean fetchComplete;
    /**
     * When this is true commitDatabase does nothing; when it is false, commitDatabase calls
     * shutdown on the context.
     */
    private boolean commitEnabled;
    /**
     * Downloads land in storageDir first and are then renamed into finalDir.
     */
    private String storageDir;
    private String finalDir;
    private ServerContext context;
    private Pop3Account account;
    private QueueItem fetchParams;

    private static Hashtable registry = new Hashtable();

    /**
     * Used only on the failure path, where it calls initialize on the context instead of
     * committing.
     */
    private void abortFetch() throws Exception {
        context.initialize();
    }

    private void commitDatabase() throws Exception {
        if (!commitEnabled) {
            context.shutdown();
        }
    }

    public void setCommitEnabled(boolean enabled) {
        commitEnabled = enabled;
    }
    
    /**
     * Scans header lines up to the first blank line and returns the rest of the first line with a
     * Message-ID: prefix, untrimmed, so 'Message-ID: <a@b>' gives ' <a@b>'. It returns null when
     * the header is absent or the file cannot be read.
     */
    private String findMessageId(File file) {
        InputStreamReader reader = null;
        try {
            reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            for (String line=br.readLine(); line!=null && line.trim().length() > 0; line =br.readLine()) {
                if (TextUtil.hasPrefix(line, "Message-ID:")) {
                    return line.substring("Message-ID:".length());
                }
            }
        } catch (Exception ex) {
            LeveledLogger.getInstance().log(137, "Unable to find Message-ID header in file "+file.getName());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
    
    
    /**
     * Throws MailProcessingException when host, user name, password or finalDir is missing, and,
     * after cleanup, for any failure during the fetch.
     */
    private void fetchMessages() throws MailProcessingException {
        LeveledLogger logger = context.getLogger();
        
        String host = account.getHost();
        
        String userName = account.getUsername();
        int pollInterval = account.getInterval();
        
        String password = account.getPassword();
        
        boolean leaveOnServer = account.isDeleteOnServer();

        Pop3Client client = new Pop3Client();
        FileOutputStream fos = null;
        
        ArrayList addedFiles = new ArrayList();
        long accountId;
        // An account whose id cannot be read gets 0, which then appears in hex as '0' at the start
        // of temp file names.
        try {
                accountId = account.getId();
        } catch (Exception ex) {
                accountId = 0;
        }

        if (host == null || userName == null || password == null || finalDir == null) {
            throw new MailProcessingException("Can't check account, data missing");
        }

        Long accountId2 = new Long( accountId );
        if (logger.isLevelEnabled(137)) {
            logger.log(137, userName + '@' + host + ": Start fetching account '" + userName + "' on server " + host + "; LeaveOnServer=" + !account.isDeleteOnServer() + "; OnlyNewMessages=" + account.isDownloadNew() + '.');
        }
        try {
            String[] pop3Ids = null;
            
            client.connect(host, pollInterval, userName, password);
            
            /* get total message count */
            int totalMessages = client.getMessageCount();

            // An empty mailbox does not return early, so the UID bookkeeping below still runs and
            // can purge stored ids.
            if (totalMessages == 0) {
                if (logger.isLevelEnabled(137)) {
                    context.getLogger().log(137, userName + '@' + host + ": no messages found on account '" + userName + "' on server " + host + '.');
                }
                fetchParams.attachments = new File[0];
            }
            
            context.handleCode(1);
            logger.log(137,"Getting ids from DB");
            Map currentIds = account.getAttributes();
            logger.log(137,"Copying ids to currentIds");
            // Copied into a new map so it stays usable after commitDatabase and clearAttributes.
            currentIds = new HashMap(currentIds);
            commitDatabase();
                        
            account.clearAttributes();
            // create a new hashmap, A CLONE of record retrieved from DB.
            logger.log(137,"Copying ids to toRemoveIds");
            // Starts out holding every stored UID; each UID still found on the server is removed
            // from it, so what remains are ids to purge from the account later.
            Map toRemoveIds = new HashMap(currentIds);
            ArrayList ids = new ArrayList();
            pop3Ids = client.listUids();
            
            File dirFile = null;
            int fetchedMessages = 0;

            Map seenMessageIds = new HashMap();
            
            // The loop stops at the end of the UID list, when fetchedMessages reaches priority, or
            // when the semaphore is no longer green. For example, priority 10 with 25 new messages
            // fetches 10.
            for (int ix = 0; ix < pop3Ids.length && fetchedMessages < fetchParams.priority && fetchParams.semaphore.isGreen(); ix++) {
                  String pop3Id = pop3Ids[ix];

                  if (pop3Id == null) {
                      String SS = "";
                      if (ix == 0) {
                          SS = "";
                      } else {
                          SS = " prev= " + pop3Ids[ix-1];
                      }
                      logger.log(137, "pop3id=null: index=" + ix + SS);
                      continue;
                  }

                  // UIDs already stored are not downloaded and stay in the stored set.
                  if (currentIds.containsKey(pop3Id)) {
                      logger.log(137,userName + '@' + host + ": Skipping mail n." + (ix + 1) + ", ID: " + pop3Id);
                      toRemoveIds.remove(pop3Id);
                      continue;
                  }
                  
                  // The storage directory is created only when the first new message is
                  // downloaded.
                  if (dirFile == null) {
                    dirFile = new File(storageDir);
                    if (!dirFile.exists())
                        dirFile.mkdirs();
                  }
                  
                  logger.log(137,userName + '@' + host + ": Downloading mail n." + (ix + 1) + ", ID: " + pop3Id);
                  // The name is the hex account id, the UID made file-safe, and the hex current
                  // time, joined by dots; for example, id 26 and time 255 give '1a.<uid>.ff'.
                  String tmpFN = String.valueOf(Long.toHexString(accountId)) + "." + TextUtil.toFileName(pop3Id) + '.' + Long.toHexString(System.currentTimeMillis());
                  File tmpFile = new File(dirFile, tmpFN);
                  // The file is listed before writing starts, so the failure path also deletes a
                  // partly written file.
                  addedFiles.add(tmpFile);
                  fos = new FileOutputStream(tmpFile);

                  if (!fetchParams.keepOriginal)
                      fos.write(storeInPop3Header);

                  // POP3 message numbers start at 1, so list index ix maps to message ix + 1.
                  client.retrieve(ix + 1, fos, leaveOnServer);
                  fos.close();
                  boolean b_addToFetchedMails = true; 

                  // With duplicate removal on, a later file whose Message-ID was already seen is
                  // dropped from addedFiles and deleted; it counts toward the cap only if that
                  // delete fails.
                  if (context.getProperties().getBoolean("Mail.ExternalPOP3.RemoveDuplicatedMessageIDs", false)) {
                      String MessageId = findMessageId(tmpFile);
                      if (MessageId != null) {
                          if (seenMessageIds.containsKey(MessageId) ) {
                            logger.log(137,userName + '@' + host + ": multiple instances of the same Message-ID found: "+MessageId+". removing additional instances");
                            addedFiles.remove(tmpFile);
                            if (!tmpFile.delete()) {
                                logger.log(137,userName + '@' + host + ": could not delete multiple instance of message. File : " + tmpFile.getAbsolutePath());
                            } else {
                              b_addToFetchedMails=false;
                            }
                            
                          } else {
                            seenMessageIds.put(MessageId, MessageId);
                          }
                      } 
                  }
                  if (b_addToFetchedMails) fetchedMessages++;
                  // Every downloaded UID is recorded, duplicates included, so none of them is
                  // fetched again.
                  ids.add(pop3Id);
            } // end for
            
            // A stop signal returns here without moving files, quitting the session or storing
            // UIDs.
            if (!fetchParams.semaphore.isGreen()) {
                return;
            }

            // Reaching exactly the cap means more messages may remain, so execute schedules
            // another fetch.
            if (fetchedMessages == fetchParams.priority) {
                fetchComplete = true;
            }
            
            //move temp files to finaldir
            ArrayList mailFiles = new ArrayList();
            File tmpDir = null;                    
            for (Iterator iter = addedFiles.iterator();iter.hasNext();) {
                File ff = (File) iter.next();
                if (tmpDir == null) {
                    tmpDir = new File((this.finalDir));
                    if (!tmpDir.exists())
                        tmpDir.mkdirs();
                }

                File ff2 = new File(tmpDir, ff.getName());

                // A failed rename throws into the catch block below.
                if (!ff.renameTo(ff2)) 
                    throw new Exception("Could not move " + ff.getAbsolutePath() + " to " + ff2.getAbsolutePath());

                mailFiles.add(ff2);
            }
            addedFiles = mailFiles;
                            
            try {
                // quit(true) is called only after every file has been moved; a failure here is
                // logged and does not abort the run.
                client.quit(true);
            } catch (Exception e) {
                logger.log(129, e);
            }

                // ids contains the ids of the successfully retrieved messages
                if (toRemoveIds.size() > 0 || ids.size() > 0) {
                    // Rereads the stored map, removes UIDs no longer on the server, adds the newly
                    // downloaded ones, then commits and clears the cached attributes.
                    logger.log(137,userName + '@' + host + ": Updating DataBase of Ids.");
                    context.handleCode(2);
                    logger.log(137,"Getting ids from DB (2)");
                    currentIds = account.getAttributes();
                    // delete retrieved ids
                    for (Iterator iter = toRemoveIds.values().iterator(); iter.hasNext();) {
                        Object pop3ReRemoveId = iter.next();
                        logger.log(137,userName + '@' + host + ": Removing Id: " + pop3ReRemoveId);
                        currentIds.remove(pop3ReRemoveId);
                    }
                
                    // insert retrieved ids
                    for (Iterator iter = ids.iterator(); iter.hasNext();) {
                        Object pop3ReId = iter.next();
                        logger.log(137,userName + '@' + host + ": Adding Id: " + pop3ReId);
                        currentIds.put(pop3ReId, pop3ReId);
                    }
                        
                    commitDatabase();
                    
                    account.clearAttributes();
                }
            
            logger.log(129, userName + '@' + host + ": total=" + totalMessages + " new=" + fetchedMessages);
            // attachments receives the files now in finalDir; execute wakes the parser when this
            // array is non-empty.
            fetchParams.attachments = (File[]) addedFiles.toArray(new File[addedFiles.size()]);

            } catch (Exception e) {
            e.printStackTrace();

            try {
                // Reinitializes the context instead of committing; any error from this is ignored
                // so the rest of the cleanup still runs.
                abortFetch();
            } catch (Exception e2) {
                //ignore if this happens
            }

            // Closes the stream of a message interrupted mid-download before the files are
            // deleted.
            if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex1) {
                    }
            }
            
            // delete downloaded files
            if (addedFiles != null) {
                for (Iterator iter = addedFiles.iterator(); iter.hasNext();) {
                    File f = (File) iter.next();
                    if (f.exists())
                        try {
                            f.delete();
                        } catch (Exception ex1) {
                        }
                }
            }
                
            try {
                client.quit(false);
            } catch (Exception e2) {
                //ignore this exception
            }
            logger.log(129, e);
            
            // The message is chosen by exception type: refused connection, unknown host, an
            // exception with a null message, or otherwise the exception's own text.
            String stringBad = "Can't check account " + userName + " on server " + host + ": ";

            String s = stringBad;

            if (e instanceof ConnectException) {
              s+="Could not connect to '"+host+"' on port "+pollInterval;
            } else if (e instanceof UnknownHostException) {
              s+="Host not found: '"+host+"'";
            } else if (e.getMessage() == null) {
              s+="generic error";
            } else {
              s += e.getMessage();
            }
            throw new MailProcessingException(s);
            }
    }

    /**
     * Catches and logs MailProcessingException; the finally block also runs on other exceptions
     * and removes the account's key from the fetcher's pending map.
     */
    public void execute() {
        try {
            fetchMessages();
        } catch (MailProcessingException mpe) {
            context.getLogger().log(129, mpe);
        } finally {
            ExternalPop3Fetcher fetcher = ExternalPop3Fetcher.getInstance();
            fetcher.pendingAccounts.remove(account.buildKey());
            // Only a run that reached its cap is scheduled again right away.
            if (fetchComplete) {
                context.getLogger().log(129, "Scheduling more POP3 fetching on account "+account.getUsername()+" on "+account.getHost());
                fetcher.fetchAccount(account);
            }

            if (fetchParams.attachments != null && fetchParams.attachments.length > 0) {
                ExternalPop3Parser.getInstance().wakeUp();
            }
        }
    }

    
    /**
     * Takes the account from the queue item, with folderName as the final directory and
     * messageName as the download directory.
     */
    public Pop3Fetcher(QueueItem fetchParams, ServerContext context) {
        super();
        this.fetchParams = fetchParams;
        this.account = fetchParams.account;
        this.context = context;
        this.finalDir = fetchParams.folderName;
        this.storageDir = fetchParams.messageName;
    }
}
