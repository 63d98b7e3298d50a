/*
 * Orders file-system entries for a listing: folders always come before files, and within each
 * group entries are ordered by the configured key (name, extension, size or date), optionally
 * reversed. The key and direction are held in two fields set by setOrder, so one instance can be
 * reused and reconfigured between sorts.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.util.CompareUtil;

import java.io.Serializable;
import java.util.Comparator;

public class DatumSortComparator implements Comparator, Serializable {
	
	public static final int SORT_NAME = 0;
	public static final int SORT_EXT = 1;
	public static final int SORT_SIZE = 2;
	public static final int SORT_DATE = 3;

	/**
	 * Defaults to 0, which is SORT_NAME, and descending defaults to false, so the no-arg
	 * constructor gives an ascending name sort until setOrder is called.
	 */
	private int sortKey;
	private boolean descending;

    public DatumSortComparator() {
	}

	public DatumSortComparator(int key, boolean descending) {
		setOrder(key, descending);
	}	

	public void setOrder(int key, boolean descending) {
		sortKey = key;
		this.descending = descending;
	}
	
	private int compareNames(Datum a, Datum b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}

	/**
	 * Flips the sign of a comparison so the same compare code serves both directions.
	 */
	private int applyDirection(int compareResult) {
		return descending ? -compareResult : compareResult;		
	}

    public int compare(Object oa, Object ob) {
    	// folders always sort before files
    	if (oa instanceof FileFolderDatum && !(ob instanceof FileFolderDatum))
			return -1;
    	// These two checks run before applyDirection, so folders stay ahead of files even in
    	// descending order.
    	if (ob instanceof FileFolderDatum && !(oa instanceof FileFolderDatum))
			return 1;
    	// Past this point both are folders or both are not, and both must be FileSystemDatum or
    	// the cast fails.
    	FileSystemDatum a = (FileSystemDatum)oa;
        FileSystemDatum b = (FileSystemDatum)ob;
        switch (sortKey) {
			case SORT_NAME:
				return applyDirection(compareNames(a, b));
			case SORT_EXT:
				// Two folders are ordered by name instead of by extension.
				if (a instanceof FileFolderDatum && b instanceof FileFolderDatum)
					return applyDirection(compareNames(a, b));
				String extA = a.getExtension();
				String extB = b.getExtension();
				return applyDirection(extA.compareToIgnoreCase(extB));
			case SORT_SIZE:
				// A pair that is not two folders is two non-folders here, so the FileDatum casts
				// below only see files and folders never reach the size comparison.
				if (a instanceof FileFolderDatum && b instanceof FileFolderDatum)
					return applyDirection(compareNames(a, b));
				FileDatum fa = (FileDatum)a;
				FileDatum fb = (FileDatum)b;
				return applyDirection(CompareUtil.compareLong(fa.getSize(), fb.getSize()));
			case SORT_DATE:
				// Dates are compared for folders and files alike, with no name fallback.
				return applyDirection(CompareUtil.compareLong(a.getDate(), b.getDate()));
        }
		// Any other sortKey treats every pair as equal.
		return 0;
    }

}
