package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.TreeNode;

/** Populates a folder tree for a user; registered with the FolderProvider.
 */
public interface TreePopulator {
    public TreeNode populateTree(UserAccount current) throws Exception;
}
