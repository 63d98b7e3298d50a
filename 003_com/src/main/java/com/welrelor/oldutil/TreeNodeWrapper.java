package com.welrelor.oldutil;

import javax.swing.tree.TreeNode;

/**
 * Displays a tree node.
 *
 * TreeNodeWrapper extends a general tree node so the
 * combined object implements the <code>TreeNode</code>
 * interface. The user object supplies the text of the node.
 */

public class TreeNodeWrapper extends UserObjectNode implements TreeNode
{

    /**
     * New tree node for user object o.
     */

    public TreeNodeWrapper(Object o)
    {
        super(o);
    }


    /**
     * Return the child at index <code>i</code>.
     * 
     * @return TreeNode
     */
    public TreeNode getChildAt(int i)
    {
        return (TreeNode)getChild(i);
    }


    /**
     * Return the child count.
     * 
     * @return int
     */
    public int getChildCount()
    {
        return numChildren();
    }


    /**
     * Return the parent node.
     * 
     * @return TreeNode
     */
    public TreeNode getParent()
    {
        return(TreeNode)getParentNode();
    }



    /**
     * Return the index for tree node child.
     * 
     * @return int
     */
    public int getIndex(TreeNode child)
    {
        return super.getIndex((TNode)child);
    }



    /**
     * Return allows children flag.
     * 
     * @return boolean
     */
    public boolean getAllowsChildren()
    {
        return true;
    }




    /**
     * Return leaf status.
     * 
     * @return boolean
     */
    public boolean isLeaf()
    {
        return getChildCount() == 0;
    }


    /**
     * Return a string representation of this node.
     * 
     * @return String
     */

    @Override
    public String toString()
    {
        return userObject.toString();
    }
}
