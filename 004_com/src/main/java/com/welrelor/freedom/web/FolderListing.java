/*
 * Keeps one folder's direct children for a paged, sorted web listing. loadFolder fetches the
 * folder's current contents from RemoteFileService and merges its subfolders into the caller's
 * cached folder tree, keeping grandchildren already loaded, giving each subfolder a path-based id,
 * and telling the handler when the set of folders changed. load reads the sort and paging values
 * of a request, re-sorts the children array only when the mode or direction changed, and returns
 * the requested slice through getItems. Handler and service are transient, so bind must re-attach
 * them after the object is read back before getItems or loadFolder can use the handler.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.DetailedException;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.Sorting;

import java.io.Serializable;
import java.util.HashMap;

public class FolderListing implements PagedDatumSource, Serializable {
	
	private UserKey userKey;
	private transient ServerContext service;
	private transient FileManagerServlet.FileActionHandler handler;
	
	/**
	 * Fresh entries from the last loadFolder, sorted in place by applySort; getItems pages over it
	 * and getChild searches all of it.
	 */
	private Datum[] children;
	/**
	 * -1 matches no sort option index, so the first load after a loadFolder always sorts.
	 */
	private int sortMode = -1;
	private boolean sortDescending;
	private int pageOffset;
	private int pageSize;
    private DatumSortComparator comparator = new DatumSortComparator();
	private FileFolderDatum folder;
	private KeyIdAllocator idGenerator;
	
	/**
	 * Request attribute names and parameter values used by getItems and load; strings[1] is also
	 * sortOptions[0], so a missing sort mode lands on index 0.
	 */
	private static String[] strings = new String[] {
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars(""))
	};
	/**
	 * The index of a matching entry becomes the sort key handed to DatumSortComparator, so
	 * position 0 to 3 lines up with SORT_NAME, SORT_EXT, SORT_SIZE and SORT_DATE.
	 */
	public static final String[] sortOptions = new String[] {
		strings[1],
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars(""))
	};

	/**
	 * Loads the folder at once, so the handler must already be usable in case the folder tree is
	 * found changed.
	 */
	public FolderListing(FileManagerServlet.FileActionHandler handler,
			ServerContext service, UserKey userKey, FileFolderDatum folder,
			KeyIdAllocator idGenerator) throws Exception {
		this.handler = handler;
		this.userKey = userKey;
		this.service = service;
		this.idGenerator = idGenerator;
		loadFolder(folder);
	}
	
	/**
	 * Re-attaches the transient collaborators; the cast means only a FileActionHandler may be
	 * passed.
	 */
	public void bind(BaseServlet.BaseHandler handler, ServerContext service) {
		this.handler = (FileManagerServlet.FileActionHandler)handler;
		this.service = service;
	}
		
	public void loadFolder(FileFolderDatum folder) throws Exception {
		// Fetches the folder again by path so the listing reflects current contents, not the
		// cached tree.
		FileFolderDatum newFolder = RemoteFileService.instance.getFolder(
			userKey, folder.getFilePath(), 1, true);
		// Taken before the loop removes each child from newFolder, so the array still holds every
		// entry afterwards.
		children = newFolder.getChildrenArray();
		HashMap foldersByTempId = new HashMap();
		boolean sorted = true;
		for (int i = 0; i < children.length; i++) {
			// Detaches the child from the fetched folder so a subfolder can be inserted under the
			// caller's folder instead.
			newFolder.remove(children[i]);
			if (children[i] instanceof FileFolderDatum) {
				FileFolderDatum subfolder = (FileFolderDatum)children[i];
				String folderName = subfolder.getName();
				// Keyed by name so the sweep below can tell current subfolders from stale entries.
				foldersByTempId.put(folderName,subfolder);
				// retain any children
				FileFolderDatum oldFolder = (FileFolderDatum)folder.getChildByName(
					folderName, false);
				// A subfolder already cached hands its loaded children to the fresh object and the
				// old object is swapped out; a new subfolder marks the tree as changed.
				if (oldFolder!=null) {
					Datum[] subChildren = oldFolder.getChildrenArray();
					for (int j = 0; j < subChildren.length; j++) {
						subfolder.insert(subChildren[j]);
					}
					folder.remove(oldFolder);
				} else {
					sorted = false;
				}
				folder.insert(subfolder);
				// Ids are keyed by path, so a folder keeps the same id across reloads.
				long id = idGenerator.getOrCreateId(subfolder.getPath());
				subfolder.setId(id);
			} else {
				// Files are not inserted into the tree; they only record the folder as their
				// parent.
				children[i].setWouldBeParent(folder);
			}
		}
		// Any entry left in the cached folder whose name is not a current subfolder is removed,
		// and each removal marks the tree as changed.
		Datum[] oldChildren = folder.getChildrenArray();
		for (int i = 0; i < oldChildren.length; i++) {
			Datum datum = oldChildren[i];
			if (foldersByTempId.containsKey(datum.getName()))
				continue;
			folder.remove(datum);
			sorted = false;
		}
		this.folder = folder;
		// Forces the next load to sort the new children array.
		sortMode = -1;
		// The handler hears only of added or removed folders; a reload with the same subfolders
		// stays silent.
		if (!sorted)
			handler.onFolderTreeChanged();
	}
	
	public String getPath() {
		return folder.getFilePath();
	}
	
	public FileFolderDatum getFolder() {
		return folder;
	}
	
	/**
	 * Exact, case-sensitive match over all children, not only the current page.
	 */
	public FileSystemDatum getChild(String name) 
            throws FreedomFileNotFoundException {
		for (int i = 0; i < children.length; i++) {
			FileSystemDatum datum = (FileSystemDatum) children[i];
			if (datum.getName().equals(name))
				return datum;
		}
		throw new FreedomFileNotFoundException(name);
	}
	
	/**
	 * Example: 30 children, pageSize 25, pageOffset 40 gives offset 30 - 25 = 5, stored in the
	 * request, and items 5 to 29; pageOffset 10 instead shrinks size to 20 and returns items 10 to
	 * 29.
	 */
	public Datum[] getItems() {
		int size = pageSize;
		if (size >= children.length)
			return children;
		int offset = pageOffset;
		if (offset >= children.length) {
			offset = children.length - size;
			if (offset<0) {
				offset = 0;
				size = children.length;
			}
			// Lets the page see the offset actually used after clamping.
			handler.request.setAttribute(strings[0], new Integer(offset));
		}
		if (offset + size > children.length) {
			size = children.length - offset; 
		}
		Datum[] datums = new Datum[size]; 
		System.arraycopy(children, offset, datums, 0, size);
		return datums;
	}
	
	public static int checkQuota(int count) throws Exception {
		if (count > 0 
				&& RequestFactory.deadline < new TimeStamp().getAbsoluteTime())
			throw new DetailedException(count);
		return count >>> 3;
	}

	public int getTotalCount() {
		return children.length;
	}

	public int getOffset() {
		return pageOffset;
	}

	/**
	 * A null sort mode becomes the first sort option, a null direction becomes strings[2], a page
	 * size of zero or less becomes 25, and an unmatched sort string falls to mode 0.
	 */
	public Datum[] load(
			String descendString, 
			String sortModeString,
			int pageSize,
			int pageOffset) throws Exception {
		if (sortModeString==null) {
			sortModeString = strings[1];
		}
		if (descendString==null) {
			descendString = strings[2];
		}
		this.pageSize = pageSize;
		if (this.pageSize <= 0) {
			this.pageSize = 25;
		}
		this.pageOffset = pageOffset;
		int sortMode = 0;
		for (int i = 0; i < sortOptions.length; i++)
			if (sortOptions[i].equals(sortModeString)) {
				sortMode = i;
				break;
			}
		// Only an exact match of strings[3] selects descending; any other value is ascending.
		boolean sortDescending = descendString.equals(strings[3]);
		// Paging through an unchanged listing keeps the existing order and skips the sort.
		boolean applySort
			= this.sortMode!=sortMode
				|| sortDescending!=this.sortDescending;
		if (applySort) {
			this.sortDescending = sortDescending;
			this.sortMode = sortMode;
			applySort();
		}
		return getItems();
	}	
	
	/**
	 * Sorts children in place, so every later page is a slice of the new order.
	 */
	private void applySort() throws Exception {
		comparator.setOrder(sortMode, sortDescending);
		Sorting.sort(children, comparator);
	}
	
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x5;
        }
        return chars;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
     */
    private static String decryptString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int b = 0;
            switch (i % 0x5) {
                case 0x0:
                    b = 0x70;
                    break;
                case 0x1:
                    b = 0x49;
                    break;
                case 0x2:
                    b = 0x2e;
                    break;
                case 0x3:
                    b = 0xc;
                    break;
                case 0x4:
                    b = 0x5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ b);
        }
        return new String(chars).intern();
    }

}
