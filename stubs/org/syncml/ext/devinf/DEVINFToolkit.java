package org.syncml.ext.devinf;

import org.syncml.SYNCMLException;
import org.syncml.ext.devinf.dom.DEVINFCTCapElement;
import org.syncml.ext.devinf.dom.DEVINFDataStoreElement;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;
import org.syncml.ext.devinf.dom.DEVINFRxPrefElement;
import org.syncml.ext.devinf.dom.DEVINFSyncCapElement;
import org.syncml.ext.devinf.dom.DEVINFTxPrefElement;

/*
 * Stand-in for org.syncml.ext.devinf.DEVINFToolkit of the SyncML toolkit (org.syncml), which no package registry serves.
 * Makes the elements of a device-information document (DevInf DTD 1.1).
 */
public class DEVINFToolkit {

    /** The DTD version of the documents that a toolkit makes. */
    public static class Version {

        private final String verDTD;

        public Version(String verDTD) {
            this.verDTD = verDTD;
        }

        public String getVerDTD() {
            return verDTD;
        }
    }

    private final Version version;

    public DEVINFToolkit(String verDTD) {
        this.version = new Version(verDTD);
    }

    public Version getVersion() {
        return version;
    }

    public DEVINFDevInfElement createDevInfElement() {
        return new DEVINFDevInfElement();
    }

    public DEVINFDataStoreElement createDataStoreElement() throws SYNCMLException {
        return new DEVINFDataStoreElement();
    }

    public DEVINFCTCapElement createCTCapElement() throws SYNCMLException {
        return new DEVINFCTCapElement();
    }

    public DEVINFSyncCapElement createSyncCapElement() throws SYNCMLException {
        return new DEVINFSyncCapElement();
    }

    public DEVINFRxPrefElement createRxPrefElement() throws SYNCMLException {
        return new DEVINFRxPrefElement();
    }

    public DEVINFTxPrefElement createTxPrefElement() throws SYNCMLException {
        return new DEVINFTxPrefElement();
    }
}
