/*
 * Pages the tasks of a set of calendars for a user through BlockCache. CalendarService is asked
 * for the count and for each block, with the calendar ids, the sort codes and a flag for hiding
 * completed tasks. An empty id array returns zero or no tasks without calling the service.
 * loadSortedBlock maps the request's sort names to codes and passes any change to fetchBlock as
 * its force flag.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

public class TaskPager extends BlockCache
{
   /**
    * Sent to the service as 1 when true and 0 when false, in both the count and block calls.
    */
   boolean hideCompleted;
   private UserEntry user;
   /**
    * Kept as passed in and returned as is by getCalendarIds. An empty array bypasses the service.
    */
   private long[] calendarIds;
   private int sortField;
   private int sortOrder;

   public long[] getCalendarIds() {
      return this.calendarIds;
   }

   @Override
   protected int countItems() throws Exception {
      if (this.calendarIds.length == 0) {
         return 0;
      }
      final int hiddenFlag = this.hideCompleted ? 1 : 0;
      return ((Integer)super.dataService.invokeService("CalendarService", "getNumTasks", this.user, this.calendarIds, new Integer(hiddenFlag))).intValue();
   }

   @Override
   protected TreeNode[] fetchItems(final int blockSize, final int blockStart) throws Exception {
      if (this.calendarIds.length == 0) {
         return new ExtendedEvent[0];
      }
      final int hiddenFlag = this.hideCompleted ? 1 : 0;
      // The service takes the block start before the block size, and the hide flag comes last as 1
      // or 0.
      final Object[] args = { this.user, this.calendarIds, new Integer(blockStart), new Integer(blockSize), new Integer(this.sortField), new Integer(this.sortOrder), new Integer(hiddenFlag) };
      return (ExtendedEvent[])super.dataService.invokeServiceWithArray("CalendarService", "getTasksBlock", args);
   }

   /**
    * Field: "title" gives 1, and anything else, null included, gives 0 for date. Order: "desc" and
    * null both give 0, and any other value gives 1. Both codes start at -1, so the first call is
    * always flagged as a change.
    */
   public TreeNode[] loadSortedBlock(final String sortField, final String sortOrder, final int blockStart, final int blockSize) throws Exception {
      int nSortField;
      if (sortField == null || sortField.equals("date")) {
         nSortField = 0;
      }
      else if (sortField.equals("title")) {
         nSortField = 1;
      }
      else {
         nSortField = 0;
      }
      int nSortOrder;
      if (sortOrder == null) {
         nSortOrder = 0;
      }
      else if (sortOrder.equals("desc")) {
         nSortOrder = 0;
      }
      else {
         nSortOrder = 1;
      }
      // Comparing before storing is what detects the change. Storing the new codes ahead of
      // fetchBlock lets fetchItems send them.
      final boolean force = nSortOrder != this.sortOrder || nSortField != this.sortField;
      this.sortOrder = nSortOrder;
      this.sortField = nSortField;
      super.fetchBlock(blockStart, blockSize, force);
      return this.getItems();
   }

   public TaskPager(final BasePage controller, final ServerContext server, final UserEntry user, final long[] calendarIds, final boolean hideCompleted) throws Exception {
      super(controller, server);
      this.sortField = -1;
      this.sortOrder = -1;
      this.calendarIds = calendarIds;
      this.user = user;
      this.hideCompleted = hideCompleted;
   }
}
