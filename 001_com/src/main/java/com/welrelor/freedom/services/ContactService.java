/*
 * Serves each account's contact tree: folders, contacts, attachments and the per-domain "User
 * directory", turning stored ContactsFolder/ContactDatum records into ContactFolder and Contact
 * views. Clients pass id paths whose first element is the root folder id; findFolderForCaller and
 * findFolderForAccount resolve the stored row for a path, and getChild on that row yields the
 * folder whose children are listed or changed. Each domain has a "User directory" folder under the
 * root of the account whose id equals the domain id; it holds one folder per community with the
 * users' personal contacts, and its id is cached per domain. Move, delete and rename refuse id
 * paths that pass through it, and copy refuses it as a destination. Changes to personal contacts
 * are mirrored into domainCache. init must run before any other method, because it sets context
 * and builds every helper the other methods use.
 */
package com.welrelor.freedom.services;

import app.common.FileUtil;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.bootstrap.FileStore;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumFetcher;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.datum2.ContactDatum;
import com.welrelor.freedom.datum2.ContactSearch;
import com.welrelor.freedom.datum2.ContactsFolder;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactService implements TreePopulator, ModuleLifecycle
{
  /**
   * Used both to find the directory by name under the domain account's root and as the share
   * address when createUserDirectory makes it.
   */
  public static final String USER_DIRECTORY_NAME    = "User directory";  
  /**
   * Maps a domain id (Long) to its user directory folder id (Long). getUserDirectoryId fills it
   * lazily; getOrCreateCommunityFolder drops an entry whose id no longer resolves so the next
   * lookup can find or create the folder again.
   */
  private Hashtable userDirectoryIds = new Hashtable();
  private boolean loaded;
  private static final long DEFAULT_VERSION         = 91;
  /**
   * Set in init to the context's security manager and used for user lookups and for turning domain
   * ids into domain names.
   */
  DomainDao userDirectory;
  /**
   * getTree passes the depth on as its mode, so DEPTH_FOLDERS (2) walks like MODE_ALL and
   * DEPTH_BASE (1) walks like MODE_FOLDERS_ONLY, adding only the first level.
   */
  public static final int DEPTH_FOLDERS             = 2;
  public static final int DEPTH_BASE                = 1;
  public static final int DEPTH_NONE                = 0;

 
  /**
   * Built in init: communityListing pages the folder entries of a folder sorted by name, and
   * contactListing pages contacts by first, last and company.
   */
  DatumFetcher communityListing;
  DatumFetcher contactListing;
  /**
   * Built in init over the same first/last/company fields as contactListing; used by the search
   * and search-count methods.
   */
  ContactSearch  searchEngine;
  /**
   * The tree builders return at once for MODE_NONE, add one level for MODE_FOLDERS_ONLY, and only
   * recurse into subfolders for MODE_ALL.
   */
  public static final int MODE_FOLDERS_ONLY = 1;
  public static final int MODE_NONE         = 0;
  public static final int MODE_ALL          = 2;
  public static final int MODE_CONTACTS     = 1;
  public static final int MODE_NONE_FILTER  = 0;
  /**
   * contactStore counts filtered contacts in getNumItems, domainCache mirrors domain and community
   * directories, and blockProvider pages filtered contacts in getItemsByBlock; all three are built
   * in init with this service.
   */
  ContactCountQuery contactStore;
  ContactCache domainCache;
  BlockQuery blockProvider;
  
  /**
   * Static, so each call to init replaces the one shared instance for every ContactService.
   */
  public static org.bouncycastle.crypto.Mac cipher;
  /**
   * Key of the UserAccount property that holds the account's own ContactDatum, the entry shown in
   * its community folder.
   */
  public static final String PERSONAL_CONTACT_KEY   = "pcontact";
  /**
   * Key of the UserAccount property that holds the account's root ContactsFolder; getRoot creates
   * it when absent.
   */
  public static final String CONTACTS_KEY   = "contacts";
  
  /**
   * Assigned only in init; nearly every method goes through it, so calling one before init fails
   * with a NullPointerException.
   */
  ServerContext context;
  
  
  public void recreateUserDirectoryForDomain( UserEntry caller, long domainId ) 
    throws Exception
  {
    // Only a superuser, or a user whose domain is the target domain, may rebuild the directory;
    // anyone else gets a LocalizedMessage.
    UserAccount checkUser = userDirectory.storeUser( caller );
    if( !checkUser.isSuperUser() && checkUser.getDomainId() != domainId )
      throw new LocalizedMessage(
        "Operation not authorized",
        "User "+ checkUser.getAccountName() +" tried to recreate user diretory for domain id "+ domainId
      );
    
    // Looking the id up first also creates the directory when the domain has none yet.
    long udId = getUserDirectoryId( domainId );
    // The domain id is also used as a user id here: the account found with it owns the root that
    // holds the directory.
    ContactsFolder udf = ( ContactsFolder ) 
                         getRoot( userDirectory.findUserById( domainId ) ).getById( udId );      
    // The SQL delete removes every stored row whose parent is the directory, i.e. all community
    // folders directly under it; context.reload runs next, before anything is rebuilt.
    SqlQuery query = new SqlQuery( "DELETE FROM DATUM WHERE IDparent="+ 
                                                             udId );
    query.createUpdate().execute(); 
    context.reload();
    
    // Every user of the domain then gets the personal contact from its account saved again, which
    // recreates its community folder under the directory and adds it back to domainCache.
    Iterator iterator = userDirectory.getUserRecords( domainId );

    while( iterator.hasNext() )
    {
      UserAccount user = ( UserAccount ) iterator.next();
      Contact contact = user.getContact( this.context );
      savePersonalContact( user.getUserEntry(), contact );
    }
      
  } 
  
  
  public long[] getFolderIdPathByNamePath( UserEntry caller, String namePath[] ) 
    throws Exception
  {
    ContactsFolder root = getRootForCaller( caller );
    long idPath[];
    // Names are matched after translation into the caller's language, so a client can send the
    // labels it displays.
    String key = Messages.getUserLanguage( caller );    
    // A single name that translates to "ALL" maps to the root alone, e.g. ["All"] gives [rootId].
    if( namePath.length == 1 &&
        Messages.lookupOrFallback( key, "contactsfolder", namePath[ 0 ] ).equals( "ALL" )
      )
    {
      //Since there isn't a "Contacts/All" directory, create an id path with only one element: the root folder
      idPath = new long[ 1 ];
      idPath[ 0 ] = root.getId();
    }
    else
    {
      // One slot more than there are names: slot 0 holds the root id and slot x+1 the row matched
      // for namePath[x], e.g. ["Friends","Work"] gives [rootId, friendsRowId, workRowId].
      idPath = new long[ namePath.length + 1 ];
      idPath[ 0 ] = root.getId();    
      ContactsFolder current = root;
      int x;
      for( x = 0; x < namePath.length; x++ )
      {
        boolean found = false;
        // The scan stops at the first entry whose translated name equals the wanted name, ignoring
        // case; current is left on that entry.
        Iterator iterator = current.listContacts();
        while( iterator.hasNext() && !found )
        {
          current = ( ContactsFolder ) iterator.next();
          if( Messages.lookupOrDefault( key, "contactsfolder", current.getName() ).equalsIgnoreCase( namePath[ x ] ) )
            found = true;
        }
        // On a miss the error names the whole joined path, e.g. "Friends/Work", not only the
        // missing level.
        if( !found )
        {
          StringBuffer message = new StringBuffer();
          for( int y = 0; y < namePath.length; y++ )
          {
            if( y > 0 )
              message.append( '/' );
            message.append( namePath[ y ] );
          }
          throw new ObjectNotFoundException( "Contact folder not found: {0}", new Object[]{ message.toString() } );
        }
        // The matched row's id is stored, then getChild(1) steps into the folder whose entries are
        // searched for the next name.
        idPath[ x + 1 ] = current.getId();
        current = ( ContactsFolder ) current.getChild( 1 );
      }
    }
    return idPath;
  }
  
  
  public String[] getFolderNamePath( UserEntry caller, long idPath[] )
    throws Exception
  {
    ContactsFolder root = getRootForCaller( caller );
    String namePath[];
    // A one-element path must be exactly the root id; it maps back to the pseudo name "ALL", the
    // inverse of getFolderIdPathByNamePath.
    if( idPath.length == 1 )
    {
      if( root.getId() == idPath[ 0 ] )
      {
        //Since there isn't a "Contacts/All" directory, if somebody opena a "Contacts/All" folder, then
        //the operation will point to the root folder only. Therefore it is needed to return a path that
        //points to a "Contacts/All" folder
        namePath = new String[ 1 ];
        namePath[ 0 ] = "ALL";
      }
      else
        throw new ObjectNotFoundException( idPath[ 0 ] );
    }
    else
    {    
      ShareableDatum current = root;
      ArrayList pathNames = new ArrayList();
      // Each later id is looked up only among the current folder's children. Its stored name is
      // recorded untranslated, then getChild(1) descends, so [root, 10, 20] gives the names of
      // rows 10 and 20.
      for( int x = 1; x < idPath.length; x++ )
      {
        Datum datum = ( ContactsFolder ) current.getChildById( idPath[ x ], false, 1 );
        if( datum == null )
          throw new ObjectNotFoundException( idPath[ x ] );
        pathNames.add( datum.getName() );
        current = ( ContactsFolder ) ( ( ContactsFolder ) datum ).getChild( 1 );
      }
      namePath = ( String[] ) pathNames.toArray( new String[ pathNames.size() ] );
    }
    return namePath;
  }

  public Hashtable getCommunityDirectory( String domain, String communityAddr ) 
    throws Exception
  {
    // Both directory lookups are served from domainCache without touching the folder tree.
    return domainCache.getSubEntry( domain, communityAddr );
  }
  
  
  public Hashtable getDomainDirectory( String address ) 
    throws Exception
  {
    return domainCache.getEntry( address );
  }
  
  
  
  public int getNumSearchContacts( UserEntry caller, NodeSnapshot snapshot )
    throws Exception
  {
    UserAccount owner = context.getSecurityManager().getAccount( caller );
    long dbidPath[] = snapshot.idPath;
    // With effectiveOnly true the collected ids are those of the resolved folders themselves, so
    // they can go straight to the search engine's count together with the snapshot criteria.
    long contactFolderIds[] = collectContactIds( owner, dbidPath, true );
    int result = contactFolderIds.length;
    result = searchEngine.count( contactFolderIds, snapshot );
    return result;
  }
  
  
   public NodeValue[] searchContacts( 
    UserEntry caller, NodeSnapshot snapshot, int start, int numItems, int sortMode, int sortOrder )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    long dbidPath[] = snapshot.idPath;
    // With effectiveOnly false the ids are those of folder rows. Each row is loaded and its
    // getChild(1) folder id is what gets searched, and folderMap remembers row by folder, e.g. row
    // 10 whose folder is 11 stores 11 -> 10.
    long contactFolderIds[] = collectContactIds( account, dbidPath, false );
    int numFolders = contactFolderIds.length;
    long contactIds[] = new long[ numFolders ];
    ContactsFolder row;
    UserOwnedRecord contactsFolder;
    Map folderMap = new HashMap();
    for( int x = 0; x < numFolders; x++ )
    {
      row = ( ContactsFolder ) EmbeddedDatabase.getPersistent( contactFolderIds[ x ] );
      contactsFolder = ( ContactsFolder ) row.getChild( 1 );
      contactIds[ x ] = contactsFolder.getId(); 
      folderMap.put( 
        new Long( contactsFolder.getId() ), new Long( row.getId() ) );
    }
    // The search engine does sorting and paging; start and numItems select the window of matching
    // contacts.
    List datums = searchEngine.search( 
        sortMode,
        sortOrder,
        contactIds, 
        start,
        numItems,
        snapshot
    );
    
    NodeValue nodeValues[] = new NodeValue[ datums.size() ];
    Iterator datumIterator = datums.iterator();
    ContactDatum datum;
    long contactId, folderId;
    for( int x = 0; datumIterator.hasNext(); x++ )
    {
      datum = ( ContactDatum ) datumIterator.next();
      contactId = datum.getParentId();
      // A contact's parent is a searched folder, so the map turns it back into the row id the
      // client knows; this relies on the search returning only contacts under the ids passed in.
      folderId = ( ( Long ) folderMap.get( new Long( contactId ) ) ).longValue();
      nodeValues[ x ] = new NodeValue( datum.createView( account, context ), folderId );
    }
    return nodeValues;
  }
  
  
  
  private long[] collectContactIds( UserAccount secTarget, long idPath[], boolean effectiveOnly )
    throws Exception
  {
    // The branch is built with MODE_ALL, so every nested folder below the path is included as well
    // as the branch root.
    ContactFolder treeFolders = getBranch( secTarget.getUserEntry(), idPath, MODE_ALL, effectiveOnly );
    ArrayList list = new ArrayList();
    // The flattened list starts with the branch root, so a root with two subfolders yields three
    // ids, root first.
    collectTreeItems( treeFolders, list );
    long contactFolderIds[] = new long[ list.size() ];
    TreeNode node;
    int x = 0;
    Iterator iterator = list.iterator();
    for( ; iterator.hasNext(); )
    {
      node = ( TreeNode ) iterator.next();
      // getContent of each view node is the id of the stored datum it was built from.
      contactFolderIds[ x++ ] = node.getContent();
    }
    return contactFolderIds;
  }
  
  private void collectTreeItems( TreeNode parent, List list )
  {
    // Pre-order walk: a node is added before its children, depth first; recursion depth equals the
    // tree depth.
    list.add( parent );
    TreeNode child;
    Enumeration enChildren = parent.children();
    for( ; enChildren.hasMoreElements(); )
    {
      child = ( TreeNode ) enChildren.nextElement();
      collectTreeItems( child, list );
    }
  }
  
  
  /**
   * Nothing is torn down; the refresh thread started in init is a daemon thread, so it does not
   * keep the JVM alive.
   */
  public void destroy()
    throws Exception
  {
  }
  
  public ContactFolder getTreeFolders( UserEntry caller )
    throws Exception
  {
    // Full folder hierarchy, for a folder tree display.
    return getTree( caller, DEPTH_FOLDERS );
  }
  
  
  public ContactFolder getBaseFolder( UserEntry caller )
    throws Exception
  {
    // Root plus only its direct subfolders.
    return getTree( caller, DEPTH_BASE );
  }
  
  
  public ContactFolder getBranch( UserEntry caller, long dbidPath[], int mode, boolean effectiveOnly )
    throws Exception 
  {
    UserAccount accTarget = context.getSecurityManager().getAccount( caller );    
    // The path is resolved with type 1 from the caller's root.
    ContactsFolder root, rootFolder = findFolderForCaller( caller, dbidPath, 1 );
    // effectiveOnly starts from the resolved folder instead of the row and is also passed on as
    // ignoreFolder, so every node's content is a folder id rather than a row id.
    if( effectiveOnly ) root = ( ContactsFolder ) rootFolder.getChild( 1 );
    else root = rootFolder;
    ContactFolder folderTree = ( ContactFolder ) root.createView( accTarget, context );
    addChildrenRecursive( accTarget, root, folderTree, mode, effectiveOnly );
    return folderTree;
  }
  
  
  public ContactFolder getBranch( UserEntry caller, long dbidPath[], int mode )
    throws Exception
  {
    // Row-based branch: node contents are row ids.
    return getBranch( caller, dbidPath, mode, false );
  }
  
  
  public ContactFolder getTree( UserEntry caller, int mode )
    throws Exception
  {
    UserAccount accTarget = context.getSecurityManager().getAccount( caller );
    ContactsFolder treeRoot = getRoot( accTarget );   
    // The view is always labelled "Contacts" whatever name the stored root has.
    treeRoot.setName( "Contacts" );
    ContactFolder folderTree = ( ContactFolder ) treeRoot.createView( accTarget, context );
    addChildrenRecursive( accTarget, treeRoot, folderTree, mode, false );
    return folderTree;
  }
  
  
  public Contact getContact( UserEntry caller, long idPath[], long id )
    throws Exception
  {
    UserAccount accTarget = context.getSecurityManager().getAccount( caller );
    // The row at the path is resolved with type 1 and the contact is looked up in its getChild(1)
    // folder.
    ContactsFolder folder = ( ContactsFolder ) findFolderForCaller( caller, idPath, 1 ).getChild( 1 );
    folder.getOwnerFolder();
    Datum datum = folder.getById( id, false );
    if( datum == null ) throw new ObjectNotFoundException( id );
    // An id that exists but names a folder, not a contact, is reported as not found with the
    // reason "Invalid type".
    if( !( datum instanceof ContactDatum ) ) throw new ObjectNotFoundException( id, "Invalid type" );
    return ( Contact ) ( ( ContactDatum ) datum ).createView( accTarget, context );
  }
  
  /**
   * Unlike addChildrenRecursive this walks getChildren2, which also yields contacts: folder rows
   * are replaced by their getChild(1) folder before viewing, and every other entry is cast to
   * ContactDatum and added as a Contact view.
   */
  private void addChildren( UserAccount accTarget, ContactsFolder folder, ContactFolder node, int mode )
    throws Exception
  {
    if( mode == ContactService.MODE_NONE ) return;
    long udId = getUserDirectoryId( accTarget.getDomainId() );
    ContactsFolder successor;
    if( mode == ContactService.MODE_NONE ) return;
    ContactFolder child;
    if( mode != ContactService.MODE_NONE )
    {
      Datum datum;
      for( Iterator iFolders = folder.getChildren2(); iFolders.hasNext(); )
      {
        datum = ( Datum ) iFolders.next();
        if( datum instanceof ContactsFolder )
        {
          successor = ( ContactsFolder ) datum;
           
          // When getChild(1) throws, successor still holds the row, so that row is what gets
          // deleted; a failure on a row that is not linked propagates to the caller.
          try{
             successor = ( ContactsFolder ) successor.getChild( 1 );
          }
          catch( Exception exc )
          {
            //A link that cannot be resolved is deleted and skipped
            if( successor.isLinked() )
            {
              successor.delete();
              continue;
            }
            else throw exc;
          }
          
          child = ( ContactFolder )successor.createView( accTarget, context );
          // Only domain admins get permission value 3 set on the node for their domain's user
          // directory.
          if( accTarget.isDomainAdmin() && child.getContent() == udId )
              child.setPermissions( 3 );
                          // The child is attached before its own subtree is filled, so the nodes
                          // keep the storage order of getChildren2.
                          node.addChild( ( app.common.TreeNode ) child );
          if( mode == ContactService.MODE_ALL )
              addChildren( accTarget, successor, child, mode );
          
        }
        else
        {
          Contact contact = (Contact)((ContactDatum) datum).createView(accTarget, context);
          node.addChild( ( app.common.TreeNode ) contact);
        }
      }
    }
  }
  
  /**
   * Collects every Contact in the full branch below the path, dropping the folder nodes, in the
   * pre-order of collectTreeItems.
   */
  public Contact[] getAllContacts( UserEntry caller, long[] dbidPath) throws Exception
  {
      ContactFolder base  = getFullBranch( caller, dbidPath);
      ArrayList nodeList = new ArrayList();
      collectTreeItems(base, nodeList);
      ArrayList currentList = new ArrayList();
      
      Iterator iterator = nodeList.iterator();
      while( iterator.hasNext() )
      {
          Object object = iterator.next();
          if( object instanceof Contact )
              currentList.add( object );
      }
      Contact contacts [] = new Contact[ currentList.size()];
      iterator = currentList.iterator();
      int x = 0;
      while( iterator.hasNext() )
      {
          contacts[ x++ ] = ( Contact ) iterator.next();
      }
      return contacts;
  }
  
  /**
   * Always resolves the path's row to its folder and walks with MODE_ALL through addChildren, so
   * the result holds nested folders and their contacts.
   */
  public ContactFolder getFullBranch( UserEntry caller, long dbidPath[] )
    throws Exception 
  {
    UserAccount accTarget = context.getSecurityManager().getAccount( caller );    
    ContactsFolder rootFolder = findFolderForCaller( caller, dbidPath, 1 );
    ContactsFolder root = ( ContactsFolder ) rootFolder.getChild( 1 );
    ContactFolder folderTree = ( ContactFolder ) root.createView( accTarget, context );
    addChildren( accTarget, root, folderTree, MODE_ALL );
    return folderTree;
  }
  
  /**
   * Builds only folder nodes: every entry of listContacts is cast to ContactsFolder. ignoreFolder
   * picks the view source: the resolved folder (true) or the row (false).
   */
  private void addChildrenRecursive(
      UserAccount accTarget, ContactsFolder folder, ContactFolder node, int mode, boolean ignoreFolder
    )
    throws Exception
  {
    // The directory id is looked up before the MODE_NONE check, so it may be created even when
    // nothing is added.
    long udId = getUserDirectoryId( accTarget.getDomainId() );
    if( mode == ContactService.MODE_NONE ) return;
    ContactsFolder row;
    ContactsFolder successor;
    ContactFolder child;

    for( Iterator iFolders = folder.listContacts(); iFolders.hasNext(); )
    {
      row = ( ContactsFolder ) iFolders.next();
      try
      { 
          successor = ( ContactsFolder ) row.getChild( 1 );
      }
      catch( Exception exc )
      {
        //A link that cannot be resolved is deleted and skipped
        if( row.isLinked() )
        {
          row.delete();
          continue;
        }
        else throw exc;
      }
      
      if( ignoreFolder ) 
      {
          child = ( ContactFolder )successor.createView( accTarget, context );
      }
      else
      {
          child = ( ContactFolder )row.createView( accTarget, context );

      }
      if( accTarget.isDomainAdmin() && child.getContent() == udId )
          child.setPermissions( 3 );
 
      // Here the subtree is filled before the child is attached; the resulting order of children
      // is the same as listContacts.
      if( mode == ContactService.MODE_ALL )
          addChildrenRecursive( accTarget, successor, child, mode, ignoreFolder );
      node.addChild( ( app.common.TreeNode ) child );
    }
  }
  
  
  /**
   * TreePopulator entry point that builds the account's top-level contacts view, one level deep.
   */
  public TreeNode populateTree( UserAccount accTarget )
    throws Exception
  {
    ContactsFolder treeRoot = getRoot( accTarget ); 
    
    //   if it's not there, create it
    if( treeRoot == null )
    {
      treeRoot = new ContactsFolder( new ContactFolder( "Contacts" ), accTarget );
      context.handleCode( 2 );
      accTarget.setProperty( CONTACTS_KEY, treeRoot );
    }
    // Any non-zero personal info state is reset to 1, e.g. 2 becomes 1 while 0 stays 0.
    if( accTarget.getPersonalInfoState() != 0 )
      accTarget.setPersonalInfoState( 1 );
    treeRoot.setName( "Contacts" );
    // The stored root is relabelled "Contacts" before the view tree is built, as in getTree.
    return treeRoot.createViewTree( accTarget, context, 1 );
  }
  
  
  public int getNumItems( UserEntry caller, long idPath[], String filter )
    throws Exception 
  {
    // The path's row is resolved with type 1 and then its getChild(1) folder is counted.
    ContactsFolder folder = findFolderForCaller( caller, idPath, 1 );
    folder = ( ContactsFolder ) folder.getChild( 1 );
    
    int result;
    // With no filter (null or empty) every child is counted, folders and contacts alike.
    if( filter == null || filter.length() == 0 )
    {
      result = folder.countChildren();
    }
    else
    {
      // With a filter, children of type 8 are counted as they are and the store query adds the
      // contacts matching the filter.
      int result1 = folder.countChildrenOfType( 8 );
      ResultSetQuery query = contactStore.createQuery();
      int index = 1;
      query.setLong( index++, folder.getId() );
      // A trailing '%', SQL's any-suffix wildcard, is appended, and the same pattern is bound to
      // the two parameters after the folder id; the count comes from the first column of the
      // single result row.
      filter = filter +'%';
      query.setString( index++,  filter );
      query.setString( index++,  filter );
      ResultSet rs = query.executeQuery();
      rs.next();
      result = result1 + rs.getInt( 1 );
    }
    return result;
  }
  
  
  
  public int getNumContacts( UserEntry caller, long idPath[] )
   throws Exception
  {
      ContactsFolder folder = ( ContactsFolder ) findFolderForCaller( 
          caller, idPath, 1 ).getChild( 1 );
    // Counts only children of type 1 in the resolved folder.
    return folder.countChildrenOfType( 1 );
  }
  
  
  /**
   * Pages a virtual list holding the folder's subfolders (type 2) first and then its contacts.
   * With totalFolders 3, start 0 and blockSize 10: up to 10 folders (3 here) are fetched from 0,
   * leaving a remainder of 7 contacts from offset max(0, 0-3) = 0. With start 5, no folders are
   * fetched and 10 contacts come from offset 2.
   */
  public TreeNode [] getItemsByBlock( UserEntry caller, long idPath[], 
    int start, int blockSize, int sortMode, int sortOrder, String filter )
    throws Exception 
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    ContactsFolder folder = findFolderForAccount( account, idPath, 1 );
    folder = ( ContactsFolder ) folder.getChild( 1 );
    int totalFolders = folder.countChildrenOfType( 2 );
    List folderList = null;
    List contactList = null;
    int sizeFolders, sizeContacts = sizeFolders = 0;
    // A filter applies only to contacts, so with a filter no folders are returned; the same
    // happens once start is past the folders.
    if( ( filter != null && filter.length() != 0 ) || totalFolders <= start )
    {
      folderList = null;
      sizeFolders = 0;
    }    
    else
    {
      //Bring folders
      folderList = communityListing.fetch( 0,  sortOrder, folder.getId(), start, blockSize );
      sizeFolders = folderList.size();
    }
    int remainder = blockSize - sizeFolders;
    if( remainder > 0 )
    {
      //Bring contacts
      int offset = start - totalFolders;
      
      // The contact offset is start minus the number of folders, clamped at 0 for a block that
      // begins among the folders.
      if( offset < 0 ) offset = 0;
      if( filter == null || filter.length() == 0 )
        contactList = contactListing.fetch( sortMode, sortOrder, folder.getId(), offset, remainder );
      else
      {
        // Filtered pages come from blockProvider with the same trailing wildcard used by
        // getNumItems.
        filter +='%';
        contactList = blockProvider.getBlock( sortMode, sortOrder, folder.getId(), offset, remainder, filter );        
      }
      sizeContacts = contactList.size();
    }
    TreeNode [] array;
    // A block that starts past the folders holds only contacts, with the contact list placed from
    // index 0.
    if( start > totalFolders )
    {
      array = new TreeNode [ sizeContacts ];
      if( contactList != null ) fillTreeItems( account, contactList, array, 0 );
    }
    else
    {
      array = new TreeNode [ sizeFolders + sizeContacts ];
      if( folderList != null ) fillTreeItems( account, folderList, array, 0 );
      if( contactList != null ) fillTreeItems( account, contactList, array, sizeFolders );
    }
    // Every item in the page whose content is the domain's directory id gets permission value 3.
    long udId = getUserDirectoryId( account.getDomainId() );
    TreeNode item;
    for( int x = 0; x < array.length; x++ )
    {
      item = array[ x ];
      if( item.getContent() == udId )
        ( ( ContactFolder ) item ).setPermissions( 3 );
    }
    return array;
  }
  
  /**
   * Writes one view per datum into consecutive slots from bufferFirst; callers size the array so
   * every datum fits.
   */
  private void fillTreeItems( UserAccount owner, List datums, TreeNode buffer[], int bufferFirst )
    throws Exception
  {
    Datum datum;
    TreeNode viewNode;
    Iterator iterator = datums.iterator();
    while( iterator.hasNext() )
    {
      datum = ( Datum ) iterator.next();
      viewNode = datum.createView( owner, context );
      buffer[ bufferFirst++ ] = viewNode;
    }
  }
  
    public String getAttachmentFile( UserEntry caller, long idPath[], long imageId )
        throws Exception
    {
        UserAccount current = context.getSecurityManager().getAccount( caller );
        // The contact is found from the caller's own root with getChildByIdPathAt(idPath, 1, 1).
        ContactDatum contact = ( ContactDatum ) getRoot( current ).getChildByIdPathAt( 
            idPath, 1, 1 );              
        if( contact == null ) 
        {
          StringBuffer error = new StringBuffer( "idpath=" );
          for( int x = 0; x < idPath.length; x++ )
          {
            error.append( idPath[ x ] );
            error.append( '.' );
          }
          throw new ObjectNotFoundException();
        }
        BaseAttachment attachment;
        UserAccount owner;
        String filePath;
        // Every child of the contact is treated as a BaseAttachment and matched by id against
        // imageId.
        for( Iterator i = contact.getChildren().iterator(); i.hasNext(); )
        {
          attachment = ( BaseAttachment ) i.next();
          if( attachment.getId() == imageId )
          {
            owner = attachment.getOwner();
            filePath = attachment.getInternalFilePath();
            // The owner is compared by reference; when it is the caller, the stored path is
            // returned unchanged.
            if( current == owner ) return filePath;
            String ext = FileUtil.getExtension( filePath );
            // Otherwise the file is copied to the caller's temp area, named with the current
            // millisecond time plus the original extension, e.g. "x/photo.jpg" at 1000 ms becomes
            // "/Temp//a_1000.jpg", returned as "T/Temp//a_1000.jpg".
            String tempPath = "/Temp//a_" + System.currentTimeMillis();
            if( ext != null )
              tempPath += '.' + ext;
           context.getResourceStore().copyResource( owner, filePath, current, tempPath );
           return 'T' + tempPath;
          }
        }
        // No child with that id means the image is reported as not found, with both the contact
        // and attachment ids in the detail text.
        throw new ObjectNotFoundException( imageId, "Object not found", "Image not found: datum id=" + 
            contact.getDatumId() + " att id=" + imageId );
  }
  
  
  
  public void renameFolder( UserEntry caller, long[] idPath, String newName)
    throws Exception
  {  
    UserAccount account = context.getSecurityManager().getAccount( caller );
    Datum root = getRoot( account );
      
    
    // A one-element path can only name the root, which may not be renamed.
    if( idPath.length == 1 )
      throw new LocalizedException( "Can't rename the root folder", "Tried to rename contact root folder" ); 

    // Any path passing through the domain's user directory is rejected, so folders and contacts
    // under it keep their names.
    if( containsUserDirectory( idPath, account.getDomainId() ) )
      throw new LocalizedMessage( 
          "You cannot rename this object", 
          "User "+ caller.username +" tried to rename an object inside the [User directory]" );
    
    // The target is resolved with type 2 from the caller's root.
    Datum datum = ( ContactsFolder ) root.getChildByIdPathAt( idPath, 1, 2 );
    ContactsFolder parent = ( ContactsFolder ) datum.getParent();
    Datum possible = parent.findChild( newName );
    // Renaming to the current name is allowed because the found sibling is the datum itself; only
    // a different sibling with that name blocks it.
    if( possible != null && possible != datum )
      throw new LocalizedException( "Name already in use" );
    context.handleCode( 2 );
    datum.setName( newName );
  }
  
  
  public TreeNode[] copy( UserEntry caller, long idPath[], long newFolderIdPath[], long ids[] )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    // The source row is resolved with type 1 and the destination with type 8, each then stepping
    // into its getChild folder.
    ContactsFolder row = findFolderForAccount( account, idPath, 1 );
    Datum source = ( ContactsFolder ) row.getChild( 1 );
    ContactsFolder destFolderRow = findFolderForAccount( account, newFolderIdPath, 8 );
    ContactsFolder destFolder = ( ContactsFolder ) destFolderRow.getChild( 8 );
    Datum test;
    
    int numSources = ids.length;
    for( int x = 0; x < numSources; x++ )
    {
      // Walks from the destination up through its parents, destination included; a source id found
      // there means copying a folder into itself or its own subtree, e.g. folder 7 into its
      // subfolder 9, and is refused.
      for( test = destFolder; test != null; test = test.getParent() )
      {
        if( test.getId() == ids[ x ] )
          throw new LocalizedException( "The destination is a subfolder of the origin" );
      }
    }
    // Copying out of the user directory is allowed; only copying into it is refused.
    if( containsUserDirectory( newFolderIdPath, account.getDomainId() ) )
      throw new LocalizedMessage( 
          "Operation not authorized", 
          "User "+ caller.username +" tried to copy an object into the [User directory]" );
    
    TreeNode newNodes[] = new TreeNode[ numSources ];
    
    Datum datum, newDatum;
    context.handleCode( 2 );
      
    // The copies are viewed for the account looked up by the caller's username.
    UserAccount target = context.getSecurityManager().getAccountByName( caller.username, account );
    for( int y = 0; y < ids.length; y++ )
    {
      // Ids are handled in order, so a missing id throws after earlier copies were already made.
      datum = source.getById( ids[ y ] );
      if( datum == null ) throw new ObjectNotFoundException();
      // Any different datum already in the destination with the same name is removed first, so the
      // copy overwrites it.
      replaceChildNode( destFolder, datum );
      newDatum = datum.deepCopy( destFolder );      
      // newNodes keeps the order of ids, one view tree one level deep per copy.
      newNodes[ y ] = newDatum.createViewTree( target, context, 1 );
    }
    return newNodes;
        
  }
  
  private void replaceChildNode( ContactsFolder parentFolder, Datum child )
    throws Exception
  {
    // Matches by name; the datum itself being in the folder already is not treated as a clash.
    Datum possible = parentFolder.findChild( child.getName() );
    if( possible != null && possible != child )
    {
      context.handleCode( 2 );
      // For a contact, its children are removed first, passing the folder owner, before the
      // contact is removed from the folder.
      if( possible instanceof ContactDatum )
        ( ( ContactDatum ) possible ).getChildren().removeAll( 
            parentFolder.getOwnerFolder(), context );
      parentFolder.removeChild( possible );
    }
  }
  
  
  
  public void move( UserEntry caller, long idPath[], long destFolderIdPath[], long[] contactIds )
    throws Exception 
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    // The source row is resolved with type 4 and the destination with type 8.
    ContactsFolder source = findFolderForAccount( account, idPath, 4 );
    source = ( ContactsFolder ) source.getChild( 4 );
    Datum test;
    ContactsFolder destFolderRow = findFolderForAccount( account, destFolderIdPath, 8 );
    ContactsFolder destFolder = ( ContactsFolder ) destFolderRow.getChild( 8 );
    
    // Neither the source path nor the destination path may pass through the user directory.
    if( containsUserDirectory( idPath, account.getDomainId() ) )
      throw new LocalizedMessage( 
          "You cannot move this object", 
          "User "+ caller.username +" tried to move an object from the [User directory]" );

    if( containsUserDirectory( destFolderIdPath, account.getDomainId() ) )
      throw new LocalizedMessage( 
          "Operation not authorized", 
          "User "+ caller.username +" tried to move an object into the [User directory]" );
 
    
    int numSources = contactIds.length;
    for( int x = 0; x < numSources; x++ )
    {
      // Same cycle check as copy: a moved folder may not be the destination or one of its
      // ancestors.
      for( test = destFolder; test != null; test = test.getParent() )
      {
        if( test.getId() == contactIds[ x ] )
          throw new LocalizedException( "The destination is a subfolder of the origin" );
      }
    }
        
    Datum datum;
    Datum oldFolder;
  
    source.getOwnerFolder();
    destFolder.getOwnerFolder();
    context.handleCode( 2 );
    // Looking the id up before the loop fills the directory id cache; the loop then asks for it
    // once per id.
    getUserDirectoryId( account.getDomainId() );    
    for( int y = 0; y < contactIds.length; y++ )
    {
      datum = source.getById( contactIds[ y ], false );
      if( datum == null ) throw new ObjectNotFoundException( contactIds[ y ] );
      // The directory itself is refused as a move source as well.
      if( datum.getId() == getUserDirectoryId( account.getDomainId() ) )
         throw new LocalizedException( "You cannot move the user directory" );
      oldFolder = datum.getParent();
      // The datum is detached from its current parent, any same-named datum in the destination is
      // removed, and the datum is then attached to the destination with declareIdField.
      oldFolder.removeChild( datum ); 
      this.replaceChildNode( destFolder, datum );
      destFolder.declareIdField( datum );      
    }
  }
  
  
  public long insertFolder( UserEntry caller, long idPath[], ContactFolder folder )
    throws Exception
  {
    ContactsFolder contactsFolder = createFolderAt( caller, idPath, folder );
    // Returns the id of the new folder record.
    return contactsFolder.getId();
  }
  
    private ContactsFolder createFolderAt( UserEntry caller, long idPath[], ContactFolder folder )
      throws Exception
    {
      UserAccount account = context.getSecurityManager().getAccount( caller );
      // The create_contact_folder permission is checked only for folders without shares; a folder
      // with shares skips that check.
      if( !folder.getSharing().hasShares() )
        account.checkPermission( "create_contact_folder" );
      ContactsFolder destRow = findFolderForCaller(caller, idPath,
              8);
      ContactsFolder destFolder = (ContactsFolder) destRow.getChild(8);
      // The new folder belongs to the account returned by getOwnerFolder of the destination, not
      // to the caller.
      UserAccount currentOwner = destFolder.getOwnerFolder();
      // Any child of the destination with the same name blocks creation, whether folder or
      // contact.
      if (destFolder.findChild(folder.getName()) != null) {
          throw new LocalizedException("Name already in use");
      }
      ContactsFolder contactsFolder = new ContactsFolder(folder, currentOwner);
      context.handleCode(2);
      destFolder.declareIdField(contactsFolder);
      return contactsFolder;
    }
  
  
  public ContactFolder linkToFolder( UserEntry caller, long idPath[], ContactFolder folder )
    throws Exception 
  {
    // Created exactly as in insertFolder, then returned as a one-level view built for the folder's
    // owner.
    ShareableDatum contactsFolder = createFolderAt( caller, idPath, folder );
    return ( ContactFolder ) contactsFolder.createViewTree( 
        contactsFolder.getOwnerFolder(), context, 1 );    
  }
  
  
  public Contact insertContact( UserEntry caller, long idPath[], Contact data )
    throws Exception 
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    // The destination row is resolved with type 8 and its getChild(8) folder receives the contact.
    ContactsFolder folder = findFolderForAccount( account, idPath, 8 );
    folder = ( ContactsFolder ) folder.getChild( 8 );
    String name = data.getName();
    Datum datum = folder.findChild( name );
    UserAccount owner = folder.getOwnerFolder();
    context.handleCode( 2 );
    // Insert acts as an upsert by name: an existing contact with that name is overwritten from
    // data, while a same-named folder raises an error.
    if( datum != null )
    {
        if( datum instanceof ContactDatum )
        {
            ((ContactDatum) datum).fromTransfer( data, account, owner, context ); 
            return ( Contact ) datum.createView( account, context );
      }
      throw new LocalizedException( "Another object exists with the same name: {0}", new Object[]{ name } );
    }
    // A new contact records the caller as creator and the folder's owner as owner.
    datum = new ContactDatum( data, account, owner, context );
    folder.declareIdField( datum );
    return ( Contact ) datum.createView( account, context );
  }
  
  
  private Contact updateContact( UserAccount owner, UserAccount remoteOwner, ContactDatum datum, Contact data )
    throws Exception
  {
    // context.handleCode(2) runs before the contact is changed, as in the other changing methods.
    context.handleCode( 2 );
    datum.fromTransfer( data, owner, remoteOwner, context );
    return ( Contact ) datum.createView( owner, context );
  }
  
  public Contact saveContact( UserEntry caller, Contact data, long idPath[] )
    throws Exception 
  {
    UserAccount userAccount = context.getSecurityManager().getAccount( caller );
    // The contact is found from the caller's root with getChildByIdPathAt(idPath, 1, 2); the owner
    // of its parent folder is passed as the remote owner.
    ContactDatum contact = ( ContactDatum ) getRoot( userAccount ).
        getChildByIdPathAt( idPath, 1, 2 );     
    ContactsFolder folder = ( ContactsFolder ) contact.getParent();
    UserAccount remoteOwner = folder.getOwnerFolder();
    Contact saved = updateContact( userAccount, remoteOwner, contact, data );
    
    // When the saved contact names a user, the account with that username is looked up and the
    // contact is filed in domainCache under that account's domain and community.
    if( saved.hasUsername() )
   {
       String username = saved.getAttribute( "username" );
       //Get RemoteAccount from SecurityManager
       UserAccount remoteAccount = context.getSecurityManager().getAccountByName( username, userAccount );
       domainCache.addContact( remoteAccount.getDomain(), remoteAccount.getCommunity(), saved );

   }
    return saved;
    
  }
  
  
  public Contact getPersonalContact( UserEntry caller )
    throws Exception 
  {
      UserAccount userAccount = context.getSecurityManager().getAccount( caller );
      // The account's own contact is kept as an account property, not found through a path.
      ContactDatum content = ( ContactDatum ) userAccount.getProperty( PERSONAL_CONTACT_KEY );
      
      if( content == null )
      {
          Contact contact = new Contact();
          contact.setAttribute( "first", userAccount.getUsername() );
          contact.setAttribute( "username", userAccount.getUsername() );
          String address = userAccount.getUsername() +'@'+ userDirectory.findUserDomainByKey( userAccount.getDomainId() ).getName();
          contact.setAttribute( "email", address );
          this.savePersonalContact( caller, contact );
          content = ( ContactDatum ) userAccount.getProperty( PERSONAL_CONTACT_KEY );
      }
      // A personal contact with no parent is attached again to the account's community folder
      // before it is returned.
      if( content.isRoot() ) getDomainFolder( userAccount.getCommunity() ).declareIdField( content );
      return ( Contact ) content.createView( userAccount, context );
  }
  
  public Contact savePersonalContact( UserEntry caller, Contact data )
      throws Exception
    {
        UserAccount userAccount = context.getSecurityManager().getAccount( caller );
        Community community = userAccount.getCommunity();
       
        ShareableDatum domainFolder = getDomainFolder( community );
        ContactDatum current = ( ContactDatum ) userAccount.getProperty( PERSONAL_CONTACT_KEY );
        // First save: the datum is created, stored on the account, filed in the community folder
        // and added to domainCache.
        if( current == null ) 
        {
         current = new ContactDatum( data, userAccount, userAccount, context );
         userAccount.setProperty( PERSONAL_CONTACT_KEY, current );
         domainFolder.declareIdField( current );
         domainCache.addContact( community.getDomain(), community, data );
         return ( Contact ) current.createView( userAccount, context );
        }
        else
        {
            Datum parent = current.getParent();
            // A contact filed under another folder, e.g. after the user changed community, is
            // dropped from the cache entry for the old folder name and moved to the current
            // community folder.
            if( parent == null || !parent.equals( domainFolder ) )
            {
                if( parent != null )
                {
                    domainCache.removeSubEntry( (community.getDomain()).getName(), parent.getName(), data.getAttribute( "username" ) );
                }

                domainFolder.declareIdField( current );
            }

        }

         // The cache entry is refreshed on every save, then the stored datum is updated from data.
         domainCache.addContact( community.getDomain(), community, data );
        return updateContact( userAccount, userAccount, current, data );
    }
      
  
  public void removeContactDomain( UserEntry caller, String domain )
    throws Exception
  {
    // The caller is resolved through storeUser before the domain's cache entry is dropped; the
    // folder tree is left unchanged.
    context.getSecurityManager().storeUser( caller );
    domainCache.removeEntry( domain );
  }
  
  
  
  public void removeCommunityDirList( UserEntry caller, String community )
    throws Exception 
  {
    // The directory is looked up under the caller's own root using the id for the caller's domain.
    UserAccount udOwner = context.getSecurityManager().storeUser( caller );
    ContactsFolder root = getRoot( udOwner );
    long udId = getUserDirectoryId( udOwner.getDomainId() );
    Datum userDirFolder = ( ContactsFolder ) root.getById( udId );
    ContactsFolder domainFolder = ( ContactsFolder ) userDirFolder.findChild( community );
    // The community folder is removed only if it exists, but the community is taken out of
    // domainCache either way.
    if( domainFolder != null ) userDirFolder.removeChild( domainFolder );
    domainCache.takeSubEntry( userDirectory.findUserDomainByKey( udOwner.getDomainId() ).getName(), community );
  }
  
  
  public void removePersonalContact( UserEntry caller, String username )
    throws Exception
  {
    UserAccount userAccount = context.getSecurityManager().storeUser( caller );
    UserAccount contactAccount = context.getSecurityManager().getAccountByName( username, userAccount );
    // Uses the named user's personal contact, not the caller's.
    Datum datum = ( ContactDatum ) contactAccount.getProperty( PERSONAL_CONTACT_KEY );    
    // Only a contact that is attached to a parent is detached; the cache entry for that user is
    // removed in both cases.
    if( datum != null && !datum.isRoot() )
        datum.getParent().removeChild( datum ); 
    domainCache.removeSubEntry( userDirectory.findUserDomainByKey( ( contactAccount.getDomainId())).getName(), contactAccount.getCommunity().getName(), contactAccount.getUsername() );  
  }
  
  
  private ContactsFolder getOrCreateCommunityFolder( String name, long domainId )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().findUserById( domainId );
    Datum root = getRoot( account );
    // Works on the root of the account whose id equals the domain id.
    ContactsFolder udFolder = ( ContactsFolder ) root.getById( getUserDirectoryId( domainId ) );
    // If the cached directory id no longer resolves, the cache entry is dropped and the id is
    // looked up again, which finds the folder by name or creates a new directory.
    if( udFolder == null )
    {
      userDirectoryIds.remove( new Long( domainId ) );
      udFolder = ( ContactsFolder ) root.getById( getUserDirectoryId( domainId ) );
    }
    ContactsFolder folder = ( ContactsFolder ) udFolder.findChild( name );
    // A missing community folder is created under the directory, owned by the domain account, and
    // a matching sub table is created in domainCache.
    if( folder == null )
    {
      ContactFolder template = new ContactFolder( name );
      folder = new ContactsFolder( template, account );
      udFolder.declareIdField( folder );
      //Retrieve domain from domainId
      domainCache.getOrCreateSubTable( userDirectory.findUserDomainByKey( domainId ), name );
    }
    return folder;
  }
  
  ContactsFolder getDomainFolder( Community community )
    throws Exception
  { 
    // The community's folder under its domain's user directory, created on first use.
    return getOrCreateCommunityFolder( community.getName(), community.getDomainId() );
  }
  
  public ContactFolder getCommunityFolder( UserEntry caller, String name )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().storeUser( caller );
    // Gets or creates the named community folder in the caller's domain and returns it as a view
    // for the caller.
    ContactsFolder datum = getOrCreateCommunityFolder( name, account.getDomainId() );
    return ( ContactFolder ) datum.createView( account, context );
  }
  
  
  public void renameCommunityFolder( UserEntry caller, String oldName, String newName )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().storeUser( caller );
    ContactsFolder root = getRoot( account );
    // The folder is looked up by its old name under the directory of the caller's domain.
    Datum folderRow = ( ContactsFolder ) ( ( ContactsFolder ) root.getById( 
        getUserDirectoryId( account.getDomainId() ) ) ).findChild( oldName );
    // A missing folder is skipped, but the cache sub entry is renamed regardless.
    if( folderRow != null )
      folderRow.setName( newName );
    domainCache.renameSubEntry( userDirectory.findUserDomainByKey( account.getDomainId() ).getName(), oldName, newName );
  }
  
  
  public void renameContactDomain( UserEntry caller, String oldName, String newName )
    throws Exception
  {
      context.getSecurityManager().storeUser( caller );
       // Only the cached domain entry is renamed; no folder is touched.
       domainCache.moveEntry( oldName, newName );
  }
  
  public void delete( UserEntry caller, long idPath[], long contactIds[] )
    throws Exception 
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    // The path's row is resolved with type 4 and the contacts are deleted from its getChild(4)
    // folder.
    ContactsFolder table = findFolderForCaller( 
        caller, idPath, 4 );
    table = ( ContactsFolder ) table.getChild( 4 );
    Datum datum;
    
    // Nothing under the user directory can be deleted through this method.
    if( containsUserDirectory( idPath, account.getDomainId() ) )
      throw new LocalizedMessage( 
          "You cannot delete this object", 
          "User "+ caller.username +" tried to delete an object inside the [User directory]" );

    
    UserAccount owner = table.getOwnerFolder(); 
    context.handleCode( 2 );
    
    long udId = getUserDirectoryId( account.getDomainId() );    
    for( int y = 0; y < contactIds.length; y++ )
    {
      // Ids are processed in order, so a missing id throws after earlier ones were already
      // deleted.
      datum = table.getById( contactIds[ y ], false );
      if( datum == null ) throw new ObjectNotFoundException( contactIds[ y ] );
      if( datum.getId() == udId )
         throw new LocalizedException( "You cannot delete the user directory" );
      // A contact's children are removed first, passing the folder owner, then the datum is
      // detached from its parent.
      if( datum instanceof ContactDatum )
        ( ( ContactDatum ) datum ).getChildren().removeAll( owner, context );
      datum.getParent().removeChild( datum );
    }
  }
  
  
  
  /**
   * True when any element of the path equals the domain's directory id, e.g. [5, 12, 30] with
   * directory 12 gives true. Looking the id up may create the directory.
   */
  private boolean containsUserDirectory( long idPath[], long domainId )
    throws Exception
  {
    long udId = getUserDirectoryId( domainId );
    for( int x = 0; x < idPath.length; x++ )
    {
      if( idPath[ x ] == udId )
        return true;
    }
    return false;
  }
  
  
  
  /**
   * A one-element path equal to the root id returns the root; any other path is resolved from
   * index 1 with the given type, and the result may be null.
   */
  private ContactsFolder findFolderForAccount( UserAccount account, long[] idPath, int type )
    throws Exception
  {
    ContactsFolder base = getRoot( account );
    ContactsFolder result;
    if( base.getId() == idPath[ 0 ] && idPath.length == 1 )
      result = base;
    else
      result = ( ContactsFolder ) base.getChildByIdPathAt( idPath, 1, type );    
    return result;
            
  }
  
  
  
  /**
   * Same resolution from the caller's root as findFolderForAccount, but a missing folder raises
   * ObjectNotFoundException for the last id in the path.
   */
  private ContactsFolder findFolderForCaller( UserEntry caller, long idPath[], int type )
    throws Exception
  { 
    ContactsFolder base = getRootForCaller( caller );
    ContactsFolder result;
    if( base.getId() == idPath[ 0 ] && idPath.length == 1 )
      result = base;
    else
    {
      ContactsFolder folder = ( ContactsFolder ) base.getChildByIdPathAt( idPath, 1, type );
      if( folder == null ) throw new ObjectNotFoundException( idPath[ idPath.length - 1 ] );
      result = folder; 
    } 
    return result;
  }
  
  
  
  /**
   * On a cache miss the directory is found by name under the domain account's root, or created
   * there, and its id is cached for that domain.
   */
  private long getUserDirectoryId( long domainId )
    throws Exception
  {
    UserOwnedRecord userDirectory;
    Long idProperty = new Long( domainId );    
    Long id = ( Long ) userDirectoryIds.get( idProperty );
    if( id == null )
    {
      UserAccount secTarget = context.getSecurityManager().findUserById( domainId );      
      ContactsFolder table = getRoot( secTarget );      
      userDirectory = ( ContactsFolder ) table.findChild( USER_DIRECTORY_NAME );
      if( userDirectory == null )
        userDirectory = createUserDirectory( domainId );
      id = new Long( userDirectory.getId() );
      userDirectoryIds.put( idProperty, id );
    }
    return id.longValue();
  }
   
  
  /**
   * The root is created on first access, named "Contacts" and stored under CONTACTS_KEY, so it is
   * never null after this call.
   */
  public ContactsFolder getRoot( UserAccount secTarget )
    throws Exception
  {
    ContactsFolder folder = ( ContactsFolder ) secTarget.getProperty( CONTACTS_KEY );
    if( folder == null )
    {
      folder = new ContactsFolder( new ContactFolder( "Contacts" ), secTarget );
      context.handleCode( 2 );
      secTarget.setProperty( CONTACTS_KEY, folder );
    }
    return folder;
  }
  
  
  /**
   * The directory is owned by the domain account and shared with state 1 and rights 1, with its
   * own name as the share address, before it is attached to that account's root.
   */
  private ContactsFolder createUserDirectory( long domainId )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().findUserById( domainId );
    ShareableDatum folder = getRoot( account );
    ContactFolder template = new ContactFolder( USER_DIRECTORY_NAME );
    ContactsFolder udFolder = new ContactsFolder( template, account );
    ShareEntry userDirectoryShare = new ShareEntry();
    userDirectoryShare.state = 1;
    userDirectoryShare.rights = 1;
    userDirectoryShare.address = USER_DIRECTORY_NAME;
    udFolder.share( userDirectoryShare );
    folder.declareIdField( udFolder );
    // context.reload runs after the new folder has been attached.
    context.reload();
    return udFolder;
  }
  
  
  
  /**
   * Resolves the caller to an account and returns that account's root, creating it if needed.
   */
  private ContactsFolder getRootForCaller( UserEntry caller )
    throws Exception
  {
    UserAccount account = context.getSecurityManager().getAccount( caller );
    return getRoot( account );
  }
  
  
  /**
   * Sets context and userDirectory first, then registers this service as the "Contact" populator
   * and a ContactTreePopulator wrapping it as "PersonalContact", and publishes it under the
   * "ContactsService" option.
   */
  public void init( ServerContext context )
   throws Exception
  { 
   this.context = context;
   userDirectory = context.getSecurityManager();
   context.getFolderProvider().registerPopulator( "Contact", this );
   context.getFolderProvider().registerPopulator( "PersonalContact", new ContactTreePopulator( this ) );
   context.setOption( "ContactsService", this );
   SmtpDaemon.LICENSEaddKey( "contacts" );
   // The static cipher is an HMAC over MD5, keyed with the secret key bytes returned by
   // SmtpDaemon.LICENSEgetSecretKey.
   cipher = new org.bouncycastle.crypto.macs.HMac( new org.bouncycastle.crypto.digests.MD5Digest() ); 
   cipher.init( new org.bouncycastle.crypto.params.KeyParameter( SmtpDaemon.LICENSEgetSecretKey() ) );
   
   //create a fetcher for the flat query   
   String fields[] = new String[]{ "first", "last", "company" };
   // All three fields sort ascending, giving first, then last, then company order for contact
   // listing and search.
   boolean ascending[] = new boolean[]{ true, true, true };
   contactListing = new DatumFetcher( 
       1, fields, ascending, false );
   communityListing = new DatumFetcher( 
       2, new String[]{ "name" }, new boolean[]{ true }, true );
   searchEngine = new ContactSearch( fields );
   ( ( FileStore ) context.getResourceStore() ).generateLicenseKey();
   
   //Create the block query for the base
   blockProvider = new BlockQuery( this, fields );
   
   //Create query for all contacts count in the folder
   contactStore = new ContactCountQuery( this );
   
   //Create the domain cache
   domainCache = new ContactCache( this );
   
   // The cache refresher runs only in multi-server mode and is started last, after domainCache and
   // the queries it may use exist.
   if( ServerServlet.multiServer )
   {
       // The interval is read in seconds and converted to milliseconds, e.g. the default 300
       // becomes 300000.
       long interval = context.getProperties().getLong( "Enterprise.DomainCacheRefreshInterval", 300L )*1000;
       Runnable r = new PersonalInfoRefresher( this, interval );
       Thread thread = new Thread( r, "DomainCacheRefresh" );
       thread.setDaemon( true );
       thread.start();
   }
   
  }

}
