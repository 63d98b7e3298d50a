/*
 * Stores the sharing settings of one shared datum in the BASESHAREDATA table and decides who may
 * reach it. A record holds the shared datum's id, a group, a name, an access type, a password and
 * a permission bitmask. applySettings copies these from a ShareEntry and getSettings copies them
 * back. checkAccess throws AuthorizationException with a code, while hasAccess and
 * hasPermittedAccess return a boolean, and the three-argument checkAccess and hasPermittedAccess
 * test the permission mask first. For user-list access, a separate authorized-users map is
 * consulted. Setters mark the record modified, and getters call checkSession first.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.AuthorizationException;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.bootstrap.TreeManager;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.services.ContactService;
import com.welrelor.freedom.store.SelfKeyStringMap;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Persistent sharing settings of a datum.
 */
public abstract class SharedDatum extends UserOwnedRecord
{
    /**
     * These are access type values stored in authorizationType, not permission bits.
     */
    public static final int PUBLIC_ACCESS = 4;
    public static final int USER_LIST_ACCESS = 2;
    public static final int PASSWORD_ACCESS = 3;
    public static final int OWNER_ONLY = 1;
    public static final String SHARE_TABLE = "BASESHAREDATA";
    /**
     * One TableInfo is shared by every instance.
     */
    private static TableInfo persistor = new TableInfo();
    private String shareGroup;
    private String sharePassword;
    private String shareName;
    private int authorizationType;
    /**
     * Created lazily, and each key and its value are the same user-class string.
     */
    private Map authorizedUsers;
    private long sharedDatumId;
    private int permissions;
    public static Datum currentUser;
    public static int sessionLevel;
    
    private Map getAuthorizedUsers()
    {
        if (authorizedUsers == null)
        {
            // Backed by a table named after this record's table plus _AUTHORIZEDUSERS, which is
            // BASESHAREDATA_AUTHORIZEDUSERS unless getTableName is overridden.
            authorizedUsers = new SelfKeyStringMap(
                new StringBuffer(getTableName()).append(
                "_AUTHORIZEDUSERS").toString(), this);
        }
        
        return authorizedUsers;        
    }
    
    public void addAuthorizedUser(String userClass)
    {
        getAuthorizedUsers().put(userClass, userClass);
    }
    
    public void applySettings(ShareEntry entry) throws Exception    
    {
        // Both checks run before any field changes, so a rejected entry leaves the record as it
        // was. state is the permission mask, so a value of 0 grants nothing.
        if (entry.state == 0)
        {
            throw new LocalizedException(
                "Please enable at least one permission");
        }
        if (entry.rights == SharedDatum.PASSWORD_ACCESS
        && (entry.userName == null
        || entry.userName.length() == 0))
        {   
            throw new LocalizedException("Invalid share password: empty");
        }
        // The ShareEntry fields map as follows: address to share name, userName to password,
        // rights to access type and state to permissions.
        setShareName(entry.address);
        setPassword(entry.userName);
        setAuthorizationType(entry.rights);
        setPermissions(entry.state);
        // The user list is replaced, not merged, and a null userClasses leaves it empty. The
        // folder provider is refreshed afterwards.
        clearAuthorizedUsers();
        String[] userClasses = entry.userClasses;
        if (userClasses != null)
        {
            for (int i = 0; i < userClasses.length; ++i)
            {
                addAuthorizedUser(userClasses[i]);
            }
        }
        ((TreeManager) ServiceRegistry.getContext()
            .getFolderProvider()).refresh();
    }
    
    public ShareEntry getSettings() throws Exception
    {
        ShareEntry entry = new ShareEntry();
        // The expires field carries the record id.
        entry.expires = getId();
        entry.address = getShareName();
        entry.state = getPermissions();
        entry.userName = getPassword();
        entry.rights = getAuthorizationType();
        // The count is 0 unless the access type is USER_LIST_ACCESS, so userClasses stays null for
        // other types even when the map holds entries.
        int numUsers = getAuthorizedUserCount();
        if (numUsers > 0)
        {
            String[] userClasses = new String[numUsers];
            
            int i = 0;
            // The array length matches the number of keys, because the count came from the same
            // map.
            for (Iterator it = getAuthorizedUsers()
                .keySet().iterator(); it.hasNext(); ++i)
            {
                String cls = (String) it.next();
                
                userClasses[i] = cls;
            }
            entry.userClasses = userClasses;
        }
        return entry;
    }
    
