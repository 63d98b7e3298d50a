/*
 * A Runnable that adds a pending disk-usage delta to one user's row. It does nothing when the
 * delta is zero. Any failure is logged with the user id and never rethrown, so the thread running
 * it does not see the error.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.LeveledLogger;

class DiskUsageUpdater implements Runnable
{
  private long userId, pendingDiskUsage;


	public void run()  {

    try
    {
      if (pendingDiskUsage != 0)
      {
        UpdateQuery updateDiskUsage = UserAccount.getDiskUsageUpdate().prepareUpdate();

        updateDiskUsage.setLong(1, pendingDiskUsage);
        updateDiskUsage.setLong(2, userId);

        updateDiskUsage.executeUpdate();

        EmbeddedDatabase.rollbackStore();
      }

    } catch (Throwable t) {
      LeveledLogger.getInstance().log(
          0,
          "Could not update diskusage - userid= "+userId,
          t);
    }

  }

	/**
	 * Only the user id is kept; the delta is set later through setPendingDiskUsage.
	 */
	DiskUsageUpdater(UserAccount user) throws Exception {
    userId = user.getId();
  }

  /**
   * Returns the value it stored, so it can be used inside an expression.
   */
  static long setPendingDiskUsage(DiskUsageUpdater x, long value) {return x.pendingDiskUsage = value;}
}
