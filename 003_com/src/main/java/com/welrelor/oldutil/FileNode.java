package com.welrelor.oldutil;

import java.io.File;

/**
 * File node for a hierarchy.
 *
 * <code>FileTreeModel</code> implements a file system hierarchy that
 * may be displayed in a tree.
 *
 */

public class FileNode
{

    /**
     * A java File
     */

    protected File file;



    /**
     * Displayed name of file
     */

    protected String name;



    /**
     * Construct a new node
     */

    public FileNode(File f, String name)
    {
        this.file = f;
        this.name = name;
    }



    /**
     * Return Java File associated with this node.
     */

    public File getFile()
    {
        return file;
    }




    /**
     * Return the file name.
     */

    public String toString()
    {
        return name;
    }
}
