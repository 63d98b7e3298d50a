/*
 * Persists, resolves and checks access for an item that either publishes itself through share
 * entries in its user's account or acts as a link to an item another account shares. Link state
 * lives in four fields (target id, share name, link password and owner id), stored after the
 * superclass values; the owner id is stored only when legacyFormat is off. resolveLink walks from
 * the owner account to the owner's share record and then to the real item, checks the caller's
 * access and caches the target id. When the link has gone stale it queues a deferred removal task.
 * Sharing-side methods scan or edit the sharing user's entries in the table named by
 * getTableName2, and canAccess combines both sides before falling back to the parent item.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.MessageSink;
import com.welrelor.data.RecordLoader;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.ServiceFault;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.sql.ConnectedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.Log;
import com.welrelor.util.Task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An item that can be shared with other users, or that links to an item
 * which another user shares.
 */

abstract public class SharedLink extends Item
{
    /**
     * Cached id of the item this link resolves to. LINK_UNRESOLVED (0) means not yet resolved and
     * LINK_DETACHED (-1) means resolution found this item is not a link; isLinked and collectIds
     * read these two values directly.
     */
    private long linkTarget ;
    private String shareName ;
    private String linkPassword ;
    
    /**
     * Id of the account that owns the shared item this link points to. While the target is
     * unresolved, isLinked treats an owner id of 0 as "not a link".
     */
    private long ownerId ;

    /**
     * Static switch shared by every instance. When true, the owner id is neither written, read nor
     * described, so it must match the layout of the stored data or the fields after it will be
     * misread.
     */
    public static boolean legacyFormat ;

    /**
     * Typed zero-length array passed to toArray in getShares so the result comes back as a
     * ShareData array.
     */
    private static final ShareData[] EMPTY_SHARES = {} ;

    public static final long LINK_UNRESOLVED = 0L ;
    public static final long LINK_DETACHED = -1L ;

    @Override
    protected void writeValues( ValueWriter dest )
        throws Exception
    {
        // Superclass values go first; onRead reads the fields back in this exact order, so both
        // methods must change together.
        super.writeValues(dest) ;

        dest.writeLong(linkTarget) ;
        dest.writeString(shareName) ;
        dest.writeString(linkPassword) ;

        if ( !legacyFormat )
            dest.writeLong(ownerId) ;
    }

    @Override
    protected void onRead( ResultReader from )
        throws Exception
    {
        // Mirrors writeValues: superclass fields, then target, share name and password, and the
        // owner id only outside legacy format.
        super.onRead(from) ;

        linkTarget = from.readLong() ;
        shareName = from.readString() ;
        linkPassword = from.readString() ;

        if ( !legacyFormat )
            ownerId = from.readLong() ;
    }

    @Override
    protected void describe( MessageSink to )
    {
        // Emits one message per persisted field after the superclass. The owner-id entry is
        // skipped in legacy format, so the description always matches the written layout.
        super.describe(to) ;

        to.showMessage(messages[16]) ;
        to.showMessage(messages[15]) ;
        to.showMessage(messages[14]) ;

        if ( !legacyFormat )
            to.showMessage(messages[13]) ;
    }

    public long getLinkTarget( int depth )
        throws Exception
    {
        ensureLoaded() ;

        // Only an unresolved target (0) triggers resolution. resolveLink may throw a security
        // exception, or set the target to -1 for a non-link, in which case -1 is returned.
        if ( linkTarget == 0L )
            linkTarget = resolveLink(depth).getId() ;

        return linkTarget ;
    }

    public void setLinkTarget( long target )
    {
        linkTarget = target ;

        // Marks the item dirty so the new target is persisted; resolveLink relies on this to store
        // the id it caches.
        markModified() ;
    }

    public String getShareName()
    {
        ensureLoaded() ;

        return shareName ;
    }

    public String getLinkPassword()
    {
        ensureLoaded() ;

        return linkPassword ;
    }

    public long getOwnerId()
    {
        ensureLoaded() ;

        return ownerId ;
    }

