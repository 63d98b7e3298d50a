package com.welrelor.freedom.user;

import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserRegistrationException;
import com.welrelor.freedom.files.PathResolver;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.ServiceRegistry;
import com.welrelor.freedom.files.TreeBuilder;
import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.PropertyService;
import com.welrelor.freedom.mail2.SettingsStore;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.ExpandingProperties;
import com.welrelor.util.FileUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Management class for handling server users.
 *
 * @see UserAccount
 */
public class UserManager2 implements ConfigListener {
//-----------------------------------------------------------------------------

    /** Mappings from account properties to storage directory names. */
    protected StorageMapping[]	storageMappings;

    /** The folders whose contents are copied into new users' file systems. */
    protected SeedDirectory[]	seedDirectories;

    /** The logger for server messages. */
    protected AbstractLogger	logger;

    /** The absolute names of all the storage directories. */
    protected String[]		storageDirectories;

    /** The settings registry. */
    protected ConfigFlags	accountStore;

    /** The store for user information. */
    protected UserManager	dataStore;

    /** The server context used for creating users. */
    protected ServerContext	serviceContext;

    /** The reserved logins that nobody can use. */
    protected Map		reservedNames = new HashMap();

    /** Communities that are linked to new user records upon creation. */
    protected SharedLink[]	welcomeLinks;

    /** Further configured shared communities. */
    protected SharedLink[]	defaultLinks;

    static private final String	systemUserName;

    //--------------------------------------------------------------------------
    /**
     * A mapping from an account property to a storage directory name.
     */
    protected class StorageMapping {
	/** The property name. */
	String	name;
	/** The directory name. */
	String	directoryName;
    }

    //--------------------------------------------------------------------------
    /**
     * Information about a community that is linked to newly created user records.
     */
    protected class SharedLink {
	/** The name of the message board that contains the community. */
	String		boardName;
	/** The owner of the community. */
	String		owner;
	/** The name of the community. */
	String		shareName;
    }

    //--------------------------------------------------------------------------
    /**
     * A description of folders that contain directories to copy into
     * new users' file systems.
     */
    protected class SeedDirectory {
	/** The absolute path of the folder. */
	String		sourcePath;
	/** The path in the user's file system to which to copy it. */
	String		targetPath;
    }

    //--------------------------------------------------------------------------
    /**
     * Posts a link to a shared community onto a message board for a user.
     */
    private class MessageBoardPoster implements ThrowingRunnable {

	/** The user key of the user to use in the creation of the post. */
	private UserKey		userKey;
	/** The label for the name of the shared community being posted about. */
	private String		label;
	/** The name of the board on which to post. */
	private String		boardName;
	/** The user name of the user that owns the shared community. */
	private String		shareOwner;
	/** The name of the shared community being posted about. */
	private String		shareName;

	private static String[]	stringTable = {decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))};

	//----------------------------------------------------------------------
	/**
	 * Save relevant fields for later call to {@link UserManager2.MessageBoardPoster#run()}.
	 */
	MessageBoardPoster(UserKey userKey, String label, String boardName, String shareOwner, String shareName) {
	    this.userKey	= userKey;
	    this.label		= label;
	    this.boardName	= boardName;
	    this.shareOwner	= shareOwner;
	    this.shareName	= shareName;
	}

	//----------------------------------------------------------------------
	public void run() throws Exception {

	    try {
		MessageBoardDatum	datum	= new MessageBoardDatum(boardName);
		LinkData		data	= new LinkData();
		datum.getShareSettings().linkData = data;
		data.shareOwner = shareOwner;
		data.shareName  = shareName;

		serviceContext.invoke7(stringTable[1], stringTable[2], userKey, datum);
	    } catch (Exception x) {
		logger.logToTwoLevels(133, 2, stringTable[4] + shareName
			+ stringTable[0] + shareOwner
			+ stringTable[3]
			+ userKey.username + stringTable[5]);
		logger.logExceptionToTwoLevels(133, 2, x);
		throw new FreedomException();
	    }
	}

	private static char[] toChars(String s) {
	    char[] chars = s.toCharArray();
	    if (chars.length < 2) {
		chars[0] ^= 0x67;
	    }
	    return chars;
	}

	private static String decode(char[] chars) {
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		    case 0:
			key = 50;
			break;
		    case 1:
			key = 54;
			break;
		    case 2:
			key = 93;
			break;
		    case 3:
			key = 68;
			break;
		    default:
			key = 103;
			break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    return new String(chars).intern();
	}
    }

    //--------------------------------------------------------------------------

    /** The minimum length of a valid login. */
    private static int		minLoginLength;
    /** The minimum length of a valid username. */
    private static int		minUsernameLength;
    /** The minimum length of a valid password. */
    private static int		minPasswordLength;
    /** The minimum number of letters a valid password must have. */
    private static int		minPasswordLetters;
    /** The minimum number of non-letters a valid password must have. */
    private static int		minPasswordSymbols;

    public static int		maxUsers = 6;

    /** Installation identifier. */
    public static long		installationId;

    /** Set once more than 10000 users exist in a domain. */
    private boolean		userLimitReached;
    /** Set once more than 10000 domains exist. */
    private boolean		loginLimitReached;
