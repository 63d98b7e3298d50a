package org.syncml.ext.devinf.dom;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFSyncCapElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A SyncCap element: the sync types (1 two-way, 2 slow sync, ...) a data store offers.
 */
public class DEVINFSyncCapElement {

    private final List syncTypes = new ArrayList();

    public void addSyncType(int syncType) { syncTypes.add(Integer.valueOf(syncType)); }

    public List getSyncTypes() { return syncTypes; }
}
