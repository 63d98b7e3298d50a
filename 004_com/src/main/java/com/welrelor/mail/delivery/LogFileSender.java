package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;

// Takes pending log files from the file store and adds them to the queue.

class LogFileSender
extends BackgroundTask
{

  // Maximum number of unprocessed logs permitted.
  private static final int maxPendingLogs=2000;
  // Read from the configuration.
  static boolean sendLogs;
  // Receives the log file tasks.
  AbstractStore queue;

  LogFileSender(AbstractStore queue,MailContext mailHost,TypedProperties p)
  throws Exception
  {
    super(mailHost,p);
    sendLogs=p.getBooleanDefault(_str[0],false);
    this.queue=queue;
  }

  public String threadName()
  {
    return _str[1];
  }

  public void run()
  {
    boolean debugging=MailContext.debugFlag;
    try {
      owner.fileStore.recordStatistic(
          6,
          0,
          -1);
    }
    catch(Exception x) {
      AbstractLogger.getInstance().logException(
          0,
          x
    );
    }
    for(;;) {
      try {
        // Ensure the queue does not get swamped with too many requests or files.
        int freeSlots=maxPendingLogs-queue.countPending();
        if (freeSlots>0) {
          // Get a list of the pending log files.
          File[] list=owner.fileStore.listFiles(
              0,-1);
          // Add files to the queue.
          for (int ix=0;ix<list.length&&freeSlots>0;ix++) {
            File f=owner.fileStore.claimFile(
                list[ix],
                6
            );
            ConfigFileSource task=new ConfigFileSource(f);
            queue.add(task);
            freeSlots--;
            if (debugging) break;
          }
        }
      }
      catch(Throwable t) {
        // Log unexpected errors and keep running
        AbstractLogger.getInstance().logException(
         0,
         t
        );
      }
      try {
        // Sleep for a short period before trying to enqueue more work.
        Thread.sleep(60000);
      }
      catch(InterruptedException ix) {
      }
    }
  }

  private static char[] decodeToChars(String s) {
    char[] c=s.toCharArray();
    if (c.length<2) c[0]^=(char)85;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    char[] e={'l','\177','X','^',(char)85};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String[] _str = {
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
  };

}
