package com.welrelor.freedom.accounts;

import com.welrelor.util.LeveledLogger;

/**
 * With several servers on one database, drops the domain cache of a UserDirectory at a fixed
 * interval, so that users added by the other servers are seen.
 */
class CacheRefresher implements Runnable
{
  private final UserDirectory directory;
  private final long interval;

  CacheRefresher(UserDirectory directory, long interval)
  {
    this.directory = directory;
    this.interval = interval;
  }

  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(interval);
        directory.invalidateCache();
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Throwable t)
      {
        LeveledLogger.getInstance().log(0, t);
      }
    }
  }
}