    private void setShareName( String to )
    {
        shareName = to ;
        markModified() ;
    }

    public void setLinkPassword( String to )
    {
        linkPassword = to ;
        markModified() ;
    }

    private void setOwnerId( long to )
    {
        ownerId = to ;
        markModified() ;
    }

    abstract public String getTableName2() ;

    private Iterator<SimpleShare> getLinksForOwner()
        throws Exception
    { 
        // Created lazily, so the common no-match case allocates nothing and returns the shared
        // empty iterator instead.
        ArrayList<SimpleShare> linksForOwner = null ;

        long targetId = getId() ;

        // Scans every entry of the sharing user in this table. A match is any entry whose share id
        // equals this item's id, so several entries, one per share name, may refer to the same
        // item.
        Iterator<SimpleShare> iterator = getSharingUser().iterateEntries(
            getTableName2()) ;

        while ( iterator.hasNext() )
        {
            SimpleShare nextEntry = iterator.next() ;

            if ( nextEntry.getShareId() == targetId )
            {
                if ( linksForOwner == null )
                    linksForOwner = new ArrayList(3) ;

                linksForOwner.add(nextEntry) ;
            }
        }

        if ( linksForOwner != null )
            return linksForOwner.iterator() ;
        else
            return EmptyIterator.get() ;
    }

    /**
     * Looks up the current user's entry by name in this table and database. Unlike getLinkRecord,
     * a missing entry throws instead of returning null.
     */
    public SimpleShare getLinkByName( String sharingUserName )
        throws Exception
    {
        SimpleShare simpleShare = (SimpleShare)getUserAccount().findEntry(
            getTableName2(), sharingUserName, getDatabaseName()) ;

        if ( simpleShare == null )
            throw new FreedomException(messages[2], 
            new Object[] {sharingUserName}) ;

        return simpleShare ;
    }

    public UserAccount getOwnerAccount()
        throws Exception
    {
        long userId = getOwnerId() ;

        return DatabaseManager.getHandler().getAccountById(userId) ;
    }

    /**
     * Builds the transfer form of a link. The raw linkTarget field is copied without ensureLoaded
     * or resolution, so it may still be 0 or -1.
     */
    public LinkData toLinkData()
        throws Exception
    {
        LinkData linkData = new LinkData() ;

        linkData.shareName = getShareName() ;
        linkData.shareOwner = getOwnerName() ;
        linkData.IDlinkTarget = linkTarget ;

        return linkData ;
    }

    private String getOwnerName()
    {
        // Returns null when there is no owner, and turns any lookup failure into null, so
        // toLinkData never fails because of a missing owner account.
        long ownerId = getOwnerId() ;

        if ( ownerId == 0 )
            return null ;

        try
        {
            return DatabaseManager.getHandler().getAccountById(ownerId).
                getQualifiedName() ;
        }
        catch ( Exception any )
        {
            return null ;
        }
    }

