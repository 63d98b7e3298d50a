/*
 * Runs forever on its own thread. Each cycle sleeps intervalMillis, ignoring interrupts, then
 * empties the owning MailAliasService's per-domain alias tables and nulls its domain alias table,
 * so both are rebuilt on the next lookup.
 */
package com.welrelor.freedom.services;

class AliasCacheRefresher implements Runnable {
  public void run() {
    do {
      try {
        Thread.sleep(intervalMillis);
      }
      catch (java.lang.InterruptedException a) {
      }
      MailAliasService.getAliasCache(aliasService).clear();
      MailAliasService.setDomainAliasCache(aliasService, null);
      com.welrelor.util.LeveledLogger.getInstance().log(2, "Mail aliases cache refreshed");
    } while (true);
  }

  AliasCacheRefresher(MailAliasService a, long b) {
    aliasService = a;
    intervalMillis = b;
  }

  private final long intervalMillis;
  private final MailAliasService aliasService;
}
