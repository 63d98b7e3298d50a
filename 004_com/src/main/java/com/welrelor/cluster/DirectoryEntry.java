package com.welrelor.cluster;

/**
 * Where a user of the cluster directory lives (the directory's DirectoryEntry: name, host,
 * address, port), as DirectoryLookup makes it.
 */
public class DirectoryEntry extends com.welrelor.directory.DirectoryEntry {

    public boolean isEnabled() {
        return isActive();
    }
}
