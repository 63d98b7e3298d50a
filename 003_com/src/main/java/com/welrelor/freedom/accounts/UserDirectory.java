/*
 * Resolves user accounts, groups and domains for login and administration, using SQL statements,
 * the runtime service's cache and an optional pluggable authentication provider. Name lookups go
 * through doLogin, which handles the "%admin%user" form and caches name-to-id pairs. When the
 * provider supplies account info, doLogin can also provision a local account with contact fields,
 * aliases and a mail import. Login checks pair password tests with a per-session attempt limiter
 * set up in propertiesUpdated. Active domains are split between cluster nodes, and per-user
 * directories are renamed, moved or deleted under each registered store root. Creation goes to the
 * store field, which must be set first.
 */
package com.welrelor.freedom.accounts;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.valnorel.control.authentication.BaseProvider;
import com.valnorel.control.authentication.PasswordInfoProvider;
import com.valnorel.control.authentication.impl.LDAPAccountInfo;
import com.welrelor.data.CloseableIterator;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.RecordLoader;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ClusterInfo;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.server.monitor.Checkpoint;
import com.welrelor.freedom.service.ImapImportService;
import com.welrelor.freedom.service.MailingListManager;
import com.welrelor.freedom.service.ServiceConfig;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.KeyedThrottle;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.servlet.http.HttpServletRequest;

/**
 * Also acts as a ConfigValidator: validate checks a proposed login-limit section, and
 * propertiesUpdated applies the live one.
 */
