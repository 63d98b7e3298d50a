package com.welrelor.freedom.common;

import com.welrelor.freedom.service.AntispamService;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.TaggedListCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserDomainDatum extends Datum {

	private String description;
	private long diskUsage;
	private long diskQuota = -1;
	private int numusers;
	// Counter number of sync ml users for specific domain
	private int numSyncMLUsers;

	/** The id of the default domain */
	private static long defaultDomainId;
	/** The name of the default domain */
	private static String defaultDomainName;

	// Max limit of users that this domain can contain
	private int maxusers = -1;
	// Max limit of SyncML users that this domain can contain
	private int maxSyncMLUsers = -1;

	// Status of the domain
	private int status = 1;

	public long trialExpiration;

	public long trialDeletion;

	/**
	 * Flag to allow external authentication - default is true
	 */
	private boolean allowExternalAuthentication = true;

  private String friendlyDomainIDs;

	public UserDomainDatum() {
	  super("");
	}

	/**
	 * Constructor
	 */
	public UserDomainDatum(long id, String name, String description,
			long disk_usage, long disk_quota, int numusers) {

		super(name);
		this.description = description;
		this.diskUsage = disk_usage;
		this.diskQuota = disk_quota;
		this.numusers = numusers;

		setId(id);
	}

	// @see com.welrelor.freedom.common.Datum#isFolder()
	@Override
	public boolean isFolder() {
		return true;
	}

	public String getDescription() {
		return description;
	}

	public int getNumUsers() {
		return numusers;
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public long getDiskQuota() {
		return diskQuota;
	}

	public boolean isDefault() {
		return (getId() == getDefaultDomainId());
	}

	/**
	 * Set the id of the domain that will be used as a default
	 */
	public static void setDefaultDomainId(long domainId) {
		defaultDomainId = domainId;
	}

	/**
	 * What is the id of the domain that is considered to be the default domain?
	 */
	public static long getDefaultDomainId() {
		return defaultDomainId;
	}

	/**
	 * Set the name of the domain that is used as a default
	 */
	public static void setDefaultDomainName(String domainName) {
		defaultDomainName = domainName;
	}

	/**
	 * What is the domain used as the default one?
	 * @return The name to use
	 */
	public static String getDefaultDomainName() {
		return defaultDomainName;
	}

	// Setters
	public void setDescription(String description) {
		this.description = description;
	}

	public void setDiskQuota(long newQuota) {
		this.diskQuota = newQuota;
	}

	public int getMaxusers() {
		return maxusers;
	}

	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getMaxSyncMLUsers() {
		return maxSyncMLUsers;
	}

	public void setMaxSyncMLUsers(int maxSyncMLUsers) {
		this.maxSyncMLUsers = maxSyncMLUsers;
	}

	public int getNumSyncMLUsers() {
		return numSyncMLUsers;
	}

	public void setNumSyncMLUsers(int numSyncMLUsers) {
		this.numSyncMLUsers = numSyncMLUsers;
	}

	/**
	 * @return true if external authentication is allowed for this domain.
	 */
	public boolean isAllowExternalAuthentication() {
		return allowExternalAuthentication;
	}

	public void setAllowExternalAuthentication(boolean allowExternalAuthentication) {
		this.allowExternalAuthentication = allowExternalAuthentication;
	}


	public void setFriendlyDomainIDs(List friendlyDomainIDs) throws Exception {
    int loopGuard = Datum.loopGuard;
		this.friendlyDomainIDs = null;
    for (Iterator it = friendlyDomainIDs.iterator(); it.hasNext();) {
      String domainId = it.next().toString();
			this.friendlyDomainIDs = TaggedListCodec.add(this.friendlyDomainIDs, domainId, false);
			if (loopGuard != 0) {
        break;
      }
		}
	}

	public void setFriendlyDomainIDs(String ids) throws Exception {
		friendlyDomainIDs = ids;
	}

	/**
	 * Returns all friendly domain ids in their encoded list form.
	 */
	public String getFriendlyDomainIDsSet() throws Exception {
		return friendlyDomainIDs;
	}

	/**
	 * Returns a list of Long instances for all friendly domain ids, or an
	 * empty list when the feature is disabled.
	 */
	public List getFriendlyDomainIDs() throws Exception {
    int loopGuard = Datum.loopGuard;
    if (AntispamService.featureEnabled) {
      List<Long> domainIDs = new ArrayList<Long>();
      Iterator it = TaggedListCodec.entries(friendlyDomainIDs);
      while (it.hasNext()) {
        domainIDs.add(new Long((String)it.next()));
        if (loopGuard != 0) {
        	break;
        }
      }
      return domainIDs;
    }
    else {
      return CollectionUtils.EMPTY_LIST;
    }
	}
}
