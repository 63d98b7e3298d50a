/*
 * Concrete remote folder that opens TypeOneCalendarFolder connections and uses a fixed label,
 * built at class load, as its URI sub-path. Content type, version handling and remote-id lookup
 * come from RemoteDataFolder.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.DataFolder;

class ItemDataFolder extends RemoteDataFolder implements DataFolder {
	private static String itemLabel = decode(toChars(""));

	public ItemDataFolder(String name, long[][] versionTable, FreedomDataStore owner) {
		super(name, versionTable, owner);
	}

	protected BaseDataFolder2 openConnection(String id) {
		// Builds a new connection on every call; the base class records it so closeAll can close
		// it.
		return new TypeOneCalendarFolder(this, id);
	}

	protected String getSubPath() {
		return itemLabel;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 9;
		}

		return result;
	}

	private static String decode(char[] protect) {
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 4;
				break;
			case 1:
				protect[i] ^= (char) 53;
				break;
			case 2:
				protect[i] ^= (char) 54;
				break;
			case 3:
				protect[i] ^= (char) 86;
				break;
			default:
				protect[i] ^= (char) 9;
			}
		}

		return new String(protect).intern();
	}

}
