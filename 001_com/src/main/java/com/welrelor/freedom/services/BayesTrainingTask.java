package com.welrelor.freedom.services;

import java.util.TimerTask;

class BayesTrainingTask extends TimerTask {
	private final AntiSpamService antiSpamService;

	public void run() {
		try {
			if (antiSpamService.isBayesEnabled()) {
				AntiSpamService.bayesManagerOf(antiSpamService).setMaxTokens(AntiSpamService.getContext(antiSpamService).getProperties()
						.getInt("Mail.AntiSpam.Bayes.MaxTokens",
								50000));
				AntiSpamService.runBayesSave(antiSpamService);
			}
		} catch (Throwable t) {
			AntiSpamService.getContext(antiSpamService).logError(t);
		}

	}

	private BayesTrainingTask(AntiSpamService antiSpamService) {
		this.antiSpamService = antiSpamService;
	}

}
