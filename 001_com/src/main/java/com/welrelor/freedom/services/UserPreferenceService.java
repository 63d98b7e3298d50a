/*
 * Stores per-user preferences as a tree. The account's "UserPref" property holds a root record,
 * its children are named group records, and their children are name and value preference entries.
 * Reads of group names that begin with "domain." go to the account found by the user's domain id.
 * Reads first check a cache region in the context, keyed by buildCacheKey, and each write or
 * preload records the new value there.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.datum2.ItemRecord;
import com.welrelor.freedom.datum2.UserPreference;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.DomainDao;

import java.util.Iterator;

/**
 * User preference service.
 * 
 */
public class UserPreferenceService implements TreePopulator, ModuleLifecycle {
	/**
	 * Serves both as the account property that holds the root record and as the option name under
	 * which init registers this service.
	 */
	private static final String groupKey = "UserPref";

	private static final String cacheRegion = "userpreferenceservice_preference";

	private ServerContext serviceContext;

	/**
	 * Constructor.
	 */
	public UserPreferenceService() {
		super();
	}

	public void destroy() throws Exception {
	}

	/**
	 * Registers this service with the server context.
	 */
	public void init(ServerContext context) throws Exception {
		this.serviceContext = context;
		context.setOption(groupKey, this);
	}

	public TreeNode populateTree(UserAccount u) throws Exception {
		// Builds the view of the whole preference root, creating the root first if the account has
		// none.
		return (ShortcutItem) ((Datum) getOrCreatePreferenceGroup(u)).createView(u, serviceContext);
	}

	/**
	 * Creates a preference group with the given name for the user. To use
	 * preferences, one must first create a preference group.
	 */
	public ShortcutItem createGroup(UserEntry e, ShortcutItem values) throws Exception {
		DomainDao ud = serviceContext.getSecurityManager();
		UserAccount u = ud.findUserByInfo(e);
		// Adds a new group record built from values on every call; unlike getGroup, it does not
		// look for an existing record first.
		Datum group = getOrCreatePreferenceGroup(u);
		Datum ref = new ItemRecord(u, values);
		group.declareIdField(ref);
		return (ShortcutItem) ref.buildView(u, serviceContext);
	}

	/**
	 * Creates the preference group if it does not already exist
	 */
	public ShortcutItem getGroup(UserEntry e, String name) throws Exception {
		DomainDao ud = serviceContext.getSecurityManager();
		UserAccount u = ud.findUserByInfo(e);
		// For names starting with "domain." both the root and the group record live on the
		// domain's account; a missing group record is created.
		Datum group = getDomainPreferenceGroup(u, name);
		Datum ref = (ItemRecord) group.findChild(name);
		if (ref == null) {
			ref = new ItemRecord(u, new ShortcutItem(name));
			group.declareIdField(ref);
		}
		return (ShortcutItem) ref.buildView(u, serviceContext);
	}

	/**
	 * Deletes a user preference.
	 */
	public void deleteUserPreference(UserEntry e, String groupName, String name) throws Exception {
		Datum v;
		v = (ItemRecord) getPreferenceGroup(e).findChild(groupName);
		// A missing group is an error, while a missing preference inside it is ignored.
		if (v == null)
			throw new ObjectNotFoundException(0L, "Preference group not found: " + groupName);
		Datum ref = ((UserPreference) v.findChild(name));
		if (ref != null)
			v.removeChild(ref);
		String cacheKey = buildCacheKey(e, groupName, name);
		// The key is passed to setAttribute, without a value, under the same region that
		// getUserPreference reads.
		serviceContext.setAttribute(cacheRegion, cacheKey);
	}

