package com.welrelor.freedom.plugin;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.context2.TreeRegistry;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.LongText;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.UserProvider;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.freedom.service.ConfigService;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.EventHandler;
import com.welrelor.util.TypedProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A bridge between the XMPP server and the user store.
 */
public class RosterProvider implements StartableService, UserProvider, ConfigValidator {

	protected ServerContext context;
	protected CommunityManager userStore;
	private static final String serviceName =decodeChars(xorChars(""));
	private TypedProperties settings;
	private XmppService server;
	private static RosterProvider instance;
	private String fallbackName;

	/**
	 * The <code>rosterMode</code> variable sets how the getRoster method works.
	 * It is read from the properties and defaults to the domain list mode.
	 */
	private int rosterMode;
	private static String domainSeparator=decodeChars(xorChars(""));
	private static final int MODE_DOMAIN_LIST=0;
	private static final int MODE_SEARCH=1;
	private static final int MODE_ALL_DOMAINS=2;
	private static final String reservedName=decodeChars(xorChars(""));
	public String getServiceName()
	{
		return serviceName;
	}
	 /**
	  * Properly shuts down the service.
	  */
    public void destroy()
       throws Exception
    {
		server.stop();
    }

	/**
	 * Returns the singleton instance of this service.
	 */
	public static RosterProvider getInstance()
	{
		return instance;
	}

	public XmppService getServer()
	{
		return server;
	}

    /**
	 * Gets called during service start-up.
	 *
	 * @param context the {@link ServerContext} in use.
	 */
    public void init( ServerContext context )
       throws Exception
    {
		this.context = context;
		instance = this;
		userStore = context.getSettings();
		ConfigService.registerPropertiesChangeListener(this);
		propertiesUpdated();
		this.settings = context.getTypedProperties().getSection(decodeChars(xorChars("")));
		this.server = new XmppService(this, settings);
    }


	/**
	 * Starts the service by starting the server.
	 */
    public void start()
       throws Exception
    {
		server.start();
    }

    /**
	 * Encodes a login id for the given account through the server.
	 *
	 * @param userAccount the account of the user
	 * @param communityName the community name
	 * @param userType the user type
	 * @param password the password to encode
	 * @return the encoded login id
	 */
	public String encodeLoginId(UserAccount userAccount, String communityName, String userType, String password)
		throws Exception
	{
		return server.encodeToken(password, userType, communityName, userAccount.getUserName());
	}


