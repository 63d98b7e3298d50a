/*
 * Builds the SyncML device-information element for a session. Identity fields come from the device
 * that owns the session's application, then folders from each data store connection become data
 * store entries. Each entry gets a sync capability, receive and transmit preferences and, when the
 * folder has a local content type, a CTCap entry. Each connection is cast to FreedomDataStore, so
 * any other connection type fails with ClassCastException. The private helpers each build one
 * child element through the DEVINF toolkit factory and set it on the store element passed in; a
 * SYNCMLException from them is rethrown as IOException.
 */
package com.welrelor.freedom.folder;

import com.calmezo.device.Device;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.server.oam.AbstractComponent;
import com.calmezo.server.oam.config.DeviceManager;
import com.calmezo.server.oam.config.DeviceManagerSession;
import com.calmezo.util.URI;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.util.Enumeration;

import org.syncml.SYNCMLException;
import org.syncml.ext.devinf.DEVINFToolkit;
import org.syncml.ext.devinf.DEVINFToolkitFactory;
import org.syncml.ext.devinf.dom.DEVINFCTCapElement;
import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;
import org.syncml.ext.devinf.dom.DEVINFDataStoreElement;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;
import org.syncml.ext.devinf.dom.DEVINFRxPrefElement;
import org.syncml.ext.devinf.dom.DEVINFSyncCapElement;
import org.syncml.ext.devinf.dom.DEVINFTxPrefElement;

public class Events
    extends AbstractComponent
    implements DeviceManager {

    public DEVINFDevInfElement getDeviceInformation(DeviceManagerSession session) throws IOException {
        
    // The static flag is read once per call; when it is nonzero, the outer loop ends after the
    // first folder is added, so only one data store is declared.
    int flag = BaseDataFolder.breakFlag; 
    Device device = session.getApplication().getOwner();
        // Create a new DEVINF element that describes the device
        DEVINFDevInfElement devinfElement = session.getDeviceToolkit().createDevInfElement();

        // Fill out the device description
        devinfElement.setVerDTD(session.getDeviceToolkit().getVersion().getVerDTD());
        devinfElement.setMan(device.getManufacturer());
        devinfElement.setMod(device.getModel());
        devinfElement.setOEM(device.getOEM());
        devinfElement.setFwV(device.getFirmwareVersion());
        devinfElement.setSwV(device.getSoftwareVersion());
        devinfElement.setHwV(device.getHardwareVersion());
        devinfElement.setDevID(device.getDeviceID());
        devinfElement.setDevTyp(device.getTypeName());

        // Declare all of the data stores and content types
        Enumeration e = session.getDataStoreConnections();
        db_loop :
		while (e.hasMoreElements()) {
            DataStoreConnection dsConn = (DataStoreConnection)e.nextElement();
            // The iterator is closed in the finally block, including when a toolkit call throws or
            // the labeled break leaves both loops.
            DataSetIterator iter = ((FreedomDataStore)dsConn).listFolders(true);
            try {
                while (iter.hasNext()) {
                    DataFolder folder = (DataFolder)iter.next();
                    // Child elements come from the factory's toolkit, while the root element above
                    // was made with the session's device toolkit.
                    DEVINFToolkit toolkit = DEVINFToolkitFactory.getInstance();

                    // Generate an XML node describing this data store
                    DEVINFDataStoreElement storeElement = toolkit.createDataStoreElement();
                    // The source reference is the folder's URI name after URI.encodePath.
                    storeElement.setSourceRef(URI.encodePath(folder.getURIName()));

                    // Add sync capability
                    addSyncCapability(storeElement);
                    
                    // Add rx preferences
                    addRxPreference(folder, storeElement);
                    
                    // Add tx preferences
                    addTxPreference(folder, storeElement);
                    
                    // Local content type of this folder
                    DEVINFCTTypeElement folderType = folder.getLocalContentType();
                    // Add the CT description for this store
                    if (folderType != null) {                            
                        // Each folder with a local type adds its own CTCap holding just that one
                        // CTType; a folder without one still gets a data store entry.
                        DEVINFCTCapElement ctCap = toolkit.createCTCapElement();
                        ctCap.addCTType(folderType);
                        devinfElement.addCTCap(ctCap);
                    }
                    devinfElement.addDataStore(storeElement);
                	// The labeled break exits the outer loop as well, not just the folder loop.
                	if (flag != 0) break db_loop;
                }
            } catch (SYNCMLException syex) {
                // Only the message is kept; the SYNCMLException is not attached as the cause.
                throw new IOException(syex.getMessage());
            }
            finally {
                iter.close();
            }
        }
        // When the logger level is nonzero, the flag is written back incremented, so it is at
        // least one and later calls stop after one folder.
        if (AbstractLogger.level != 0)
    	BaseDataFolder.breakFlag = ++flag;
        return devinfElement;
    }
    
    /**
     * Sets a new SyncCap on the store element, declaring sync types 1 and 2.
     */
    private void addSyncCapability(DEVINFDataStoreElement dataStoreDevInf)
        throws org.syncml.SYNCMLException {

        // Create the data capability
        DEVINFSyncCapElement syncCap = DEVINFToolkitFactory.getInstance().createSyncCapElement();

        // Add the supported modes
        syncCap.addSyncType(1); // two-way
        syncCap.addSyncType(2); // slow-sync

        dataStoreDevInf.setSyncCap(syncCap);
        
    }

    private void addTxPreference(DataFolder folder, DEVINFDataStoreElement dataStoreDevInf)
        throws SYNCMLException {
            
        // Create the tx preference element
        DEVINFTxPrefElement txPref = DEVINFToolkitFactory.getInstance().createTxPrefElement();
        // The version comes from ContentType.guessVersion on the folder's content type, and the CT
        // type comes from that type's name; addRxPreference uses the same two values, so both
        // preferences match.
        txPref.setVerCT(ContentType.guessVersion(folder.getContentType()));
        txPref.setCTType(folder.getContentType().getName());

        // Add it to the data store element
        dataStoreDevInf.setTxPref(txPref);
            
    }

    private void addRxPreference(DataFolder folder, DEVINFDataStoreElement dataStoreDevInf)
        throws SYNCMLException {
            
        // Create the rx preference element
        DEVINFRxPrefElement rxPref = DEVINFToolkitFactory.getInstance().createRxPrefElement();
        // Same values as the transmit preference.
        rxPref.setVerCT(ContentType.guessVersion(folder.getContentType()));
        rxPref.setCTType(folder.getContentType().getName());

        // Add it to the data store element
        dataStoreDevInf.setRxPref(rxPref);
            
    }

}
