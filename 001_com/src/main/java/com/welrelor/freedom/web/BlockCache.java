package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;

import java.io.Serializable;

/**
 * Pages a list in blocks and keeps at most one neighbour block on each side next to the current
 * one. Subclasses supply countItems and fetchItems. context and dataService are transient and are
 * null after deserialization until initialize is called.
 */
public abstract class BlockCache implements Serializable, BlockList
{
    /**
     * Used when fetchBlock gets a size of 0 or less; it has the same value as
     * BlockList.DEFAULT_BLOCK_SIZE.
     */
    public static final int DEFAULT_PAGE_SIZE = 15;

    private static TreeNode[] EMPTY_ITEMS = new TreeNode[0];

    private int totalCount;
    private int blockSize = BlockCache.DEFAULT_PAGE_SIZE;
    
    private int nextBlockStart;
    private int previousBlockStart;

    private int blockStart;

    private TreeNode[] nextBlock;
    private TreeNode[] previousBlock;
    private TreeNode[] currentBlock;
    
    /**
     * Ensures the block containing the item with the given itemID is loaded.
     * 
     * @param itemID
     * @throws Exception
     */
    public void ensureLoaded( long itemID ) throws Exception
    {
        // look in the next or previous block first; if neither holds it, search block by block.

        if ( nextBlock != null )
        {
            // first check if the item is in the next block
            for ( int i = 0; i < nextBlock.length; i++ )
            {
                // nextBlock is searched first when it exists. If the id is not there,
                // previousBlock is tried next.
                if ( nextBlock[i].getContent() == itemID )
                {
                    // found it.
                    fetchBlock( blockSize, nextBlockStart, false );
                    return;
                }
            }
        }
        if ( previousBlock != null )
        {
            // then check if the item is in the previous block
            for ( int i = 0; i < previousBlock.length; i++ )
            {
                if ( previousBlock[i].getContent() == itemID )
                {
                    // found it.
                    fetchBlock( blockSize, previousBlockStart, false );
                    return;
                }
            }
        }
        {
            // check every block.
            fetchBlock( blockSize, 0, true );
            this.totalCount = countItems();
            while ( ( findItem( itemID ) ) == null )
            {
                // Example: size 15, start 30, total 40 gives 45 >= 40, so the last block has been
                // searched and the id is not in the list.
                if ( ( ( blockSize + blockStart ) >= totalCount ) )
                    // reached the end
                    throw new ObjectNotFoundException( itemID );

                // otherwise, check next block
                fetchBlock( blockSize, blockStart + blockSize, true );
            }
        }
    }

    /**
     * Returns the start of the block containing the last fetched items.
     * 
     * @return int The first item in the block of the last fetched items.
     */
    public int getBlockStart()
    {
        return this.blockStart;
    }

    /**
     * Returns the total number of items.
     * 
     * @return int The total number of items.
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * Loads the block of items defined by <code>blockSize</code> and <code>start</code>.
     * 
     * @param blockSize
     * @param start
     * @param forceReload
     * @return the loaded block of items.
     * @throws Exception
     */
    protected TreeNode[] fetchBlock( int blockSize, int start, boolean forceReload ) throws Exception
    {
        // Bad arguments are normalised here rather than rejected.
        if ( blockSize <= 0 )
            blockSize = BlockCache.DEFAULT_PAGE_SIZE;

        if ( start < 0 )
            start = 0;

        boolean reload = forceReload;
        // if the block size is different
        if ( !reload )
            reload = ( this.blockSize != blockSize );

        // check if we can use the next or previous block (rather than re-fetching)
        if ( !reload )
            reload = ( this.blockStart != start );

        if ( !reload )
        {
            // Moving forward, the old current block becomes previous. nextBlock is cleared because
            // the block after it is not loaded.
            if ( ( start == nextBlockStart ) && ( nextBlock != null ) )
            {
                previousBlock = currentBlock;
                currentBlock = nextBlock;
                nextBlock = null;
                previousBlockStart = blockStart;
                blockStart = nextBlockStart;
            }
            else if ( ( start == previousBlockStart ) && ( previousBlock != null ) )
            {
                // Moving back, the old current block becomes next, and previousBlock is cleared.
                nextBlock = currentBlock;
                currentBlock = previousBlock;
                previousBlock = null;
                nextBlockStart = blockStart;
                blockStart = previousBlockStart;
            }
            else
            {
                // it was not the next or previous block, so reload.
                reload = true;
            }
        }

        // Covers the first call, when no block has been fetched yet.
        if ( !reload )
            reload = ( currentBlock == null );

        if ( reload )
        {
            // Recounted on every reload, so items added or removed since the last fetch are
            // counted.
            this.totalCount = countItems();

            // keep the start and the block size within the current item count.
            if ( start >= totalCount )
            {
                // Example: total 40, size 15, start 50 gives start 25, the last full block. With
                // total 10 the start becomes 0 and the size 10.
                start = totalCount - blockSize;
                if ( start < 0 )
                {
                    // not enough items to fill the block size,
                    // so make block size equal to the total.
                    start = 0;
                    blockSize = totalCount;
                }
                // let the pager know we need to adjust
                context.request.setAttribute( "Base_ActualBlockStart", new Integer( start ) );
            }
            else
            {
                // Example: start 30, size 15, total 40 shrinks the size to 10 for the last page.
                if ( ( start + blockSize ) > totalCount )
                    // adjust block size for last page
                    blockSize = totalCount - start;
            }

            // With totalCount 0 this asks for 0 items at start 0.
            currentBlock = fetchItems( blockSize, start );
            // The possibly shortened size is stored, so a later call with the full size counts as
            // a size change and reloads.
            this.blockSize = blockSize;
            this.blockStart = start;
            // The neighbours were fetched for the old start or size, so they are dropped.
            nextBlock = null;
            previousBlock = null;
        }

        return currentBlock;
    }

