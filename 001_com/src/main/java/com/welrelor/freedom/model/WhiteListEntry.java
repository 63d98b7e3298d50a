/*
 * Tree node for an entry in a named white list.
 */
package com.welrelor.freedom.model;

public class WhiteListEntry extends TreeNode
{
    public static final String WHITE_LIST_NAME = "WhiteList";

    private String listName;

    public String getListName()
    {
        return listName;
    }

    public WhiteListEntry(String nodeName)
    {
        super(nodeName);
        // The list name is copied from the node name at construction and does not follow later
        // renames.
        this.listName = nodeName;
    }

}
