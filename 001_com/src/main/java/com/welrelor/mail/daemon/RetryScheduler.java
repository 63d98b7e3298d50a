/*
 * Background thread that, every two minutes, calls moveOlderFiles for retry-queue files older than
 * the configured delay; failures are logged and the loop continues.
 */
package com.welrelor.mail.daemon;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

class RetryScheduler extends ServiceThread {

  private long retryDelayMillis;

  public void run() {
    while (true) {
      try {
        // The cutoff timestamp: with the default delay, it is the current time minus 14,400,000
        // ms.
        long waitTime = System.currentTimeMillis() - retryDelayMillis;
        spool.queueStore.moveOlderFiles (2, 1,
          waitTime);
      }
      catch (final Throwable t) {
        LeveledLogger.getInstance().log(0, 
        	"MailServer: could not move files from the delivery retry queue to the delivery queue");
      }
      try {
        Thread.sleep (1000 * 60 * 2);
      }
      catch (final InterruptedException e) {
        // woken early: check the queue again
      }
    }
  }

  public String threadName() {
    return "MailServer-DeliveryRetry";
  }

  void loadConfig (ConfigProperties config) throws Exception {
    // The default of 14,400 seconds gives 14,400,000 ms; the product is computed in int, so it
    // stays exact only for values up to 2,147,483 seconds.
    retryDelayMillis = config.getInt("remoteDeliveryRetryDelay", 4*60*60) * 1000;  // 4 hours, in millis
  }

  RetryScheduler (MailServer mailServer, ConfigProperties config) throws Exception {
    super(mailServer, config);
    loadConfig(config);
  }

}
