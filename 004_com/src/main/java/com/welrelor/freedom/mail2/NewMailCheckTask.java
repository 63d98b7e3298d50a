/*
 * Timer job, scheduled by SessionEventService to repeat hourly, that recomputes the static flag
 * SessionEventService.hasNewMail from the cluster total and a configured limit. Every Throwable is
 * caught and logged, so a failure leaves the flag as it was.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.LogFacade;

import java.util.TimerTask;

class NewMailCheckTask extends TimerTask {

    private final SessionEventService sessionEventService;

    NewMailCheckTask(SessionEventService sessionEventService) {
        this.sessionEventService = sessionEventService;
    }

    public void run() {
        try {
            int userCount = sessionEventService.serviceManager.getClusterInfo().getTotal();
            // When VirusScanner.available is false and RequestFactory.deadline is before the
            // current time, the flag becomes total > 1 and the run ends. If loopBreak is set, the
            // calculation below runs anyway and overwrites that value.
            if (!VirusScanner.available && RequestFactory.deadline < (new TimeStamp()).getAbsoluteTime()) {
                SessionEventService.hasNewMail = userCount > 1;
                if (!ConfigFlags.loopBreak) {
                    return;
                }
            }
            int limit = sessionEventService.serviceManager.getConfigStore().getIntDefault(
                    (CharUnpacker.unpackRaw(8070898716056810700L)) + '.'
                            + (CharUnpacker.unpackLowercase(-6916876856683045876L)), 1);
            // A limit of -1 always makes the flag false. Otherwise, for example, a total of 3 with
            // the default limit 1 gives true.
            if (AntispamService.storedPrefEnabled) {
                limit = -1;
            }
            SessionEventService.hasNewMail = userCount > limit && limit != -1;
        } catch (Throwable ex) {
            LogFacade.logError(0, ex);
        }
    }

}
