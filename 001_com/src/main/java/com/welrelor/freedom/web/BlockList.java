package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.TreeNode;

public interface BlockList
{
    /**
     * BlockCache has its own constant with this value; change both together.
     */
    int DEFAULT_BLOCK_SIZE = 15;

    /**
     * BlockCache relies on this to restore its transient context and data service.
     */
    public void initialize( BasePage context, ServerContext dataService );

    /**
     * Returns the start of the block containing the last fetched items.
     *
     * @return int The first item in the block of the last fetched items.
     */
    public int getBlockStart();

    /**
     * Returns the total number of items.
     *
     * @return int The total number of items.
     */
    public int getTotalCount();

    /**
     * Returns the last fetched items.
     *
     * @return An array of {@link com.welrelor.freedom.model.TreeNode}s representing the last fetched items.
     */
    public TreeNode[] getItems();
}