    public int getAuthorizedUserCount() throws Exception
    {
        if (this.getAuthorizationType() != USER_LIST_ACCESS)
        {
            return 0;
        }
        
        Map users = getAuthorizedUsers();
        
        return users.size();
    }
    
    public void checkAccess(UserAccount userAcc, String guess, int requiredRight)
        throws Exception
    {
        // The permission bit is tested before the owner shortcut, so even the owner fails with
        // code 2 when the right is missing.
        if (!hasPermission(requiredRight))
        {   
            throw new AuthorizationException(2);
        }
        checkAccess(userAcc, guess);
    }
    
    public void checkAccess(UserAccount userAcc, String guess)
        throws Exception
    {
        // The owner always passes. Otherwise code 0 means not allowed and code 1 means a missing
        // or wrong password, and an unknown access type counts as not allowed.
        if (userAcc.equals(getUserContext()))
        {   
            return;
        }
        
        switch (authorizationType)
        {
            case OWNER_ONLY:
            {
                throw new AuthorizationException(0);
            }
            case PUBLIC_ACCESS:
            {   
                return;
            }
            case USER_LIST_ACCESS:
            {
                if (isAuthorizedUser(userAcc))
                {   
                    return;
                }
                throw new AuthorizationException(0);
            }
            case SharedDatum.PASSWORD_ACCESS:
            {
                // The comparison is exact and case-sensitive, and a record without a password
                // rejects every guess.
                if (guess == null
                || sharePassword == null
                || !guess.equals(sharePassword))
                {
                    throw new AuthorizationException(1);
                }
                return;
            }
            default:
            {
                throw new AuthorizationException(0);
            }
        }
    }
    
    public ShareableDatum getSharedObject() throws Exception
    {
        // Loads the row by the stored shared datum id, and the cast fails if that row is not a
        // ShareableDatum.
        return (ShareableDatum) DatumFactory.getInstance()
            .loadById(getSharedDatumId());
    }
    