public class UserDirectory
implements CommunityManager, ConfigValidator
{
	/** 
	 * Marks an administrator login of the form "%admin%user".
	 */
	private static char separatorChar;
	
    /**
     * Cache region names, filled once by the static initializer and passed as the first argument
     * to getCachedValue, recordMetric and putCachedValue.
     */
    private static final String userCacheRegion;
    private static final String domainCacheRegion;
	private static final String hostDomainCacheRegion;
    private static final String accountInfoCacheRegion;
    private static final String userClassCacheRegion;
	/**
	 * Message, query and property-key text looked up by index, assigned as a 112-entry table at
	 * the end of the static initializer; instance fields that read it are initialised later, at
	 * construction, so they always see the table.
	 */
	private static String[] STRINGS;
	static final int DEFAULT_LIMIT = 10000;
	/**
	 * Read once in the constructor, default false; when false, only the system user name may use
	 * the %admin%user form in getUserClassByKeyAndName.
	 */
	private boolean crossDomainAllowed;
	/**
	 * Null unless enabled in configuration; while set, isReadOnly is true, and doLogin may consult
	 * it for account info and passwords.
	 */
	private AuthenticationProvider authenticationProvider;
	/**
	 * Milliseconds to keep provider account info in the cache; zero or less means doLogin never
	 * caches it.
	 */
	private long accountInfoTtl;
	/**
	 * Backend for creating, saving, renaming and moving members, groups and domains; it is not
	 * assigned in this class, so it must be set before any delegating method runs.
	 */
	AccountManager store;
	
    /**
     * Reads the cross-domain flag first, then builds the authentication provider from the same
     * properties.
     */
    public UserDirectory(TypedProperties properties) throws Exception
    {
    	crossDomainAllowed = properties.isTrueOrDefault(STRINGS[22], false);
		initAuthProvider(properties);
	}
	
    /**
     * Works only on the provider subsection. When enabled, the configured class is loaded through
     * the patch class loader and built with its no-argument constructor. It is then checked, cast
     * and initialised with its own subsection. When disabled, an existing provider is shut down
     * and dropped, so later calls see null.
     */
    private void initAuthProvider(TypedProperties properties) throws Exception
    {
    	properties = properties.getSection(STRINGS[65]);

    	if (properties.isTrueOrDefault(STRINGS[66], false)) {
			// Load the auth provider class.
			String className = properties.getString(STRINGS[64]);
			Object obj = FreedomServlet.getPatchClassLoader().loadClass(className).newInstance();
			// Any object that is not a BaseProvider is rejected with an exception naming the
			// class.
			if (!(obj instanceof BaseProvider)) {
				throw new Exception(className + STRINGS[67]);
			}
			authenticationProvider = (AuthenticationProvider)obj;
			authenticationProvider.init(properties.getSection(STRINGS[68]));
			// The setting is in seconds: the default 120 gives 120,000 ms, and a configured 30
			// gives 30,000 ms.
			accountInfoTtl = 1000L * properties.getLongDefault(STRINGS[69], 120L);
		} else if (authenticationProvider != null) {
			// The provider has been disabled, so shut it down.
			authenticationProvider.shutdown();
			authenticationProvider = null;
		}
    }
		
	/**
	 * With a provider, true only when it can also hand out passwords; without one, true when IMAP
	 * import is disabled.
	 */
	public boolean isMaintenanceMode()
	{
		if (authenticationProvider != null) {
			return (authenticationProvider instanceof PasswordInfoProvider);
		} else {
			return (!ImapImportService.instance.imapEnabled);
		}
	}
	
	/**
	 * The provider does the check with user name, domain name and password, so this needs a
	 * non-null provider. A stored "server:port" preference is left by doLogin when the provider
	 * could not give a password. On the first successful login of an account with no modified
	 * time, that preference becomes an IMAP import job using the password just verified.
	 */
	boolean authenticateUser(UserAccount userClass, String password)  throws Exception
	{
		boolean isAuthenticated = authenticationProvider.authenticate(
			userClass.getUserName(), 
			userClass.getDomain().getName(),
			password);
		if (isAuthenticated && !userClass.hasModifiedTime()) {
			// See if there's an import task waiting to be scheduled for this user.
			String imapPref = UserPreferenceService.instance.getUserPreference(userClass.getUserKey(), STRINGS[99], STRINGS[95]);
			if (imapPref != null) {
				// The preference value is "server:port".
				String sv[] = StringUtils.splitAtFirstIndex(imapPref, ':');
				String server = sv[0];
				int port = Integer.parseInt(sv[1]);
				ImapImportService.instance.scheduleImportJob(
					userClass.getUserKey(), server, port, 
					userClass.getUserName(), password, false);
				// Deleted after scheduling, so a later login does not schedule the import again.
				UserPreferenceService.instance.deleteUserPreference(userClass.getUserKey(), STRINGS[99], STRINGS[95]);
			}
		}
		return isAuthenticated;
	}
		
    /**
     * Lists user rows of one domain, with the query's second parameter set to false; the
     * CloseableIterator is left open for the caller.
     */
    public CloseableIterator getCommunityById(long domainId) throws Exception
    {
		DatabaseManager.flushQueue(1);
		ListQuery select = userQuery.query();
		select.setLong(1, domainId);
		select.setBoolean(2, false);
		return select.openCursor();
	}
	
	/**
	 * Rows from this statement become UserAccount entities through createEntity; its SQL takes a
	 * domain id and then a boolean, as set by getCommunityById.
	 */
	private TextStatement userQuery = new TextStatement(STRINGS[33])
			{
			@Override
			protected EntityRecord createEntity() throws Exception
			{
				return new UserAccount();
			}

			@Override
			protected RecordLoader getMapper() throws Exception
			{
				return null;
			}
			};	
	
    /**
     * Authenticates the key through getUserClassByKeyAndName, then accepts the result only if it
     * has the system user name; any other account raises a not-authorized exception.
     */
    public UserAccount findUserClassByKey(UserKey userKey) throws Exception
	{
		UserAccount userClass = getUserClassByKey(userKey);
		if (!userClass.isSystemUserName()) {
			throw new FreedomOperationNotAuthorizedException(STRINGS[19] + userKey.username + STRINGS[39]);
		}
		return userClass;
	}

    /**
     * Resolves the key as above. If the account belongs to another domain, a system account is
     * swapped for that domain's system user, and any other account is refused.
     */
    public UserAccount getUserClassByKeyAndId(UserKey key, long domainId) throws Exception
	{
		UserAccount user = findUserClassByKey(key);
		if (user.getDomainId() != domainId) {
			if (user.isSystemAccount()) {
				// A system account may act for another domain.
				user = getUserClassByCommunityId(domainId);
			} else {
				throw new FreedomOperationNotAuthorizedException(STRINGS[19] + key.username + STRINGS[18]);
			}
		}
		return user;
	}
	
    /**
     * Authenticates the key and returns the account only if it is a system account.
     */
    public UserAccount findDefaultUserClass(UserKey key) throws Exception
	{
		UserAccount userClass = getUserClassByKey(key);
		if (userClass.isSystemAccount()) {
			return userClass;
		}
		
		throw new FreedomOperationNotAuthorizedException(STRINGS[19] + key.username + STRINGS[106]);
	}
		
	/**
	 * No session id is passed, so the attempt limiter is neither consulted nor updated.
	 */
	public UserAccount getUserClassByKey(UserKey key) throws Exception
	{
		return getUserClassByKeyAndName(key, null);
	}

	/**
	 * Authenticates a UserKey. The limiter is checked first, so a blocked session fails before any
	 * lookup. Names starting with the separator are administrator logins. Otherwise a key that
	 * already carries a user id found by findUserById is returned without a password check.
	 * Failing that, the account is looked up by name, its id is written back into the key, and the
	 * password is checked. Every failed password records an attempt via clearSession.
	 */
	public UserAccount getUserClassByKeyAndName(UserKey key, String sessionId) throws Exception
	{
		String token = buildLoginToken(key, sessionId);
		if (token != null) {
			throw new LogicException(token);
		}
		// Rejected before charAt(0) below, which needs at least one character.
		if (key.username.length() == 0) {
			throw new LogicException(STRINGS[14]);
		}
		
		if ( key.username.charAt(0) == separatorChar ) {
			// Administrator login of the form "%admin%user".
			int sep = key.username.indexOf(separatorChar, 1);
			if (sep == -1) {
				throw new FreedomException(STRINGS[8]);
			}
			String adminName = key.username.substring(1, sep);
			String userName = key.username.substring(sep + 1);
			// The target user is looked up first and throws if unknown, before any administrator
			// rights are checked.
			UserAccount userClass = getUserClassByNameAndId(userName, key.domainId);

			// Only the exact system user name counts as super administrator; any other
			// administrator also needs crossDomainAllowed.
			boolean superAdmin = adminName.equals(UserAccount.getSystemUserName());
			
			Domain domain = getUsageRecord(key.domainId);
			if (!superAdmin && !crossDomainAllowed) {
				throw new FreedomOperationNotAuthorizedException(STRINGS[17] + userName + STRINGS[4] + adminName + STRINGS[6] + domain.getName() + STRINGS[5] + (sessionId == null ? STRINGS[9] : sessionId));
			}

			UserAccount adminUserClass = getUserClassByNameAndId(adminName, key.domainId);

			// The password in the key belongs to the administrator, not to the target user.
			if (!adminUserClass.checkPassword(key.password)) {
				// A system user name may also authenticate as the
				//   default domain's system user.
				boolean adminNotFound = true;
				if (adminUserClass.isSystemUserName()) {
					// Retries against the default domain's system user, so that account's password
					// works in every domain for the system user name.
					adminUserClass = getUserClassByCommunityId(Domain.getDefaultDomainId());
					adminNotFound = !adminUserClass.checkPassword(key.password);
				}

				if (adminNotFound) {
					clearSession(sessionId);
					throw new FreedomSecurityException(STRINGS[11], STRINGS[13] + (key.username) + 
						'@' + domain.getName());
				}
			}

			// Either the super user, or the administrator of the user's group.
			if (superAdmin || userClass.getUserRecord().getUserClass() == adminUserClass) {
				// Reached for the super administrator, or when the target's group's user class is
				// this very admin object (an identity comparison, not equals).
				return userClass;
			}
			
			throw new FreedomOperationNotAuthorizedException(STRINGS[17] + userName + STRINGS[4] + adminName + STRINGS[6] + domain.getName() 
				+ STRINGS[16] + adminName + STRINGS[10] + userName + STRINGS[15] + (sessionId == null ? STRINGS[9] : sessionId));
				
		} else {
			UserAccount userClass = null;
			
			if (key.userID != 0) {
				userClass = findUserById(key.userID);
			}
			
			if (userClass == null) {
				userClass = getUserClassByNameAndId(key.username, key.domainId);
				// The key is updated in place, so later calls with the same key take the id path
				// above and skip the password check.
				key.userID = userClass.getId();
	
				if (!userClass.checkPassword(key.password)) {
					clearSession(sessionId);
					throw new FreedomSecurityException(STRINGS[11], STRINGS[7] + userClass.getQualifiedName() + 
						STRINGS[12] + (sessionId == null ? STRINGS[9] : sessionId));
				}
			}
			return userClass;

		}
	}
	
	/**
	 * Name lookup with provisioning allowed; findLoginResult uses it.
	 */
	private ComboUserLoginResult tryLogin(String userName, long domainId) throws Exception 
	{
		return doLogin(userName, domainId, true);
	}
	
	/**
	 * Looks up a user by login name, provisioning a new account from the
	 * authentication provider when allowed.
	 */
	private ComboUserLoginResult doLogin(String userName, long domainId, 
		boolean allowProvisioning) throws Exception {
		// Order of steps: trim; empty name; administrator form; cached id, then database; early
		// return when no external provider applies; provider account info (cached); provisioning
		// if no local account; then sync the local password from the provider.
		UserAccount userClass;
		// Trimmed, so " ann " and "ann" find the same account; an all-blank name gives a result
		// without a user instead of throwing.
		String identity = userName.trim();
		if (identity.length() == 0) {
			return new ComboUserLoginResult(null);
		}
		
		RuntimeState.getService().setState(1);
		
		if (identity.charAt(0) == separatorChar) {
			// Administrator login of the form "%admin%user".
			int sep = identity.indexOf(separatorChar, 1);
			if (sep == -1) {
				throw new FreedomException(STRINGS[8]);
			}
			String adminName = identity.substring(1, sep);
			String realName = identity.substring(sep + 1);
			UserAccount adminAccount;
			// An administrator name containing '@' is resolved in its own domain, so an admin from
			// another domain can be named; otherwise the target domain is used.
			if (adminName.indexOf('@') != -1) {
				adminAccount = getUserClassByName(adminName);
			} else {
				adminAccount = getUserClassByNameAndId(adminName, domainId);
			}
			userClass = getUserClassByNameAndId(realName, domainId);
			// Counts as super user: any system account, or the system user name within the target
			// domain itself; anyone else must be the target group's user class.
			boolean foundSuperUser = (adminAccount.isSystemAccount()) || (adminAccount.isSystemUserName() && 
				(adminAccount.getDomainId() == domainId));

			if (!foundSuperUser && userClass.getUserRecord().getUserClass() != adminAccount) {
				// Fails if the domain is unknown.
				getUsageRecord(domainId);
				throw new FreedomSecurityException(STRINGS[82], 
					STRINGS[75] + (adminAccount.getQualifiedName()) + STRINGS[94] + (userClass.getQualifiedName()));
			}
			// The admin's qualified name is stored on the returned account, and both accounts go
			// into the result; checkLogin later tests the admin's password.
			userClass.impersonatedBy = adminAccount.getQualifiedName();
			return new ComboUserLoginResult(userClass, adminAccount);
		}
		
		// Lower-cased name followed directly by the domain id, so "Ann" in domain 12 gives
		// "ann12"; cacheUser and getCachedUserId build the same form.
		String cacheKey = identity.toLowerCase() + "" + domainId;
		Long id = (Long)(RuntimeState.getService().getCachedValue(userCacheRegion, cacheKey));
		userClass = null;
		if (id != null) {
			// A cached id whose account no longer exists gives null here, and the query below runs
			// instead.
			userClass = findUserClassById(id.longValue());
		}
		if (userClass == null) {
			ListQuery select = userByNameQuery.query();
			select.setString(1, identity.toLowerCase());
			select.setLong(2, domainId);
			userClass = (UserAccount)select.first();
			if (userClass != null) {
				// Only found accounts are cached; the last argument, 1000 * 60 * 30, is 1,800,000,
				// the same value cacheUser and the host cache use.
				RuntimeState.getService().recordMetric(userCacheRegion, cacheKey, new Long(userClass.getId()), 1, -1, 1000 * 60 * 30 );
			}
		}
		// System users and resources, or no account info provider,
		//   or external authentication not allowed: done.
		if (  (userClass != null && (userClass.isSystemUserName() || userClass.isResource()))
		   || (authenticationProvider == null)
		   || !(authenticationProvider instanceof AccountInfoProvider)
		   || (userClass != null && !userClass.getDomain().getAllowExternalAuthentication())) {
			   // Reached with the local result (user possibly null) unless there is an
			   // AccountInfoProvider and either no local user exists or it is an ordinary user
			   // whose domain allows external authentication.
			   return new ComboUserLoginResult(userClass);
		}
		
		// getUsageRecord throws for an unknown domain id, so nothing below runs for a domain that
		// does not exist.
		Domain domain = getUsageRecord(domainId);		
		String domain8 = domain.getName();
		
		// This key keeps the name's case and puts '@' between name and domain id, unlike the
		// user-id key above.
		cacheKey = identity + '@' + domainId;
		ServerContext debugPV = RuntimeState.getService();

		AccountInfo accountInfo;
		if (debugPV == null) {
			accountInfo = null;
		} else {
			accountInfo = (AccountInfo)(debugPV.getCachedValue(accountInfoCacheRegion, cacheKey));
		}
		if (accountInfo == null) {
			accountInfo = ((AccountInfoProvider)authenticationProvider).getAccount(identity, domain8);
			if (accountInfo == null) {
				// If the provider does not know the user, no user is returned even when a local
				// account exists.
				return new ComboUserLoginResult(null);
			}
			if (debugPV != null && accountInfoTtl > 0) {
				debugPV.recordMetric(accountInfoCacheRegion, cacheKey, accountInfo, 1, accountInfoTtl, accountInfoTtl);
			}
		}
		
		// No local account yet: create one if provisioning is enabled.
		if (userClass == null) {
			if (allowProvisioning) {
				TypedProperties properties = RuntimeState.getService().getProperties();
				TypedProperties provisioning = properties.getSection(STRINGS[88]);
				// Provisioning has its own enable flag; with it off, a message is logged and no
				// user is returned.
				if (!provisioning.isTrueOrDefault(STRINGS[66], false)) {
					AbstractLogger.getInstance().logMessageAt(3, 
						STRINGS[87] + identity + '@' + domain8 + STRINGS[83]);
					return new ComboUserLoginResult(null);
				}	
				
				// The provider's suggested group is preferred, then the configured default;
				// findCommunityByNameAndId throws if that group does not exist.
				String userGroupName = accountInfo.getSuggestedCommunityName();
				if (userGroupName == null) {
					userGroupName = provisioning.getStringDefault(
						STRINGS[98], STRINGS[92]);
				}				
				Community userCommunity = findCommunityByNameAndId(userGroupName, domainId);
				// The first setting is used as given, with -2 meaning unset. Otherwise the second
				// setting is in megabytes, with -1 meaning no limit. Example: 50 MB gives 50 *
				// 1024 * 1024 = 52,428,800.
				long storeLimit = provisioning.getLongDefault(
					STRINGS[78], -2L);
				if (storeLimit == -2L) {
					// Fall back to the second setting, given in megabytes.
					storeLimit = provisioning.getLongDefault(
						STRINGS[96], -1L);
					if (storeLimit != -1L) {
						storeLimit = storeLimit * 1024 * 1024;
					}
				}
				
				// -1 is kept; otherwise the warning limit is 1.2 times the store limit.
				long storeWarnLimit = (storeLimit == -1L) ? -1L : ((long)(storeLimit * 1.2));
							
				// New accounts get the fixed placeholder password; the sync step below also falls
				// back to it, and saveUserClassWithName tests for it.
				String userPasswordType = STRINGS[102];
				String userClassName = provisioning.getStringDefault(
					STRINGS[104], STRINGS[90]);
				// The user class name must exist among the domain's user classes, or provisioning
				// stops with an exception.
				UserClassDatum userPermissionClass = getUserClassDatumByName(domainId, userClassName);
				if (userPermissionClass == null) {
					throw new LogicException(STRINGS[80] + userClassName);
				}
				// Goes through createUserInternal with setState false, which also caches the new
				// name-to-id pair.
				userClass = createUserClass(userCommunity, 
					identity, userPasswordType, 
					storeWarnLimit, storeLimit, 
					userPermissionClass.getId());
				
				// Fill the new user's contact card from the provider's account info.
				ContactDatum profile = userClass.loadContactDatum(RuntimeState.getService());
				// Name fields from the provider are written into the contact card, which a service
				// call then saves under the new user's key.
				profile.setField(STRINGS[84], accountInfo.getFirstName());
				profile.setField(STRINGS[74], accountInfo.getMiddleName());
				profile.setField(STRINGS[103], accountInfo.getLastName());
				RuntimeState.getService().invokeWithTwoArgs(
					STRINGS[105], 
					STRINGS[101],
					userClass.getUserKey(),
					profile
				);
				
				// Create aliases from the values of an LDAP attribute.
				if (accountInfo instanceof LDAPAccountInfo) {
					LDAPAccountInfo reader = (LDAPAccountInfo)accountInfo;
					String prefixSource;
					String aliasTarget;
					// Attribute and prefix names come either from fixed defaults, when this flag
					// is set, or from two top-level properties that may be absent; with no source
					// attribute, no aliases are made.
					if (provisioning.isTrueOrDefault(STRINGS[100], false)) {
						prefixSource = STRINGS[77];
						aliasTarget = STRINGS[85];
					} else {
						prefixSource = RuntimeState.getService().getProperties().
							getStringDefault(STRINGS[81], (String)null);
						aliasTarget = RuntimeState.getService().getProperties().
							getStringDefault(STRINGS[97], (String)null);
					}
					if (prefixSource != null) {

						// Attribute ids are compared ignoring case, and every value of a matching
						// attribute is a candidate alias; non-string values are skipped.
						for (NamingEnumeration ne = reader.getAttributes().getAll(); ne.hasMore();) {
							Attribute at = (Attribute)ne.next();
							if (at.getID().equalsIgnoreCase(prefixSource)) {
								for (NamingEnumeration e = at.getAll(); e.hasMoreElements();) {

									Object value = e.next();
									String aliasName, aliasDomain;

									if ((value != null) && (value instanceof String)) {
										// With a prefix configured, only values starting with it are used, minus the prefix.
										boolean doThis = aliasTarget == null;
										if (!doThis) {
											doThis = ((String)value).trim().toLowerCase().startsWith(aliasTarget.toLowerCase());
											if (doThis) {
												value =      ((String)value).substring(aliasTarget.length());
											}
										}
										if (doThis) {
											// aliases may or may not have a @domain suffix
											String domAlias[] = StringUtils.splitAtFirstIndex((String)value, '@');
											aliasName = domAlias[0];
											aliasDomain = domAlias[1];
											if (aliasDomain == null) {
												// if alias has no domain, use login domain
												aliasDomain = domain8;
											}
											// Only aliases that do not already resolve are
											// created. An unknown target domain gets a global
											// alias to the full qualified name; a local one gets
											// an alias to the user name.
											if (MailingListManager.instance.resolveAlias(aliasName, aliasDomain) == null) {
												Domain targetDomain = getUsageRecordByKey(aliasDomain);
												if (targetDomain == null) {
													// Not a local domain: create a global alias.
													try {
														// Saved as the default domain's system user. A
														// failure is logged and the loop goes on, so one bad
														// alias does not stop provisioning.
														MailingListManager.instance.saveGlobalAlias(getCurrentUserClass().getUserKey(), 
															new UserPreferenceDatum(aliasName + '@' + aliasDomain, userClass.getQualifiedName()));
													} catch (Exception ex) {
														Log.logMessageAndError(133, STRINGS[91] + 
															aliasName + '@' + aliasDomain + STRINGS[89] + userClass.getQualifiedName() + STRINGS[76], ex);
														// but keep iterating...
													}
												} else {
													try {
														MailingListManager.instance.saveAlias(getCurrentUserClass().getUserKey(), 
															new UserPreferenceDatum(aliasName, userClass.getUserName()));
													} catch (Exception ex) {
														Log.logMessageAndError(133, STRINGS[91] +
															aliasName + '@' + aliasDomain + STRINGS[89] + userClass.getQualifiedName() + STRINGS[76], ex);
														// but keep iterating...
													}
																													
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Optional mail import. A password-capable provider lets the job be scheduled now.
				// Otherwise "server:port" is stored as a preference for authenticateUser to pick
				// up at the first successful login.
				if (provisioning.isTrueOrDefault(STRINGS[79], false)) {
					String server = provisioning.getString(STRINGS[86]);
					int port = provisioning.getInt(STRINGS[93]);
					if (authenticationProvider instanceof PasswordInfoProvider) {
						String pass = ((PasswordInfoProvider)authenticationProvider).getPassword(identity, domain8);
						ImapImportService.instance.scheduleImportJob(
							userClass.getUserKey(), server, port, 
							userClass.getUserName(), pass, false);
					} else {
						// The password is not known yet; remember the import
						//   until the user authenticates.
						UserPreferenceService.instance.setUserPreference(
							userClass.getUserKey(), STRINGS[99], STRINGS[95], 
							(server + ':' + port)
						);
					}
				}
			} else {
				// Provisioning disallowed (lookupUserId passes false), so a missing local account
				// gives a result without a user.
				return new ComboUserLoginResult(null);
			}
		}
		
		// Every lookup that reaches here, including for existing accounts, replaces the local
		// password with the provider's password, or with the placeholder when the provider gives
		// none.
		String accountPassword;
		if (authenticationProvider instanceof PasswordInfoProvider) {
			accountPassword = ((PasswordInfoProvider)authenticationProvider).getPassword(identity, domain8);
		}
		else {
			accountPassword = null;
		}
		if (accountPassword == null) {
			accountPassword = STRINGS[102];
		}
		userClass.changePassword( accountPassword );
		
		return new ComboUserLoginResult(userClass);
	}

	/**
	 * Uses only the key's domain id; the key's name and password are not checked.
	 */
	public UserAccount getUserClassByNameAndKey(String user, UserKey key) throws Exception
	{
		return getUserClassByNameAndId(user, key.domainId);
	}
	
	public UserAccount getUserClassMatching(String user, UserAccount caller) throws Exception
	{
		// Without a domain part the caller's domain is used.
		if (user.indexOf('@') == -1) {
			return getUserClassByNameAndId(user, caller.getDomainId());
		}
		else {
			return getUserClassByName(user);
		}
	}
	
	/**
	 * Provisioning is allowed on this path. A missing user becomes an exception whose message
	 * names the user and domain when the domain id is known, and is generic otherwise.
	 */
	public ComboUserLoginResult findLoginResult(String realName , long domainId) throws Exception
	{
		ComboUserLoginResult result = tryLogin(realName, domainId);
		if (result.getRealUser() == null) {
			Domain domain = getUsageRecordForCommunity(domainId);
			if (domain != null) {
				throw new LogicException(STRINGS[45], new Object[]{realName, domain.getName()});
			} else {
				throw new LogicException(STRINGS[46]);
			}
		}
		return result;
	}
	
    /**
     * Throws when no user results, unlike getUserClassByNameIdAndFlag, which returns null.
     */
    public UserAccount getUserClassByNameAndId(String realname, long domainId) throws Exception
	{
		return findLoginResult(realname, domainId).getRealUser();
	}
	
    public UserAccount getUserClassByName(String userName) throws Exception
	{
		// "me@home" splits into "me" and "home"
		long domainId = 0;
		int di = userName.indexOf('@');
		String user;
		// No '@' means the default domain; an unknown domain name throws from
		// getCommunityIdByName.
		if (di == -1) {
			domainId = UserDomainDatum.getDefaultDomainId();
			user = userName;
		} 
		else {
			domainId = getCommunityIdByName(userName.substring(di + 1));
			user = userName.substring(0, di);
		}
		return getUserClassByNameAndId(user, domainId);
	}
	
	/**
	 * Cursor over all domains; getUsageRecordForRequest walks it to match host names.
	 */
	public CloseableIterator getDefaultCommunityRecord() throws Exception
	{
		DatabaseManager.flushQueue(1);
		
		ListQuery query = domainListQuery.query();
		return query.openCursor();
	}

	/**
	 * Asks DatabaseManager.getTask for the id first and queries by id only when that gives
	 * nothing; null means the domain does not exist.
	 */
	public Domain getUsageRecordForCommunity(long usageId) throws Exception
	{
		DatabaseManager.flushQueue(1);
		Domain domain = (Domain)DatabaseManager.getTask(usageId);
		if (domain == null) {
			ListQuery select = domainByIdQuery.query();
			select.setLong(1, usageId);
			domain = (Domain)select.first();
		}
		return domain;
	}
	
	/**
	 * Looks up a domain by name.
	 * @param name the domain name; null gives the default domain.
	 * @return the domain, or null if there is none of that name.
	 * @throws Exception general error exception.
	 */
	public Domain getUsageRecordByKey(String name) throws Exception
	{
		DatabaseManager.flushQueue(1);
		
		if (name == null) {
			return Domain.getDefaultDomain();
		}

		ListQuery query = domainByNameQuery.query();
		// Matched in lower case, so "Home" and "home" find the same domain.
		query.setString(1, name.toLowerCase());
		return (Domain)query.first();
	}

    /**
     * Provisioning-enabled lookup that returns null instead of throwing when no user results.
     */
    public UserAccount findUserClassByNameAndId(String userName, long domainId) throws Exception
	{
		return getUserClassByNameIdAndFlag(userName, domainId, true);
	}

    /**
     * With allowProvisioning false this is a pure lookup that never creates accounts, as
     * lookupUserId needs.
     */
    public UserAccount getUserClassByNameIdAndFlag(String userName, long domainId, boolean allowProvisioning) throws Exception
	{
		return doLogin(userName, domainId, allowProvisioning).getRealUser();
	}

	/**
	 * Builds a UserKey; without an @domain part the domain comes from the request.
	 * @param user the login name.
	 * @param password the password.
	 * @param request the HttpServletRequest for the request context.
	 * @return the UserKey for this logon.
	 * @throws Exception if the domain is unknown.
	 */
	public UserKey resolveUserKey(String user, String password, HttpServletRequest request) throws Exception
	{
		long domainId = 0;
		String domainName;
		
		// Example: "Ann@home" gives user "ann" with the id of "home"; a bare "Ann" keeps its case
		// and takes the request's domain.
		int di = user.indexOf('@');
		if (di == -1) {
			Domain domain = getUsageRecordForRequest(request);
			domainId = domain.getId();
			domainName = domain.getName();
		} else {
			domainName = user.substring(di + 1);
			domainId = getCommunityIdByName(domainName);
			user = user.substring(0, di).toLowerCase();			
		}
		
		return new UserKey(user, password, domainId, domainName);
	}
	
	public ComboUserLoginResult loginUser(String loginName, HttpServletRequest request) throws Exception
	{
		long domainId = 0;
		
		// Splits at the last '@', while resolveUserKey and getUserClassByName use the first;
		// "a@b@home" gives name "a@b" and domain "home".
		int di = loginName.lastIndexOf('@');
		if (di == -1) {
			domainId = getUsageRecordForRequest(request).getId();
		}
		else {
			domainId = getCommunityIdByName(loginName.substring(di + 1));
			loginName = loginName.substring(0, di);	
		}
		return findLoginResult(loginName, domainId);
	}
	
	public UserAccount getUserClassForRequest(String userName, HttpServletRequest request) throws Exception
	{
		return loginUser(userName, request).getRealUser();
	}

    public UserAccount findUserClassById(long userId) throws Exception
	{
		return findUserById(userId);
	}
	
    /**
     * Throwing form of findUserClassById, for callers that need the user to exist.
     */
    public UserAccount loadUserClassById(long userId) throws Exception
	{
		UserAccount result = findUserById(userId);
		if (result == null) {
			throw new LogicException(STRINGS[70] + userId);
		}
		return result;
	}
	
	/**
	 * Tries DatabaseManager.getTask with the user id, then the id query; null if neither finds it.
	 */
	private UserAccount findUserById(long userId) throws Exception
	{
		DatabaseManager.flushQueue(1);
		UserAccount userClass = (UserAccount)DatabaseManager.getTask(userId);
		if (userClass == null) {
			ListQuery select = userByIdQuery.query();
			select.setLong(1, userId);
			userClass = (UserAccount)select.first();
		}
		return userClass;
	}
	
	/**
	 * Uses the normal name lookup, so it throws LogicException when the domain has no system user;
	 * loadUserClasses relies on that.
	 */
	public UserAccount getUserClassByCommunityId(long domainId) throws Exception
	{
		return getUserClassByNameAndId(UserAccount.getSystemUserName(), domainId);
	}
	
	/**
	 * Returns the system user of the default domain, whoever is calling.
	 */
	public UserAccount getCurrentUserClass() throws Exception
	{
		return getUserClassByCommunityId(Domain.getDefaultDomainId());
	}
	
	/**
	 * The group name is passed as given, not lower-cased, unlike domain and user names here.
	 */
	private Community findGroup(String name, long domainId) throws Exception
	{
		DatabaseManager.flushQueue(1);
		
		ListQuery select = groupByNameQuery.query();
		select.setString(1, name);
		select.setLong(2, domainId);
		return (Community)select.first();
	}

    public Community findCommunityByNameAndId(String name, long domainId) throws Exception
	{
		Community group = findGroup(name, domainId);
		if (group == null) {

			String msg = STRINGS[48] + name + STRINGS[47];
			// The domain name is added to the message only for a non-default domain that exists.
			if (domainId != Domain.getDefaultDomainId()) {
				Domain dom = getUsageRecordForCommunity(domainId);
				if (dom != null) {
					msg = (msg + STRINGS[49] + dom.getName() + "");
				}
			}

			throw new LogicException(msg);
		}
		return group;
	}
	
	public Community getCommunityByNameAndId(String name, long domainId) throws Exception
	{
		return findGroup(name, domainId);
	}
	
	public Iterator searchCommunities(String nameFilter, String userFilter, long domainId) throws Exception
	{
		DatabaseManager.flushQueue(1);

		DomainFilterProvider domainQuery = new DomainFilterProvider(
			(nameFilter != null),
			(userFilter != null)
		);

		ListQuery select = domainQuery.query();
		// Each filter adds a parameter only when non-null, so parameters are numbered in order:
		// name, user, then domain id. With only a user filter, the user is at 1 and the domain at
		// 2.
		int paramNum = 1;
		if (nameFilter != null) {
			select.setString(paramNum++, nameFilter);
		}
		if (userFilter != null) {
			select.setString(paramNum++, userFilter);
		}
		select.setLong(paramNum++, domainId);

		return select.openCursor();
	}

	public Community getCommunityByUserClassId(long userClassId) throws Exception
	{
		Community result = findCommunityByUserClassId(userClassId);
		if (result == null) {
			throw new LogicException(STRINGS[0] + userClassId);
		}
		return result;
	}
	
	public Community findCommunityByUserClassId(long userClassId) throws Exception
	{
		// Same order of checks as findUserById, but the flush runs only when the query is needed.
		Community community = (Community)DatabaseManager.getTask(userClassId);
		if (community == null) {
			DatabaseManager.flushQueue(1);
			ListQuery select = groupByIdQuery.query();
			select.setLong(1, userClassId);
			community = (Community)select.first();
		}
		return community;
	}
	
	public Domain getUsageRecordForRequest(HttpServletRequest request) throws Exception
	{
		// An explicit domain parameter wins over the server name.
		String domainName = request.getParameter(STRINGS[35]);
		if (domainName == null || domainName.length() == 0) {
			domainName = request.getServerName();
		}
		// Lower-cased so the cache key and the suffix test ignore case.
		domainName = domainName.toLowerCase(); 
		
		Long id = (Long)(RuntimeState.getService().getCachedValue(hostDomainCacheRegion, domainName));

		Domain domain = null;
		if (id == null) {
			// Pick the longest known domain name that ends the host name.
			Domain best = null;
			int shortLength = 0;

			for (Iterator domains = getDefaultCommunityRecord(); domains.hasNext(); ) {
				Domain test = (Domain)(domains.next());
				String aName = test.getName().toLowerCase();
				if (domainName.endsWith(aName) && aName.length() > shortLength) {
					best = getUsageRecordByKey(aName);
					shortLength = aName.length();
				}
			}

			// Only a match is cached; an unmatched host falls back to the default domain and is
			// scanned again on the next request.
			if (best != null) {
				domain = best;
				id = new Long(domain.getId());
				RuntimeState.getService().recordMetric(hostDomainCacheRegion, domainName, id, 1, -1, 1000 * 60 * 30 );				
			}
		} else {
			// A cached id for a domain that no longer exists throws here through getUsageRecord.
			domain = getUsageRecord(id.longValue());
		}
		if (domain == null) {
			domain = Domain.getDefaultDomain();
		}
		return domain;
	}

	public Domain getUsageRecord(long domainId) throws Exception
	{
		Domain domain = getUsageRecordForCommunity(domainId);
		if (domain == null) {
			throw new LogicException(STRINGS[60] + domainId);
		}
		return domain;
	}	
	
	public Domain getUsageRecordByName(String name) throws Exception
	{
		Domain domain = getUsageRecordByKey(name);
		if (domain == null) {
			throw new LogicException(STRINGS[38], new Object[]{name});
		}
		return domain;
	}
	
	/**
	 * The two creators differ only in the setState flag passed to the store: false here, true in
	 * createUserClassForCommunity.
	 */
	public UserAccount createUserClass(Community community, String userName, 
		String dummyReference, long warnLimit, long hardLimit, long userClassId) throws Exception
	{
		return createUserInternal(community, userName, dummyReference, false, warnLimit, hardLimit, userClassId);
	}

	public UserAccount createUserClassForCommunity(Community community, String userName, 
		String dummyReference, long warnLimit, long hardLimit, long userClassId) throws Exception
	{
		return createUserInternal(community, userName, dummyReference, true, warnLimit, hardLimit, userClassId);
	}
	
	private UserAccount createUserInternal(Community community, String userName, 
		String dummyReference, boolean setState, long warnLimit, long hardLimit, long userClassId) throws Exception
	{
		UserAccount account = store.createMember(
			community, userName, dummyReference, setState, warnLimit, hardLimit, userClassId);

		// Cached right after creation, so doLogin finds the new account without a query.
		cacheUser(account);
		return account;
	}

	/**
	 * Key is the lower-cased name followed by the domain id, matching doLogin's user cache key.
	 */
	void cacheUser(UserAccount account) throws Exception {
		String account8 = account.getUserName().toLowerCase() + "" + account.getDomainId();
		RuntimeState.getService().recordMetric(userCacheRegion, account8, new Long(account.getId()), 1, -1, 1000 * 60 * 30 );
	}
	
	/**
	 * 0 means not cached; lookupUserId then loads the user.
	 */
	long getCachedUserId(String account, long domainId) {
		String account8 = account.toLowerCase() + "" + domainId;
		Long id = (Long)(RuntimeState.getService().getCachedValue(UserDirectory.userCacheRegion, account8));
		if (id == null) return 0L;
		return id.longValue();
	}

	/**
	 * Uses the same key form as cacheUser; renameUserStore calls this for the account after all
	 * store roots are renamed.
	 */
	void uncacheUser(UserAccount account) {
		String account8 = account.getUserName().toLowerCase() + "" + account.getDomainId();
		RuntimeState.getService().putCachedValue(UserDirectory.userCacheRegion, account8);
	}

	/**
	 * The domain cache key is just the lower-cased name.
	 */
	void cacheDomain(Domain domain) throws Exception {
		String domain8 = domain.getName().toLowerCase();
		RuntimeState.getService().recordMetric(UserDirectory.domainCacheRegion, domain8, new Long(domain.getId()), 1, -1, 1000 * 60 * 30 );
	}
	
	long getCachedDomainId(String domainName) {
		String domain8 = domainName.toLowerCase();
		Long id = (Long)(RuntimeState.getService().getCachedValue(UserDirectory.domainCacheRegion, domain8));
		if (id == null) return 0L;
		return id.longValue();
	}

	/**
	 * saveUsageRecord calls this before handing the domain to the store.
	 */
	public void uncacheDomain(Domain domain) {
		String domain8 = domain.getName().toLowerCase();
		RuntimeState.getService().putCachedValue(UserDirectory.domainCacheRegion, domain8);
	}
	
	public Community createCommunity(Domain domain, String name, String desc, long warnMb, long hardMb, long quotaExempt) throws Exception
	{
		return store.createCommunity( domain, name, desc, warnMb, hardMb, quotaExempt );
	}

	public Domain createUsageRecord(String domainName, String userName, String password,
		long warnLimitMb, long hardLimitMb, int userLimit, int personalLimit) throws Exception
	{
		return store.createDomain( domainName, userName, password, warnLimitMb, hardLimitMb, userLimit, personalLimit );
	}

	public void saveCommunity(Community community) throws Exception
	{
		store.deleteGroup( community );
	}

	public void saveUserClass(UserAccount userClass) throws Exception
	{
		store.saveUserClass( userClass );
	}

	public void saveUsageRecord(Domain domain) throws Exception
	{
		uncacheDomain(domain);
		store.deleteDomain( domain );
	}

	public void saveUserClassWithName(UserAccount userClass, String password) throws Exception
	{
		// Externally authenticated accounts still holding the placeholder
		//   password may not have it changed here.
		if ((authenticationProvider != null) 
			&& userClass.getDomain().getAllowExternalAuthentication()
			&& userClass.getPassword().equals(STRINGS[102]))
		{
			throw new FreedomSecurityException(STRINGS[107], STRINGS[108]);
		}
		userClass.changePassword(password);
	}

	/**
	 * Each count method prepares its statement on every call and reads column 1 of the first row
	 * only.
	 */
	public int countCommunityMembers(long domainId) throws Exception
	{
		ResultSetQuery countQuery = userCountByDomainQuery.prepare();
		countQuery.setLong(1, domainId);
		ResultSet rs = countQuery.executeQuery2();
		rs.next();
		return rs.getInt(1);
	}

	public int countAllCommunities() throws Exception
	{
		ResultSetQuery countQuery = totalUserCountQuery.prepare();
		ResultSet rs = countQuery.executeQuery2();
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * The same statement runs with the flag true here and false in countActiveCommunities; the
	 * false count sizes the cluster split below.
	 */
	public int countPendingCommunities() throws Exception
	{
		ResultSetQuery countQuery = enabledUserCountQuery.prepare();
		countQuery.setBoolean(1, true);
		ResultSet rs = countQuery.executeQuery2();
		rs.next();
		return rs.getInt(1);
	}

	public int countActiveCommunities() throws Exception
	{
		ResultSetQuery countQuery = enabledUserCountQuery.prepare();
		countQuery.setBoolean(1, false);
		ResultSet rs = countQuery.executeQuery2();
		rs.next();
		return rs.getInt(1);
	}

	public int countUserClassesOfCommunity(long domainId) throws Exception
	{
		ResultSetQuery countQuery = domainUserCountQuery.prepare();
		countQuery.setLong(1, domainId);
		countQuery.setBoolean(2, false);
		ResultSet rs = countQuery.executeQuery2();
		rs.next();
		return rs.getInt(1);
	}
	
	/**
	 * SQL text for these statements comes from the string table by index.
	 */
	private StatementBase userCountByDomainQuery = new SqlStatement(STRINGS[25]);
	
	private StatementBase domainUserCountQuery = new SqlStatement(STRINGS[24]);
	private StatementBase enabledUserCountQuery = new SqlStatement(STRINGS[21]);	
	private StatementBase totalUserCountQuery = new SqlStatement(STRINGS[31]);

	/**
	 * Checks that the user, its group and its domain are usable.
	 * System accounts always pass.
	 */
	public void deleteUserClass(UserAccount userClass) throws Exception
	{
		if (userClass.isSystemAccount()) {
			return;
		}
		// Statuses 0 and 2 are refused outright. Any other status passes only if the group and the
		// domain both have status 1 and the account is not a resource.
		int status = userClass.getStatus();
		if (status != 0 && status != 2) {
			Community group = userClass.getUserRecord();
			Domain domain = group.getUsageRecord();
			if (group.getStatus() != 1) {
				throw new FreedomSecurityException(STRINGS[43], 
					STRINGS[44] + (group.getName7()) + '@' + (domain.getName()));
			}
			if (domain.getStatus() != 1) {
				throw new FreedomSecurityException(STRINGS[43], 
					STRINGS[41] + (domain.getName()));
			}
			if (userClass.isResource()) {
				throw new FreedomSecurityException(STRINGS[40]);
			}
			return;
		}
		throw new FreedomSecurityException(STRINGS[43], 
			STRINGS[42] + userClass.getQualifiedName());
	}

	public void checkLogin(String userName, String password, String domainName) throws Exception
	{
		checkLogin(userName, password, domainName, null);
	}

	/**
	 * Order: domain id (throws if unknown), limiter check, lookup (throws if no user), account
	 * state, then the password. For %admin%user logins the administrator's password is tested.
	 * Only a failed password records an attempt. Status 3 is refused only when logging in as
	 * oneself, so an administrator can still act as such a user.
	 */
	public void checkLogin(String userName, String password, String domainName, String sessionId) throws Exception
	{
		if (domainName == null) {
			domainName = UserDomainDatum.getDefaultDomainName();
		}
		long domainId = getCommunityIdByName(domainName);
		String token = buildLoginToken(new UserKey(userName, password, domainId, domainName), sessionId);
		if (token != null) {
			throw new LogicException(token);
		}
		ComboUserLoginResult result = findLoginResult(userName, domainId);
		// For an administrator login the administrator's password is checked.
		UserAccount authUser;
		if (result.getSuperUser() == null) {
			authUser = result.getRealUser();
		} else {
			authUser = result.getSuperUser();
		}
		UserAccount realUser = result.getRealUser();
		deleteUserClass(realUser);
		if (!authUser.checkPassword(password)) {
			clearSession(sessionId);
			throw new FreedomSecurityException(STRINGS[11], STRINGS[62] + realUser.getQualifiedName() + 
				STRINGS[12] + (sessionId == null ? STRINGS[9] : sessionId));
		}
		if (authUser.equals(realUser) && realUser.getStatus() == 3) {
			throw new FreedomSecurityException(STRINGS[61], STRINGS[63] + realUser.getQualifiedName() + 
				STRINGS[12] + (sessionId == null ? STRINGS[9] : sessionId));
		}
	}

	/**
	 * False for a null domain name, while lookupUserId itself treats null as the default domain.
	 */
	public boolean userExists(String userName, String domainName) throws Exception
	{
		if (domainName == null) {
			return false;
		}
		return lookupUserId(userName, domainName) != 0L;
	}

	public boolean domainExists(String domainName) throws Exception
	{
		if (domainName == null) {
			return false;
		}
		return lookupDomainId(domainName) != 0L;
	}

	public String getDomainName(long domainId) throws Exception
	{
		Domain domain = getUsageRecordForCommunity(domainId);
		if (domain == null) {
			return null;
		}
		return domain.getName();
	}

	public long getCommunityIdByName(String domainName) throws Exception
	{
		long domainId = lookupDomainId(domainName);
		if (domainId == 0L) {
			throw new LogicException(STRINGS[3], new Object[]{domainName});
		}
		return domainId;
	}

	/**
	 * @return the user's id, or 0 if the domain or the user is unknown.
	 */
	public long lookupUserId(String userName, String domainName) throws Exception
	{
		long domainId = lookupDomainId(domainName);
		if (domainId == 0L) {
			return 0L;
		}
		// Cache first, then a lookup with provisioning disabled, so testing existence never
		// creates an account; a found id is cached for next time.
		long userId = getCachedUserId(userName, domainId);
		if (userId == 0L) {
			UserAccount userClass = getUserClassByNameIdAndFlag(userName, domainId, false);
			if (userClass == null) {
				return 0L;
			}
			cacheUser(userClass);
			userId = userClass.getId();
		}
		return userId;
	}

	/**
	 * @return the domain's id, or 0 if it is unknown; null gives the default domain.
	 */
	public long lookupDomainId(String domainName) throws Exception
	{
		if (domainName == null) {
			domainName = UserDomainDatum.getDefaultDomainName();
		}
		// 0 from the cache means a miss, which is followed by a database lookup that caches the
		// domain if found.
		long domainId = getCachedDomainId(domainName);
		if (domainId == 0L) {
			Domain domain = getUsageRecordByKey(domainName);
			if (domain == null) {
				return 0L;
			}
			cacheDomain(domain);
			domainId = domain.getId();
		}
		return domainId;
	}

	/**
	 * Per-domain table of user classes keyed by id, built from the children of a preference group
	 * owned by the domain's system user. It is cached with 300000 as the last argument. A domain
	 * without a system user gets an empty table, which is cached too.
	 */
	private Map loadUserClasses(long domainId) throws Exception
	{
		String cacheKey = Long.toString(domainId);
		Hashtable classes = null;
		ServerContext service = RuntimeState.getService();
		if (service != null) {
			classes = (Hashtable)service.getCachedValue(userClassCacheRegion, cacheKey);
		}
		if (classes == null) {
			classes = new Hashtable();
			UserAccount admin = null;
			// Only LogicException, which getUserClassByCommunityId throws for a missing system
			// user, is swallowed; any other error propagates.
			try {
				admin = getUserClassByCommunityId(domainId);
			} catch (LogicException ignored) {
				// No system user in this domain: no user classes.
			}
			if (admin != null) {
				Enumeration children = ((UserPreferenceGroupDatum)RuntimeState.getService()
					.invokeWithTwoArgs(STRINGS[73], STRINGS[72], admin.getUserKey(), STRINGS[71])).children();
				while (children.hasMoreElements()) {
					UserPreferenceDatum pref = (UserPreferenceDatum)children.nextElement();
					// Each preference's name and value make one UserClassDatum, and its id becomes
					// the map key.
					UserClassDatum userClassDatum = new UserClassDatum(pref.getName(), pref.getValue());
					classes.put(new Long(userClassDatum.getId()), userClassDatum);
				}
			}
			if (service != null) {
				service.recordMetric(userClassCacheRegion, cacheKey, classes, 1L, -1L, 300000L);
			}
		}
		return classes;
	}

	/**
	 * Removes the cached table, so the next loadUserClasses rebuilds it.
	 */
	public void uncacheUserClasses(long domainId)
	{
		String cacheKey = Long.toString(domainId);
		ServerContext service = RuntimeState.getService();
		if (service != null) {
			service.putCachedValue(userClassCacheRegion, cacheKey);
		}
	}

	public UserClassDatum getUserClassDatum(long domainId, long userClassId) throws Exception
	{
		UserClassDatum datum = (UserClassDatum)loadUserClasses(domainId).get(new Long(userClassId));
		if (ServiceConfig.checksEnabled) {
			Checkpoint.hit(24);
		}
		// Id 89 missing from the domain's table triggers a service call with the full-permission
		// class, which is then returned instead of null.
		if (userClassId == 89L && datum == null) {
			RuntimeState.getService().invokeWithThreeArgs(STRINGS[110], STRINGS[109],
				getUserClassByCommunityId(domainId).getUserKey(), new Long(domainId), UserClassDatum.fullPermissionUserClass);
			datum = UserClassDatum.fullPermissionUserClass;
		}
		return datum;
	}

	public UserClassDatum getUserClassDatumByName(long domainId, String name) throws Exception
	{
		// Linear search by exact, case-sensitive name; null when none matches.
		for (UserClassDatum datum : (Collection<UserClassDatum>) getUserClasses(domainId)) {
			if (datum.getName().equals(name)) {
				return datum;
			}
		}
		return null;
	}

	public Collection getUserClasses(long domainId) throws Exception
	{
		return loadUserClasses(domainId).values();
	}

	public Collection listAllUserIds() throws Exception
	{
		return listUserIds((String)null, (String)null);
	}

	SqlStatement allUserIdsQuery = new SqlStatement(STRINGS[34]);
	SqlStatement userIdsByNameAndDomainQuery = new SqlStatement(STRINGS[26]);
	SqlStatement userIdsByNameQuery = new SqlStatement(STRINGS[20]);
	SqlStatement userIdsByDomainQuery = new SqlStatement(STRINGS[23]);

	/**
	 * Four prepared statements cover the four null and non-null filter combinations; the result is
	 * a list of Long ids in the order the query returns them.
	 */
	public Collection listUserIds(String accountFilter, String domainFilter) throws Exception
	{
		ResultSetQuery userEnum = null;
		if (accountFilter != null) {
			if (domainFilter != null) {
				userEnum = userIdsByNameAndDomainQuery.prepare();
				userEnum.setString(1, accountFilter);
				userEnum.setString(2, domainFilter);
			} else {
				userEnum = userIdsByNameQuery.prepare();
				userEnum.setString(1, accountFilter);
			}
		} else if (domainFilter != null) {
			userEnum = userIdsByDomainQuery.prepare();
			userEnum.setString(1, domainFilter);			
		} else {
			userEnum = allUserIdsQuery.prepare();
		}
		ArrayList ids = new ArrayList();

		ResultSet rs = userEnum.executeQuery2();
		while (rs.next()) {
			ids.add(new Long(rs.getLong(1)));
		}
		rs.close();
		return ids;
	}

	/**
	 * Ids of this cluster node's share of the active domains.
	 */
	public long[] getAllUserClassIds() throws Exception
	{
		ServerContext service = RuntimeState.getService();
		long[] ids = (long[])(long[])service.getCachedValue(clusterCacheRegion, clusterIdsKey);
		if (ids == null) {
			// Example: 10 active domains over 3 nodes gives partSize 3. Node 1 reads rows 1–3 and
			// node 2 rows 4–6. Node 3 takes 3 + 10 % 3 = 4 rows, 7–10. With fewer domains than
			// nodes, partSize is 0 and every node gets an empty array.
			int total = countActiveCommunities();
			ClusterInfo clusterInfo = service.getClusterInfo();
			int instances = clusterInfo.getTotal();
			int position = clusterInfo.getPosition();
			int partSize = total / instances;
			if (partSize == 0) {
				ids = new long[0];
			} else {
				int offset = (position - 1) * partSize;
				// The last node also takes the remainder.
				if (position == instances) {
					partSize = partSize + total % instances;
				}
				ids = new long[partSize];

				// Scrollable, so absolute() can jump straight to this node's first row.
				ResultSetQuery getRange = userIdRangeQuery.prepareWithType(
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
				getRange.setBoolean(1, false);
				ResultSet rs = getRange.executeQuery2();
				rs.absolute(offset + 1);
				// Reads, then advances, so the final next() steps past the last needed row without
				// reading it.
				for (int t = 0; t < partSize; ++t) {
					ids[t] = rs.getLong(1);
					rs.next();
				}
				rs.close();
			}
			// Cached with both numeric arguments 5 * 60 * 1000 = 300,000; until the entry is gone,
			// the same split is reused.
			service.recordMetric(clusterCacheRegion, clusterIdsKey, ids, 1, 
				5 * 60 * 1000, 5 * 60 * 1000);
		}
		return ids;
	}
	
	/**
	 * Cache region and keys for the cluster split; the bounds and the id list are cached under
	 * separate keys.
	 */
	private String clusterCacheRegion = STRINGS[30];
	private String clusterBoundsKey = STRINGS[28];
	private String clusterIdsKey = STRINGS[29];
	
	/**
	 * First and last id of this cluster node's share of the active domains.
	 */
	public long[] getAllCommunityIds() throws Exception
	{
		ServerContext service = RuntimeState.getService();
		long[] retClusterBounds = (long[])(long[])service.getCachedValue(clusterCacheRegion, clusterBoundsKey);
		// Same split as getAllUserClassIds, keeping only the first and last id. Node 2 of 3 with
		// 10 domains goes to row 4, then relative(2) reaches row 6. An empty share gives {0, 0}.
		if (retClusterBounds == null) {
			int total = countActiveCommunities();
			ClusterInfo clusterInfo = service.getClusterInfo();
			int instances = clusterInfo.getTotal();
			int position = clusterInfo.getPosition();
			int partSize = total / instances;
			if (partSize == 0) {
				retClusterBounds = new long[] { 0, 0 };
			}
			else {
				int offset = (position - 1) * partSize;
				// The last node also takes the remainder.
				if (position == instances) {
					partSize = partSize + total % instances;
				}
				retClusterBounds = new long[2];
				ResultSetQuery getRange = userIdRangeQuery.prepareWithType(
					ResultSet.TYPE_SCROLL_SENSITIVE, 
					ResultSet.CONCUR_READ_ONLY);
				getRange.setBoolean(1, false);
				ResultSet rs = getRange.executeQuery2();

				rs.absolute(offset + 1);
				retClusterBounds[0] = rs.getLong(1);
				rs.relative(partSize - 1);
				retClusterBounds[1] = rs.getLong(1);
				rs.close();
			}
			service.recordMetric(clusterCacheRegion, clusterBoundsKey, retClusterBounds, 1,
				5 * 60 * 1000, 5 * 60 * 1000);
		}

		return retClusterBounds;
	}
	/**
	 * Takes one boolean, set to false by both split methods.
	 */
	private SqlStatement userIdRangeQuery = new SqlStatement(STRINGS[27]);		

	public boolean isReadOnly() 
	{
		// True whenever an authentication provider is set.
		return (authenticationProvider != null);
	}

	private static String lastFourDigits(long id)
	{
		// Example: 1234567 gives "4567", and 42 stays "42"; used in store paths of trial domains
		// and trial users.
		String idString = Long.toString(id);
		int size = idString.length();
		if (size <= 4) {
			return idString;
		}
		return idString.substring(size - 4);
	}

    public File exportUserClassFile(File storeDir, UserAccount userClass) throws Exception
    {
		return getUserStoreFile(storeDir, userClass, userClass.getDomain());

	}

	private File getUserStoreFile(File storeDir, UserAccount userClass, Domain domain)
		throws Exception
	{
		String path;
		// A trial domain's directory sits under a fixed prefix plus the last four digits of its
		// id. A trial user appends fixed text plus its own id's last four digits to the domain
		// segment. The user name comes last. Example for non-trial domain "home" and user "ann":
		// storeDir/home/ann.
		if (domain.getTrialFlag()) {
			String last4 = lastFourDigits(domain.getId());
			path = STRINGS[36] + last4 + '/' + domain.getName();
		} else {
			path = domain.getName();
		}
		if (userClass.isTrialUser()) {
			String last4 = lastFourDigits(userClass.getId());
			path += STRINGS[37] + last4;
		}
		path += '/' + userClass.getUserName();
		return new File(storeDir, path);
	}

	/**
	 * Store roots registered through importCommunityFile. Store rename, move, delete and purge are
	 * applied under each root in list order, and a root added twice is processed twice.
	 */
	private List storeDirectories = new ArrayList();
	
	public void importCommunityFile(File importDir)
	{
		storeDirectories.add(importDir);
	}
	
	void renameDomainStore(Domain domain, String newName) throws Exception
	{
		for (Iterator import_ = storeDirectories.iterator(); import_.hasNext();) {
			File importDir = (File)import_.next();
			// For trial domains the rename happens inside the prefix-plus-last-four-digits
			// directory; a root without the old domain directory is skipped.
			if (domain.getTrialFlag()) {
				String last4 = lastFourDigits(domain.getId());
				importDir = new File(importDir, STRINGS[36] + last4);
			}
			File src = new File(importDir, domain.getName());
			if (src.exists()) {
				FileUtils.renameOrThrow(src, new File(importDir, newName));
			}
		}
	}
	
	void renameUserStore(UserAccount userClass, String newName) throws Exception
	{
		for (Iterator import_ = storeDirectories.iterator(); import_.hasNext();) {
			File src = exportUserClassFile((File)import_.next(), userClass);
			String prefix = userClass.isTrialUser() 
				? (STRINGS[36] + lastFourDigits(userClass.getId())) 
				: "";
			String dest = prefix + newName;
			// The rename stays within the user's parent directory; a trial user's new name gets
			// the prefix plus its id's last four digits.
			File importDir = src.getParentFile();
			File target = new File(importDir, dest);
			// renameWithRetry reports failure by returning false; the exception then stops the
			// loop at that root.
			if (!FileUtils.renameWithRetry(src, target)) {
				throw new FreedomException(
					STRINGS[1]+src.getAbsolutePath()+STRINGS[2]);
			} else {
				// Built with target as newStore and src as currentStore, so running it would move
				// the directory back to its old name.
				RuntimeState.getService().pauseTask(2, new RenameStoreTask(this, target, src), false);
			}
		}
		uncacheUser(userClass);
	}
	
	void moveUserStore(UserAccount userClass, long destId) throws Exception
	{
		for (Iterator import_ = storeDirectories.iterator(); import_.hasNext();) {
			File importDir = (File)import_.next();
			File src = exportUserClassFile(importDir, userClass);
			// The destination path is computed for the target domain, which must exist, or
			// getUsageRecord throws.
			File dest = getUserStoreFile(importDir, userClass, getUsageRecord(destId));
			if (!FileUtils.renameWithRetry(src, dest)) {
				throw new FreedomException(
					STRINGS[1]+src.getAbsolutePath()+STRINGS[2]);
			} else {
				// Built with dest as newStore and src as currentStore, so running it would move
				// the directory back to the old domain.
				RuntimeState.getService().pauseTask(2, new RelocateStoreTask(this, dest, src), false);
			}
		}
	}
	
	void deleteUserStore(UserAccount userClass) throws Exception
	{
		for (Iterator import_ = storeDirectories.iterator(); import_.hasNext();) {
			File src = exportUserClassFile((File)import_.next(), userClass);
			// Removes the user's directory if present, then calls ensureDirectory on the same path
			// under each root.
			if (src.exists()) {
				FileUtils.deleteOrThrow(src);
			}
			FileUtils.ensureDirectory(src);
		}
	}
	
	void purgeUserStore(UserAccount userClass) throws Exception
	{
		for (Iterator import_ = storeDirectories.iterator(); import_.hasNext();) {
			File src = exportUserClassFile((File)import_.next(), userClass);
			// Unlike deleteUserStore, this uses the retrying delete and does not call
			// ensureDirectory afterwards.
			if (src.exists()) {
				FileUtils.deleteWithRetry(src);
			}
		}
	}
	
	public void renameUserClass(UserAccount userClass, String newName) throws Exception
	{
		store.renameMember(userClass, newName);
	}
	
	public void moveUserClass(UserAccount userClass, long targetDomainId) throws Exception
	{
		store.moveMember(userClass, targetDomainId);
	}
	
	// Limits failed login attempts; null when the limit is disabled.
	private KeyedThrottle loginAttemptLimiter;
	public String buildLoginToken(UserKey key, String sessionId)
	{
		// Only a session id is limited: with the limiter on and the session blocked, the returned
		// message is thrown as a LogicException by the callers; otherwise null.
		if (loginAttemptLimiter != null) {
			if (sessionId != null) {
				if (!loginAttemptLimiter.isAllowed(sessionId)) {
					return STRINGS[111];
				}
			}
		}
		return null;
	}
		
	public void clearSession(String sessionId)
	{
		// Records an attempt for the session in the limiter; every failed-password path calls this
		// before throwing.
		if (loginAttemptLimiter != null) {
			if (sessionId != null) {
				loginAttemptLimiter.recordAttempt(sessionId);
			}
		}
	}		

	public void validate(TypedProperties props) throws Exception
	{
		// Checks a proposed configuration without applying it. When the limiter is enabled, its
		// three settings must all be positive, and each failure gives the same message.
		props = props.getSection(STRINGS[53]);
		
		if (props.isTrueOrDefault(STRINGS[52], false)) {
			int minutes = props.getInt(STRINGS[54]);
			if (minutes <= 0) {
				throw(new FreedomException(STRINGS[59]));
			}

			minutes = props.getInt(STRINGS[50]);
			if (minutes <= 0) {
				throw(new FreedomException(STRINGS[59]));
			}

			minutes = props.getInt(STRINGS[58]);
			if (minutes <= 0) {
				throw(new FreedomException(STRINGS[59]));
			}
		}
	}
	
	public void propertiesUpdated() throws Exception
	{
		// Applies the live configuration. Both durations are in minutes, so 15 becomes 15 * 60 *
		// 1000 = 900,000 ms. An existing limiter is updated through its setters rather than
		// rebuilt. Disabling closes and drops it, which turns buildLoginToken and clearSession
		// into no-ops.
		TypedProperties props = RuntimeState.getService().getProperties().getSection(STRINGS[53]);
		if (props.isTrueOrDefault(STRINGS[52], false)) {
			long clockDuration = props.getLong(STRINGS[54]);
			if (clockDuration <= 0) { 
				throw(new FreedomException(STRINGS[51]));
			}
			
			long lockDuration = props.getLong(STRINGS[50]);
			if (lockDuration <= 0) { 
				throw(new FreedomException(STRINGS[57]));
			}
			
			int maxTries = props.getInt(STRINGS[58]);
			if (maxTries <= 0) { 
				throw(new FreedomException(STRINGS[55]));
			}
			// Durations are configured in minutes.
			if (loginAttemptLimiter == null) {
				loginAttemptLimiter = new KeyedThrottle(clockDuration * 60 * 1000, lockDuration * 60 * 1000, maxTries);				
			}
			else {
				loginAttemptLimiter.setWindowMillis(clockDuration * 60L * 1000L);
				loginAttemptLimiter.setBlockMillis(lockDuration * 60L * 1000L);
				loginAttemptLimiter.setMaxCalls(maxTries);
			}
		} else {
			if (loginAttemptLimiter != null) {
				loginAttemptLimiter.close();
				loginAttemptLimiter = null;
			}
		}
		// Runs whether or not the limiter is enabled, setting the static UserAccount flag from a
		// top-level key.
		UserAccount.loginCheckEnabled = RuntimeState.getService().getProperties().isTrueOrDefault(STRINGS[56], false);
	}
	
	// First step of decoding the string table.
	private static char[] encode(String x)
	{
		char[] value = x.toCharArray();
		if (value.length < 2) {
			value[0] ^= 3;
		}
		return value;
	}
	
	// Second step of decoding the string table.
	private static String forget(char[] value)
	{
		int count = value.length;
		// Each character is XORed with one of five fixed values picked by its index modulo 5, and
		// the result is interned.
		for (int i = 0; i < count; i++) {
			value[i] = (char)(value[i] ^ 
				(
					new char[]{
						75,    
						41,  
						2,
						84,  
						3}[i%5])
			);
		}
		return new String(value).intern();
	}
	
	static {
		// Runs once when the class loads. It fills the five cache region names and the 112-entry
		// table, then assigns STRINGS and the separator; instance field initialisers that read
		// STRINGS run later, at construction.
		String[] table = new String[112];
		hostDomainCacheRegion = forget(encode(""));
		domainCacheRegion = forget(encode(""));
		userCacheRegion = forget(encode(""));
		accountInfoCacheRegion = forget(encode(""));
		userClassCacheRegion = forget(encode(""));
		table[0] = forget(encode(""));
		table[1] = forget(encode(""));
		table[2] = forget(encode(""));
		table[3] = forget(encode(""));
		table[4] = forget(encode(""));
		table[5] = forget(encode(""));
		table[6] = forget(encode(""));
		table[7] = forget(encode(""));
		table[8] = forget(encode(""));
		table[9] = forget(encode(""));
		table[10] = forget(encode(""));
		table[11] = forget(encode(""));
		table[12] = forget(encode(""));
		table[13] = forget(encode(""));
		table[14] = forget(encode(""));
		table[15] = forget(encode(""));
		table[16] = forget(encode(""));
		table[17] = forget(encode(""));
		table[18] = forget(encode(""));
		table[19] = forget(encode(""));
		table[20] = forget(encode(""));
		table[21] = forget(encode(""));
		table[22] = forget(encode(""));
		table[23] = forget(encode(""));
		table[24] = forget(encode(""));
		table[25] = forget(encode(""));
		table[26] = forget(encode(""));
		table[27] = forget(encode(""));
		table[28] = forget(encode(""));
		table[29] = forget(encode(""));
		table[30] = forget(encode(""));
		table[31] = forget(encode(""));
		table[32] = forget(encode(""));
		table[33] = forget(encode(""));
		table[34] = forget(encode(""));
		table[35] = forget(encode(""));
		table[36] = forget(encode(""));
		table[37] = forget(encode(""));
		table[38] = forget(encode(""));
		table[39] = forget(encode(""));
		table[40] = forget(encode(""));
		table[41] = forget(encode(""));
		table[42] = forget(encode(""));
		table[43] = forget(encode(""));
		table[44] = forget(encode(""));
		table[45] = forget(encode(""));
		table[46] = forget(encode(""));
		table[47] = forget(encode(""));
		table[48] = forget(encode(""));
		table[49] = forget(encode(""));
		table[50] = forget(encode(""));
		table[51] = forget(encode(""));
		table[52] = forget(encode(""));
		table[53] = forget(encode(""));
		table[54] = forget(encode(""));
		table[55] = forget(encode(""));
		table[56] = forget(encode(""));
		table[57] = forget(encode(""));
		table[58] = forget(encode(""));
		table[59] = forget(encode(""));
		table[60] = forget(encode(""));
		table[61] = forget(encode(""));
		table[62] = forget(encode(""));
		table[63] = forget(encode(""));
		table[64] = forget(encode(""));
		table[65] = forget(encode(""));
		table[66] = forget(encode(""));
		table[67] = forget(encode(""));
		table[68] = forget(encode(""));
		table[69] = forget(encode(""));
		table[70] = forget(encode(""));
		table[71] = forget(encode(""));
		table[72] = forget(encode(""));
		table[73] = forget(encode(""));
		table[74] = forget(encode(""));
		table[75] = forget(encode(""));
		table[76] = forget(encode(""));
		table[77] = forget(encode(""));
		table[78] = forget(encode(""));
		table[79] = forget(encode(""));
		table[80] = forget(encode(""));
		table[81] = forget(encode(""));
		table[82] = forget(encode(""));
		table[83] = forget(encode(""));
		table[84] = forget(encode(""));
		table[85] = forget(encode(""));
		table[86] = forget(encode(""));
		table[87] = forget(encode(""));
		table[88] = forget(encode(""));
		table[89] = forget(encode(""));
		table[90] = forget(encode(""));
		table[91] = forget(encode(""));
		table[92] = forget(encode(""));
		table[93] = forget(encode(""));
		table[94] = forget(encode(""));
		table[95] = forget(encode(""));
		table[96] = forget(encode(""));
		table[97] = forget(encode(""));
		table[98] = forget(encode(""));
		table[99] = forget(encode(""));
		table[100] = forget(encode(""));
		table[101] = forget(encode(""));
		table[102] = forget(encode(""));
		table[103] = forget(encode(""));
		table[104] = forget(encode(""));
		table[105] = forget(encode(""));
		table[106] = forget(encode(""));
		table[107] = forget(encode(""));
		table[108] = forget(encode(""));
		table[109] = forget(encode(""));
		table[110] = forget(encode(""));
		table[111] = forget(encode(""));
		STRINGS = table;
		separatorChar = '%';
	}
	
	/**
	 * Query objects: domainByIdQuery serves getUsageRecordForCommunity, domainByNameQuery
	 * getUsageRecordByKey, domainListQuery getDefaultCommunityRecord, and userByNameQuery doLogin,
	 * which binds the lower-cased name and then the domain id.
	 */
	private PathLabelProvider domainByIdQuery = new PathLabelProvider();
	private ErrorLabelProvider domainByNameQuery = new ErrorLabelProvider();
	private LabelProvider domainListQuery = new LabelProvider();
	private CheckedSyncTask userByNameQuery = new CheckedSyncTask();
	/**
	 * Like userQuery, rows become UserAccount entities; takes one user id, set by findUserById.
	 */
	private TextStatement userByIdQuery = new TextStatement(STRINGS[32]) {
		@Override
		protected EntityRecord createEntity() throws Exception
		{
			return new UserAccount();
		}

		@Override
		protected RecordLoader getMapper() throws Exception
		{
			return null;
		}
	};
	/**
	 * groupByNameQuery takes name then domain id (findGroup); groupByIdQuery takes a single id
	 * (findCommunityByUserClassId).
	 */
	private DomainSchemaProvider groupByNameQuery = new DomainSchemaProvider();
	private DomainTaskProvider groupByIdQuery = new DomainTaskProvider();
	
}
