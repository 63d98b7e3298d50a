/*
 * Lets a datum either publish shares of itself to other users or act as a link to another user's
 * share, and routes child lookups, views and deletes through that choice. Link state is read once
 * from LINKDATA into linkData, while share rows are queried from BASESHAREDATA on every call; both
 * queries use this datum's id. A link resolves to the owner's shared object through resolveLink,
 * which checks that the share exists and that the link's account and password pass its access
 * check. On any failure, resolveLink queues a LinkCleanupTask that detaches the link. Shares are
 * kept in the current user's registry, keyed by share group, share name and datum type.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.AuthorizationException;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.FileAttachment;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.Shareable;
import com.welrelor.freedom.model.ShareRecord;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.query.Query;
import com.welrelor.util.LeveledLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A datum that can be shared with other users, or that links to a share of another user.
 *
 * o no children can be inserted under a linked datum
 * o you can't link to one of your own objects
 * o a linked object cannot be deleted when the owner's share forbids it
 */

public abstract class ShareableDatum extends Datum{

    /**
     * Both query definitions are static, built once in the static block and shared by every
     * instance.
     */
    private static LinkDatumTable linkTable;
    private static SharedDatumTable sharedTable;

    /**
     * Cached link row; null with linkLoaded true means the datum is not a link. linkLoaded limits
     * the LINKDATA query to at most once per instance.
     */
    private LinkData linkData;
    private boolean linkLoaded;

    static{
        linkTable=new LinkDatumTable();
        sharedTable=new SharedDatumTable();
    }
    public Iterator getChildren2()throws Exception{
        if(isLinked()){
            // A linked datum only gets a stack dump and a log warning here; the base class
            // children are still returned.
            Thread.dumpStack();
            LeveledLogger.getInstance().log(2,"WARNING: YOU BROWSED THE CHILDREN OF A LINKED DATUM - WHICH BY DEFINITION HAS NO OWN CHILDREN");
        }
        return super.getChildren2();
    }

    public com.welrelor.freedom.model.ShareEntry [] getShares()throws Exception{
        ArrayList shares=new ArrayList();
        Iterator iter=loadShares();
        while(iter.hasNext()){
            ShareEntry entry=(ShareEntry)iter.next();
            shares.add(entry.getSettings());
        }
        // No shares yields null, not an empty array; NO_SHARES only supplies the element type to
        // toArray.
        if(shares.size()==0)return null;
        return (com.welrelor.freedom.model.ShareEntry [])shares.toArray(NO_SHARES);
    }
    public TitledValue getShareRules()throws Exception{
        // Expects a linked datum, since getLinkData is null otherwise.
        return getLinkData().toTitledValue();
    }


    /**
     * The node must correspond to this object
     */
    private void shareChildrenTo(UserAccount account,ServerContext ctx,TreeNode node,int level)throws Exception{
        // A child whose view throws LocalizedMessage is left out of the tree and removed through
        // the iterator; the loop then continues.
        Iterator children2=getChildren2();
        while(children2.hasNext()){
            Datum datum=(Datum)children2.next();
            try{
                TreeNode branch=datum.createViewTree(account,ctx,level);
                node.addChild(branch);
            }catch(com.welrelor.freedom.model.LocalizedMessage ex){
                ctx.handleCode(2);
                children2.remove();
            }
        }
    }

    public TreeNode createViewTree(UserAccount account,ServerContext ctx,int level)throws Exception{
        // The node itself is built for the current user, while its children come from the resolved
        // datum and are built for account. For a link, the resolved datum is the owner's shared
        // object; otherwise it is this datum. Failures from resolveLink propagate.
        ShareableDatum datum=resolveLink(level);
        TreeNode self=createView(getCurrentUser(),ctx);
        datum.shareChildrenTo(account,ctx,self,level);
        return self;
    }

    public Datum getChildById(long key,boolean econreCheck,int level)throws Exception{
        if(econreCheck){
            LeveledLogger.getInstance().log(2,"IT IS STRONGLY RECOMMENDED TO USE getChildExtended(long[],boolean,int) INSTEAD");
        }
        // A link has no children of its own, so the lookup runs on the owner's shared object,
        // after resolveLink's checks.
        if(isLinked()){
            return resolveLink(level).getChildById(key,econreCheck,level);
        }else{
            return super.getChildById(key,econreCheck,level);
        }
    }