//-----------------------------------------------------------------------------
    /**
     * Create a new user manager for managing users.
     *
     * @param	context			The server context used for
     *	creating users, cannot be <code>null</code>.
     * @param	userManager		that keeps track of all users.
     * @exception	Exception		If there is an exception in
     *	reading the configuration.
     */
    UserManager2(ServerContext context, UserManager userManager) throws Exception {
	boolean			controlFlag	= UserAccount.toggleFlag;

	TypedProperties		props	       = context.getConfigStore();

	this.dataStore = userManager;

	// Initialize storage mapping elements.
	TypedProperties	storageDirs	= props.subset(stringTable[85]);
	TypedProperties	storageMap	= props.subset(stringTable[91]);

	Vector		sms		= new Vector();
	Vector		sds		= new Vector();

	for (Enumeration e = storageMap.keys(); e.hasMoreElements();) {
	    String	name		= (String)e.nextElement();
	    String	dirName		= storageMap.getString(name);

	    StorageMapping	sm		= new StorageMapping();
		sm.name				= name;
		sm.directoryName	= dirName;
	    sms.addElement(sm);
	    sds.addElement(storageDirs.getStringChecked(dirName, true));
	    if (controlFlag)
		break;
	}

	this.storageMappings = (StorageMapping[])sms.toArray(new StorageMapping[0]);

	this.storageDirectories = (String[])sds.toArray(new String[0]);

	props		= props.subset(stringTable[28]);

	// Initialize seed directory info.
	Vector			seedDirs	= new Vector();
	TypedProperties		dirStore	= props.subset(stringTable[86]);
	for (Enumeration e = dirStore.propertyNames(); e.hasMoreElements();) {
	    String	name		= (String)e.nextElement();
	    String	dir		= dirStore.getString(name);
	    String	targetPath	= new StringBuffer().append("").append(name).append("").toString();

	    SeedDirectory	sd	= new SeedDirectory();
	    sd.sourcePath	       = dir;
	    sd.targetPath	       = targetPath;
	    seedDirs.add(sd);
	    if (controlFlag)
		break;
	}

	this.seedDirectories = (SeedDirectory[])seedDirs.toArray(new SeedDirectory[0]);

	ExpandingProperties	reservedLogins = (ExpandingProperties)props.subset(stringTable[88]);

	// Initialize cached configuration info.
	propertiesUpdated();

	// Record the reserved names.
	for (Enumeration e = props.subset(stringTable[87]).propertyNames(); e.hasMoreElements();) {
	    String	name		= (String)e.nextElement();
	    reservedNames.put(name, name);
	    if (controlFlag)
		break;
	}

	this.welcomeLinks = loadSharedLinks(props.subset(stringTable[89]));
	this.defaultLinks = loadSharedLinks(props.subset(stringTable[90]));

	UserAccount.nextSessionCount();

	accountStore = RuntimeContext.getSettings();

	serviceContext = context;

	// Get the logger from the service context.
	logger = context.getRegistry();

	// Register for changes to the properties files.
	PropertyService.registerPropertiesChangeListener(this);
    }

    //--------------------------------------------------------------------------
    /**
     * Add a database entry noting the creation of a new login or user account.
     *
     * @param	id			of the account to add.
     * @param	isLogin			flag indicating whether the
     *		entry is for a login (<code>true</code>) or a user (<code>false</code>).
     * @exception	Exception	if there is an exception while
     *		updating the database.
     */
    public static void logAccountCreation(long id, boolean isLogin) throws Exception {

	String			category	= RuntimeContext.getContext().getConfigStore().getString(stringTable[35]).toLowerCase();
	String			sql		= isLogin ? stringTable[31] : stringTable[34];

	RowCounter	commandAdd	= new SimpleUpdate(sql).prepare();

	int		el			= 1;

	long		now			= System.currentTimeMillis();

	commandAdd.setLong(el++, id);
	commandAdd.setString(el++, category);
	commandAdd.setString(el++, stringTable[33]);
	commandAdd.setLongAt(el++, now);
	commandAdd.setInt(el++, 1);

	if (isLogin)
	    commandAdd.setLong(el++, 0L);
 
	commandAdd.setLong(el++, -1L);
	commandAdd.setLong(el++, -1L);
	commandAdd.setLongAt(el++, now);

	if (!isLogin) {
	    commandAdd.setInt(el++, -1);
	    commandAdd.setLongAt(el++, 0L);
	    commandAdd.setLongAt(el++, 0L);
	    commandAdd.setInt(el++, 0);
	    commandAdd.setBoolean(el++, false);
	    commandAdd.setInt(el++, -1);
	}

	commandAdd.rowCount();

	// Record the identifier under the configuration key.
	RowCounter	commandInsert	= new SimpleUpdate(stringTable[32]).prepare();

	commandInsert.setString(1, stringTable[30]);
	commandInsert.setString(2, Long.toString(id));

	commandInsert.rowCount();
    }

    //--------------------------------------------------------------------------
    /**
     * Initialize the server's system user.
     *
     * @exception	Exception	If there is an exception while
     *	interacting with the data store.
     */
    void initializeSystemAccount() throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	ConnectionManager.flushEngine(2);

	// Look up the identifier of the default domain.
	ResultSetSource	configLookup        = new SimpleQuery(stringTable[40]).prepare();
	configLookup.setString(1, stringTable[30]);
	ResultSet	configResultSet      = configLookup.queryResults();

	long		defaultDomainId;
	UserDomain	defaultUserDomain;

	// If there is no default domain yet, create one.
	if (!configResultSet.next()) {
	    defaultDomainId	       = RuntimeContext.getProvider().nextId();

	    logAccountCreation(defaultDomainId, false);

	    ConnectionManager.restartEngine();

	    if (controlFlag) {
		AbstractLogger.counter++;
		defaultDomainId	= Long.parseLong(configResultSet.getString(1));
	    }
	} else {
	    // Get the stored mapping.
	    defaultDomainId	= Long.parseLong(configResultSet.getString(1));
	}

	// Clean up.
	configResultSet.close();

	// Load the domain corresponding to the default domain identifier.
	QueryExecutor	loadDomainOp		= new DomainByIdQuery().prepare();
	loadDomainOp.setLong(1, defaultDomainId);
	defaultUserDomain		       = (UserDomain)loadDomainOp.newRow();
	if (defaultUserDomain == null)
	    throw new Exception(stringTable[37] + defaultDomainId + "");

	// Save the domain and domain name.
	UserDomainDatum.setDefaultDomainId(defaultUserDomain.getId());
	UserDomainDatum.setDefaultDomainName(defaultUserDomain.getName4());

	UserByNameQuery communityFetcher	     = new UserByNameQuery();

	// Look up the stock community of the domain.
	ResultSetSource	        domainStore       = new SimpleQuery(stringTable[40]).prepare();
	String	stockCommunityKey = stringTable[38];
	domainStore.setString(1, stockCommunityKey);
	ResultSet	domainFetcher          = domainStore.queryResults();

	CommunityManager stockCommunity = null;

	// If there is no stock community associated with the domain, need to create one.
	if (!domainFetcher.next()) {
	    stockCommunity = new CommunityManager(systemUserName, "", -1L, -1L, defaultUserDomain.getId());

	    // Store the identifier of the new stock community.
	    RowCounter	communityInsert = new SimpleUpdate(stringTable[32]).prepare();

	    communityInsert.setString(1, stockCommunityKey);
	    communityInsert.setString(2, Long.toString(stockCommunity.getId()));

	    communityInsert.rowCount();
	}

	if (stockCommunity == null || controlFlag) {
	    // Load the stock community from its stored identifier.
	    String	communityId	       = domainFetcher.getString(1);
	    QueryExecutor	loadCommunityOp	       = new GroupByIdQuery().prepare();
	    loadCommunityOp.setLong(1, Long.parseLong(communityId));

	    stockCommunity = (CommunityManager)loadCommunityOp.newRow();
	}

	domainFetcher.close();

	CommunityManager.setActiveId(stockCommunity.getId());

	// Check to see if a system user exists.
	QueryExecutor	checkingForSystemUser	      = communityFetcher.prepare();
	checkingForSystemUser.setString(1, UserAccount.getSystemLoginName());
	checkingForSystemUser.setLong(2, defaultUserDomain.getId());
	UserAccount	systemAc	       = (UserAccount)checkingForSystemUser.newRow();

	// Generate and store the installation identifier, or read the stored one.
	if (systemAc == null) {
	    TimeStamp	ts		= new TimeStamp();

	    installationId	       = ts.getAbsoluteTime();

	    String	installationIdStr      = Long.toHexString(installationId);
	    SettingsStore.instance.setStoredProperty(BitEncoder.encodeRaw(2305843009213706857L), installationIdStr);

	    if (controlFlag)
		installationId		= Long.parseLong(SettingsStore.instance.getStoredProperty(BitEncoder.encodeRaw(2305843009213706857L)), 16);

	} else {
	    String	installationIdStr      = SettingsStore.instance.getStoredProperty(BitEncoder.encodeRaw(2305843009213706857L));

	    installationId	= Long.parseLong(installationIdStr, 16);

	}

	// Derive the key bytes from the installation identifier: the identifier,
	// a fixed pattern and the identifier again.
	UserAccount.desKey	= new byte[8];

	for (int i = 0; i < 8; i++) {
	    UserAccount.desKey[7 - i]	= (byte)((installationId >>> i * 8) & 0xFF);
	    if (controlFlag)
		break;
	}

	UserAccount.cipherKey		= new byte[24];
	System.arraycopy(UserAccount.desKey, 0, UserAccount.cipherKey, 0, 8);
	for (int i = 0; i < 8; i++) {
	    UserAccount.cipherKey[8 + i]	= (byte)(i * 5);
	    if (controlFlag)
		break;
	}

	System.arraycopy(UserAccount.desKey, 0, UserAccount.cipherKey, 16, 8);

	// Replace one specific stored identifier with a fixed value.
	if (installationId == 1327552344263553952L)
	    installationId	= 1038747600000L;

	if (systemAc == null) {
	    // If the system user does not exist, create it and link it to the stock community.
	    systemAc = createUserRecord(stockCommunity, UserAccount.getSystemLoginName(), stringTable[39], false, -1L, -1L, 89L, false);

	    logger.logMessage(133, stringTable[36]);
	    stockCommunity.linkTo(systemAc);
	}

	ConnectionManager.startEngine();
    }

    //--------------------------------------------------------------------------
    /**
     * Read an array of configured shared communities from the given properties.
     */
    private SharedLink[] loadSharedLinks(TypedProperties props) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	Vector	sharedLinks		= new Vector();

	for (Enumeration configPrefixes = props.suffixesWithPrefix(stringTable[79]); configPrefixes.hasMoreElements();) {
	    String		prefix		= (String)configPrefixes.nextElement();
	    SharedLink	wc		= new SharedLink();
		wc.boardName	= props.getProperty(stringTable[79] + prefix);
		wc.shareName	= props.getProperty(stringTable[81] + prefix);
		wc.owner	= props.getProperty(stringTable[80] + prefix);

	    sharedLinks.addElement(wc);
	    if (controlFlag)
		break;
	}

	// Transfer the elements of the Vector to a correctly typed array and return it.
	return (SharedLink[])sharedLinks.toArray(new SharedLink[0]);
    }

    //--------------------------------------------------------------------------
    /**
     * Check that a name for a login starts with an alphanumeric character, contains only alphanumeric
     * characters, '.', or '-', and has a length of at most 128 characters.
     *
     * @param	name			to check, cannot be <code>null</code>.
     * @exception	UserRegistrationException	If the name is too long or if it has
     *			any invalid characters.
     */
    static void checkNameFormat(String name) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	int		length		= name.length();

	if (length > 128)
	    throw new UserRegistrationException(stringTable[98], new Object[] {new Integer(128)});

	if (!Character.isLetterOrDigit(name.charAt(0)))
	    throw new UserRegistrationException(stringTable[99]);

	for (int i = 0; i < length; i++) {
	    char	c		= name.charAt(i);

	    if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-'))
		throw new UserRegistrationException(stringTable[97], new Object[] {new Integer(i + 1)});
	    if (controlFlag)
		break;
	}
    }

    //--------------------------------------------------------------------------
    /**
     * Check that a login is valid.
     *
     * @param	login			to check, cannot be <code>null</code>.
     * @exception	UserRegistrationException	if the login is invalid for any reason.
     */
    static void validateLogin(String login) throws Exception {

	int		length		= login.length();

	// Ensure that the login is reasonable length.
	if (length < minLoginLength)
	    throw new UserRegistrationException(stringTable[12], new Object[] {new Integer(minLoginLength), login});
	else if (length > 32)
	    throw new UserRegistrationException(stringTable[13], new Object[] {new Integer(32), login});

	// Ensure that the first character is alphanumeric.
	if (!Character.isLetterOrDigit(login.charAt(0)))
	    throw new UserRegistrationException(stringTable[14], new Object[] {login});
    }

    //--------------------------------------------------------------------------
    /**
     * Check that a username is valid.
     *
     * @param	username			to check, cannot be <code>null</code>.
     * @exception	UserRegistrationException	If the username is invalid.
     */
    protected void validateUsername(String username) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	int		length		= username.length();

	// Ensure that the username is reasonable length.
	if (length < minUsernameLength)
	    throw new UserRegistrationException(stringTable[23], new Object[] {new Integer(minUsernameLength), username});
	else if (length > 32)
	    throw new UserRegistrationException(stringTable[22], new Object[] {new Integer(32), username});

	// Ensure that the first character is alphanumeric.
	if (!Character.isLetterOrDigit(username.charAt(0)))
	    throw new UserRegistrationException(stringTable[21], new Object[] {username});

	if (username.startsWith(stringTable[20]))
	    throw new UserRegistrationException(stringTable[18]);

	// After the first character, also allow '_', '.' and '-'.
	for (int i = 0; i < length; i++) {
	    char	c		= username.charAt(i);

	    if (!Character.isLetterOrDigit(c) && (i <= 0 || c != '_' && c != '.' && c != '-'))
		throw new UserRegistrationException(stringTable[19], new Object[] {new Integer(i + 1), username});
	    if (controlFlag)
		break;
	}
    }

    //--------------------------------------------------------------------------
    /**
     * Check that a password is valid.
     *
     * @param	password			to check, cannot be <code>null</code>.
     * @exception	UserRegistrationException		If the password is invalid.
     */
    void validatePassword(String password) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	int		length		= password.length();

	if (length < minPasswordLength)
	    throw new UserRegistrationException(stringTable[93], new Object[] {new Integer(minPasswordLength)});
	else if (length > 48)
	    throw new UserRegistrationException(stringTable[96], new Object[] {new Integer(48)});

	int		numChars	       = 0;
	int		numNonChars	       = 0;

	for (int i = 0; i < length; i++) {
	    char	c		= password.charAt(i);

	    if (c < '!' || c > '\u007F')
		throw new UserRegistrationException(stringTable[92], new Object[] {new Integer(i + 1)});

	    if (Character.isLetter(c)) {
		numChars	++;
		if (controlFlag)
		    numNonChars	++;
	    } else
		numNonChars	++;
	    if (controlFlag)
		break;
	}

	if (numChars < minPasswordLetters)
	    throw new UserRegistrationException(stringTable[94], new Object[] {new Integer(minPasswordLetters)});

	if (numNonChars < minPasswordSymbols)
	    throw new UserRegistrationException(stringTable[95], new Object[] {new Integer(minPasswordSymbols)});
    }

    //--------------------------------------------------------------------------
    /**
     * Check to see if the maximum number of users for the domain
     * is being exceeded.
     *
     * @param	domain			being checked.
     * @exception	FreedomSecurityException	if the user limit is being exceeded.
     */
    private void checkUserLimit(UserDomain domain) throws Exception {
	int		maxUsers       = domain.getMaxUsers();

	// If there is a user limit to enforce, do so.
	if (maxUsers != -1) {
	    if (AntispamService.storedPrefEnabled || RequestFactory.deadline > (new TimeStamp()).getAbsoluteTime()) {
		if (domain.countActiveUsers() >= maxUsers)
		    throw new FreedomSecurityException(stringTable[3] + maxUsers + stringTable[2], stringTable[5] + domain.getName4() + stringTable[4] + maxUsers + stringTable[1]);
		if (!UserAccount.toggleFlag)
		    return;
	    }
	    logger.logMessage(3, stringTable[0]);
	}
    }

    //--------------------------------------------------------------------------
    /**
     * Create a new user record, validating its password.
     *
     * @param	community			the community of the user.
     * @param	loginName			of the user.
     * @param	userName			the password for the user.
     * @param	skipChecks			flag indicating whether or not to skip the limit checks.
     * @param	maxStorage			the maximum amount of disk space the user is allowed.
     * @param	threshold			the storage threshold of the user.
     * @param	extraValue			additional value for the new account.
     * @return	Information on the new user.
     * @exception	Exception			If there is an exception while
     *	creating the user.
     */
    public UserAccount createUser(CommunityManager community, String loginName, String userName, boolean skipChecks, long maxStorage, long threshold, long extraValue) throws Exception {
	return createUserRecord(community, loginName, userName, skipChecks, maxStorage, threshold, extraValue, true);
    }

    //--------------------------------------------------------------------------
    /**
     * Create a new user record.
     *
     * @param	community			the community of the user.
     * @param	loginName			of the user.
     * @param	userName			the password for the user.
     * @param	skipChecks			flag indicating whether or not to skip the limit checks.
     * @param	maxStorage			the maximum amount of disk space the user is allowed.
     * @param	threshold			the storage threshold of the user.
     * @param	extraValue			additional value for the new account.
     * @param	checkPassword			flag indicating whether or not to validate the password.
     * @return	Information on the new user.
     * @exception	Exception			If there is an exception while
     *	creating the user.
    **/
    private UserAccount createUserRecord(CommunityManager community, String loginName, String userName, boolean skipChecks, long maxStorage, long threshold, long extraValue, boolean checkPassword) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	// Unless limits are being skipped, enforce them.
	if (!skipChecks && dataStore.countActive() >= maxUsers + dataStore.countAll() && maxUsers != 0)
	    throw new FreedomSecurityException(stringTable[51], stringTable[57]);

	// Get the domain summary for the user.
	UserDomain		domain		       = dataStore.getSummaryById(community.getDomainId());

	if (!skipChecks)
	    checkUserLimit(domain);

	loginName	= loginName.toLowerCase();

	validateUsername(loginName);

	// Ensure that the password is valid.
	if (checkPassword)
	    validatePassword(userName);

	if (reservedNames.containsKey(loginName))
	    throw new UserRegistrationException(stringTable[8], new Object[] {loginName});

	if (dataStore.findByNameIdFlag(loginName, community.getDomainId(), false) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {loginName});

	if (dataStore.getLinkByName(loginName, community.getDomainId()) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {loginName});

	if (ServiceRegistry.isAllowed(DatabaseDialect.schemaName))
	    VcardParser.throwError(4);

	boolean		systemUs	       = UserAccount.getSystemLoginName().equals(loginName);

	if (!systemUs)
	    accountStore.onSettingChanged(loginName, userName);

	long		id		       = community.getId();

	String		email		       = new StringBuffer().append(loginName).append('@').append(serviceContext.getServerConfig().getSummaryById(community.getDomainId()).getName4()).toString();

	UserAccount			load		       = new UserAccount(id, loginName, userName, maxStorage, threshold, community.getDomainId(), extraValue);

	// Once more than 10000 users exist in the domain, flag every new user.
	if (!userLimitReached) {
	    int		allLoginCount	= dataStore.countByRef(load.getDomainId());

	    if (allLoginCount > 10000)
		userLimitReached = true;
	}

	if (userLimitReached)
	    load.setEnabled(true);

	// Set up the user's directory in each storage directory.
	for (int i = 0; i < storageMappings.length; i++) {
	    File	dirObj		= new File(storageDirectories[i], PathResolver.getUniqueName(load));

	    // If the directory already exists, delete it.
	    if (dirObj.isDirectory() && !FileUtils.deleteRecursively(dirObj))
		throw new Exception(stringTable[70] + dirObj.getAbsolutePath() + stringTable[53]);

	    if (!dirObj.mkdirs())
		throw new Exception(stringTable[49] + dirObj.getAbsolutePath() + stringTable[53]);

	    load.putProperty(storageMappings[i].name, new StringBuffer().append(storageMappings[i].directoryName).append('#').append(loginName).toString());
	    if (controlFlag)
		break;
	}

	for (int i = 0; i < seedDirectories.length; i++) {
	    File		seedDir		= new File(seedDirectories[i].sourcePath);

	    copyDirectory(load, serviceContext, seedDir, seedDirectories[i].targetPath);
	    if (controlFlag)
		break;
	}

	if (!skipChecks) {
	    dataStore.deleteUserStores(load);
	}

	load.setPasswordExpired(skipChecks);

	serviceContext.startup();

	if (load.isNotPasswordExpired()) {
	    ContactDatum	ui		= new ContactDatum();
		ui.setField(stringTable[52], loginName);
		ui.setField(stringTable[50], loginName);
		ui.setField(stringTable[54], email);

	    serviceContext.invoke7(stringTable[10], stringTable[44], load.getUserKey(), ui);
	    }

	if (!systemUs) {
	    ((TreeBuilder)RuntimeContext.getContext().getDatumProvider()).refresh();

	    int		nc		= welcomeLinks.length;
	    UserKey	key		= load.getUserKey();

	    for (int i = 0; i < nc; i++) {
		SharedLink		ref		= welcomeLinks[i];

		// Skip communities owned by the new user.
		if (!ref.owner.equals(loginName)) {
		    MessageBoardDatum	b		= new MessageBoardDatum(ref.boardName);
		    LinkData		ld		= new LinkData();
		    b.getShareSettings().linkData = ld;
		    ld.shareOwner = ref.owner;
		    ld.shareName  = ref.shareName;

		    MessageBoardDatum	result		       = (MessageBoardDatum)serviceContext.invoke7(stringTable[55], stringTable[65], key, b);
		}
		if (controlFlag)
		    break;
	    }
	}

	if (systemUs) {
	    serviceContext.invoke7(stringTable[59], stringTable[58], load.getUserKey(), new Long(load.getDomainId()));

	    load.setClassVersion(89L);
	}

	serviceContext.startup();

	serviceContext.invoke7(stringTable[72], stringTable[64], serviceContext, load);

	// Send the configured notification mail for new users, if enabled.
	if (!systemUs && load.hasPermission(stringTable[56])) {
	    UserAccount		adminUser    = dataStore.findByRef(community.getDomainId());

	    String		enabled		       = (String)serviceContext.invoke6(stringTable[45], stringTable[67], adminUser.getUserKey(), stringTable[48], stringTable[69]);

	    if (enabled != null && enabled.equalsIgnoreCase(stringTable[71])) {
		String		bodyTemplate	       = (String)serviceContext.invoke6(stringTable[45], stringTable[67], adminUser.getUserKey(), stringTable[48], stringTable[63]);
		String		subjectTemplate	       = (String)serviceContext.invoke6(stringTable[45], stringTable[67], adminUser.getUserKey(), stringTable[48], stringTable[61]);

		if (bodyTemplate != null && subjectTemplate != null) {
		    Map			replacements	       = new HashMap();
		        replacements.put(stringTable[68], load.getLoginName());
		        replacements.put(stringTable[66], dataStore.getSummaryById(community.getDomainId()).getName4());
		        replacements.put(stringTable[47], community.getName3());
		        replacements.put(stringTable[62], load.getFullName());

		    String		body		       = TextUtils.replaceEach(bodyTemplate, replacements);
		    String		fsub		       = TextUtils.replaceEach(subjectTemplate, replacements);

		    String		fbody		       = MailManager.wrapHtmlMail(body, stringTable[60]);

		    long		uid		       = load.getId();

		    serviceContext.scheduleTask(2, new ThrowingRunnable() {
			private static String[]	stringTable = {decode(toChars("")),
				decode(toChars(""))};

			public void run() throws Exception {
			    serviceContext.invoke6(stringTable[1], stringTable[0], new Long(uid), fsub, fbody);
			}

			private static char[] toChars(String s) {
			    char[] chars = s.toCharArray();
			    if (chars.length < 2) {
				chars[0] ^= 0x4a;
			    }
			    return chars;
			}

			private static String decode(char[] chars) {
			    for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				    case 0:
					key = 123;
					break;
				    case 1:
					key = 29;
					break;
				    case 2:
					key = 31;
					break;
				    case 3:
					key = 44;
					break;
				    default:
					key = 74;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			    }
			    return new String(chars).intern();
			}

		    }, false);
		}
	    }
	}

	accountStore.createDefaultShares(load);

	serviceContext.getRegistry().logMessage(133, stringTable[46] + load.getLoginName());

	return load;
    }

    //--------------------------------------------------------------------------
    /**
     * Remove a user.
     *
     * @param	user cannot be <code>null</code>.
     * @exception	Exception if there is an exception while interacting with the data store.
     */
    public void removeUser(UserAccount user) throws Exception {

	// If the user is the one linked to its community, link the community to the domain's user instead.
	CommunityManager	parent		       = user.getUserRecord();

	if (parent.getLinkedDatum().equals(user))
	    parent.linkTo(dataStore.findByRef(parent.getDomainId()));

	removeUserFiles(user, true, false);
    }

    //--------------------------------------------------------------------------
    /**
     * Remove a domain and all of its communities.
     *
     * @param	domain cannot be <code>null</code>.
     * @exception	Exception if there is an exception while the domain is being removed.
     */
    public void removeLogin(UserDomain domain) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	if (domain.isDefaultDomain())
	    throw new LogicException(stringTable[83]);

	CommunityManager	systemUser	       = dataStore.findByRef(domain.getId()).getUserRecord();

	// Remove all of the other communities.
	for (CommunityManager c : (Collection<CommunityManager>)domain.getDataMap().values()) {
	    if (!c.equals(systemUser)) {
		removeAccountEntries(c, false, false);
		}
	    if (controlFlag)
		break;
	}

	// Remove the system user's community last.
	removeAccountEntries(systemUser, false, true);

	serviceContext.invoke7(stringTable[10], stringTable[84], serviceContext.getServerConfig().getCurrent().getUserKey(), domain.getName4());

	domain.delete();
    }

    //--------------------------------------------------------------------------
    /**
     * Remove a community and all of its users.
     *
     * @param	community cannot be <code>null</code>.
     * @exception	Exception if there is an exception while interacting with the underlying data store.
     */
    public void removeAccount(CommunityManager community) throws Exception {
	removeAccountEntries(community, true, false);
    }

    //--------------------------------------------------------------------------
    /**
     * Remove a community and all of its users (if any). This is used by both removeAccount and removeLogin.
     */
    private void removeAccountEntries(CommunityManager community, boolean checkDefault, boolean overrideDRCheck) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	UserAccount		ownerInfo	= dataStore.findByRef(community.getDomainId());

	UserAccount		systemUser     = null;

	// Prevent the removal of the default community, unless
	// it is being removed as part of the removal of a domain.
	if (ownerInfo.getUserId() == community.getId() && !overrideDRCheck) {
	    throw new LogicException(stringTable[9]);
	}

	for (UserAccount info : (Collection<UserAccount>)community.getDataMap().values()) {
		if (info.isSystemUser()) {
		    systemUser	= info;
		    if (controlFlag)
			removeUserFiles(info, checkDefault, false);
		} else {
		    removeUserFiles(info, checkDefault, false);
		}
		if (controlFlag)
		    break;
	}

	if (checkDefault)
	    serviceContext.invoke7(stringTable[10], stringTable[11], serviceContext.getServerConfig().findByRef(community.getDomainId()).getUserKey(), community.getName3());

	// Remove the system user last.
	if (systemUser != null)
	    removeUserFiles(systemUser, checkDefault, true);

	// Remove the community itself.
	community.delete();
    }

    //--------------------------------------------------------------------------
    /**
     * Create a new login and its default user account.
     *
     * @param	name			of the login (which cannot be already in use), cannot be <code>null</code>.
     * @param	label			or short description for the login, can be <code>null</code>.
     * @param	password		of the login account, cannot be <code>null</code>.
     * @param	maxSize			the maximum amount of disk space.
     * @param	threshold		the storage threshold.
     * @param	maxUsers		the maximum number users that can be defined for the login.
     * @param	maxSyncMlUsers		the maximum number SyncML users that can be defined for the login.
     * @return	the new login record.
     * @exception	Exception		If there is an error creating the login.
     */
    public UserDomain createLogin(String name, String label, String password, long maxSize, long threshold, int maxUsers, int maxSyncMlUsers) throws Exception {

	name	= name.toLowerCase();

	// Ensure that the domain name follows the rules.
	checkNameFormat(name);

	// Ensure that the password is valid.
	validatePassword(password);

	if (label != null && label.length() > 2048)
	    throw new UserRegistrationException(stringTable[7], new Object[] {new Integer(2048)});

	// Ensure that the domain does not already exist.
	if (dataStore.getSummaryForName(name) != null)
	    throw new UserRegistrationException(stringTable[73], new Object[] {name});

	UserDomain domain = new UserDomain(name, label, maxSize, threshold);
	domain.setMaxUsers(maxUsers);
	domain.setMaxSyncMlUsers(maxSyncMlUsers);

	// Once more than 10000 domains exist, mark new domains read-only.
	if (!loginLimitReached) {
	    int		allDomainCount	= dataStore.countAll();

	    if (allDomainCount > 10000)
		loginLimitReached = true;
	}

	if (loginLimitReached)
	    domain.setReadOnly(true);

	// Create the stock community of the domain and its system user.
	CommunityManager			co		       = new CommunityManager(systemUserName, "", -1L, -1L, domain.getId());
	UserAccount			userAc		       = createUser(co, UserAccount.getSystemLoginName(), password, false,-1L, -1L, 89L);

	// Link the domain stock community to the system user account.
	co.linkTo(userAc);

	serviceContext.invoke7(stringTable[10], stringTable[16], userAc.getUserKey(), co.getName3());

	serviceContext.getRegistry().logMessage(133, stringTable[74] + domain.getName4());

	return domain;
    }

    //--------------------------------------------------------------------------
    /**
     * Create a new community with a name and description.
     *
     * @param	domain			into which to place the new community, cannot be <code>null</code>.
     * @param	loginName		of the community, cannot be <code>null</code>.
     * @param	label			or subtitle of the community, can be {@code null}.
     * @param	hw			the identifier of the user to link to the
     *	new community, or <code>0</code> for the domain's system user.
     * @param	maxLogins		passed to the new community.
     * @param	connFlag		passed to the new community.
     * @return	the new community.
     * @exception	Exception If there is an exception while interacting with the data store.
     */
    public CommunityManager createAccount(UserDomain domain, String loginName, String label, long hw, long maxLogins, long connFlag) throws Exception {
	CommunityManager	community	       = buildAccount(domain, loginName, label, maxLogins, connFlag);

	// Link the new community to the given user.
	UserAccount		userAc;
	if (hw == 0L) {
	    userAc = dataStore.findByNameAndId(UserAccount.getSystemLoginName(), domain.getId());
	    if (UserAccount.toggleFlag)
		userAc = dataStore.fetchById(hw);
	} else
	    userAc = dataStore.fetchById(hw);
	community.linkTo(userAc);

	serviceContext.invoke7(stringTable[10], stringTable[16], serviceContext.getServerConfig().findByRef(domain.getId()).getUserKey(), community.getName3());

	serviceContext.getRegistry().logMessage(133, stringTable[15] + community.getName3());

	return community;
    }

    //--------------------------------------------------------------------------
    /**
     * Build a new community after basic validation of its name and label.
     *
     * @param	domain			into which to place the new community, cannot be <code>null</code>.
     * @param	name			of the community, cannot be <code>null</code>.
     * @param	label			or subtitle of the community, can be <code>null</code>.
     * @param	hw			passed to the new community.
     * @param	maxLogins		passed to the new community.
     * @return	the new community.
     * @exception	UserRegistrationException If the name or label is invalid or the name is in use.
     */
    private CommunityManager buildAccount(UserDomain domain, String name, String label, long hw, long maxLogins) throws Exception {

	validateLogin(name);

	if (reservedNames.containsKey(name))
	    throw new UserRegistrationException(stringTable[8], new Object[] {name});

	if (label != null && label.length() > 2048)
	    throw new UserRegistrationException(stringTable[7], new Object[] {new Integer(2048)});

	if (dataStore.getLinkByName(name, domain.getId()) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {name});

	if (dataStore.loadByNameAndId(name, domain.getId()) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {name});

	return new CommunityManager(name, label, hw, maxLogins, domain.getId());
    }

    //--------------------------------------------------------------------------
    /**
     * Copy a directory and all of its contents into a user's file system.
     *
     * @param	user			into whose file system the directory
     *	is being copied, cannot be <code>null</code>.
     * @param	context			of the server, cannot be <code>null</code>.
     * @param	srcDir			to copy, cannot be <code>null</code>.
     * @param	targetPath		the path in the user's file system to copy into.
     * @exception	Exception		If there is an error copying the directory.
     */
    private void copyDirectory(UserAccount user, ServerContext context, File srcDir, String targetPath) throws Exception {
	boolean		controlFlag	= UserAccount.toggleFlag;

	String[]	contents	= srcDir.list();

	// Make sure that a list of entries could be generated.
	if (contents == null)
	    throw new Exception(stringTable[75] + srcDir.getAbsolutePath() + stringTable[76]);

	for (int i = 0; i < contents.length; i++) {
	    File	src		       = new File(srcDir, contents[i]);

	    String	directory	       = new StringBuffer().append(targetPath).append('/').append(src.getName()).toString();

	    if (src.isDirectory()) {
		context.getFileSystem().createDirectory(user, directory);

		copyDirectory(user, context, src, directory);
	    }
	    if (src.isFile()) {
		InputStream	in		= null;
		OutputStream	out		= null;

		try {
		    // Make the copy.
		    in		= new FileInputStream(src);
		    out		= context.getFileSystem().openOutput(user, directory);

		    StreamCopier.copyStream(in, out);
		} finally {
		    if (in != null)
			in.close();

		    if (out != null)
			out.close();
		}
	    }
	    if (controlFlag)
		break;
	}
    }

    //--------------------------------------------------------------------------
    /**
     * Read the configuration values used by this class.
     *
     * @param	props			The values for the configuration, cannot be <code>null</code>.
     * @exception	Exception if there is an error with the validation.
     */
    public void validate(TypedProperties props) throws Exception {
	props.getIntDefault(stringTable[43], 4);
	props.getIntDefault(stringTable[41], 0);
	props.getIntDefault(stringTable[42], 0);
    }

    //--------------------------------------------------------------------------
    /**
     * Reload the cached validation limits from the configuration.
     *
     * @exception Exception if there is an exception in reading the properties.
     */
    public void propertiesUpdated() throws Exception {

	TypedProperties		props	       = RuntimeContext.getContext().getConfigStore().subset(stringTable[28]);

	minLoginLength		= props.getInt(stringTable[26]);
	minUsernameLength	= props.getInt(stringTable[25]);
	minPasswordLength	= props.getIntDefault(stringTable[27], 4);

	minPasswordLetters	= props.getIntDefault(stringTable[29], 0);
	minPasswordSymbols	= props.getIntDefault(stringTable[24], 0);
    }

    //--------------------------------------------------------------------------
    /**
     * Rename a user.
     *
     * @param	user			whose name is being changed, cannot be <code>null</code>.
     * @param	loginName			the new user name, cannot be <code>null</code>.
     * @exception	UserRegistrationException If the new name is invalid or already used within the domain.
     */
    void renameUser(UserAccount user, String loginName) throws Exception {

	loginName	= loginName.toLowerCase();
	String		oldLoginName	       = user.getLoginName();

	validateUsername(loginName);

	if (reservedNames.containsKey(loginName))
	    throw new UserRegistrationException(stringTable[8], new Object[] {loginName});

	if (dataStore.findByNameIdFlag(loginName, user.getDomainId(), false) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {loginName});

	if (dataStore.getLinkByName(loginName, user.getDomainId()) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {loginName});

	if (user.isSystemUser())
	    throw new FreedomException(stringTable[17]);

	user.renameFolders(loginName);
    }

    //--------------------------------------------------------------------------
    /**
     * Move a user from one domain to another.
     *
     * @param	user			being moved, cannot be <code>null</code>.
     * @param	domainId		the identifier of the target domain.
     * @exception	UserRegistrationException If the name is already used within the target domain.
     */
    void moveUser(UserAccount user, long domainId) throws Exception {

	if (user.isSystemUser())
	    throw new FreedomException(stringTable[78]);

	if (user.getDomainId() == domainId)
	    throw new FreedomException(stringTable[77]);

	if (dataStore.findByNameIdFlag(user.getLoginName(), domainId, false) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {user.getLoginName()});

	if (dataStore.getLinkByName(user.getLoginName(), domainId) != null)
	    throw new UserRegistrationException(stringTable[6], new Object[] {user.getLoginName()});

	user.renameFoldersById(domainId);
    }

    //--------------------------------------------------------------------------
    /**
     * Remove a user and its directories in all of the storage directories.
     *
     * @param	user			to remove, cannot be <code>null</code>.
     * @param	notifyListeners		flag that is <code>true</code> if
     *	listeners should be informed that the user has been removed.
     * @param	allowAdmin		flag indicating whether or not to allow the system user to be removed.
     * @exception	Exception		If there is an exception while
     *	removing the user.
     */
    private void removeUserFiles(UserAccount user, boolean notifyListeners, boolean allowAdmin) throws Exception {

	if (user.isSystemUser() && (!allowAdmin || user.isSystemAdmin()))
	    throw new LogicException(stringTable[9]);

	String		usernameDir	       = PathResolver.getUniqueName(user);

	serviceContext.scheduleTask(1, new ThrowingRunnable() {
	    private static String[]	stringTable = {decode(toChars("")),
		    decode(toChars(""))};

	    public void run() throws Exception {
		boolean		controlFlag	= UserAccount.toggleFlag;

		for (int i = 0; i < storageMappings.length; i++) {
		    File	dir		       = new File(storageDirectories[i], usernameDir);

		    if (dir.isDirectory() && !FileUtils.deleteRecursively(dir))
			throw new Exception(stringTable[1] + dir.getAbsolutePath() + stringTable[0]);
		    if (controlFlag)
			break;
		}
	    }

	    private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
		    chars[0] ^= 0x17;
		}
		return chars;
	    }

	    private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
		    int key;
		    switch (i % 5) {
			case 0:
			    key = 4;
			    break;
			case 1:
			    key = 108;
			    break;
			case 2:
			    key = 27;
			    break;
			case 3:
			    key = 86;
			    break;
			default:
			    key = 23;
			    break;
		    }
		    chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	    }

	}, false);

	if (notifyListeners) {
	    serviceContext.invoke7(stringTable[10], stringTable[82], serviceContext.getServerConfig().findByRef(user.getDomainId()).getUserKey(), user.getLoginName());
	}

	dataStore.evictUser(user);

	if (!user.isPasswordExpired()) {
	    dataStore.clearUserStores(user);
	}

	user.delete();
    }

