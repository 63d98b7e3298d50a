package com.welrelor.freedom.policy;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.files.TreeBuilder;
import com.welrelor.freedom.mail2.PropertyService;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.Reporter;
import com.welrelor.util.TypedProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Provides rosters, authentication, passwords and user properties to the
 * XMPP component from the account store.
 * <p>
 * The roster mode decides which users are returned: every group of the
 * user's domain, only the group containing the user, or every domain.
 *
 * @noinspection deprecation
 */
public class RosterService implements Startable, UserProvider, ConfigListener
{
  /** The context this service runs in */
  protected ServerContext session;

  /** The store in which users and accounts are kept */
  protected AccountService userStore;

  /** Name returned by {@link #getServiceName()} */
  private static final String serviceName =
  	decodeString(toMaskedChars(""));

  /** The settings for this service */
  private TypedProperties settings;

  /** The XMPP component bridge */
  private XmppComponent server;

  /** The most recently initialised instance */
  private static RosterService instance;

  /** Currently unused */
  private String pendingDomain;

  /** Mode of operation */
  private int rosterMode;
  /** Every group of the user's domain */
  private static final int MODE_USERS = 0;
  /** Only the group that contains the user */
  private static final int MODE_DOMAIN = 1;
  /** Every domain */
  private static final int MODE_ALL = 2;

  /** Currently unused */
  private static final String unusedString =
  	decodeString(toMaskedChars(""));

  /** Counts roster requests; the license is rechecked after a few of them. */
  private static int callCount;

  /** Namespace under which user properties are stored */
  private static final String propertyNamespace =
  	decodeString(toMaskedChars(""));


  /** Decoded string constants */
  private static String[] encodedStrings =
  {
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  	decodeString(toMaskedChars("")),
  };

  /** Placed between a user's domain name and the roster group key */
  private static String domainSeparator = decodeString(toMaskedChars(
  	""));

  /**
   * Returns the name of this service.
   * @return the service name.
   */
  public String getServiceName()
  {
    return serviceName;
  }

  /**
   * Clean-up
   */
  public void destroy()
		throws Exception
	{
    server.stop();
	}

  /**
   * Allows other objects to get a hold of the most recently launched session.
   * @return the most launched instance of this service.
   */
  public static RosterService getInstance()
  {
  	return instance;
  }

  /**
   * Returns the Roster bridge.
   * @return get at the interface to the Roster itself.
   */
  public XmppComponent getServer()
  {
  	return server;
  }

  /**
   * Initializes this service and creates the XMPP component.
   *
   * @param mainSession
   *          the parent session associated with this service
   * @throws Exception
   *           if a problem occurs.
   */
  public void init(
    ServerContext mainSession)
		throws Exception
  {
    session = mainSession;
    instance = this;
    userStore = mainSession.getServerConfig();

		// Register so that we find out when properties are updated

    PropertyService.registerPropertiesChangeListener(this);
    propertiesUpdated();

    settings = mainSession.getConfigStore().subset(encodedStrings[15]);

		server = new XmppComponent(this, settings);
  }

  /**
   * Starts the XMPP component.
   *
   * @throws Exception
   *           if the component cannot be started.
   */
  public void start()
  	throws Exception
  {
    server.start();
  }

	/**
	 * Encodes the login id of a user through the XMPP component.
	 *
	 * @param user the user account.
	 * @param host the host name
	 * @param domain the domain name
	 * @param component the name of the component.
	 * @return the encoded login id.
	 */
	public String encodeLoginId(
		UserAccount user,
		String host,
		String domain,
		String component)
		throws Exception
	{
		return server.encryptToken(component, domain, host, user.getLoginName());
	}

