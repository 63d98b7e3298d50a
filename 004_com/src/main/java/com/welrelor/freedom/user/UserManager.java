package com.welrelor.freedom.user;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.valnorel.control.authentication.BaseProvider;
import com.valnorel.control.authentication.PasswordInfoProvider;
import com.valnorel.control.authentication.impl.LDAPAccountInfo;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.ResultCursor;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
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
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.mail2.HandlerConstants;
import com.welrelor.freedom.mail2.ImapImportService;
import com.welrelor.freedom.mail2.MailAliasManager;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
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
 * Account service backed by the database and an optional authentication provider.
 */
class UserManager implements com.welrelor.freedom.user.AccountService
{
    /**
     * Cache Key to store User Classes
     */
    private static final String userClassCacheKey;
    /**
     * Cache Key to store the Account Info from Authentication Provider
     */
    private static final String accountInfoCacheKey;
    /**
     * Cache Key to store the host
     */
    private static final String hostCacheKey;
    /**
     * Cache Key to store the domain
     */
    private static final String domainCacheKey;
    /**
     * Cache Key to store the user
     */
    private static final String userCacheKey;
    private static String[] strings;

    static {
        String[] table = new String[101];
        userClassCacheKey = decodeString(decodeChars(""));
        accountInfoCacheKey = decodeString(decodeChars(""));
        hostCacheKey = decodeString(decodeChars(""));
        domainCacheKey = decodeString(decodeChars(""));
        userCacheKey = decodeString(decodeChars(""));
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        table[2] = decodeString(decodeChars(""));
        table[3] = decodeString(decodeChars(""));
        table[4] = decodeString(decodeChars(""));
        table[5] = decodeString(decodeChars(""));
        table[6] = decodeString(decodeChars(""));
        table[7] = decodeString(decodeChars(""));
        table[8] = decodeString(decodeChars(""));
        table[9] = decodeString(decodeChars(""));
        table[10] = decodeString(decodeChars(""));
        table[11] = decodeString(decodeChars(""));
        table[12] = decodeString(decodeChars(""));
        table[13] = decodeString(decodeChars(""));
        table[14] = decodeString(decodeChars(""));
        table[15] = decodeString(decodeChars(""));
        table[16] = decodeString(decodeChars(""));
        table[17] = decodeString(decodeChars(""));
        table[18] = decodeString(decodeChars(""));
        table[19] = decodeString(decodeChars(""));
        table[20] = decodeString(decodeChars(""));
        table[21] = decodeString(decodeChars(""));
        table[22] = decodeString(decodeChars(""));
        table[23] = decodeString(decodeChars(""));
        table[24] = decodeString(decodeChars(""));
        table[25] = decodeString(decodeChars(""));
        table[26] = decodeString(decodeChars(""));
        table[27] = decodeString(decodeChars(""));
        table[28] = decodeString(decodeChars(""));
        table[29] = decodeString(decodeChars(""));
        table[30] = decodeString(decodeChars(""));
        table[31] = decodeString(decodeChars(""));
        table[32] = decodeString(decodeChars(""));
        table[33] = decodeString(decodeChars(""));
        table[34] = decodeString(decodeChars(""));
        table[35] = decodeString(decodeChars(""));
        table[36] = decodeString(decodeChars(""));
        table[37] = decodeString(decodeChars(""));
        table[38] = decodeString(decodeChars(""));
        table[39] = decodeString(decodeChars(""));
        table[40] = decodeString(decodeChars(""));
        table[41] = decodeString(decodeChars(""));
        table[42] = decodeString(decodeChars(""));
        table[43] = decodeString(decodeChars(""));
        table[44] = decodeString(decodeChars(""));
        table[45] = decodeString(decodeChars(""));
        table[46] = decodeString(decodeChars(""));
        table[47] = decodeString(decodeChars(""));
        table[48] = decodeString(decodeChars(""));
        table[49] = decodeString(decodeChars(""));
        table[50] = decodeString(decodeChars(""));
        table[51] = decodeString(decodeChars(""));
        table[52] = decodeString(decodeChars(""));
        table[53] = decodeString(decodeChars(""));
        table[54] = decodeString(decodeChars(""));
        table[55] = decodeString(decodeChars(""));
        table[56] = decodeString(decodeChars(""));
        table[57] = decodeString(decodeChars(""));
        table[58] = decodeString(decodeChars(""));
        table[59] = decodeString(decodeChars(""));
        table[60] = decodeString(decodeChars(""));
        table[61] = decodeString(decodeChars(""));
        table[62] = decodeString(decodeChars(""));
        table[63] = decodeString(decodeChars(""));
        table[64] = decodeString(decodeChars(""));
        table[65] = decodeString(decodeChars(""));
        table[66] = decodeString(decodeChars(""));
        table[67] = decodeString(decodeChars(""));
        table[68] = decodeString(decodeChars(""));
        table[69] = decodeString(decodeChars(""));
        table[70] = decodeString(decodeChars(""));
        table[71] = decodeString(decodeChars(""));
        table[72] = decodeString(decodeChars(""));
        table[73] = decodeString(decodeChars(""));
        table[74] = decodeString(decodeChars(""));
        table[75] = decodeString(decodeChars(""));
        table[76] = decodeString(decodeChars(""));
        table[77] = decodeString(decodeChars(""));
        table[78] = decodeString(decodeChars(""));
        table[79] = decodeString(decodeChars(""));
        table[80] = decodeString(decodeChars(""));
        table[81] = decodeString(decodeChars(""));
        table[82] = decodeString(decodeChars(""));
        table[83] = decodeString(decodeChars(""));
        table[84] = decodeString(decodeChars(""));
        table[85] = decodeString(decodeChars(""));
        table[86] = decodeString(decodeChars(""));
        table[87] = decodeString(decodeChars(""));
        table[88] = decodeString(decodeChars(""));
        table[89] = decodeString(decodeChars(""));
        table[90] = decodeString(decodeChars(""));
        table[91] = decodeString(decodeChars(""));
        table[92] = decodeString(decodeChars(""));
        table[93] = decodeString(decodeChars(""));
        table[94] = decodeString(decodeChars(""));
        table[95] = decodeString(decodeChars(""));
        table[96] = decodeString(decodeChars(""));
        table[97] = decodeString(decodeChars(""));
        table[98] = decodeString(decodeChars(""));
        table[99] = decodeString(decodeChars(""));
        table[100] = decodeString(decodeChars(""));
        strings = table;
    }

    private boolean impersonationAllowed;
    private AuthenticationProvider authProvider;
    private long providerCacheTtl;
    static final int MAX_PAGE_SIZE = 10000;
    UserManager2 store;

    @Override
    public UserKey resolveKey (String username, String password, HttpServletRequest request)
        throws Exception
    {
        long domainId;
        String domainValue;

        // resolve domain and verify if the domain exists
        int atSign = username.indexOf('@');
        if( atSign == -1 )
        {
            UserDomain userDomain = getSummaryFromRequest(request);
            domainId = userDomain.getId();
            domainValue  = userDomain.getName();
            if( UserAccount.toggleFlag )
            {
                domainValue = username.substring (atSign + 1);
                domainId = getCountByName(domainValue);
                username = username.substring(0, atSign).toLowerCase ();
            }

        }
        else
        {
            // login names are lower case
            domainValue = username.substring (atSign + 1);
            domainId = getCountByName(domainValue);
            username = username.substring (0, atSign).toLowerCase ();
        }

        return new UserKey (username, password, domainId, domainValue);
    }

    @Override
    public ResultCursor getRecordById (long accountId)
        throws Exception
    {
        ConnectionManager.flushEngine(1);
        QueryExecutor executor = userByIdQuery.prepare();
        executor.setLong(1, accountId); // id
        executor.setBoolean(2, false);
        return executor.openCursor();
    }

