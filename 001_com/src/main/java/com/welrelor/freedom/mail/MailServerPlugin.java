/*
 * Links the embedded mail daemon's settings callbacks to the host server. It answers questions
 * about senders, domains, addresses, inboxes and virus scanning by calling named host services and
 * the domain DAO. init must run first: it stores the host, the static instance and server, the
 * local-address list and the settings, and registers for configuration changes. After that, start
 * launches the daemon and propertiesUpdated re-reads the settings. Most callbacks share one
 * pattern: if the host status is 0 on entry, the call rolls back on failure, shuts the host down
 * when done, and returns a fallback value instead of throwing.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.mail.daemon.MailServer;
import com.welrelor.mail.daemon.ServerSettings;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.ConfigProperties;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Connects the embedded mail server with the application's services
 */
public class MailServerPlugin implements ConfigurationListener, ServerSettings, StartableModule {

	/**
	 * Stored encoded. The static block below reverses it and Base64-decodes it at class load, and
	 * allowFaxDelivery returns the decoded text as its refusal reason.
	 */
	private static String reasonText = "=UEVJxEIX9kTLNVREBiTJBCRFxkQBNVSEByROlEROV0UggVQGBSLgQURSlEUYVEIE9USSVEUgwUQJJFV"; //$NON-NLS-1$

	/**
	 * Parses the six-digit suffix of time-limited addresses. SimpleDateFormat is not thread-safe,
	 * so translateAddress synchronizes on this instance while parsing.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd"); //$NON-NLS-1$
	/**
	 * Local IP addresses, set in init. normalizeDomain replaces any exact match with the default
	 * domain, so it needs init to have run first.
	 */
	private static String[] domainAliases;
	private boolean detectTimeLimitedAddresses;
	private boolean deleteAfterPop3;
	private boolean markReadAfterPop3;
	private static MailServerPlugin instance;
	private static MailServer mailServer;
	/**
	 * The prefix is fixed in init from the start time in hex plus four random characters; getId
	 * appends the counter to it.
	 */
	private String idPrefix;
	private static long idCounter;
	private ConfigProperties properties;
	static {
		// Runs after the field initializer above because static initializers run in textual order.
		StringBuffer sb = new StringBuffer(reasonText);
		sb.reverse();
		reasonText = Base64Codec.decode(sb.toString());
	}

	private static final String serverName = "MailServer"; //$NON-NLS-1$
	protected DomainDao domainDao;
	protected ServerContext host;
	
	
	public boolean allowSSL() {
		return VirusScanner.scanAllowed;
	}

	public boolean allowExternalSend(String sender, String recipient) {
		return true;
	}

