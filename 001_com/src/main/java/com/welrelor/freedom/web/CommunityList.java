/*
 * Turns textual sort settings into integer codes and pages through items with the inherited block
 * cache. Subclasses supply the item count and the service call that loads one block using those
 * codes.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ServerContext;

abstract class CommunityList
  extends BlockCache
{
  protected UserEntry userKey;
  protected long ownerId;
  protected int sortField = -1;
  protected int sortOrder;
  
  protected abstract int countItems()
    throws Exception;
  
  protected abstract TreeNode[] fetchItems(int blockSize, int start)
    throws Exception;
  
  public TreeNode[] loadSortedBlock(String direction, String field, int blockSize, int start)
    throws Exception
  {
    int sort;
    if ((field == null) || (field.equals("name"))) {
      sort = 0;
    } else {
      if (field.equals("diskusage")) {
        sort = 1;
      } else
        sort = 2;
    }
    int dir;
    if (direction == null) {
      dir = 1; } else {
      if (direction.equals("desc")) {
        dir = 0;
      } else
        dir = 1;
    }
    // sortField keeps the direction code and sortOrder keeps the field code. Both start at -1, so
    // the first call always reports a change; for example "diskusage" with "desc" stores field
    // code 1 and direction code 0.
    boolean changed = (dir != sortField) || (sort != sortOrder);
    sortField = dir;
    sortOrder = sort;
    super.fetchBlock(blockSize, start, changed);
    return getItems();
  }
  
  public CommunityList(ManagerHandler handler, ServerContext locator, UserEntry userKey, long ownerId) throws Exception
  {
    super(handler, locator);
    sortOrder = -1;
    this.userKey = userKey;
    this.ownerId = ownerId;
  }
}
