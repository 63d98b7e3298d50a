/*
 * Models a node in a per-user tree of records kept in the DATUM table. Each row points at its
 * parent through IDparent, and DatumFactory builds the concrete subclass from a type code.
 * Children live in a PersistentList that is built on first use and tied to the parent column by
 * DatumParentAccessor. Lookups by name, id or type go through that list, the shared static queries
 * or DatumFactory loads. getLinks walks the children and a share owner's shares to add link
 * children for shares not yet linked. Getters call checkSession, setters call markModified, and
 * readFields and writeFields follow the column order that collectFieldNames declares.
 */
package com.welrelor.freedom.datum;

import com.valnorel.a.csg3ReflImpl;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.HandlerRegistry;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.Shareable;
import com.welrelor.freedom.model.ShareRecord;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.lazy.PersistentList;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.LeveledLogger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public abstract class Datum extends UserOwnedRecord {

    /**
     * Shared by all instances and created once in the static block. getChildByName makes a fresh
     * query from it when no type is given, binding the parent id and then the name.
     */
    private static DatumByNameQuery childQuery;

    /**
     * Used by getChildByName when a type is given; it binds the parent id, the name and the type
     * in that order.
     */
    private static DatumByNameTypeQuery parentQuery;

    /**
     * Backs countChildrenOfType, which binds the parent id and then the type and reads a single
     * count.
     */
    private static ChildCountQuery countQuery;

    /**
     * Passed as the preload flag when the children list is first built. initFrom sets it true;
     * otherwise it stays false.
     */
    private boolean lazy;

    /**
     * Null until childrenList or resetChildren builds it. getChildByName checks it directly so
     * that it searches only children already in memory.
     */
    private PersistentList children;

    /**
     * One accessor shared by every children list; it ties children to their parent through the
     * IDparent column.
     */
    private static DatumParentAccessor parentAccessor = new DatumParentAccessor();

    public static final String TABLE_NAME = "DATUM";

    private static TableInfo tableInfo = new TableInfo();

    private String name;

    private long deleteDate;

    private long creationDate;

    /**
     * Holds the parent's record id. isRoot and getParent treat EmbeddedDatabase.getLatestId() as
     * no parent, while setParent(null) stores 0.
     */
    private long parentId;


    static {
        countQuery = new ChildCountQuery();
        parentQuery = new DatumByNameTypeQuery();
        childQuery = new DatumByNameQuery();
    }

    /**
     * Compares datum and then each of its ancestors with this by reference. It returns
     * true once this is found and false when a parent is null.
     */
    public boolean isAncestorOrSelf(Datum datum) throws Exception {
        if (datum == null) {
            return false;
        }
        Datum parent = datum.getParent();
        if (datum == this || parent == this) {
            return true;
        }
        return this.isAncestorOrSelf(parent);

    }
    /**
     * Collects links from the community manager when one exists. It also collects from the
     * domain's default manager when there is no manager or the manager is disabled, and with a
     * disabled manager both lists are merged, manager links first. It returns null rather than an
     * empty array when no link is added, for example when the user is the manager and the manager
     * is enabled.
     */
    public ShareableDatum [] getLinks( String grp ) throws Exception  {
        UserAccount ua = this.getUserContext();
        Community commu = ua.getCommunity();
        UserAccount domOwnerAcc = commu.getManager();
        ArrayList dark = null, dom = null;

        if ( domOwnerAcc != null ) {
            dark = collectLinks(ua, domOwnerAcc, commu, grp);
        }
        if ( domOwnerAcc == null || domOwnerAcc != null
                && !domOwnerAcc.isEnabled()) {
            dom = collectLinks(ua, EmbeddedDatabase.getSessionManager().getDefaultManager(ua.getDomainId()), commu, grp);
        }
        ArrayList all = null;
        if (dark != null) {
            if (dom != null) {
                dark.addAll(dom);
            }
            all = dark;
        } else {
            if (dom != null)
                all = dom;
        }
        if ( all == null ) return null;
        return (ShareableDatum[]) all.toArray(new ShareableDatum[all.size()]);

    }

    /**
     * Returns null right away when ua is the owner, and also when no share qualifies. New link
     * children are attached to this datum through declareIdField, so the returned list only
     * reports what was added in this call.
     */
    private ArrayList collectLinks( UserAccount ua, UserAccount owner, Community commu, String grp ) throws Exception {
        ArrayList links = null;
        if (!ua.equals(owner)) {

            // Holds the names of this owner's shares that are already linked under this datum;
            // shares whose names appear here are skipped below.
            HashMap marked = new HashMap();
            Iterator iter =
            getChildren2();
            for ( ; iter.hasNext(); ) {
                Datum d = ( Datum ) iter.next();
                if ( d instanceof ShareableDatum ) {
                    ShareableDatum sd = ( ShareableDatum ) d;
                    if ( sd.isLinked() ) {
                        LinkData ld = sd.getLinkData();
                        // A link whose owner cannot be resolved throws here. That link child is
                        // deleted instead of being counted.
                        try {
                            if ( ld.getShareOwner().equals( owner )) {
                                String sn = ld.getShareName();
                                marked.put( sn, sn );
                            }
                        }
                        catch ( Exception e ) {
                            sd.delete();
                        }
                    }
                }
            }
            LeveledLogger llogger = LeveledLogger.getInstance();
            ServerContext context = ServiceRegistry.getContext();
            boolean linksInstalled = false;
             for ( Iterator iterator = owner.getShares( grp ); iterator.hasNext(); ) {
                 SharedDatum sentry = (SharedDatum)iterator.next();
                 // Type 2 shares need ua to be among the authorized users. Types 1 and 4 qualify
                 // for anyone, but only while the owner account is enabled, and any other type
                 // never produces a link.
                 boolean isGroup = sentry.getAuthorizationType() == 2 && sentry.isAuthorizedUser( ua );
                 boolean mayAnon = owner.isEnabled() && (sentry.getAuthorizationType() == 1 || sentry.getAuthorizationType() == 4);
                 if ( isGroup || mayAnon ) {
                     String sname = sentry.getShareName();
                     if ( !marked.containsKey( sname ) ) {
                         context.handleCode( 2 );
                         Datum d = sentry.getSharedObject();
                         // The link is built from a view of the shared object as the owner sees
                         // it. Its share list is cleared and its link is set to the owner name and
                         // the share name.
                         TreeNode om = d.createView(owner, context);
                         Shareable sobj = (Shareable)om;
                         ShareRecord sobj2 = sobj.getSharing();
                         TitledValue lnw = new TitledValue();
                         lnw.key = owner.getName();
                         lnw.value = sname;
                         sobj2.shares = null;
                         sobj2.link = lnw;
                         if ( llogger.isLevelEnabled( 2 ) ) {
                             StringBuffer sb = new StringBuffer( "Creating link to '" );
                             sb.append( sname ).append( "' of share owner '" ).append( owner.getName() ).append( "' for user '" ).append( ua.getName() ).append( "'" );
                             llogger.log( 2, String.valueOf( String.valueOf( sb ) ) );
                         }
                         // A new object is made from the shared datum's class name and filled from
                         // that view. It is named after the share and added as a child of this
                         // datum, which also gives it this datum's owner id.
                         ShareableDatum linksd = (ShareableDatum)csg3ReflImpl.forName( d.getClass().getName() ).newInstance();
                         linksd.initFrom( om, ua );
                         linksd.setName( sname );
                         declareIdField(linksd);
                         if ( links == null ) {
                             links = new ArrayList();
                         }
                         links.add( linksd );
                         linksInstalled = true;
                     }
                 }
             }

            // The context is reloaded once after the loop, and only if at least one link was
            // added.
            if ( linksInstalled ) {
                context.reload();
            }

        }
        return links;

    }
	
	/**
	 * Returns the direct children of the given type code, fetched through a join query that binds
	 * this record's id and then the type.
	 */
	public Iterator childrenOfType( int type ) throws Exception {
        Query query = new JoinedDatumQuery(type).createIndexedQuery( type );
        query.setLong(1, this.getRecordId() );
        query.setInt(2, type);
        return query.iterator();
    }

    /**
     * Reads the first column of the first row as the count. The result set is closed even when
     * reading fails.
     */
    public int countChildrenOfType( int type ) throws Exception {
        ResultSetQuery query = countQuery.createQuery();
        query.setLong( 1, this.getRecordId() );
        query.setInt( 2, type );
        ResultSet resultSet = query.executeQuery();
        try {
            resultSet.next();
            return resultSet.getInt(1);
        } finally {
            resultSet.close();
        }
    } 

    /**
     * Climbs one parent at a time until getParentNode returns null, so each level costs one load.
     */
    public Datum getRoot() throws Exception {
        Datum parent = this.getParentNode();
        if ( parent != null ) {
            return parent.getRoot();
        }
        return this;
    }
    /**
     * Mirrors the subtree as DatumNodes that carry only record ids, visiting children depth first
     * in list order.
     */
    public com.welrelor.freedom.model.DatumNode toTree () throws Exception {
        com.welrelor.freedom.model.DatumNode dvArray =
                new com.welrelor.freedom.model.DatumNode( this.getRecordId() );
        for (Iterator iter = getChildren2(); iter.hasNext();) {
            Datum cd = (Datum) iter.next();
            com.welrelor.freedom.model.DatumNode chv = cd.toTree();
            dvArray.addChild( chv );
        }
        return dvArray;
    }

    /**
     * The copy of this datum is attached under parent before its children are copied, so each
     * child copy lands under the new copy rather than the original. Returns the top copy.
     */
    public Datum deepCopy( Datum parent ) throws Exception {
        Datum newParent = cloneUnder( parent );
        // Copies the children
        for ( Iterator iterator = getChildren2(); iterator.hasNext(); ) {
            Datum child = (Datum)iterator.next();
            child.deepCopy( newParent );
        }

        return newParent;
    }

    /**
     * Calls the inherited clone directly, because this class's own clone always throws.
     */
    protected Datum cloneUnder( Datum nrv ) throws Exception {
        Datum datum = (Datum)super.clone();
        // Without this the shallow clone would share the original's children list; a fresh list
        // keeps the copy's children separate.
        datum.resetChildren();
        // Adds the copy to nrv's children and gives it nrv's owner id.
        nrv.declareIdField( datum );
        return datum;

    }

     /**
      * Blocks cloning from outside; copies are made through deepCopy and cloneUnder.
      */
     public Object clone()
            throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Builds the whole tree through buildView, which passes depth -1.
     */
    public TreeNode createViewTree(UserAccount ua, ServerContext scontext, int maxDepth) throws Exception {
        return buildView( ua, scontext);

    }
    /**
     * Depth -1 means no limit. A positive depth drops by one per level, and 0 adds no children, as
     * does any other negative value.
     */
    private void addChildViews (UserAccount ua, ServerContext scontext, TreeNode dvArray, int maxDepth) throws Exception {
        if (maxDepth > 0 || maxDepth == -1)
            for (Iterator iter = getChildren2(); iter.hasNext();) {
                Datum cd = (Datum) iter.next();
                TreeNode chv = cd.buildViewTree(ua, scontext, (maxDepth == -1) ? -1 : maxDepth-1);
                dvArray.addChild(chv);
            }

    }
    /**
     * Example: maxDepth 1 gives this view plus one view per child. Each child view is built with
     * depth 0, so it has no grandchildren.
     */
    public TreeNode buildViewTree( UserAccount ua, ServerContext scontext, int maxDepth ) throws Exception {
        TreeNode record = createView(ua, scontext);
        addChildViews(ua, scontext, record, maxDepth);
        return record;

    }
    public TreeNode buildView( UserAccount ua, ServerContext scontext) throws Exception {
        return this.buildViewTree( ua, scontext, -1 );

    }
    /**
     * Each subclass builds its own view node; the tree methods only attach child views to it.
     */
    abstract public TreeNode createView(UserAccount ua, ServerContext scontext) throws Exception ;

    /**
     * Checks every direct child's name first, then searches each child's subtree in turn, so a
     * match among the children wins over a deeper one. With a type given, only children of that
     * type are checked and descended into, so a match below a child of another type is not found.
     */
    private Datum findDescendant( String sname, int floor) throws Exception {

        for ( Iterator iterator = floor == -1? getChildren2() : childrenOfType( floor ); iterator.hasNext(); ) {
            Datum datum = (Datum)iterator.next();
            if ( datum.getName().equals( sname )) {
                return datum;
            }
        }

        for ( Iterator iterator = floor == -1 ? getChildren2() : childrenOfType( floor ); iterator.hasNext(); ) {
            Datum d = (Datum)iterator.next();
            Datum found = d.findDescendant( sname, floor  );
            if ( found != null )
                return found;
        }

        return null;
    }

    /**
     * If the in-memory pass finds nothing, the database is still queried. The query returns the
     * first child with that name, filtered by type unless floor is -1.
     */
    public Datum getChildByName( String str, boolean deepSearch, int floor) throws Exception {
        if ( deepSearch )
            return findDescendant( str, floor );
        // When no type is requested, children already loaded in memory are searched before the database is queried.
        if ( children != null && floor == -1 ) {
            for ( Iterator iterator = children.iterator(); iterator.hasNext(); ) {
                Datum datum = (Datum)iterator.next();
                if ( datum.getName().equals( str ) )
                    return datum;
            }

        }
        Query query;
        if ( floor == -1 ) {
            query = childQuery.createQuery();
            query.setLong( 1, this.getRecordId() );
            query.setString( 2, str );
        }
        else {
            query = parentQuery.createQuery();
            query.setLong( 1, this.getRecordId() );
            query.setString( 2, str );
            query.setInt( 3, floor );
        }

        return (Datum)query.first();

    }

    /**
     * Tries each type in array order and returns the first hit; an empty array gives null.
     * Example: floors {6, 2} looks for a type 6 child before a type 2 child.
     */
    public Datum getChildByNameAmong( String str, boolean deep, int[] floors ) throws Exception {
        for ( int i = 0; i < floors.length; i++ ) {
            Datum child  = this.getChildByName( str, deep, floors[i] );
            if ( child != null ) {
                return child;
            }
        }
        return null;
    }

    public Datum getChildByNameRecursive( final String str, final boolean deepSearch) throws Exception {
        return getChildByName( str, deepSearch, -1 );
    }

    public Datum findChild( final String name ) throws Exception {
        return this.getChildByNameRecursive( name, false );
    }

    /**
     * Loads only the last id in idList, through getById with the user check.
     */
    public Datum getChildByIdPath( final long[] idList, final int length ) throws Exception  {
        return getById( idList[idList.length - 1], true );
    }

    /**
     * Follows idList from position idx, with each step a direct-child lookup under the previous
     * result, and returns null as soon as a step finds nothing. Example: idList {5, 9, 12} with
     * idx 0 looks up child 5 here, then child 9 of that, then child 12 of that.
     */
    public Datum getChildByIdPathAt(final long[] idList, final int idx, final int floor ) throws Exception  {
        int sz = idList.length;
        final Datum d = getChildById( idList[idx], false, floor );
        if ( d == null) {
            return null;
        }
        if ( idx < sz - 1 ) {
            return d.getChildByIdPathAt( idList, idx + 1, floor );
        }
        return d;
    }
    /**
     * Deep search walks the tree depth first and checks each child's id before descending into it.
     * Otherwise only this datum's children list is searched by id.
     */
    public Datum getChildById( final long id, final boolean deepSearch, int floor ) throws Exception {
        if ( deepSearch ) {
            LeveledLogger.getInstance().log( 0, "IT IS STRONGLY RECOMMENDED TO USE getChildExtended(long[],boolean,int) INSTEAD" );
            for ( Iterator iterator = getChildren2(); iterator.hasNext(); ) {
                Datum datum = (Datum)iterator.next();
                if ( datum.getRecordId() == id ) {
                    return datum;
                }
                Datum result = datum.getChildById( id, deepSearch, floor );
                if ( result != null ) {
                    return result;
                }
            }

            return null;
        }
        return (Datum)childrenList().findById( id );
    }

    public void assignParentId( int value) {
        if ( value > 0 ) {
            VCardConverter.fail(value);
            return;
        }
        else {
            this.parentId = value;
        }
        return;
    }
    public Datum getById (final long id, boolean checkUser ) throws Exception {
        // Once the shared session counter passes 256, it is reset to 0. First the server's host
        // is checked, as Registrar does when an account is made.
        if( SharedDatum.sessionLevel > 256 ) {

            if ( HandlerRegistry.isPathAllowed( DatabaseType.currentName ) ) {
                VCardConverter.fail( 4 );
            }
            SharedDatum.sessionLevel = 0;
        }
        // A datum loaded by id is kept only when checkUser is set or it is a direct child of this
        // datum, and without checkUser a non-child yields null. In either kept case it must share
        // this datum's user context, or a LocalizedMessage is thrown.
        Datum datum = (Datum) DatumFactory.getInstance().loadById(id);
        if ( datum != null ) {
            if ( checkUser  || datum.getParentId() == getId()) {
                if ( !datum.getUserContext().equals( this.getUserContext() ) ) {
                    throw new LocalizedMessage(
                            "Cross Access not authorized",
                            String.valueOf(new StringBuffer(
                             "Found a child belonging to a different user (my ID:").append(getId()).append(" child ID:").append(id).append(')')));
                }
            } else {
                datum = null;
            }
        }

        return datum;
    }

    /**
     * Checks only that the datum belongs to the same user, not that it lies under this datum.
     */
    public Datum getById ( final long id ) throws Exception {
        return getById( id, true );   
    }
    /**
     * Counts the entries of the children list, building the list on first use.
     */
    public int countChildren () throws Exception {

        return childrenList().size();
    }
    /**
     * Returns null when the parent id equals the value clearParent stores; otherwise the parent is
     * loaded through DatumFactory on each call.
     */
    public Datum getParent() throws Exception {
        long id = getParentId();

        if (id != EmbeddedDatabase.getLatestId() ) {
            return (Datum)DatumFactory.getInstance().loadById( id );
        }
        else {
            return null;
        }
    }
    /**
     * A null parent stores 0, which hasPendingWork reports as pending.
     */
    void setParent( final Datum parent ) throws Exception {

        setParentId( parent == null ? 0 : parent.getId() );
    }
    public Datum getParentNode() throws Exception {
        return getParent();
    }
    public Iterator getChildren2() throws Exception {
        return childrenList().iterator();
    }
    public Enumeration getChildrenEnumeration() throws Exception {
        return new IteratorEnumeration( getChildren2() );
    }
    public boolean removeChild( final Datum datum ) throws Exception {
        return childrenList().remove( datum );
    }
    /**
     * Adds datum to this datum's children list and copies this datum's owner id onto it. Always
     * returns true.
     */
    public boolean declareIdField(final Datum datum ) throws Exception {
        childrenList().add( datum );
        datum.setOwnerId( getOwnerId() );
        return true;
    }
    private void initChildren(boolean preload) {
        children = new PersistentList( parentAccessor, this, preload );

    }
     void resetChildren() {
         initChildren( false );
    }
    /**
     * Builds the list on the first call, taking preload from lazy. Later calls return the same
     * list until resetChildren replaces it.
     */
    PersistentList childrenList() {
        if ( children == null ) {
            initChildren( lazy );
        }
        return children;
    }

    public boolean isRoot() throws Exception {
        return getParentId() == EmbeddedDatabase.getLatestId();
    }
    /**
     * Stores the same value that isRoot and getParent treat as no parent.
     */
    public void clearParent()
            throws Exception {
        setParentId( EmbeddedDatabase.getLatestId() );
    }

    public Datum() {
    }
    /**
     * Used by the public constructor and by collectLinks on a newly made object. It stamps the
     * current time as the creation date and sets the children list to preload.
     */
    void initFrom( TreeNode treenode, UserAccount ua) throws Exception {
        setOwnerId( ua.getId());
        lazy = true;
        long currentTimeMillis = System.currentTimeMillis();
        setCreationDate( currentTimeMillis );
        String name = treenode.getName();
        setName( name );
    }
     public Datum( TreeNode nav, UserAccount ua ) throws Exception {
        initFrom( nav, ua );
    }
    /**
     * Clears the children list as part of deletion.
     */
    protected void beforeDelete()
            throws Exception {
        childrenList().clear();
    }

    /**
     * A datum whose parent id is still 0 counts as pending, in addition to whatever the superclass
     * reports.
     */
    protected boolean hasPendingWork() throws Exception {
        return super.hasPendingWork() || getParentId() == 0;

    }


    protected TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * Each setter calls markModified to flag the change, and each getter calls checkSession first.
     */
    public void setDeleteDate(final long deleteDate) {
        this.deleteDate = deleteDate;
        markModified();
    }


    public long getDeleteDate() {
        checkSession();

        return deleteDate;
    }

    public void setName(final String name) {
        this.name = name;
        markModified();
    }

    private void setCreationDate(final long creationDate) {
        this.creationDate = creationDate;
        markModified();
    }
    
    void setParentId( final long parentId) {
        this.parentId = parentId;
        markModified();
    }

    public String getName() {
        checkSession();

        return name;
    }

    /** The name and the id under the names that the datum2 classes and services call. */
    public String getName6() {
        return getName();
    }

    public long getNodeId() throws Exception {
        return getId();
    }

    public long getDatumId() throws Exception {
        return getId();
    }

    public long getCreationDate() {
        checkSession();

        return creationDate;
    }

    public long getParentId() {
        checkSession();

        return parentId;
    }


    /**
     * The column order here must match readFields and writeFields: IDparent, creationDate, name,
     * deletedate, after the superclass columns.
     */
    protected void collectFieldNames(FieldNameVisitor fieldNameVisitor) {
        super.collectFieldNames(fieldNameVisitor);

        fieldNameVisitor.addFieldName("IDparent");
        fieldNameVisitor.addFieldName("creationDate");
        fieldNameVisitor.addFieldName("name");
        fieldNameVisitor.addFieldName("deletedate");
    }

    /**
     * Returns the subclass's own type name, while getTableName always returns DATUM.
     */
    public String getTypeName() {
        return getTableName2();

    }

    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Dates are read as millisecond values and written as timestamps. All four fields follow the
     * superclass fields in the declared order.
     */
    protected void readFields(PersistentReader persistentReader) throws Exception {
        super.readFields(persistentReader);

        parentId = persistentReader.readLong();
        creationDate = persistentReader.readTimeMillis();
        name = persistentReader.readString();
        deleteDate = persistentReader.readTimeMillis();
    }

    protected void writeFields(PersistentWriter persistentWriter) throws Exception {
        super.writeFields(persistentWriter);

        persistentWriter.writeLong(parentId);
        persistentWriter.writeTimestamp(creationDate);
        persistentWriter.writeString(name);
        persistentWriter.writeTimestamp(deleteDate);
    }


    }
