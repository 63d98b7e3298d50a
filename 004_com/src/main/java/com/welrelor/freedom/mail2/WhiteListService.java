/*
 * Keeps each user's whitelist of sender addresses or domains as type-21 child items under a
 * per-user root folder item, and answers whether an address counts as allowed. The root id is
 * stored on the account under `rootKey`. Listing pages through the children with an
 * `AttachmentQuery`, and counting asks the root for type-21 children. Membership checks use a
 * per-user `Set` kept in `serverContext` under `serviceName` and the decimal user id; it is loaded
 * from `domainAddressesQuery` on a miss, and `addAddress` updates it in place. `init` must run
 * before the instance methods.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.attachments.AttachmentQuery;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.common.WhiteListFolderDatum;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.WhiteListAddressItem;
import com.welrelor.freedom.query.WhiteListFolderItem;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.mail.MailUtil;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhiteListService implements ServiceLifecycle
{
//This class handles users whitelist
    ServerContext serverContext;
    AccountService accountService;
    static final String rootKey;
    AttachmentQuery whiteListQuery;
     public static WhiteListService instance;

    /**
     * `MODE_NONE` and `MODE_DEFAULT` share the value 0.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ACTIVE = 1;

    private static SimpleQuery selectRootQuery = new SimpleQuery(decode(toChars("")));
    private static SimpleQuery insertRootQuery = new SimpleQuery(decode(toChars("")));
    private static SimpleQuery deleteAddressQuery = new SimpleQuery(decode(toChars("")));
    private static SimpleQuery insertAddressQuery = new SimpleQuery(decode(toChars("")));
    /**
     * Bound with the domain id and then the test address twice; `hasAddress` treats a count above
     * zero as found.
     */
    private static SimpleQuery addressCountQuery = new SimpleQuery(decode(toChars("")));

    /**
     * Bound with one user id; each row's first column is one whitelisted entry.
     */
    private static SimpleQuery domainAddressesQuery = new SimpleQuery(decode(toChars("")));

    private static final String serviceName;

    static
    {
        serviceName = decode(toChars(""));
        rootKey = decode(toChars(""));
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * The list query covers child type 21 and sorts by the single path `strings[2]`, ascending.
     */
    public void init(ServerContext host) throws Exception
    {
            this.serverContext = host;
            instance = this;

            accountService = host.getServerConfig();
            host.setAttribute(serviceName, this);
            String[] paths = { strings[2]};
            boolean[] sortOrder = { true };
            this.whiteListQuery = new AttachmentQuery(21, paths, sortOrder);
    }

    /**
     * Builds the root item from the id stored on the account. A stored id of 0 means no root yet,
     * and the item is passed to `shareWith` under `rootKey`; otherwise the stored id is set on it.
     * Either way it is registered with the engine settings before being returned. Being static, it
     * needs no service instance.
     */
    public static WhiteListFolderItem getRoot(UserAccount userAccount) throws Exception
    {
        long rootId = userAccount.getLong(rootKey);
        WhiteListFolderDatum folderDatum = new WhiteListFolderDatum(serviceName);
        folderDatum.setId(rootId);
        WhiteListFolderItem result = new WhiteListFolderItem(folderDatum, userAccount);

        if (rootId == 0)
        {
            userAccount.shareWith(rootKey, result);
            if (MailManager.loopBreakFlag)
                result.setId(rootId);
        }
        else
        {
           result.setId(rootId);
        }

        ConnectionManager.getEngineSettings().register(result);
        return  result;
    }


    private WhiteListFolderItem resolveRoot(UserKey userKey) throws Exception
    {
        AccountService sessionManager = serverContext.getServerConfig();
        UserAccount userAcct = sessionManager.findByKey(userKey);
        return getRoot(userAcct);
    }

    /**
     * Fetches entries `left`..`right` of the type-21 children of the given list, in the requested
     * sort, and turns each into a datum in query order. When `testMode` is set, the loop stops
     * after the first item and later array slots stay null.
     */
    private WhiteListDatum[] fetchBlock(UserKey userKey, WhiteListFolderItem paramList, int left, int right, int sortParam, int sortOrder) throws Exception
    {
        boolean testMode = MailManager.loopBreakFlag;

        AccountService sessionManager = serverContext.getServerConfig();
        UserAccount userAcct = sessionManager.findByKey(userKey);
        List<WhiteListAddressItem> itemList = whiteListQuery.query(sortParam, sortOrder, paramList.getId(), left, right) ;
        WhiteListDatum[] resultSettings = new WhiteListDatum[itemList.size()];
        int i = 0;
        for (WhiteListAddressItem whiteListAddressItem : itemList)
        {
            WhiteListDatum whiteListDatum = (WhiteListDatum) whiteListAddressItem.buildDatum(userAcct, serverContext);
            resultSettings[i++] = whiteListDatum;

            if (testMode)
                break;
        }

        return resultSettings;
    }

    /**
     * Counts type-21 children, the same type that `fetchBlock` queries, so the count matches the
     * list size.
     */
    private Integer countWhiteList(UserKey userKey, WhiteListFolderItem paramList) throws Exception
    {
        return new Integer(paramList.countChildrenOfType(21));
    }

    public WhiteListDatum[] getListBlock(UserKey userKey, int left, int right, int sortParam, int sortOrder) throws Exception
    {
        return fetchBlock(userKey, resolveRoot(userKey), left, right, sortParam, sortOrder);
    }

    public Integer getNumWhiteList(UserKey userKey) throws Exception
    {
         return countWhiteList(userKey, resolveRoot(userKey));
    }



    public void addAddress(UserKey userKey, WhiteListDatum addedAddress, boolean throwError) throws Exception
    {
        UserAccount userAcct = accountService.findByKey(userKey);
        boolean existingAddress = false;

        String newAddress = addedAddress.getAddress().toLowerCase().trim();
        String addressDomain = MailUtil.domainOrNull(newAddress) ;
        if (addressDomain != null && ! addressDomain.equalsIgnoreCase(userAcct.getDomain().getName())) //make sure domain is non-null when we access it
        {
            if (! containsAddress(userKey.userID, newAddress))
            {
                WhiteListFolderItem anchorList = getRoot(userAcct);
                serverContext.setState(2);
                anchorList.addChild(new WhiteListAddressItem(addedAddress, userAcct));

                String userIdKey = idToString(userAcct.getUserId());
                // The cached set is updated only if it is already loaded. Otherwise the next
                // `containsAddress` call loads it from the database, new entry included.
                Set<String> addressSet = (Set<String>) serverContext.getProperty(serviceName, userIdKey);
                if (addressSet != null)
                {
                    addressSet.add(newAddress);
                }

               existingAddress = true;
            }
        }

        if (! existingAddress && throwError)
            throw new FreedomException(strings[3]);
    }

    /**
     * Builds the statement text as `strings[0]` followed by the ids joined with `strings[1]`. The
     * ids are longs, so only digits and minus signs enter the text. An empty array does nothing.
     */
    public void deleteAddresses(UserKey userKey, long[] addressIds) throws Exception
    {
        boolean testMode = MailManager.loopBreakFlag;

        accountService.findByKey(userKey);
        if (addressIds.length > 0)
        {

            serverContext.setState(2);
            StringBuffer idBuffer = new StringBuffer(strings[0]);
            boolean isAtLeastOneId = false;
            for (int i = 0; i < addressIds.length; i++)
            {
                if (i > 0)
                    idBuffer.append(strings[1]);

                idBuffer.append(addressIds[i]);

                isAtLeastOneId = true;

                if (testMode)
                   break;
            }

            if (isAtLeastOneId)
            {
                String query = idBuffer.toString();
                SimpleUpdate updateStatement = new SimpleUpdate(query);
                RowCounter preparedStatement = updateStatement.prepare();
                preparedStatement.rowCount();

                 // `setProperty` gets the service name and the user's decimal id, the same pair
                 // `containsAddress` uses to find the cached set.
                 String userIdKey = idToString(userKey.userID);
                serverContext.setProperty(serviceName, userIdKey);
            }
        }
    }


    /**
     * Returns true at the first of four checks that matches. First, the local part is a valid user
     * of the domain. Second, the address is in the user's whitelist. Third, it is in the whitelist
     * of the account that `findByRef` returns for the user's domain id. Fourth,
     * `addressCountQuery` counts a row for the domain. Example: "bob" has no domain, so it is
     * checked as `bob` at the user's own domain.
     */
    public boolean hasAddress(UserKey userKey, String address) throws Exception
    {
	    UserAccount userAcct = accountService.findByKey(userKey);
	    boolean found = false;
	    //the same domain as the user's domain and user exist at the address

        String userDomain = userAcct.getDomain().getName();
        String testAddress = address.toLowerCase();
        String [] addressPieces =  MailUtil.splitAddress(testAddress);
        boolean usesPrimaryDomain = false;

        if (addressPieces[1] == null)
        {
            usesPrimaryDomain = true;
            // The looked-up domain name fills in the missing part, but while `usesPrimaryDomain`
            // stays true, the pair check below uses `userDomain` instead. The filled value is read
            // only when `testMode` resets the flag.
            addressPieces[1] = accountService.getSummaryById(userKey.domainId).getName();
            if (MailManager.loopBreakFlag)
                usesPrimaryDomain = false;
        }

        if (usesPrimaryDomain)
        {
            if (accountService.isValidPair(addressPieces[0], userDomain))
                return true;
        }
        else
        {
            if (accountService.isValidPair(addressPieces[0], addressPieces[1]))
                return true;
        }

        if (containsAddress(userAcct.getUserId(), testAddress))
            return true;
        else if (containsAddress(accountService.findByRef(userAcct.getDomainId()).getUserId(), testAddress))
            return true;


        ResultSetSource preparedStatement = addressCountQuery.prepare();
        int i = 1;

        preparedStatement.setLong(i++, userAcct.getDomainId());
        preparedStatement.setString(i++, testAddress);
        preparedStatement.setString(i++, testAddress);

        found = preparedStatement.count() > 0;

        return found;
    }


    /**
     * Cache keys are user ids as decimal strings, for example 1234 becomes "1234".
     */
    private  String idToString( long l )
    {
        return Long.toString(l );
    }

    private boolean  containsAddress(long userId, String address) throws Exception
    {
        boolean isFound = false;

        boolean testMode = MailManager.loopBreakFlag;

        String keyString = idToString(userId);
        Set<String> addressSet = (Set<String>) serverContext.getProperty(serviceName, keyString);
        if (addressSet == null)
        {
            addressSet = Collections.synchronizedSet( new HashSet<String>());

            ResultSetSource statement = domainAddressesQuery.prepare();
            statement.setLong(userId);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                String whiteListedAddress = resultSet.getString(1).trim();
                whiteListedAddress = whiteListedAddress.toLowerCase();
                addressSet.add(whiteListedAddress);

                if (testMode)
                    break;
            }

            serverContext.recordMetric(serviceName, keyString, addressSet,
                    1, 1000 * 60 * 60 * 1, 1000 * 60 * 10);

        }

        String testAddress = address.toLowerCase();
        isFound = addressSet.contains(testAddress);
        if (! isFound)
        {
            String domain = MailUtil.domainOrNull(testAddress);
            if (domain != null)
            {
                isFound = addressSet.contains( "" + domain );
            }
        }

        return isFound;
    }

    public void destroy() throws Exception
    {

    }

   /**
    * Entries by use: 0 is the start of the delete statement, 1 the separator between ids, 2 the
    * sort path, and 3 the add-failure message.
    */
   private static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };


   /**
    * A one-character value gets its first char XORed with 48 before `decode`.
    */
   private static char[] toChars( String value )
   {
      char ret[] = value.toCharArray();
      if ( ret.length < 2 )
         ret[0] = (char) ( ret[0] ^ 48 );
      return ret;
   }

   /**
    * XORs each char with one of five constants picked by index mod 5, then interns the result.
    */
   private static String decode( char ret[] )
   {
      for ( int i = 0, x = ret.length; i < x; i++ )
         ret[i] = (char) ( ret[i] ^ ( ( i % 5 ) == 0 ? 48 : ( ( i % 5 ) == 1 ? 29 : ( ( i % 5 ) == 2 ? 111 : ( ( i % 5 ) == 3 ? 4 : 48 ) ) ) ) );
      return new String( ret ).intern();
   }


}