    /**
     * Returns this when there is no link. Otherwise, an owner that cannot be found, a missing
     * share or a refused access check at this level each queues a LinkCleanupTask first and then
     * throws.
     */
    public ShareableDatum resolveLink(int level)throws Exception{
        LinkData link = getLinkData();
        if( link==null)
            return this;

        UserAccount owner=null;
        // 1: can we locate the generic folder that contains the desired data
        try{
            owner=link.getShareOwner();
        }catch(FormattedError ex){
            notifyLinkBroken();
            throw ex;
        }
        SharedDatum datum=(ShareEntry)owner.findShare(link.getShareGroup(),link.getShareName(),getDatumType());
        if(datum==null){
            notifyLinkBroken();
            throw new LocalizedMessage("Share not found", new Object[]{ },"AccessingUser="+link.getAccount()+", Owner= "+owner.getName()+", sharegroup="+link.getShareGroup()+", sharename="+link.getShareName());
        }else{
             // The shared object is fetched before the access check but returned only once
             // checkAccess passes.
             ShareableDatum shared=datum.getSharedObject();

             // check level

            try{
                datum.checkAccess(link.getAccount(),link.getLinkPassword(),level);
            }catch(AuthorizationException ex){
                notifyLinkBroken();
                throw new com.welrelor.freedom.model.LocalizedMessage(ex.getMessage(),"AccessingUser="+link.getAccount()+", Owner= "+owner.getName()+", sharegroup="+link.getShareGroup()+", sharename="+link.getShareName());
            }
            return shared;
        }
    }

    private void notifyLinkBroken()throws Exception{
        long id=this.getId();
        LinkCleanupTask task=new LinkCleanupTask(id);
        ServerContext ctx=ServiceRegistry.getContext();
        // The removal runs as a separate request handled by the server context, and the task
        // reloads the datum by id instead of using this instance.
        ctx.processRequest(2,task,false);
    }

    /**
     * returns true if the link is healthy
     */
    public boolean isLinkValid()throws Exception{
        // An unlinked datum counts as valid. Unlike resolveLink, a missing share or refused access
        // only yields false and queues no cleanup; errors from finding the owner still propagate.
        if(isLinked()){
            SharedDatum shared=getLinkedShare();
            if(shared==null)return false;

            LinkData link=getLinkData();
            if(!shared.hasAccess(link.getAccount(),link.getLinkPassword()))return false;
        }

        return true;
    }

    public void validateLink() throws Exception{

        // Same checks as isLinkValid, but each failure throws a LocalizedMessage carrying the
        // share name or the authorization message plus a detailed text; no cleanup is queued.
        if(isLinked()){
            LinkData link = getLinkData();

            SharedDatum shared=getLinkedShare();
            if(shared==null){
                String msg="Invalid link: accessingUser='"+link.getAccount()+"', owner='"+link.getShareOwner()+"', shareGroup='"+link.getShareGroup()+"', sharename='"+link.getShareName()+"'";
                throw new com.welrelor.freedom.model.LocalizedMessage("Invalid link: {0}", new Object[]{link.getShareName()}, msg);
            }

            try {
                shared.checkAccess(link.getAccount(),link.getLinkPassword());
            }catch(AuthorizationException ex){
                String msg="Invalid link: "+ex.getMessage()+" accessingUser='"+link.getAccount()+"', owner='"+link.getShareOwner()+"', shareGroup='"+link.getShareGroup()+"', sharename='"+link.getShareName()+"'";
                throw new com.welrelor.freedom.model.LocalizedMessage("Invalid link: {0}", new Object[]{ex.getMessage()}, msg);
            }
        }
    }

    public ShareEntry getLinkedShare()throws Exception{

        LinkData link =getLinkData();
        if(link==null)return null;
        ShareEntry datum=(ShareEntry)link.getShareOwner().findShare(link.getShareGroup(),link.getShareName(),getDatumType());
        return datum;
    }

