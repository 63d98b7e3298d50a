/*
 * Orders file-tree entries for a listing. Folders always sort ahead of non-folders. Within each
 * group, the mode set by setSortOptions picks what is compared, and the descending flag reverses
 * that result. It is a raw Comparator over FileNode objects.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.Comparisons;

import java.io.Serializable;
import java.util.Comparator;

public class ItemComparator2 implements Serializable, Comparator {

    /**
     * These four values select the branch taken in compare; any other value makes every pair
     * compare equal.
     */
    public static final int SORT_BY_USERNAME = 0;

    public static final int SORT_BY_NAME = 1;

    public static final int SORT_BY_SIZE = 2;

    public static final int SORT_BY_DATE = 3;

    private boolean descending;

    private int sortType;


    /**
     * The folder-first check runs before applyOrder, so descending order reverses entries only
     * among folders and among non-folders, never the folder block itself. Past that check, both
     * arguments are folders or neither is.
     */
    public int compare(Object o1, Object o2) {
        
        // folders always come before other entries
        if (o1 instanceof FileFolder2 && !(o2 instanceof FileFolder2)) {
            return -1;
        } else if (o2 instanceof FileFolder2 && !(o1 instanceof FileFolder2)) {
            return 1;
        }

        FileNode node1 = (FileNode) o1;
        FileNode node2 = (FileNode) o2;

        switch (this.sortType) {
            case SORT_BY_USERNAME:
                return applyOrder(compareByUsername(node1, node2));
            case SORT_BY_NAME: {
                if (node1 instanceof FileFolder2 && node2 instanceof FileFolder2) {
                    return applyOrder(compareByUsername(node1, node2));
                }
                // Two non-folders under SORT_BY_NAME are ordered by the extension
                // PathUtils.getExtension finds in each name, ignoring case, while two folders fall
                // back to comparing whole names.
                return applyOrder(PathUtils.getExtension(node1.getName2()).compareToIgnoreCase(PathUtils.getExtension(node2.getName2())));
            }
            case SORT_BY_SIZE: {
                if (node1 instanceof FileFolder2 && node2 instanceof FileFolder2) {
                    return applyOrder(compareByUsername(node1, node2));
                } else {
                    FileItem item1 = (FileItem) node1;
                    FileItem item2 = (FileItem) node2;
                    return applyOrder(Comparisons.compareLongs(item1.getSize(), item2.getSize()));
                }
            }
            case SORT_BY_DATE: {
                // Date order applies to folders as well, using each node's last-modified value.
                return applyOrder(Comparisons.compareLongs(node1.getLastModified(), node2.getLastModified()));
            }
            default:
                return 0;
        }
    }


    private int applyOrder(int order) {
        return this.descending ? -order : order;
    }


    private int compareByUsername(TreeNode folder1, TreeNode folder2) {
        return folder1.getName2().compareToIgnoreCase(folder2.getName2());
    }


    public void setSortOptions(int sortType, boolean descending) {
        this.sortType = sortType;
        this.descending = descending;
    }


    public ItemComparator2(int sortType, boolean descending) {
        this.setSortOptions(sortType, descending);
    }


    /**
     * Without options the fields keep their Java defaults: sortType 0 (SORT_BY_USERNAME),
     * ascending.
     */
    public ItemComparator2() {
    }
}
