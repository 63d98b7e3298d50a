/*
 * Timer job that, when Bayes filtering is on, trims tokens to Mail.AntiSpam.Bayes.MaxTokens
 * (default 50000) and saves the data.
 */
package com.welrelor.freedom.services;

import java.util.TimerTask;

class BayesTrainingTask extends TimerTask {
	private final AntiSpamService antiSpamService;

	public void run() {
		try {
			if (antiSpamService.isBayesEnabled()) {
				antiSpamService.bayesManagerOf().trim(antiSpamService.getContext().getProperties()
						.getInt("Mail.AntiSpam.Bayes.MaxTokens",
								50000));
				antiSpamService.saveBayesData();
			}
		} catch (Throwable t) {
			// Failures are logged rather than thrown, which keeps a java.util.Timer thread running
			// this task from ending.
			antiSpamService.getContext().logError(t);
		}

	}

	BayesTrainingTask(AntiSpamService antiSpamService) {
		this.antiSpamService = antiSpamService;
	}

}
