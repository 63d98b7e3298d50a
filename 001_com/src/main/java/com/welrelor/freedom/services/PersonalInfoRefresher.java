/*
 * A Runnable that clears the owner's domainCache after each timeout, forever. The first clear
 * happens only after a full timeout. Exceptions from clearing are logged and the loop goes on. An
 * interrupt during sleep restores the interrupt flag and ends the loop.
 */
package com.welrelor.freedom.services;

import com.welrelor.util.LeveledLogger;

/** Task to refresh the personal information cache (ContactCache) */
class PersonalInfoRefresher implements Runnable {
  PersonalInfoRefresher(
      final ContactService owner,
      final long timeout) {
    this.owner = owner;
    this.timeout = timeout;
  }

  public void run() {
    while (true) {
      try {
        Thread.sleep(timeout);
      } catch (final InterruptedException ie) {
        Thread.currentThread().interrupt();
        return;
      }
      try {
        owner.domainCache.clear();
        LeveledLogger.getInstance().log(2,
            "Personal info cache refreshed");
      } catch (final Exception e) {
        LeveledLogger.getInstance().log(0, e);
      }
    }
  }

  private final ContactService owner;
  private final long timeout;
}