    public boolean isLinked()throws Exception{
        return getLinkData()!=null;
    }

    public boolean isPersisted()throws Exception{
        // True when BASESHAREDATA holds at least one row for this datum's id; the query is flushed
        // after the first row is read.
        Query query=sharedTable.buildQuery();
        query.setLong(1,getId());
        SqlPersistentObject prs=query.first();
        query.flush();
        return prs!=null;
    }

    private Iterator loadShares()throws Exception{
        Query query=sharedTable.buildQuery();
        // Returns a live query iterator over every share row for this id, run afresh on each call.
        query.setLong(1,getId());
        return query.iterator();
    }
    public abstract String getShareGroup();
    protected abstract String getDatumType();

    public UserAccount getOwnerFolder()throws Exception{return getCurrentUser();}



    void initFrom(TreeNode datum,UserAccount acc)throws Exception{
            super.initFrom(datum,acc);
            if(!(datum instanceof Shareable))throw new Exception("src must implement Shareable");
            // Set before any link or share work, so that getLinkData, reached from validateLink
            // and from share through isLinked, uses the in-memory state and never queries LINKDATA
            // during setup.
            linkLoaded=true;

	    ShareRecord record=((Shareable)datum).getSharing();
            // A datum is either a link or a source of shares, never both.
            if(record.link!=null && record.shares!=null){
                throw new Exception("both linkdata and sharedata non null");
            }

            if(record.link!=null){
                linkData=new LinkData(record.link,getShareGroup(),acc);
                if(linkData.getAccount().equals(linkData.getShareOwner()))
                    throw new com.welrelor.freedom.model.LocalizedMessage("You can't link to one of your own objects","There is a check on the client, but it has been skipped");
                linkData.setLinkDatumId(getId());
                // The whole initialisation fails when the owner has no such share or refuses the
                // link's account and password.
                validateLink();
            }else if(record.shares!=null){
                for(int i=0,len=record.shares.length;i<len;i++){
                    share(record.shares[i]);
                }
            }
    }



    /**
     * The base constructor runs first, then initFrom, so link and share setup happens during
     * construction and can throw.
     */
    public ShareableDatum(TreeNode datum,UserAccount acc)throws Exception{
        super();
        initFrom(datum,acc);
    }
    public ShareableDatum(){super();}

    public boolean declareIdField(Datum idField)throws Exception{
        // Throws Error rather than Exception, so callers that catch only Exception do not stop it.
        if(isLinked())throw new Error("Cannot insert children under a linked datum");
        return super.declareIdField(idField);
    }

    protected void beforeDelete()throws Exception{
        if(isLinked()){
            LinkData link=getLinkData();

            // INFO: this object is in the context of _me_
            // the 'owner' is the owner of the work
            UserAccount owner=null;
            try{
                owner = link.getShareOwner();
            }catch(Exception ex){
                // If the owner cannot be found, this returns at once and skips both the base
                // beforeDelete and unshareAll.
                return;
            }

            UserAccount me = getCurrentUser();
            Community comm = me.getCommunity();
            // Only links to shares owned by an administrator or by the current user's community
            // manager are checked; other links can always be deleted.
            if(owner.isAdministrator() || (comm.getManager()!=null && owner.equals(comm.getManager())) ){
                SharedDatum shared=owner.findShare(link.getShareGroup(),link.getShareName(),getDatumType());

                // refuse when the share is granted to this user or community (type 2),
                // or is an administrator's share of type 1 or 4
                if(shared!=null
                    && ( (shared.getAuthorizationType()==2
                           && (shared.listAuthorizedUsers().contains(comm.getName5()) || shared.listAuthorizedUsers().contains(me.getName() )) )
                       ||
                         owner.isAdministrator() &&
                             (shared.getAuthorizationType()==1 || shared.getAuthorizationType()==4)
                            )

                ){
                    // Since && binds before ||, an administrator's type 4 share refuses deletion
                    // whatever its user list. A manager's share of type 1 or 4 never reaches this
                    // line.
                    throw new com.welrelor.freedom.model.LocalizedException("You cannot delete this object");
                }
            }
        }
        // The base delete hook runs before the shares are removed; an exception from it leaves
        // every share in place.
        super.beforeDelete();
        unshareAll();
    }
    public void unshareAll() throws Exception
    {
	// loop over all our shares and remove them

        Iterator iter=loadShares();
        // A share that fails to be removed is logged without its exception, and the loop moves on
        // to the next share.
        while(iter.hasNext()){
            ShareEntry entry=(ShareEntry)iter.next();
            try
            {
                getCurrentUser().removeShare(entry.getShareGroup(), entry.getShareName(), getDatumType());
            }
            catch(Exception ex)
            {
                LeveledLogger.getInstance().log(0,"Error unsharing a ShareableDatumPSE: user='"+getCurrentUser()+"', datum id="+getId()+", share group="+entry.getShareGroup()+", sharename="+entry.getShareName());
            }
        }
    }

