/*
 * Base for a folder's item list. It holds the user, the folder and its id path, and turns the
 * textual sort parameters into numeric codes. It also passes fetchBlock a flag saying whether the
 * sort changed since the previous call.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

abstract class ItemListBase extends BlockCache {
	protected UserEntry user;
	protected ContactFolder folder;

	protected long[] folderIds;
	/**
	 * -1 matches no code that listItems produces, so the first listItems call always reports a
	 * changed sort.
	 */
	protected int sortMode = -1;
	protected int sortOrder = -1;

	/**
	 * the contact folder whose contents this cache is for.
	 */
	public ContactFolder getFolder() {
		return folder;
	}

	public long getFolderId() {
		return folder.getContent();
	}

	public TreeNode[] listItems(String so, String sm, int cursor, int count)
			throws Exception {
		int sortModeNew;
		// Mode codes: null or "first" gives 0, "last" gives 1, and any other value gives 2.
		if (sm == null || sm.equals("first")) {
			sortModeNew = 0;
		} else if (sm.equals("last")) {
			sortModeNew = 1;
		} else {
			sortModeNew = 2;
		}
		int sortOrderNew;
		// Order codes: only "desc" gives 0; null and every other value give 1.
		if (so == null) {
			sortOrderNew = 1;
		} else if (so.equals("desc")) {
			sortOrderNew = 0;
		} else {
			sortOrderNew = 1;
		}
		// Example: a first call with sm "last" and so "desc" stores mode 1 and order 0 and passes
		// true; repeating the same call passes false.
		boolean sortChanged = (sortOrderNew != sortOrder)
				|| (sortModeNew != sortMode);
		sortOrder = sortOrderNew;
		sortMode = sortModeNew;
		fetchBlock(cursor, count, sortChanged);
		return getItems();
	}

	public ItemListBase(ContactHandler manager, ServerContext dataService,
			UserEntry user, ContactFolder folder) throws Exception {
		super(manager, dataService);
		this.folder = folder;
		this.user = user;
		// The id path is read once here, so later fetches keep using the path the folder had at
		// construction.
		this.folderIds = folder.getIdPath();
	}
}
