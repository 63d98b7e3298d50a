package com.welrelor.freedom.common;

/**
 * Represents an object that can have an ACL and is loaded by a DatumLoader.
 *  
 */
public interface Shareable {

	/**
	 * The name of this object type in the translations.
	 */
	static final String TRANSLATION_GROUP = "sharepermission";
	public static final String shareServiceName = "ShareService";

	/**
	 * Get a short description of the access permission represented by a
	 * particular index.
	 * 
	 * @param index
	 *            the permission index in the ACL
	 * @return the description
	 */
	public String getAccessDescription(int index);

	/**
	 * Tells how many and what permissions are used by this object.
	 * 
	 * @return access types
	 */
	public int[] getAccessTypes();

	/**
	 * Returns the DatumLoader type of this class.
	 * 
	 * @return DatumLoader type
	 */
	public int getDatumLoaderType();

	/**
	 * Returns the share info
	 * 
	 * @return share info
	 */
	public ShareSettings getShareSettings();

}
