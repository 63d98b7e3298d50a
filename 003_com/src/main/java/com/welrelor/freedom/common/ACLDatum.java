/*
 * Holds an access list (an allow-all flag, a password, and lists of allowed domain ids, community
 * ids, group names and user ids) and decides whether a given user may pass it. writeToString turns
 * the fields into a tagged string list in which each entry is a marker prefix plus a value.
 * readFromString parses that form back and checks user and community ids against the database
 * handler. Access can be tested on a live instance or directly on the stored string through the
 * static isAllowed, which reads the same entry form. Both group checks ask, for each group,
 * whether the user's entry is in a set held under that group's domain key.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * We serialize these as tagged string lists.
 */
public class ACLDatum implements Serializable, StringSerializable {

	/**
	 * Entry prefixes and other fixed keys, built once at class load and used by index. Index 3 is
	 * the whole allow-all entry, and indexes 1, 5, 6, 7 and 4 prefix user, community, domain,
	 * group and password entries.
	 */
	private static String[] markers = {
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars("")),
		unscrambleToString(toScrambledChars(""))
	};

	private boolean allowAll;
	/**
	 * The setters copy arrays in, but the getters return these arrays themselves, so a caller
	 * writing into a returned array changes this list.
	 */
	private long[] allowedUserIds = {};
	private String[] allowedGroups = {};
	private long[] allowedCommunityIds = {};
	private long[] allowedDomainIds = {};
	/**
	 * Held in plain form here; it goes through the runtime service's encodePassword when written
	 * and decodePassword when read.
	 */
	private String password;
	
	/**
	 * Not written by writeToString.
	 */
	private int permissionIndex;
	
	/**
	 * Not written by writeToString.
	 */
	private ShareData share;

	public ACLDatum() {
	}

	/**
	 * Copies the allow-all flag and the four id and group lists; the password, permission index
	 * and share are not carried over.
	 */
	public ACLDatum(ACLDatum acl) {
		setAllowAll(acl.getAllowAll());
		setAllowedDomainIds(acl.getAllowedDomainIds());
		setAllowedCommunityIds(acl.getAllowedCommunityIds());
		setAllowedGroups(acl.getAllowedGroups());
		setAllowedUserIds(acl.getAllowedUserIds());
	}
	
	public ACLDatum(String data) throws Exception {
		readFromString(data);
	}

	/**
	 * A null string leaves the object unchanged. The four lists are rebuilt from scratch, but
	 * allowAll and password are only ever set here, so earlier values survive a read that lacks
	 * those entries.
	 */
	public void readFromString(String data) throws Exception {
		if (data == null) {
			return;
		}
		ArrayList os, cs, ds, gs;
		os = new ArrayList();
		cs = new ArrayList();
		ds = new ArrayList();
		gs = new ArrayList();
		// Each entry is tested against the prefixes in turn and its value is taken from the third
		// character on; an entry that matches no prefix is ignored.
		for (Iterator it = TaggedListCodec.entries(data); it.hasNext();) {
			String entry;
			if ((entry = (String) it.next()).equals(markers[3])) {
				setAllowAll(true);
			} else if (entry.startsWith(markers[6])) {
				ds.add(new Long(entry.substring(2)));
			} else if (entry.startsWith(markers[1])) {
				UserAccount account;
				// A user id is kept only if the handler still returns an account for it, so ids of
				// removed accounts drop out on read. Community ids are filtered the same way,
				// while domain ids and group names are kept unchecked.
				if ((account = DatabaseManager.getHandler().getUserAccount(Long.parseLong(entry.substring(2)))) != null) {
					os.add(new Long(account.getId()));
				}
			} else if (entry.startsWith(markers[5])) {
				Community community;
				if ((community = DatabaseManager.getHandler().getCommunity(Long.parseLong(entry.substring(2)))) != null) {
					cs.add(new Long(community.getId()));
				}
			} else if (entry.startsWith(markers[7])) {
				gs.add(entry.substring(2));
			} else if (entry.startsWith(markers[4])) {
				password = RuntimeState.getService().decodePassword(entry.substring(2));
			}
		}
		// Unboxes the collected ids into primitive arrays; the setters then copy them again.
		long[] us;
		us = new long[os.size()];
		for (int i = 0; i < us.length; i++) {
			us[i] = ((Long) os.get(i)).longValue();
		}
		setAllowedUserIds(us);
		String[] groups;
		groups = (String[]) gs.toArray(new String[gs.size()]);
		setAllowedGroups(groups);
		long[] communityIds;
		communityIds = new long[cs.size()];
		for (int i = 0; i < communityIds.length; i++) {
			communityIds[i] = ((Long) cs.get(i)).longValue();
		}
		setAllowedCommunityIds(communityIds);
		long[] domainIds;
		domainIds = new long[ds.size()];
		for (int i = 0; i < domainIds.length; i++) {
			domainIds[i] = ((Long) ds.get(i)).longValue();
		}
		setAllowedDomainIds(domainIds);
	}

	public String writeToString() throws Exception {
		List parts;
		parts = new ArrayList();
		buildACLList(parts);
		return TaggedListCodec.addAll(null, parts, false);
	}

	/**
	 * Appends one entry per granted item in the order allow-all, password, domains, communities,
	 * groups, users; readFromString does not depend on this order.
	 */
	protected void buildACLList(List parts) throws Exception {
		if (getAllowAll()) {
			parts.add(markers[3]);
		}
		if (password != null) {
			parts.add(markers[4] + RuntimeState.getService().encodePassword(password));
		}
		for (int i = 0; i < allowedDomainIds.length; i++) {
			parts.add(markers[6] + allowedDomainIds[i]);
		}
		for (int i = 0; i < allowedCommunityIds.length; i++) {
			parts.add(markers[5] + allowedCommunityIds[i]);
		}
		for (int i = 0; i < allowedGroups.length; i++) {
			parts.add(markers[7] + allowedGroups[i]);
		}
		for (int i = 0; i < allowedUserIds.length; i++) {
			parts.add(markers[1] + allowedUserIds[i]);
		}
	}
	
	/**
	 * Tests stored data without building an instance; true only when the allow-all entry is
	 * present.
	 */
	public static boolean isAllowedAll(String aclData) throws Exception {
		if (TaggedListCodec.contains(aclData, markers[3])) {
			return true;
		}
		return false;
	}
	
	/**
	 * Works on the string from writeToString and grants on the same grounds as the instance
	 * isAllowed(UserAccount): allow-all, then the user's domain, user and community entries, then
	 * groups. A null user passes only through allow-all.
	 */
	public static boolean isAllowed(String aclData, UserAccount user) throws Exception
	{
		String id;
		if (TaggedListCodec.contains(aclData, markers[3]))
			return true;
		if (user == null)
			return false;

		if (TaggedListCodec.contains(aclData, markers[6] + user.getDomainId()))
			return true;
		// id keeps the user's entry string (user prefix plus id) for the group lookups below.
		if (TaggedListCodec.contains(aclData, id = markers[1] +
			user.getId()))
			return true;
		if (TaggedListCodec.contains(aclData, markers[5] + user.getCommunityId()))
			return true;

		// By default each group is looked up under the user's own domain key.
		UserKey toPriv = DatabaseManager.getHandler().getDomain(user.getDomainId()).getUserKey();
		for (Iterator it = TaggedListCodec.entries(aclData); it.hasNext();)
		{
			String group;
			if (!(group = (String) it.next()).startsWith(markers[7]))
				continue;
			
			group = group.substring(2);
			UserKey fromPriv = toPriv;
			// A group may be qualified with its domain as "[domain]group"
			if (group.charAt(0) == '[' && group.indexOf(']') != -1)
			{
				// For "[sales]team", "sales" is resolved to a domain id and "team" becomes the
				// group name. An unknown domain yields 0, and that group is skipped.
				String gname = group.substring(1, group.indexOf(']'));
				long domain = DatabaseManager.getHandler().getDomainId(gname);
				if (domain == 0)
					continue;

				fromPriv = DatabaseManager.getHandler().getDomain(domain).getUserKey();
				group = group.substring(group.indexOf(']') + 1);
			}

			// Asks the runtime service, through the fixed keys at markers[9] and markers[10],
			// whether the user entry is in the group's set under the chosen domain key. The result
			// is unboxed, so it must be a non-null Boolean.
			Boolean perm = (Boolean) RuntimeState.getService().invoke(markers[9], markers[10],
			fromPriv, markers[0], group, id);

			if (perm.booleanValue()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Checks the in-memory lists: allow-all first, then a null user is refused, then domain,
	 * community and user ids, each by linear scan.
	 */
	public boolean isAllowed(UserAccount user) throws Exception {
		if (getAllowAll())
			return true;
		if (user == null)
			return false;
		long id;
		id = user.getDomainId();

		for (int i = 0; i < allowedDomainIds.length; i++) {
			if (allowedDomainIds[i] == id) {
				return true;
			}
		}
		id = user.getCommunityId();

		for (int i = 0; i < allowedCommunityIds.length; i++) {
			if (allowedCommunityIds[i] == id) {
				return true;
			}
		}
		id = user.getId();

		for (int i = 0; i < allowedUserIds.length; i++) {
			if (allowedUserIds[i] == id) {
				return true;
			}
		}
		UserKey toPriv;
		toPriv = DatabaseManager.getHandler().getDomain(user.getDomainId()).getUserKey();
		String userEntry = markers[1] +
					user.getId();
		// Group names use the same "[domain]group" form as the stored entries.
		String[] gs = allowedGroups;

		for (int i = 0; i < gs.length; i++) {
			String gid = gs[i];
			UserKey fromPriv = toPriv;
			// A group may be qualified with its domain as "[domain]group"
			if (gid.charAt(0) == '[' && gid.indexOf(']') != -1) {
				String gname = gid.substring(1, gid.indexOf(']'));
				long domain = DatabaseManager.getHandler().getDomainId(gname);
				if (domain == 0) {
					continue;
				}
				fromPriv = DatabaseManager.getHandler().getDomain(domain).getUserKey();
				gid = gid.substring(gid.indexOf(']') + 1);
			}
			// The preference service decides membership by looking up the user's entry in the
			// named set under the domain key.
			if (UserPreferenceService.instance.isElementInPreferenceSet(
					fromPriv, markers[0], gid, userEntry)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The owner is always allowed. Otherwise the password or the list must grant access, and a
	 * user from a domain other than the owner's is then refused unless one of three cross-domain
	 * grounds holds. A password match with a null user skips the domain test.
	 */
	public boolean isAllowed(UserAccount owner, UserAccount user, String aclDatumPassword) throws Exception {
		if (user != null && user.getId() == owner.getId())
			return true;
		boolean allowed = false;
		if (aclDatumPassword != null && isAllowed(aclDatumPassword)) {
			allowed = true;
		}
		if (!allowed && isAllowed(user)) {
			allowed = true;
		}
		if (allowed && user != null && user.getDomainId() != owner.getDomainId()) {
			boolean crossDomain = false;
			// The three grounds, tried in turn: a runtime config flag keyed by markers[2] (false
			// when unset), sharing being enabled for an owner who may share across domains, or the
			// two domains being friendly.
			crossDomain = RuntimeState.getService().getConfig().getBoolean(ACLDatum.markers[2],	false);
			if (!crossDomain) {
				crossDomain = ShareService.sharingEnabled && owner.canShareAcrossDomains();
			}
			if (!crossDomain) {
				crossDomain = UserService.instance.isFriendlyDomain(
						owner.getDomainId(), user.getDomainId());
			}
			if (!crossDomain) allowed = false;
		}
		return allowed;
	}

	/**
	 * Exact, case-sensitive comparison; with no password set this is always false.
	 */
	public boolean isAllowed(String aclDatumPassword) {
		if (password != null && password.equals(aclDatumPassword)) {
			return true;
		}
		return false;
	}

	public boolean getAllowAll() {
		return allowAll;
	}

	public void setAllowAll(boolean allowAll) {
		this.allowAll = allowAll;
	}

	public long[] getAllowedUserIds() {
		return allowedUserIds;
	}

	/**
	 * Stores a copy, so later changes to the caller's array don't reach this list.
	 */
	public void setAllowedUserIds(long[] allowedUserIds) {
		this.allowedUserIds = new long[allowedUserIds.length];
		System.arraycopy(allowedUserIds, 0, this.allowedUserIds, 0, 
			allowedUserIds.length);
	}

	public String[] getAllowedGroups() {
		return allowedGroups;
	}

	public void setAllowedGroups(String[] allowedGroups) {
		this.allowedGroups = new String[allowedGroups.length];
		System.arraycopy(allowedGroups, 0, this.allowedGroups, 0, 
			allowedGroups.length);
	}

	public long[] getAllowedCommunityIds() {
		return allowedCommunityIds;
	}

	public void setAllowedCommunityIds(long[] allowedCommunityIds) {
		this.allowedCommunityIds = new long[allowedCommunityIds.length];
		System.arraycopy(allowedCommunityIds, 0, this.allowedCommunityIds, 0, 
			allowedCommunityIds.length);
	}

	public String getPassword() {
		return password;
	}
	
	public boolean getAllowPassword() {
		return (getPassword() != null);
	}

	/**
	 * Rejects null or blank input with a FreedomException whose message is markers[8], so this
	 * setter cannot clear a password.
	 */
	public void setPassword(String password) throws Exception {
		if (password == null || password.trim().length() == 0) {
			throw new FreedomException(markers[8]);
		}
		this.password = password;
	}

	public long[] getAllowedDomainIds() {
		return allowedDomainIds;
	}
	
	/**
	 * Replaces the whole domain list with this single id.
	 */
	public void setAllowedDomain(long id) {
		setAllowedDomainIds(new long[] { id });
	}

	public void setAllowedDomainIds(long[] allowedDomainIds) {
		this.allowedDomainIds = new long[allowedDomainIds.length];
		System.arraycopy(allowedDomainIds, 0, this.allowedDomainIds, 0, 
			allowedDomainIds.length);
	}
	
	/**
	 * Widens this list with another one. A password in adding replaces this one, allow-all is only
	 * ever turned on, and each list is combined through CollectionUtils. The merged arrays are
	 * assigned directly, not through the copying setters.
	 */
	public void add(ACLDatum adding) throws Exception {
		
		if (adding.getPassword() != null) {
			setPassword(adding.getPassword());
		}
		if (adding.getAllowAll()) {
			setAllowAll(true);
		}
		
		allowedDomainIds = CollectionUtils.mergeLongs(
			allowedDomainIds, adding.getAllowedDomainIds());
		allowedCommunityIds = CollectionUtils.mergeLongs(
			allowedCommunityIds, adding.getAllowedCommunityIds());
		
		allowedUserIds = CollectionUtils.mergeLongs(
			allowedUserIds, adding.getAllowedUserIds());

		allowedGroups = CollectionUtils.mergeStrings(
			allowedGroups, adding.getAllowedGroups());
	}

	public int getPermissionIndex() {
		return permissionIndex;
	}
	
	public void setPermissionIndex(int permissionIndex) {
		this.permissionIndex = permissionIndex;
	}

	/**
	 * Not written by writeToString.
	 */
	public ShareData getShare() {
		return share;
	}

	void setShare(ShareData share) {
		this.share = share;
	}

	/**
	 * A one-character input has its char XORed with 58; longer input comes back as its chars
	 * unchanged, ready for unscrambleToString.
	 */
	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 58);
		}
		return ar;
	}
	
	/**
	 * XORs each char in place with a mask picked by its position modulo 5, then returns the
	 * interned string. Example: a char at position 7 has 7 % 5 = 2 and is XORed with 10; a
	 * one-character input ends up XORed with both 58 and 53.
	 */
	private static String unscrambleToString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 44;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 95;
					break;
				default:
					mask = 58;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}

}
