/*
 * A Datum of type 16 built from a ShortcutItem. It returns null for both its table name and its
 * metadata, and adds no fields beyond those of Datum.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.persistency.TableInfo;

public class ItemRecord
  extends Datum
{
  
  /**
   * Only the name and id carry into the new ShortcutItem; no other record state does.
   */
  public TreeNode createView(UserAccount userAccount, ServerContext serverContext) throws Exception {
    TreeNode retVal = new ShortcutItem(getName());
    retVal.setNodeId(getId());
    return retVal;
  }

  public ItemRecord(UserAccount userAccount, ShortcutItem item) throws Exception
  {
    super(item, userAccount);
  }
  
  public ItemRecord()
  {
    super();
  }
  
  protected int getType()
  {
    return 16;
  }

  public String getTableName2()
  {
    return null;
  }

  protected TableInfo getMetadata()
  {
    return null;
  }
  
}