	/**
	 * Sets a user preference.
	 */
	public void setUserPreference(UserEntry e, String groupName, String name, String value) throws Exception {
		// A value that is empty or only whitespace is handled as a delete, before the name checks
		// below run.
		if (value.trim().length() == 0) {
			deleteUserPreference(e, groupName, name);
			return;
		}
		DomainDao ud = serviceContext.getSecurityManager();
		UserAccount u = ud.findUserByInfo(e);
		if (groupName.length() == 0 || name.length() == 0)
			throw new LocalizedException("Invalid name (empty)");
		Datum v;
		Datum group = getOrCreatePreferenceGroup(u);
		v = (ItemRecord) group.findChild(groupName);
		// The group record and the preference are each created on first use, so one call can add
		// both.
		if (v == null) {
			v = new ItemRecord(u, new ShortcutItem(groupName));
			group.declareIdField(v);
		}
		UserPreference ref = ((UserPreference) v.findChild(name));
		if (ref == null) {
			ref = new UserPreference(u, new ConfigNode(name, value));
			v.declareIdField(ref);
		} else
			ref.setValue(value);
		String cacheKey = buildCacheKey(e, groupName, name);
		// The new value is recorded under the key that getUserPreference looks up first.
		serviceContext.recordMetric(cacheRegion, cacheKey, value, 1L, -1L, 300000L);
	}

	private String buildCacheKey(UserEntry e, String groupName, String name) {
		// The key is sequence plus 33, then the group name, '!' and the name; sequence 7, group
		// "Mail" and name "Sort" give "40Mail!Sort".
		return new StringBuffer(String.valueOf((e.sequence + 33))).append(groupName).append('!').append(name).toString();
	}

	/**
	 * Gets a preference or a configuration value, in that order, or return the
	 * default.
	 */
	public String getUserPreferenceOrConfiguration(UserEntry e, String preferenceUnit, String preferenceName, String configurationKey, String defaultValue) throws Exception {
		String value = getUserPreference(e, preferenceUnit, preferenceName);
		// With no stored preference and a null configurationKey, defaultValue is returned; with a
		// key, the property is read and defaultValue is its fallback.
		if (value == null)
			if (configurationKey != null)
				value = serviceContext.getProperties().getString(configurationKey,
						defaultValue);
			else
				value = defaultValue;
		return value;
	}

	/**
	 * Loads all of the users preferences into the cache for fast random access.
	 */
	public void preLoadAllPreferences(UserEntry e) throws Exception {
		// Walks each group child, which the loop casts to ItemRecord, and each preference within
		// it, recording every value under its cache key ahead of later reads.
		Iterator groups = getPreferenceGroup(e).childrenOfType(16);
		while (groups.hasNext()) {
			Datum group = (ItemRecord) groups.next();
			Iterator prefs = group.childrenOfType(15);
			while (prefs.hasNext()) {
				UserPreference p = ((UserPreference) prefs.next());
				String cacheKey = buildCacheKey(e, group.getName(), p.getName());
				serviceContext.recordMetric(cacheRegion, cacheKey, p
						.getValue(), 1L, -1L, 300000L);
			}
		}
	}

	/**
	 * Obtains a user preference suitable for putting into a context.
	 */
	public String getUserPreference(UserEntry e, String groupName, String name) throws Exception {
		String cacheKey = buildCacheKey(e, groupName, name);
		String value = (String) serviceContext.getAttribute(cacheRegion, cacheKey);
		// On a miss the tree is read; a null result is not recorded, so a preference that does not
		// exist is looked up in the tree on every call.
		if (value == null) {
			value = getCachedPreference(e, groupName, name);
			if (value != null)
				serviceContext.recordMetric(cacheRegion, cacheKey, value, 1L, -1L, 300000L);
		}
		return value;
	}

	/**
	 * Reads straight from the tree, using the domain account for group names that start with
	 * "domain."; it returns null when the group or the preference is missing.
	 */
	private String getCachedPreference(UserEntry e, String groupName, String name) throws Exception {
		Datum group = getDomainPreferenceGroup(serviceContext.getSecurityManager().findUserByInfo(e), groupName);
		ItemRecord v = (ItemRecord) group.findChild(groupName);
		if (v == null)
			return null;
		UserPreference p = ((UserPreference) v.findChild(name));
		if (p == null)
			return null;
		return p.getValue();
	}

	private ItemRecord getPreferenceGroup(UserEntry e) throws Exception {
		return getOrCreatePreferenceGroup(serviceContext.getSecurityManager().findUserByInfo(e));
	}

