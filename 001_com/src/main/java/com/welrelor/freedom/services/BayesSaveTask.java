/*
 * A timer task, scheduled every 4 hours by AntiSpamService.init, that compacts the Bayes engine
 * when Bayes is enabled and learning left changes pending. It then clears the pending flag. Errors
 * are logged through the owner's context so the timer keeps running.
 */
package com.welrelor.freedom.services;

import com.welrelor.mail.bayes.BayesEngine;

import java.util.TimerTask;

/** Timer task that compacts the antispam data when learning left changes pending.
 */
class BayesSaveTask extends TimerTask {
  BayesSaveTask(
      final AntiSpamService as) {
    owner = as;
  }

  public void run() {
    try {
      if (owner.isBayesEnabled()) {
        if (owner.isPendingSave()) {
          final BayesEngine manager = owner.bayesManagerOf();
          manager.compact();
          owner.setPendingSave(false);
        }
      }
    } catch (final Throwable t) {
      owner.getContext().logError(t);
    }
  }

  private final AntiSpamService owner;
}