    public void unshare(String shareName) throws Exception
    {
	// With no share rows for this datum there is nothing to remove, so the call returns quietly;
	// otherwise a missing name throws through getShare.
	if(!isPersisted()){
	    return;
	}
	ShareEntry entry=getShare(shareName);
        ServiceRegistry.getContext().handleCode(2);
        getCurrentUser().removeShare(entry.getShareGroup(), shareName, getDatumType());
    }

    public ShareEntry share(com.welrelor.freedom.model.ShareEntry settings)throws Exception {
	if(isLinked()){
	    throw new com.welrelor.freedom.model.LocalizedException("You can't share an object that belongs to someone else");
	}
        // The settings' address is the share name, and its expires value is the id of the share
        // being edited, with 0 meaning a new share.
        String name=settings.address;
        String group=getShareGroup();
	UserAccount folder=getCurrentUser();

	UserOwnedRecord existing=folder.findShare(group,name,getDatumType());
	// A name held by another share is refused. Creating "docs" with expires 0 while record 7 holds
	// that name fails, but editing record 7 with expires 7 passes.
	if (existing!=null&&existing.getRecordId()!=settings.expires ) {
	    throw new com.welrelor.freedom.model.LocalizedException("Name already in use");
	}
         ServiceRegistry.getContext().handleCode(2);
        ShareEntry entry;
        if(settings.expires==0){
            entry=new ShareEntry(this,settings,group);
            folder.addShare(entry,getDatumType());
        }else{
            // Looks the share up by id in the current user's registry; applySettings then changes
            // it in place.
            entry=(ShareEntry)folder.getShareById(settings.expires);
            if(entry==null)
                throw new com.welrelor.freedom.model.LocalizedException("The share does no longer exist");

            String oldName=entry.getShareName();
            entry.applySettings(settings);

            // renameShare is called only when the address changed, with the old and the new name.
            if(!oldName.equals(settings.address))
                folder.renameShare(entry.getShareGroup(), oldName, entry.getShareName(), getDatumType());
        }
	return entry;
    }
    /**
     * get the share settings for this share
     */
    public ShareEntry getShare(String shareName)throws Exception{
	// The lookup uses the current user's registry, this datum's share group and its datum type; a
	// missing name throws a LocalizedException.
	UserAccount folder=getCurrentUser();
        String shareGroup=getShareGroup();
        ShareEntry entry=(ShareEntry)folder.findShare(shareGroup,shareName,getDatumType());
	if(entry==null)throw new com.welrelor.freedom.model.LocalizedException("Share '{0}' not found",new Object[]{shareName});
	return entry;
    }

    public LinkData getLinkData()throws Exception{
        loadLinkData();
        return linkData;
    }

    private void loadLinkData()throws Exception{
        if(!linkLoaded){
           // Binds this datum's id to the LinkDatumTable query and keeps the first row, or null
           // when there is none; a null result is cached too.
           Query query=linkTable.buildQuery();
           query.setLong(1,getId());
           linkData=(LinkData)query.first();
           query.flush();
           linkLoaded=true;
        }
    }

     private static final com.welrelor.freedom.model.ShareEntry [] NO_SHARES=new com.welrelor.freedom.model.ShareEntry[0];
}