    /**
     * Creates or updates one share entry of this item in the sharing user's account, and is
     * refused for links. A ShareData id of 0 creates a new entry; a nonzero id edits the existing
     * entry with that id and renames it when the name changed.
     */
    public SimpleShare applyShare( ShareData shareData )
        throws Exception
    {
        if ( isLinked() )
            throw new FreedomException(messages[17]) ;

        String sharedName = shareData.shareName ;
        String tableName = getTableName2() ;
        UserAccount sharingUser = getUserAccount() ;

        AbstractShare entryByName = sharingUser.findEntry(tableName, 
            sharedName, getDatabaseName()) ;

        // A name already held by a different entry is a conflict. During an update the same entry
        // may keep its own name.
        if ( entryByName != null )
            if ( entryByName.getId() != shareData.ID )
                throw new FreedomException(messages[21]) ;

        ServerContext sc = RuntimeState.getService() ;

        // Sets the service context state to 2 before entries are modified; removeShare and
        // insertChildren set the same value.
        sc.setState(2) ;

        SimpleShare simpleShare ;

        if ( shareData.ID == 0L )
        {
            simpleShare = new SimpleShare(this,shareData,tableName) ;
            sharingUser.putEntry(simpleShare,getDatabaseName()) ;
        }
        else
        {
            // Fetches the entry to update by its id; when none exists this throws rather than
            // creating a new entry.
            simpleShare = (SimpleShare)sharingUser.findEntryById(shareData.ID,
                1) ;

            if ( simpleShare == null )
                throw new FreedomException(messages[18]) ;

            String originalShareName = simpleShare.getOwnerName() ;

            simpleShare.fromShareData(shareData) ;

            // The name captured before fromShareData overwrote the entry is compared with the
            // requested one, and renameEntry runs only when they differ.
            if ( !originalShareName.equals(shareData.shareName) )
            {
                sharingUser.renameEntry(simpleShare.getShareName(),
                    originalShareName,simpleShare.getOwnerName(),getDatabaseName()) ;
            }
        }

        // The two log lines differ only in their message prefix: one is used when no entry held
        // this name before, the other when an existing entry matched it.
        if ( entryByName == null )
        {
            Log.logLevel(33,messages[22]+
                simpleShare.getShareName()+messages[20]+
                simpleShare.getOwnerName()+"") ;

            return simpleShare ;
        }

        Log.logLevel(33,messages[19]+
        simpleShare.getShareName()+messages[20]+simpleShare.getOwnerName()+"") ;

        return simpleShare ;
    }

    public void removeShare( String ownerName )
        throws Exception
    {
        // Returns silently when no entry of the sharing user points at this item. Otherwise
        // getLinkByName throws if ownerName matches no entry.
        if ( !hasLinkForUser() )
            return ;

        SimpleShare simpleShare = getLinkByName(ownerName) ;

        ServerContext sc = RuntimeState.getService() ;

        sc.setState(2) ;

        getUserAccount().removeEntry( simpleShare.getShareName(),
            ownerName,getDatabaseName()) ;
    }

    public void deleteLinks()
        throws Exception
    {
        // getLinksForOwner returns its own list of matches, so removing entries from the account
        // while iterating does not disturb this loop. Each failed removal is logged and the loop
        // continues, so one bad entry does not stop the rest.
        Iterator iterator = getLinksForOwner() ;

        while ( iterator.hasNext() )
        {
            SimpleShare simpleShare = (SimpleShare)iterator.next() ;

            try
            {
                getUserAccount().removeEntry( simpleShare.getShareName(),
                    simpleShare.getOwnerName(),getDatabaseName()) ;
            }
            catch ( Exception any )
            {
                AbstractLogger.getInstance().logMessageAt(0,
                    messages[32]+getUserAccount()+
                    messages[33]+getId()+messages[31]+
                    simpleShare.getShareName()+
                    messages[9]+
                    simpleShare.getOwnerName()) ;
            }
        }
    }

    @Override
    protected void beforeDelete()
        throws Exception
    {
        // When canUnshare holds, deletion is refused while the owner still has a share entry under
        // this item's share name. After that check the superclass runs, and then every entry
        // pointing at this item is removed.
        if ( canUnshare() )
        {
            UserAccount ownerAccount ;

            try
            {
                ownerAccount = getOwnerAccount() ;
            }
            catch ( Exception ignore )
            {
                ownerAccount = null ;
            }

            UserAccount user = getUserAccount() ;

            AbstractShare entry = ownerAccount.findEntry(
                getTableName2(),getShareName(),getDatabaseName()) ;

            if ( entry != null )
                throw new FreedomException(messages[28],
                    new Object[]{ entry.getOwnerName() },
                    messages[30]+user.getQualifiedName()+
                    messages[27]+
                    getTableName2()+
                    messages[29]+
                    ( ( ownerAccount == null ) ? 
                    messages[24] : ownerAccount.getQualifiedName()
                    )+
                    messages[26]+entry.getOwnerName()+messages[25]+getName4()) ;
        }

        super.beforeDelete() ;

        deleteLinks() ;
    }

