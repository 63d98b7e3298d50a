/*
 * Concrete remote folder that opens TypeTwoCalendarFolder connections and uses a fixed label,
 * built at class load, as its URI sub-path. All other behaviour comes from RemoteDataFolder.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.DataFolder;

class TreeDataFolder extends RemoteDataFolder implements DataFolder {
	private static String treeLabel = decode(toChars(""));

	public TreeDataFolder(String name, long[][] versionTable, FreedomDataStore owner) {
		super(name, versionTable, owner);
	}

	protected BaseDataFolder2 openConnection(String id) {
		// A new connection per call, tracked by BaseDataFolder so closeAll can close it later.
		return new TypeTwoCalendarFolder(this, id);
	}

	protected String getSubPath() {
		return treeLabel;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 88;
		}

		return result;
	}

	private static String decode(char[] protect) {
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 38;
				break;
			case 1:
				protect[i] ^= (char) 41;
				break;
			case 2:
				protect[i] ^= (char) 114;
				break;
			case 3:
				protect[i] ^= (char) 107;
				break;
			default:
				protect[i] ^= (char) 88;
			}
		}

		return new String(protect).intern();
	}
}
