package com.welrelor.freedom.model;

/**
 * An object that can be shared.
 */
public interface Shareable
{
	/** The rights that can be granted. */
	public int[] getRights();
	
	/** The default message key for the name of the requested right */
	public String rightName(int right);
	
	/**
	 * FileFolder2 creates the record on first call, so its implementation never returns null.
	 */
	public ShareRecord getSharing();
	
	public final static String SHARE_PERMISSION_KEY = "sharepermission";
	public final static String SHARE_SERVICE_NAME = "ShareService";
}
