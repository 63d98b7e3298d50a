/*
 * Pages through the communities of a given owner id; the count and each block come from
 * CommunityManagerService, which receives the requesting user key together with that owner.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ServerContext;

public class OwnedCommunityList
  extends CommunityList
{
  protected int countItems()
    throws Exception
  {
    Object result = dataService.invokeService("CommunityManagerService", "getTotalCommunities", userKey, 
      new Long(ownerId));
    
    // The count is scoped to ownerId and cast from the service's Integer result.
    return ((Integer)result).intValue();
  }
  
  protected TreeNode[] fetchItems(int blockSize, int start)
    throws Exception
  {
    // The owner id comes right after the user key, and the start offset precedes the block size.
    Object[] args = { userKey, new Long(ownerId), new Integer(start), new Integer(blockSize), new Integer(sortOrder), new Integer(sortField)
    };
    
    // sortOrder carries the field code and sortField the direction code, as loadSortedBlock stores
    // them.
    Object result = dataService.invokeServiceWithArray("CommunityManagerService", "getCommunitiesByBlock", 
      args);
    
    return (CommunityFolder[])result;
  }
  
  public OwnedCommunityList(ManagerHandler handler, ServerContext locator, UserEntry userKey, long ownerId) throws Exception
  {
    super(handler, locator, userKey, ownerId);
  }
}
