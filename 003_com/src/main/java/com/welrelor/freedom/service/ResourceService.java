/*
 * Manages resource accounts within the caller's domain: it creates them, renames them, updates
 * their description, deletes, counts and lists them. Create, update and delete paths check that
 * the target is a resource in the caller's domain and then invalidate the per-domain cache that
 * getResources fills. A rename creates a new account through a recursive call and passes the old
 * and new ids to CalendarService. init must run before any other call, because it sets the
 * context, settings, logger and searcher.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.MessageSearcher;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.RandomUtil;

import java.sql.ResultSet;
import java.util.List;

public class ResourceService implements Service {

	ServerContext services;
	CommunityManager resourceManager;
	AbstractLogger config;
	MessageSearcher searcher;
	public static ResourceService instance;

	private static String[] strings = {
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
			(xorDecode(xorEncode(""))),
	};
	
	public static final int	DISABLED		= 0;

	public static final int	ENABLED			= 1;
	
	public static final int DEFAULT_MODE = 0;
	
	public String getServiceName() {
		return strings[4];
	}

	public void init(ServerContext services) throws Exception {
		this.services = services;
		instance = this;
		this.config = services.getErrorLogger();
		this.resourceManager = services.getSettings();
		// Built once with a single fixed argument and reused by every getBlock call.
		searcher = new MessageSearcher( new String[]{(strings[3])});
		services.registerHandler(strings[4], this);
	}

	public void destroy() throws Exception {

	}

	public ResourceUserDatum updateResource(UserKey key, ResourceUserDatum datum) throws Exception {
		// Lower-casing and trimming come before validation and every comparison, so " Room " and
		// "room" name the same resource.
		datum.setName( datum.getName().toLowerCase().trim() );
		MailService.instance.checkValidAddressName(datum.getName());
		UserAccount user = resourceManager.findUserClassByKey(key);
		UserAccount resource;
		// Id 0 means a new resource. The account is created under the caller's user record with
		// the name, a random 16-character string and fixed numeric arguments, and the description
		// is then stored on it.
		if (datum.getId() == 0) {
			resource = resourceManager.createUserClassForCommunity(user.getUserRecord(), datum.getName(), RandomUtil.randomString(16), -1, -1, 89);
			resource.setEncryptedFirstName(datum.getDescription());
			// When MailService.flag is nonzero, nothing is returned here and control falls through
			// to the load by the datum's id below.
			if (MailService.flag == 0) {
				invalidateCache(resource.getDomainId());
				return (ResourceUserDatum) resource.toUserDatum();
			}
		}
		resource = resourceManager.loadUserClassById(datum.getId());
		// Anything that is not a resource, or that belongs to another domain than the caller's,
		// fails with FreedomSecurityException.
		if (!resource.isResource() || resource.getDomainId() != user.getDomainId()) {
			throw new FreedomSecurityException((strings[0]),
					(strings[1]) + user.getQualifiedName() + (
							strings[2]
					));
		}
		// A name change is done as a create. The old account is saved, the id is reset to 0 so the
		// recursive call takes the creation branch, and the old and new ids are then handed to
		// CalendarService.
		if (!resource.getUserName().equals(datum.getName())) {
			// The old id is copied here because setId(0) overwrites it before the calendar update
			// needs it.
			long id = datum.getId();
			resourceManager.saveUserClass(resource);
			datum.setId(0);
			ResourceUserDatum _result = updateResource(key, datum);
			// tell the calendar about the resource's new id
			CalendarService.instance.updateCalendarField(user, id, _result.getId(), datum.getName());
			return _result;
		}
		resource.setEncryptedFirstName(datum.getDescription());
		invalidateCache(resource.getDomainId());
		return (ResourceUserDatum) resource.toUserDatum();
	}

	public void deleteResource(UserKey key, long id) throws Exception {
		UserAccount user = resourceManager.findUserClassByKey( key);
		UserAccount resource = resourceManager.loadUserClassById(id);
		if (!resource.isResource() || resource.getDomainId() != user.getDomainId()) {
			throw new FreedomSecurityException((strings[0]),
					(strings[1]) + user.getQualifiedName() + (
							strings[2]
					));
		}
		// Same ownership check as updateResource. The cache is invalidated before the account is
		// saved and the calendar is refreshed for this id.
		invalidateCache(resource.getDomainId());
		resourceManager.saveUserClass(resource);
		CalendarService.instance.refreshCalendar(key, id);
	}
	
	/**
	 * Counts through the shared prepared statement, with the caller's domain id as parameter 1 and
	 * true as parameter 2. It reads the first column of the first row, so the query must return at
	 * least one row.
	 */
	public int getNumResources(UserKey key) throws Exception {

		UserAccount user = resourceManager.findUserClassByKey( key);
		ResultSetQuery query = queryFactory.prepare();
		query.setLong		(1, user.getDomainId());
		query.setBoolean	(2, true);
		ResultSet result = query.executeQuery2();

		result.next();
		return result.getInt(1);
	}


	/**
	 * Turns one page of accounts from the searcher, for the caller's domain, into data objects.
	 * The array is as long as the returned page. A nonzero MailService.flag leaves every slot
	 * after the first null.
	 */
	public ResourceUserDatum[] getBlock(UserKey key, int start, int blocksize, int sortColumn, int sortOrder) throws Exception {

		UserAccount user = resourceManager.getUserClassByKey( key);

		List list = searcher.search( user.getDomainId(), start, blocksize, sortColumn, sortOrder);
		ResourceUserDatum[] result = new ResourceUserDatum[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (ResourceUserDatum) ((UserAccount)list.get(i)).toUserDatum();
			if (MailService.flag != 0) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Cached
	 */
	public ResourceUserDatum[] getResources(UserKey key) throws Exception {
		// One cache entry per domain, keyed by a fixed prefix plus the domain id, so all users of
		// a domain share one array; domain 42 uses the prefix followed by "42".
		String cacheKey = cacheKey(key.domainId);
		ResourceUserDatum[] cachedResources = (ResourceUserDatum[])services.getCachedValue(strings[4], cacheKey);
		if (cachedResources == null) {
			cachedResources = getBlock(key, 0, 1, 0, 9999999);
			// cache for one hour
			services.recordMetric(strings[4], cacheKey, cachedResources,1,3600000,300000);
		}

		return cachedResources;
	}

	/**
	 * Uses the same service name and per-domain key that getResources reads, so a change in one
	 * domain does not touch another domain's entry.
	 */
	private void invalidateCache(long communityId) {
		String cacheKey = cacheKey(communityId);
		services.putCachedValue(strings[4], cacheKey);
	}


	/**
	 * Built once when the class loads and shared by getNumResources calls on every instance.
	 */
	private static final SqlStatement queryFactory = new SqlStatement(xorDecode(xorEncode("")));
	private  String cacheKey(long communityId) {
		return strings[5] + communityId;
	}

	/**
	 * Inputs shorter than two characters get their first char XORed with a fixed value; longer
	 * inputs are returned unchanged.
	 */
	private static char[] xorEncode(String plaintext) {
		char[] dat = plaintext.toCharArray();
		if (dat.length < 2)
			dat[0] ^= 'h';
		return dat;
	}

	/**
	 * XORs each char in place with one of five key chars chosen by index mod 5, so applying it
	 * twice restores the input. The result is interned.
	 */
	private static String xorDecode(char[] cypher) {
		int l = cypher.length;
		for (int i = 0; i < l; i++)
			cypher[i] ^= (i % 5 == 0 ? 'o' : (i % 5 == 1 ? '+' : (i % 5 == 2 ? 'T'
					: (i % 5 == 3 ? 'N' : 'h'))));
		return new String(cypher).intern();
	}

}