    @Override
    public UserAccount loadByKey (final UserKey userKey)
        throws Exception
    {
        final UserAccount rv = findByKey(userKey);
        if( !rv.isAdmin() )
        {
            throw new FreedomOperationNotAuthorizedException ( strings[1] + userKey.username
                    + strings[0]);
        }
        return rv;
    }

    @Override
    public UserAccount findByKeyAndId (final UserKey userKey, long userId) throws Exception
    {
        final UserAccount admin = loadByKey(userKey);
        if( admin.getDomainId() == userId )
        {
            return admin;
        }
        if( !admin.isSuperAdmin() )
        {
            throw new FreedomOperationNotAuthorizedException ( strings[1] + userKey.username
                    + strings[6]);
        }
        return findByRef(userId);
    }

    @Override
    public UserAccount fetchByKey (UserKey userKey) throws Exception
    {
        UserAccount rv = findByKey (userKey);
        if( !rv.isSuperAdmin() )
        {
            throw new FreedomOperationNotAuthorizedException( strings[1] + userKey.username
                    + strings[57]);
        }
        return rv;
    }

    @Override
    public UserAccount findByKey (final UserKey key)
        throws Exception
    {
        return findByKeyAndName (key, strings[4]);
    }

    /**
     * Finds the account of a user key and checks its password.
     * @param key The user key.
     * @param action The action named in error messages.
     */
    @Override
    public UserAccount findByKeyAndName (UserKey key, String action)
        throws Exception
    {
        final UserAccount rv;
        if ( key.username.length () == 0 )
        {
            throw new LogicException (strings[19]);
        }
        if ( key.username.charAt (0) == separator )
        {
            final int i = key.username.indexOf (separator, 1);
            if ( i == -1 )
            {
                throw new FreedomException (strings[24]);
            }
            final String loginName = key.username.substring (1, i);
            final String accountName = key.username.substring (i + 1);
            rv = findByNameAndId (accountName, key.domainId);
            final boolean systemAccount = loginName.equals (UserAccount.getSystemLoginName());
            final UserDomain domain = getSummaryById (key.domainId);
            if ( !systemAccount && !impersonationAllowed )
            {
                throw new FreedomOperationNotAuthorizedException ( strings[27] + accountName + strings[23] + loginName + strings[16] + domain.getName () + strings[22] + action);
            }
            UserAccount authAccount = findByNameAndId (loginName, key.domainId);
            if ( !authAccount.checkPassword (key.password) )
            {
                boolean doThrow = true;
                if (authAccount.isAdmin())
                {
                    // administrators may also use the password of the default domain's system account
                    authAccount = findByRef (UserDomain.getDefaultDomainId());
                    if (authAccount.checkPassword (key.password))
                            doThrow = false;
                }
                if (doThrow)
                    throw new FreedomSecurityException(strings[15],
                            strings[25] + key.username + '@' + domain.getName ());
            }

            if ( !systemAccount )
            {
                if ( rv.getCommunity ().getLinkedDatum () != authAccount )
                {
                    throw new FreedomOperationNotAuthorizedException ( strings[27] + accountName + strings[23] + loginName + strings[16] + domain.getName () + strings[18] + loginName + strings[26] + accountName + strings[21] + action);
                }
            }
        }
        else
        {
            UserAccount userAccount = null;
            if ( key.userID != 0 )
            {
                userAccount = loadUserById(key.userID);
            }
            if ( userAccount == null )
            {
                userAccount = findByNameAndId (key.username, key.domainId);
                key.userID = userAccount.getId();
                if ( !userAccount.checkPassword (key.password) )
                {
                    throw new FreedomSecurityException(strings[15],
                            strings[17] + userAccount.getQualifiedName() + strings[20] + action);
                }
            }
            rv = userAccount;
        }
        return rv;
    }

    /**
     * Checks the password with the authentication provider and schedules a pending mail import.
     */
    boolean authenticate (UserAccount account, String password) throws Exception
    {
        boolean authenticated = authProvider.authenticate(account.getLoginName(), account.getDomain().getName(), password);
        if( authenticated && !account.hasMailImport() )
        {
            String pending = PreferenceService.instance.getUserPreference(account.getUserKey(), strings[52], strings[51]);
            if( pending != null )
            {
                String[] parts = TextUtils.splitAtFirst(pending, ':');
                String server = parts[0];
                int port = Integer.parseInt(parts[1]);
                ImapImportService.instance.scheduleImportJob(account.getUserKey(), server, port, account.getLoginName(), password, false);
                PreferenceService.instance.deleteUserPreference(account.getUserKey(), strings[52], strings[51]);
            }
        }
        return authenticated;
    }

    private ComboUserLoginResult doLogin( String loginAndContext, long domainId) throws Exception{
        return login(loginAndContext, domainId, true);
    }