    /**
     * True only for a link whose owner account loads and whose owner is either a system user in
     * the current user's domain or the user class of the current user's record. The owner's share
     * record under this share name must also grant access to the current user. Any failure to load
     * the owner yields false.
     */
    public boolean canUnshare()
        throws Exception
    {
        if ( isLinked() )
        {
            UserAccount ownerAccount = null ;

            try
            {
                ownerAccount = getOwnerAccount() ;
            }
            catch ( Exception ignore )
            {
                return false ;
            }

            UserAccount lookupAccount = getUserAccount() ;
            Community userRecord = lookupAccount.getUserRecord() ;

            if ( ( ownerAccount.isSystemUserName()
            && ( ownerAccount.getDomainId() == lookupAccount.getDomainId() ) 
            ) ||
            ( ( userRecord.getUserClass() != null )
            && ownerAccount.equals(userRecord.getUserClass()) ) )
            {
                AbstractShare entry = ownerAccount.findEntry(getTableName2(),
                    getShareName(),getDatabaseName()) ;
                if ( ( entry != null ) && entry.hasAccess(lookupAccount) )
                    return true ;
            }
        }

        return false ;
    }

    // Refused while this item is a link.

    @Override
    public boolean addChild( Item newParent )
        throws Exception
    {
        // Throws an Error rather than an Exception, so callers that catch Exception will not
        // intercept the refusal.
        if ( isLinked() )
            throw new Error(messages[46]) ;

        return super.addChild(newParent) ;
    }

    public SharedLink()
    {
    }

    public SharedLink( Datum newDatum, UserAccount ownrAccount )
        throws Exception
    {
        initialize(newDatum,ownrAccount) ;
    }

    @Override
    protected void initialize( Datum newDatum, UserAccount ownrAccount )
        throws Exception
    {
        // The superclass setup runs first, then the datum's share settings are applied. Link data
        // turns this item into a link to another user's share, and share data publishes this item.
        // The datum must be Shareable, and supplying both kinds of settings is rejected.
        super.initialize(newDatum,ownrAccount) ;

        if ( !( newDatum instanceof Shareable ) )
            throw new Exception(messages[48]) ;

        ShareSettings shareSettings = ((Shareable)newDatum).getShareSettings() ;

        if ( (  shareSettings.linkData != null ) && 
             (  shareSettings.shareData != null ) )
            throw new Exception(messages[51]) ;

        if ( shareSettings.linkData != null )
        {
            UserAccount linkOwner = DatabaseManager.getHandler().lookupAccount(
                shareSettings.linkData.shareOwner,
                    getSharingUser()) ;

            // Linking to one's own share is refused as a security error.
            if ( getSharingUser().equals(linkOwner) )
                throw new FreedomSecurityException(messages[47],messages[50]) ;

            // Owner, name and password must all be set before verifyLink, which reads them through
            // getLinkRecord and checkAccess.
            setOwnerId(linkOwner.getUserId()) ;

            setShareName(shareSettings.linkData.shareName) ;
            setLinkPassword(shareSettings.linkData.linkPassword) ;

            verifyLink() ;

            // After verification the shared item itself is found, so that a second link from the
            // same user to it is rejected. The existing link is reported by name unless it is this
            // very item.
            SimpleShare realLink = getLinkRecord() ;

            SharedLink linkTarget0 = realLink.getItem(getType()) ;
            SharedLink existingLink = ShareService.instance.
                getFirstLinkFromUser(linkTarget0,ownrAccount) ;

            if ( existingLink != null && !existingLink.equals(this) )
                throw new FreedomException(messages[49],
                    new Object[]{existingLink.getName4()}) ;
        }

        if ( shareSettings.shareData != null )
        {
            // Shares are applied in array order. A failure aborts the remaining ones, and the
            // shares applied before it stay in place.
            ShareData[] array = shareSettings.shareData ;

            int imax = array.length ;

            for ( int i = 0 ; i < imax ; i++ )
                applyShare(array[i]) ;
        }
    }

