/*
 * Folder that opens ContactFolderConnection instances and has its own content type and sub-path.
 * Unlike RemoteDataFolder, it passes each whole version-table row, not just its latest version, to
 * the runtime invocation. It reads each remote id from the returned ContactsFolder.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.welrelor.freedom.query.ContactsFolder;
import com.welrelor.freedom.files.RuntimeContext;

class VersionedDataFolder extends BaseDataFolder implements DataFolder {
	/**
	 * Index 1 and index 0 are passed to invoke in that order; index 2 is the URI sub-path.
	 */
	private static String[] labels = new String[] { decode(toChars("")), decode(toChars("")),
			decode(toChars("")) };

	private static final ContentType contentType3 = new ContentType(decode(toChars("")));

	public VersionedDataFolder(String name, long[][] versionTable, FreedomDataStore owner) {
		super(name, contentType3, versionTable, owner);
	}

	protected BaseDataFolder2 openConnection(String id) {
		return new ContactFolderConnection(this, id);
	}

	protected String getSubPath() {
		return labels[2];
	}

	long[] getRemoteIds() throws Exception {
		long[] results = new long[getVersionTable().length];
		for (int i = 0; i < results.length; i++) {
			// Row i goes in as a long array, together with fresh credentials and the integer 1.
			// results has one slot per row, and any exception propagates to the caller.
			results[i] = ((ContactsFolder) RuntimeContext.getContext().invoke(labels[1], labels[0],
					((FreedomDataStore) getDataStoreConnection()).authenticate(), getVersionTable()[i], new Integer(1)))
					.getId();

			if (breakFlag != 0) break;
		}

		return results;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 75;
		}

		return result;
	}

	private static String decode(char[] protect) {
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 80;
				break;
			case 1:
				protect[i] ^= (char) 86;
				break;
			case 2:
				protect[i] ^= (char) 76;
				break;
			case 3:
				protect[i] ^= (char) 114;
				break;
			default:
				protect[i] ^= (char) 75;
			}
		}

		return new String(protect).intern();
	}

}
