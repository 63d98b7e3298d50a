package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFDataStoreElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A DataStore element: a folder the device can synchronise.
 */
public class DEVINFDataStoreElement {

    private String sourceRef;

    private DEVINFSyncCapElement syncCap;

    private DEVINFRxPrefElement rxPref;

    private DEVINFTxPrefElement txPref;

    public void setSourceRef(String sourceRef) { this.sourceRef = sourceRef; }

    public String getSourceRef() { return sourceRef; }

    public void setSyncCap(DEVINFSyncCapElement syncCap) { this.syncCap = syncCap; }

    public DEVINFSyncCapElement getSyncCap() { return syncCap; }

    public void setRxPref(DEVINFRxPrefElement rxPref) { this.rxPref = rxPref; }

    public DEVINFRxPrefElement getRxPref() { return rxPref; }

    public void setTxPref(DEVINFTxPrefElement txPref) { this.txPref = txPref; }

    public DEVINFTxPrefElement getTxPref() { return txPref; }
}
