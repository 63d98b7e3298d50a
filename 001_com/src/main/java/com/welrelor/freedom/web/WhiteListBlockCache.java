/*
 * Feeds BlockCache with one user's whitelist entries from the WhiteList service: countItems gives
 * the total and fetchItems gives a page at a start offset. loadBlock turns the request's sort
 * direction into the service's order code and forces a reload whenever the sort settings change.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.WhiteListEntry;

class WhiteListBlockCache extends BlockCache
{
    protected UserEntry user;
    /**
     * Both start at -1, a value loadBlock never assigns, so the first loadBlock always forces a
     * reload.
     */
    protected int sortField = -1;
    protected int sortOrder = -1;

    protected int countItems() throws Exception
    {
        return ( (Integer) super.dataService.invokeService( "WhiteList", "getNumWhiteList", user ) ).intValue();
    }

    protected TreeNode[] fetchItems( int blockSize, int start ) throws Exception
    {
        // The service takes start before size, the reverse of this method's parameters.
        Object[] args = { user, new Integer( start ), new Integer( blockSize ), new Integer( sortField ), new Integer( sortOrder ) };

        WhiteListEntry[] objects = (WhiteListEntry[])super.dataService.invokeServiceWithArray( "WhiteList", "getListBlock", args );

        // Copying into a new TreeNode[] makes the returned array's runtime type TreeNode[] rather
        // than WhiteListEntry[].
        TreeNode objects2[] = new TreeNode[objects.length]; 
        System.arraycopy(objects, 0, objects2, 0, objects.length);

        return objects2;
    }

    public TreeNode[] loadBlock( String sortDir, String sortField, int blockSize, int start ) throws Exception
    {
        // the requested sort field is not used; field 0 is always sent
        int newSortField = 0;
        int newSortOrder;
        // "desc" maps to 0; null or any other text, such as "asc" or "DESC", maps to 1.
        if ( sortDir == null )
            newSortOrder = 1;
        else if ( sortDir.equals( "desc" ) )
            newSortOrder = 0;
        else
            newSortOrder = 1;

        // a changed sort field or order invalidates the cached blocks.
        boolean reload = ( newSortOrder != sortOrder ) || ( newSortField != this.sortField );

        sortOrder = newSortOrder;
        this.sortField = newSortField;

        super.fetchBlock( blockSize, start, reload );

        return getItems();
    }

    public WhiteListBlockCache( WhiteListAction action, ServerContext locator, UserEntry user ) throws Exception
    {
        super( action, locator );
        this.user = user;
    }
}