	/**
	 * Implementation of UserProvider interface. Returns an iterator of
	 * XMPPRosterItems that XMPP will add to user's roster.
	 */
	public Iterator getRoster(
		String user,
		String domain)
		throws Exception
	{
		boolean abort = MailSpooler.abortFlag;

		try
		{
			RosterService.callCount++;

			if (rosterMode == MODE_ALL)
			{
				return new AllDomainsRosterIterator(user, domain);
			}
			else
			{
				Map roster = (Map)session.invoke8(
					encodedStrings[10], encodedStrings[11], domain);
				if (rosterMode == MODE_USERS)
				{
					return new DomainRosterIterator(
						roster, user);
				}
				else
				if (rosterMode == MODE_DOMAIN)
				{
					Iterator domains =
						roster.entrySet().iterator();
					while (domains.hasNext())
					{
						Map.Entry next =
							(Map.Entry)domains.next();
						Map users = (Map)next.getValue();
						if (users.containsKey(user))
						{
							return new UserRosterIterator(
								users, (String)next.getKey(), user);
						}
						if (abort)
							break;
					}
					return EmptyIterator.getInstance();
				}
			}

			throw new Exception(encodedStrings[12] + rosterMode);
		}
		catch (Throwable e)
		{
			try
			{
				session.restart();
			}
			catch (Exception e2)
			{
				AbstractLogger.getInstance().logException(0,e2);
			}
			session.reportError(e);
			return EmptyIterator.getInstance();
		}
		finally
		{
			try
			{
				session.shutdown();
			}
			catch (Exception e2)
			{
				AbstractLogger.getInstance().logException(0,e2);
			}
		}
	}

  /**
   * Checks to see if the username corresponds to a valid & known domain
   * user.
   * @param username to be checked
   * @param domain of the user account
   */
  public boolean isExistingUsername(String username, String domain)
  {
  	boolean localTransaction = session.getState() == 0;
  	try
  	{
	    return userStore.isValidPair(username, domain);
	  }
	  catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  	session.reportError(e);
	  	return false;
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
				{
			    session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  }
  }

	/**
	 * Successful authentication is indicated by non-null return.
	 *
	 * @param username the user name.
	 * @param userAuth the credential supplied by the user.
	 * @param domain the domain; the default domain is used when null.
	 */
	public String authenticate(
		String username,
		String userAuth,
		String domain)
	{
  	boolean localTransaction = session.getState() == 0;
  	try
  	{
 	   	long domainID = userStore.getCountByName(domain);

			if (domain ==  null)
			{
				domain = UserDomainDatum.getDefaultDomainName();
			}
			UserKey toAuth = new UserKey(username, userAuth, domainID, domain);
    	UserAccount toAuthUser = userStore.findByKey(toAuth);
    	toAuthUser.checkPermission(encodedStrings[16]);
			
			return toAuthUser.getFullName();
		}
		catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  	session.reportError(e);
	  	return null;
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
				{
			    session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  }
	}

	/**
	 *
	 * @param username String
	 * @param domain String
	 * @param property String
	 * @param propertyValue String
	 */
	public void storeProperty(
		String username,
		String domain,
		String property,
		String propertyValue)
		throws Exception
	{
  	boolean localTransaction = session.getState() == 0;
  	try
		{
			long accountID = userStore.getCountByName(domain);
	    Object obj = userStore.findByNameAndId(username, accountID);

	    session.invoke5(
	    	encodedStrings[14], encodedStrings[13],
		   	((UserAccount)obj).getUserKey(), propertyNamespace, property,
	    	propertyValue);
		}
		catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  	session.reportError(e);
	  	throw new Exception(encodedStrings[4]);
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
				{
			    session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  }
	}

