/*
 * A Runnable that performs one backup pass, choosing which parts to save from the flags of the
 * given ItemOptions. Each part writes into a directory named after the options' label and adds a
 * line to the report. Old backups are then pruned, and the report may be sent as a notification.
 * On failure, the error is logged and an alert is attempted.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.model.ItemOptions;
import com.welrelor.freedom.model.Notification;
import com.welrelor.freedom.support.DatabaseType;

import java.io.File;

class BackupTask
  implements Runnable
{
  private final BackupService owner;
  private ItemOptions backupOptions;

  BackupTask(BackupService owner, ItemOptions backupOptions)
  {
    this.owner = owner;
    this.backupOptions = backupOptions;
  }

  public void run()
  {
    boolean backupDatabase;
    try
    {
      StringBuffer report = new StringBuffer();
      File backupDir;
      // The database part runs only when the database type code is 3 and the locked flag is set.
      backupDatabase = isBackupAllowed();
      backupDir = BackupService.createBackupDirectory(this.owner, this.backupOptions.label);

      backupDir.mkdirs();

      if (this.backupOptions.selected) {
        report.append(BackupService.backupMailQueues(this.owner, backupDir.getAbsolutePath()));
        report.append('\n');
      }

      if (this.backupOptions.readOnly) {
        report.append(BackupService.backupUserFolders(this.owner, backupDir.getAbsolutePath()));
        report.append('\n');
      }

      if (backupDatabase) {
        File databaseDir = new File(backupDir, "mckoidb");

        report.append(BackupService.createDatabaseBackup(this.owner, databaseDir.getAbsolutePath()));
        report.append('\n');
      }

      // Pruning runs after all the backup parts, so a pass that fails before this point leaves the
      // old backups in place.
      BackupService.pruneOldBackups(this.owner, this.backupOptions.label, this.backupOptions.sortOrder);

      // The hidden flag decides whether the collected report is sent out as a notification.
      if (this.backupOptions.hidden) {
        Notification notification = new Notification(2, "Backup notification", report.toString());

        BackupService.getConfig(this.owner).invokeService("Alert", "systemAlert", notification);
      }
    }
    catch (Throwable ex) {
      String message = "BACKUP PROCESS ABORTED: " + ex.toString();
      BackupService.getConfig(this.owner).getLogger().log(0, 133, message);
      try
      {
        Notification notification = new Notification(2, "BACKUP FAILED", message);

        BackupService.getConfig(this.owner).invokeService("Alert", "systemAlert", notification);
      }
      catch (Throwable ex1) {
        BackupService.getConfig(this.owner).getLogger().log(0, ex1);
      }

      BackupService.getConfig(this.owner).logError(ex);
    } finally {
      // This runs however run ends, so the owner's backup thread is reset to null after both
      // success and failure.
      BackupService.setBackupThread(this.owner, null);
    }
  }

  private boolean isBackupAllowed() throws Exception{
    return (DatabaseType.getDatabaseTypeCode() == 3) && (this.backupOptions.locked);
  }
}
