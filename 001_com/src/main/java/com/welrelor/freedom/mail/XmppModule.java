package com.welrelor.freedom.mail;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.bootstrap.TreeManager;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.net.StreamException;
import com.welrelor.freedom.net.UserProvider;
import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.strings.EncodedStrings;
import com.welrelor.freedom.strings.MessageCatalog;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.LeveledLogger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handler for the XMPP protocol stream.
 *
 */
public class XmppModule implements UserProvider, StartableModule {
	/**
	 * When true, getLicenseMessage returns catalog message 15 instead of null; nothing in this
	 * class sets it.
	 */
	public static boolean licensed = false;

	private final static String storedPropertiesName = "XMPPStoredProperties";
	/**
	 * Static, so every instance shares it. getRoster increments it on every call, including calls
	 * that end in the error path.
	 */
	private static int rosterCount;
	private final static String separatorMarker = "--XMPPVENTIA;";

	/**
	 * Flags telling a method whether it manages the service context itself. See setPassword.
	 */
	private static final int ENABLED = 1;
	private static final int DISABLED = 0;
	private int rosterMode;
	private String defaultDomain;

	private static XmppModule instance;

	/**
	 * Sets the counter of the number of calls to getRoster.
	 *
	 * @param count The new value of the call counter.
	 * @return The given value.
	 */
	static int setRosterCount(int count) {
		rosterCount = count;
		return count;
	}

	/**
	 * @return The number of calls to getRoster.
	 */
	static int getRosterCount() {
		return rosterCount;

	}

	/**
	 * Processes the message by returning the encoding.
	 */
	public String processMessage(String senderUser, String senderDomain,
								 String recipientUser, String messageEncoding) throws Exception {
		return messageEncoding;
	}

