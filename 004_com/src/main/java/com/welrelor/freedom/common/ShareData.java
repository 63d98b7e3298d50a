package com.welrelor.freedom.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Data describing a single share for an object.
 */
public class ShareData implements Serializable {

	/**
	 * Maximum number of ACLs.
	 */
	public static final int MAX_ACLS = 8;
	
	/**
	 * ID of the share.
	 */
	public long ID;

	/**
	 * Name of the share.
	 */
	public String shareName;

	private Map acls = new Hashtable();
	
	/**
	 * Properties that exist for this share.
	 */
	private Map shareProperties = new HashMap();
	
	/**
	 * Set ACL of this share.
	 * 
	 * @param permIndex index of the permission (see {@link ACLDatum})
	 * @param acl the ACL
	 */
	public void setACL(int permIndex, ACLDatum acl) {
		acls.put(new Integer(permIndex), acl);
		acl.setPermissionIndex(permIndex);
		acl.setShare(this);
	}
	
	/**
	 * Get ACL of this share.
	 * 
	 * @param permIndex the permission index (see {@link ACLDatum})
	 * @return the ACL for the permission
	 */
	public ACLDatum getACL(int permIndex) {
		return (ACLDatum) acls.get(new Integer(permIndex));
	}

	
	/**
	 * Get a mapping from permission numeric value to ACL.
	 * @return number to ACL map
	 */
	public Map getAcls() {
		return acls;
	}
	
	/**
	 * Get the value of a given share property.
	 * @param key the key of the property to get the value for
	 * @return the value
	 */
	public String getShareProperty(String key) {
		return (String) shareProperties.get(key);
	}

	/**
	 * Set the value of a given share property.
	 * @param key the key of the property to set the value for
	 * @param value the value to set
	 */
	public void setShareProperty(String key, String value) {
		shareProperties.put(key, value);
	}

	/**
	 * Set all share properties
	 * @param shareProperties properties to set (map)
	 */
	public void setShareProperties(Map shareProperties) {
		this.shareProperties = shareProperties;
	}
	/**
	 * Get all share properties
	 * @return all share properties.
	 */
	public Map getShareProperties() {
		return shareProperties;
	}
}
