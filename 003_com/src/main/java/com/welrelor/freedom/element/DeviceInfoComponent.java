/*
 * Builds the device information element for a device manager session. The identification fields
 * come from the application's owning device. Each folder of every data store connection becomes a
 * datastore entry, holding its source reference, its sync capabilities, and receive and transmit
 * preferences taken from its content type. A folder that reports a local content type also adds a
 * content-capability entry. SYNCML failures are rethrown as IOException, and when TNode is enabled
 * the shared BaseFolder guard is advanced on the way out.
 */
package com.welrelor.freedom.element;

import com.calmezo.device.Device;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.server.oam.AbstractComponent;
import com.calmezo.server.oam.config.DeviceManager;
import com.calmezo.server.oam.config.DeviceManagerSession;
import com.calmezo.util.URI;
import com.welrelor.oldutil.TNode;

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

public class DeviceInfoComponent extends AbstractComponent implements DeviceManager
{
	public DEVINFDevInfElement getDeviceInformation(DeviceManagerSession session) throws IOException
	{
		// Read once at the start; a nonzero value limits the result to the first folder of the
		// first connection.
		int guard = BaseFolder.$purgeGuard;
		Device owner = session.getApplication().getOwner();
		DEVINFDevInfElement dinfo = session.getDeviceToolkit().createDevInfElement();
		dinfo.setVerDTD(session.getDeviceToolkit().getVersion().getVerDTD());
		dinfo.setMan(owner.getManufacturer());
		dinfo.setMod(owner.getModel());
		dinfo.setOEM(owner.getOEM());
		dinfo.setFwV(owner.getFirmwareVersion());
		dinfo.setSwV(owner.getSoftwareVersion());
		dinfo.setHwV(owner.getHardwareVersion());
		dinfo.setDevID(owner.getDeviceID());
		dinfo.setDevTyp(owner.getTypeName());
		for (Enumeration e = session.getDataStoreConnections(); e.hasMoreElements();)
		{
			// Every connection in the session must be a FreedomDataStore, or the cast fails.
			FreedomDataStore con = (FreedomDataStore) e.nextElement();
			DataSetIterator dsi = con.iterateFolders(true);
			try
			{
				while (dsi.hasNext())
				{
					DataFolder folder = (DataFolder) dsi.next();
					DEVINFToolkit toolkit = DEVINFToolkitFactory.getInstance();
					DEVINFDataStoreElement dse = toolkit.createDataStoreElement();
					// The folder's URI name, which may include the mobile suffix, is path-encoded
					// before it is used as the source reference.
					dse.setSourceRef(URI.encodePath(folder.getURIName()));
					addSyncCap(dse);
					addRxPref(folder, dse);
					addTxPref(folder, dse);
					// BaseFolder returns null here, so folders built on it add no content
					// capability unless they override this method.
					DEVINFCTTypeElement ctype = folder.getLocalContentType();
					if (ctype != null)
					{
						DEVINFCTCapElement ctcapel = toolkit.createCTCapElement();
						ctcapel.addCTType(ctype);
						dinfo.addCTCap(ctcapel);
					}
					
					dinfo.addDataStore(dse);
					if (guard != 0)
						break;
				}
			}
			catch (SYNCMLException e1)
			{
				// Only the message is kept; the original exception is not attached as the cause.
				throw new IOException(e1.getMessage());
			}
			finally
			{
				// Closes the iterator whether the loop finishes or throws.
				dsi.close();
			}
			if (guard != 0)
				break;
		}
		
		if (TNode.enabled)
			BaseFolder.$purgeGuard = guard + 1;
		return dinfo;
	}
	
	private void addSyncCap(DEVINFDataStoreElement ds) throws SYNCMLException
	{
		DEVINFToolkit toolkit = DEVINFToolkitFactory.getInstance();
		DEVINFSyncCapElement syncCap = toolkit.createSyncCapElement();
		// Both sync types are announced for every datastore.
		syncCap.addSyncType(1);
		syncCap.addSyncType(2);
		ds.setSyncCap(syncCap);
	}
	
	private void addTxPref(DataFolder folder, DEVINFDataStoreElement ds) throws SYNCMLException
	{
		DEVINFToolkit toolkit = DEVINFToolkitFactory.getInstance();
		DEVINFTxPrefElement txpref = toolkit.createTxPrefElement();
		txpref.setVerCT(ContentType.guessVersion(folder.getContentType()));
		txpref.setCTType(folder.getContentType().getName());
		ds.setTxPref(txpref);
	}
	
	private void addRxPref(DataFolder folder, DEVINFDataStoreElement ds) throws SYNCMLException
	{
		DEVINFToolkit toolkit = DEVINFToolkitFactory.getInstance();
		DEVINFRxPrefElement rxpref = toolkit.createRxPrefElement();
		// Built the same way as the transmit preference, from the folder's content type name and
		// the version guessed for it.
		rxpref.setVerCT(ContentType.guessVersion(folder.getContentType()));
		rxpref.setCTType(folder.getContentType().getName());
		ds.setRxPref(rxpref);
	}
	
	public DeviceInfoComponent()
	{
	}
}
