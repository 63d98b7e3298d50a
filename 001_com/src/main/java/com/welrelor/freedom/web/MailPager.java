/*
 * Pages the messages of one mail folder for a user through BlockCache. countItems and fetchItems
 * call MailService's getNumMails and getMailsBlock. loadSortedBlock turns the request's sort names
 * into the numeric codes those calls take. The codes are kept between calls, and any change is
 * passed to fetchBlock as its force flag. Fetched messages are given this folder as parent before
 * being returned as tree nodes.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

public class MailPager extends BlockCache
{
   protected UserEntry user;
   protected MailFolder folder;
   /**
    * The field codes are 0 for date, 1 for author, 3 for to and 2 for any other name. The order
    * codes are 0 for desc and 1 otherwise. Both start at -1, so the first load always counts as a
    * change.
    */
   protected int sortField;
   protected int sortOrder;

   public MailFolder getMailFolder() {
      return this.folder;
   }

   public long getFolderId() {
      return this.folder.getId();
   }

   @Override
   protected int countItems() throws Exception {
      return ((Integer)super.dataService.invokeService("MailService", "getNumMails", this.user, new Long(this.getFolderId()))).intValue();
   }

   @Override
   protected TreeNode[] fetchItems(final int blockSize, final int blockStart) throws Exception {
      // The service takes the block start before the block size, the reverse of this method's
      // parameter order.
      final Object[] args = { this.user, new Long(this.getFolderId()), new Integer(blockStart), new Integer(blockSize), new Integer(this.sortField), new Integer(this.sortOrder) };
      final MailMessage[] unboxedResults = (MailMessage[])super.dataService.invokeServiceWithArray("MailService", "getMailsBlock", args);
      for (int i = 0; i < unboxedResults.length; ++i) {
         // Links each fetched message back to this pager's folder.
         unboxedResults[i].setParent(this.folder);
      }
      final TreeNode[] results = new TreeNode[unboxedResults.length];
      System.arraycopy(unboxedResults, 0, results, 0, unboxedResults.length);
      return results;
   }

   /**
    * Takes the order before the field, the reverse of TaskPager.loadSortedBlock. A null field
    * means date. A null order gives 0 for date and 1 for every other field. Example: field
    * "author" with a null order gives codes 1 and 1, while "subject" gives field code 2.
    */
   public TreeNode[] loadSortedBlock(final String sortOrder, final String sortField, final int blockStart, final int blockSize) throws Exception {
      int nSortField;
      if (sortField == null || sortField.equals("date")) {
         nSortField = 0;
      }
      else if (sortField.equals("author")) {
         nSortField = 1;
      }
      else if (sortField.equals("to")) {
         nSortField = 3;
      }
      else {
         nSortField = 2;
      }
      int nSortOrder;
      if (sortOrder == null) {
         if (nSortField == 0) {
            nSortOrder = 0;
         }
         else {
            nSortOrder = 1;
         }
      }
      else if (sortOrder.equals("desc")) {
         nSortOrder = 0;
      }
      else {
         nSortOrder = 1;
      }
      // The change is checked against the old codes. The new codes are stored before fetchBlock,
      // so any fetch through fetchItems sends them.
      final boolean force = nSortOrder != this.sortOrder || nSortField != this.sortField;
      this.sortOrder = nSortOrder;
      this.sortField = nSortField;
      super.fetchBlock(blockStart, blockSize, force);
      return this.getItems();
   }

   public MailPager(final MailServlet controller, final ServerContext server, final UserEntry user, final MailFolder folder) throws Exception {
      super(controller, server);
      this.sortField = -1;
      this.sortOrder = -1;
      this.folder = folder;
      this.user = user;
   }
}