    private void loadPreviousBlock() throws Exception
    {
        // Clamped at 0. From start 5 with size 15, the previous block starts at 0 and holds only
        // the 5 items before the current one.
        int prevBlockStart = blockStart - blockSize;
        if ( prevBlockStart < 0 )
            prevBlockStart = 0;
        // Fetches again only when the start moved or nothing is held.
        if ( ( previousBlockStart != prevBlockStart ) || ( previousBlock == null ) )
        {
            previousBlockStart = prevBlockStart;
            previousBlock = fetchItems( blockStart - previousBlockStart, previousBlockStart );
        }
    }

    private void loadNextBlock() throws Exception
    {
        // No upper bound here; past the end, getNextItemId relies on fetchItems returning an empty
        // array.
        int nextBlockStart = blockStart + blockSize;
        if ( ( this.nextBlockStart != nextBlockStart ) || ( nextBlock == null ) )
        {
            this.nextBlockStart = nextBlockStart;
            nextBlock = fetchItems( blockSize, this.nextBlockStart );
        }
    }
    
    public TreeNode[] getItems()
    {
        return currentBlock;
    }

    /**
     * Returns 0 when there is no earlier item. Throws ObjectNotFoundException when the id is not
     * in the current block.
     */
    public long getPreviousItemId( long itemID ) throws Exception
    {
        // loads the previous block if itemID is the first item
        int index = indexOfItem( itemID );
        if ( index == 0 )
        {
            // go backwards one block.
            if ( blockStart == 0 )
                return 0;

            loadPreviousBlock();
            if ( previousBlock.length == 0 )
                // no previous block
                return 0;
            else
                return previousBlock[previousBlock.length - 1].getContent();
        }
        else
            return currentBlock[index - 1].getContent();
    }

    /**
     * Returns 0 when there is no later item. Throws ObjectNotFoundException when the id is not in
     * the current block.
     */
    public long getNextItemId( long itemID ) throws Exception
    {
        // loads the next block if itemID is the last item
        int index = indexOfItem( itemID );
        if ( index == ( currentBlock.length - 1 ) )
        {
            // check if we need to go to the next block
            if ( currentBlock.length < blockSize )
            {
                // if the current block is smaller than the page size,
                // then we have reached the last page.
                return 0;
            }
            loadNextBlock();
            if ( nextBlock.length == 0 )
                // no next block
                return 0;
            else
                return nextBlock[0].getContent();
        }
        else
            return currentBlock[index + 1].getContent();
    }

    /**
     * On a miss with forceRefresh, ensureLoaded pages the cache and the lookup is retried once
     * without forcing. If it still misses, the result is null.
     */
    public TreeNode getItem( long itemID, boolean forceRefresh ) throws Exception
    {
        int index = findIndex( itemID );
        if ( index == -1 )
        {
            if ( forceRefresh )
            {
                ensureLoaded( itemID );
                return getItem( itemID, false );
            }
            else
                return null;
        }
        else
            return currentBlock[index];
    }

    public TreeNode findItem( long itemID ) throws Exception
    {
        return getItem( itemID, false );
    }

    /**
     * Finds the loaded item with ID <code>itemID</code>.
     * 
     * @param itemID
     * @return the array index of the item with ID <code>itemID</code>.
     * @throws Exception if no loaded item has that ID.
     */
    public int indexOfItem( long itemID ) throws Exception
    {
        int itemIndex = findIndex( itemID );
        if ( itemIndex == -1 )
            throw new ObjectNotFoundException( itemID );
        else
            return itemIndex;
    }

    /**
     * Finds the loaded item with ID <code>itemID</code>.
     * 
     * @param itemID
     * @return the array index of the item with ID <code>itemID</code>, or -1.
     */
    private int findIndex( long itemID )
    {
        // Only the current block is searched, matching the id against getContent.
        TreeNode[] items = getItems();
        if ( items != null )
        {
            for ( int i = 0; i < items.length; i++ )
            {
                if ( items[i].getContent() == itemID )
                    return i;
            }
        }
        return -1;
    }

    protected abstract int countItems() throws Exception;

    protected abstract TreeNode[] fetchItems( int blockSize, int start ) throws Exception;

    protected transient BasePage context;
    protected transient ServerContext dataService;

    /**
     * Restores the transient references, for example after deserialization.
     */
    public void initialize( BasePage context, ServerContext locator )
    {
        this.context = context;
        this.dataService = locator;
    }

    protected BlockCache( BasePage context, ServerContext locator )
    {
        this.context = context;
        this.dataService = locator;
    }
}