	/**
	 *
	 * @param username String
	 * @param domain String
	 * @param property String
	 * @return String
	 */
	public String retrieveProperty(
		String username,
		String domain,
		String property)
		throws Exception
	{
  	boolean localTransaction = session.getState() == 0;
  	try
		{
			long accountID = userStore.getCountByName(domain);
    	Object obj = userStore.findByNameAndId(username, accountID);

			return (String)session.invoke6(
	    	encodedStrings[14], encodedStrings[17], ((UserAccount)obj).getUserKey(),
	    	propertyNamespace, property);
		}
	  catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  	session.reportError(e);
	  	throw new Exception(encodedStrings[4]);
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
			  {
					session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0, e2);
				}
			}
	  }
	}

	/**
	 * If there is a license problem, return a message.
	 *
	 * @return the license message, or null when there is none.
	 */
	public String getLicenseMessage(
		String username,
		String password,
		String domain)
		throws Exception
	{
		if (RosterService.licenseValid)
			return CodedException.buildMessage(15);

		return null;
	}

	/**
	 * Returns the licensee.
	 *
	 * @return the licensee.
	 */
	public String getLicensee()
		throws Exception
	{
		return TreeBuilder.getUserSettings();
	}

	/**
	 *
	 * @return String
	 */
	public String getPassword(String user, String domain)
	  throws Exception
	{
  	boolean localTransaction = session.getState() == 0;
  	try
		{
			long accountID = userStore.getCountByName(domain);
	    Object obj = userStore.findByNameAndId(user, accountID);

			String encodedPassword = ((UserAccount)obj).getPassword();
			if (encodedPassword.equals(encodedStrings[3]))
			{
				encodedPassword = null;
			}

			return encodedPassword;
		}
		catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
			session.reportError(e);
	  	throw new Exception(encodedStrings[4]);
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
			  {
					session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  }
	}

	/**
	 * Presence events are ignored.
	 *
	 * @param user the user name.
	 * @param domain the domain of the user.
	 * @param isConnected whether the user is connected.
	 */
	public void eventUserPresence(
		String user,
		String domain,
		boolean isConnected)
	{
	}

	/**
	 * There is no user limit.
	 *
	 * @return -1.
	 */
	public int getMaxUsers()
	{
		return -1;
	}

	/**
	 * Called back by the bridge when the maximum number of users is exceeded.
	 *
	 * @throws ServiceException always, with code 503.
	 */
	public void notifyMaxUsersExceeded()
		throws ServiceException
	{
		throw new ServiceException(503, BitEncoder.encodeLower(-9223371399972103156L));
	}

	/**
	 * Sets the password of a user account.
	 *
	 * @param user String
	 * @param domain String
	 * @param password String
	 * @return boolean
	 */
	public boolean setPassword(
		String user,
		String domain,
		String password)
		throws Exception
  {
  	boolean localTransaction = session.getState() == 0;
  	try
		{
			long domainID = userStore.getCountByName(domain);
			UserAccount acc = userStore.findByNameAndId(user, domainID);

			userStore.saveAccountWithName(acc, password);

			return true;
		}
		catch (Throwable e)
	  {
			if (localTransaction)
			{
				try
				{
					session.restart();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
			session.reportError(e);
	  	throw new Exception(encodedStrings[4]);
	  }
	  finally
	  {
			if (localTransaction)
			{
				try
			  {
					session.shutdown();
				}
				catch (Exception e2)
				{
					AbstractLogger.getInstance().logException(0,e2);
				}
			}
	  }
  }

	/**
	 * Reports a message for the sender and, when the domains differ, for the
	 * recipient.
	 *
	 * @param senderUserpart the local part of the sender's address.
	 * @param senderDomain the domain of the sender.
	 * @param recipientUserpart the local part of recipient's address.
	 * @param recipientDomain the domain of the recipient
	 * @param admin String
	 * @param body contents
	 * @return the message body, unchanged
	 */
	public String processMessage(
		String senderUserpart,
		String senderDomain,
		String recipientUserpart,
		String recipientDomain,
		String admin,
		String body)
		throws Exception
	{
		Reporter stats = session.getStatistics();
		stats.report(senderUserpart, senderDomain, encodedStrings[2],
								 admin, encodedStrings[0] + recipientUserpart + '@' +
								 recipientDomain + ']' + body);
		if (!senderDomain.equals(recipientDomain))
		{
			stats.report(recipientUserpart, recipientDomain, encodedStrings[2],
									 admin, encodedStrings[1] + senderUserpart +
									 '@' + senderDomain + ']' + body);
		}

		return body;
	}

  /**
   * Checks that the roster mode setting holds one of the known values.
   * @param acc the properties to check.
   */
  public void validate(TypedProperties acc)
  	throws Exception
  {
  	String prefix = acc.getStringDefault(encodedStrings[7], encodedStrings[5]);
  	if (!prefix.equalsIgnoreCase(encodedStrings[5]) &&
  			!prefix.equalsIgnoreCase(encodedStrings[6]) &&
  			!prefix.equalsIgnoreCase(encodedStrings[9]))
  		throw new Exception(encodedStrings[8]);
  }

	/**
	 * Reads the roster mode from the configuration.
	 */
	public void propertiesUpdated()
		throws Exception
	{
		boolean abort = MailSpooler.abortFlag;
    String prefix = session.getConfigStore().getStringDefault(encodedStrings[7], encodedStrings[5]);
		if (prefix.equalsIgnoreCase(encodedStrings[5]))
		{
			rosterMode = MODE_USERS;

			if (!abort)
			return;
		}
		if (prefix.equalsIgnoreCase(encodedStrings[6]))
		{
			rosterMode = MODE_DOMAIN;

			if (!abort)
			return;
		}
		if (prefix.equalsIgnoreCase(encodedStrings[9]))
		{
			rosterMode = MODE_ALL;

			if (!abort)
			return;
		}

		throw new Exception(encodedStrings[8]);
	}

	/**
	 * Masks the first character of strings shorter than two characters.
	 *
	 * @param value the string literal.
	 * @return the characters of the value.
	 */
	private static char[] toMaskedChars(String value)
	{
		char[] masked = value.toCharArray();
		if (masked.length < 2)
		{
			masked[0] ^= 0x6a;
		}
		return masked;
	}

  /**
	 * Unmasks the characters with a five-value XOR key.
	 *
	 * @return String plain text form of chars argument.
	 */
	private static String decodeString(char[] chars)
	{
		char[] decoded = chars;
		int len = decoded.length;
		for (int i = 0; i < len; i++)
		{
			char value = decoded[i];

			switch (i % 5)
			{
				case 0:
				value ^= '?';
				break;

				case 1:
				value ^= '!';
				break;

				case 2:
				value ^= '\31';
				break;

				case 3:
				value ^= 'y';
				break;

				default:
				value ^= 'j';
				break;
			}

	    decoded[i] = value;
		}
		return new String(decoded).intern();
	}

	/**
	 * True once the license deadline has passed; rechecked by the roster
	 * iterators.
	 */
	public static boolean licenseValid = false;

	/**
	 * Iterates the users of one roster group, skipping the filtered user.
	 */
	private class UserRosterIterator implements Iterator
	{
		private Iterator datums;
		private String userFilter;
		private String domainName;
		private UserDatum current;

		/**
		 * Constructor
		 */
		private UserRosterIterator(
			Map roster,
			String domain,
			String userFilter)
		{
			this.userFilter = userFilter;
			domainName = domain;
			datums = roster.values().iterator();
			advance();
		}

		/**
		 * Moves to the next user that is not filtered out.
		 */
		private void advance()
		{
			boolean abort = MailSpooler.abortFlag;
			do
			{
				if (datums == null || !datums.hasNext())
				{
					current = null;
					if (!abort)
						return;
				}
				current = (UserDatum)datums.next();
			}
			while (userFilter != null &&
						 current.getName().equalsIgnoreCase(userFilter));
		}

		/**
		 * See interface docs.
		 */
		public boolean hasNext()
		{
			return current != null;
		}

		/**
		 * See interface docs.
		 */
		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			String boundUser = domainName;
			if (rosterMode == MODE_ALL)
				boundUser = current.getDomainName() + domainSeparator + boundUser;

			XMPPRosterItem saveCurrent = new XMPPRosterItem(current.getName(),
	      	current.getDomainName() + domainSeparator + domainName, current.getDomainName(),
	      	current.getFullName());

			advance();
			return saveCurrent;
		}

		/**
		 * See interface docs.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Iterates the users of every group in a roster map.
	 */
	private class DomainRosterIterator implements Iterator
	{
		/** The fields of this iterator. */
		private Iterator domainEntries;
		private String userFilter;
		private  UserRosterIterator userIterator;
		private XMPPRosterItem nextItem;

		private DomainRosterIterator(
			Map roster,
			String userFilter)
		{
			domainEntries = roster.entrySet().iterator();
			this.userFilter = userFilter;
			advance();
		}

		/**
		 * Moves to the next item, opening the next group when needed.
		 */
		private void advance()
		{
			boolean abort = MailSpooler.abortFlag;
			while (userIterator == null || !userIterator.hasNext())
			{
				if (domainEntries.hasNext())
				{
					Map.Entry nextEntry = (Map.Entry)domainEntries.next();
					String correctDomain = (String)nextEntry.getKey();
					Map usersInDomain = (Map)nextEntry.getValue();
					userIterator = new UserRosterIterator(
						usersInDomain, correctDomain, userFilter);
					if (!abort)
						continue;
				}
				userIterator = null;
				break;
			}

			if (userIterator == null)
			{
				nextItem = null;
				if (!abort)
					return;
			}
			nextItem = (XMPPRosterItem)userIterator.next();
		}

		/**
		 * See interface docs.
		 */
		public boolean hasNext()
		{
			return nextItem != null;
		}

		/**
		 * See interface docs.
		 */
		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			XMPPRosterItem saveNext = nextItem;
			advance();

			if (RosterService.callCount > 4)
			{
				RosterService.licenseValid =
					RequestFactory.deadline < new TimeStamp().getAbsoluteTime();

				RosterService.callCount = 0;
			}

			return saveNext;
		}

		/**
		 * See interface docs.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Iterates the rosters of all domains. The user is filtered out only in
	 * the domain matching the domain filter.
	 */
	private class AllDomainsRosterIterator implements Iterator
	{
		/** The fields of this class. */
		private Iterator domainIterator;
		private Iterator userIterator;
		private String userFilter;
		private String domainFilter;
		private XMPPRosterItem nextItem;

		/**
		 * See class description.
		 */
		private AllDomainsRosterIterator(
			String userFilter,
			String domainFilter)
			throws Exception
		{
			this.userFilter = userFilter;
			this.domainFilter = domainFilter;

			Object obj = session.invoke9(
	    	encodedStrings[0], encodedStrings[1]);
	    Collection domains = (Collection)obj;
			domainIterator = domains.iterator();
			advance();
		}

		/**
		 * Moves to the next item, opening the next domain when needed.
		 */
		private void advance()
		{
			boolean abort = MailSpooler.abortFlag;
			try
			{
				while (userIterator == null || !userIterator.hasNext())
				{
					if (domainIterator.hasNext())
					{
						String nextDomain = ((UserDomainDatum)domainIterator.next()).getName();

						Map domainMap = (Map)session.invoke8(
							encodedStrings[0], encodedStrings[2], nextDomain);

						String correctUser = nextDomain.equalsIgnoreCase(domainFilter) ?
							userFilter : null;

						userIterator =
							new DomainRosterIterator(domainMap, correctUser);
						if (!abort)
							continue;
					}
					userIterator = null;
					break;
				}

				if (userIterator == null || !userIterator.hasNext())
				{
					nextItem = null;
					if (!abort)
						return;
				}
				nextItem = (XMPPRosterItem)userIterator.next();
				return;
			}
			catch (Throwable e)
			{
				session.reportError(e);
				nextItem = null;
			}
		}

		/**
		 * See interface docs.
		 */
		public boolean hasNext()
		{
			return nextItem != null;
		}

		/**
		 * See interface docs.
		 */
		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();

			XMPPRosterItem saveNext = nextItem;
			advance();

			if (RosterService.callCount > 4)
			{
				RosterService.licenseValid =
					RequestFactory.deadline < new TimeStamp().getAbsoluteTime();

				RosterService.callCount = 0;
			}
			return saveNext;
		}

		/**
		 * See interface docs.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/** Decoded string constants */
		private static String[] encodedStrings =
		{
	  	decodeString(toMaskedChars("")),
	  	decodeString(toMaskedChars("")),
	  	decodeString(toMaskedChars(""))
	  };
		
		/**
		 * Masks the first character of strings shorter than two characters.
		 *
		 * @param value the string literal
		 * @return the characters of the value
		 */
		private static char[] toMaskedChars(String value)
		{
			char[] masked = value.toCharArray();
			if (masked.length < 2)
			{
				masked[0] ^= 0x2c;
			}
			return masked;
		}

		/**
		 * Unmasks the characters with a five-value XOR key.
		 *
		 * @param masks the masked characters.
		 * @return a plain text form of chars argument.
		 */
		private static String decodeString(char[] masks)
		{
			char[] decoded = masks;
			int len = decoded.length;
			for (int i = 0; i < len; i++)
			{
				char value = decoded[i];

				switch (i % 5)
				{
					case 0:
					value ^= 'o';
					break;

					case 1:
					value ^= '%';
					break;

					case 2:
					value ^= '\f';
					break;

					case 3:
					value ^= '"';
					break;

					default:
					value ^= ',';
					break;
				}

		    decoded[i] = value;
			}
			return new String(decoded).intern();
		}
	}
}
