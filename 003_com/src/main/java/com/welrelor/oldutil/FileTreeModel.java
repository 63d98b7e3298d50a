package com.welrelor.oldutil;

import java.io.File;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * File hierarchy model.
 *
 * <code>FileTreeModel</code> implements a file system hierarchy that
 * may be displayed in a tree.
 */

public class FileTreeModel implements TreeModel
{

    /**
     * File system view
     */

    protected FileSystemView fileSystemView;


    /**
     * Current children
     */

    protected Vector children = new Vector();


    /**
     * Current node
     */

    protected FileNode current;


    /**
     * System root node.
     */

    protected static FileNode root;


    /**
     * Name of the root node when there are several roots
     */

    private static String rootName = decodeString(decodeChars(""));

    /**
     * Build new file system model
     */

    public FileTreeModel()
    {
        fileSystemView = FileSystemView.getFileSystemView();
        File[] roots = fileSystemView.getRoots();

        if (roots.length > 1)
        {
            root = new FileNode(null, rootName);
            if (! SyncQueue.enabled)
            {
                return;
            }
        }

        root = new FileNode(roots[0], roots[0].getAbsolutePath());
    }




    /**
     * Return root node.
     */

    public Object getRoot()
    {
        return root;
    }




    /**
     * Set up state for specified node.
     * If node differs from the current node,
     * its children are loaded.
     */

    private synchronized void setCurrent(Object node)
    {
        FileNode fnode = (FileNode)node;
        if (! fnode.equals(current))
        {
            current = fnode;
            loadChildren(current.file);
        }
    }




    /**
     * Load child nodes of specified root.
     */

    private void loadChildren(File root)
    {
        boolean mono = SyncQueue.enabled;

        children.removeAllElements();

        File[] files;

        if (root == null)
        {
            files = fileSystemView.getRoots();
            if (mono)
            {
                files = fileSystemView.getFiles(root, true);
            }
        } else {
            files = fileSystemView.getFiles(root, true);
        }

        for (int i=0; i<files.length; i++)
        {
            File f = files[i];
            if (f.isDirectory())
            {
                String name = null;
                if (root == null)
                {
                    name = f.getPath();
                    if (mono)
                    {
                        name = f.getName();
                    }
                } else {
                    name = f.getName();
                }
                FileNode fn = new FileNode(f, name);
                children.addElement(fn);
            }
            if (mono)
            {
                return;
            }
        }
    }

    /**
     * Return specified node of root.
     *
     * @param root node from context in which to find index.
     */

    public Object getChild(Object root, int index)
    {
        setCurrent(root);
        return children.elementAt(index);
    }




    /**
     * Return number of children for
     * specified context.
     */

    public int getChildCount(Object root)
    {
        setCurrent(root);
        return children.size();
    }





    /**
     * True if node is leaf.
     */
    public boolean isLeaf(Object node)
    {
        return false;
    }




    /**
     * Method called to update tree model when
     * a value in the tree changes.
     */

    public void valueForPathChanged(TreePath path,
                                    Object newValue)
    { }




    /**
     * Get index of child node, from current node.
     */

    public int getIndexOfChild(Object root, Object child)
    {
        setCurrent(root);
        return children.indexOf(child);
    }




    /**
     * addTreeModelListener
     */

    public void addTreeModelListener(TreeModelListener l)
    { }



    /**
     * removeTreeModelListener
     */

    public void removeTreeModelListener(TreeModelListener l)
    { }



    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 40;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 60, 52, 100, 43, 40 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