	/**
	 * Sets the password for the given login user and domain.
	 */
	public boolean setPassword(String loginUser, String loginDomain, String password) throws Exception {
		// Only when the context status is 0 on entry does the method reset the context on failure
		// and shut it down in finally. Otherwise it leaves the context as it found it.
		int localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;

		try {

			UserAccount account = accountService.findUserByLogin(loginUser,accountService.getIdByName(loginDomain));
			accountService.addUserToCommunity(account, password);
			return true;
		} catch (Throwable ex) {
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			throw new Exception("Internal error");
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * Returns the maximum number of users, always -1.
	 */
	public int getMaxUsers() {
		return -1;
	}

	public void notifyMaxUsersExceeded() throws StreamException {
		throw new StreamException(503, EncodedStrings.decode(-9223371399972103156L));
	}

	/**
	 * Presence changes are ignored.
	 */
	public void eventUserPresence(String user, String domain, boolean presence) {
	}

	/**
	 * Returns the password for the given login user and domain.
	 */
	public String getPassword(String loginUser, String loginDomain) throws Exception {
		int localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;

		try {

			UserAccount account = accountService.findUserByLogin(loginUser, accountService.getIdByName(loginDomain));
			return account.getPassword();
		} catch (Throwable ex) {
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			throw new Exception("Internal error");
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * @return The firm that the given software has been licensed to.
	 */
	public String getLicensee() throws Exception {
		return TreeManager.getServiceName();
	}

	/**
	 * @return String A valid encoding of license compliance message if there is a
	 * license non-compliance, encoded in the given language; {@code null} if everything is OK
	 * @throws Exception an unspecified problem has occurred
	 */
	public String getLicenseMessage(String loginUser, String loginDomain, String language) throws Exception {
		if (licensed)
			return MessageCatalog.get(15);
		else
			return null;
	}

	/**
	 * Returns the stored value of the given property for the given user; the association
	 * (loginUser, loginDomain) is expected to be valid.
	 */
	public String retrieveProperty(String loginUser, String loginDomain, String name) throws Exception {
		int localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;

		try {

			UserAccount account = accountService.findUserByLogin(loginUser, accountService.getIdByName(loginDomain));
			// All of a user's properties live in one preference group named by
			// storedPropertiesName. The stored value must be a String or the cast fails into the
			// error path.
			return (String) serviceContext.invokeService("UserPref", "getUserPreference", account.getUserEntry(), storedPropertiesName, name);
		} catch (Throwable ex) {

			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			throw new Exception("Internal error");
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * Stores the given property name; the association (loginUser, loginDomain) is expected
	 * to be valid.
	 */
	public void storeProperty(String loginUser, String loginDomain, String name, String value) throws Exception {
		int localTx;

		localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;

		try {

			UserAccount account = accountService.findUserByLogin(loginUser, accountService.getIdByName(loginDomain));
			serviceContext.invokeService("UserPref", "setUserPreference", account.getUserEntry(), storedPropertiesName, name, value);
		} catch (Throwable ex) {
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			throw new Exception("Internal error");
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * Authenticates the given user; returns {@code null} on failure.
	 */
	public String authenticate(String loginUser, String password, String loginDomain) {
		// A non-null full name means success. Any Throwable from the domain or contact lookup is
		// logged and becomes null, the same result as a rejected login.
		int localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;
		try {

			long domainId =	accountService.getIdByName(loginDomain);
			UserEntry user = new UserEntry(loginUser, password, domainId);
			return ((Contact) serviceContext.invokeService("ContactsService", "getPersonalContact", user)).getName2();
		} catch (Throwable ex) {
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			return null;
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * Checks whether the given user name exists in the given domain.
	 */
	public boolean isExistingUsername(String loginUserName, String defaultDomain) {
		int localTx;

		localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;
		try {

			// The parameter hides the defaultDomain field, so the caller's domain is the one
			// checked.
			return accountService.isValidLogin(loginUserName, defaultDomain);
		} catch (Throwable ex) {
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
			serviceContext.logError(ex);
			return false;
		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception e) {
					LeveledLogger.getInstance().log(0, e);
				}
			}
		}
	}

	/**
	 * Builds the roster iterator for the configured roster mode (0 = domain, 1 = community).
	 */
	Iterator rosterIterator(SortedMap allDirectories, String disallowedLoginUser) throws Exception {
		// Only 0 and 1 are valid, and init sets nothing else; the exception covers a mode changed
		// by other means.
		if (rosterMode == 0) {
			return new FlatRosterIterator(this, allDirectories, disallowedLoginUser);
		} else if (rosterMode == 1) {
			// Entries are visited in ascending key order, so if the user is in several
			// directories, the first one wins. If it is in none, the roster is empty.
			Iterator i = allDirectories.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				Hashtable directory = (Hashtable) entry.getValue();
				if (directory.containsKey(disallowedLoginUser)) {
					// The copy is a TreeMap, so the roster iterator walks the directory in key
					// order.
					TreeMap copy = new TreeMap(directory);
					return new AccountRosterIterator(this, copy, (String) entry.getKey(), disallowedLoginUser);
				}
			}
			return EmptyIterator.getInstance();
		} else {
			throw new Exception("Invalid roster mode:" + rosterMode);
		}
	}

	/**
	 * Returns the roster of the given user in the given domain and counts the call.
	 */
	public Iterator getRoster(String disallowedLoginUser, String defaultDomain) throws Exception {
		int localTx;
		localTx = serviceContext.getStatus() == 0 ? ENABLED : DISABLED;
		try {
			// Counted before the lookup, so failed calls are counted too.
			rosterCount++;

			Hashtable rosterDirectory =
					(Hashtable) serviceContext.invokeService("ContactsService", "getDomainDirectory",
							defaultDomain);

			// The directory keys must be mutually comparable. Otherwise the TreeMap throws and the
			// caller gets an empty roster.
			TreeMap sortedDirectory = new TreeMap(rosterDirectory);
			return rosterIterator(sortedDirectory, disallowedLoginUser);

		} catch (Throwable ex) {
			// Like the other methods, getRoster resets and shuts down the context only when its
			// status was 0 on entry.
			if (localTx == ENABLED) {
				try {
					serviceContext.initialize();
				} catch (Exception x) {
					LeveledLogger.getInstance().log(0, x);
				}
			}
			serviceContext.logError(ex);
			// Errors never reach the caller; they produce an empty roster.
			return EmptyIterator.getInstance();

		} finally {
			if (localTx == ENABLED) {
				try {
					serviceContext.shutdown();
				} catch (Exception x) {
					LeveledLogger.getInstance().log(0, x);
				}
			}
		}
	}

	public String getOnceOnlyLoginId(UserAccount user, String userName, String defaultDomain) throws Exception {
		// The digest input is the account's stored password, the given domain, the given user name
		// and the account's username, in that order.
		return server.computeDigest(user.getPassword(), defaultDomain, userName, user.getUsername());
	}

	/**
	 * Starts the XMPP server.
	 */
	public void start() throws Exception {
		server.start();
	}

	protected ServerContext serviceContext;
	private XmppEngine server;
	private ConfigProperties messengerConfig;
	private static final String serverDisplayName = "XMPP Messaging Server";

	protected DomainDao accountService;

	/**
	 * Initializes the XMPP service adaptor.
	 */
	public void init(ServerContext serviceContext) throws Exception {
		this.serviceContext = serviceContext;
		// Last init wins. getInstance returns null until init has run.
		instance = this;
		accountService = serviceContext.getSecurityManager();

		messengerConfig = serviceContext.getProperties().subset("Messenger");
		// Defaults to "domain" and is compared ignoring case. Any other value aborts init before
		// the engine is built.
		String mode = messengerConfig.getString("RosterMode", "domain");
		if (mode.equalsIgnoreCase("domain")) {
			rosterMode = 0;
		} else if (mode.equalsIgnoreCase("community")) {
			rosterMode = 1;
		} else {
			throw new Exception("Invalid value for configuration parameter RosterMode: must be domain or community");
		}
		// The engine is created last, so start, destroy and getServer only work after init
		// completes.
		server = new XmppEngine(this, messengerConfig);
	}

	public XmppEngine getServer() {
		return server;
	}

	public static XmppModule getInstance() {
		return instance;
	}

	/**
	 * Daemon interface to stop the daemon.
	 */
	public void destroy() throws Exception {
		server.stop();
	}
}
