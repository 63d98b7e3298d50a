/*
 * Handles sharing of a user's objects with other users: listing the owner's shares that a given
 * user can reach, adding and removing shares on objects the caller owns, and finding the users
 * that link to a shared folder. init stores the context and account service in static fields,
 * reads defaultShareName from ConnectionManager settings, and registers a listener so that
 * sharingEnabled is reread when properties change. setShare and removeShare both require the
 * object's account to be the calling user, change its share list, call context.startup() and
 * return the object's current shares. The two link queries build their text from fixed strings
 * around the shared object's table name.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.SharedFile;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.persistence.QueryOnly;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShareService implements ServiceLifecycle
{
    /**
     * Static fields, so they are shared by all instances and replaced on each init.
     */
    static ServerContext context;
    static AccountService resourceStore;
    /**
     * Passed to toArray so that the result is typed as ShareData[].
     */
    private static final ShareData[] EMPTY_SHARES = new ShareData[0];
    public static ShareService instance;

    public static String defaultShareName;
    /**
     * Set by propertiesUpdated from the config store; defaultShareName is read only once, in init.
     */
    public static boolean sharingEnabled;

    /**
     * Text table: 0 is the service name, 1 the ownership error, 2 the permission checked by
     * setShare, 3, 4 and 6 the parts of the link queries, 5 the sharing setting, and 7 the error
     * for listing one's own shares.
     */
    private static String[] strings =
    {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))

    };


    public String getServiceName()
    {
        return(strings[0]);
    }

    public void init(ServerContext context) throws Exception
    {
        instance = this;
        ShareService.context= context;
        resourceStore = context.getServerConfig();
        defaultShareName = ConnectionManager.getSettings().getString(CharUnpacker.unpack(2305843009213706857L, 4, 0, 7), false);
        context.setAttribute(getServiceName(), this);

        // The listener accepts any properties in validate and forwards updates to
        // propertiesUpdated, so sharingEnabled follows configuration changes.
        PropertyService.registerPropertiesChangeListener(new ConfigListener()
        {
            public void validate( final TypedProperties p ) throws Exception {}
            public void propertiesUpdated() throws Exception { ShareService.this.propertiesUpdated(); }
        });

        // Called once directly, so sharingEnabled is set before the first change notification
        // arrives.
        propertiesUpdated();
    }

    public void propertiesUpdated() throws Exception
    {
        // Passes false as the default value for the setting.
        sharingEnabled = context.getConfigStore().getBoolean(strings[5], false);
    }


    /**
     * Returns the shares of the owner that the specified user can access
     *
     * @param userKey The user to check if shared to
     * @param ownerName Who is doing the sharing
     * @param typeName Folder type passed on when listing the owner's folders
     */
    public ShareData[] getAccessibleShares(final UserKey userKey, final String ownerName, final String typeName)
        throws Exception
    {
        final UserAccount user = context.getServerConfig().findByKey(userKey);

        // The owner is looked up by name relative to the requesting user; asking for your own
        // shares raises strings[7].
        final UserAccount owner = context.getServerConfig().findByNameAndAccount(ownerName, user);
        if (user.equals(owner))
            throw new FreedomException(strings[7]);

        final ArrayList shares = new ArrayList();
        // Each folder of the given type is included only when isAccessible(user) holds. When
        // singlePass is set, only the first folder is examined.
        for (final Iterator iter = owner.getFolders(typeName); iter.hasNext();)
        {
            SharedFile file = (SharedFile) iter.next();
            if (file.isAccessible(user))
            {
                shares.add(file.toShareData());
            }
            if (ConfigFlags.singlePass) break;
        }

        return (ShareData[]) shares.toArray(EMPTY_SHARES);
    }

    public SharedItem getShare(UserAccount account, String owner, String shareName, String typeName) throws Exception{
        SharedItem folder = account.getFolderByName(typeName, shareName, owner);
        // A null folder becomes a not-found exception.
        if (folder == null) throw new FreedomObjectNotFoundException();
        return folder;
    }

    /**
    * Shares an object with another user.
    *
    * @param userKey object owner's id
    * @param folderPath path of the object; the last entry is the object's id
    * @param data target of the share
    */
    public ShareData[] setShare(UserKey userKey, long[] folderPath, ShareData data, String sectionFileName, int level) throws Exception
    {
        // The last path entry is taken as the object id, so {3, 17, 42} shares object 42; the path
        // must be non-empty.
        return setShare(userKey, folderPath[folderPath.length-1], data, sectionFileName, level);
    }

    public ShareData[] setShare(UserKey userKey, long objectId, ShareData data, String sectionFileName, int level) throws Exception
    {
        final UserAccount user = context.getServerConfig().findByKey(userKey);
        // The permission check runs before the object is loaded.
        user.checkPermission(strings[2]);
        ShareableDatum datum = (ShareableDatum) ConnectionManager.requireObjectById(objectId, level);
        // Only the object's own account may add shares; any other caller gets error strings[1].
        if (datum.getAccount() != user)
            throw new FreedomException(strings[1]);
        // Replaces the share name with the message for the caller's locale from sectionFileName,
        // falling back to the given name.
        data.shareName = Messages.getMessageWithDefault(Messages.getLocaleFor(userKey), sectionFileName, data.shareName);
        datum.addShare(data);
        context.startup();
        return datum.getShares();
    }


    /**
     * Removes a share from a folder.
     */
    public ShareData[] removeShare(UserKey userKey, long[] folderPath, String sharedName, int level) throws Exception
    {
        // Like setShare, takes the last entry of a non-empty path as the object id.
        return removeShare(userKey, folderPath[folderPath.length-1], sharedName, level);
    }

    public ShareData[] removeShare(UserKey userKey, long objectId, String sharedName, int level) throws Exception
    {
        final UserAccount user = context.getServerConfig().findByKey(userKey);
        // The object is resolved through findOwnedObject for this user, and ownership is then
        // checked again below.
        ShareableDatum datum = (ShareableDatum) ConnectionManager.findOwnedObject(user, objectId, level);
        if (datum.getAccount() != user)
            throw new FreedomException(strings[1]);
        datum.removeShare(sharedName);
        context.startup();
        return datum.getShares();
    }

    public void destroy() throws Exception
    {
    }


    /**
     * Gets the users linking to a folder
     *
     * @param f The shared folder
     */
    public Iterator getLinkingUsers(ShareableDatum f, int depth, int maximum)
        throws Exception
    {
        // A HashSet keeps each owner once, even when one user has several links to the folder.
        Set users = new HashSet();

        // Query text is strings[3], then the table name, then strings[6]; parameter 1 is the
        // folder id.
        QueryExecutor iter = new QueryOnly(
            new StringBuffer()
            .append(strings[3])
            .append(f.getTableName())
            .append(strings[6]).toString()).createExecutor();
        iter.setLong(1, f.getId());
        for (Iterator iterator = iter.openCursor(); iterator.hasNext();)
        {
            try
            {
                // Each row is followed as a link with the maximum argument; its owner is added
                // only when isPasswordExpired is false.
                ShareableDatum l = (ShareableDatum) iterator.next();
                l.followLink(maximum);
                UserAccount owner = l.getAccount();
                if (!owner.isPasswordExpired())
                    users.add(owner);
            }
            catch (Exception e)
            {
                // links that cannot be followed are skipped
                if (ConfigFlags.singlePass) break;
            }
        }

        return(users.iterator());
    }


    /**
     * For a particular folder belonging to owner, find the first link belonging to linker.
     */
    public ShareableDatum getFirstLinkFromUser(ShareableDatum owner, UserAccount linker)
        throws Exception
    {
        // Uses the same prefix with strings[4], binds the linker's id and the folder name, and
        // returns the first row from newRow.
        QueryExecutor iter = new QueryOnly(
            new StringBuffer()
            .append(strings[3])
            .append(owner.getTableName())
            .append(strings[4]).toString()).createExecutor();
        iter.setLong(1, linker.getId());
        iter.setString(2, owner.getName());
        return (ShareableDatum) iter.newRow();
    }

    /**
     * Returns the string's characters; when there are fewer than two, the first one is XORed with
     * 46.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 46;
        }
        return c;
    }
    /**
     * XORs each character in place with a key chosen by index modulo 5 and interns the result;
     * index 5 has remainder 0 and is XORed with 61.
     */
    private static String xorDecode(char[] chars) {
        int lengthLoop;
        char[] arrayK = chars;
        for (int i = 0; (lengthLoop = arrayK.length) > i; ++i) {
            char[] array1 = arrayK;
            int indexI = i;
            char xorI = array1[indexI];
            int xorIndex = i % 5;
            switch (xorIndex) {
            case 0:
                xorIndex = 61;
                break;
            case 1:
                xorIndex = 103;
                break;
            case 2:
                xorIndex = 7;
                break;
            case 3:
                xorIndex = 29;
                break;
            default:
                xorIndex = 46;
                break;
            }
            array1[indexI] = (char)( xorI ^ xorIndex);
        }

        return new String(arrayK).intern();
    }

}
