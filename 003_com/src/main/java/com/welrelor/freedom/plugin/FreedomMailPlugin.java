/*
 * Connects the mail server's delivery layer to the account, mailing-list, antispam, virus-scan and
 * mail-storage services by implementing the host callbacks the server calls during SMTP and POP3
 * sessions. init must run first: it stores the context, account manager and configuration section,
 * builds the shared static MailServer with this object as its host, collects the local IP
 * addresses and starts an hourly timer that resets the listener's rate counters. Most callbacks
 * follow one pattern: record whether the context state is 0 on entry, delegate to a service, and
 * turn any failure into a logged null, false or message result. In that state, the finally block
 * calls restartServices, and on failure shutdown is called first. For the String callbacks, null
 * means accept or no change, and non-null text is the rejection or error to report.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.cache.StorageConfig;
import com.welrelor.freedom.embed.MarkerHeaderCodec;
import com.welrelor.freedom.embed.ReferenceHeaderCodec;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.ImapImportService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MailingListManager;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.service.WhiteListService;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.delivery.MailFooter;
import com.welrelor.mail.delivery.MailListener;
import com.welrelor.mail.delivery.MailServer;
import com.welrelor.mail.delivery.MailServerHost;
import com.welrelor.mail.delivery.MailingListSettings;
import com.welrelor.mail.delivery.SmtpForwardingRule;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.TypedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;

public class FreedomMailPlugin implements StartableService, MailServerHost, ConfigValidator {

	/**
	 * Server context passed to init; every callback reads its state, logger and typed properties
	 * through it, so no callback may run before init.
	 */
	protected ServerContext context;
	/**
	 * Account and community lookups used to map login names and user keys to accounts and
	 * community ids.
	 */
	protected CommunityManager accountManager; 
	
	private static final String serviceName = xorDecode(toXorChars(""));
	/**
	 * Configuration section for this plugin, taken from the server properties in init and again in
	 * propertiesUpdated; init also writes the storage directory and one copied server property
	 * into it.
	 */
	private TypedProperties properties;
	/**
	 * Static counter shared by every instance; only getId reads or advances it.
	 */
	private static long idCounter;
	/**
	 * Per-start prefix for generated ids: the start time in hex followed by four random
	 * characters, so ids from separate runs differ even though the counter part restarts.
	 */
	private String idPrefix;
	/**
	 * Static so that the static cleanStores can reach it; it stays null until init builds it.
	 */
	private static MailServer smtpServer;
	/**
	 * Set in init to the most recently initialised plugin; getInstance returns null before that.
	 */
	private static FreedomMailPlugin instance;
	
	private boolean markReadAfterPop3, bodyCheckEnabled;
	/**
	 * Local IP addresses of this machine, filled in init; resolveDomainAlias swaps a bracketed
	 * sender domain that matches one of them for the default domain.
	 */
	private static String[] ignoredDomains;
	/**
	 * Built once in init by wrapping the context's base URL between two configured strings, and
	 * handed out by getSentByAuthorizedMeHeader.
	 */
	private String sentByAuthorizedMeHeader;

    /**
     * Text table decoded at class load by xorDecode; callers index it by position, so entries must
     * not be reordered or removed without updating every index.
     */
    private static final String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };

    
	
	/**
	 * Held in stored form until the static block below turns it into readable text.
	 */
	private static String unlicensedMessage = xorDecode(toXorChars(""));

	static {
		// the message is stored reversed
		StringBuffer sb = new StringBuffer(unlicensedMessage);
		// Reversing first undoes the reversed storage, and Base64 decoding then yields the text
		// that allowFaxDelivery returns when the scanning service is off.
		sb.reverse();
		unlicensedMessage = Base64.decodeToString(sb.toString());
	}
	
	
	
	
	public void destroy() throws Exception {
		
		smtpServer.tick();
	}

	public String getServiceName() {
		
		return serviceName;
	}

	public void init(ServerContext context) throws Exception {
        
	    // The flag is captured before any setup, so the TNode toggle at the end depends on its
	    // value at entry and not on anything init changes.
	    int counter = MailSpooler.debugFlag;
	    
		this.context = context;
		
		// Published before the rest of setup, so getInstance can return an object whose init later
		// throws.
		instance = this;
		
		accountManager = context.getSettings();
		
		// Everything below that reads or writes properties depends on this section, so this line
		// has to come first.
		properties = context.getTypedProperties().getSection(strings[29]);
		
		StorageConfig storageConfig = new StorageConfig(context.getTypedProperties() , strings[34]);
		
		// Stores the first storage directory from the storage configuration in the section under a
		// fixed key, so code reading the section sees the resolved path.
		properties.put(strings[40], storageConfig.getDir(0));
		
		// Copies a server-wide property into the section, using the given default when the server
		// property is absent.
		properties.put(strings[36], context.getTypedProperties().getProperty(strings[41], strings[42]));
		
		
		idPrefix = Long.toHexString(System.currentTimeMillis())
					+ ""
					+ RandomUtil.randomString(4) 
					+ "";
		
		// Settings are loaded before the MailServer is created from this host.
		loadSettings(properties);
		
		smtpServer = new MailServer(this);
		
		
		// Collected once at start; addresses gained later are not picked up.
		ignoredDomains = IpAddresses.getLocalAddresses();
		
		// Registers this object with another service through the context's reflective invoke,
		// passing itself as the argument.
		this.context.invokeWithArg(strings[43], strings[44], this); 
		
		
		// The check defaults to true when the key is missing; if it is set false, init throws
		// here, after the server has been built and registered.
		if(!properties.isTrueOrDefault(strings[39], true)) {
			
			throw new Exception(strings[35]);
		}
		

		sentByAuthorizedMeHeader = strings[37] + this.context.getBaseUrl() + strings[38];
		
		// Computes the first timer run as the next full hour, e.g. at 14:37:12 adding one hour
		// gives 15:37:12, and zeroing minute and second gives 15:00:00; milliseconds keep their
		// current value.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		// hourly from the next full hour; host counters are cleared at midnight
		context.getTimer().scheduleAtFixedRate(new TimerTask() {
			public void run() {

				// Sender counters are reset on every hourly run, while host counters are reset
				// only by the run that falls in hour 0, so host limits span a whole day.
				MailListener.clearSenderCounters();
				Calendar cal = new GregorianCalendar();
				if (cal.get(Calendar.HOUR_OF_DAY) == 0)
					MailListener.clearHostCounters();
			}
		}, cal.getTime(), 1000 * 60 * 60);
		
		
		// A nonzero flag captured at entry flips the global TNode switch once per init call, so
		// two inits with the flag set cancel each other out.
		if(counter != 0)
            TNode.enabled = !TNode.enabled;
	}

	
	public static FreedomMailPlugin getInstance() {
		
		return instance;
	}

	
	public String getSentByAuthorizedMeHeader() {
	    
	    return sentByAuthorizedMeHeader;
	}
	
	
	public void start() {
		
		smtpServer.shutdown();
	}

	public TypedProperties getProperties() {
		
		return properties;
	}
	
	
	
	/**
	 * Synchronized so that read-and-increment of the shared counter gives each caller a distinct
	 * value; e.g. a counter of 255 yields the prefix followed by "ff".
	 */
	public synchronized String getId() {
		
		long id = idCounter;
		idCounter ++;
		
		return idPrefix + Long.toHexString(id);
	}
	

	private UserAccount resolveAccount(String accountName) throws Exception {
	    
	    String domainName = null;
	    
	    if(context.getTypedProperties().isTrueOrDefault(strings[47], true)) {
		    
	        int i = accountName.indexOf('@');
	        if(i != -1) {

	            domainName = accountName.substring(i+1);
	            accountName = accountName.substring(0, i);
	        }
	    }
	    
	    
		Domain domainUR = accountManager.getUsageRecordByName(domainName);
		
		UserAccount userAccount = accountManager.getUserClassByNameAndId(accountName, domainUR.getDomainId());

		return userAccount;
	}
	
	

	
	/**
	 * Returns null when the account resolves and is usable. Otherwise it returns the message of
	 * the exception raised, including the security exception built for status 3, which names the
	 * account and the source.
	 */
	public String isValidUserAccount(String accountName, String secureSource) {

		// Captured before any work so the finally block acts on the state at entry, even if the
		// call itself changes the state.
		boolean inRemoteService = context.getState() == 0;
		try {
			UserAccount userAccount = resolveAccount(accountName);

			accountManager.deleteUserClass(userAccount);
			
			if(userAccount.getStatus() == 3) {
				
				throw new FreedomSecurityException(strings[7], strings[9] + userAccount.getQualifiedName() + strings[8] + secureSource);
			}

			return null;

		} catch (Throwable e) {

		    context.logError(e);
		    
			return e.getMessage();
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
		}

	}
	
	
	
	/**
	 * Returns null on success or the text to report on failure. The domain comes from the first
	 * '@' when that split is enabled; otherwise it comes from an alternative separator, where the
	 * domain is taken from two characters past the separator's start. After registration, the
	 * resolved account is touched and bound to the session id and source in SessionHolder.
	 */
	public String auhenticateUser(String accountName, String password, String sessionId, String secureSource) {

		
		boolean inRemoteService = context.getState() == 0;
		
		try {
			String domain = null;
			
		    if(context.getTypedProperties().isTrueOrDefault(strings[47], true)) {
			    
		        int i = accountName.indexOf('@');
		        if(i != -1) {

		            domain = accountName.substring(i+1);
		            accountName = accountName.substring(0, i);
		        }
		    }
		    
		    if(domain == null) {
		        
		        int i = accountName.indexOf(strings[45]);
	            if(i != -1) {

	                domain = accountName.substring(i+2);
	                accountName = accountName.substring(0, i);
	            }
	        }
			
			// Called before any account lookup, so a failure here skips binding and goes straight
			// to the catch blocks.
			accountManager.registerCommunityWithOwner(accountName, password, domain, secureSource); 

			UserAccount userAccount;
			
			if(domain != null) {

			    userAccount = resolveAccount(accountName + '@' + domain);
			    
			    userAccount.touchIfAutoTouch();
			    

				// Binds the user key to this session so later calls on the same session can find
				// the user; releaseResources removes the binding.
				SessionHolder.bind(userAccount.getUserKey(), sessionId, secureSource);
				
				return null;
			}
			
			
			userAccount = resolveAccount(accountName);
			
			if(MailSpooler.debugFlag == 0) {

	            userAccount.touchIfAutoTouch();
				SessionHolder.bind(userAccount.getUserKey(), sessionId, secureSource);

				return null;
			}
			
			userAccount = resolveAccount(accountName + '@' + domain);

			userAccount.touchIfAutoTouch();

			SessionHolder.bind(userAccount.getUserKey(), sessionId, secureSource);

			return null;
			
		} catch (FreedomSecurityException e) {
			
			context.logError(e);
			return e.getMessage();
			
		} catch (LogicException e) {
			
		    // Only logic failures clear the session for the source; security failures keep it and
		    // return their own message.
		    accountManager.clearSession(secureSource);
			context.logError(e);
			return e.getMessage();
			
		} catch (Throwable e) {

			context.logError(e);
			
			// Unexpected errors return a fixed configured message rather than the exception text.
			return strings[46];
			
		} finally {
			
			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
		}
			
	}
	
	
	/**
	 * Returns the alias target, or the input address unchanged if resolution fails, so a lookup
	 * error never drops a recipient.
	 */
	public String deAlias(String emailAddress, String sender) {

		boolean inRemoteService = context.getState() == 0;
		try {
			return resolveDomainAlias(emailAddress, sender);
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return emailAddress;
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
		}
	}

	
	/**
	 * The expired-date suffix is removed from the local part before the mailing-list manager
	 * checks whether it is local; a null local part is passed through unchanged.
	 */
	public boolean isLocalAddress(String localPart, String hostname, boolean strictComparison) {

		boolean inRemoteService = context.getState() == 0;
		try {
			if(localPart != null)
			    localPart = MailUtil.removeExpiredDateSuffix(localPart, false);
			
			return MailingListManager.instance.isLocalAddress(localPart, hostname, strictComparison);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return false;
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
		}
	}

	
	
	/**
	 * Asks another service through the context whether the domain is local and casts the result to
	 * Boolean; any failure, including a null result, ends up as false.
	 */
	public boolean isLocalDomain(String domain) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			return (Boolean)context.invokeWithArg(strings[2], strings[1], domain);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return false;
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
		}
	}
	
	
	
	
	
	/**
	 * Does nothing unless mark-read-after-POP3 is enabled and at least one POP3 id is given;
	 * otherwise it marks those messages read for the resolved account.
	 */
	public void notifyPOP3End(String userName, Set popIds) {

		if(markReadAfterPop3 && popIds != null && popIds.size() > 0) {

			boolean inRemoteService = context.getState() == 0;
			try {
				
				// Switches the context mode before resolving the account and touching mail
				// storage.
				context.setMode(2);
	
				UserAccount userAccount = resolveAccount(userName);

				if(markReadAfterPop3 && popIds != null && popIds.size() > 0)
					MailService.instance.markReadMessagesFromPOP3Id(userAccount.getUserKey(), popIds);
				
			} catch (Throwable e) {
	
				context.logError(e);
				
				if(inRemoteService) {
					
					try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
				}
	
			} finally {
	
				if(inRemoteService) {
					
					try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
				}
			}
		}
	}
	
	
	/**
	 * The file argument is not used; the call only wakes the incoming mail service so it picks up
	 * newly stored items without waiting for its next cycle.
	 */
	public void notifyDirectStore(File newMmsNotif) {

		IncomingMailService.getinstance().wakeUp();
	}

	
	public String getDefaultDomain() {
		
		return UserDomainDatum.getDefaultDomainName();
	}

	

	/**
	 * A null sender is treated as the default domain. A bracketed domain literal such as "[x]"
	 * loses its brackets, becoming "x", and becomes the default domain if it matches a local
	 * address. The mailing-list manager then resolves the alias for that domain.
	 */
	private String resolveDomainAlias(String emailAddress, String sender ) throws Exception {
		
	    int i = MailSpooler.debugFlag;

	    if(sender == null) {

	        sender = getDefaultDomain();
	    }
	    
		// strip the brackets of a domain literal
		if(sender.length() > 2 && sender.charAt(0) == '[' && sender.charAt(sender.length() - 1) == ']') {

			sender = sender.substring(1, sender.length() - 1);

			// substitute to ourselves if IP address
			for(int j = 0; j < ignoredDomains.length; j ++) {

				if(sender.equals(ignoredDomains[j])) {

					sender = getDefaultDomain();
					// With the flag at 0, the scan stops at the first match; otherwise it keeps
					// comparing the already-substituted value against the remaining addresses.
					if(i == 0)
					    break;
				}
			}
		}

		return MailingListManager.instance.resolveAlias(emailAddress, sender);
	}
	
		
	/**
	 * Returns true unconditionally, so the server calls scan and filterAttachment for every
	 * attachment.
	 */
	public boolean useVirusScanOrFiltering() {
		
		return true;
	}


	/**
	 * Returns null when the scanner reports nothing. Any non-null scanner response is replaced by
	 * a configured prefix plus the original file name, so the scanner's own text never reaches the
	 * sender. Failures are logged and also return null.
	 */
	public String scan(String fileName, String originalFileName, String userKey) { 
		
		boolean inRemoteService = context.getState() == 0;
		try {
			File file = new File(fileName);

			long communityId = accountManager.getCommunityIdByKey(userKey);
			
			if(communityId == 0L) {
				
				communityId = Domain.getDefaultDomainId();
			}
			
			String response = VirusScanService.getInstance().scan(fileName);

			if(response != null)
				response = strings[6] + originalFileName;

			return response;
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}
	 
	
	/**
	 * Configured flag that defaults to true when absent.
	 */
	public boolean sendBounceOnNormalError() {
		
	    return context.getTypedProperties().isTrueOrDefault(strings[0], true);
	}
	
	
	
	/**
	 * Passes the attachment's original name, its size in bytes from the file on disk, and the
	 * user's community to the mail service. A community id of 0 means the key has no community, so
	 * the default domain's id is used instead.
	 */
	public String filterAttachment(boolean outgoing, String fileName,	String originalFileName, String userKey) {

		boolean inRemoteService = context.getState() == 0;
		try {
			File file = new File(fileName);

			long communityId = accountManager.getCommunityIdByKey(userKey);
			
			if(communityId == 0L) {
				
				communityId = Domain.getDefaultDomainId();
			}
			
			return MailService.instance.filterAttachment(outgoing, originalFileName, file.length(), communityId);
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}
	
	

	
	/**
	 * Returns null (allowed) when the scanning service is enabled, and otherwise the message
	 * decoded in the static block.
	 */
	public String allowFaxDelivery() {
		
		if(VirusScanService.enabled) {
			
			return null;
		}
		
		return unlicensedMessage;
	}
	
	
	/**
	 * A sender on the recipient's whitelist is accepted at once and skips the IP check. If the
	 * whitelist lookup fails, it is logged at level 2 and the IP check still runs, so a lookup
	 * error does not block mail. A null result accepts the recipient.
	 */
	public String checkRcptTo(InetAddress addr, String emailAddress, String recipient, boolean canSkipSPF) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			try {
				
				UserAccount  userAccount = accountManager.getUserClassByName(recipient);
				
				if(WhiteListService.instance.hasAddress(userAccount.getUserKey(), emailAddress)) {
				    
					return null;
				}
				
			} catch(Exception ee) {
				
			    Log.logErrorAtLevel(2, ee);
			}
			
			return AntispamService.instance.checkIpAddress(addr, canSkipSPF);
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}


	
	
	/**
	 * The first flag (default false) turns RBL checking on and the second (default true) picks its
	 * timing. When both are true, the check happens here, after MAIL FROM.
	 */
	public String checkSenderIPForRejectAfterMailFromWhenNotAuthorizedToRelay(
			String remoteIp) {

		if(context.getTypedProperties().isTrueOrDefault(strings[30], false) && context.getTypedProperties().isTrueOrDefault(strings[31], true)) {
			return checkRblList(remoteIp);
		}

		return null;
	}


	/**
	 * Runs the RBL check only when it is on and the timing flag is false, so at most one of the
	 * two sender-IP callbacks checks a given connection.
	 */
	public String checkSenderIPForImmediateReject(String remoteIp) {

		if(context.getTypedProperties().isTrueOrDefault(strings[30], false) && !context.getTypedProperties().isTrueOrDefault(strings[31], true)) {
			return checkRblList(remoteIp);
		}

		return null;
	}

	
	/**
	 * Logs at level 150 before and after the lookup. A listed IP yields a configured prefix plus
	 * the service's response; an unlisted IP or a failure yields null, so lookup errors let the
	 * sender through.
	 */
	private String checkRblList(String remoteIp) {
		
	    String response = null;
	    
		boolean inRemoteService = context.getState() == 0;
		
		try {
			
			AbstractLogger.getInstance().logMessageAt(150, strings[50]);
			
			response = AntispamService.instance.checkRBL(remoteIp);
			
			AbstractLogger.getInstance().logMessageAt(150, strings[49] + response);
			
			if(response != null) {

				response = strings[48] + response;
			}
			
			return response;
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;

		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}


	/**
	 * Returns true unconditionally, so no sender and recipient pair is refused here.
	 */
	public boolean allowExternalSend(String sender, String recipient) {
		
		return true;
	}	
	
	
	public void validate(TypedProperties properties) throws Exception {
	}
	

	/**
	 * Order matters: the section is fetched again first, then this object's flags are reloaded,
	 * then the server is given the same fresh section.
	 */
	public void propertiesUpdated() throws Exception {

		properties = context.getTypedProperties().getSection(strings[29]);
		loadSettings(properties);
		smtpServer.loadSettings(properties);
	}

	
	
	private void loadSettings(TypedProperties properties) throws Exception {

		// Mark-read defaults to false and body checking to true when the keys are missing.
		markReadAfterPop3 = properties.isTrueChecked(strings[32], false);
		bodyCheckEnabled = properties.isTrueOrDefault(strings[33], true);
	}


	
	/**
	 * Shares the flag with allowFaxDelivery, so both change together.
	 */
	public boolean isLicensed() {
		
		return VirusScanService.enabled;
	}


	/**
	 * Returns null when the domain is not local or the lookup fails. isLocalDomain runs its own
	 * restart handling before this method's block starts.
	 */
	public Iterator getMailingListAddresses(String listName, String domain) {
		
		Iterator iterator = null;
		if(isLocalDomain(domain)) {

			boolean inRemoteService = context.getState() == 0;

			try {
				
				iterator = MailingListManager.instance.getMailingListAddressesIterator(listName, domain);
				
			} catch(Throwable t) {

				context.logError(t);
				
				if(inRemoteService) {
					
					try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
				}

			} finally {

				if(inRemoteService) {

					try { context.restartServices(); } catch(Exception e) { context.getErrorLogger().logErrorAt(0, e); };
				}
			} 
		}
		
		return iterator;
	}

	
	/**
	 * True only when the recipient's account is a resource. Exceptions are logged at level 2 and
	 * give false without shutdown; only non-Exception throwables such as Errors reach the second
	 * handler.
	 */
	public boolean isAddressToBeForcedToLocalDelivery(String recipient) {

		boolean inRemoteService = context.getState() == 0;
		try {
			return accountManager.getUserClassByName(recipient).isResource();
				
		} catch (Exception e) {

		    Log.logErrorAtLevel(2, e);
		    
		    return false;
		    
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return false;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}



	/**
	 * Only mailing-list targets are checked; any other address returns null at once. When both the
	 * sender address and host are null, the check passes only if the debug flag is nonzero, so
	 * with the flag at 0 such a submission is refused. A refusal returns a configured message
	 * followed by list@account.
	 */
	public String isAuthorizedToSendTo(String emailAddressToSendTo, String userAccount, String emailAddress, String hostname) {

		boolean inRemoteService = context.getState() == 0;
		try {
			String retValue = null;
			if(MailingListManager.instance.isMailingList(emailAddressToSendTo, userAccount)) {
	
				boolean authorCheck;
				
				if(emailAddress == null && hostname == null) {

				    authorCheck = false;
				    if(MailSpooler.debugFlag != 0) {

				        authorCheck = MailingListManager.instance.isAuthorizedToSendToMailingList(emailAddressToSendTo, userAccount, emailAddress, hostname);
				    }

				} else {

				    authorCheck = MailingListManager.instance.isAuthorizedToSendToMailingList(emailAddressToSendTo, userAccount, emailAddress, hostname);
				}

				if(!authorCheck) {
					
					retValue = strings[10] + emailAddressToSendTo + '@' + userAccount;
				}
			}
			
			return retValue;
				
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}



	/**
	 * Maps the user key to its community, falling back to the default domain's id for 0, and asks
	 * the mail service whether body content is filtered there; false on failure.
	 */
	public boolean useCheckBody(String userAccount) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			long enterpriseId = accountManager.getCommunityIdByKey(userAccount);
			if(enterpriseId == 0L) {
				
				enterpriseId = Domain.getDefaultDomainId();
			}

			return MailService.instance.isFilterBodyContent(enterpriseId);
				
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return false;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}


	
	/**
	 * Calls a content filter through the context with the direction, the body and the community
	 * id. The result is returned as-is, so null from the filter and null from a failure look the
	 * same to the caller.
	 */
	public String filterBody(boolean outgoing, String body, String userAccount) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			long enterpriseId = accountManager.getCommunityIdByKey(userAccount);
			if(enterpriseId == 0L) {
				
				enterpriseId = Domain.getDefaultDomainId();
			}

			return (String)context.invokeWithThreeArgs(
					strings[20], strings[19], Boolean.valueOf(outgoing), body, 
					new Long(enterpriseId));
				
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}

	
	

	/**
	 * Same community fallback and invoke target as filterBody, but passes an iterator over the
	 * recipients to a different method of that service.
	 */
	public String filterAddresses(boolean outgoing, Collection rcptTos,	String userAccount) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			long enterpriseId = accountManager.getCommunityIdByKey(userAccount);
			if(enterpriseId == 0L) {
				
				enterpriseId = Domain.getDefaultDomainId();
			}

			return (String)context.invokeWithThreeArgs(
					strings[20], strings[28], Boolean.valueOf(outgoing), rcptTos.iterator(), 
					new Long(enterpriseId));
				
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}
	
	
	
	/**
	 * Static and safe to call before init, since it does nothing until smtpServer exists;
	 * otherwise the server purges stored entries older than the cutoff.
	 */
	public static void cleanStores(long cutoffDate) throws Exception {
		
		if(smtpServer != null) {
		
			smtpServer.purgeOlderThan(cutoffDate);
		}
	} 
	
	
	/**
	 * Returns the backup Bcc address the mailing-list manager holds for the sender, or null when
	 * there is none or the lookup fails.
	 */
	public String getAllBcc(String sender) {

		boolean inRemoteService = context.getState() == 0;
		try {
			return MailingListManager.instance.getBackupBcc(sender);
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}

	
	
	/**
	 * Resolves domain name to community id to that community's user, fetches the list record
	 * through the context, and copies its reply-to. A footer on the list is used for both internal
	 * and external mail. Returns null if any step fails.
	 */
	public MailingListSettings getMailingListSettings(String listName, String domain) {

		boolean inRemoteService = context.getState() == 0;
		try {
			UserAccount userClass = context.getSettings().getUserClassByCommunityId(context.getSettings().getCommunityIdByName(domain));
		
			MailingListDatum mailingList = (MailingListDatum)context.invokeWithTwoArgs(
					strings[2], strings[21], 
					userClass.getUserKey(), listName);
			
			MailingListSettings result = new MailingListSettings();
			
			result.replyTo = mailingList.getReplyTo();
			String footer = mailingList.getFooter();
			if(footer != null) {

				result.footer = new MailFooter();
				result.footer.externalFooter = true;
				result.footer.internalFooter = true;
				result.footer.footerText = footer;
			}
			
			return result;
				
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {

				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}
	
	
	public String getApplicationName() {
		
		return context.getHostName();
	}
	
	public String getHeaderSafeApplicationName() {
		
		return context.getBaseUrl();
	}

	/**
	 * A sender without '@' gets the default domain appended before the header is written, e.g.
	 * "ann" becomes "ann@" plus that domain. Errors are logged and never reach the caller.
	 */
	@Override
	public void addAuthenticatedSenderHeader(InternetHeaders headers,
			String sender) {

		try {

			if(sender.indexOf('@') == -1) {

				sender += '@' + Domain.getDefaultDomainName();
			}

			ReferenceHeaderCodec.writeHeader(headers, sender);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
		}
	}

	/**
	 * Errors are logged and swallowed, so the message goes on even if the header could not be
	 * removed.
	 */
	@Override
	public void removeAuthenticatedSenderHeaders(InternetHeaders headers) {
		
		try {

			ReferenceHeaderCodec.removeHeader(headers);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
		}
	}

	
	
	/**
	 * Records the authorised IP in a header through the marker codec; failures are only logged.
	 */
	@Override
	public void addAuthorizedIPHeader(InternetHeaders headers, String ip) {
		
		try {

			MarkerHeaderCodec.writeHeader(headers, ip);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
		}
	}

	@Override
	public void removeAuthorizedIPHeaders(InternetHeaders headers) {
		
		try {

			MarkerHeaderCodec.removeHeader(headers);
			
		} catch (Throwable e) {

			context.getErrorLogger().logErrorAt(0, e);
		}
	}



	/**
	 * Although declared to throw, failures are caught and returned as null, so callers must treat
	 * null as an error and not as an empty inbox.
	 */
	public List getInbox(String accountName) throws Exception {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			
			UserAccount userAccount = resolveAccount(accountName);
				
			return MailService.instance.getPOP3MailImplList(userAccount.getUserKey());
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
	}


	
	/**
	 * Deletes the listed POP3 ids from the resolved account's mailbox; failures are logged and not
	 * rethrown despite the throws clause.
	 */
	public void deletePop3Ids(String accountName, Collection popIdsToDelete) throws Exception {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			
			UserAccount userAccount = resolveAccount(accountName);
				
			MailService.instance.deleteMessagesFromPOP3Id(userAccount.getUserKey(), popIdsToDelete);
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}
		
	}


	/**
	 * Removes this thread's session binding first, then restarts services; shutdown is attempted
	 * only if restart itself throws.
	 */
	@Override
	public void releaseResources() {
		
		SessionHolder.unbind();
		
		try { context.restartServices(); } catch(Throwable ee) { context.getErrorLogger().logErrorAt(0, ee); 
			
			try { context.shutdown(); } catch(Throwable ee0) { context.getErrorLogger().logErrorAt(0, ee); }
		}
	}

	
	
	
	/**
	 * The key must map to a nonzero community, and that community's user must have a footer
	 * preference; otherwise null is returned. The footer always applies to external mail, and
	 * applies to internal mail only when the second preference matches the configured value,
	 * ignoring case.
	 */
	public MailFooter getMailFooter(String accountName) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			
			long communityId = accountManager.getCommunityIdByKey(accountName);
			
			if(communityId != 0) {
				
				UserAccount userAccount = accountManager.getUserClassByCommunityId(communityId);
				
				String footerText = UserPreferenceService.instance.getUserPreference(userAccount.getUserKey(), strings[26], strings[27]);
				if(footerText != null) {

					String shouldAppendHtml = UserPreferenceService.instance.getUserPreference(userAccount.getUserKey(), strings[23], strings[25]);

					MailFooter footer = new MailFooter();
					footer.footerText = footerText;
					footer.externalFooter = true;
					footer.internalFooter = shouldAppendHtml != null && shouldAppendHtml.equalsIgnoreCase(strings[22]);

					return footer;
				}
			}
			
			return null;
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
			return null;
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}		
	}

	
	/**
	 * Gives a custom unknown-mailbox reply, logged at level 150, only while IMAP import is
	 * enabled; otherwise null lets the server use its default text.
	 */
	@Override
	public String getCustomMailboxUnknownMessage(String accountName) {
		
		if(ImapImportService.instance.imapEnabled) {

			Log.logLevel(150, strings[4] + accountName + strings[3]);
			
			return strings[5];
		}
		
		return null;
	}



	
	/**
	 * Adds the recipient to the sender's whitelist when the preference is unset or matches the
	 * configured value, ignoring case; any other value leaves the whitelist unchanged.
	 */
	@Override
	public void addRecipientToWhitelist(String sender, String recipient) {
		
		boolean inRemoteService = context.getState() == 0;
		try {
			
			UserAccount userAccount = resolveAccount(sender);
			
			String xMode = UserPreferenceService.instance.getUserPreferenceLight(userAccount.getUserKey(), strings[23], strings[24]);
			if(xMode == null || xMode != null && xMode.equalsIgnoreCase(strings[22])) {
				
				WhiteListService.instance.addAddress(userAccount.getUserKey(), new WhiteListDatum(recipient), false);
			}
			
		} catch (Throwable e) {

			context.logError(e);
			
			if(inRemoteService) {
				
				try { context.shutdown(); } catch(Exception ee) { AbstractLogger.getInstance().logErrorAt(0, ee); };
			}
			
		} finally {

			if(inRemoteService) {
				
				try { context.restartServices(); } catch(Exception ee) { context.getErrorLogger().logErrorAt(0, ee); };
			}
		}		
		
	}



	
	/**
	 * Builds a block of header lines, with the server host name and envelope sender, a recipient
	 * line only when there is exactly one recipient, and the current date in RFC 822 form. The
	 * block is placed before the caller's stream, saved to the message store under entry type 3,
	 * and the queue is then flushed to start delivery.
	 */
	public void addMailToProcessingQueue(Envelope envelope, InputStream stream) throws Exception {
		
		StringBuffer headerBuffer = new StringBuffer();
		headerBuffer.append(strings[12]);

		headerBuffer.append(strings[18] + smtpServer.hostName + strings[17] + envelope.getSender());
		
		if(envelope.getRecipients().size() == 1) {
			
			MailAddress recipient = (MailAddress)envelope.getRecipients().iterator().next();
        
		headerBuffer.append(strings[11] + recipient.toString() + strings[16]);

		if(MailSpooler.debugFlag != 0) {

        headerBuffer.append("");
		}
        } else {
            
            headerBuffer.append(""); 
        }
        
        headerBuffer.append(strings[15] + new MailDateFormat().format(new Date()));
        headerBuffer.append(strings[14]);
        
        
        String headerString = headerBuffer.toString();

        // Header text is encoded with a configured charset name; an unknown name makes getBytes
        // throw before anything is stored.
        InputStream headerStream = new ByteArrayInputStream(headerString.getBytes(strings[13]));

        // Reads all of the header bytes first and then the original stream, so the stored message
        // begins with the new headers without copying the body.
        SequenceInputStream mailStream = new SequenceInputStream(headerStream, stream);

        smtpServer.messageStore.saveEntry(3, envelope, mailStream);
        
        // The store save comes first, so a flush never runs before the entry exists.
        MailServer.getInstance().flushQueue();
	}



	public void resetSMTPLimitCounters() {
		
		MailListener.clearHostCounters();
		MailListener.clearSenderCounters();
	}

	
	

	public SmtpForwardingRule getSmtpForwardingRule(String userAccount,	String sender) throws Exception {
		
		return MailService.instance.getSmtpForwardingRule(userAccount, sender);
	}
	

	
	/**
	 * Returns the string's characters for xorDecode. An input shorter than two characters has its
	 * first character XORed once here, so xorDecode applies a second XOR to that character.
	 */
	private static char[] toXorChars(String String1) {
		char c[] = String1.toCharArray();
		if (c.length < 2)
			c[0] ^= 0x48 ;
		return c;
	}

	// xor with a repeating five-character key
	private static String xorDecode(char[] c) {

		// Changes the array in place: each character is XORed with one of five key characters,
		// chosen by its index mod 5, so indices 0, 5 and 10 share a key. The result is interned,
		// so equal decoded texts share one String.
		for (int n = 0, length = c.length; n < length; n++) {
			char constant;

			switch (n % 5) {
			case 0:
				constant = 0x5C;
				break;
			case 1:
				constant = 0x38;
				break;
			case 2:
				constant = 0x53;
				break;
			case 3:
				constant = 0x4B;
				break;

			default:
				constant = 0x48;
				break;
			}

			c[n] ^= constant;
		}
		return new String(c).intern();
	}

}
