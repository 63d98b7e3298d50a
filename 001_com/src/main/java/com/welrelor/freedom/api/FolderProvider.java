package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.TreeNode;

/**
 * Provides the folder tree.
 */
public interface FolderProvider {
    /**
     * Registers a populator for a service.
     */
    public void registerPopulator(String service, TreePopulator populator) throws Exception;

    /**
     * Looks up a folder in the tree of rootProvider by its path segments.
     */
    public TreeNode findFolder(UserAccount rootProvider, String[] path) throws Exception;

    /**
     * Provides the top folder for the user.
     */
    public TreeNode getRootFolder(UserAccount user) throws Exception;
}
