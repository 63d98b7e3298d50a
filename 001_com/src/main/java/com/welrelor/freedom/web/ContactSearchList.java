/*
 * Pages through contact search results for one user. countItems asks the ContactsService for the
 * number of hits, and fetchItems loads one block of hits, each paired with the id of the folder
 * that holds it. Each hit is attached to that folder node, which is taken from the context's
 * cached folder list or, failing that, from a freshly loaded folder tree that is then kept in the
 * session.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ServerContext;

class ContactSearchList extends ItemListBase {

    protected int countItems()
            throws Exception {
        return ((Integer) dataService.invokeService("ContactsService", "getNumSearchContacts", user, searchCriteria)).intValue();
    }

    /**
     * Arguments reach searchContacts in a fixed order: user, criteria, start offset, block size,
     * sort mode, sort order. For example, start 20 with blockSize 10 asks for the ten hits after
     * the first twenty.
     */
    protected TreeNode[] fetchItems(int blockSize, int start)
            throws Exception {
        Object args[] = new Object[6];
        args[0] = user;
        args[1] = searchCriteria;
        args[2] = new Integer(start);
        args[3] = new Integer(blockSize);
        args[4] = new Integer(super.sortMode);
        args[5] = new Integer(sortOrder);
        NodeValue values[] = (NodeValue[]) dataService.invokeServiceWithArray("ContactsService", "searchContacts", args);
        TreeNode nodes[] = new TreeNode[values.length];
        for (int k = 0; k < values.length; k++) {
            TreeNode node = values[k].getNode();
            Long contentId = (Long) values[k].getValue();
            TreeNode pfolder = context.findFolderList(contentId.longValue(), 3);
            if (pfolder == null) {
                // When the folder is not cached, the whole contact tree is reloaded. If the id is
                // still absent, the block fails with ObjectNotFoundException; otherwise the tree
                // is added under the session home list and stored as Base_Contacts.
                TreeNode root = (TreeNode) dataService.invokeService("ContactsService", "getTreeFolders", user);
                pfolder = root.findById(contentId.longValue());
                if (pfolder == null) {
                    throw new ObjectNotFoundException(contentId.longValue());
                }
                ((TreeNode) context.requireSessionAttribute("Base_HomeList")).addChild((app.common.TreeNode) root);
                context.setSessionAttribute("Base_Contacts", root);
            }
            node.setParent(pfolder);
            nodes[k] = node;
        }

        return nodes;
    }

    public ContactSearchList(ContactHandler handler, ServerContext context1, UserEntry userEntry, ContactFolder folder, NodeSnapshot searchObject)
            throws Exception {
        super(handler, context1, userEntry, folder);
        this.searchCriteria = searchObject;
    }

    private NodeSnapshot searchCriteria;
}