    private ComboUserLoginResult login( String loginAndContext, long domainId, boolean doCreate) throws Exception{
        final boolean b = UserAccount.toggleFlag;
        String loginName = loginAndContext.trim();
        // check if the input is empty
        if( loginName.length() == 0 )
        {
            return new ComboUserLoginResult(null);
        }

        RuntimeContext.getContext().setState(1);
        // if username starts with separator it names an account acting for another one
        if( loginName.charAt(0) != separator)
        {
            // the cache key is created from the userName and domainId
            String key =  new StringBuffer().append(loginName.toLowerCase()).append("").append(domainId).toString();
            UserAccount rv = null;
            Long userId = (Long)RuntimeContext.getContext().getProperty(userCacheKey, key);

            // first level cache is userId
            if( userId != null )
            {
                rv = fetchById(userId.longValue());
            }

            if( userId == null || b )
            {
                final QueryExecutor qe = userByNameQuery.prepare();
                qe.setString(1, loginName.toLowerCase());
                qe.setLong(2, domainId);
                rv = (UserAccount) qe.newRow();
                if (rv != null)
                {
                    RuntimeContext.getContext().recordMetric(userCacheKey, key,
                            new Long(rv.getId()), 1, -1L, 1800000L);
                }
            }

            // administrators and setups without an account info provider only use the local account
            if( (rv != null && rv.isAdmin()) || authProvider == null || !(authProvider instanceof AccountInfoProvider) )
            {
                return new ComboUserLoginResult(rv);
            }

            String domain = getSummaryById(domainId).getName();

            AccountInfo info = null;
            // get the AccountInfo from the AuthProvider
            String accountInfoKey = new StringBuffer().append(loginName).append('@').append(domainId).toString();
            ServerContext context = RuntimeContext.getContext();

            // get AccountInfo from Cache
            if (context != null) {
                info =  (AccountInfo)context.getProperty(accountInfoCacheKey, accountInfoKey);
            } else if (b) {
                info =  (AccountInfo)context.getProperty(accountInfoCacheKey, accountInfoKey);
            }

            if (info == null) {
                // Account Info is not present in the cache so get it from AuthProvider
                info = ((AccountInfoProvider)authProvider).getAccount(loginName, domain);
                if (info == null) {
                    return new ComboUserLoginResult(null);
                }

                // Store the Account Info in the cache
                if (context != null) {
                    if (providerCacheTtl > 0) {
                        context.recordMetric(accountInfoCacheKey, accountInfoKey, info, 1, providerCacheTtl, providerCacheTtl);
                    }
                }
            }

            if( rv == null)
            {
                if( !doCreate )
                {
                    return new ComboUserLoginResult(null);
                }

                // Auto provisioning - create a user entry if it is missing
                TypedProperties autoAdminProps = RuntimeContext.getContext().getConfigStore().subset(strings[65]);

                boolean autoAdmin = autoAdminProps.getBooleanDefault(strings[11], false);

                if( autoAdmin ) {

                    String orgUnitNameV = info.getSuggestedCommunityName();

                    if( orgUnitNameV == null)
                    {
                        orgUnitNameV = autoAdminProps.getStringDefault(strings[82], strings[58]);
                    }
                    CommunityManager orgUnitV = getOwnedLinkByName(orgUnitNameV, domainId);

                    // the size limit falls back to a second setting when the first one is missing
                    long sizeLimitV = autoAdminProps.getLongDefault(strings[68], -2);
                    if( sizeLimitV == -2){
                        sizeLimitV = autoAdminProps.getLongDefault(strings[64], -1);
                    }
                    long nodeSizeV = sizeLimitV == -1 ? -1 : (long) ( sizeLimitV * 1.2 );

                    String userClassNameV = autoAdminProps.getStringDefault(strings[67], strings[75]);
                    UserClassDatum userClass =
                            getClassDatumByName(domainId, userClassNameV);

                    if (userClass == null) {
                        throw new LogicException(strings[66] + userClassNameV);
                    }
                    // the password is checked by the AuthProvider
                    UserAccount userV = createAccount( orgUnitV, loginName, strings[83],
                            nodeSizeV, sizeLimitV, userClass.getId() );

                    // Add any demographic info like MiddleName, LastName, FirstName
                    ContactDatum userContact = userV.getContactDatum (RuntimeContext.getContext());
                    userContact.setField( strings[76], info.getFirstName()); // Set First Name

                    userContact.setField( strings[79], info.getMiddleName()); // set Middle Name

                    userContact.setField( strings[85], info.getLastName()); // Set Last Name
                    RuntimeContext.getContext().invoke(strings[80], strings[60], userV.getUserKey(), userContact);

                    // Check if this is a LDAP account (only LDAP account has alias)
                    if( info instanceof LDAPAccountInfo){
                        LDAPAccountInfo ldapInfo = (LDAPAccountInfo) info;

                        // Add any aliases if any
                        if( autoAdminProps.getBooleanDefault(strings[77], false) ) {
                            NamingEnumeration eAttrs = ldapInfo.getAttributes().getAll();
                            do {
                                if( !eAttrs.hasMore() ) {
                                    break;
                                }
                                Attribute a = (Attribute)eAttrs.next();
                                if( a.getID().equals(strings[84])){
                                    NamingEnumeration values = a.getAll();
                                    do {
                                        if( !values.hasMoreElements() ) {
                                            break;
                                        }
                                        Object aliasO = values.next();
                                        if( aliasO != null && aliasO instanceof String)
                                        {
                                            String alias =  ((String)aliasO);
                                            if( alias.trim().toLowerCase().startsWith(strings[72]))
                                            {
                                                String aliasParts[] = TextUtils.splitAtFirst(alias.substring(5), '@');
                                                if( aliasParts[1] == null ) {
                                                    aliasParts[1] = domain;
                                                }

                                                if( MailAliasManager.instance.resolveAlias(aliasParts[0], aliasParts[1]) == null ) {

                                                    // aliases outside the known domains are saved as global aliases
                                                    if (getSummaryForName(aliasParts[1]) == null) {
                                                        try {
                                                            MailAliasManager.instance.saveGlobalAlias(getCurrent().getUserKey(),
                                                                    new UserPreferenceDatum(new StringBuffer().append(aliasParts[0]).append('@').append(aliasParts[1]).toString(), userV.getQualifiedName()));
                                                            continue;
                                                        }
                                                        catch (Exception e) {
                                                            LogFacade.logError(133, strings[74] +
                                                                    aliasParts[0]+'@'+aliasParts[1]+ strings[71] +
                                                                    userV.getQualifiedName() + strings[59], e);
                                                            if (!b) {
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        MailAliasManager.instance.saveAlias(getCurrent().getUserKey(),
                                                                new UserPreferenceDatum(aliasParts[0], userV.getLoginName()));
                                                    }
                                                    catch (Exception e) {
                                                        LogFacade.logError(133, strings[74] +
                                                                aliasParts[0]+'@'+aliasParts[1]+ strings[71] +
                                                                userV.getQualifiedName() + strings[59], e);
                                                    }
                                                }
                                            }
                                        }
                                    } while( !b );
                                }
                            } while( !b );
                        }
                    }

                    // Sync Password with the IMAP
                    if( autoAdminProps.getBooleanDefault ( strings[78], false ) ){

                        String server = autoAdminProps.getString(strings[81]);
                        int port = autoAdminProps.getInt(strings[73]);

                        passwordSync:
                        {
                            if( authProvider instanceof PasswordInfoProvider)
                            {
                                PasswordInfoProvider pip = (PasswordInfoProvider)authProvider;
                                String userPassword =  pip.getPassword(loginName, domain);

                                ImapImportService.instance.scheduleImportJob ( userV.getUserKey(), server, port, userV.getLoginName(), userPassword, false ) ;
                                if( !b ) {
                                    break passwordSync;
                                }
                            }
                            // without the password the import is scheduled at the next login
                            PreferenceService.instance.setUserPreference (userV.getUserKey(), strings[52], strings[51], server + ":"+ port);
                        }
                    }
                    rv = userV;
                }
                if( !autoAdmin || b )
                {
                    AbstractLogger.getInstance().log(3, strings[69] + loginName + '@' + domain + strings[62]);
                    return new ComboUserLoginResult(null);
                }
            }

            String password = null;
            if( authProvider instanceof PasswordInfoProvider)
            {
                password = ((PasswordInfoProvider)authProvider).getPassword(loginName, domain);
                if( b ) password = null;
            }
            if( password == null )
            {
                password = strings[83];
            }
            rv.changePassword( password );
            return new ComboUserLoginResult(rv);
        }
        else
        {
            final int i = loginName.indexOf (separator, 1);
            if ( i == -1 )
            {
                throw new FreedomException(strings[24]);
            }
            final String prefix = loginName.substring (1, i);
            final String suffix = loginName.substring (i + 1);

            boolean isEmailAddress = prefix.indexOf('@') != -1;
            UserAccount rv;
            if( isEmailAddress ) {
                rv = findByName (prefix);
                if( b ) {
                    rv = findByNameAndId (prefix, domainId);
                }
            } else {
                rv = findByNameAndId (prefix, domainId);
            }
            UserAccount suffixAdmin = findByNameAndId (suffix, domainId);

            if( ( rv.isSuperAdmin() || (rv.isAdmin() && rv.getDomainId()==domainId)) || suffixAdmin.getCommunity ().getLinkedDatum () == rv )
            {
                // the user is valid
                suffixAdmin.suName = rv.getQualifiedName();
                return new ComboUserLoginResult(suffixAdmin, rv);
            }
            else {
                getSummaryById(domainId);
                throw new FreedomSecurityException(strings[70],
                        strings[63] + rv.getQualifiedName () + strings[61] + suffixAdmin.getQualifiedName ());
            }
        }

    }

    /**
     * Finds an account with matching name and key.
     * @param login The user login name.
     * @param key The user key.
     * @exception LogicException No such user.
     */
    @Override
    public UserAccount findByNameAndKey (String login, UserKey key) throws Exception
    {
        return findByNameAndId (login, key.domainId);
    }

    /**
     * Finds an account with matching name and domain.
     * @param login The user login name. Accepts the format "login@domain"
     * @param self The user account whose domain is used when none is given.
     * @exception LogicException No such user.
     */
    @Override
    public UserAccount findByNameAndAccount (String login, UserAccount self) throws Exception
    {
        if( login.indexOf('@') == -1 ) {
            return findByNameAndId(login, self.getDomainId());
        }
        return findByName(login);
    }

    /**
     * Logs in an account with matching name and domain.
     * @param login The user login name.
     * @param domainId The domain ID
     * @exception LogicException No such user or domain.
     */
    public ComboUserLoginResult loginOrThrow (String login, long domainId) throws Exception
    {
        ComboUserLoginResult result = doLogin(login, domainId);
        // if there is no user check if the domain is valid
        if (result.getRealUser() == null) {
            UserDomain summary = getSummaryOf(domainId);
            if (summary != null) {
                throw new LogicException(strings[86], new Object[] { login, summary.getName() });
            } else {
                throw new LogicException(strings[87]);
            }
        }

        return result;
    }
    /**
     * Finds an account with matching name and domain.
     * @param login The user login name.
     * @param domainId The domain ID
     * @exception LogicException No such user.
     */
    @Override
    public UserAccount findByNameAndId (String login, long domainId)
        throws Exception
    {
        return loginOrThrow(login, domainId).getRealUser();
    }

    /**
     * Finds an account by a name of the form name@domain. Without a domain
     * the default domain is used.
     * @param loginAndName The user and domain.
     * @exception LogicException No such user.
     */
    public UserAccount findByName (String loginAndName) throws Exception
    {
        int atSign = loginAndName.indexOf('@');
        // Extract the domain name from the specified username (if any).
        long domainId;
        String login;

        if (atSign == -1) {
            domainId = UserDomainDatum.getDefaultDomainId();
            login = loginAndName;
            if( UserAccount.toggleFlag )
            {
                domainId = getCountByName( loginAndName.substring(atSign+1) );
                login = loginAndName.substring (0, atSign);
            }
        } else {
            domainId = getCountByName( loginAndName.substring(atSign+1) );
            login = loginAndName.substring (0, atSign);
        }

        return findByNameAndId (login, domainId);
    }

    /**
     * Lists all domains.
     */
    @Override
	public ResultCursor getRoot ()
       throws Exception
    {
        ConnectionManager.flushEngine(1);
        final QueryExecutor executor = domainListQuery.prepare();
        return executor.openCursor ();
    }

    /**
     * Fetches a domain summary.
     * @param summaryId Domain summary ID.
     * @return Domain summary object. Returns null if not found.
     */
    @Override
	public UserDomain getSummaryOf (long summaryId) throws Exception
    {
        ConnectionManager.flushEngine(1);
        UserDomain rv = (UserDomain)ConnectionManager.findObject(summaryId);
        if ( rv == null )
        {
            final QueryExecutor executor = domainByIdQuery.prepare();
            executor.setLong (1, summaryId);
            rv = (UserDomain) executor.newRow ();
        }
        return rv;
    }

    /**
     * Fetches a domain summary by name.
     * @param name Domain name.
     * @return Domain summary object. Returns null if not found.
     */
    @Override
	public UserDomain getSummaryForName (String name) throws Exception
    {
        ConnectionManager.flushEngine(1);
        if ( name == null )
        {
            return UserDomain.getDefaultDomain ();
        }
        final QueryExecutor executor = domainByNameQuery.prepare();
        executor.setString (1, name.toLowerCase());
        return (UserDomain)executor.newRow ();
    }

    @Override
	public UserAccount loadByNameAndId (String name, long domainId)
        throws Exception
    {
        return findByNameIdFlag (name, domainId, true);
    }

    /**
     * Finds an account with matching name and domain ID.
     * @param name The user name.
     * @param domainId The domain ID.
     * @param autoCreate Tells us whether a missing account may be created from
     * the account info of the authentication provider.
     * @return Null if no match is made.
     */
    public UserAccount findByNameIdFlag (String name, long domainId, boolean autoCreate)
        throws Exception
    {
        UserAccount rv = login(name, domainId, autoCreate).getRealUser();
        return rv;
    }

    /**
     * Logs in an account with matching name; the domain is taken from the name
     * or else from the request.
     * @param name The user name.
     * @param request The servlet request object.
     * @exception LogicException No such user.
     */
    @Override
	public ComboUserLoginResult loginWithRequest (String name, HttpServletRequest request)
        throws Exception
    {
        long domainId;
        int atSign = name.lastIndexOf('@');
        if( atSign == -1 )
        {
            UserDomain userDomain = getSummaryFromRequest(request);
            domainId = userDomain.getId();
            if( UserAccount.toggleFlag )
            {
                domainId = getCountByName( name.substring(atSign+1) );
                name = name.substring(0, atSign);
            }

        }
        else
        {
            domainId = getCountByName( name.substring(atSign+1) );
            name = name.substring(0, atSign);
        }

        return loginOrThrow(name, domainId);
    }

    /**
     * Finds an account with matching name; the domain is taken from the name
     * or else from the request.
     * @param name The user name.
     * @param request The servlet request object.
     * @exception LogicException No such user.
     */
    @Override
	public UserAccount findFromRequest (String name, HttpServletRequest request)
        throws Exception
    {

        return loginWithRequest(name, request).getRealUser();
    }

    /**
     * Finds an account with the given ID.
     * @param userId The user ID.
     * @return Null if no match is made.
     */
    @Override
	public UserAccount loadById (long userId) throws Exception
    {
        return loadUserById( userId );
    }

    @Override
    public UserAccount fetchById (long userId) throws Exception
    {
        UserAccount rv = loadUserById (userId);
        if (rv == null)
        {
            throw new LogicException(strings[33] + userId);
        }
        return rv;
    }

    private UserAccount loadUserById (long userId) throws Exception
    {
        ConnectionManager.flushEngine(1);

        UserAccount rv = (UserAccount)ConnectionManager.findObject(userId);
        if ( rv == null )
        {
            QueryExecutor executor = userByIdFallbackQuery.prepare();
            executor.setLong (1, userId);
            rv = (UserAccount)executor.newRow ();
        }
        return rv;
    }

    /**
     * Finds the system account in the given domain.
     * @param domainId The domain ID.
     * @exception LogicException No system account in domain.
     */
    @Override
	public UserAccount findByRef (long domainId) throws Exception
    {
        return findByNameAndId( UserAccount.getSystemLoginName(), domainId );
    }

    /**
     * Finds the system account in the default domain.
     */
    @Override
	public UserAccount getCurrent () throws Exception
    {
        return findByRef( UserDomain.getDefaultDomainId() );
    }
    /**
     * Finds an organization node with matching name and domain.
     * @param orgUnitName The organization node name.
     * @param domainId The domain ID.
     * @return Null if no match is made.
     */
    private CommunityManager findGroupByName (String orgUnitName, long domainId)
        throws Exception
    {
        ConnectionManager.flushEngine(1);
        final QueryExecutor executor = groupByNameQuery.prepare();
        executor.setString( 1, orgUnitName );
        executor.setLong(2, domainId); // domain ID
        return (CommunityManager)executor.newRow();
    }

    /**
     * Finds/loads an organization node by name.
     * @param orgUnitName The organization node name.
     * @param domainId The domain ID.
     * @exception LogicException No such organization node.
     */
    @Override
	public CommunityManager getOwnedLinkByName (String orgUnitName, long domainId)
        throws Exception
    {
        CommunityManager rv = findGroupByName(orgUnitName, domainId);
        if (rv == null)
        {
            String message = strings[98] + orgUnitName + strings[99];
            if( domainId != UserDomain.getDefaultDomainId())
            {
                final UserDomain summary = getSummaryOf(domainId);
                if (summary != null)
                {
                    message += strings[97] + summary.getName() + "";
                }
            }
            throw new LogicException(message);
        }
        return rv;
    }

    /**
     * Finds/loads an organization node by name.
     * @param orgUnitName The organization node name.
     * @return CommunityManager. Null if no match is made.
     */
    @Override
	public CommunityManager getLinkByName (String orgUnitName, long domainId)
        throws Exception
    {
        return findGroupByName(orgUnitName, domainId);
    }

    @Override
	public Iterator iterateByNames (String userNamePrefix, String domainNamePrefix, long parentId)
        throws Exception
    {
        ConnectionManager.flushEngine(1);
        QueryExecutor executor = new UserSearchQuery(userNamePrefix!=null, domainNamePrefix!=null).prepare();
        int i = 1;
        if( userNamePrefix != null )
        {
            executor.setString(i++, userNamePrefix );
        }

        if( domainNamePrefix != null )
        {
            executor.setString(i++, domainNamePrefix );
        }

        executor.setLong(i++, parentId);
        return executor.openCursor();
    }

    /**
     * Finds/loads an organization node by ID.
     * @param groupId The object ID.
     * @exception LogicException No such group.
     */
    @Override
	public CommunityManager getLinkById (long groupId) throws Exception
    {
        CommunityManager rv = getOwnedLinkById(groupId);
        if ( rv == null )
        {
            throw new LogicException (strings[100] + groupId);
        }
        return rv;
    }

    /**
     * Finds/loads an organization node by ID.
     * @param groupId The object ID.
     * @return Null if no match is made.
     */
    @Override
	public CommunityManager getOwnedLinkById (long groupId)
        throws Exception
    {
        CommunityManager rv = (CommunityManager)ConnectionManager.findObject(groupId);
        if ( rv == null )
        {
            ConnectionManager.flushEngine(1);
            final QueryExecutor executor = groupByIdQuery.prepare();
            executor.setLong( 1, groupId );
            rv = (CommunityManager)executor.newRow();
        }
        return rv;
    }

    /**
     * Finds the domain whose name is the longest suffix of the host name in the
     * servlet request.
     * @param request The servlet request object.
     * @return The default domain if no match is made.
     */
    @Override
	public UserDomain getSummaryFromRequest (HttpServletRequest request) throws Exception
    {
        boolean gb = UserAccount.toggleFlag;
        String host = request.getParameter (strings[53]);
        if ( host == null || host.length() == 0 )
        {
        	host = request.getServerName();
        }

        host = host.toLowerCase();
        Long domainId = (Long)RuntimeContext.getContext().getProperty(hostCacheKey, host);
        UserDomain rv = null;
        if( domainId == null )
        {
            UserDomain matchingDomain = null;
            int currLen = 0;
            Iterator domains = getRoot ();
            while( domains.hasNext() )
            {
                String tempDomain = ((UserDomain)domains.next()).getName().toLowerCase();
				if( host.endsWith( tempDomain ) && tempDomain.length() > currLen )
				{
					matchingDomain = getSummaryForName(tempDomain);
					currLen = tempDomain.length();
				}
                if (gb) break;
            }
            if (matchingDomain != null)
            {
                rv = matchingDomain;
                domainId = new Long( rv.getId() );
                // cache the domain of the host
                RuntimeContext.getContext().recordMetric(hostCacheKey, host, domainId, 1, -1L, 1800000L );

            }

        }
        else
        {
            rv = getSummaryById( domainId.longValue() );
        }

        if( rv == null )
        {
            rv = UserDomain.getDefaultDomain ();
        }

        return rv;
    }

    /**
     * Finds a domain summary with matching ID.
     * @param domainId domain ID.
     * @exception LogicException No such summary.
     */
    @Override
	public UserDomain getSummaryById (long domainId) throws Exception
    {
        UserDomain rv = getSummaryOf (domainId);
        if( rv == null )
        {
            throw new LogicException( strings[91] + domainId);
        }
        return rv;
    }

    /**
     * Finds a domain summary with matching name.
     * @param name domain name.
     * @exception LogicException No such summary.
     */
    @Override
	public UserDomain getSummaryByName (String name) throws Exception
    {
        UserDomain rv = getSummaryForName (name);
        if( rv == null )
        {
            throw new LogicException (strings[5], new Object[]{name});
        }
        return rv;
    }

    /**
     * Adds a new user entry.
     * @param orgUnit The organization node to add the user into.
     * @param userName Unique name of a user.
     * @param password User password.
     * @param maxNodeSize Max node size.
     * @param sizeLimit Node size allocation.
     * @param classId Class ID of the new account.
     */
    @Override
	public UserAccount createAccount ( CommunityManager orgUnit, String userName, String password,
        long maxNodeSize, long sizeLimit, long classId )
        throws Exception
    {
        return createUserInternal(orgUnit, userName, password, false, maxNodeSize, sizeLimit, classId);
    }

    /**
     * Adds a new user entry.
     * @param orgUnit The organization node to add the user into.
     * @param userName Unique name of a user.
     * @param password User password.
     * @param maxNodeSize Max node size.
     * @param sizeLimit Node size allocation.
     * @param classId Class ID of the new account.
     */
    @Override
	public UserAccount updateAccount (CommunityManager orgUnit, String userName, String password,
        long maxNodeSize, long sizeLimit, long classId)
        throws Exception
    {
        return createUserInternal(orgUnit, userName, password, true, maxNodeSize, sizeLimit, classId);
    }

    private UserAccount createUserInternal (CommunityManager orgUnit, String userName, String password,
        boolean onlyIfNotExists, long maxNodeSize, long sizeLimit, long classId)
        throws Exception
    {
        UserAccount rv = store.createUser( orgUnit, userName, password, onlyIfNotExists,
                maxNodeSize, sizeLimit, classId );
        cacheUser( rv );
        return rv;
    }

    void cacheUser( UserAccount rv ) throws Exception
    {
        String key = new StringBuffer().append(rv.getLoginName().toLowerCase()).append("").append(rv.getDomainId()).toString();
        RuntimeContext.getContext().recordMetric(userCacheKey, key,
                new Long(rv.getId()), 1, -1L, 1800000L);
    }

    long getCachedUserId( String accountName, long accountDomainId)
    {
       String key = new StringBuffer().append(accountName.toLowerCase()).append("").append(accountDomainId).toString();
       Long userId = (Long)RuntimeContext.getContext().getProperty(userCacheKey, key);
       return userId == null ? 0 : userId.longValue();
    }

    void evictUser( UserAccount rv )
    {
        String key = new StringBuffer().append(rv.getLoginName().toLowerCase()).append("").append(rv.getDomainId()).toString();
        RuntimeContext.getContext().removeProperty(userCacheKey, key);
    }

    void cacheDomain( UserDomain rv ) throws Exception
    {
        RuntimeContext.getContext().recordMetric(
                domainCacheKey,
                rv.getName().toLowerCase(),
                new Long(rv.getId()),
                1,
                -1L,
                1800000L);
    }

    /**
     * @param name domain name
     * @return the cached domain ID, if any.
     */
    long getCachedDomainId( String name )
    {
        Long domainId = (Long)RuntimeContext.getContext().getProperty(domainCacheKey,
                name.toLowerCase() );
        return domainId == null ? 0 : domainId.longValue();
    }

    /**
     * Removes cached properties for the given domain.
     * @param rv The domain to evict.
     */
    @Override
	public void evictDomain (UserDomain rv)
    {
        RuntimeContext.getContext().removeProperty(domainCacheKey, rv.getName().toLowerCase());
    }

    /**
     * Adds a new organization node.
     * @param domain The domain to add the node into.
     * @param orgUnitName Unique name of the node.
     */
    @Override
	public CommunityManager createLink (
        UserDomain domain, String orgUnitName, String location,
        long memberClassId, long memberGroupId, long anoUserId )
        throws Exception
    {
        return store.createAccount( domain, orgUnitName, location,
                memberClassId, memberGroupId, anoUserId );
    }

    /**
     * Adds a new domain entry.
     * @param domainName Unique name of the domain.
     * @param password User password.
     * @param maxNodeSize Max node size.
     * @param sizeLimit Node size allocation.
     * @param domainType Type of domain.
     */
    @Override
	public UserDomain createSummary (
        String domainName, String domainBaseName,
        String password, long maxNodeSize, long sizeLimit,
        int shortUserNameFlag, int domainType)
        throws Exception
    {
        return store.createLogin( domainName, domainBaseName, password,
                maxNodeSize, sizeLimit, shortUserNameFlag, domainType );
    }

    /**
     * Saves changes to a CommunityManager object.
     * @param orgUnit CommunityManager object.
     */
    @Override
	public void saveLink (CommunityManager orgUnit)
        throws Exception
    {
        store.removeAccount(orgUnit);
    }

    /**
     * Saves changes to a User object.
     * @param account User object.
     */
    @Override
	public void saveAccount ( UserAccount account )
        throws Exception
    {
        store.removeUser(account);
    }

    /**
     * Saves changes to a UserDomain object.
     * @param summary UserDomain object.
     */
    @Override
	public void saveSummary (UserDomain summary)
        throws Exception
    {
        evictDomain(summary);
        store.removeLogin(summary);
    }

    /**
     * Changes the password of a user account.
     * @param account User object.
     * @param password The new password.
     */
    @Override
	public void saveAccountWithName ( UserAccount account, String password )
        throws Exception
    {
        if( authProvider != null && account.getPassword().equals(strings[83]) ) {
            throw new FreedomSecurityException(strings[96], strings[95]);
        }

        account.changePassword( password );
    }

    /**
     * Renames a user account.
     * @param account The user account.
     * @param newName The new name.
     */
    @Override
	public void renameAccount( UserAccount account, String newName )
        throws Exception
    {
        store.renameUser( account, newName );
    }

    /**
     * Moves a user account to another domain.
     * @param user The user account to move.
     * @param newDomainId Target domain ID.
     * @exception LogicException Unable to move account.
     */
    @Override
	public void assignAccount( UserAccount user, long newDomainId )
        throws Exception
    {
        store.moveUser(user, newDomainId);
    }

    /**
     * @param domainId The domain ID.
     * @return the count of users in the passed domain id.
     */
    public int countById (long domainId) throws Exception
    {

        ResultSetSource stmt = domainUserCountQuery.statement();
        stmt.setLong(1, domainId);

        ResultSet rs = stmt.queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * @return count of all users in the system
     */
    public int countAll() throws Exception
    {
        ResultSet rs = allUserCountQuery.statement().queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * @return count of users whose flag is set
     */
    public int countPending() throws Exception
    {
        ResultSetSource stmt = enabledUserCountQuery.statement();
        stmt.setBoolean(1, true);
        ResultSet rs = stmt.queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * @return count of users whose flag is not set
     */
    public int countActive() throws Exception
    {
        ResultSetSource stmt = enabledUserCountQuery.statement();
        stmt.setBoolean(1, false);
        ResultSet rs = stmt.queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * @param orgUnitId The organization node ID.
     * @return the count of users in the passed group.
     */
    public int countByRef (long orgUnitId) throws Exception
    {
        ResultSetSource stmt = groupUserCountQuery.statement();
        stmt.setLong(1, orgUnitId);
        stmt.setBoolean(2, false);
        ResultSet rs = stmt.queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Checks that a user account may be used.
     * @param account User to check.
     * @exception FreedomSecurityException The account, its group or its domain is not enabled.
     */
    @Override
	public void deleteAccount (UserAccount account)
        throws Exception
    {
        if ( account.isSuperAdmin() ) return;
        int action = account.getStatus();
        if ( action != 0 && action != 2 )
        {
            final CommunityManager orgUnit = account.getCommunity ();
            final UserDomain domain = orgUnit.getDomain ();
            if ( orgUnit.getStatus() != 1 )
            {
                throw new FreedomSecurityException(strings[30],
                    strings[32] + orgUnit.getName()+'@'+domain.getName ());
            }
            if ( domain.getStatus() != 1 )
            {
                throw new FreedomSecurityException(strings[30],
                    strings[29] + domain.getName ());
            }
            if ( account.isLocked() )
            {
                throw new FreedomSecurityException(strings[28]);
            }
        }
        else
        {
            throw new FreedomSecurityException(strings[30],
                strings[31] + account.getQualifiedName());
        }
    }

    /**
     * Verifies a username and password. This function throws if the password
     * fails verification, or if the account is disabled.
     * @param loginName The user's login name.
     * @param loginPwd The user's login password.
     * @param domainName The user's domain name.
     */
    @Override
	public void sendNotice (String loginName, String loginPwd,
        String domainName)
        throws Exception
    {
        sendNoticeWithBody(loginName, loginPwd, domainName, strings[4]);
    }

    @Override
	public void sendNoticeWithBody (String loginName, String loginPwd,
        String domainName, String obj)
        throws Exception
    {
        if ( domainName == null )
        {
            domainName = UserDomainDatum.getDefaultDomainName();
        }
        final UserAccount account = findByNameAndId( loginName, getCountByName(domainName) );

        deleteAccount( account );

        if ( !account.checkPassword( loginPwd ) )
        {
            throw new FreedomSecurityException(strings[15], strings[94]
                + account.getQualifiedName() + strings[20] + obj);
        }

        if ( account.getStatus() == 3 )
        {
            throw new FreedomSecurityException(strings[92], strings[93]
                + account.getQualifiedName() + strings[20] + obj);
        }
    }

    @Override
	public boolean isValidPair (String loginName, String domain) throws Exception
    {
        // without a domain there is no valid pair
        if( domain == null ) return false;
        long userId = findUserId(loginName, domain);
        // check if the id is non zero
        return userId != 0;
    }

    @Override
	public boolean isAvailable (String domain) throws Exception
    {
        if( domain == null ) return false;
        return getSizeOf(domain) != 0;
    }

    /**
     * Gets the domain ID for the given domain name. Throws FreedomSecurityException
     * if the domain is not found.
     * @param domain The domain name.
     */
    @Override
	public long getCountByName (String domain) throws Exception
    {
        long rv = getSizeOf(domain);
        if( rv == 0) {
            throw new FreedomSecurityException(strings[90], new Object[]{domain}, strings[88] + domain + strings[89]);
        }
        return rv;
    }

    /**
     * Checks if a user exists in our DB.
     * @param name The user name.
     * @param domain The domain name.
     * @return The user ID, or 0 if there is no such user.
     */
    public long findUserId (String name, String domain)
        throws Exception
    {
        long cachedId = 0;
        long domainId = getSizeOf(domain);
        if (domainId == 0) {
            return 0;
        }

        cachedId = getCachedUserId ( name, domainId );
        if( cachedId == 0 ) {
            // no cached id, look up the database
            UserAccount user = findByNameIdFlag (name,domainId, false);
            if( user  == null ) return 0;
            cacheUser(user);
            cachedId = user.getId();
        }
        return cachedId;
    }

    /**
     * Gets the domain ID for the given domain name, or 0 if the domain is not found.
     */
    @Override
	public long getSizeOf (String domain)
        throws Exception
    {
        String domainName;
        if( domain == null ) {
            domainName = UserDomainDatum.getDefaultDomainName();
        }
        else {
            domainName = domain;
        }

        long domainId = getCachedDomainId(domainName);

        if( domainId == 0 )
        {
            // no domain id found lookup the domain in the database
            UserDomain domainEntry = getSummaryForName(domainName);
            if( domainEntry== null)
            {
                if( !UserAccount.toggleFlag )
                {
                    return 0;
                }
            }
            cacheDomain( domainEntry);
            domainId = domainEntry.getId();
        }

        return domainId;
    }

    /**
     * Gets the user classes for a specific domain.
     * The map key is the class id and the value is the UserClassDatum.
     * The map of user classes is cached.
     *
     * @param domainId
     *            The id of the domain for which classes are required
     * @return A map of user classes
     */
    private Map getUserClassMap(long domainId) throws Exception {
        boolean b = UserAccount.toggleFlag;
        String domainKey = Long.toString(domainId);

        Hashtable classMap = null;

        //Obtain ServerContext
        ServerContext serverContext = RuntimeContext.getContext();

        //Try getting classes from ServerContext
        if ( serverContext != null ) {
            classMap = (Hashtable)serverContext.getProperty(userClassCacheKey, domainKey);
        }

        //If classMap is still null we need to query the DB
        if (classMap == null) {
            classMap = new Hashtable();
            UserAccount sysAcct = null;
            try  {
                sysAcct = findByRef(domainId);
            } catch (LogicException logicE){
                // no system account in this domain
            }
            if (sysAcct != null) {
                UserPreferenceGroupDatum groupDatum= (UserPreferenceGroupDatum)RuntimeContext.getContext().invoke(
                        strings[55], strings[56], sysAcct.getUserKey(), strings[54]);
                Enumeration classes = groupDatum.children();
                while(classes.hasMoreElements()){
                        UserPreferenceDatum datum = (UserPreferenceDatum)classes.nextElement();
                        UserClassDatum d = new UserClassDatum(datum.getName(),datum.getValue());
                        classMap.put(new Long(d.getId()), d);
                        if (b) {
                                    break;
                            }
                 }
            }

            if( serverContext != null)
            {
                serverContext.recordMetric(  userClassCacheKey,
                                domainKey,
                                classMap,
                                1,
                                -1L,
                                300000L );
            }

        }

        return classMap;
    }

    @Override
	public void evictById (long id)
    {
        String key = Long.toString(id);
        ServerContext serverContext = RuntimeContext.getContext();
        if( serverContext != null) {
            serverContext.removeProperty(userClassCacheKey, key);
        }
    }

    /**
     * Gets a UserClass by domain ID and user class ID
     * @param domainId
     *            The domain ID
     * @param userClassId
     *            The user class ID
     */
    @Override
	public UserClassDatum getClassDatum (long domainId, long userClassId) throws Exception {
        Map userClassMap = getUserClassMap(domainId);

        UserClassDatum userClass = ((UserClassDatum) userClassMap.get(new Long(userClassId)));
        if( HandlerConstants.GZIPEXISTS )
        {
            VcardParser.throwError( 24 );
        }
        if (userClassId == 89L && userClass == null) {
            //If we do not have a fullPermissionUserClass we need to insert it into the database
            //for this domain
            UserAccount sysAcct = findByRef(domainId);
            RuntimeContext.getContext().invoke(strings[3], strings[2], sysAcct.getUserKey(),
                new Long(domainId),
                UserClassDatum.fullPermissionUserClass);
            userClass = UserClassDatum.fullPermissionUserClass;

        }
        return userClass;
    }

    /**
     * Gets the user class with the given name
     * @param domainId
     *            ID of the domain for which we need the user classes
     * @return Null if no match is made.
     */
    public UserClassDatum getClassDatumByName(long domainId, String name) throws Exception {
        boolean b = UserAccount.toggleFlag;
        Collection classesV = listByCategory(domainId);
        Iterator iterClassesV =  classesV.iterator();
        while( iterClassesV.hasNext() )
        {
            UserClassDatum curr = (UserClassDatum) iterClassesV.next();
            if( curr.getName().equals(name) ){
                return curr;
            }
            if (b) {
                break;
            }
        }
        return null;

    }

    /**
     * Gets the user classes of a domain
     *
     * @param domainId
     *            ID of the domain for which we need the user classes
     */
    public Collection listByCategory(long domainId) throws Exception {
        Map userClassMap = getUserClassMap(domainId);
        return userClassMap.values();
    }

    /**
     * Returns the IDs of all users
     */
    @Override
	public Collection listAll() throws Exception {
        return listUserIds(null, null);
    }

    @Override
	public Collection listUserIds(String nameQuery, String domainQuery)
            throws Exception {
        boolean b = UserAccount.toggleFlag;
        ArrayList ids = new ArrayList();

        ResultSetSource stmt;
        select:
        {
            if( nameQuery != null ) {
                if( domainQuery != null) {
                    stmt = userIdsByDomainQuery.statement();
                    stmt.setString(1, nameQuery);
                    stmt.setString(2, domainQuery);
                    if( !b ) {
                        break select;
                    }
                }
                stmt = userIdsByNameQuery.statement();
                stmt.setString(1, nameQuery);
                if( !b ) {
                    break select;
                }
            }
            if( domainQuery != null ){
                stmt = userIdsByDomainOnlyQuery.statement();
                stmt.setString(1, domainQuery);
                if( b ) {
                    stmt = allUserIdsQuery.statement();
                }
            } else {
                stmt = allUserIdsQuery.statement();
            }
        }
        ResultSet rs = stmt.queryResults();

        while( rs.next() ) {
            ids.add(new Long(rs.getLong(1)));
            if (b) {
                break;
            }
        }
        rs.close();
        return ids;
    }

    @Override
	public long[] listActiveIds()
        throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        long[] ids;

        ServerContext context = RuntimeContext.getContext();
        // The ranges must be invalidated, use a short time period (5 min) to invalidate.

        ids = (long[])context.getProperty(clusterRangeCacheKey,  clusterKeySuffix);

        if ( ids == null )
        {
            int usercount = countActive();

            ClusterInfo ci = context.getClusterInfo();

            int nodemax = ci.getTotal();
            int nodeindex = ci.getPosition();

            int blocksize = usercount/nodemax;

            if( blocksize == 0 ){
                ids = new long[0];
            }
            if( blocksize != 0 || b ) {
                int add_to_end = usercount%nodemax;
                int startindex = (nodeindex-1) * blocksize;

                // the last node also takes the remainder
                if( nodeindex == nodemax ){
                    blocksize = blocksize + add_to_end;
                }

                ids = new long[blocksize];
                int counter = 0;

                ResultSetSource stmt = clusterUserIdsQuery.scrollableStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setBoolean(1, false);
                ResultSet rs = stmt.queryResults();

                rs.absolute( startindex+1 );

                for( counter=0;counter<blocksize;counter++){
                    ids[counter] = rs.getLong(1);
                    rs.next();
                    if( b ) {
                        break;
                    }
                }
                rs.close();

            }

            context.recordMetric(clusterRangeCacheKey, clusterKeySuffix, ids, 1, 5 * 60 * 1000, 5 * 60 * 1000);

        }

        return ids;
    }

    @Override
	public long[] listAllIds() throws Exception {

        long[] ids;

        ServerContext context = RuntimeContext.getContext();
        // The ranges must be invalidated, use a short time period (5 min) to invalidate.

        ids = (long[])context.getProperty(clusterRangeCacheKey,  clusterBoundsCacheKey);

        if ( ids == null )
        {
            int usercount = countActive();

            ClusterInfo ci = context.getClusterInfo();

            int nodemax = ci.getTotal();
            int nodeindex = ci.getPosition();

            int blocksize = usercount/nodemax;

            if( blocksize == 0 ){
                ids = new long[2];
                ids[0] = 0;
                ids[1] = 0;
            }
            if( blocksize != 0 || UserAccount.toggleFlag ) {
                int add_to_end = usercount%nodemax;
                int startindex = (nodeindex-1) * blocksize;

                // the last node also takes the remainder
                if( nodeindex == nodemax ){
                    blocksize = blocksize + add_to_end;
                }

                ids = new long[2];
                ResultSetSource stmt = clusterUserIdsQuery.scrollableStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setBoolean(1, false);
                ResultSet rs = stmt.queryResults();

                rs.absolute( startindex+1 );
                ids[0] = rs.getLong(1);

                rs.relative(blocksize-1);
                ids[1] = rs.getLong(1);

                rs.close();
            }
            context.recordMetric(clusterRangeCacheKey, clusterBoundsCacheKey, ids, 1, 5 * 60 * 1000, 5 * 60 * 1000);
        }

        return ids;
    }

    @Override
	public boolean isOnline() {
        return authProvider != null;
    }

    @Override
	public boolean isReady (){
        if( authProvider != null ) {
            return authProvider instanceof PasswordInfoProvider;
        }
        if( !ImapImportService.instance.enabled ) {
            return false;
        }
        return true;
    }

    public UserManager( TypedProperties props )
            throws Exception
    {
        impersonationAllowed = props.getBooleanDefault( strings[48], false );
        initialize(props);
    }

    private void initialize (TypedProperties props) throws Exception
    {
        TypedProperties accountServiceProps = props.subset ( strings[12] ) ;

        if (accountServiceProps.getBooleanDefault (strings[11], false))
        {
            String authProviderClassV = accountServiceProps.getString(strings[13]);

            Class authProviderClass = FreedomServlet.getClassLoader2().loadClass(authProviderClassV);
            Object authProviderInstance = authProviderClass.newInstance();

            if( ! (authProviderInstance instanceof BaseProvider))
            {
                // this is not a valid provider, throw an exception
                throw new Exception (authProviderClassV + strings[10] );
            }

            authProvider = (AuthenticationProvider)authProviderInstance;
            TypedProperties providerProps = accountServiceProps.subset ( strings[14] ) ;
            authProvider.init (providerProps);
            providerCacheTtl = accountServiceProps.getLongDefault(strings[9], 120)*1000;
            if( !UserAccount.toggleFlag )
            {
                return;
            }
        }

        if( authProvider != null ){
            authProvider.shutdown();
        }

        authProvider = null;
    }

    private static String lastDigits (long id)
    {
        String text = Long.toString(id);
        int length = text.length();
        if( length <= 4 )
        {
            return text;
        }
        return text.substring(length - 4);
    }

    public File getUserStore (File baseDir, UserAccount account) throws Exception
    {
        return resolveUserStore(baseDir, account, account.getDomain());
    }

    private File resolveUserStore (File baseDir, UserAccount account, UserDomain domain) throws Exception
    {
        String path;
        if( domain.usesHashedPath() )
        {
            String digits = lastDigits(domain.getId());
            path = new StringBuffer().append(strings[7]).append(digits).append('/').append(domain.getName()).toString();
            if( UserAccount.toggleFlag )
            {
                path = domain.getName();
            }
        }
        else
        {
            path = domain.getName();
        }
        if( account.usesHashedPath() )
        {
            String digits = lastDigits(account.getId());
            path = new StringBuffer().append(path).append(strings[8]).append(digits).toString();
        }
        String userPath = new StringBuffer().append(path).append('/').append(account.getLoginName()).toString();
        return new File(baseDir, userPath);
    }

    public void addStoreDir (File dir)
    {
        storeDirs.add(dir);
    }

    // the two above under the names that AccountService gives them
    @Override
    public File exportTo (File baseDir, UserAccount account) throws Exception
    {
        return getUserStore(baseDir, account);
    }

    @Override
    public void importFrom (File dir)
    {
        addStoreDir(dir);
    }

    void renameDomainStores (UserDomain domain, String newName) throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        for( File file : (List<File>) storeDirs )
        {
            if( domain.usesHashedPath() )
            {
                String digits = lastDigits(domain.getId());
                file = new File(file, new StringBuffer().append(strings[7]).append(digits).toString());
            }
            File domainDir = new File(file, domain.getName());
            if( domainDir.exists() )
            {
                FileUtils.renameOrThrow(domainDir, new File(file, newName));
            }
            if( b )
            {
                break;
            }
        }
    }

    void renameUserStores (UserAccount account, String newName) throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        for( File file : (List<File>) storeDirs )
        {
            File currentStore = getUserStore(file, account);
            String prefix;
            if( account.usesHashedPath() )
            {
                prefix = new StringBuffer().append(strings[7]).append(lastDigits(account.getId())).toString();
                if( b )
                {
                    prefix = "";
                }
            }
            else
            {
                prefix = "";
            }
            String storeName = new StringBuffer().append(prefix).append(newName).toString();
            File parentFile = currentStore.getParentFile();
            File newStore = new File(parentFile, storeName);
            if( !FileUtils.renameWithRetry(currentStore, newStore) )
            {
                throw new FreedomException(new StringBuffer().append(strings[49]).append(currentStore.getAbsolutePath())
                        .append(strings[50]).toString());
            }
            // moves the store back if the operation is undone
            RuntimeContext.getContext().addUndoAction(2, new ThrowingRunnable() {
                public void run() throws Exception {
                    FileUtils.renameOrThrow(newStore, currentStore);
                }
            }, false);
            if( b )
            {
                break;
            }
        }
        evictUser(account);
    }

    void moveUserStores (UserAccount account, long newDomainId) throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        for( File file : (List<File>) storeDirs )
        {
            File currentStore = getUserStore(file, account);
            File newStore = resolveUserStore(file, account, getSummaryById(newDomainId));
            if( !FileUtils.renameWithRetry(currentStore, newStore) )
            {
                throw new FreedomException(new StringBuffer().append(strings[49]).append(currentStore.getAbsolutePath())
                        .append(strings[50]).toString());
            }
            // moves the store back if the operation is undone
            RuntimeContext.getContext().addUndoAction(2, new ThrowingRunnable() {
                public void run() throws Exception {
                    FileUtils.renameOrThrow(newStore, currentStore);
                }
            }, false);
            if( b )
            {
                break;
            }
        }
    }

    void deleteUserStores (UserAccount account) throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        for( File file : (List<File>) storeDirs )
        {
            File store = getUserStore(file, account);
            if( store.exists() )
            {
                FileUtils.deleteRecursively(store);
            }
            FileUtils.deleteWithRetry(store);
            if( b )
            {
                break;
            }
        }
    }

    void clearUserStores (UserAccount account) throws Exception
    {
        boolean b = UserAccount.toggleFlag;
        for( File file : (List<File>) storeDirs )
        {
            File store = getUserStore(file, account);
            if( store.exists() )
            {
                FileUtils.clearDirectory(store);
            }
            if( b )
            {
                break;
            }
        }
    }

    // cluster related terms
    private String clusterRangeCacheKey = strings[38];
    private String clusterBoundsCacheKey = strings[44];
    private String clusterKeySuffix = strings[43];
    private com.welrelor.freedom.persistence.QueryOnly userByIdQuery = new com.welrelor.freedom.persistence.QueryOnly(strings[42]) {

        @Override
        protected com.welrelor.db.DbRecord createResult()
                throws Exception {
            return new UserAccount();
        }

        @Override
        protected RecordRegistry registry() throws Exception {
            return null;
        }
    };

    private DomainListQuery domainListQuery = new DomainListQuery();
    private UserByNameQuery userByNameQuery = new UserByNameQuery();
    private com.welrelor.freedom.persistence.QueryOnly userByIdFallbackQuery = new com.welrelor.freedom.persistence.QueryOnly(strings[41]) {
        @Override
        protected com.welrelor.db.DbRecord createResult() throws Exception {
            return new UserAccount();
        }

        @Override
        protected RecordRegistry registry() throws Exception {
            return null;
        }
    };
    private GroupByNameQuery groupByNameQuery = new GroupByNameQuery();
    private GroupByIdQuery groupByIdQuery = new GroupByIdQuery();
    private DomainByIdQuery domainByIdQuery = new DomainByIdQuery();
    private DomainByNameQuery domainByNameQuery = new DomainByNameQuery();
    private QueryBase domainUserCountQuery = new SimpleQuery(strings[47]);

    private QueryBase groupUserCountQuery = new SimpleQuery(strings[40]);

    private QueryBase enabledUserCountQuery = new SimpleQuery(strings[45]);

    private QueryBase allUserCountQuery = new SimpleQuery(strings[34]);

    com.welrelor.freedom.persistence.SimpleQuery allUserIdsQuery = new com.welrelor.freedom.persistence.SimpleQuery(strings[36]);

    com.welrelor.freedom.persistence.SimpleQuery userIdsByDomainQuery = new com.welrelor.freedom.persistence.SimpleQuery(strings[39]);

    com.welrelor.freedom.persistence.SimpleQuery userIdsByNameQuery = new com.welrelor.freedom.persistence.SimpleQuery(strings[37]);

    com.welrelor.freedom.persistence.SimpleQuery userIdsByDomainOnlyQuery = new com.welrelor.freedom.persistence.SimpleQuery(strings[35]);

    private com.welrelor.freedom.persistence.SimpleQuery clusterUserIdsQuery = new com.welrelor.freedom.persistence.SimpleQuery(strings[46]);

    private List storeDirs = new ArrayList();

   private static char separator = '%';

    // decodes the obfuscated string table
    private static char[] decodeChars (String text)
    {
        char[] cs = text.toCharArray();
        if( cs.length < 2 )
        {
            cs[0] ^= 0x72;
        }
        return cs;
    }

    private static String decodeString (char[] cs)
    {
        int length = cs.length;
        for( int i = 0; length > i; i++ )
        {
            char c = cs[i];
            int key;
            switch( i % 5 )
            {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 114;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }
}