	public String checkSenderIPForImmediateReject(String ip) {
		try {
			String message = null;

			// A status of 0 on entry makes this call responsible for rollback on failure and for
			// the shutdown in the finally block.
			boolean shutdown = host.getStatus() == 0;

			try {

				// The DNSBL lookup runs only when the IP is not on the administrator blacklist and
				// the reject property is true. A non-null reply from checkRBL means the IP is
				// listed.
				if (((Boolean) host.invokeService("MailService", "isBlackListedIp", ip)).booleanValue()) { //$NON-NLS-1$ //$NON-NLS-2$
					message = "your SMTP server is blacklisted by the administrator"; //$NON-NLS-1$
				} else {
					if (host.getProperties().getBooleanDefault("Mail.AntiSpam.DNSBL.Reject", false)) { //$NON-NLS-1$

						// Check this IP
						message = (String) host.invokeService("AntiSpam", "checkRBL", ip); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (message != null) {
						message = "your SMTP server is blacklisted by the DNSBL service " + message; //$NON-NLS-1$
					}
				}

				// Null means the sender is not rejected.
				return message;
			} catch (Throwable e) {
				host.logError(e);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e2) {
						LeveledLogger.getInstance().log(0, e2);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						host.getLogger().log(0, e);
					}
				}
			}

			// Reached only after a failure, so an error in either lookup lets the sender through.
			return null;
		} catch (Throwable t) {
			// Anything escaping the inner handling, for example from getStatus, is rethrown
			// unchanged.
			throw sneakyThrow(t);
		}
	}

	/**
	 * @see com.welrelor.mail.daemon.ServerSettings#allowFaxDelivery()
	 */
	public String allowFaxDelivery() {
		// Null means fax delivery is allowed.
		if (!VirusScanner.scanAllowed) {
			return reasonText;
		}
		return null;
	}

	public String scan(String fileName) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				return (String) host.invokeService("VirusScan", "scan", fileName);
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						host.getLogger().log(0, e);
					}
				}
			}

			// A failed scan call yields null, the same as the service returning nothing.
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public boolean bounceOnVirus() {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				return ((Boolean) host.invokeServiceNoArgs("VirusScan", "isBounceEmail")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						host.getLogger().log(0, e);
					}
				}
			}

			// A failed service call counts as "do not bounce".
			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public boolean useVirusScan() {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				return ((Boolean) host.invokeServiceNoArgs("VirusScan", "isScanEnabled")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						host.getLogger().log(0, e);
					}
				}
			}

			// A failed service call counts as "scanning disabled".
			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public String resolveDomainAlias(String domain) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				return normalizeDomain(domain);
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						host.getLogger().log(0, e);
					}
				}
			}

			// On failure the caller gets the domain back unnormalized.
			return domain;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private String normalizeDomain(String domain) throws Exception {
		if (domain != null) {
			// Strip the brackets of an address literal such as [203.0.113.1]
			if (domain.length() > 2 && domain.charAt(0) == '['
					&& domain.charAt(domain.length() - 1) == ']') {
				// The length check leaves the bare string "[]" unchanged.
				domain = domain.substring(1, domain.length() - 1);
			}

			for (int i = 0; i < domainAliases.length; i++) {
				if (domain.equals(domainAliases[i])) {
					domain = getDefaultDomain();

					break;
				}
			}
		}
		// Every path, including a null domain, ends in the alias service.
		return (String) host.invokeService("MailAlias", "resolveDomainAlias", domain);
	}

	public String getDefaultDomain() {
		return Session2.getCurrentUser();
	}

	public void notifyDirectStore(File fileLocation) {
		DirectInDaemon.getinstance().wakeUp();
	}

	public void notifyPOP3Action(int action, String[] uids) {
		try {
			boolean shutdown = host.getStatus() == 0;
			// With both flags off, the call does nothing, and no rollback or shutdown happens
			// either.
			if (markReadAfterPop3 || deleteAfterPop3) {
				try {
					String methodName;

					// Action 1 maps to marking messages read and action 2 to deleting them. Each
					// returns early, before the finally block, when its own flag is off.
					switch (action) {
					case 1:
						if (markReadAfterPop3) {
							methodName = "markReadMessagesFromPOP3Id";
						} else {
							return;
						}
						break;
					case 2:
						if (deleteAfterPop3) {
							methodName = "deleteMessagesFromPOP3Id";
						} else {
							return;
						}
						break;
					default:
						host.getLogger().log(0,
								"Unknown pop3 action type:" + action);

						return;
					}

					host.handleCode(2);

					// The messages are found by the login of the current user and the given POP3
					// ids.
					host.invokeService("MailService", methodName, domainDao.findUserById(UserDomain.getCurrentId())
							.getLogin(), uids);
				} catch (Throwable t) {
					host.logError(t);
					if (shutdown) {
						try {
							host.rollback();
						} catch (Exception e) {
							LeveledLogger.getInstance().log(0, e);
						}
					}
				} finally {
					if (shutdown) {
						try {
							host.shutdown();
						} catch (Exception e) {
							host.getLogger().log(0, e);
						}
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public boolean isLocal(String domain) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				domain = normalizeDomain(domain);

				// The domain is local when the DAO knows a community by its normalized name.
				return domainDao.existsCommunity(domain);
			} catch (Throwable t) {
				host.getLogger().log(0, t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			}

			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public String translateAddress(String username, String domain) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				domain = normalizeDomain(domain);

				if (detectTimeLimitedAddresses) {
					// Detect a time-limited address such as name.120910:
					// while the date has not passed, use the root name
					// (name); once it has, reject the address.
					int length = username.length();
					// For a name of length 11, the dot must be at index 4 and the digits at
					// indexes 5 to 10.
					if (length > 7 && username.charAt(length - 7) == '.') {
						boolean gotDate = true;
						for (int i = length - 6; i < length && gotDate; i++) {
							if (!Character.isDigit(username.charAt(i))) {
								gotDate = false;
							}
						}

						if (gotDate) {
							// Got a 6 digit date to test
							try {
								Date d;
								synchronized (dateFormat) {
									// SimpleDateFormat parses leniently by default, so an
									// out-of-range month or day rolls over instead of throwing
									// ParseException.
									d = dateFormat.parse(username
											.substring(length - 6, length));
								}

								if (d != null) {
									Calendar expiry = new GregorianCalendar();
									expiry.setTime(d);
									// The address stays valid until 23:59 local time on the suffix
									// day. Seconds stay at zero from the parsed date.
									expiry.set(Calendar.HOUR_OF_DAY, 23);
									expiry.set(Calendar.MINUTE, 59);
									if (expiry.getTime().getTime() > System
											.currentTimeMillis()) {
										// So still in date
										username = username.substring(0,
												length - 7);
									} else {
										// Expired
										return null;
									}
								} else {
									return null;
								}
							} catch (ParseException e) {
								// Not a date: keep the name as it is
							}
						}
					}
				}

				// deAlias normalizes the domain again on its own, which is harmless because
				// normalization is repeatable.
				username = deAlias(username, domain);

				// An unknown login, like an expired suffix, gives null, meaning the address is not
				// accepted.
				if (domainDao.isValidLogin(username, domain)) {
					return username + '@' + domain;
				}
			} catch (Throwable t) {
				host.getLogger().log(0, t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			}

			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public String deAlias(String username, String domain) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				// Now de-alias
				if (isLocal(domain)) {
					// isLocal normalized its own copy of the domain, so the local variable is
					// normalized here before the alias lookup.
					domain = normalizeDomain(domain);

					String aliased = (String) host.invokeService(
									"MailAlias", "resolveAlias", domain, username);
					// A null result means there is no alias, so the name is kept.
					if (aliased == null) {
						return username;
					}

					username = aliased;
				}
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			}

			// A failure keeps whatever name was reached so far.
			return username;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public String getInboxName(String userToId, String domainName) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				domainName = normalizeDomain(domainName);
				long domainId = domainDao.getIdByName(domainName);
				// For example, user "u1" in a domain with id 255 gives the inbox name "u1_ff".
				return userToId + '_' + Long.toHexString(domainId);
			} catch (Throwable t) {
				host.logError(t);
				if (shutdown) {
					try {
						host.rollback();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			}

			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public boolean auhenticateUser(String username, String password, String domain) {
		try {
			boolean shutdown = host.getStatus() == 0;
			try {
				String dontUpdateCommunity;
				// "name--x" splits into login "name" and third argument "x". Without "--", the
				// third argument is null.
				int sep = username.indexOf("--");
				if (sep == -1) {
					dontUpdateCommunity = null;
				} else {
					dontUpdateCommunity = username.substring(sep + 2);
					username = username.substring(0, sep);
				}

				domainDao.updateDomain(username, password, dontUpdateCommunity, domain);
				
				// Success means only that updateDomain did not throw. Unlike the other callbacks,
				// a failure here is logged but not rolled back.
				return true;
			} catch (Throwable t) {
				host.logError(t);
			} finally {
				if (shutdown) {
					try {
						host.shutdown();
					} catch (Exception e) {
						LeveledLogger.getInstance().log(0, e);
					}
				}
			}

			return false;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public synchronized String getId() {
		// With counter value 26, the id is the prefix followed by "1a". The counter is static and
		// increments once per call.
		return idPrefix + Long.toHexString(idCounter++);
	}

	public ConfigProperties getProperties() {
		return properties;
	}

	public void init(ServerContext host)
			throws Exception {
		this.host = host;
		instance = this;
		domainDao = host.getSecurityManager();
		// Settings come from the Mail.EmbeddedServer subset. The first DirectIn spool path is
		// added before loadSettings and before the daemon is built from this plugin.
		properties = host.getProperties().subset("Mail.EmbeddedServer"); //$NON-NLS-1$
		SpoolPaths inPaths = new SpoolPaths(host.getProperties(), "Mail.DirectIn");
		properties.put("internalDirectPath", inPaths.getPath(0));
		idPrefix = Long.toHexString(System.currentTimeMillis()) + "_"
				+ RandomStrings.generate(4) + "_";

		loadSettings(properties);
		mailServer = new MailServer(this);
		// Loaded after the daemon is constructed, so normalizeDomain relies on it only once init
		// has finished.
		domainAliases = IpAddresses.getLocalAddresses();
		// Registration is the last step, so propertiesUpdated can run only after every field above
		// is set.
		host.invokeService("Configuration", "registerPropertiesChangeListener", this);
	}

	private void loadSettings(ConfigProperties properties)
			throws Exception {
		markReadAfterPop3 = properties.getBoolean("SynchronizeWebmailWithPOP3Read",
				false);
		deleteAfterPop3 = properties.getBoolean("SynchronizeWebmailWithPOP3Delete",
				false);
		// This flag defaults to true through getBooleanDefault. The two POP3 flags default to
		// false.
		detectTimeLimitedAddresses = properties.getBooleanDefault("DetectTimeLimitedEmailAddresses",
				true);
	}

	public void propertiesUpdated() throws Exception {
		// Rebuilds the property subset and spool path the same way init does, then passes them to
		// the running daemon.
		this.properties = host.getProperties().subset("Mail.EmbeddedServer"); //$NON-NLS-1$
		SpoolPaths inPaths = new SpoolPaths(host.getProperties(), "Mail.DirectIn");
		properties.put("internalDirectPath", inPaths.getPath(0));
		loadSettings(properties);
		mailServer.reconfigure(properties);
	}

	public void validate(ConfigProperties properties) throws Exception {
	}

	/**
	 * Starts the embedded mail server
	 */
	public void start() {
		// Must follow init, which creates mailServer.
		mailServer.init();
	}

	public void destroy() throws Exception {
		mailServer.shutdown();
	}

	public static void storeMessageInInbox(String newUserId, String recipient, InputStream messageIn, String from)
			throws Exception {
		if (instance != null) {
			// Here recipient holds a domain. It is normalized once here and again inside
			// getInboxName.
			recipient = instance.resolveDomainAlias(recipient);

			mailServer.storeMessage(newUserId + '@' + recipient, instance.getInboxName(newUserId,
					recipient), messageIn, from);
		}
	}

	public static void removeInbox(String newUserId, String domainName)
			throws Exception {
		// Before init both static helpers do nothing.
		if (instance != null) {
			try {
				String inBoxName = instance.getInboxName(newUserId, domainName);
				// Failures are logged, not thrown, despite the throws clause.
				mailServer.deleteFromQueue(inBoxName);
			} catch (Exception e) {
				LeveledLogger.getInstance().log(0, e);
			}
		}
	}

	public static void deleteMessageFromInbox(String userToId, String domainName, String msgId) {
		// Deletion happens only when POP3 delete synchronization is on. Failures are logged at
		// level 2.
		if (instance != null && instance.deleteAfterPop3) {
			try {
				String inBoxName = instance.getInboxName(userToId, domainName);
				mailServer.deleteFile(inBoxName, msgId);
			} catch (Throwable e) {
				LeveledLogger.getInstance().log(2, e);
			}
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so "throw sneakyThrow(t)" compiles
		// without a throws clause. The method never returns normally.
		throw (T) thrown;
	}

}
