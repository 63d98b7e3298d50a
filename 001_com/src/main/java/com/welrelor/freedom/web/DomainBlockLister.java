/*
 * Pages through the domain list for one user session on top of BlockCache. countItems asks
 * CommunityManagerService for the total, and fetchItems asks it for one block of Session2 items at
 * an offset. listDomains maps request sort text to numeric codes, remembers them, and tells
 * fetchBlock whether the sort changed since the previous call.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

public class DomainBlockLister extends BlockCache
{
    /**
     * Both fields start at -1, a value no mapping produces, so the first listDomains call always
     * reports a sort change.
     */
    private int sortOrder = -1;
    private int sortField = -1;
    private UserEntry userSession;

    protected int countItems()
            throws Exception
    {
        return ((Integer)super.dataService.invokeService("CommunityManagerService", "getTotalDomains", this.userSession)).intValue();
    }

    protected TreeNode[] fetchItems(int blockSize, int offset)
            throws Exception
    {
        // The parameter order (session, offset, block size, sort field, sort order) is the order
        // getDomainsByBlock receives.
        Object[] params = { this.userSession, new Integer(offset), new Integer(blockSize), new Integer(this.sortField), new Integer(this.sortOrder) };

        return (Session2[])super.dataService.invokeServiceWithArray("CommunityManagerService", "getDomainsByBlock", params);
    }

    public TreeNode[] listDomains(String sortorder, String sortfield, int blockSize, int blockStart)
            throws Exception
    {
        int tmpField = 1;

        // Field mapping: null or "name" gives 0, "diskusage" gives 1, and anything else gives 2.
        if ((sortfield != null) && (!sortfield.equals("name"))) {
            if (sortfield.equals("diskusage"))
                tmpField = 1;
            else {
                tmpField = 2;
            }
        }
        else tmpField = 0;

        int tmpOrder = 0;

        // Order mapping: only "desc" gives 0, while null or any other text gives 1.
        if (sortorder == null)
            tmpOrder = 1;
        else if (sortorder.equals("desc")) {
            tmpOrder = 0;
        }
        else {
            tmpOrder = 1;
        }
        // Comparing against the previous codes lets fetchBlock know whether to refetch; repeating
        // the same sort yields false.
        boolean sortChanged = (tmpOrder != this.sortOrder) || (tmpField != this.sortField);

        this.sortOrder = tmpOrder;
        this.sortField = tmpField;

        super.fetchBlock(blockSize, blockStart, sortChanged);

        return getItems();
    }

    public DomainBlockLister(ManagerHandler handler, ServerContext context, UserEntry userkey)
            throws Exception
    {
        super(handler, context);
        this.userSession = userkey;
    }
}
