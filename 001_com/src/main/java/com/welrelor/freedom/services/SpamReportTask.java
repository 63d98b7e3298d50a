/*
 * Sends each user a daily summary email of mail classified as spam, run by a timer. run computes a
 * cutoff one day back, stores it in the shared group field, then calls sendReport for every user
 * id, committing after each one and rolling back that user's work on failure. sendReport returns
 * early for users without email permission or with the summary preference off, counts matches in
 * the spam folder and mails the translated text in the user's language.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.TypedId;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextBuilder;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

class SpamReportTask extends TimerTask
{

    private void sendReport(com.welrelor.freedom.accounts.UserAccount u)
        throws Exception
    {
        if(!u.hasPermission("use_email"))
            return;
        String sndSpamSummary = (String)mailService.services.callService("UserPref", "getUserPreferenceOrConfiguration", u.getUserEntry(), "mail", "senddailyspamsummary", "Mail.AntiSpam.SendDailySpamSummary", "TRUE");
        // Any value other than "true", ignoring case, skips the user; a null result throws here
        // and run logs it as that user's failure.
        if(!sndSpamSummary.toLowerCase().equals("true"))
            return;
        com.welrelor.freedom.store.UserOwnedRecord mb = mailService.getFolderFromPath(u.getUserEntry(), "spam", false);
        // Counts the spam folder's messages matching the group field, which run sets before
        // calling, so sendReport must not run before it.
        int i = mailService.getNumSearchMails(u.getUserEntry(), new long[] {
            mb.getId()
        }, group);
        mailService.services.getLogger().log(2, String.valueOf((new StringBuffer("User ")).append(u.getUsername()).append(" has received ").append(i).append(" in the last day. Sending notification")));
        String body = null;
        String lang = Messages.getUserLanguage(u.getUserEntry());
        body = Messages.translateInLanguage(lang, "In the last day, ValnoRel has classified {0} emails sent to you as spam.", new Object[] {
            new Integer(i)
        });
        // With zero matches the body is only the count sentence; the advice text is appended only
        // when at least one message was counted.
        if(i > 0) {
            String m = Messages.translateInLanguage(lang, "These emails are stored in your spam folder.\nIt is recommended that you check this folder to make sure that no legitimate mail has been classified as spam by mistake.\nYou can use the 'This is not spam' link to teach the system how to improve the mail filter.\n\nYou can find out why a message was classified as spam by looking at the headers of the message.\nYou can disable statistics based filtering by setting to 1 the spam probability threshold in your mail preferences.\nYou can disable this daily report in your mail preferences.", new Object[] {
                new Integer(i)
            });
            body = String.valueOf((new StringBuffer(String.valueOf(body))).append("\n").append(m));
        }
        String subject = Messages.translateInLanguage(lang, "Spam report for {0}", new Object[] {
            new Date()
        });
        mailService.sendSystemMail(u, subject, body);
    }

    public void run()
    {
        try {
            try {
                if(AntiSpamService.unlimitedAccess) {
                    Calendar calendar = new GregorianCalendar();
                    // Field 5 is Calendar.DATE, so before is the current moment minus one day.
                    calendar.add(5, -1);
                    long before = calendar.getTimeInMillis();
                    group = new ObjectGroup(null, null, null, null, new TypedId(before, 1), null);
                    for(Long n : (Collection<Long>) mailService.userManager.findAll())
                        try {
                            sendReport(mailService.userManager.findUserByKey(n.longValue()));
                            // Committing per user keeps earlier users' work when a later user
                            // fails.
                            mailService.services.commit();
                        }
                        catch(Throwable th) {
                            LeveledLogger.getInstance().log(0, String.valueOf((new StringBuilder("Error while sending spam summary email, for userid:")).append(n.longValue())), th);
                            // A failure rolls back only this user's uncommitted work, and the loop
                            // goes on to the next id.
                            mailService.services.rollback();
                        }

                }
            }
            catch(Throwable t) {
                LeveledLogger.getInstance().log(0, "Error sending spam summary emails", t);
            }
        }
        finally {
            try {
                // Runs even when the outer block threw, committing anything left pending; its own
                // failure is only logged.
                mailService.services.commit();
            }
            catch(Throwable t2) {
                LeveledLogger.getInstance().log(0, t2);
            }
        }
    }

    private SpamReportTask(MailService mls) {
        mailService = mls;
        builder = new TextBuilder();
    }

    SpamReportTask(MailService mls, MailServer server) {
        // The server argument is ignored.
        this(mls);
    }

    private final MailService mailService;
    ObjectGroup group;
    TextBuilder builder;
}