    /**
     * Returns the item's own user account, which serves as the identity for both sharing and link
     * access checks.
     */
    public UserAccount getSharingUser()
        throws Exception
    {
        return getUserAccount() ;
    }

    /**
     * Same scan as getLinksForOwner, but it stops at the first entry whose share id equals this
     * item's id.
     */
    public boolean hasLinkForUser()
      throws Exception
    {
        long targetId = getId() ;

        Iterator iterator = getSharingUser().iterateEntries(getTableName2()) ;

        while ( iterator.hasNext() )
        {
            if ( ( (SimpleShare)iterator.next() ).getShareId() == targetId )
                return true ;
        }

        return false ;
    }

    /**
     * With the target unresolved, a nonzero owner id decides; once resolved, any target other than
     * -1 counts as linked. For example, target 0 with owner 7 gives true, and target -1 gives
     * false whatever the owner is.
     */
    public boolean isLinked()
        throws Exception
    {
        if ( linkTarget == 0L )
            return getOwnerId() != 0L ;
        else
            return ( linkTarget != -1L ) ;
    }

    /**
     * Returns the owner's share record for this link, or null when this
     * item is not a link.
     */

    public SimpleShare getLinkRecord()
        throws Exception
    {
        if ( isLinked() )
        {
            return (SimpleShare)getOwnerAccount().findEntry(
                getTableName2(),getShareName(),getDatabaseName()) ;
        }
        else
        {
            return null ;
        }
    }

    /**
     * Does nothing for non-links. Throws a security exception when the owner has no share record
     * under this name, or when checkAccess rejects the sharing user with this password; the
     * fault's message is carried into the new exception.
     */
    public void verifyLink()
        throws Exception
    {
        if ( isLinked() )
        {
            SimpleShare linkRecord = getLinkRecord() ;

            if ( linkRecord == null )
                throw new FreedomSecurityException(messages[43],
                    new Object[]{ getShareName() },
                    messages[41]+getSharingUser()+
                    messages[45]+
                    getOwnerAccount()+
                    messages[42]+getTableName2()+messages[40]+
                    getShareName()+"") ;

            try
            {
                linkRecord.checkAccess(getSharingUser(),getLinkPassword()) ;
            }
            catch ( ServiceFault fault )
            {
                throw new FreedomSecurityException(messages[43],
                    new Object[]{ fault.getMessage() },
                    messages[39]+
                    fault.getMessage()+
                    messages[44]+
                    getSharingUser()+ 
                    messages[45]+
                    getOwnerAccount()+
                    messages[42]+getTableName2()+messages[40]+
                    getShareName()+"") ;
            }
        }
    }

    /**
     * Boolean counterpart of verifyLink: non-links pass, a missing share record fails, and
     * otherwise isAllowed decides.
     */
    public boolean verifyPassword()
        throws Exception
    {
        if ( isLinked() )
        {
            SimpleShare linkRecord = getLinkRecord() ;

            if ( linkRecord == null )
            {
                return false ;
            }
            else
            {
                return linkRecord.
                    isAllowed(getSharingUser(),getLinkPassword()) ;
            }
        }

        return true ;
    }

    private void scheduleRefresh()
        throws Exception
    {
        // Only the id is captured for the task, which later reloads the item by id and type and
        // calls remove2 on it only if it still exists when the task runs.
        final long myId = getId() ;

        RuntimeState.getService().resumeTask(2, new Task()
        {
            public void execute() throws Exception
            {
                SharedLink resolved = (SharedLink)DatabaseManager.
                    findObject(myId, getType()) ;

                if ( resolved != null )
                    resolved.remove2() ;
            }
        }, false) ;
    }

