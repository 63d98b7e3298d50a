package com.welrelor.freedom.common;

import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TagCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A datum with a user&group permission based access control mechanism.
 */
public class ACLDatum
			implements Serializable, StringSerializable {

	/**
	 * Whether all users have access to this datum.
	 */
	private boolean allowAll;

	/**
	 * The list of users that have access to this datum.
	 */
	private long[] allowedUserIds = new long[0];

	/**
	 * The list of groups that have access to this datum. The entries in this
	 * list contain have the group name preceded by an optional domain
	 * specification in the form [domain_name]. If left unspecified, the
	 * current user's domain is used for group lookups.
	 */
	private String[] allowedGroups = new String[0];

	/**
	 * The list of communities that have access to this datum.
	 */
	private long[] allowedCommunityIds = new long[0];

	/**
	 * The list of domains that have access to this datum.
	 */
	private long[] allowedDomainIds = new long[0];

	/**
	 * The share this datum belongs to.
	 */
	private ShareData share;

	/**
	 * The optional password which can be given to grant access.
	 */
	private String password;

	/**
	 * The user specified index of this datum.
	 */
	private int permissionIndex;

	/**
	 * Creates a new ACLDatum instance.
	 */
	public ACLDatum() {

	}

	/**
	 * Copy constructor. Copies the "allow all" flag and the allowed
	 * domain IDs, community IDs, group names and user IDs.
	 * @param other another ACLDatum object
	 */
	public ACLDatum(ACLDatum other) {
		setAllowAll(other.getAllowAll());
		setAllowedDomainIds(other.getAllowedDomainIds());
		setAllowedCommunityIds(other.getAllowedCommunityIds());
		setAllowedGroups(other.getAllowedGroups());
		setAllowedUserIds(other.getAllowedUserIds());
	}

	/**
	 * Creates a new ACLDatum instance from its string representation,
	 * as returned by <code>writeToString()</code>.
	 * @param spec the string representation of the new datum
	 * @exception Exception on error
	 */
	public ACLDatum(String spec)
				throws Exception {
		readFromString(spec);
	}

	// +---------------------------------------------------------------------------
	// | StringSerializable interface.
	// +-------------------------------+-------------------------------------------

	/**
	 * Sets the state of this datum from its string representation as returned
	 * by <code>writeToString</code>.
	 * @param spec the string representation
	 * @exception Exception on error
	 * @see #writeToString()
	 */
	public void readFromString(String spec)
				throws Exception {
		if (spec != null) {
			// Modify the ACL container to reflect the read permissions.

			ArrayList allowedUserIDs = new ArrayList();
			ArrayList allowedRoleIDs = new ArrayList();
			ArrayList allowedCommunityIDs = new ArrayList();
			ArrayList allowedDomainIDs = new ArrayList();
			ArrayList allowedGroups = new ArrayList();

			Iterator it = TagCodec.iterate(spec);

			while(it.hasNext()) {
				String value = (String)it.next();

				if (value.equals(strings[1])) {
					setAllowAll(true);
				}

				else if (value.startsWith(strings[4])) {
					// Insert domain id into collection

					Long id = new Long(value.substring(2));

					allowedDomainIDs.add(id);
				}

				else if (value.startsWith(strings[3])) {
					// If the user with the specified key is valid, the
					// user id will be inserted in the container.

					long user_id = Long.parseLong(value.substring(2));

					UserAccount account =
						ConnectionManager.getHandler().findAccount(user_id);

					if (account != null) {
						allowedUserIDs.add(new Long(account.getUserId()));
					}
				}

				else if (value.startsWith(strings[7])) {
					// If the community with the specified id is valid, it
					// is inserted in the collection.

					long community_id = Long.parseLong(value.substring(2));

					CommunityManager community =
						ConnectionManager.getHandler().findCommunity(community_id);

					if (community != null) {
						allowedCommunityIDs.add(new Long(community.getId()));
					}
				}

				else if (value.startsWith(strings[6])) {
					// Insert the group name into collection

					allowedGroups.add(value.substring(2));
				}

				else if (value.startsWith(strings[9])) {
					password = RuntimeContext.getContext().decrypt(value.substring(2));
					continue;
				}

			}

			// Store changed

			long[] ids =  new long[allowedUserIDs.size()];

			for (int j = 0; j < ids.length; j++) {
				ids[j] = ((Long)allowedUserIDs.get(j)).longValue();
			}

			setAllowedUserIds(ids);
			setAllowedGroups((String[])allowedGroups.toArray(new String[allowedGroups.size()]));

			ids = new long[allowedCommunityIDs.size()];

			for (int j = 0; j < ids.length; j++) {
				ids[j] = ((Long)allowedCommunityIDs.get(j)).longValue();
			}

			setAllowedCommunityIds(ids);

			ids = new long[allowedDomainIDs.size()];

			for (int j = 0; j < ids.length; j++) {
				ids[j] = ((Long)allowedDomainIDs.get(j)).longValue();
			}

			setAllowedDomainIds(ids);
		}
	}

	/**
	 * Returns the string representation of this datum. The string
	 * representation should be suitable to create an equivalent object
	 * by passing it to readFromString().
	 * @return the string representation of this datum
	 * @exception Exception on error
	 * @see #readFromString
	 */
	public String writeToString()
				throws Exception {
		List perms = new ArrayList();

		buildACLList(perms);

		return TagCodec.addAll(null, perms, false);
	}

	/**
	 * Return the list containing the permissions.
	 * @param perms the list of permissions
	 * @exception Exception on error
	 */
	protected void buildACLList(List perms)
				throws Exception {
		// SECURITY SENSITIVE ROUTINE! MODIFY WITH CAUTION...

		if (this.getAllowAll()) {
			perms.add(strings[1]);
		}

		// Add password into permission string

		if (password != null) {
			perms.add(strings[9] + RuntimeContext.getContext().encrypt(password));
		}

		for (int j = 0; j < allowedDomainIds.length; j++) {
			perms.add(strings[4] + allowedDomainIds[j]);
		}

		for (int j = 0; j < allowedCommunityIds.length; j++) {
			perms.add(strings[7] + allowedCommunityIds[j]);
		}

		for (int j = 0; j < allowedGroups.length; j++) {
			perms.add(strings[6] + allowedGroups[j]);
		}

		for (int j = 0; j < allowedUserIds.length; j++) {
			perms.add(strings[3] + allowedUserIds[j]);
		}
	}

	/**
	 * Checks if the specified permission string allows all users.
	 * @param json the string representation of an ACL
	 * @return true if all users are allowed
	 */
	public static boolean isAllowedAll(String json)
				throws Exception {
		return TagCodec.containsValue(json, strings[1]);
	}

	/**
	 * Checks if the specified user is allowed by the given permission
	 * string. Unlike <code>isAllowed(UserAccount)</code>, this is a static
	 * method that works on the string representation of an ACL. The method
	 * returns true if:
	 * <ul>
	 * <li>all users are allowed or
	 * <li>the user's domain or community is allowed or
	 * <li>the user is in the list of allowed users directly or via a group
	 * membership
	 * </ul>
	 * @param json the string representation of an ACL
	 * @param account the account data of the user that is to be checked
	 *        for permissions
	 * @return true if the user is allowed
	 */
	public static boolean isAllowed(String json, UserAccount account)
				throws Exception {
		// SECURITY SENSITIVE ROUTINE! MODIFY WITH CAUTION...

		// Check if all users are allowed.

		if (TagCodec.containsValue(json, strings[1])) {
			return true;
		}

		// if the user is null, he is not allowed at all.

		if (account == null) {
			return false;
		}

		if (TagCodec.containsValue(json, strings[4] + account.getDomainId())) {
			return true;
		}

		// Just check if the user id is contained in the list.

		String userTag = strings[3] + account.getUserId();

		if (TagCodec.containsValue(json, userTag)) {
			return true;
		}

		if (TagCodec.containsValue(json, strings[7] + account.getCommunityId())) {
			return true;
		}

		// Check the roles. Retrieve the owner key up to the domain.

		UserKey userKey =
			ConnectionManager.getHandler().findByRef(account.getDomainId()).getUserKey();

		// Retrieve all roles that the user may have and check them.

		for (Iterator i = TagCodec.iterate(json); i.hasNext(); ) {
			String testRole = (String)i.next();

			if (!testRole.startsWith(strings[6])) {
				continue;
			}

			testRole = testRole.substring(2);

			UserKey groupUserKey = null;

			// Check if there is a domain which is to be used for the lookup.

			if (testRole.charAt(0) == '[' && testRole.indexOf(']') != -1) {
				String domainName =
					testRole.substring(1, testRole.indexOf(']'));

				long domainID = ConnectionManager.getHandler().getDomainIdByName(domainName);

				if (domainID == 0) {
					continue;
				}

				groupUserKey =
					ConnectionManager.getHandler().findByRef(domainID).getUserKey();
				testRole =
					testRole.substring(testRole.indexOf(']') + 1);
			}

			else {
				groupUserKey = userKey;
			}

			// Check if the user is in the role.

			Boolean ret =
				(Boolean) RuntimeContext.getContext().invoke(
					strings[5], strings[8],
					groupUserKey, strings[2], testRole, userTag);

			if (ret.booleanValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if the specified user is allowed to access this datum.
	 * The method returns true if:
	 * <ul>
	 * <li>all users are allowed or
	 * <li>the user's domain or community is allowed or
	 * <li>the user is in the list of allowed users directly or via a group
	 * membership
	 * </ul>
	 * @param account the account data of the user that is to be checked
	 *        for permissions
	 * @return true if the user is allowed
	 */
	public boolean isAllowed(UserAccount account)
				throws Exception {
		// SECURITY SENSITIVE ROUTINE! MODIFY WITH CAUTION...

		// Check if all users are allowed.

		if (this.getAllowAll()) {
			return true;
		}

		// if the user is null, he is not allowed at all.

		if (account == null) {
			return false;
		}

		long domainID = account.getDomainId();

		for (int j = 0; j < allowedDomainIds.length; j++) {
			if (allowedDomainIds[j]==domainID) {
				return true;
			}
		}

		long communityID = account.getCommunityId();

		for (int j = 0; j < allowedCommunityIds.length; j++) {
			if (allowedCommunityIds[j] == communityID) {
				return true;
			}
		}

		long userID = account.getUserId();

		for (int j = 0; j < allowedUserIds.length; j++) {
			if (allowedUserIds[j] == userID) {
				return true;
			}
		}

		// Check the roles. Retrieve the owner key up to the domain.

		UserKey userKey =
			ConnectionManager.getHandler().findByRef(account.getDomainId()).getUserKey();

		String userTag = strings[3] + account.getUserId();

		// Retrieve all roles that the user may have and check them.

		for (int i = 0; i < allowedGroups.length; i++) {
			String testRole = allowedGroups[i];
			UserKey groupUserKey = null;

			// Check if there is a domain which is to be used for the lookup.

			if (testRole.charAt(0) == '[' && testRole.indexOf(']') != -1) {
				String domainName =
					testRole.substring(1, testRole.indexOf(']'));

				domainID =
					ConnectionManager.getHandler().getDomainIdByName(domainName);

				if (domainID == 0) {
					continue;
				}

				groupUserKey =
					ConnectionManager.getHandler().findByRef(domainID).getUserKey();
				testRole = testRole.substring(testRole.indexOf(']') + 1);
			}

			else {
				groupUserKey = userKey;
			}

			// Check if the user is a member of the group.

			if (PreferenceService.instance.isElementInPreferenceSet(
							groupUserKey, strings[2], testRole, userTag)) {

				return true;
			}
		}

		return false;
	}
	
	public boolean isAllowed(UserAccount currrentUser, UserAccount account, String password) throws Exception {

		if (account != null &&
			 account.getUserId() == currrentUser.getUserId()) {

			/*
			 * A user can always open its own objects.
			 */

			return true;
		}

		boolean hasPermission = false;

		if (password != null &&
			 isAllowed(password)) {
			hasPermission = true;
		}

		if (!hasPermission &&
			 isAllowed(account)) {
			hasPermission = true;
		}

		/*
		 * If the user is in another domain, the permission is withdrawn
		 * unless the configuration allows access between domains or
		 * sharing is enabled and allowed for the owner.
		 */

		if (hasPermission &&
			 account != null &&
			 account.getDomainId() != currrentUser.getDomainId() &&
			 !RuntimeContext.getContext().getConfig().getBoolean(
			 strings[0], true) &&
			 (!ShareService.sharingEnabled ||
			 !currrentUser.isAlwaysTrue())) {

			hasPermission = false;
		}

		return hasPermission;
	}

	/**
	 * The checks above for 003's callers, which hold accounts.UserAccount: they check the account of
	 * the same id.
	 */
	public static boolean isAllowed(String json, com.welrelor.freedom.accounts.UserAccount account) throws Exception {
		return isAllowed(json, UserAccount.forAccount(account));
	}

	public boolean isAllowed(com.welrelor.freedom.accounts.UserAccount account) throws Exception {
		return isAllowed(UserAccount.forAccount(account));
	}

	public boolean isAllowed(com.welrelor.freedom.accounts.UserAccount currrentUser,
			com.welrelor.freedom.accounts.UserAccount account, String password) throws Exception {
		return isAllowed(UserAccount.forAccount(currrentUser), UserAccount.forAccount(account), password);
	}

	/**
	 * Determines if a given password is allowed.
	 * @param p the password to check
	 * @return true if allowed
	 */
	public boolean isAllowed(String p) {
		return password != null && password.equals(p) ? true : false;
	}

	/**
	 * Returns whether all users are alloewd to access this datum.
	 * @return true if all users have access or false if only the users
	 * and the groups listed via <code>getAllowedUserIds()</code> and
	 * <code>getAllowedGroups()</code> can have access to this datum
	 */
	public boolean getAllowAll() {
		return allowAll;
	}

	/**
	 * Sets the whether all users are alloewd to access this datum, or
	 * only the users specified using <code>setAllowedUserIds()</code> and
	 * <code>setAllowedGroups()</code> can access it.
	 * @param allowAll true if all users should have access or false if
	 * only the users and the groups listed via <code>getAllowedUserIds()</code>
	 * and <code>getAllowedGroups()</code> can access this datum
	 */
	public void setAllowAll(boolean allowAll) {
		this.allowAll = allowAll;
	}

	/**
	 * Returns the list of the users that have access to this datum. This
	 * list is ignored if allowAll is true.
	 * @return the list of users with access to this datum
	 * @see #getAllowAll
	 */
	public long[] getAllowedUserIds() {
		return allowedUserIds;
	}

	/**
	 * Sets the list of the users with access to this datum. Note that
	 * this list is ignored if <code>setAllowAll(true)</code> was called.
	 * This parameter is copied into an internal list.
	 * @param allowedUserIds a <code>long[]</code> containing the users
	 * that this datum is allowed for; typically the users that the user
	 * specified explicitly
	 */
	public void setAllowedUserIds(long [] allowedUserIds) {
		this.allowedUserIds = new long[allowedUserIds.length];

		System.arraycopy(allowedUserIds, 0, this.allowedUserIds, 0,
			 allowedUserIds.length);
	}

	/**
	 * Returns the names of the user groups that are to be given access
	 * to this datum.
	 * @return the list of group names that are to be given access to this
	 * datum
	 */
	public String[] getAllowedGroups() {
		return allowedGroups;
	}

	/**
	 * Sets the names of the user groups that should be given access to
	 * this datum. The entries in this list get contain have the group
	 * name preceded by an optional domain specification in the form
	 * [domain_name]. If left unspecified, the current user's domain is
	 * used for group lookups.
	 * @param allowedGroups the names of the user groups that should be
	 * given access to this datum; typically the names of the groups the
	 * user specified explicitly
	 * @see #getAllowedGroups
	 */
	public void setAllowedGroups(String []allowedGroups) {
		this.allowedGroups = new String[allowedGroups.length];

		System.arraycopy(allowedGroups, 0, this.allowedGroups, 0,
			 allowedGroups.length);
	}

	/**
	 * Returns the IDs of the communities that are to be given access
	 * to this datum.
	 * @return the list of community IDs that are to be given access to
	 * this datum
	 */
	public long[] getAllowedCommunityIds() {
		return allowedCommunityIds;
	}

	/**
	 * Sets the IDs of the communities that are to be given access to
	 * this datum.
	 * @param allowedCommunityIds the IDs of the communities that are
	 * to be given access to this datum; typically the IDs of the
	 * communities the user specified explicitly
	 */
	public void setAllowedCommunityIds(long [] allowedCommunityIds) {
		this.allowedCommunityIds = new long[allowedCommunityIds.length];

		System.arraycopy(allowedCommunityIds, 0, this.allowedCommunityIds, 0,
			 allowedCommunityIds.length);
	}

	/**
	 * Returns the password which is part of this ACL. May be null.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns if this ACL has a password.
	 */
	public boolean getAllowPassword() {
		return getPassword() != null;
	}

	/**
	 * Sets the password which is part of this ACL.
	 * @param password the new password
	 * @exception Exception if the password is null or blank
	 */
	public void setPassword(String password)
				throws Exception {
		if (password == null || password.trim().length() == 0) {
			throw new FreedomException(strings[10]);
		}

		this.password = password;
	}

	/**
	 * Returns the domain IDs of domains that are to be given access to
	 * this datum.
	 * @return the list of domain IDs that are to be given access to this
	 * datum
	 */
	public long[] getAllowedDomainIds() {
		return allowedDomainIds;
	}

	/**
	 * Sets the domain ID that is to be given access to this datum.
	 * @param domainID the domain ID that is to be given access to this
	 * datum
	 */
	public void setAllowedDomain(long domainID) {
		setAllowedDomainIds(new long[] { domainID });
	}

	/**
	 * Sets the IDs of the domains that are to be given access to this
	 * datum.
	 * @param allowedDomainIds the IDs of the domains that are to be
	 * given access to this datum; typically the IDs of the domains the
	 * user specified explicitly
	 */
	public void setAllowedDomainIds(long [] allowedDomainIds) {
		this.allowedDomainIds = new long[allowedDomainIds.length];

		System.arraycopy(allowedDomainIds, 0, this.allowedDomainIds, 0,
			 allowedDomainIds.length);
	}

	/**
	 * Add another ACL to this permission set.
	 * @param other the other ACL datum
	 */
	public void add(ACLDatum other)
				throws Exception {
		if (other.getPassword() != null) {
			this.setPassword(other.getPassword());
		}

		if (other.getAllowAll()) {
			setAllowAll(true);
		}

		allowedDomainIds =
			ArrayUtils.union(allowedDomainIds,
				other.getAllowedDomainIds());

		allowedCommunityIds =
			ArrayUtils.union(allowedCommunityIds,
				other.getAllowedCommunityIds());

		allowedUserIds =
			ArrayUtils.union(allowedUserIds,
				other.getAllowedUserIds());

		allowedGroups =
			ArrayUtils.union(allowedGroups,
				other.getAllowedGroups());
	}

	/**
	 * Returns the user specified index of this document.
	 * @return the user specified index of this object
	 */
	public int getPermissionIndex() {
		return permissionIndex;
	}

	/**
	 * Sets the user specified index of this document.
	 * @param idx the index of this document
	 */
	public void setPermissionIndex(int idx) {
		permissionIndex = idx;
	}

	/**
	 * Returns the information about the share. May be null.
	 */
	public ShareData getShare() {
		return share;
	}

	/**
	 * Sets the information about the share.
	 * @param id the share data
	 */
	void setShare(ShareData id) {
		share = id;
	}

	private static char[] decodeChars(String data) {
		char[] chars = data.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 'J';
		}

		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, max = chars.length; i < max; ++i) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 'x';
					break;
				}

				case 1: {
					key = ';';
					break;
				}

				case 2: {
					key = '6';
					break;
				}

				case 3: {
					key = 'U';
					break;
				}

				default: {
					key = 'J';
					break;
				}

			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	private static String[] strings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};

}
