/*
 * Pages through mail search results over a fixed set of folders. The constructor records each
 * folder's id in folderIds and maps it in foldersById. countItems asks the MailService for the
 * total number of matches. fetchItems loads one block in the current sort order and attaches each
 * message to its folder.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

import java.util.HashMap;

class MailSearchResults extends MailPager {

	protected int countItems() throws Exception {
		return ((Integer) dataService.invokeService("MailService", "getNumSearchMails",
				user, folderIds, searchOptions)).intValue();
	}

	protected TreeNode[] fetchItems(int blockSize, int blockStart) throws Exception {
		// Each result pairs a message node with the id of the folder it came from.
		NodeValue values[] = (NodeValue[]) dataService.invokeServiceWithArray("MailService",
				"searchMails",
				new Object[] { user, folderIds, searchOptions, new Integer(blockStart),
						new Integer(blockSize), new Integer(sortField), new Integer(sortOrder) });
		TreeNode[] items = new TreeNode[values.length];

		for (int i = 0; i < values.length; i++) {
			TreeNode mail = values[i].getNode();
			Long folderId = (Long) values[i].getValue();
			TreeNode folder = (TreeNode) foldersById.get(folderId);

			// One message from a folder outside the searched set fails the whole block.
			if (folder == null)
				throw new Exception("The search returned a message from a non-wanted folder");

			mail.setParent(folder);
			items[i] = mail;
		}

		return items;
	}

	public MailSearchResults(MailServlet servlet, ServerContext dataService, UserEntry user,
			MailFolder baseFolder, MailFolder[] folders, ObjectGroup searchOptions)
			throws Exception {
		super(servlet, dataService, user, baseFolder);
		this.folders = folders;
		this.searchOptions = searchOptions;
		// folderIds stays index-aligned with folders; foldersById keys the same folders by boxed
		// id for fetchItems.
		folderIds = new long[folders.length];

		for (int i = 0; i < folders.length; i++) {
			folderIds[i] = folders[i].getId();
			foldersById.put(new Long(folders[i].getId()), folders[i]);
		}
	}

	private MailFolder[] folders;

	private long[] folderIds;

	private HashMap foldersById = new HashMap();

	private ObjectGroup searchOptions;
}
