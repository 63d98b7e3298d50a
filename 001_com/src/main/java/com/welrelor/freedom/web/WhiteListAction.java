/*
 * Handles whitelist requests for the current user. ViewBase rebuilds the list and shows it.
 * UpdateItem, DeleteGroup and NewItem first take the WhiteListBlockCache saved under
 * Base_BlockNav_Cache/"whitelist" or build a new one, then add an address, delete the selected ids
 * or show a blank edit form. Each change goes through the WhiteList service, after which the
 * service locator is reloaded and the list is rebuilt from a new block cache.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.WhiteListEntry;

class WhiteListAction extends BasePage
{
    private static final String NEW_ITEM = "NewItem";
    private static final String DELETE_OBJECTS = "DeleteGroup";
    private static final String UPDATE_ITEM = "UpdateItem";
    private static final String VIEW_USERS = "ViewBase";

    private WhiteListBlockCache blockCache;
    private UserEntry user;

    WhiteListAction( WhiteListServlet request )
    {
        super( request );
    }

    protected void runAction( String actionName ) throws Exception
    {
        // Set before dispatch, so the attribute is present for every action, including one that
        // ends in an exception.
        request.setAttribute( "Manage_GroupName", WhiteListServlet.WHITE_LIST_GROUP );

        // Must be read before any branch runs, because prepareBlock and every service call pass it
        // on.
        this.user = this.getUserKey();

        if ( actionName.equals( VIEW_USERS ) )
            this.refreshList();
        else
        {
            Object obj = this.getCachedObject( "Base_BlockNav_Cache", "whitelist" );
            // Any other object under this key is ignored, and a new cache is built from the
            // request's sort and paging parameters.
            if ( obj != null && obj instanceof WhiteListBlockCache )
                blockCache = (WhiteListBlockCache) obj;
            else
                this.prepareBlock();

            // Any action name other than the four known ones raises ContactException with code 1
            // and the name.
            if ( actionName.equals( UPDATE_ITEM ) )
                this.addAddress();
            else if ( actionName.equals( DELETE_OBJECTS ) )
                this.deleteSelected();
            else if ( actionName.equals( NEW_ITEM ) )
                this.showNewItemForm();
            else
                throw new ContactException( 1, actionName );
        }
    }

    private void showNewItemForm() throws Exception
    {
        WhiteListEntry item = new WhiteListEntry( "" );
        request.setAttribute( "Base_Item", item );
        forward2( "/WhiteListEdit.jsp" );
    }

    private void deleteSelected() throws Exception
    {
        long[] objectIDs = getSelectedIds();

        // The count in the message is the number of ids that were submitted.
        BaseServlet.serviceLocator.invokeService( "WhiteList", "deleteAddresses", user, objectIDs );
        BaseServlet.serviceLocator.reload();

        this.showMessageWithNumber( "{0} object(s) deleted", objectIDs.length );
        this.refreshList();
    }

    private void addAddress() throws Exception
    {
        WhiteListEntry obj = new WhiteListEntry( this.getRequiredParam( "address" ) );
        BaseServlet.serviceLocator.invokeService( "WhiteList", "addAddress", user, obj );
        BaseServlet.serviceLocator.reload();

        this.showFormattedMessage( "'{0}' added to whitelist", obj.getListName() );
        this.refreshList();
    }

    /**
     * Looks only in the loaded block first. On a miss, ensureLoaded walks the blocks and throws
     * ObjectNotFoundException if the id is in none of them, so when it returns, the second
     * findItem finds the item.
     */
    private WhiteListEntry loadSelectedItem() throws Exception
    {
        long id = this.getRequiredLongParam( "IDItem" );
        WhiteListEntry item = (WhiteListEntry) blockCache.findItem( id );
        if ( item == null )
        {
            blockCache.ensureLoaded( id );
            item = (WhiteListEntry) blockCache.findItem( id );
        }
        return item;
    }

    private void showList() throws Exception
    {
        // The block shown can be shorter than the page size, as on the last page.
        TreeNode[] items = blockCache.getItems();
        request.setAttribute( "Base_Objects", items );
        request.setAttribute( "Base_RepeatAction", VIEW_USERS );
        forward2( "/WhiteList.jsp" );
    }

    private void refreshList() throws Exception
    {
        this.prepareBlock();
        this.showList();
    }

    private void createBlockCache( String sortDir, String field, int size, int start, boolean forceReload ) throws Exception
    {
        // A new cache is built each time, so blocks held by an earlier cache are dropped, and the
        // new one replaces it under the same key.
        this.blockCache = new WhiteListBlockCache( this, BaseServlet.serviceLocator, user );
        blockCache.loadBlock( sortDir, field, size, start );
        putCachedObject( "Base_BlockNav_Cache", "whitelist", blockCache );
    }

    private void prepareBlock() throws Exception
    {
        String sortField = getParam( "SortField", false );
        // With no SortField sent, the default field and "asc" are published for the page; a null
        // SortDir is later treated as ascending.
        if ( sortField == null )
        {
            request.setAttribute( "Base_DefautSortField", WhiteListServlet.DEFAULT_SORT_FIELD );
            request.setAttribute( "Base_DefautSortDir", "asc" );
        }
        // If BlockSize or BlockStart come back as zero or negative, BlockCache.fetchBlock turns
        // them into 15 and 0.
        createBlockCache( getParam( "SortDir", false ), sortField, getIntParam( "BlockSize", false ), getIntParam( "BlockStart", false ), false );
    }
}
