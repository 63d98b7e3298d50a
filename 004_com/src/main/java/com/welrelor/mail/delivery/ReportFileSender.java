package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.HostNameMatcher;
import com.welrelor.util.InetAddressMatcher;
import com.welrelor.util.TypedProperties;

import java.io.File;

// Takes pending report files from the file store and adds them to the queue.

class ReportFileSender
extends BackgroundTask
{

  // Maximum number of unprocessed reports permitted.
  private static final int maxPendingFiles=3000;
  // Read from the configuration; the remaining settings are only loaded when set.
  boolean enabled;
  // Receives the report file tasks.
  AbstractStore queue;
  String remoteHost;
  int port;
  InetAddressMatcher transport;

  ReportFileSender(AbstractStore queue,MailContext mailHost,TypedProperties p)
  throws Exception
  {
    super(mailHost,p);
    this.queue=queue;
    enabled=p.getBooleanDefault(_str[0],false);
    if (enabled) {
      remoteHost=p.getString(_str[2]);
      port=p.getIntDefault(_str[3],10025);
      transport=new HostNameMatcher(p.getString(_str[1]));
    }
  }

  public String threadName()
  {
    return _str[4];
  }

  public void run()
  {
    boolean debugging=MailContext.debugFlag;
    try {
      owner.fileStore.recordStatistic(
          8,
          3,
          -1
      );
    }
    catch(Exception x) {
      AbstractLogger.getInstance().logException(
          0,x
      );
    }
    for(;;) {
      try {
        // Ensure the queue does not get swamped with too many requests or files.
        int freeSlots=maxPendingFiles-queue.countPending();
        if (freeSlots>0) {
          // Get a list of any reports which require processing.
          File[] list=owner.fileStore.listFiles(
              3,
              -1);
          // Add files to the queue.
          for (int ix=0;ix<list.length&&freeSlots>0;ix++) {
            File f=owner.fileStore.claimFile(
                list[ix],
                8);
            CertFileSource task=new CertFileSource(f);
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
            t);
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
    if (c.length<2) c[0]^=(char)8;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    char[] e={'_','X','j','\027',(char)8};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String[] _str = {
  decodeToString(decodeToChars("")),
  decodeToString(decodeToChars("")),
  decodeToString(decodeToChars("")),
  decodeToString(decodeToChars("")),
  decodeToString(decodeToChars("")),
  };

}
