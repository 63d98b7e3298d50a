/*
 * Connects a versioned folder to contact data, turning each ContactDatum into a ContactSync
 * element. openIterator makes one remote call through RuntimeContext for each folder id path in
 * the version table and chains the resulting arrays into a single DatumIterator. loadElement
 * fetches a single contact by numeric id, and deleteElement issues a remote delete with the
 * folder's user key.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.ChainedIterator;
import com.welrelor.util.EmptyIterator;

import java.util.Iterator;

class ContactFolderConnection extends BaseDataFolder2
		implements DataFolderConnection {
	
	/**
	 * The element starts without a datum, so it has no id until one is set.
	 */
	protected DataElement newEmptyElement() {		
		return new ContactSync(this);
	}
	
	/**
	 * Throws ClassCastException if the datum is not a ContactDatum.
	 */
	protected DataElement elementFromDatum(Datum datum) {
		return new ContactSync((ContactDatum)datum,this);	
	}

	/**
	 * id must be a decimal number; new Long throws NumberFormatException otherwise. This call uses
	 * getUserKey, whereas the reads below use authenticate().
	 */
	protected void deleteElement(String id) throws Exception {	
		RuntimeContext.getContext().invoke(strings[2], strings[4],getUserKey(),new Long(id));	
	}

	protected int getFolderType() {
		return 3;
	}
	
	
	/**
	 * Each row of the version table is one folder id path, and each path costs one remote call.
	 * With breakFlag at 0, three paths give Chained(Chained(it0, it1), it2), so contacts come out
	 * path by path in table order.
	 */
	protected DataSetIterator openIterator() throws Exception {
		long[][] folderIdPaths = ((VersionedDataFolder)getDataFolder()).getVersionTable();
		ContactDatum[][] itemArrays = new ContactDatum[folderIdPaths.length][];
		Iterator resultsIt = null;

		for (int i = 0; i < itemArrays.length; ++i) {
			itemArrays[i] = ((ContactDatum[]) RuntimeContext.getContext().invoke(strings[2], strings[3],getStoreConnection().authenticate(),folderIdPaths[i]));
			Iterator itemIterator = new ArrayIterator(itemArrays[i]);
			// The first path's iterator starts the chain and is not wrapped.
			if (resultsIt == null) {
				resultsIt = itemIterator;
				if (BaseDataFolder.breakFlag == 0) {
					continue;
				}
			}
			resultsIt= new ChainedIterator(resultsIt, itemIterator);
			if (BaseDataFolder.breakFlag != 0) {
				break;
			}
		}
		// An empty version table yields an empty iterator rather than null.
		if (resultsIt == null) {
			resultsIt = EmptyIterator.getInstance();
		}
		return new DatumIterator(resultsIt);
	}

	/**
	 * A FreedomException from the lookup becomes an InvalidElementIDException that carries the id.
	 * Other exceptions, including NumberFormatException from a non-numeric id, propagate
	 * unchanged.
	 */
	protected DataElement loadElement(String userObjectId)	throws InvalidElementIDException, Exception {
		ContactDatum datum;
		try {	
			datum = (ContactDatum) RuntimeContext.getContext().invoke(strings[2], strings[0],getStoreConnection().authenticate(),new Long(userObjectId));
		} catch (FreedomException e) {
			throw new InvalidElementIDException(strings[1] + userObjectId);
		}		
		return this.elementFromDatum(datum);
	}
	
	private static String[] strings;
	static {
		strings = new String[] { 
			decode(toChars("")),//0
			decode(toChars("")),//1
			decode(toChars("")),//2
			decode(toChars("")),//3
			decode(toChars("")),//4
		};
	}
		
	///////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////
	ContactFolderConnection(VersionedDataFolder remote_parent, String name) {
		super(remote_parent,name);
	}

	private static char[] toChars(String str) {
		char[] c = str.toCharArray();
		if (c.length < 2) {
			c[0] ^= 0x4c;
		}
		return c;
	}
	
	private static String decode(char[] str) {		
		for (int i = 0, j = str.length; i < j; i++) {
			str[i]^=(i%5==0)?(char)41:(i%5==1)?(char)31:(i%5==2)?(char)38:(i%5==3)?(char)7:(char)76; 			
		}
		return new String(str).intern();
	}
	

}