    public SharedLink resolveLink( int depth )
        throws Exception
    {
        // A detached item is returned at once without touching the owner account.
        if ( linkTarget == LINK_DETACHED )
        {
            return this ;
        }

        if ( !isLinked() )
        {
            // Caches the non-link result so later calls take the fast path above.
            setLinkTarget(LINK_DETACHED) ;
            return this ;
        }

        UserAccount ownerAccount ;

        try
        {
            ownerAccount = getOwnerAccount() ;
        }
        catch ( LogicException ex )
        {
            // The deferred removal is queued before the LogicException propagates. Other exception
            // types from getOwnerAccount pass through without scheduling it.
            scheduleRefresh() ;

            throw ex ;
        }

        SimpleShare linkRecord = (SimpleShare)ownerAccount.findEntry(getTableName2(), 
            getShareName(), getDatabaseName()) ;

        if ( linkRecord == null )
        {
            scheduleRefresh() ; 

            throw new FreedomSecurityException(messages[6],
                new Object[]{},
                messages[11]+getSharingUser()+
                messages[12]+
                ownerAccount.getUserName()+messages[3]+
                getTableName2()+messages[9]+
                getShareName()) ;
        }

        SharedLink dereferenced = linkRecord.getItem(getType()) ;

        // A share record whose item no longer exists is stale. Besides queuing removal of this
        // link, the owner's record itself is deleted before throwing.
        if ( dereferenced == null )
        {
            scheduleRefresh() ; 

            Log.logLevel(0,
            messages[8]
            +linkRecord.getOwnerName()+messages[7]+linkRecord.resolve().getQualifiedName()+messages[4]) ;

            ownerAccount.removeEntry(getTableName2(), 
                getShareName(), getDatabaseName()) ;

            throw new FreedomSecurityException(messages[10],messages[11] +
                getSharingUser() + 
                messages[5] +
                ownerAccount.getUserName() + messages[3] + 
                getTableName2()+messages[9]+
                getShareName()) ;
        }

        try
        {
            linkRecord.requireAccess(getSharingUser(),getLinkPassword(),
                depth) ;
        }
        catch ( ServiceFault serviceFault )
        {
            // Removal after an access failure is queued only at depth 1; other depths just throw.
            if ( depth == 1 )
                scheduleRefresh() ; 

            throw new FreedomSecurityException( serviceFault.getMessage() ,
                messages[11]+getSharingUser()+messages[5]+
                ownerAccount.getUserName()+messages[3]+getTableName2()+
                    messages[9]+
                getShareName()) ;
        }

        // Writes only when the id changed, so a repeated resolution does not call markModified
        // again.
        if ( linkTarget != dereferenced.getId() )
            setLinkTarget(dereferenced.getId()) ;

        return dereferenced ;
    }

    /**
     * Builds the datum of this item, filled with the children of the item
     * it links to.
     */

    @Override
    public Datum buildTreeAtDepth( UserAccount comprehendingUser, 
        ServerContext comprehendingContext, int depth ) 
        throws Exception
    {
        // Resolves first so that the children come from the target. The datum itself is created
        // from this item and its own user account.
        SharedLink resolvedItem = resolveLink(depth) ;

        Datum nd  = createDatum(getUserAccount(), comprehendingContext) ;

        resolvedItem.insertChildren(comprehendingUser,comprehendingContext,
            nd,depth) ;

        return nd ;
    }

    private void insertChildren( UserAccount comprehendingUser, ServerContext sc,
        Datum nd, int depth )
        throws Exception
    {
        // Called on the resolved item, so it walks the target's children. Exceptions other than
        // FreedomSecurityException from a child propagate and abort the whole build.
        Iterator children = iterateChildren() ;

        while ( children.hasNext() )
        {
            Item nxt = (Item)children.next() ;

            try
            {
                nd.insert(nxt.buildTreeAtDepth(comprehendingUser,sc,depth)) ;
            }
            catch ( FreedomSecurityException securityException )
            {
                // Access was denied: reset the context state and drop the child.

                sc.setState(2) ;
                children.remove() ;
            }
        }
    }

