package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;

/** Populates a folder tree for a user; registered with the FolderProvider. The older server's
 * populators give a TreeNode, the newer server's services (003) a common.Datum.
 */
public interface TreePopulator {
    public Object populateTree(UserAccount current) throws Exception;
}
