/*
 * A paged list of the users in one community group, fetched block by block from
 * CommunityManagerService through BlockCache, which calls countItems and fetchItems.
 * getSortedUsers turns the request's sort strings into numeric codes and tells fetchBlock whether
 * they changed.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

class UserBlockList extends com.welrelor.freedom.web.BlockCache {
    private UserEntry userKey;
    private long groupId;
    private int sortField;
    /**
     * Both sort fields start at -1 (sortField is set to -1 in the constructor), so the first
     * getSortedUsers always reports a change.
     */
    private int sortOrder = -1;

    protected int countItems() throws Exception {
        return ((Integer) super.dataService.
                invokeService(
                        "CommunityManagerService",
                        "getNumUsers",
                        userKey, new Long(groupId))).intValue();
    }

    protected TreeNode[] fetchItems(int blockSize,
                              int blockStart) throws Exception {
        // Block start comes before block size in this argument order.
        Object[] args = new Object[] {
                        userKey,
                        new Long(groupId),
                        new Integer(blockStart),
                        new Integer(blockSize),
                        new Integer(sortField),
                        new Integer(sortOrder)
        };
        // The service result is cast to Contact2[], so any other array type throws
        // ClassCastException.
        return (Contact2[])
            super.dataService.
            invokeServiceWithArray("CommunityManagerService",
                                   "getUsersByBlock", args);
    }

    /**
     * A null sortBy or "username" selects field 0, "diskusage" selects 1, and anything else
     * selects 2. Only "desc" gives order 0; null or any other value gives 1. So ("desc",
     * "diskusage") yields field 1, order 0.
     */
    public TreeNode[] getSortedUsers(String sortType,
                               String sortBy,
                               int maxEntries,
                               int startFrom) throws Exception {
        int newSortField = 0;
        if (sortBy == null || sortBy.equals("username")) {
            newSortField = 0;
        } else if (sortBy.equals("diskusage")) {
            newSortField = 1;
        } else {
            newSortField = 2;
        }
        // 0 = descending, 1 = ascending
        int newSortOrder = 0;
        if (sortType == null) {
            newSortOrder = 1;
        } else if (sortType.equals("desc")) {
            newSortOrder = 0;
        } else {
            newSortOrder = 1;
        }
        // Tells fetchBlock whether the sort settings differ from the previous call.
        boolean changed = newSortOrder != sortOrder ||
                          newSortField != sortField;
        sortOrder = newSortOrder;
        sortField = newSortField;
        super.fetchBlock(maxEntries, startFrom, changed);
        return this.getItems();
    }

    public UserBlockList(
            ManagerHandler controller,
            ServerContext serverContext,
            UserEntry userKey,
            long groupId) throws Exception {
        super(controller, serverContext);
        sortField = -1;
        this.groupId = groupId;
        this.userKey = userKey;
    }
}