    /**
     * Converts each entry pointing at this item to ShareData. When there are none it returns null,
     * not an empty array.
     */
    public ShareData[] getShares()
        throws Exception
    {
        ArrayList records = new ArrayList() ;

        Iterator linksForOwner = getLinksForOwner() ;

        while ( linksForOwner.hasNext() )
        {
            SimpleShare nxt = (SimpleShare)linksForOwner.next() ;

            records.add(nxt.toShareData()) ;
        }

        if ( records.size() == 0 )
            return null ;

        return (ShareData[])records.toArray(EMPTY_SHARES) ;
    }

    @Override
    public Iterator iterateChildren()
        throws Exception
    {
        // Iterating the children of a link is reported at log level 2 with a stack dump. This
        // item's own children are still returned, not those of the target.
        if ( isLinked() && (
            AbstractLogger.getInstance().isLoggable(2) ) )
        {
            Thread.dumpStack() ;
            AbstractLogger.getInstance().logMessageAt(2,messages[23]) ;
        }

        return super.iterateChildren() ;
    }

    protected abstract String getDatabaseName() ;

    public boolean isShareable()
    {
        return true ;
    }

    /**
     * Links are judged solely by whether resolveLink succeeds, with entType passed as the depth.
     * For other items, the sharing user always has access. Otherwise each share entry is tried
     * first without a name and then with each name from findLinkNames, which is queried at most
     * once per call.
     */
    public boolean canAccess( UserAccount entAccount, int entType )
        throws Exception
    {
        if ( isLinked() )
        {
            try
            {
                resolveLink(entType) ;

                return true ;
            }
            catch ( FreedomSecurityException securityException )
            {
                // Only a security exception counts as denial; other exceptions from resolution
                // propagate to the caller.
                return false ;
            }
        }

        if ( entAccount.equals(getSharingUser()) )
            return true ;

        List names = null ;

        Iterator linksForOwner = getLinksForOwner() ;

        while ( linksForOwner.hasNext() )
        {
            SimpleShare nxt = (SimpleShare)linksForOwner.next() ;

            if ( nxt.isAllowedAt(entAccount,null,entType) )
                return true ;

            // Find all the account names associated with this record, 
            // looking them up only once.

            if ( names == null )
                names = findLinkNames(entAccount) ;

            Iterator nameRecords = names.iterator() ;

            while ( nameRecords.hasNext() )
            {
                String nme = (String)nameRecords.next() ;
            
                if ( nxt.isAllowedAt(entAccount,nme,entType) )
                    return true ;
            }
        }

        // Fall back to the access of a shared parent.

        Item parentItem = null ;

        try
        {
            // A failure to load the parent is logged and treated as no parent, which then ends in
            // denial.
            parentItem = loadParent() ;
        }
        catch ( Exception logged )
        {
            AbstractLogger.getInstance().logErrorAt(2,logged) ;
        }

        // Recursion climbs through SharedLink parents until one grants access, or until a missing
        // or non-SharedLink parent ends the climb with false.
        if ( parentItem != null && parentItem instanceof SharedLink )
        {
            return ((SharedLink)parentItem).canAccess(entAccount,entType) ;
        }

        return false ;
    }

    private List findLinkNames( UserAccount linkingUser )
        throws Exception
    {
        // Uses getTableName, not getTableName2. The user id and this item's id bind to parameters
        // 1 and 2, and the first column of every row is returned.
        SqlStatement stmt = new SqlStatement(messages[1]+
            getTableName()+messages[0]); 

        ResultSetQuery resultSetQuery = stmt.prepare() ;

        resultSetQuery.setLong(1,linkingUser.getUserId()) ;
        resultSetQuery.setLong(2,getId()) ;

        ResultSet querySet = resultSetQuery.executeQuery2() ;

        ArrayList list = new ArrayList() ; 

        while ( querySet.next() )
        {
            list.add(querySet.getString(1)) ;
        }

        return list ;
    }

    /**
     * Throws a FreedomSecurityException when the given user may not access
     * this item.
     */

