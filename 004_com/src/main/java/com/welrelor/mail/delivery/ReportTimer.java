package com.welrelor.mail.delivery;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

// Every two minutes records a timestamp that lags the current time by the configured timeout.

class ReportTimer
extends BackgroundTask
{

  private long timeoutMillis;

  ReportTimer(MailContext mailHost,TypedProperties p)
  throws Exception
  {
    super(mailHost,p);
    loadConfig(p);
  }

  void loadConfig(TypedProperties p)
  throws Exception
  {
    // The configured timeout is given in seconds
    timeoutMillis = p.getIntDefault(_str[1],14400)*1000;
  }

  public String threadName()
  {
    return _str[0];
  }

  public void run()
  {
    long purgeInterval=120000;
    for(;;) {
      try {
        Thread.sleep(purgeInterval);
        long deadline=System.currentTimeMillis()-timeoutMillis;
        // Record the deadline
        owner.fileStore.recordStatistic(2,
                                        1,
                                        deadline);
      }
      catch(Throwable t) {
        // Log unexpected errors and keep running
        AbstractLogger.getInstance().logMessageException(
            0,
            _str[2],
            t
        );
      }
    }
  }

  private static char[] decodeToChars(String s) {
    char[] c=s.toCharArray();
    if (c.length<2) c[0]^=(char)72;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    char[] e={'w','S','7','!',(char)72};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String[] _str = {
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
  };
}