	/**
	 * Finds a preference by id within the named group; a missing group and a missing id both raise
	 * ObjectNotFoundException carrying that id.
	 */
	public com.welrelor.freedom.model.ConfigNode getPreferenceDatum(UserEntry e, String groupName, long id) throws Exception {
		UserAccount u = serviceContext.getSecurityManager().findUserByInfo(e);
		Datum group = getDomainPreferenceGroup(u, groupName);
		Datum g = (ItemRecord) group.findChild(groupName);
		if (g == null)
			throw new ObjectNotFoundException(id, "Could not find the group");
		Datum pref = (UserPreference) g.getById(id);
		if (pref == null)
			throw new ObjectNotFoundException(id,
					"Could not find the preference");
		return (com.welrelor.freedom.model.ConfigNode) ((UserPreference) pref).createView(u, serviceContext);
	}

	/**
	 * Same lookup by name; here the exceptions carry 0 as the id.
	 */
	public com.welrelor.freedom.model.ConfigNode getPreferenceDatum(UserEntry e, String groupName, String name) throws Exception {
		UserAccount u = serviceContext.getSecurityManager().findUserByInfo(e);
		Datum group = getDomainPreferenceGroup(u, groupName);
		Datum g = (ItemRecord) group.findChild(groupName);
		if (g == null)
			throw new ObjectNotFoundException(0L, "Could not find the group");
		Datum pref = (UserPreference) g.findChild(name);
		if (pref == null)
			throw new ObjectNotFoundException(0L,
					"Could not find the preference");
		return (com.welrelor.freedom.model.ConfigNode) ((UserPreference) pref).createView(u, serviceContext);
	}

	/**
	 * Updates the preference whose id matches cn's, or creates one when no entry has that id, then
	 * keeps its name unique within the group.
	 */
	public com.welrelor.freedom.model.ConfigNode setPreferenceDatum(UserEntry e, String groupName, com.welrelor.freedom.model.ConfigNode cn) throws Exception {
		DomainDao ud = serviceContext.getSecurityManager();
		UserAccount u = ud.findUserByInfo(e);
		if (groupName.length() == 0 || cn.getName().length() == 0)
			throw new LocalizedException("Invalid name (empty)");
		Datum group = getOrCreatePreferenceGroup(u);
		Datum g = (ItemRecord) group.findChild(groupName);
		if (g == null)
			throw new ObjectNotFoundException(0L,
					"Could not find the preference group: '" + groupName
							+ "'");
		UserPreference pref = ((UserPreference) g.getById(cn.getId()));
		boolean addToGroup = false;
		if (pref == null) {
			pref = new UserPreference(u, cn);
			addToGroup = true;
		} else {
			pref.setName(cn.getName());
			pref.setValue(cn.getValue());
		}
		// Example: renaming entry 5 to "lang" while entry 9 already holds "lang" removes entry 9;
		// when the child found is the updated entry itself, nothing is removed.
		Datum conflict = g.findChild(cn.getName());
		if (conflict != null && conflict.equals(pref))
			;
		else if (conflict != null)
			g.removeChild(conflict);
		// A new entry is added only after the conflict check, so that check never finds the entry
		// being added.
		if (addToGroup)
			g.declareIdField(pref);
		String cacheKey = buildCacheKey(e, groupName, pref.getName());
		serviceContext.recordMetric(cacheRegion, cacheKey, pref.getValue(), 1L, -1L, 300000L);
		return (com.welrelor.freedom.model.ConfigNode) pref.createView(u, serviceContext);
	}

	private ItemRecord getDomainPreferenceGroup(UserAccount user, String ref) throws Exception {
		UserAccount u = user;
		// A name such as "domain.theme" switches to the account whose id is the user's domain id;
		// any other name keeps the given user.
		if (ref.startsWith("domain."))
			u = serviceContext.getSecurityManager().findUserById(
					u.getDomainId());
		return getOrCreatePreferenceGroup(u);
	}

	private ItemRecord getOrCreatePreferenceGroup(UserAccount r) throws Exception {
		ItemRecord v = (ItemRecord) r.getProperty(groupKey);
		// When the account has no root, a record named "Preferences" is created and stored on the
		// account, so later getProperty calls can return it.
		if (v == null) {
			ShortcutItem item = new ShortcutItem("Preferences");
			v = new ItemRecord(r, item);
			serviceContext.handleCode(2);
			r.setProperty(groupKey, v);
		}
		return v;
	}
}
