/*
 * A paged, sortable listing of one file folder's children. The constructor calls loadFolder, which
 * fetches the folder through FileSystemService and merges its subfolders into the caller's cached
 * folder tree. getSortedBlock records the page size and start, re-sorts only when the column or
 * direction changes, and returns the slice that getItems cuts. controller and services are
 * transient, so a deserialized instance needs initialize before loadFolder or before a getItems
 * call whose start is out of range.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.support.ChunkTooLargeException;
import com.welrelor.freedom.support.MemoryProbe;
import com.welrelor.util.SortUtil;

import java.io.Serializable;
import java.util.HashMap;

public class FolderBlockList implements Serializable, BlockList {
    /**
     * A column's index in this array is the value passed to the sorter; an unrecognised name falls
     * back to index 0, "name".
     */
    public final static String[] sortColumns = {
        "name", "type", "size", "modified"};
    private com.welrelor.freedom.web.IdSequence idSequence;
    private FileFolder2 folder;
    private ItemComparator2 sorter;
    private int pageSize;
    private int pageStart;
    private boolean descending;
    /**
     * The value -1 matches no column, so the first getSortedBlock always sorts; loadFolder resets
     * it to -1 for new contents.
     */
    private int sortColumn = -1;
    private TreeNode[] items;
    private transient FileActions controller;
    private transient ServerContext services;
    private UserEntry userKey;

    private void applySort() throws Exception {
        sorter.setSortOptions(sortColumn, this.descending);
        SortUtil.sort(items, sorter);
    }

    /**
     * Null arguments default to "name" and "asc". For example, "desc" with "size" selects column
     * 2, descending. A block size of zero or less becomes DEFAULT_BLOCK_SIZE.
     */
    public TreeNode[] getSortedBlock(String sortOrder, String sortColumnName,
                               int blockSize, int blockStart) throws Exception {
        if (sortColumnName == null) {
            sortColumnName = "name";
        }
        if (sortOrder == null) {
            sortOrder = "asc";
        }
        this.pageSize = blockSize;
        if (this.pageSize <= 0) {
            this.pageSize = DEFAULT_BLOCK_SIZE;
        }
        this.pageStart = blockStart;
        int newSortColumn = 0;
        for (int i = 0; i < sortColumns.length; i++) {
            if (sortColumns[i].equals(sortColumnName)) {
                newSortColumn = i;
                break;
            }
        }
        boolean newDescending = sortOrder.equals("desc");
        // Same column and direction as last time means items is already in that order.
        if (sortColumn == newSortColumn && newDescending == descending) {
            return this.getItems();
        }
        descending = newDescending;
        sortColumn = newSortColumn;
        applySort();
        return this.getItems();
    }

    public int getBlockStart() {
        return pageStart;
    }

    public int getTotalCount() {
        return items.length;
    }

    /**
     * For a positive size, throws ChunkTooLargeException when MemoryProbe's reading exceeds
     * DatumFactory.maxValue; otherwise returns size shifted right by three bits, so 800 gives 100.
     */
    public static int checkQuota(int size) throws Exception {
        if (size > 0 && DatumFactory.maxValue < new MemoryProbe().read()) {
            throw new ChunkTooLargeException(size);
        }
        return size >>> 3;
    }

    public TreeNode[] getItems() {
        // When one page covers every item, the stored array itself is returned rather than a copy.
        if (pageSize >= items.length) {
            return items;
        }
        // With 25 items and a page of 10: start 20 gives items 20 to 24, and start 30 is moved to
        // 15, giving items 15 to 24, with 15 reported in Base_ActualBlockStart.
        int resultLen = pageSize;
        int start = pageStart;
        if (start >= items.length) {
            // past the end: show the last block and report the corrected start
            start = items.length - resultLen;
            if (start < 0) {
                start = 0;
                resultLen = items.length;
            }
            controller.request.setAttribute("Base_ActualBlockStart",
                                              new Integer(start));
        } else if (start + resultLen > items.length) {
            resultLen = items.length - start;
        }
        TreeNode[] result = new TreeNode[resultLen];
        System.arraycopy(items, start, result, 0, resultLen);
        return result;
    }

    /**
     * Casts every item to FileNode while it scans.
     */
    public FileNode getItemByName(String filename) throws
        FileNotFoundException {
        for (int i = 0; i < items.length; i++) {
            FileNode item = (FileNode) items[i];
            if (item.getName2().equals(filename)) {
                return item;
            }
        }
        throw new FileNotFoundException(filename);
    }

    public FileFolder2 getFolder() {
        return folder;
    }

    public String getFolderName() {
        return folder.resolvePath();
    }

    public void loadFolder(FileFolder2 parentFolder) throws Exception {
        // Fetches a fresh copy of the folder by its path from FileSystemService.
        FileFolder2 resolvedFolder = (FileFolder2) services.invokeService(
                "FileSystemService",
                "getFolder", userKey, parentFolder.resolvePath(), new Integer(1),
                Boolean.TRUE);
        items = resolvedFolder.getChildren();
        HashMap foundNames = new HashMap();
        boolean treeChanged = false;
        // merge the fetched subfolders into the cached tree, keeping their known children
        for (int i = 0; i < items.length; i++) {
            // Each child is detached from the fetched folder before it is reattached under
            // parentFolder.
            resolvedFolder.removeChild(items[i]);
            if (items[i] instanceof FileFolder2) {
                FileFolder2 sub = (FileFolder2) items[i];
                String name = sub.getName2();
                foundNames.put(name, sub);
                // A fetched subfolder replaces the cached one of the same name but takes over the
                // cached one's children, so deeper levels already loaded are kept.
                FileFolder2 old = (FileFolder2) parentFolder.findByName(
                    name, false);
                if (old != null) {
                    TreeNode[] oldChildren = old.getChildren();
                    for (int j = 0; j < oldChildren.length; j++) {
                        sub.addChild(oldChildren[j]);
                    }
                    parentFolder.removeChild(old);
                } else {
                    treeChanged = true;
                }
                parentFolder.addChild((TreeNode) sub);
                // Node ids come from idSequence keyed by full path.
                sub.setNodeId(idSequence.nextIdFor(sub.getFullPath()));
            } else {
                // Files only get their parent pointer set; they stay in items and are not added as
                // children of parentFolder.
                items[i].setParent(parentFolder);
            }
        }
        // drop cached subfolders that no longer exist
        TreeNode[] children = parentFolder.getChildren();
        for (int i = 0; i < children.length; i++) {
            TreeNode sub = children[i];
            // Any cached child whose name is not among the fetched subfolders is removed.
            if (!foundNames.containsKey(sub.getName2())) {
                parentFolder.removeChild(sub);
                treeChanged = true;
            }
        }
        folder = parentFolder;
        sortColumn = -1;
        if (treeChanged) {
            // Tells the controller the tree changed when a subfolder was added or removed.
            controller.markTreeChanged();
        }
    }

    /**
     * Reattaches the transient fields after deserialization.
     */
    public void initialize(BasePage controller,
                           ServerContext serverContext) {
        this.controller = (FileActions) controller;
        this.services = serverContext;
    }

    public FolderBlockList(FileActions controller,
                           ServerContext serverContext,
                           UserEntry userKey,
                           FileFolder2 parentFolder,
                           com.welrelor.freedom.web.IdSequence idSequence) throws
        Exception {
        // Fields are assigned before loadFolder because it uses services, userKey, idSequence and
        // controller.
        sorter = new ItemComparator2();
        this.controller = controller;
        this.userKey = userKey;
        this.services = serverContext;
        this.idSequence = idSequence;
        loadFolder(parentFolder);
    }
}
