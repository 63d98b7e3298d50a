/*
 * Timer task that runs a backup when today is a scheduled day, then schedules a fresh instance for
 * the configured hour and minute of the next day, so the check repeats daily. Backup options come
 * from the Backup configuration subset, with defaults. Errors are logged rather than thrown.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.model.ItemOptions;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Timer task that schedules and executes a full backup process, at the requested time and day of the week
 */
class ScheduledBackupTask extends java.util.TimerTask {
  public void run() {
    try {
      GregorianCalendar a = new GregorianCalendar();
      a.setFirstDayOfWeek(Calendar.SUNDAY);
      // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of the week
      // is, and it is matched against the scheduled-day keys.
      int b = a.get(Calendar.DAY_OF_WEEK);
      if (BackupService.getScheduledDays(owner).containsKey(new Integer(b))) {
        com.welrelor.util.LeveledLogger.getInstance().log(133, "Starting scheduled backup");
        com.welrelor.util.ConfigProperties c = BackupService.getContext(owner).getProperties().subset("Backup");
        ItemOptions d = new ItemOptions();

        d.includeEmbeddedDatabase = c.getBoolean("EmbeddedDatabase", true);
        d.includeUserFolders = c.getBoolean("UserFolders", false);
        d.includeMailQueue = c.getBoolean("MailQueue", false);
        d.basePath = c.getString("BasePath");
        d.keepCopies = c.getInt("KeepCopies", 3);
        // A failed backup is logged here so that the next check below is still scheduled.
        try {
          BackupService.runBackup(owner, d);
        } catch (Throwable g) {
          BackupService.getContext(owner).getLogger().log(0, g);
        }
      } else {
        StringBuffer e = new StringBuffer("Skipping scheduled backup on the day ");
        e.append(b);
        e.append(" of the week");
        com.welrelor.util.LeveledLogger.getInstance().log(133, e.toString());
      }
      // Example: with hour 2 and minute 30, a run on Tuesday schedules Wednesday at 02:30:01.
      a.set(Calendar.HOUR_OF_DAY, BackupService.getHour(owner));
      a.set(Calendar.MINUTE, BackupService.getMinute(owner));
      a.set(Calendar.SECOND, 1);
      a.add(Calendar.DAY_OF_MONTH, 1);
      com.welrelor.util.LeveledLogger.getInstance().log(2, "Scheduling next backup check for " + a.getTime());
      // A new instance is needed because a java.util.TimerTask can be scheduled only once.
      BackupService.setTask(owner, new ScheduledBackupTask(owner));
      BackupService.getContext(owner).getTimer().schedule(BackupService.getTask(owner), a.getTime());
    } catch (Throwable f) {
      BackupService.getContext(owner).getLogger().log(0, f);
    }
  }

  private ScheduledBackupTask(BackupService a) {
    owner = a;
  }

  ScheduledBackupTask(final BackupService a, final Marker b) {
    this(a);
  }

  private final BackupService owner;
}