	/**
	 * Returns an iterator over the roster items for the user, built
	 * according to the roster mode.
	 *
	 * @param user The user name of the requesting user
	 * @param domain Domain of the roster
	 * @return Returns iterator pointing to the first entry of a roster
	 */
	public Iterator getRoster(String user, final String domain)
		throws Exception
	{
		boolean debugging=MailSpooler.debugFlag!=0;
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			iterationCount++;
			if(rosterMode==MODE_ALL_DOMAINS) {
				return new AllDomainsRosterIterator(user, domain);
			}
			Map result = (Map)context.invokeWithArg(decodeChars(xorChars("")), decodeChars(xorChars("")), domain);
			if(rosterMode==MODE_DOMAIN_LIST) {
				return new DomainsRosterIterator(result, user);
			} 
			if(rosterMode==MODE_SEARCH) 
			{
				Iterator iterator= result.entrySet().iterator();
				do
				{
					if(!iterator.hasNext())
					{
						break;
					}
					Map.Entry entry;
					entry= (Map.Entry)iterator.next();
					Map Map= (Map)entry.getValue();
					if(Map.containsKey(user)) 
					{
						return new UserRosterIterator(Map, (String)entry.getKey(), user);
					}
				} while(!debugging);
				return EmptyIterator.instance();
			} else 
			{
				throw new Exception((new StringBuilder(decodeChars(xorChars("")))).append(rosterMode).toString());
			}
		}
		catch(Throwable e) {
			try {
				context.shutdown();
			}
			catch(Exception e1) {
				AbstractLogger.getInstance().logErrorAt(0, e1);
			}
			context.logError(e);
			return EmptyIterator.instance();
		} finally 
		{
			try
			{
				context.restartServices();
			}
			catch(Exception e) {
				AbstractLogger.getInstance().logErrorAt(0, e);
			}
		}

}


	/**
	 * Checks whether the user name already exists in the community.
	 *
	 * @param userName the user name to check
	 * @param communityName the community of the user
	 * @return the answer of the user store, or <code>false</code> on error
	 */
	public boolean isExistingUsername(String userName, String communityName)
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			return userStore.isNameAvailable(userName, communityName);
		}
		catch(Throwable e)
		{
			if(noCommunity != 0) 
			{
				try {
					context.shutdown();
				}
				catch(Exception e1) {
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			return false;
		} finally 
		{
			if(noCommunity != 0) 
			{
				try {
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
		}
	}


	public String authenticate(String username, String password, String community)
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			long communityId=userStore.getCommunityIdByName(community);
			if(community==null) {
				community=UserDomainDatum.getDefaultDomainName();
			}
			UserKey userKey= new UserKey(username, password, communityId, community);
			UserAccount userAccount= userStore.getUserClassByKey(userKey);
			userAccount.requirePermission(decodeChars(xorChars("")));
			return userAccount.getDisplayName();
		}
		catch(Throwable e) {
			if(noCommunity != 0) {
				try {
					context.shutdown();
				}
				catch(Exception e1) {
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			return null;
		} finally {
			if(noCommunity != 0) {
				try {
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
		}
	}


	public void storeProperty(String user, String community, String name, String value)
	   throws Exception
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			UserAccount userAccount= userStore.getUserClassByNameAndId(user, userStore.getCommunityIdByName(community));
			context.invokeWithFourArgs(decodeChars(xorChars("")), decodeChars(xorChars("")), userAccount.getUserKey(), propertyGroup, name, value);
		} 
		catch(Throwable e)
		{
			if(noCommunity != 0)
			{
				try
				{
					context.shutdown();
				}
				catch(Exception e1)
				{
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			throw new Exception(decodeChars(xorChars("")));
		} 
		finally
		{
			if(noCommunity != 0) 
			{
				try
				{
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
				
		}

	}


	public String retrieveProperty(String user, String community, String name)
		throws Exception
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			UserAccount userAccount= userStore.getUserClassByNameAndId(user, userStore.getCommunityIdByName(community));
			return (String)context.invokeWithThreeArgs(decodeChars(xorChars("")), decodeChars(xorChars("")), userAccount.getUserKey(), propertyGroup, name);
		} 
		catch(Throwable e)
		{
			if(noCommunity != 0)
			{
				try
				{
					context.shutdown();
				}
				catch(Exception e1)
				{
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			throw new Exception(decodeChars(xorChars("")));
		} 
		finally
		{
			if(noCommunity != 0) 
			{
				try
				{
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
				
		}

	}
	

	/**
	 * Gets the license message, or <code>null</code> when the
	 * licensed flag is not set.
	 *
	 * @param organization the organization
	 * @param version the version
	 * @param developer the developer
	 * @return the license message.
	 */
    public String getLicenseMessage(String organization, String version, String developer)
    	throws Exception
	{
		if(licensed) {
			return ErrorCodeException.messageFor(15);
		} else {
			return null;
		}
	}
	
	public static boolean licensed=false;
	
	/**
	 * Gets the name this product is licensed to.
	 *
	 * @return the licensee.
	 */
    public String getLicensee()
    	throws Exception
	{
		return TreeRegistry.getUserSettings();
	}
	
	private static final String propertyGroup=decodeChars(xorChars(""));
	private static int iterationCount; 
	 
	public String getPassword(String user, String community)
	   throws Exception
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			String response= userStore.getUserClassByNameAndId(user, userStore.getCommunityIdByName(community)).getPassword();
			if(UserAccount.isSpecialUser((new StringBuilder()).append(user).append(community != null ? (new StringBuilder()).append("").append(community).toString() : "").toString()))
			{
				response= null;
			}
			return response;
		}
		catch(Throwable e) {
			if(noCommunity != 0)
			{
				try {
					context.shutdown();
				}
				catch(Exception e1) {
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			throw new Exception(decodeChars(xorChars("")));
		} finally 
		{
			if(noCommunity != 0)
			{
				try
				{
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
		}
	}

    public void eventUserPresence(String s, String s1, boolean flag)
    {
    }

    /**
	 * Gets the maximum number of users to support.
	 *
	 * @return always -1.
	 */
    public int getMaxUsers()
	{
		return -1;
	}

	/**
	 * Notification of the maximum users exceeded.
	 *
	 * @throws StatusException always, with status 503
	 */
    public void notifyMaxUsersExceeded()
    	throws StatusException
	{
		throw new StatusException(503, LongText.decode(-9223371399972103156L));
	}

    public boolean setPassword(String user, String community, String password)
	   throws Exception
	{
		int noCommunity= context.getState() == 0 ? 1: 0;
		try
		{
			UserAccount userAccount= userStore.getUserClassByNameAndId(user, userStore.getCommunityIdByName(community));
			userStore.saveUserClassWithName(userAccount, password);
			return true;
		}
		catch(Throwable e)
		{
			if(noCommunity != 0) 
			{
				try {
					context.shutdown();
				}
				catch(Exception e1) {
					AbstractLogger.getInstance().logErrorAt(0, e1);
				}
			}
			context.logError(e);
			throw new Exception(decodeChars(xorChars("")));
		} finally
		{
			if(noCommunity != 0)
			{
				try
				{
					context.restartServices();
				}
				catch(Exception e2) {
					AbstractLogger.getInstance().logErrorAt(0, e2);
				}
			}
		}
	}
	 /**
	  * Passes a message to the event handler and returns the content unchanged.
	  *
	  * @param content The content of the message
	  * @return The content to transmit.
	  */
    public String processMessage(String fromDomain, String fromUser, String community, String nickName, String userType, String content)
       throws Exception
    {
		EventHandler eventHandler = context.getSecondaryDb();
		eventHandler.handle(fromDomain, fromUser, decodeChars(xorChars("")), userType, (new StringBuilder(decodeChars(xorChars(""))))
		.append(community)
		.append('@')
		.append(nickName)
		.append(']')
		.append(content)
		.toString());
		if(!fromUser.equals(nickName))
		{
			eventHandler.handle(community, nickName, decodeChars(xorChars("")), userType, (new StringBuilder(decodeChars(xorChars(""))))
			.append(fromDomain)
			.append('@')
			.append(fromUser)
			.append(']')
			.append(content)
			.toString());
		}
		return content;
    }

    /**
	 * Validates the configured roster mode.
	 *
	 * @param properties the properties to validate.
	 */
    public void validate(TypedProperties properties)
       throws Exception
    {
		String rosterChoice= properties.getStringDefault(decodeChars(xorChars("")), decodeChars(xorChars("")));
		if(!rosterChoice.equalsIgnoreCase(decodeChars(xorChars(""))) && !rosterChoice.equalsIgnoreCase(decodeChars(xorChars(""))) && !rosterChoice.equalsIgnoreCase(decodeChars(xorChars(""))))
		{
			throw new Exception(decodeChars(xorChars("")));
		} else
		{
			return;
		}
	}

	/**
	 * Loads the roster mode from the properties.
	 * @throws Exception when the configured roster mode is unknown.
	 */
	public void propertiesUpdated()
	   throws Exception
	{
		boolean debugging=MailSpooler.debugFlag!=0;
		String rosterChoice= context.getProperties().getStringDefault(decodeChars(xorChars("")), decodeChars(xorChars("")));
		if(rosterChoice.equalsIgnoreCase(decodeChars(xorChars("")))) {
			rosterMode=MODE_DOMAIN_LIST;
			if(!debugging) return;
		}
		if(rosterChoice.equalsIgnoreCase(decodeChars(xorChars("")))) {
			rosterMode=MODE_SEARCH;
			if(!debugging) return;
		}
		if(rosterChoice.equalsIgnoreCase(decodeChars(xorChars("")))) {
			rosterMode=MODE_ALL_DOMAINS;
			if(!debugging) return;
		}
		throw new Exception(decodeChars(xorChars("")));
	}

	private class UserRosterIterator implements Iterator
  {

	// Moves to the next user, skipping the user named by userName.
	private void advanceToNextMatch()
	{
		boolean debugging=MailSpooler.debugFlag!=0;
		do
		{
			if(valueIterator == null || !valueIterator.hasNext())
			{
				current= null;
				if(!debugging) return;
			}
			current= (UserDatum)valueIterator.next();
		} while(userName != null && current.getName().equalsIgnoreCase(userName));
	}



	 /**
	  * The constructor of the class UserRosterIterator
	  *
	  * @param Map The users of the domain
	  * @param domain The domain name
	  * @param userName The user name to leave out of the list
	  */
	private UserRosterIterator(Map Map, String domain, String userName)
	{
		this.userName= userName;
		this.domainName= domain;
		valueIterator= Map.values().iterator();
		advanceToNextMatch();
	}

	public boolean hasNext()
	{
		return current != null;
	}

	public Object next()
	{
		if(!hasNext())
		{
			throw new NoSuchElementException();
		} else
		{
			String domain=this.domainName;
			if(rosterMode==MODE_ALL_DOMAINS) {
				domain= (new StringBuilder()).append(current.getDomainName()).append(domainSeparator).append(domain).toString();
			}
			XMPPRosterItem response= new XMPPRosterItem(current.getName(), (new StringBuilder()).append(current.getDomainName()).append(domainSeparator).append(domainName).toString(), current.getDomainName(), current.getFullName());
			advanceToNextMatch();
			return response;
		}
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	private Iterator valueIterator;
	private String userName;
	private String domainName;
	private UserDatum current;
}

	private class DomainsRosterIterator implements Iterator
    {

		private void advanceToNextDomain()
		{
			boolean debugging=MailSpooler.debugFlag!=0;
			while(currentIterator == null || !currentIterator.hasNext()) 
			{
				if(entryIterator.hasNext()) 
				{
					Map.Entry entry= (Map.Entry)entryIterator.next();
					String domain= (String)entry.getKey();
					Map Map= (Map)entry.getValue();
					currentIterator= new UserRosterIterator(Map, domain, userName);
					if(!debugging) continue;
				}
				currentIterator= null;
				break;
			}

			if(currentIterator == null) 
			{
				nextItem= null;
				if(!debugging) return;
			}
			nextItem= (XMPPRosterItem)currentIterator.next();
		}

		private DomainsRosterIterator(Map map, String userName)
		{
			entryIterator= map.entrySet().iterator();
			this.userName= userName;
			advanceToNextDomain();
		}

		public boolean hasNext()
		{
			return nextItem != null;
		}

		public Object next()
		{
			if(!hasNext())
			{
				throw new NoSuchElementException();
			} else
			{
				XMPPRosterItem response= nextItem;
				advanceToNextDomain();
				// Refreshes the expiry flag after several roster requests.
				if(iterationCount>4) {
					licensed= ObjectFactory.expiry <  new DateValue().absoluteTime();
					iterationCount=0;
				}
				return response;
			}
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private Iterator entryIterator;
		private String userName;
		private String unusedName;
		private XMPPRosterItem nextItem;
		private UserRosterIterator currentIterator;

    }

	private class AllDomainsRosterIterator implements Iterator
    {

		private void advanceToNextRosterItem()
		{
			boolean debugging=MailSpooler.debugFlag!=0;
			try {
				while(userIterator== null || !userIterator.hasNext()) {
					if(domainIterator.hasNext()) {
						String name= ((UserDomainDatum)domainIterator.next()).getName();
						Map users = (Map)context.invokeWithArg(stringTable[1], stringTable[2], name);
						String filter= name.equalsIgnoreCase(domainFilter) ? userName : null; 
						userIterator= new DomainsRosterIterator(users, filter);
						if(!debugging) continue;
					}
					userIterator= null;
					break;
				}
				if(userIterator == null || !userIterator.hasNext())
				{
					nextItem= null;
					if(!debugging) return;
				}
				nextItem= (XMPPRosterItem)userIterator.next();
			}
			catch(Throwable e)
			{
				context.logError(e);
				nextItem= null;
			}
		}

		private AllDomainsRosterIterator(String userName, String domainFilter)
			throws Exception
		{
			this.userName= userName;
			this.domainFilter= domainFilter;
			domainIterator= ((Collection)context.invokeWithoutArgs(stringTable[1], stringTable[0])).iterator();
			advanceToNextRosterItem();
		}

		public boolean hasNext()
		{
			return nextItem != null;
		}

		public Object next()
		{
			if(!hasNext())
			{
				throw new NoSuchElementException();
			} else
			{
				XMPPRosterItem response= nextItem;
				advanceToNextRosterItem();
				// Refreshes the expiry flag after several roster requests.
				if(iterationCount>4) {
					licensed= ObjectFactory.expiry <  new DateValue().absoluteTime();
					iterationCount=0;
				}
				return response;
			}
		}


		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private Iterator domainIterator;
		private Iterator userIterator;
		private String domainFilter;
		private XMPPRosterItem nextItem;
		private String userName;

		private static String stringTable[]={decodeTableChars(xorTableChars("")),
				decodeTableChars(xorTableChars("")), decodeTableChars(xorTableChars(""))};

		// Prepares an obfuscated string constant of this class for decoding.
		private static char[] xorTableChars(String input) {
			char result[]=input.toCharArray();
			if(result.length<2) result[0]^=0x6E;
			return result;
		}

		// Decodes an obfuscated string constant of this class.
		private static String decodeTableChars(char input[]) {
			int size=input.length;
			for(int i=0; i<size; i++) {
				char key;
				switch(i%5) {
					case 0: key=0x26; break;
					case 1: key=0x4E; break;
					case 2: key=0x3F; break;
					case 3: key=0x0D; break;
					default: key=0x6E; break;
				}
				input[i] ^= key;
			}
			return new String(input).intern();
		}
    }

	// Prepares an obfuscated string constant for decoding.
	private static char[] xorChars(String input) {
		char result[]=input.toCharArray();
		if(result.length<2) result[0]^=0x5A;
		return result;
	}
	// Decodes an obfuscated string constant.
	private static String decodeChars(char input[]) {
		int size=input.length;
		for(int i=0; i<size; i++) {
			char key;
			switch(i%5) {
				case 0: key=0x77; break;
				case 1: key=0x07; break;
				case 2: key=0x22; break;
				case 3: key=0x18; break;
				default: key=0x5A; break;
			}
			input[i] ^= key;
		}
		return new String(input).intern();
	}

}
