/*
 * Concrete remote folder that opens TypeFourCalendarFolder connections and supplies its own fixed
 * label as the URI sub-path; everything else is inherited from RemoteDataFolder.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.DataFolder;

class ListDataFolder extends RemoteDataFolder implements DataFolder {
	private static String listLabel = decode(toChars(""));

	public ListDataFolder(String name, long[][] versionTable, FreedomDataStore owner) {
		super(name, versionTable, owner);
	}

	protected BaseDataFolder2 openConnection(String id) {
		// Each call returns a fresh connection bound to this folder and the given id, which may be
		// null.
		return new TypeFourCalendarFolder(this, id);
	}

	protected String getSubPath() {
		// Appended to the URI name only when the owning store is restricted.
		return listLabel;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 67;
		}

		return result;
	}

	private static String decode(char[] protect) {
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 34;
				break;
			case 1:
				protect[i] ^= (char) 46;
				break;
			case 2:
				protect[i] ^= (char) 16;
				break;
			case 3:
				protect[i] ^= (char) 118;
				break;
			default:
				protect[i] ^= (char) 67;
			}
		}

		return new String(protect).intern();
	}

}
