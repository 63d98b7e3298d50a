/*
 * Waits for a process to exit within a timeout. A daemon thread makes the blocking waitFor call,
 * and the caller waits on a semaphore that the thread turns green afterwards. waitForExit returns
 * waitGreen's result.
 */
package com.welrelor.util;

public class ProcessWaiter {
    private Process process;
  private class WaitTask implements Runnable {
    public void run() {
      try {
          process.waitFor();
      }
      catch (Throwable ex) {
          LogFacade.logError(2, ex);
      }
      finally {
        // In finally so the waiting caller is released even when waitFor is interrupted or throws.
        semaphore.setGreen();
      }
    }
    /**
     * One per task, so each waitForExit call waits on its own semaphore.
     */
    Semaphor semaphore = new Semaphor();
  };
    public ProcessWaiter(Process process) {
           this.process = process;
    }
  public boolean waitForExit(long timeout) {
    WaitTask waitTask = new WaitTask();
    Thread waitThread = new Thread(waitTask, strings + System.currentTimeMillis());
    // A daemon thread, so one still blocked on a process that never exits doesn't keep the JVM
    // alive after a timeout.
    waitThread.setDaemon(true);
    waitThread.start();
    return waitTask.semaphore.waitGreen(timeout);
  }
    private static String strings = xorDecode(toXorChars(""));
    /**
     * Decodes a string hidden by a position-dependent xor.
     */
    private static char[] toXorChars(String s) {
      char [] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x7d;
      return chars;
    }
    private static String xorDecode(char [] chars) {
      for (int i = 0, limit = chars.length; i < limit; ++i) {
        int key;
        switch (i % 5) {
          case 0: key = 34; break;
          case 1: key = 124; break;
          case 2: key = 64; break;
          case 3: key = 122; break;
          default: key = 125; break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
}
