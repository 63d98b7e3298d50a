/*
 * Timer task that walks every user key from userManager.findAll and removes aged mail from each
 * user's spam and deleted folders. Each folder's age limit in days comes from a user preference
 * with a configuration fallback. An unparsable value is logged and the built-in default kept, and
 * a limit of zero or less disables removal for that folder.
 */
package com.welrelor.freedom.services;

class MailFolderCleaner extends java.util.TimerTask {
  private int purgeDeletedMail(com.welrelor.freedom.accounts.UserAccount a,com.welrelor.util.TextBuilder b) throws Exception {
    com.welrelor.freedom.datum2.MailFolder c=owner.getFolderFromPath(a.getEntry(),"deleted",false);
    // The deleted folder's period is read from mail.spamautodeleteperiod, then
    // Mail.RemoveSpamMailsAfterDays, then "14".
    String d=(String)owner.services.invokeService("UserPref","getUserPreferenceOrConfiguration",a.getEntry(),"mail","spamautodeleteperiod","Mail.RemoveSpamMailsAfterDays","14");
    long e=14L;
    try {
      e=Long.parseLong(d);
    }
    catch (NumberFormatException g) {
      StringBuffer f=new StringBuffer("MailFolderCleaner: invalid format (number expected) for user preference ");
      f.append("mail.spamautodeleteperiod");
      f.append(" , or configuration setting ");
      f.append("Mail.RemoveSpamMailsAfterDays");
      f.append(" : ");
      f.append(d);
      f.append(" - Using default value of 14");
      com.welrelor.util.LeveledLogger.getInstance().log(0,f.toString());
    }
    if (e<=0L) {
      return 0;
    }
    // The cutoff is now minus e days in milliseconds; e=14 subtracts 1,209,600,000 ms before it is
    // passed to removeMailsFromFolder.
    long h=System.currentTimeMillis() - (e*1000L*60L*60L*24L);
    return owner.removeMailsFromFolder(c,h,b);
  }

  private int purgeSpamMail(com.welrelor.freedom.accounts.UserAccount a,com.welrelor.util.TextBuilder b) throws Exception {
    com.welrelor.freedom.datum2.MailFolder c=owner.getFolderFromPath(a.getEntry(),"spam",false);
    // The spam folder's period is read from mail.trashautodeleteperiod, then
    // Mail.RemoveDeletedMailsAfterDays, then "7".
    String d=(String)owner.services.invokeService("UserPref","getUserPreferenceOrConfiguration",a.getEntry(),"mail","trashautodeleteperiod","Mail.RemoveDeletedMailsAfterDays","7");
    long e=7L;
    try {
      e=Long.parseLong(d);
    }
    catch (NumberFormatException g) {
      StringBuffer f=new StringBuffer("MailFolderCleaner: invalid format (number expected) for user preference ");
      f.append("mail.trashautodeleteperiod");
      f.append(" , or configuration setting ");
      f.append("Mail.RemoveDeletedMailsAfterDays");
      f.append(" : ");
      f.append(d);
      f.append(" - Using default value of 7");
      com.welrelor.util.LeveledLogger.getInstance().log(0,f.toString());
    }
    // A period of 0 or less returns 0 without touching the folder.
    if (e<=0L) {
      return 0;
    }
    // With e=7 the cutoff is 604,800,000 ms before now.
    long h=System.currentTimeMillis() - (e*1000L*60L*60L*24L);
    return owner.removeMailsFromFolder(c,h,b);
  }

  private MailFolderCleaner(MailService a) {
    owner=a;
  }

  MailFolderCleaner(final MailService a, final MailServer b) {
    this(a);
  }

  private final MailService owner;

  public void run() {
    try {
      com.welrelor.util.TextBuilder a=new com.welrelor.util.TextBuilder();
      java.util.Collection c=owner.userManager.findAll();
      for (java.util.Iterator d=c.iterator();d.hasNext();) {
        Long b=(Long)d.next();
        try {
          com.welrelor.freedom.accounts.UserAccount e=owner.userManager.findUserByKey(b.longValue());
          // Spam is purged before deleted mail, then services is shut down. On any failure the
          // user id is logged, services is re-initialized, and the loop continues with the next
          // user.
          purgeSpamMail(e,a);
          purgeDeletedMail(e,a);
          owner.services.shutdown();
        }
        catch (Throwable f) {
          com.welrelor.util.LeveledLogger.getInstance().log(0,"Error while cleaning old messages from mail folders, for userid:" + b.longValue(),f);
          owner.services.initialize();
        }
      }
    }
    catch (Throwable g) {
      com.welrelor.util.LeveledLogger.getInstance().log(0,"Error while cleaning old messages from mail folders",g);
    }
    finally {
      try {
        owner.services.shutdown();
      }
      catch (Throwable h) {
        com.welrelor.util.LeveledLogger.getInstance().log(0,h);
      }
    }
  }
}