    public boolean hasAccess(
        UserAccount userAcc, String guess) throws Exception
    {
        // This makes the same decision as checkAccess but returns a boolean, except that a failed
        // password guess falls through to the user-list check.
        if (userAcc.equals(getUserContext()))
        {
            return true;
        }
        switch (getAuthorizationType())
        {
            case OWNER_ONLY:
            {
                // Reaching this point means the owner test above failed, so this yields false.
                return userAcc.equals(getUserContext());
            }
            case PUBLIC_ACCESS:
            {
                return true;
            }
            case SharedDatum.PASSWORD_ACCESS:
            {
                if (guess != null
                && getPassword() != null
                && guess.equals(getPassword()))
                {
                    return true;
                }
                // falls through to the user list check
            }
            // isAuthorizedUser is false unless the type is USER_LIST_ACCESS, so a wrong guess
            // under PASSWORD_ACCESS still ends in false. Unknown types also return false.
            case USER_LIST_ACCESS:
            {
                if (isAuthorizedUser(userAcc))
                {   
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean hasPermittedAccess(
        UserAccount userAcc, String guess, int requiredRight) throws Exception
    {
        // Permission is checked first, and without it even the owner gets false.
        if (hasPermission(requiredRight))
        {
            return hasAccess(userAcc, guess);
        }
        return false;
    }
    
    public Collection listAuthorizedUsers()
        throws Exception
    {
        // The values equal the keys, so this lists the stored user classes.
        return getAuthorizedUsers().values();
    }
    
    public boolean isAuthorizedUser(UserAccount userAcc)
        throws Exception
    {
        // Only USER_LIST_ACCESS records authorize anyone here. Entries are tried in turn, and the
        // first match wins.
        if (getAuthorizationType() == USER_LIST_ACCESS)
        {
            Map users = getAuthorizedUsers();
    
            String userName = userAcc.getName();
            String loginName = userAcc.getLogin();
            String domain = userAcc.getDomain().getName();
            UserEntry me = getUserContext().getUserEntry();
            
            for (Iterator it = users.keySet().iterator(); it.hasNext();)
            {
                String userClass = (String) it.next();
                
                // A plain entry matches the login, the domain name or the user name, ignoring
                // case.
                if (userClass.equalsIgnoreCase(loginName))
                {
                    return true;
                }
                else if (userClass.equalsIgnoreCase(domain))
                {
                    return true;
                }
                else if (userClass.equalsIgnoreCase(userName))
                {
                    return true;
                }
                else
                {
                    // An entry counts as a folder path only when it both starts with [ and ends
                    // with ].
                    int len = userClass.length();
                    
                    // "[a/b/c]" names a contacts folder path
                    if (len > 0 && userClass.charAt(0) == '['
                    && userClass.charAt(len - 1) == ']')
                    {   
                        // Example: [Friends / Work] becomes the trimmed path Friends, Work, which
                        // is resolved in the owner's contacts, not the caller's.
                        userClass = userClass.substring(1, len - 1);
                        ArrayList path = new ArrayList();
                        for (StringTokenizer st
                             = new StringTokenizer(userClass, "/");
                             st.hasMoreTokens();)
                        {
                            String nextFolder = st.nextToken().trim();        
                            
                            path.add(nextFolder);
                        }
                        String[] folders = (String[]) path
                            .toArray(new String[path.size()]);
                        
                        long[] folderIds;                        
                        try
                        {
                           ContactService contactsService =
                                        (ContactService)ServiceRegistry.
                                            getContext()
                                            .getOption(
                                                "ContactsService");
                           folderIds = contactsService
                                            .getFolderIdPathByNamePath(
                                                me,
                                                folders);
                        }
                        catch (ObjectNotFoundException ex)
                        {
                            // A path that does not resolve skips this entry instead of failing the
                            // whole check.
                            continue;
                        }
                        
                        Contact[] contacts = (Contact[]) 
                            ServiceRegistry.getContext().invokeService("ContactsService",
                                    "getAllContacts",
                                    me,
                                    folderIds);
    
                        for (int j = 0; j < contacts.length; ++j)
                        {
                            Contact c = contacts[j];
                            
                            // A contact grants access when its email equals the caller's user
                            // name, or when its username equals the caller's login and the
                            // caller's user id equals the owner's.
                            if (c.getAttribute("email")
                                 .equalsIgnoreCase(userName))
                            {   
                                return true;
                            }
                            else
                            if (c.getAttribute("username")
                              .equalsIgnoreCase(userAcc.getLogin()) && 
                              userAcc.getUserId() == getUserContext().getUserId())
                            {   
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public void clearAuthorizedUsers() throws Exception
    {
        getAuthorizedUsers().clear();
    }

    /**
     Remove an authorized user, if any.
     <p>
     @param userClass user class
     */
    public void removeAuthorizedUser(String userClass) throws Exception
    {
        getAuthorizedUsers().remove(userClass);
    }
    
    public boolean hasPermission(int right)
    {
        // True if any bit of right is set. With permissions 5, right 4 gives true, and right 3
        // also gives true because bit 1 is set.
        return (getPermissions() & right) != 0;
    }
    
    public void removePermission(int right)
        throws Exception
    {
        int permissions = getPermissions();
        // Clears only the given bits, so 5 with right 1 becomes 4.
        int mask = ~right;

        setPermissions(permissions & mask);       
    }
    
    public void addPermission(int right)
        throws Exception
    {
        int permissions = getPermissions();

        // Sets the given bits, so 4 with right 2 becomes 6.
        setPermissions(permissions | right);       
    }
    
    SharedDatum()
    {
    }
    
    SharedDatum(UserAccount userContext,
                ShareEntry entry,
                String shareGroup) throws Exception
    {
        // A shared datum id of 0 is stored.
        this(0, userContext, entry, shareGroup);
    }
    
    SharedDatum(long sharedDatumId,
                UserAccount userContext,
                ShareEntry entry,
                String shareGroup) throws Exception
    {
        // applySettings runs last, so its validation errors escape the constructor, and each
        // successful construction refreshes the folder provider.
        super(userContext);
        setSharedDatumId(sharedDatumId);
        setShareGroup(shareGroup);
        applySettings(entry);
    }
    
    SharedDatum(ShareableDatum shared,
                ShareEntry entry,
                String shareGroup) throws Exception
    {
        // The id and owning account come from the shared datum itself.
        this(shared.getId(),
             shared.getUserContext(),
             entry,
             shareGroup);
    }
    
    public void setPermissions(int permissions)
    {
        this.permissions = permissions;
        markModified();
    }
    
    public void setPassword(String password)
    {
        this.sharePassword = password;
        markModified();
    }
    
    public void setAuthorizationType(int rights)
    {
        this.authorizationType = rights;
        markModified();
    }
    
    public void setShareName(String name)
    {
        this.shareName = name;
        markModified();
    }
    
    public void setShareGroup(String shareGroup)
    {
        this.shareGroup = shareGroup;
        markModified();
    }

    public void setSharedDatumId(long sharedId) throws Exception
    {
        this.sharedDatumId = sharedId;
        markModified();
    }

    public void setSharedDatumId(ShareableDatum shared)
                                throws Exception
    {
        // Only the shared datum's id is stored, not the object.
        this.sharedDatumId = shared.getId();
        markModified();
    }

    public int getPermissions()
    {   
        checkSession();
        return permissions;
    }
    
    public String getPassword()
    {
        checkSession();
        return sharePassword;
    }
    
    public int getAuthorizationType()
    {
        checkSession();
        return authorizationType;
    }
    
    public String getShareName()
    {
        checkSession();
        return shareName;
    }
    
    public String getShareGroup()
    {
        checkSession();
        return shareGroup;
    }
    
    public long getSharedDatumId()
    {
        checkSession();
        return sharedDatumId;
    }
    
    protected TableInfo getTableInfo()
    {
        return persistor;
    }
    
    protected void collectFieldNames(FieldNameVisitor v)
    {
        super.collectFieldNames(v);
        v.addFieldName("IDshareddatum");
        v.addFieldName("sharegroup");
        v.addFieldName("sharename");
        v.addFieldName("authorizationtype");
        // The column order here must match the read and write order below, and accesstype holds
        // permissions. Every type code except 4 puts the password column in double quotes, which
        // makes it a delimited SQL identifier.
        if (DatabaseType.getDatabaseTypeCode() == 4)
        {
            v.addFieldName("password");
        }
        else
        {
            v.addFieldName("\"password\"");
        }
        v.addFieldName("accesstype");
    }
    
    protected String getTableName()
    {
        return SharedDatum.SHARE_TABLE;
    }
    
    protected void readFields(PersistentReader reader) throws Exception
    {
        super.readFields(reader);
        // Uses the same order as collectFieldNames and writeFields, with the superclass fields
        // first.
        sharedDatumId = reader.readLong();
        shareGroup = reader.readString();
        shareName = reader.readString();
        authorizationType = reader.readInt();
        sharePassword = reader.readString();
        permissions = reader.readInt();
    }
    
    protected void writeFields(PersistentWriter writer) throws Exception
    {
        super.writeFields(writer);
        // Must mirror readFields exactly, one value per column.
        writer.writeLong(sharedDatumId);
        writer.writeString(shareGroup);
        writer.writeString(shareName);
        writer.writeInt(authorizationType);
        writer.writeString(sharePassword);
        writer.writeInt(permissions);
    }
}
