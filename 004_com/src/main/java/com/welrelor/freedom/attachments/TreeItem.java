package com.welrelor.freedom.attachments;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.IdNode;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.persistence.AbstractScalar;
import com.welrelor.freedom.persistence.QueryOnly;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ChainedIterator;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.LogFacade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class TreeItem extends AbstractScalar 
{
	protected long parentId;
	protected long createdTime;
	protected long ordinal;
	protected long modifiedTime;
	protected String name;
	
	private List children;

	public static boolean loopGuard;

	protected void bindValues(ParamSetter preparedStatement) throws Exception
	{
		super.bindValues(preparedStatement);

		preparedStatement.setLong(parentId );
		preparedStatement.setTimestamp( createdTime );
		preparedStatement.setString( name );
		preparedStatement.setTimestamp( ordinal );
		modifiedTime = System.currentTimeMillis();
		preparedStatement.setTimestamp( modifiedTime );
	}

	protected void readColumns(RowReader resultSet) throws Exception
	{
		super.readColumns( resultSet );

		parentId = resultSet.readLong(  );
		createdTime = resultSet.readTimeMillis();
		name = resultSet.readString(  );
		ordinal = resultSet.readTimeMillis();
		modifiedTime = resultSet.readTimeMillis();
	}

	protected void describe(MessageSink output)
	{
		super.describe( output );

		output.log( d13 );
		output.log( d15 );
		output.log( d12 );
		output.log( d16 );
		output.log ( d14 );
   	}

	/** the id of the tree that holds this item: its owner's id */
	public long getTreeId()
	{
		return getId2();
	}

	/** moves the item into the tree of this owner */
	public void setTreeId(long treeId)
	{
		setId(treeId);
	}

	public long getParentId()
	{
		ensureLoaded();

		return parentId;
	}

	public long getCreatedTime()
	{
		ensureLoaded();

		return createdTime;
	}

	public String getName5()
	{
		ensureLoaded();

		return name;
	}

	public String getName()
	{
		return getName5();
	}

	protected void setParentId(long key)
	{
		parentId = key;

		requestUpdate();
	}

	public void setCreatedTime(long l)
	{
		createdTime = l;

		requestUpdate();
	}

	public void setName(String value)
	{
		name = value;

		requestUpdate();
	}

	public long getOrdinal() 
	{
		ensureLoaded();

		return ordinal;
	}
	
	public long getModifiedTime() 
	{
		ensureLoaded();

		return modifiedTime;
	}
	
	public void setOrdinal(long l) 
	{
		ordinal = l;

		requestUpdate();
	}

	protected boolean requiresDelete() throws Exception
	{
		return super.requiresDelete() ||
										getParentId() == 0;
	}

	/**
	 * Create a new tree item from the provided datum for an account.
	 */
	public TreeItem(Datum datum, UserAccount account) throws Exception
	{
		initialize( datum, account );
	}

	protected void initialize(Datum datum, UserAccount account)
		throws Exception
	{
		setId(  account.getId() );
		setCreatedTime( System.currentTimeMillis() );
		setName( datum.getName() );
	}

	public TreeItem()
	{

	}
	
	/**
	 * Clear all links to owning parent objects.
	 * @throws Exception
	 */
	public void clearParent() throws Exception
	{
		setParentId( ConnectionManager.getVersion() );
	}
	
	/**
	 * Check if this object is a "root" object.
	 * @return <code>true</code> if this object does not have a parent.
	 * @throws Exception
	 */
	public boolean isParentless() throws Exception
	{
		return getParentId() == ConnectionManager.getVersion();
	}

	List getChildren()
	{
		if ( children == null )
			createChildren();

		return children;
	}

	private void createChildren()
	{
		children = new ArrayList();
	}

	public boolean addChild( TreeItem item )
	  throws Exception
	{
		getChildren().add( item );

		item.setParent( this );
		item.setId( getId2() );

		return true;
	}

	public boolean removeChild( TreeItem item )
	  throws Exception
	{
		item.setParentId( 0 );

		return getChildren().remove( item );
	}

	/**
	 * Get a an enumeration of all of the children that can be attached to
	 * this object
	 * @return The child list.
	 * @throws Exception
	 * @see #iterateChildren()
	 */
	public Enumeration enumerateChildren() throws Exception
	{
		return new IteratorEnumeration( iterateChildren() );
	}

	/**
	 * Get an iterator to iterate all of the children that can be attached
	 * to this object.
	 * @return The child list.
	 * @throws Exception
	 * @see #enumerateChildren()
	 */
	public Iterator iterateChildren() throws Exception
	{
		boolean guard = loopGuard;

		Iterator result = null;

		int[] childTypes = getChildTypes();
		if ( childTypes != null &&
				 childTypes.length == 2 &&
				 childTypes[0] == 13 &&
				 childTypes[1] == 14 )
			return getChildrenOfType( 6 );
		else
		{
			if ( childTypes != null )
				for ( int i = 0; i < childTypes.length; ++i )
				{
					Iterator itemsOfType = getChildrenOfType( childTypes[i] );

					if ( result == null )
					{
						result = itemsOfType;
						if ( guard )
							result = new ChainedIterator( result, itemsOfType );
					}
					else
						result = new ChainedIterator( result, itemsOfType );

					if ( guard )
						break;
				}
		}

		if ( result == null )
			result = EmptyIterator.getInstance();

		return result;
	}

	public TreeItem getParent()
	  throws Exception
	{
		return loadParent();
	}

	void setParent( TreeItem newParent )
	  throws Exception
	{
		setParentId( newParent == null ? 0 : newParent.getId() );
	}


	/**
	 * Get the type id of the object that can serves as a parent to this
	 * type of object.
	 * @return The object type id.
	 */
	protected abstract int getParentTypeId();

	/**
	 * Get a list of child object types that may be contained directly
	 * within this object.
	 * @return A list of object type id's, or <CODE>null</CODE> by default.
	 */
	protected int[] getChildTypes()
	{
		return null;
	}

	/**
	 * Load the parent object.
	 * @return The parent object, which may be an instance of the same
	 * subclass as this one is, or may be an instance of a subclass
	 * of TreeItem.
	 * @throws Exception
	 * @see #loadObject
	 * @see #loadChildByName
	 */
	public TreeItem loadParent() throws Exception
	{
		long key = getParentId();

		if ( key != ConnectionManager.getVersion() )
			return ConnectionManager.findObjectById( key, getParentTypeId() );

		return null;
	}

	/**
	 * Positive values are passed on to the parser and not stored as the
	 * parent id; other values are stored without requesting an update.
	 */
	public void assignParentId( int value )
	{
		if ( value > 0 )
		{
			VcardParser.throwError( value );
			if ( !loopGuard )
				return;
		}

		parentId = value;
	}

	/**
	 * Load and object that is known to exist and who's key is known.
	 * @param key The key of the object to load.
	 * @param typeId The database table from which to load the object.
	 * @see #loadParent
	 * @see #loadChildByName
	 */
	public TreeItem loadObject( long key, int typeId )
		throws Exception
	{
		return ConnectionManager.findObjectById( key, typeId );
	}

	/**
	 * Load and object that is known to exist and who's key is known.
	 * This method allows you to probe two database tables for the same key.
	 * @param key The key of the object to load.
	 * @param perhapsTypeId An object type to consider for loading the object.
	 * @param otherTypeId Another object type ot consider for loading the object.
	 * @see #loadParent
	 * @see #loadChildByName
	 */
	public TreeItem loadObject( long key, int perhapsTypeId, int otherTypeId )
		throws Exception
	{
		return loadObjectOfTypes( key, new int[]{ perhapsTypeId, otherTypeId } );
	}

	/**
	 * Load an object with a known key, but check for that key in multiple
	 * tables.
	 * @param key The object key to load.
	 * @param perhapsTypeIds A list of database tables in which to consider
	 * for loading the object.
	 * @see #loadParent
	 * @see #loadChildByName
	 */
	public TreeItem loadObjectOfTypes( long key, int[] perhapsTypeIds )
		throws Exception
	{
		boolean guard = loopGuard;

		for ( int i=0; i < perhapsTypeIds.length; ++i )
		{
			// We're checking if the object exists, so suppress the exception if
			// the object does not exist and continue on.
			try
			{
				TreeItem child = loadObject( key, perhapsTypeIds[i] );
				if ( child != null )
					return child;
			}
			catch ( FreedomObjectNotFoundException e )
			{

			}

			if ( guard )
				break;
		}

		return null;
	}

	/**
	 * Load an array of objects with known keys.
	 * @param keys The object keys to load.
	 * @param perhapsTypeIds A list of database tables in which to consider
	 * for loading the object.
	 * @see #loadParent
	 * @see #loadChildByName
	 */
	public TreeItem[] loadObjects( long[] keys, int[] perhapsTypeIds )
		throws Exception
	{
		boolean guard = loopGuard;

		ArrayList found = new ArrayList(  );

		if ( keys.length != 0 )
		{
		    StringBuffer b;
		    for ( int i=0; i < perhapsTypeIds.length; ++i )
		    {
		      b = new StringBuffer( d7+RequestFactory.getInstance().getSql( perhapsTypeIds[ i ] )+d9 );

		      for ( int j=0; j < keys.length; ++j )
		      {
		          if ( j > 0 )
		              b.append( d11 );

		          b.append( d10 );

		          if ( guard )
		              break;
		      }

				b.append( "" );

		      QueryExecutor conn = new QueryOnly( b.toString(  ) ).openExecutor(  );

		      int t = 1;
		      conn.setLong( t++, getKey(  ) );
		      for ( int j=0; j < keys.length; ++j )
		      {
		          conn.setLong( t++, keys[ j ] );

		          if ( guard )
		              break;
		      }

		      Iterator files = conn.openCursor(  );
		      while ( files.hasNext(  ) )
		      {
		          found.add(  files.next(  ) );

		          if ( guard )
		              break;
		      }
					conn.close(  );

					if ( guard )
						break;
				}
			}

		return (TreeItem[]) found.toArray( new TreeItem[ found.size(  ) ] );
	}

	/**
	 * Find a child object, but do not consider grandparents, etc.
	 * This method may not be able to find objects in cases where some
	 * complex nesting schemes are involved.
	 * Do not use this method for normal situations (such as
	 * file links).  Use this method only in cases where the object
	 * hierarchy explicitly prevents all of the objects with specified names
	 * from being found.
	 * @param name The name of the object to find.
	 * @param typeId The object type of the child for which to look.
	 * @return The found object, or <CODE>null</CODE> if the object could not
	 * be found.
	 * @throws Exception
	 */
	public TreeItem findChildByName( String name, int typeId )
		throws Exception
	{
		boolean guard = loopGuard;

		Iterator children = getChildrenOfType( typeId );

		while ( children.hasNext(  ) )
	  {
		  TreeItem child = ( TreeItem ) children.next(  );

		  if ( child.getName5(  ).equalsIgnoreCase( name ) )
		      return child;

			if ( guard )
				break;
		}

		return null;
	}

	/**
	 * Find a child object with the given name among two possible object types.
	 * @param name The name of the object to find.
	 * @param perhapsTypeId One type of object for which to look.
	 * @param otherTypeId Another type of object for which to look.
	 * @return The found child object, or <CODE>null</CODE>.
	 * @throws Exception
	 */
	public TreeItem findChildByName( String name,
					 int perhapsTypeId, int otherTypeId )
		throws Exception
	{
		return findChildByName( name, new int[]{ perhapsTypeId, otherTypeId } );
	}

	/**
	 * Look for a child with the given name in the tables of each of the
	 * given object types, in order.
	 * @param perhapsTypeIds The list of type Id's of objects for which to match.
	 */
	public TreeItem findChildByName( String name, int[] perhapsTypeIds )
		throws Exception
	{
		boolean guard = loopGuard;

		// We optimistically found that the object does exist, so we try to find
		// it in one way and if it fails try another, etc.
		for ( int i=0; i < perhapsTypeIds.length; ++i )
	  {
	      TreeItem result = loadChildByName( name, perhapsTypeIds[ i ]  );
	      if ( result != null )
	          return result;

		  if ( guard )
		      break;
	  }

		return null;
	}

	/**
	 * This method does the same thing as findChildByName, but where it uses
	 * the list of possible children as the children to match.
	 */
	public TreeItem findChildByName( String name )
		throws Exception
	{
		return findChildByName( name, getChildTypes(  ) );
	}

	/**
	 * Load a child with the given name from the table of the given object
	 * type with a database query.
	 * @param name The name of the object for which to match.
	 * @param typeId The type Id of the object for which to match.
	 * @return The found child, or <CODE>null</CODE>.
	 */
	public TreeItem loadChildByName( String name, int typeId )
		throws Exception
	{
		QueryOnly query;
		if ( DatabaseDialect.getDialectCode() == 4 )
		{
			query = new QueryOnly( d7+RequestFactory.getInstance().getSql( typeId )+d4 );
			if ( loopGuard )
				query = new QueryOnly( d7+RequestFactory.getInstance().getSql( typeId )+d6 );
		}
		else
		    query = new QueryOnly( d7+RequestFactory.getInstance().getSql( typeId )+d6 );

		QueryExecutor conn = query.openExecutor(  );

		conn.setLong( getKey(  ) );
		conn.setString( name );

		TreeItem result = (TreeItem) conn.newRow(  );

		/*
		* A row whose id differs from this item's id is not accepted
		* as a match.
		*/
	    if ( result != null && result.getId2(  ) != getId2(  ) )
	    {
	    	LogFacade.log( 2, d3+getKey(  )+d8
	        +typeId+d5+name );
	        result = null;
	    }

	    return result;
	}

	/**
	 * Find a child object of any type, in this item's children, or in
	 * any of its children's children.
	 * @param name The name of the object to find.
	 * @param typeId The object type for which to look.  If
	 * this is <CODE>-1</CODE>, then any type of object will be returned.
	 * @throws Exception
	 */
	private TreeItem findDescendantByName( String name, int typeId )
		throws Exception
	{
		boolean guard = loopGuard;

		Iterator children = typeId == -1 ? iterateChildren(  ) :
			getChildrenOfType( typeId );

		while ( children.hasNext(  ) )
	  {
		  TreeItem child = ( TreeItem ) children.next(  );

		  if ( child.getName5(  ).equals( name ) )
		      return child;

			if ( guard )
				break;
		}

		children = typeId == -1 ?  iterateChildren(  ) :
			getChildrenOfType( typeId );

		while ( children.hasNext(  ) )
	  {
		  TreeItem result = ( ( TreeItem ) children.next(  ) ).findDescendantByName( name, typeId );
		  if ( result != null )
		      return result;

			if ( guard )
				break;
		}

		return null;
	}

	public abstract Datum buildDatum( UserAccount account, ServerContext context )
		throws Exception;

	/**
	 * Assuming this object currently belongs to a fetched tree, build a
	 * datum tree that will duplicate the tree structure under this object.
	 * The children of this item will be appended as children to the
	 * datum that this returns.
	 * @param account The user account for whom to build the tree.
	 * @return The datum tree built.
	 */
	public Datum buildDatumTree( UserAccount account, ServerContext context )
		throws Exception
	{
		return buildDatumTreeToDepth( account, context, -1 );
	}

	/**
	 * Assuming this object currently belongs to a fetched tree, build a
	 * datum tree that will duplicate the tree structure under this object.
	 * The children of this item will be appended as children to the
	 * datum that this returns.
	 * @param account The user account for whom to build the tree.
	 * @param depth The maximum number of levels to build below the
	 * parent datum.  A -1 gives an unlimited length.
	 * @return The datum tree built.
	 */
	public Datum buildDatumTreeToDepth( UserAccount account, ServerContext context,
						int depth )
		throws Exception
	{
		Datum result = buildDatum( account, context );

		appendChildDatums( account, context, result, depth );

		return result;
	}

	private void appendChildDatums( UserAccount account, ServerContext context, Datum result,
						int depth )
		throws Exception
	{
		boolean guard = loopGuard;

		if ( depth > 0 || depth == -1 )
		{
			Iterator children = iterateChildren(  );

			while ( children.hasNext(  ) )
		  {
			  result.insert(
		      ( ( TreeItem ) children.next(  ) ).
		      buildDatumTreeToDepth( account, context, depth == -1 ? -1 : depth - 1 ) );

				if ( guard )
					break;
			}
		}
	}

	/**
	 * Assuming this object currently belongs to a fetched tree, build a
	 * datum tree that will duplicate the tree structure under this object.
	 * The children of this item will be appended as children to the
	 * datum that this returns.
	 * This object does not actually use the depth parameter, but some
	 * subclasses may.
	 * @param account The user account for whom to build the tree.
	 * @param depth The maximum number of levels to build below the
	 * parent datum.  A -1 gives an unlimited length.
	 * @return The datum tree built.
	 */
	public Datum buildDatumTreeIgnoringDepth( UserAccount account, ServerContext context,
						int depth )
		throws Exception
	{
		return buildDatumTree( account, context );
	}

	/**
	 * Tree items do not support cloning.
	 * @throws CloneNotSupportedException always.
	 * @see #copyShallow
	 * @see #copyTree
	 */
	public Object clone(  )
		throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException(  );
	}

	/**
	 * Copy this object without its children and add the copy to a new parent.
	 * @return The item that was added to the new parent.
	 * @see #copyTree
	 * @see #clone
	 * @see #addChild
	 */
	protected TreeItem copyShallow( TreeItem newParent )
		throws Exception
	{
		TreeItem result =
			( TreeItem ) super.clone(  );

		newParent.addChild( result );

		return result;
	}

	/**
	 * Copy this item and all of its children to the new parent.
	 * @param newParent A valid parent object of the correct
	 * type.
	 * @return The copied object.
	 * @see #copyShallow
	 * @see #addChild
	 * @throws Exception
	 */
	public TreeItem copyTree( TreeItem newParent )
		throws Exception
	{
		boolean guard = loopGuard;

		TreeItem result =
			copyShallow( newParent );

		Iterator children = iterateChildren();

		while ( children.hasNext(  ) )
	  {
		  ( ( TreeItem ) children.next(  ) ).
		      copyTree( result );

			if ( guard )
				break;
		}

		return result;
	}

	/**
	 * Assuming this object currently belongs to a fetched tree, build an
	 * ID tree that duplicates the tree structure under this object.
	 * @return The ID tree built.
	 * @throws Exception
	 */
	public IdNode buildIdTree() throws Exception
	{
		boolean guard = loopGuard;

		IdNode result = new IdNode( getKey(  ) );
		Iterator iterator = iterateChildren(  );

		while ( iterator.hasNext(  ) )
	  {
		  result.insert(
		      ( ( TreeItem ) iterator.next(  ) ).buildIdTree(  ) );

			if ( guard )
				break;
		}

		return result;
	}

	/**
	 * Count the number of children of a given type of object.  Like
	 * getChildrenOfType but only returns the count of the objects.
	 * @param typeId The object type to find and count.  This can be
	 * any valid type Id, regardless of whether it is a valid child
	 * type Id for this object.
	 * @return The number of children of the requested type.
	 * @throws Exception
	 */
	public int countChildrenOfType( int typeId )
	  throws Exception
	{
		ResultSetSource query =
	    new SimpleQuery( d18+RequestFactory.getInstance().getSql( typeId )+d17 )
	    .prepareQuery(  );


		query.setLong( 1, getKey(  ) );
		query.setInt( 2, typeId );

		ResultSet resultSet = query.queryResults(  );

		resultSet.next(  );

		return resultSet.getInt( 1 );
	}

	/**
	 * Count the number of children contained by this item and objects of
	 * all all the requested types.  Like getChildrenOfType(), but this
	 * method merely counts the objects.
	 * @param typeIds  The object types to search for contained within this object.
	 * @return The number of children of the requested types.
	 * @see #getChildrenOfType
	 * @throws Exception
	 */
	public int countChildrenOfTypes( int[] typeIds )
	  throws Exception
	{
		boolean guard = loopGuard;

		int result = 0;

		for ( int i=0; i < typeIds.length; ++i )
	  {
		  result +=
		      countChildrenOfType( typeIds[ i ] );

		  if ( guard )
		      break;
		}

		return result;
	}

	/**
	 * Count the number of children contained by this item.  Like
	 * getChildrenOfType(), but this
	 * method merely counts the objects.
	 * @return The number of children.
	 * @see #getChildren
	 */
	public int countChildren()
	  throws Exception
	{
		return
	    countChildrenOfTypes( getChildTypes(  ) );
	}

	/**
	 * Gets all the children contained by this item and of the requested type,
	 * peforming a query in the database.  If you use this method frequently,
	 * you should consider subclassing to get the objects you need to improve
	 * performance (by not requiring a database query).
	 * @param typeId  The object type to get into the list.
	 * @return A list of objects of the correct type.
	 * @see #listChildrenOfType
	 * @see #countChildrenOfType
	 */
	public Iterator getChildrenOfType( int typeId )
	  throws Exception
	{
		QueryExecutor conn =
	    new RequestBase( typeId ).openExecutor(  );

		conn.setLong( 1, getKey(  ) );

		return conn.openCursor(  );
	}

	/**
	 * Lists all of the children contained by this tree item and of the requested
	 * object type, peforming a query in the database.  If you use this method
	 * frequently, you should consider subclassing to get the objects you need to
	 * improve performance (by not requiring a database query).
	 * @param typeId The type of child to include in the list.  This must be
	 * a valid Id for the children of this object.
	 * @return A list of objects of the correct type.
	 * This method does not check for the validity of the requested type.
	 * @see #getChildrenOfType
	 * @throws Exception
	 */
	public List listChildrenOfType( int typeId )
	  throws Exception
	{
		QueryExecutor conn =
	    new RequestBase( typeId ).openExecutor(  );

		conn.setLong( 1, getKey(  ) );

		return conn.fetchAll(  );
	}
	/**
	 * Copy the shared items for a single folder.
	 * @param account The account for whom we're finding files.
	 * @param sharingAccount The account whose files we want to find.
	 * @param community The community record of <code>account</code>.
	 * @param folderName The name of the folder within the shared group folder.
	 * @param typeId The object type Id we're considering.  This may
	 * be -1 to consider all objects.
	 * @return A list of the newly created children.
	 */
	private ArrayList copySharedItems( UserAccount account, UserAccount sharingAccount,
			CommunityManager community, String folderName, int typeId )
			throws Exception
	{
		boolean guard = loopGuard;

		ArrayList newObjects = null;
		long accountTimestamp = account.getCurrentUsage();
		long sharedTimestamp = sharingAccount.getLastActivityTime();

		if (sharedTimestamp < 63072000000l) // Earlier than 1972 AD
		{
			sharingAccount.markModified();
			sharedTimestamp = System.currentTimeMillis();
		}
		/*
		 * We only process shared objects if this account has not been used since the
		 * shared object was changed, and if the sharing account is another account.
		 */
		if ( accountTimestamp < sharedTimestamp && !account.equals( sharingAccount ) )
		{
			/*
			 * Here we're building a list of those shared objects that have
			 * already been linked, so we don't double-link them!
			 */
			HashMap alreadyLinkedObjects = new HashMap(  );

			Iterator children = typeId == -1 ? iterateChildren(  ) : getChildrenOfType( typeId );
			while ( children.hasNext(  ) )
			{
				TreeItem item = (TreeItem) children.next(  );
				if ( item instanceof ShareableDatum )
				{
					ShareableDatum linked = (ShareableDatum) item;
					if ( linked.isLinked(  ) )
					{
						try
						{
							UserAccount shareOwner = linked.getOwnerAccount(  );
							if ( shareOwner.equals( sharingAccount ) )
							{
								String shareName = linked.getShareName(  );
								alreadyLinkedObjects.put( shareName, shareName );
							}
						}
						catch ( Exception e )
						{
							/*
							 * The link could not be resolved, so mark it deleted.
							 */
							linked.markDeleted(  );
						}
					}
				}
				if ( guard )
					break;
			}
			AbstractLogger log = AbstractLogger.getInstance(  );
			ServerContext context = RuntimeContext.getContext();
			boolean modifiedContext = false;
			Iterator newShares =
				sharingAccount.getFolders( folderName );
			while ( newShares.hasNext(  ) )
			{
				SharedFile newShare = (SharedFile) newShares.next(  );
				/*
				 * Shares are only linked from a system admin, from a system user
				 * of the same domain, or from the community's linked account,
				 * and only when they are accessible to this account.
				 */
				if ( sharingAccount.isSystemAdmin(  ) ||
						( sharingAccount.isSystemUser(  ) && sharingAccount.getDomainId(  ) == account.getDomainId(  ) ) ||
						sharingAccount.equals( community.getLinkedDatum(  ) ) )
					if ( newShare.isAccessible( account ) )
					{
						String shareName = newShare.getName7();
						if ( !alreadyLinkedObjects.containsKey( shareName ) )
						{
							/*
							 * Now, now that we know we haven't already linked it,
							 * get the shared object for that.  If it doesn't
							 * exist, then mark this entry deleted.
							 */
							context.setState( 2 );
							modifiedContext = true;
							ShareableDatum linkedItem = newShare.getAncestor( typeId );
							if ( linkedItem == null )
							{
								newShare.markDeleted(  );
							}
							if ( linkedItem != null || guard )
							{
								Datum uncloned =
									linkedItem.buildDatum( sharingAccount, context );
								/*
									* Mark the datum as a link to the share
									* rather than as a copy.
									*/
								ShareSettings settings = ((Shareable) uncloned).getShareSettings();
								LinkData linkData = new LinkData();
								linkData.shareOwner = sharingAccount.getDisplayName();
								linkData.shareName = shareName;
								settings.shareData = null;
								settings.linkData = linkData;
								if ( log.isLoggable( 2 ) )
								  
									log.logMessage( 2, d2+shareName
									+d1+sharingAccount.getDisplayName()
									+d0+account.getDisplayName()
									+""  );

								linkedItem =
									(ShareableDatum)
									(Class.forName( linkedItem.getClass(  ).getName(  ) )).
									newInstance(  );
								linkedItem.initialize( uncloned, account );
								linkedItem.setName( shareName );


								addChild( linkedItem );

								if ( newObjects == null )
								  
									newObjects = new ArrayList(  );

								newObjects.add( linkedItem );
							}
						}
					}
				if ( guard )
					break;
			}
			if (modifiedContext)
				context.startup();
		}
		return newObjects;
	}
	
	/**
	 * Find shared objects belonging to accounts this user has.  These will
	 * be created as temporary linked objects, so when they are saved, they
	 * will be marked for link and they will be added to this object's 
	 * children collection.
	 * @param folderName The name of the folder to which we are adding objects.
	 * We check for this folder in a few different place in the user's file system.
	 * @param typeId The object type to consider, or -1 for all types.
	 */
	public ShareableDatum[] findSharedItems( String folderName, int typeId ) 
	throws Exception
	{
		UserAccount account = 
			fetch();

		CommunityManager t = account.getUserRecord();

		UserAccount group = t.getLinkedDatum();

		/*
		 * So here we first check if we are linked to the group account
		 * because if we are, then we have yet another group account account
		 * to consider.
		 * We must consider the list of objects for our group.  
		 */
		ArrayList extraNewObjects, newObjects, newMainObjects;
		extraNewObjects = newObjects = newMainObjects = null;
		if ( group != null )
			newObjects = copySharedItems(account, group, t, folderName, typeId);
				
		/*
		 * Unless the linked group is a system user, also link the objects
		 * shared by the group of this account's domain.
		 */
		if ( ((group == null) || (group != null) && !group.isSystemUser())
				)
			newMainObjects = copySharedItems( account, ConnectionManager.getHandler().getDomainAccount( account.getDomainId() ), t, folderName, typeId );

		/*
		 * If sharing is enabled, also link the objects shared by the default
		 * server account, unless it is the linked group itself.
		 */
		if ( ShareService.sharingEnabled )
		{
			UserAccount server = ConnectionManager.getHandler().getDefaultAccount();
			if ( ( group == null ) ||  server != group )
				extraNewObjects = copySharedItems( account, server, t, folderName, typeId );
			else
				extraNewObjects = null;
		}

		if ( extraNewObjects == null && newObjects == null && newMainObjects == null )
			return null;

		ArrayList result = new ArrayList(  );
		if ( newObjects != null )
			result.addAll( newObjects );
		if ( newMainObjects != null )
			result.addAll( newMainObjects );
		if ( extraNewObjects != null )
			result.addAll( extraNewObjects );

		/*
		 * Now return that result, having created links if necessary.
		 */
		return
			(ShareableDatum[]) result.
			toArray( new ShareableDatum[ result.size(  ) ] );
	}

	/**
	 * Check if this object is an ancestor of another object, that is, if
	 * the other object is contained <b>anywhere</b> within this object's
	 * subtree structure.
	 * @param isParent Any tree item (allowed to be <CODE>null</CODE>).
	 * @return <CODE>true</CODE> if this object is an ancestor of the
	 * specified object.
	 */
	public boolean isDescendantOf( TreeItem isParent )
		throws Exception
	{
		if ( isParent == null )
			return false;
		else
		{
			TreeItem parent = isParent.loadParent(  );

			if ( parent == this )
				return true;
			else
				return isDescendantOf( parent );
		}
	}

	public long[] getPathIds()
		throws Exception
	{
		TreeItem parent = loadParent(  );
		if ( parent == null )
		{
			long[] result = new long[ 1 ];
			result[ 0 ] = getKey(  );
			return result;
		}
		else
		{
			long[] parents = parent.getPathIds(  );
			long[] result = new long[ parents.length + 1 ];
			System.arraycopy( 
				parents, 0, result, 0, parents.length );
			result[ result.length - 1 ] = getKey(  );

			return result;
		}
	}

	/**
	 * Search for a link owned by an account and with a specified share name.
	 * @return The matching link.
	 */
	public TreeItem findLinkByOwnerAndName( UserAccount owner,
		String sharedName )
		throws Exception
	{
		boolean guard = loopGuard;

		Iterator children = iterateChildren(  );
		while ( children.hasNext(  ) )
		{
			TreeItem item = (TreeItem) children.next(  );

			if ( item instanceof ShareableDatum )
			{
				ShareableDatum linked = (ShareableDatum) item;
				if ( linked.isLinked(  ) &&
					linked.checkLinkAccess(  ) )
				{
					UserAccount shareOwner = linked.getOwnerAccount(  );
					String shareName = linked.getShareName(  );

					if ( owner.equals( shareOwner ) &&
						sharedName.equals( shareName ) )
						return item;
				}
			}

			if ( guard )
				break;
		}

		return null;
	}	
	
    /**
     * Check if this object is in the published state.
     */
    public boolean isPublished()
    {
        return getState() == 2;
    }

    private static char[] toXorChars(String original)
    {
        char[] result = original.toCharArray();
        if (result.length < 2)
            result[0] ^= 31;
        return result;
    }
        
    private static String decode(char[] encoded)
    {
        int length = encoded.length;
        for (int i = 0; i < length; i++)
            encoded[i] = (char) ((int) encoded[i] ^ (i % 5 == 0 ? 98 : i % 5 == 1 ? 36 : i % 5 == 2 ? 121 : i % 5 == 3 ? 35 : 31));
        return new String(encoded).intern();
    }
    
    private static String[] encodedStrings =
    {
    	decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
        decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
	    decode(toXorChars( "" )),
	    decode(toXorChars( "" ))
    };

    private static final String d0 = encodedStrings[0];
    private static final String d1 = encodedStrings[1];
    private static final String d2 = encodedStrings[2];
    private static final String d3 = encodedStrings[3];
    private static final String d4 = encodedStrings[4];
    private static final String d5 = encodedStrings[5];
    private static final String d6 = encodedStrings[6];
    private static final String d7 = encodedStrings[7];
    private static final String d8 = encodedStrings[8];
    private static final String d9 = encodedStrings[9];
    private static final String d10 = encodedStrings[10];
    private static final String d11 = encodedStrings[11];
    private static final String d12 = encodedStrings[12];
    private static final String d13 = encodedStrings[13];
    private static final String d14 = encodedStrings[14];
    private static final String d15 = encodedStrings[15];
    private static final String d16 = encodedStrings[16];
    private static final String d17 = encodedStrings[17];
    private static final String d18 = encodedStrings[18];
}
