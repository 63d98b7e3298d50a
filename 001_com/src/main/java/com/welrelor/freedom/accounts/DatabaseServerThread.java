/*
 * Runs a reflected static method on its own named thread; anything it throws is logged at level 0
 * and not rethrown.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.util.LeveledLogger;

import java.lang.reflect.Method;

class DatabaseServerThread extends Thread
{
  DatabaseServerThread(Method method, String[] args, String name)
  {
    super(name);
    this.method = method;
    this.args = args;
  }

  private final Method method;
  private final String[] args;

  public void run()
  {
    try
    {
      // A null receiver only works for a static method; the array is wrapped so the method
      // receives it as its single String[] parameter.
      method.invoke(null, new Object[]
                    {args});
    }
    catch (Throwable ex)
    {
      LeveledLogger.getInstance().log(0,
          "Error while starting the embedded database:");
      LeveledLogger.getInstance().log(0, ex);
    }
  }
}
