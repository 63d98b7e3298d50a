/*
 * A Datum, named by the given display name, that always reports itself as a folder.
 */
package com.welrelor.freedom.common;

public class WhiteListFolderDatum extends Datum {
    public WhiteListFolderDatum(String displayName) {
        super(displayName);
    }
    public boolean isFolder() {
        return true;
    }
}