    public void checkAccess( UserAccount entitlingUser, int entType )
        throws Exception
    {
        // Wraps canAccess. The detail text names the user, the item and its owner's account, or
        // uses a separate message when the user is null.
        if ( !canAccess(entitlingUser,entType) )
            throw new FreedomSecurityException(messages[37],
                messages[30]+
                ( entitlingUser == null ? 
                messages[38] : 
                entitlingUser.getQualifiedName() + 
                messages[36] + getName4() + messages[34] +
                getUserAccount().getQualifiedName() + 
                messages[35])) ;
    }

    /**
     * Collects the resolved link targets of the given links.
     */

    public static long[] collectIds( Iterator linkRefs )
    {
        // Reads the raw field without loading or resolving, so only targets already resolved are
        // collected. For example, targets 0, 12, -1, 12 give [12, 12]: both sentinels are skipped
        // and duplicates are kept.
        ArrayList hd = null ;

        while ( linkRefs.hasNext() )
        {
            long nxt = ((SharedLink)linkRefs.next()).linkTarget ;

            if ( nxt != 0L && nxt != -1L )
            {
                if ( hd == null )
                    hd = new ArrayList() ;

                hd.add(new Long(nxt)) ;
            }
        }

        // With no ids found, the shared empty constant is returned instead of a new array.
        if ( hd == null )
            return CollectionUtils.EMPTY_LONGS ;

        long[] output = new long[hd.size()] ;

        for ( int i = 0 ; i < output.length ; i++ )
            output[i] = ((Long)hd.get(i)).longValue() ;

        return output ;
    }

    /**
     * Text for log lines and exception messages, selected by index throughout the class, so
     * reordering the entries changes every use.
     */
    private static String[] messages = { 
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    } ;

    private static char[] toChars( String text )
    {
        char[] chars = text.toCharArray() ;
        if (chars.length < 2)
            chars[0] ^= 98 ;
        return chars ;
    }

    /**
     * Transforms each character in place with a key chosen by its position modulo 5, then interns
     * the resulting string.
     */
    private static String decode( char[] chars )
    {
        int length = chars.length ;
        for ( int i = 0 ; i < (length=length) ; i++ )
        {
            int key ;
            switch ( i % 5 )
            {
                case 0:
                    key = 18 ;
                    break ;
                case 1:
                    key = 70 ;
                    break ;
                case 2:
                    key = 102 ;
                    break ;
                case 3:
                    key = 88 ;
                    break ;
                default:
                    key = 98 ;
                    break ;
            }
            chars[i] ^= key ;
        }
        return new String(chars).intern() ;
    }


    /**
     * Single static instance of the statement definition below, created when the class loads.
     */
    private static LinkSettings schema = new LinkSettings() ;

    /**
     * Statement definition whose SQL body and configuration message come from its own strings
     * table, with rows mapped by ReplyFactory.
     */
    static private class LinkSettings extends ConnectedStatementBase
    {
        private static String[] strings = {
            decodeString(decodeChars("")), 
            decodeString(decodeChars("")),
        } ;

        @Override
        protected RecordLoader getMapper() throws Exception
        {
            return ReplyFactory.getInstance() ;
        }

        @Override
        protected String getSqlBody()
        {
            return strings[1] ;
        }

        @Override
        protected void configure( MessageSink to )
        {
            to.showMessage(strings[0]) ;
        }

        private static char[] decodeChars( String text )
        {
            char[] chars = text.toCharArray() ;
            if (chars.length < 2)
                chars[0] ^= 20 ;
            return chars ;
        }

        /**
         * Same in-place scheme as decode in the outer class, but with a different set of five
         * keys.
         */
        private static String decodeString( char[] chars )
        {
            int length = chars.length ;
            for ( int i = 0 ; i < (length=length) ; i++ )
            {
                int key ;
                switch ( i % 5 )
                {
                    case 0:
                        key = 41 ;
                        break ;
                    case 1:
                        key = 87 ;
                        break ;
                    case 2:
                        key = 59 ;
                        break ;
                    case 3:
                        key = 69 ;
                        break ;
                    default:
                        key = 20 ;
                        break ;
                }
                chars[i] ^= key ;
            }
            return new String(chars).intern() ;
        }
    }

}
