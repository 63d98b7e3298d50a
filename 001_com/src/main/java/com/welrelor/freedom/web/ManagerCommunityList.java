/*
 * Pages through the communities returned by CommunityManagerService's by-manager calls for the
 * current user key, and uses the key's sequence as the owner id.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ServerContext;

public class ManagerCommunityList
  extends CommunityList
{
  protected int countItems()
    throws Exception
  {
    Object result = dataService.invokeService("CommunityManagerService", "getTotalCommunitiesByManager", 
      userKey);
    // The result is cast to Integer; the count depends only on the user key, not on ownerId.
    return ((Integer)result).intValue();
  }
  
  protected TreeNode[] fetchItems(int blockSize, int start)
    throws Exception
  {
    // The service receives the start offset before the block size, followed by both sort values.
    Object[] args = { userKey, new Integer(start), new Integer(blockSize), new Integer(sortOrder), new Integer(sortField) };
    
    Object result = dataService.invokeServiceWithArray("CommunityManagerService", "getCommunitiesByBlockByManager", args);
    
    return (CommunityFolder[])result;
  }
  
  public ManagerCommunityList(ManagerHandler handler, ServerContext locator, UserEntry userKey) throws Exception
  {
    // ownerId comes from the user key's sequence field.
    super(handler, locator, userKey, userKey.sequence);
  }
}
