package com.welrelor.freedom.cache;

import com.welrelor.mail.Event2;
import com.welrelor.util.Semaphor;

import java.io.File;

/**
 * A request to fetch the mail of one external account, put on the fetch
 * queue by AccountSyncService and carried out by a FetchTask.
 */
public class FetchRequest implements Event2 {

   /** The account whose mail is fetched. */
   ExternalMailAccount account;

   /** Where the decoded messages are put for delivery. */
   String cacheDir;

   /** Where the messages are downloaded to first. */
   String tempDir;

   /** The most messages fetched in one run. */
   int maxCount;

   /** Green while the service runs; a fetch stops when it turns red. */
   Semaphor gate;

   /** Whether the fetched accounts are kept private to their owners. */
   boolean privateAccounts;

   /** The message files of the last run. */
   File[] files;

   public FetchRequest(ExternalMailAccount account, String cacheDir, String tempDir,
         int maxCount, Semaphor gate, boolean privateAccounts) {
      this.account = account;
      this.cacheDir = cacheDir;
      this.tempDir = tempDir;
      this.maxCount = maxCount;
      this.gate = gate;
      this.privateAccounts = privateAccounts;
   }
}
