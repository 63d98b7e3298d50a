/*
 * Pages through the contacts of one folder path by calling the remote ContactsService, both for a
 * total count and for blocks of items. Each call passes the user, the folder id path, the optional
 * filter and, for blocks, the sort codes last set by listItems.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

class ContactItemList extends ItemListBase {
    private String contactsFilter;

    protected int countItems() throws Exception {
        // The filter goes to the service as given, so a null filter reaches it unchanged.
        return ((Integer) dataService.invokeService("ContactsService",
                "getNumItems", user, folderIds, contactsFilter)).intValue();
    }

    /**
     * The service expects start before count; swapping them silently returns the wrong block
     * rather than failing.
     */
    protected TreeNode[] fetchItems(int blockSize, int start) throws Exception {
        // sortMode and sortOrder come from the last listItems call; before any such call they are
        // still -1.
        Object[] params = { user, folderIds, new Integer(start), new Integer(
                blockSize), new Integer(sortMode), new Integer(sortOrder),
                contactsFilter };

        return (TreeNode[]) dataService.invokeServiceWithArray("ContactsService",
                "getItemsByBlock", params);
    }

    public ContactItemList(ContactHandler manager, ServerContext dataService,
            UserEntry user, ContactFolder folder, String filter)
            throws Exception {
        super(manager, dataService, user, folder);
        this.contactsFilter = filter;
    }
}