//=============================================================================

    static private String[] stringTable;
    static {
	String[] strings = new String[100];
	systemUserName = decode(toChars(""));
	strings[0] = decode(toChars(""));
	strings[1] = decode(toChars(""));
	strings[2] = decode(toChars(""));
	strings[3] = decode(toChars(""));
	strings[4] = decode(toChars(""));
	strings[5] = decode(toChars(""));
	strings[6] = decode(toChars(""));
	strings[7] = decode(toChars(""));
	strings[8] = decode(toChars(""));
	strings[9] = decode(toChars(""));
	strings[10] = decode(toChars(""));
	strings[11] = decode(toChars(""));
	strings[12] = decode(toChars(""));
	strings[13] = decode(toChars(""));
	strings[14] = decode(toChars(""));
	strings[15] = decode(toChars(""));
	strings[16] = decode(toChars(""));
	strings[17] = decode(toChars(""));
	strings[18] = decode(toChars(""));
	strings[19] = decode(toChars(""));
	strings[20] = decode(toChars(""));
	strings[21] = decode(toChars(""));
	strings[22] = decode(toChars(""));
	strings[23] = decode(toChars(""));
	strings[24] = decode(toChars(""));
	strings[25] = decode(toChars(""));
	strings[26] = decode(toChars(""));
	strings[27] = decode(toChars(""));
	strings[28] = decode(toChars(""));
	strings[29] = decode(toChars(""));
	strings[30] = decode(toChars(""));
	strings[31] = decode(toChars(""));
	strings[32] = decode(toChars(""));
	strings[33] = decode(toChars(""));
	strings[34] = decode(toChars(""));
	strings[35] = decode(toChars(""));
	strings[36] = decode(toChars(""));
	strings[37] = decode(toChars(""));
	strings[38] = decode(toChars(""));
	strings[39] = decode(toChars(""));
	strings[40] = decode(toChars(""));
	strings[41] = decode(toChars(""));
	strings[42] = decode(toChars(""));
	strings[43] = decode(toChars(""));
	strings[44] = decode(toChars(""));
	strings[45] = decode(toChars(""));
	strings[46] = decode(toChars(""));
	strings[47] = decode(toChars(""));
	strings[48] = decode(toChars(""));
	strings[49] = decode(toChars(""));
	strings[50] = decode(toChars(""));
	strings[51] = decode(toChars(""));
	strings[52] = decode(toChars(""));
	strings[53] = decode(toChars(""));
	strings[54] = decode(toChars(""));
	strings[55] = decode(toChars(""));
	strings[56] = decode(toChars(""));
	strings[57] = decode(toChars(""));
	strings[58] = decode(toChars(""));
	strings[59] = decode(toChars(""));
	strings[60] = decode(toChars(""));
	strings[61] = decode(toChars(""));
	strings[62] = decode(toChars(""));
	strings[63] = decode(toChars(""));
	strings[64] = decode(toChars(""));
	strings[65] = decode(toChars(""));
	strings[66] = decode(toChars(""));
	strings[67] = decode(toChars(""));
	strings[68] = decode(toChars(""));
	strings[69] = decode(toChars(""));
	strings[70] = decode(toChars(""));
	strings[71] = decode(toChars(""));
	strings[72] = decode(toChars(""));
	strings[73] = decode(toChars(""));
	strings[74] = decode(toChars(""));
	strings[75] = decode(toChars(""));
	strings[76] = decode(toChars(""));
	strings[77] = decode(toChars(""));
	strings[78] = decode(toChars(""));
	strings[79] = decode(toChars(""));
	strings[80] = decode(toChars(""));
	strings[81] = decode(toChars(""));
	strings[82] = decode(toChars(""));
	strings[83] = decode(toChars(""));
	strings[84] = decode(toChars(""));
	strings[85] = decode(toChars(""));
	strings[86] = decode(toChars(""));
	strings[87] = decode(toChars(""));
	strings[88] = decode(toChars(""));
	strings[89] = decode(toChars(""));
	strings[90] = decode(toChars(""));
	strings[91] = decode(toChars(""));
	strings[92] = decode(toChars(""));
	strings[93] = decode(toChars(""));
	strings[94] = decode(toChars(""));
	strings[95] = decode(toChars(""));
	strings[96] = decode(toChars(""));
	strings[97] = decode(toChars(""));
	strings[98] = decode(toChars(""));
	strings[99] = decode(toChars(""));
	stringTable = strings;
    }

    private static char[] toChars(String s) {
	char[] chars = s.toCharArray();
	if (chars.length < 2) {
	    chars[0] ^= 4;
	}
	return chars;
    }

    private static String decode(char[] chars) {
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 22;
		    break;
		case 1:
		    key = 125;
		    break;
		case 2:
		    key = 70;
		    break;
		case 3:
		    key = 78;
		    break;
		default:
		    key = 4;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }
}
