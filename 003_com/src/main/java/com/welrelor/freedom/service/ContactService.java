/*
 * Manages contact folder trees for user accounts and the contacts inside them, plus one directory
 * folder per domain that holds each account's personal contact, grouped into per-community
 * subfolders. Most public methods turn a UserKey into a UserAccount, walk an id path from that
 * account's root folder (getRoot, resolvePath), follow shared links with resolveLink, check
 * access, and then read or change ContactsFolderItem and ContactSync nodes before returning Datum
 * trees built with createDatum. init must run before anything else, because it sets
 * serviceContext, userStore, the static instance, the paging queries and the searcher that the
 * other methods use. folderIdCache maps each domain id to its directory folder id. Changes that
 * touch a domain directory end with notifyChanged, which passes the domain id to a handler through
 * the server context.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.data.RecordLoader;
import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileStore;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.calendar.ical.ContactExporter;
import com.welrelor.freedom.element.FreedomDataStore;
import com.welrelor.freedom.plugin.MailSpooler;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.freedom.sync.ContactSearch;
import com.welrelor.freedom.sync.ContactSync;
import com.welrelor.freedom.sync.ContactsFolderItem;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * Stores contacts and contact folders for users and domains.
 */

public class ContactService implements Service, TreePopulator
{
  /**
   * Server context set by init. Almost every method reads settings, properties, logging or the
   * file store through it, so it is null until init has run.
   */
  ServerContext serviceContext;

  /**
   * Filled in the static block. Used both as the account property key under which the root folder
   * id is stored and as the root folder's name, and compared with a localized name in
   * getFolderIdPathByNamePathNoException.
   */
  public static final String rootFolderName;

  //  The property name which the personal contact is stored under for each user.
  public final static String personalContactKey;

  /**
   * Static and shared by every instance. Each init call replaces it with a new MD5-based HMAC
   * keyed from MailSpooler's secret key.
   */
  public static Mac hmac;

  /**
   * Depth levels passed as state to getTree, getBranch, insertSubtree and insertContactsRecursive.
   * KIND_SELF adds no children, KIND_CHILD adds one level of subfolders, and KIND_SUBTREE recurses
   * through every level.
   */
  public static final int KIND_SELF = 0;
  public static final int KIND_CHILD = 1;
  public static final int KIND_SUBTREE = 2;

  public static final int MODE_NONE = 0;
  public static final int MODE_SOME = 1;

  /**
   * Paging query that getItemsByBlock uses for the contacts of a folder, ordered by the three
   * sortOrder fields set up in init, all ascending.
   */
  PageQuery primaryIndex;
  /**
   * Paging query that getItemsByBlock uses for the subfolders of a folder, ordered by one field,
   * ascending.
   */
  PageQuery secondaryIndex;
  /**
   * Search engine behind searchContacts and getNumSearchContacts. It is built with the same sort
   * order as primaryIndex, so block listings and searches order their results alike.
   */
  ContactSearch contactSearcher;

  public static final int FILTER_NONE = 0;
  public static final int FILTER_ONE = 1;
  public static final int FILTER_TWO = 2;

  /**
   * The same settings object that serviceContext.getSettings() returns, captured once in init.
   * Methods use either one interchangeably.
   */
  private CommunityManager userStore;

  private static final long SEED_VALUE = 91;
  private boolean initialized;

  // domain id -> id of the domain's contact folder
  private Hashtable folderIdCache = new Hashtable();

  /**
   * Name of the domain directory folder that sits under the domain creator's root.
   * getDomainFolderId searches for a child folder with this name and createDomainFolder gives new
   * folders this name.
   */
  public static final String defaultFolderName;

  /**
   * Set by init, so it refers to the most recently initialized service.
   */
  public static ContactService instance;

  /**
   * An instance initializer reads strings[73]. This works because Java runs the static block,
   * which fills strings, before any instance is constructed.
   */
  SqlStatement dataAccess = new SqlStatement(strings[73]);

  /**
   * Table of 81 text entries referred to by index throughout the class. It stays null until the
   * last line of the static block.
   */
  private static String[] strings;

  /**
   * Fills the three public name constants and then the 81-entry table, passing each literal
   * through toChars and then decodeStrings. The local table is published to strings only after
   * every entry is set.
   */
  static
  {
    String[] table = new String[81];
    rootFolderName = decodeStrings(toChars(""));
    personalContactKey = decodeStrings(toChars(""));
    defaultFolderName = decodeStrings(toChars(""));
    table[0] = decodeStrings(toChars(""));
    table[1] = decodeStrings(toChars(""));
    table[2] = decodeStrings(toChars(""));
    table[3] = decodeStrings(toChars(""));
    table[4] = decodeStrings(toChars(""));
    table[5] = decodeStrings(toChars(""));
    table[6] = decodeStrings(toChars(""));
    table[7] = decodeStrings(toChars(""));
    table[8] = decodeStrings(toChars(""));
    table[9] = decodeStrings(toChars(""));
    table[10] = decodeStrings(toChars(""));
    table[11] = decodeStrings(toChars(""));
    table[12] = decodeStrings(toChars(""));
    table[13] = decodeStrings(toChars(""));
    table[14] = decodeStrings(toChars(""));
    table[15] = decodeStrings(toChars(""));
    table[16] = decodeStrings(toChars(""));
    table[17] = decodeStrings(toChars(""));
    table[18] = decodeStrings(toChars(""));
    table[19] = decodeStrings(toChars(""));
    table[20] = decodeStrings(toChars(""));
    table[21] = decodeStrings(toChars(""));
    table[22] = decodeStrings(toChars(""));
    table[23] = decodeStrings(toChars(""));
    table[24] = decodeStrings(toChars(""));
    table[25] = decodeStrings(toChars(""));
    table[26] = decodeStrings(toChars(""));
    table[27] = decodeStrings(toChars(""));
    table[28] = decodeStrings(toChars(""));
    table[29] = decodeStrings(toChars(""));
    table[30] = decodeStrings(toChars(""));
    table[31] = decodeStrings(toChars(""));
    table[32] = decodeStrings(toChars(""));
    table[33] = decodeStrings(toChars(""));
    table[34] = decodeStrings(toChars(""));
    table[35] = decodeStrings(toChars(""));
    table[36] = decodeStrings(toChars(""));
    table[37] = decodeStrings(toChars(""));
    table[38] = decodeStrings(toChars(""));
    table[39] = decodeStrings(toChars(""));
    table[40] = decodeStrings(toChars(""));
    table[41] = decodeStrings(toChars(""));
    table[42] = decodeStrings(toChars(""));
    table[43] = decodeStrings(toChars(""));
    table[44] = decodeStrings(toChars(""));
    table[45] = decodeStrings(toChars(""));
    table[46] = decodeStrings(toChars(""));
    table[47] = decodeStrings(toChars(""));
    table[48] = decodeStrings(toChars(""));
    table[49] = decodeStrings(toChars(""));
    table[50] = decodeStrings(toChars(""));
    table[51] = decodeStrings(toChars(""));
    table[52] = decodeStrings(toChars(""));
    table[53] = decodeStrings(toChars(""));
    table[54] = decodeStrings(toChars(""));
    table[55] = decodeStrings(toChars(""));
    table[56] = decodeStrings(toChars(""));
    table[57] = decodeStrings(toChars(""));
    table[58] = decodeStrings(toChars(""));
    table[59] = decodeStrings(toChars(""));
    table[60] = decodeStrings(toChars(""));
    table[61] = decodeStrings(toChars(""));
    table[62] = decodeStrings(toChars(""));
    table[63] = decodeStrings(toChars(""));
    table[64] = decodeStrings(toChars(""));
    table[65] = decodeStrings(toChars(""));
    table[66] = decodeStrings(toChars(""));
    table[67] = decodeStrings(toChars(""));
    table[68] = decodeStrings(toChars(""));
    table[69] = decodeStrings(toChars(""));
    table[70] = decodeStrings(toChars(""));
    table[71] = decodeStrings(toChars(""));
    table[72] = decodeStrings(toChars(""));
    table[73] = decodeStrings(toChars(""));
    table[74] = decodeStrings(toChars(""));
    table[75] = decodeStrings(toChars(""));
    table[76] = decodeStrings(toChars(""));
    table[77] = decodeStrings(toChars(""));
    table[78] = decodeStrings(toChars(""));
    table[79] = decodeStrings(toChars(""));
    table[80] = decodeStrings(toChars(""));
    strings = table;
  }

  /**
   * Returns the same table entry that init uses as the context attribute key, so a lookup by
   * service name finds this object.
   */
  public String getServiceName()
  {
    return strings[19];
  }

  /**
   * Initialize the ContactService
   */
  public void init(ServerContext context) throws Exception
  {
    // The order matters: serviceContext and userStore must be set before any populator callback
    // can reach getRoot, and instance is published here for other services.
    serviceContext = context;
    instance = this;
    userStore = context.getSettings();
    // Registers this object and a PersonalContactPopulator as tree populators under two different
    // keys. The datum provider later calls populateTree on the one that matches the requested key.
    context.getDatumProvider().registerTreePopulator(strings[32], this);
    context.getDatumProvider().registerTreePopulator(strings[31], new PersonalContactPopulator());
    context.setAttribute(strings[19], this);
    // Adds a license key first, then keys the HMAC with MailSpooler's secret key, passed in as
    // Triple-DES key parameters.
    MailSpooler.LICENSEaddKey(strings[23]);
    hmac = new HMac(new MD5Digest());
    hmac.init(new DESedeParameters(MailSpooler.LICENSEgetSecretKey()));
    // The same sort order array goes to primaryIndex and contactSearcher, and all three directions
    // are ascending.
    String[] sortOrder = { strings[7], strings[8], strings[30] };
    boolean[] sortDirection = { true, true, true};
    // primaryIndex serves contact pages and secondaryIndex serves subfolder pages in
    // getItemsByBlock.
    primaryIndex = new PageQuery(1, sortOrder, sortDirection);
    secondaryIndex = new PageQuery(2, new String[] { strings[33]}, new boolean[] {true});
    contactSearcher = new ContactSearch(sortOrder);
    ((FileStore)(context.getFileStore())).computeChecksum();
  }

  /**
   * Gets the top of the contact hierarchy for a user.
   *
   * @param ownerUserKey the user to find the physical storage tree for
   * @return the ContactsFolderItem which is the root of the physical tree for the given user.
   */
  private ContactsFolderItem getUserRoot(UserKey ownerUserKey) throws Exception
  {
    // Resolves the key to an account and returns that account's root folder, creating the root if
    // the account has none yet.
    UserAccount ownerUserClass = serviceContext.getSettings().getUserClassByKey(ownerUserKey);
    return getRoot(ownerUserClass);
  }

  /**
   * Constructs and returns the contact folder on the given domain. <b>This method does not perform
   * security and should not be exposed to the remote API. </b>
   */
  private ContactsFolderItem createDomainFolder(long domainId) throws Exception
  {
    // Builds the domain directory folder under the root of the account that
    // getUserClassByCommunityId returns for the domain. The caller, getDomainFolderId, has already
    // checked that no such folder exists.
    UserAccount dom = serviceContext.getSettings().getUserClassByCommunityId(domainId);
    ContactsFolderItem system = getRoot(dom);
    ContactsFolderDatum domainRoot = new ContactsFolderDatum(defaultFolderName);
    ContactsFolderItem root = new ContactsFolderItem(domainRoot, dom);
    ShareData sd = new ShareData();
    sd.shareName = defaultFolderName;
    // The share gets an ACL in slot 1 that allows the whole domain, so every member of the domain
    // can see the directory.
    ACLDatum acl = new ACLDatum();
    acl.setAllowedDomain(domainId);
    sd.setACL(1, acl);

    // If applying the share fails, the error is only logged and the folder is still attached and
    // returned, without its share settings.
    try
    {
      root.applyShare(sd);
    }
    catch (FreedomException e)
    {
      AbstractLogger.getInstance().logErrorAt(0, e);
    }
    // The folder is attached to the creator's root before startServices runs.
    system.addChild(root);
    serviceContext.startServices();
    return root;
  }

  /**
   * Returns the root contact folder of the given account, creating it if it does not exist yet.
   *
   * @param topOfHierarchy the user account object
   * @return ContactsFolderItem the folder object
   */
  public ContactsFolderItem getRoot(UserAccount topOfHierarchy) throws Exception
  {
    // Looks for the root id under the primary property key and falls back to a second key. A value
    // of zero under both keys means the account has no root yet.
    long systemFolderId = topOfHierarchy.getStoredLong(rootFolderName);
    if (systemFolderId == 0)
      systemFolderId = topOfHierarchy.getStoredLong(strings[23]);
    ContactsFolderDatum systemFolderDatum = new ContactsFolderDatum(rootFolderName);
    ContactsFolderItem systemFolderItem = new ContactsFolderItem(systemFolderDatum, topOfHierarchy);
    // The root never has a parent. This clears any parent the new item might carry before it is
    // either stored or loaded.
    systemFolderItem.resetParentId();
    // First use for this account: the new root is stored as a shared entry under rootFolderName.
    // When a server property is true, its id is also written as a user preference.
    if (systemFolderId == 0)
    {
      topOfHierarchy.addSharedEntry(rootFolderName, systemFolderItem);
      if(serviceContext.getProperties().getBoolean(strings[22], false))
        UserPreferenceService.instance.setUserPreference(topOfHierarchy.getUserKey(), strings[20], Long.toString(systemFolderItem.getId()), strings[21]);
      serviceContext.startServices();
      // In this branch systemFolderId is still zero, so when MailService.flag is nonzero the item
      // is given id zero and loaded.
      if (MailService.flag != 0)
      {
        systemFolderItem.setId(systemFolderId);
        systemFolderItem.ensureLoaded();
      }
    }
    else
    {
      // Existing root: the item takes the stored id and loads its contents from storage.
      systemFolderItem.setId(systemFolderId);
      systemFolderItem.ensureLoaded();
    }
    // Runs on every call, for both new and existing roots, adding the returned root to the
    // DatabaseManager queue.
    DatabaseManager.getQueue().addConnection(systemFolderItem);
    return systemFolderItem;
  }

  /**
   * Reads the personal contact id stored on the account. Zero means the account has none, and the
   * method returns null without touching the database.
   */
  private ContactSync findPersonalContact(UserAccount ac) throws Exception
  {
    long id = ac.getStoredLong(personalContactKey);
    return id == 0 ? null : (ContactSync) DatabaseManager.findObject(id, 1);
  }

  /**
   * Returns the id of the domain's directory folder. On a cache miss it searches the domain
   * creator's root for a child folder named defaultFolderName, creates that folder if it is
   * missing, and caches its id. Example: the first call for domain 7 may create the folder and
   * store 7 -> its id; later calls return the cached id without any lookup. Entries are removed
   * only by getOrCreateFolder.
   */
  private long getDomainFolderId(long domainId) throws Exception
  {
    Long id = new Long(domainId);

    Long val = (Long) folderIdCache.get(id);
    if (val == null)
    {
      UserAccount creator = serviceContext.getSettings().getUserClassByCommunityId(domainId);
      ContactsFolderItem system = getRoot(creator);
      ContactsFolderItem domainFolder = (ContactsFolderItem) system.findChildByName(defaultFolderName, 2);
      if (domainFolder == null)
        domainFolder = createDomainFolder(domainId);
      val = new Long(domainFolder.getId());
      folderIdCache.put(id, val);
    }

    return val.longValue();
  }

  /**
   * Resolves the key to an account and walks the id path with resolveFolder. It does not follow a
   * link at the final folder; callers chain resolveLink themselves.
   */
  public ContactsFolderItem getFolderPSE(UserKey callerUserKey, long[] ids, int state) throws Exception
  {
    return resolveFolder(userStore.getUserClassByKey(callerUserKey), ids, state);
  }

  /**
   * Calls resolvePath with depth 2. Every caller casts the result to a folder.
   */
  private ContactsFolderItem resolveFolder(UserAccount callerClass, long[] ids, int state) throws Exception
  {
    return (ContactsFolderItem) resolvePath(callerClass, ids, state, 2);
  }

  /**
   * True when the node, after following its link, is the owner's domain directory folder or lies
   * anywhere below it. The directory is looked up for the node owner's domain, not the caller's.
   * The walk climbs getParent until it reaches null at the root.
   */
  public boolean isUserDirectoryFolderOrSubfolder(ContactsFolderItem node) throws Exception
  {
    Item target = node.resolveLink(1);
    long domainFolderId = getDomainFolderId(node.getOwner().getDomainId());

    while (target != null)
    {
      if (target.getId() == domainFolderId)
        return true;
      target = target.getParent();
    }

    return false;
  }

  /**
   * Deletes one node and, for a folder that is not a link, everything below it, depth first. Each
   * contact first has its attachment list processed, a deletion logged for sync (type 3, with the
   * parent and contact ids) and its public certificate removed. Only then is it detached from its
   * parent.
   */
  private void deleteItem(Item node) throws Exception
  {
    if (node instanceof ContactSync)
    {
      ContactSync c = (ContactSync) node;

      c.getAttachmentList().applyToAll(node.getOwner(), serviceContext);
      SyncMetaService.instance.addDeletedLog(node.getOwner().getUserKey(), 3, node.getParentId(), node.getId());
      PublicCertService.instance.deleteById(node.getId());
      logDebug(strings[1] + c.getFullName() + strings[0] + getFolderPathString((ContactsFolderItem)c.getParent()));
    }

    // A node is handled as a contact or as a folder by its runtime type. Every node then falls
    // through to the detach step below.
    if (node instanceof ContactsFolderItem)
    {
      ContactsFolderItem folder = (ContactsFolderItem) node;

      if (!folder.isLinked()) // we don't delete the contents of linked folders, just link
      {
        Iterator children = node.getChildren();
        for (; children.hasNext();)
          deleteItem((Item) (children.next()));
      }
      // invalidate cached storage blocks for this folder
      FreedomDataStore.invalidateCache(folder.getOwnerId());

      logDebug(strings[2] + node.getName() + strings[0] + getFolderPathString((ContactsFolderItem)node.getParent()));
    }

    // When a recursive call has already detached this node its parent is null, and the method
    // stops there.
    Item parent = node.getParent();
    // this node has already been removed
    if (parent == null)
      return;
    parent.removeChild(node);
  }

  /**
   * Loads the contact by id and then checks the caller's permission, so the load itself reads the
   * record before any check. The state value is forwarded to checkAccess unchanged.
   */
  public ContactSync getContactDirect(UserKey callerUserKey, long contactId, int state) throws Exception
  {
    UserAccount callerClass = userStore.getUserClassByKey(callerUserKey);
    ContactSync c = ((ContactSync) DatabaseManager.getObject(contactId, 1));

    ContactsFolderItem parent = (ContactsFolderItem) c.getParent();
    // checks the caller's permission on the containing folder; a contact without one must be the caller's own
    if (parent != null)
    {
      parent.checkAccess(callerClass, state);
    }
    else
    {
      // The result of this per-user lookup is not used; the call serves only as the check.
      DatabaseManager.getObjectForUser(callerClass, contactId, 1);
    }
    return c;
  }

  /**
   * Permanently removes folders or contacts from the database
   *
   * @param ids        the path to the folder containing the items to delete
   * @param deleteSubs the ids of the items to delete
   */
  public void delete(UserKey callerUserKey, long[] ids, long[] deleteSubs) throws Exception
  {
    // Removes the listed children of the folder at the path. Each id must name a direct child of
    // type 1 or 2, otherwise FreedomObjectNotFoundException is thrown. Ids are handled in order,
    // and this method does not undo deletions made before a failing id.
    UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(callerUserKey);
    // The containing folder is resolved and followed through its link with state 4. A folder
    // inside the domain directory is refused before any item is touched.
    ContactsFolderItem parent = (ContactsFolderItem) getFolderPSE(callerUserKey, ids, 4).resolveLink(4);
    if (isUserDirectoryFolderOrSubfolder(parent))
      throw new FreedomSecurityException(strings[71], strings[5] + callerUserKey.username + strings[70]);
    parent.getOwnerAccount();

    // The context state is set to 2 before the first change, as in the other mutating methods.
    serviceContext.setState(2);
    long domainId = callerUserClass.getDomainId();
    long domainFolderId = getDomainFolderId(domainId);
    for (int i = 0; i < deleteSubs.length; i++)
    {
      Item del = parent.findChildOfTypes(deleteSubs[i], 1, 2);
      if (del != null)
      {
        // The domain directory folder itself can never be deleted through this method, even when
        // it is a direct child of the resolved folder.
        if (del.getId() == domainFolderId)
          throw new FreedomException(strings[69]);
        deleteItem(del);
      }
      else
      {
        throw new FreedomObjectNotFoundException(deleteSubs[i]);
      }
    }
  }

  /**
   * The two names are not used. The only effect is a change notification for the caller's domain.
   */
  public void renameContactDomain(UserKey callerKey, String domainFolderName, String domainFolderNewName) throws Exception
  {
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    notifyChanged(callerClass.getDomainId());
  }

  /**
   * Renames the community subfolder called oldDlistName inside the domain directory, which is
   * looked up by its cached id among the children of the caller's own root. A missing subfolder is
   * skipped without error, and the domain is notified either way.
   */
  public void renameCommunityFolder(UserKey callerKey, String oldDlistName, String newMailingListName) throws Exception
  {
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    ContactsFolderItem root = getRoot(callerClass);
    ContactsFolderItem domainFolder = (ContactsFolderItem) root.findChild(getDomainFolderId(callerClass.getDomainId()), 2);
    ContactsFolderItem domainChild = (ContactsFolderItem) domainFolder.findChildByName(oldDlistName, 2);
    if (domainChild != null)
      domainChild.setName(newMailingListName);
    notifyChanged(callerClass.getDomainId());
  }

  /**
   * Returns the folder with the given name in the domain directory, creating it if needed.
   */
  public ContactsFolderDatum getCommunityFolder(UserKey callerKey, String DlistName) throws Exception
  {
    // Returns the datum of the named community subfolder of the caller's domain, creating the
    // subfolder if it does not exist. The datum is built for the caller.
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    ContactsFolderItem dlist = getOrCreateFolder(DlistName, callerClass.getDomainId());

    return (ContactsFolderDatum) dlist.createDatum(callerClass, serviceContext);
  }

  /**
   * Maps a community record to its subfolder by the record's name and domain id.
   */
  private ContactsFolderItem getFolderForRecord(Community record) throws Exception
  {
    return getOrCreateFolder(record.getName(), record.getDomainId());
  }

  /**
   * Finds, or creates under the domain directory, the subfolder with the given name. A subfolder
   * created here is owned by the domain creator, and the domain is notified only when a subfolder
   * is created.
   */
  private ContactsFolderItem getOrCreateFolder(String dlistName, long domainId) throws Exception
  {
    UserAccount creator = serviceContext.getSettings().getUserClassByCommunityId(domainId);
    ContactsFolderItem root = getRoot(creator);
    // If the cached id no longer matches a child of the root, the cache entry is dropped and
    // getDomainFolderId repeats the lookup, creating the directory folder if necessary.
    ContactsFolderItem domain = (ContactsFolderItem) root.findChild(getDomainFolderId(domainId), 2);
    if (domain == null)
    {
      // the cached folder id is stale, look it up again
      folderIdCache.remove(new Long(domainId));
      domain = (ContactsFolderItem) root.findChild(getDomainFolderId(domainId), 2);
    }
    // Looked up by name among children of type 2. Name matching follows findChildByName.
    ContactsFolderItem dlist = (ContactsFolderItem) domain.findChildByName(dlistName, 2);
    if (dlist == null)
    {
      ContactsFolderDatum dlistDatum = new ContactsFolderDatum(dlistName);
      dlist = new ContactsFolderItem(dlistDatum, creator);
      domain.addChild(dlist);
      serviceContext.startServices();
      notifyChanged(domainId);
    }
    return dlist;
  }

  /**
   * Detaches the named account's personal contact from its directory folder. The account is looked
   * up in the caller's domain. A missing or resource account only causes a notification.
   */
  public void removePersonalContact(UserKey callerKey, String userKeyName) throws Exception
  {
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    // uses caller's domain, not the admin's domain id.
    UserAccount user = serviceContext.getSettings().findUserClassByNameAndId(userKeyName, callerClass.getDomainId());
    if (user != null && user.isNotResource())
    {
      ContactSync existing = findPersonalContact(user);
      // No stored personal contact: when MailService.flag is zero, this is logged at level 2, the
      // domain is notified and the method returns.
      if (existing == null)
      {
        serviceContext.getErrorLogger().log(2, strings[18] + user.getQualifiedName());
        if (MailService.flag == 0)
        {
          notifyChanged(callerClass.getDomainId());
          return;
        }
      }
      // A parent id of zero means the contact is already detached, so no folder is changed.
      if (existing.getParentId() != 0)
      {
        Item folder = existing.getParent();
        folder.removeChild(existing);
      }
    }
    notifyChanged(callerClass.getDomainId());
  }

  /**
   * Passes the domain id to a handler named by two table entries through the server context. Every
   * change to a domain directory ends with this call.
   */
  private void notifyChanged(long domainId) throws Exception
  {
    serviceContext.invokeWithArg(strings[44], strings[45], new Long(domainId));
  }

  /**
   * Removes the named community subfolder from the domain directory under the caller's root. The
   * subfolder itself is not deleted here; it is only detached with removeChild. The domain is
   * notified even when no subfolder matches.
   */
  public void removeCommunityDirList(UserKey callerKey, String dlistName) throws Exception
  {
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    ContactsFolderItem system = getRoot(callerClass);
    ContactsFolderItem domain = (ContactsFolderItem) system.findChild(getDomainFolderId(callerClass.getDomainId()), 2);
    ContactsFolderItem dlist = (ContactsFolderItem) domain.findChildByName(dlistName, 2);
    if (dlist != null)
      domain.removeChild(dlist);
    notifyChanged(callerClass.getDomainId());
  }

  /**
   * The domain name is not used. The only effect is a change notification for the caller's domain.
   */
  public void removeContactDomain(UserKey callerKey, String domainName) throws Exception
  {
    UserAccount callerClass = serviceContext.getSettings().findUserClassByKey(callerKey);
    notifyChanged(callerClass.getDomainId());
  }

  /**
   * Stores the personal contact of the given user.
   *
   * @param callerKey     the user whose contact is to be stored
   * @param presetContact the contact to be stored for this user
   */
  public ContactDatum savePersonalContact(UserKey callerKey, ContactDatum presetContact) throws Exception
  {
    // Stores the caller's personal contact in the community subfolder of their domain directory
    // and returns the stored datum.
    UserAccount callerAccount = this.serviceContext.getSettings().getUserClassByKey(callerKey);
    // Resource accounts get a placeholder datum built from the user name. Nothing is stored for
    // them.
    if(callerAccount.isNotResource() == false){
      ContactDatum ret = buildPlaceholderContact(callerAccount);
      return ret;
    }
    ContactsFolderItem folder = getFolderForRecord(callerAccount.getCommunity());
    ContactSync existing = findPersonalContact((callerAccount));
    // First save: a new contact is created and its id stored on the account under
    // personalContactKey, so that findPersonalContact finds it later.
    if (existing == null)
    {
      ContactSync newContact = new ContactSync(presetContact, callerAccount, callerAccount, this.serviceContext);
      if (callerAccount.isNotResource())
        folder.addChild(newContact);
      callerAccount.addSharedEntry(personalContactKey, newContact);
      if (callerAccount.isNotResource())
        folder.addChild(newContact);
      notifyChanged(callerAccount.getDomainId());
      return (ContactDatum) newContact.createDatum(callerAccount, this.serviceContext);
    }
    else
    {
      // Existing contact: if it is detached or sits in another folder, it is added to the current
      // community folder. When it had a different parent, that triggers an extra notification.
      Item parent = existing.getParent();

      if (parent == null || !parent.equals(folder))
      {
        if (parent != null)
          notifyChanged(callerAccount.getDomainId());
        if (callerAccount.isNotResource())
          folder.addChild(existing);
      }
      notifyChanged(callerAccount.getDomainId());
      // Copies the datum's first, middle and last name fields onto the account's encrypted name
      // fields before the contact is rewritten.
      callerAccount.setEncryptedFirstName(presetContact.getField(strings[7]));
      callerAccount.setEncryptedMiddleName(presetContact.getField(strings[10]));
      callerAccount.setEncryptedLastName(presetContact.getField(strings[8]));
      ContactDatum datum = updateContact(callerAccount, callerAccount, existing, presetContact);
      // After the update, a handler named by two table entries is invoked with the caller's key.
      serviceContext.invokeWithArg(strings[11], strings[9], callerKey);
      return datum;
    }
  }

  /**
   * Minimal datum whose only set field is the user name. It is used for accounts where
   * isNotResource is false.
   */
  private ContactDatum buildPlaceholderContact(UserAccount user)
  {
    ContactDatum ret = new ContactDatum();
    ret.setField(strings[7], user.getUserName());
    return ret;
  }

  /**
   * Returns the caller's personal contact, creating a default one on first use and reattaching a
   * detached one to its community folder.
   */
  public ContactDatum getPersonalContact(UserKey callerKey) throws Exception
  {
    UserAccount callerClass = this.serviceContext.getSettings().getUserClassByKey(callerKey);
    if(callerClass.isNotResource() == false){
      ContactDatum ret = buildPlaceholderContact(callerClass);
      return ret;
    }
    ContactSync contact = findPersonalContact((callerClass));
    if (contact == null)
    {
      // Default contact: the user name goes into two fields, and the address field is built as
      // name@domain. Example: user ann in a domain whose usage record is named d1 gives ann@d1.
      ContactDatum accountDefinedContact = new ContactDatum();
      accountDefinedContact.setField(strings[7], callerClass.getUserName());
      accountDefinedContact.setField(strings[4], callerClass.getUserName());
      accountDefinedContact.setField(strings[14], callerClass.getUserName() + '@' + userStore.getUsageRecord(callerClass.getDomainId()).getName());
      ContactDatum datum = savePersonalContact(callerKey, accountDefinedContact);
      serviceContext.startServices();
      if (MailService.flag == 0)
        return datum;
    }
    // A stored contact with parent id zero is put back into the community subfolder before its
    // datum is built.
    if (contact.getParentId() == 0)
    {
      ContactsFolderItem system = getFolderForRecord(callerClass.getCommunity());
      system.addChild(contact);
    }

    return (ContactDatum) contact.createDatum(callerClass, serviceContext);
  }

  /**
   * Saves the given contact over the existing contact at the given path.
   *
   * @param ids    the path to the contact
   * @param cdatum the new contents of the contact
   * @return the stored contact
   */
  public ContactDatum saveContact(UserKey userKey, ContactDatum cdatum, long[] ids) throws Exception
  {
    // Resolves the path as a contact (depth 1) and writes the datum over it. The contact's owner
    // is taken from its parent folder's account, not from the caller.
    UserAccount originatingUserClass = this.userStore.getUserClassByKey(userKey);
    ContactSync si = (ContactSync) resolvePath(originatingUserClass, ids, 2, 1);
    ContactsFolderItem ci = (ContactsFolderItem) si.getParent();
    UserAccount ac = ci.getOwnerAccount();
    ContactDatum ret = updateContact(originatingUserClass, ac, si, cdatum);
    // When the result is a personal contact, the domain of the account named in its account field
    // is notified, so that directory listings pick up the change.
    if (ret.isPersonalContact())
    {
      String accountName = ret.getField(strings[4]);
      notifyChanged(serviceContext.getSettings().getUserClassMatching(accountName, originatingUserClass).getDomainId());
    }
    return ret;
  }

  /**
   * Updates a contact found by id, for sync clients. Contacts for which hasGroup is true are left
   * unchanged, and a permission failure is only logged. In both cases the input datum is returned
   * as if it had been stored.
   */
  public ContactDatum saveContactDirectForSyncML(UserKey userKey, ContactDatum cdatum, long contactId) throws Exception
  {
    UserAccount originatingUserClass = this.userStore.getUserClassByKey(userKey);

    try
    {
      ContactSync contact = getContactDirect(userKey, contactId, 2);
      if (contact.hasGroup())
      {
        return cdatum;
      }
      return updateContact(originatingUserClass, contact.getOwner(), contact, cdatum);
    }
    catch (FreedomSecurityException fse)
    {
      serviceContext.logError(fse);
      return cdatum;
    }
  }

  /**
   * Inserts the given contact without regard for namespace conflicts.
   *
   * @param ownerKey  the user who is to own this contact.
   * @param cdatum    the datum representing the contact to be created
   * @param contactId the id of the target folder, or 0 for the root folder
   * @return the datum representing the new contact
   * @throws Exception on database errors
   */
  public ContactDatum insertContactDirect(UserKey ownerKey, ContactDatum cdatum, long contactId) throws Exception
  {
    // Creates a contact without checking for a name clash. A contactId of zero means the caller's
    // root; any other value is the id of the target folder.
    ContactsFolderItem targetFolder;

    UserAccount callerUserClass = userStore.getUserClassByKey(ownerKey);
    // For zero with MailService.flag at zero, the root is used as is. The other paths load the
    // folder, follow its link with state 3, check access and refuse the domain directory.
    if (contactId == 0L)
    {
      ContactsFolderItem root = getRoot(callerUserClass);
      if (MailService.flag == 0)
      {
        targetFolder = root;
      }
      else
      {
        targetFolder = (ContactsFolderItem) ((ContactsFolderItem) DatabaseManager.getObject(contactId, 2)).resolveLink(3);
        targetFolder.checkAccess(callerUserClass, 3);
        if (isUserDirectoryFolderOrSubfolder(targetFolder))
          throw new FreedomException(strings[16]);
      }
    }
    else
    {
      targetFolder = (ContactsFolderItem) ((ContactsFolderItem) DatabaseManager.getObject(contactId, 2)).resolveLink(3);
      targetFolder.checkAccess(callerUserClass, 3);
      if (isUserDirectoryFolderOrSubfolder(targetFolder))
        throw new FreedomException(strings[16]);
    }

    // The new contact is owned by the target folder's account, which may differ from the caller
    // when the folder is shared.
    ContactSync newContact = new ContactSync(cdatum, callerUserClass, targetFolder.getOwnerAccount(), this.serviceContext);
    targetFolder.addChild(newContact);

    ContactDatum retVal = (ContactDatum) newContact.createDatum(callerUserClass, serviceContext);

    logDebug(strings[17] + retVal.getFullName() + strings[0] + getFolderPathString(targetFolder));
    return retVal;
  }

  /**
   * Loads the contact with state 1 and returns its datum built for the caller.
   */
  public ContactDatum getContactDirect(UserKey callerKey, long id) throws Exception
  {
    UserAccount callerClass = userStore.getUserClassByKey(callerKey);
    ContactSync c = getContactDirect(callerKey, id, 1);
    return ((ContactDatum) c.createDatum(callerClass, serviceContext));
  }

  /**
   * Deletes a contact by id for sync clients. Contacts for which hasGroup is true are kept. A
   * missing contact or a permission failure is only logged, so the caller never sees either error.
   */
  public void deleteContactDirectForSyncML(UserKey callerKey, long id) throws Exception
  {
    ContactSync c = null;
    try
    {
      c = getContactDirect(callerKey, id, 4);
      if (!c.hasGroup())
        deleteItem(c);
    }
    catch (FreedomObjectNotFoundException e)
    {
      Log.logErrorAtLevel(2, e);
    }
    catch (FreedomSecurityException fse)
    {
      serviceContext.logError(fse);
    }
  }

  /**
   * Builds the folder text used in debug messages: the quoted names on the folder's id path joined
   * by '/', followed by a table entry and the owner's qualified name. Example: names Work and
   * Clients give 'Work/Clients followed by that entry and the owner's name. A null folder gives a
   * fixed table entry.
   */
  private String getFolderPathString(ContactsFolderItem folder) throws Exception
  {
    if (folder == null)
    {
      return strings[12];
    }
    else
    {
      UserAccount cAccount = folder.getOwnerAccount();
      String[] folderNames = getFolderNamePath(cAccount.getUserKey(), folder.getIdPath());

      StringBuffer folderPath = new StringBuffer();
      folderPath.append('\'');
      for (int i = 0; i < folderNames.length; i++)
      {
        if (i > 0)
          folderPath.append('/');
        folderPath.append(folderNames[i]);
      }
      folderPath.append(strings[13]);
      folderPath.append(cAccount.getQualifiedName());

      return folderPath.toString();
    }
  }

  /**
   * Writes at log level 33. updateContact checks that this level is enabled before it builds its
   * message.
   */
  private void logDebug(String message) throws Exception
  {
    Log.logLevel(33, message);
  }

  /**
   * Loads the datum into the contact with both the caller and the owner account, optionally logs
   * the old and new names, and returns a fresh datum built for the caller.
   */
  private ContactDatum updateContact(UserAccount callerAccount, UserAccount owner, ContactSync item, ContactDatum datawrapper) throws Exception
  {
    serviceContext.setState(2);
    item.loadFromDatum(datawrapper, callerAccount, owner, this.serviceContext);
    if (Log.isLevelEnabled(33))
    {
      // The old name is read from the item after loadFromDatum has already run.
      ContactsFolderItem targetFolder = (ContactsFolderItem) item.getParent();
      logDebug(strings[80] + item.getFullName() + strings[79] + datawrapper.getFullName() + strings[0] + getFolderPathString(targetFolder));
    }
    return ((ContactDatum) item.createDatum(callerAccount, serviceContext));
  }

  /**
   * Adds a new contact to the folder at the path, or to the caller's root when the path is null,
   * and refuses folders inside the domain directory. The new contact is owned by the target
   * folder's account.
   */
  public ContactDatum insertContact(UserKey ownerUserKey, long[] toPath, ContactDatum cdatum) throws Exception
  {
    UserAccount originatingUserAccount = serviceContext.getSettings().getUserClassByKey(ownerUserKey);
    ContactsFolderItem targetFolder;
    if (toPath == null)
    {
      ContactsFolderItem root = getRoot(originatingUserAccount);
      if (MailService.flag == 0)
      {
        targetFolder = root;
      }
      else
      {
        targetFolder = (ContactsFolderItem) resolveFolder(originatingUserAccount, toPath, 3).resolveLink(3);
      }
    }
    else
    {
      targetFolder = (ContactsFolderItem) resolveFolder(originatingUserAccount, toPath, 3).resolveLink(3);
    }
    if (isUserDirectoryFolderOrSubfolder(targetFolder))
      throw new FreedomException(strings[16]);

    String newName = cdatum.getName();
    UserAccount targetUserClass = targetFolder.getOwnerAccount();
    serviceContext.setState(2);
    // A child with the same name under type code 2 makes the insert fail with an error message
    // that carries the new name.
    if (targetFolder.findChildByName(newName, 2) != null)
      throw new FreedomException(strings[15], new Object[]{newName});
    ContactSync newContact = new ContactSync(cdatum, originatingUserAccount, targetUserClass, this.serviceContext);
    targetFolder.addChild(newContact);
    ContactDatum ret = (ContactDatum) newContact.createDatum(originatingUserAccount, serviceContext);
    logDebug(strings[17] + ret.getFullName() + strings[0] + getFolderPathString(targetFolder));
    return ret;
  }

  /**
   * Creates the folder described by the datum and returns its datum with one level of children,
   * built for the folder owner rather than the caller.
   */
  public ContactsFolderDatum linkToFolder(UserKey ownerKey, long[] toPath, ContactsFolderDatum folderDatum) throws Exception
  {
    ContactsFolderItem folder = createLinkedFolder(ownerKey, toPath, folderDatum);
    ContactsFolderDatum ret = (ContactsFolderDatum) folder.buildTreeAtDepth(folder.getOwnerAccount(), serviceContext, 1);
    return ret;
  }

  /**
   * Adds a new folder under the resolved and link-followed target. A datum whose share is not
   * linked requires a permission on the caller. The name must be free among children of both type
   * codes, and the domain directory is refused. The caller's data store cache is cleared
   * afterwards.
   */
  private ContactsFolderItem createLinkedFolder(UserKey ownerKey, long[] toPath, ContactsFolderDatum folderDatum) throws Exception
  {
    UserAccount callerUserClass = this.serviceContext.getSettings().getUserClassByKey(ownerKey);
    if (!folderDatum.getShareSettings().isLinked())
      callerUserClass.requirePermission(strings[35]);
    ContactsFolderItem targetFolder = (ContactsFolderItem) getFolderPSE(ownerKey, toPath, 3).resolveLink(3);
    if (isUserDirectoryFolderOrSubfolder(targetFolder))
      throw new FreedomException(strings[36]);
    UserAccount targetUser = targetFolder.getOwnerAccount();
    if (targetFolder.findChildByName(folderDatum.getName(), 2) != null)
      throw new FreedomException(strings[34]);
    if (targetFolder.findChildByName(folderDatum.getName(), 1) != null)
      throw new FreedomException(strings[34]);
    ContactsFolderItem target = new ContactsFolderItem(folderDatum, targetUser);
    serviceContext.setState(2);
    targetFolder.addChild(target);
    FreedomDataStore.invalidateCache(callerUserClass.getAccountId());
    return target;
  }

  /**
   * Creates the folder through the same path as linkToFolder and returns only its new id.
   */
  public long insertFolder(UserKey callerKey, long[] path, ContactsFolderDatum folderDatum) throws Exception
  {
    ContactsFolderItem target = createLinkedFolder(callerKey, path, folderDatum);
    return target.getId();
  }

  /**
   * Moves the given tree nodes from one folder to another.
   * Items in the target folder with the same name as a moved node are replaced.
   */
  public void move(UserKey callerUserKey, long[] fromPath, long[] toPath, long[] ids) throws Exception
  {
    // The source is resolved with state 4 and the target with state 3. Both are then followed
    // through their links, and both are refused if they lie inside the domain directory.
    UserAccount callerUserClass = this.serviceContext.getSettings().getUserClassByKey(callerUserKey);
    ContactsFolderItem sourceTree = (ContactsFolderItem) resolveFolder(callerUserClass, fromPath, 4).resolveLink(4);
    ContactsFolderItem targetTree = (ContactsFolderItem) resolveFolder(callerUserClass, toPath, 3).resolveLink(3);

    if (isUserDirectoryFolderOrSubfolder(sourceTree))
      throw new FreedomSecurityException(strings[51], strings[5] + callerUserKey.username + strings[54]);
    if (isUserDirectoryFolderOrSubfolder(targetTree))
      throw new FreedomSecurityException(strings[3], strings[5] + callerUserKey.username + strings[55]);
    // a folder must not be moved into itself or one of its subfolders
    for (int i = 0; i < ids.length; i++)
    {
      // Walks up from the target to the root. Example: for root -> A -> B with B as target, moving
      // A fails because the walk from B reaches A.
      Item currentFolder = targetTree;
      while (currentFolder != null)
      {
        if (currentFolder.getId() == ids[i])
          throw new FreedomException(strings[43]);
        currentFolder = currentFolder.getParent();
      }
    }
    UserAccount sourceUserClass = sourceTree.getOwnerAccount();
    targetTree.getOwnerAccount();
    serviceContext.setState(2);
    long domainId = callerUserClass.getDomainId();
    // Makes sure the domain directory folder exists, creating it if needed, before any item is
    // moved.
    getDomainFolderId(domainId);
    for (int i = 0; i < ids.length; i++)
    {
      // Only direct children of the resolved source with type code 1 or 2 can be moved. Any other
      // id throws FreedomObjectNotFoundException, and items moved before it stay moved.
      Item moved = sourceTree.findChildOfTypes(ids[i], 1, 2);
      if (moved != null)
      {
        if (moved.getId() == getDomainFolderId(domainId))
          throw new FreedomException(strings[53]);
        // A node that is a SharedLink and is currently linked cannot be moved. The error carries
        // the node's name.
        if (moved instanceof SharedLink)
        {
          SharedLink sl = (SharedLink) moved;
          if (sl.isLinked())
          {
            throw new FreedomException(strings[38], new Object[] {sl.getName()});
          }
        }
        // Detach, clear any same-named child from the target, then attach. The clearing must
        // happen before addChild, or the moved node would be taken as the duplicate.
        sourceTree.removeChild(moved);
        removeByName(targetTree, moved);
        targetTree.addChild(moved);
        // A moved contact gets a sync deletion record for its old folder and a new modified time.
        // It is then replaced by a copy made under its new parent, and the original node is
        // deleted.
        if (moved instanceof ContactSync)
        {
          ContactSync ci = (ContactSync) moved;

          logDebug(strings[56] + ci.getFullName() + strings[41] + getFolderPathString(sourceTree) + strings[40] + getFolderPathString(targetTree));
          SyncMetaService.instance.addDeletedLog(sourceUserClass.getUserKey(), 3, sourceTree.getId(), moved.getId());
          ci.setModifiedTime(System.currentTimeMillis());
          // replace the contact with a fresh copy in its new folder
          Item copy = (ContactSync) moved.copyTree(moved.getParent());
          moved.delete();
          moved = copy;
        }
        if (moved instanceof ContactsFolderItem)
        {
          logDebug(strings[52] + moved.getName() + strings[41] + getFolderPathString(sourceTree) + strings[40] + getFolderPathString(targetTree));
        }
        // Every moved node, together with everything below a moved folder, takes the target
        // folder's record id.
        propagateLinkId(moved, targetTree.getRecordId());
      }
      else
        throw new FreedomObjectNotFoundException(ids[i]);
    }
    // Cleared once after all moves, for the caller's account.
    FreedomDataStore.invalidateCache(callerUserClass.getAccountId());
  }

  /**
   * Sets the record id on the node and, for a folder, recursively on every subfolder and every
   * contact below it.
   */
  private void propagateLinkId(Item target, long linkId) throws Exception
  {
    target.setRecordId(linkId);
    if (target instanceof ContactsFolderItem)
    {
      Iterator itr = target.iterateChildren(2);
      for (; itr.hasNext();)
        propagateLinkId((ContactsFolderItem) itr.next(), linkId);

      itr = target.iterateChildren(1);
      for (; itr.hasNext();)
        ((ContactSync) itr.next()).setRecordId(linkId);
    }
  }

  /**
   * removes any objects with the given name from the indicated target tree
   */
  private void removeByName(ContactsFolderItem targetParent, Item targetChild) throws Exception
  {
    // Removes from the parent any contact and any folder that has the same name as targetChild.
    // Before a contact is removed, its attachment list is processed for the parent owner's
    // account.
    String targetName = targetChild.getName();
    Item child = targetParent.findChildByName(targetName, 1);
    if (child != null)
    {
      ((ContactSync) child).getAttachmentList().applyToAll(targetParent.getOwnerAccount(), serviceContext);
      targetParent.removeChild(child);
    }
    child = targetParent.findChildByName(targetName, 2);
    if (child != null)
      targetParent.removeChild(child);
  }

  /**
   * Copies the given tree nodes from one folder to another.
   * Items in the target folder with the same name as a copied node are replaced.
   *
   * @param fromPath the path of the folder containing the nodes
   * @param toPath   the path of the folder to copy the nodes into
   * @param ids      the ids of the nodes to be copied
   * @return an array of new nodes resulting from the copy operation
   */
  public Datum[] copy(UserKey userKey, long[] fromPath, long[] toPath, long[] ids) throws Exception
  {
    // Unlike move, the source is read only with state 1 and only the target is checked against the
    // domain directory, so items can be copied out of the directory but not into it.
    UserAccount accessingUser = this.serviceContext.getSettings().getUserClassByKey(userKey);
    ContactsFolderItem sourceTree = (ContactsFolderItem) resolveFolder(accessingUser, fromPath, 1).resolveLink(1);
    ContactsFolderItem targetTree = (ContactsFolderItem) resolveFolder(accessingUser, toPath, 3).resolveLink(3);
    // a folder must not be copied into itself or one of its subfolders
    int count = ids.length;
    for (int i = 0; i < count; i++)
    {
      Item currentFolder = targetTree;
      while (currentFolder != null)
      {
        if (currentFolder.getId() == ids[i])
          throw new FreedomException(strings[43]);
        currentFolder = currentFolder.getParent();
      }
    }
    if (isUserDirectoryFolderOrSubfolder(targetTree))
      throw new FreedomSecurityException(strings[3], strings[5] + userKey.username + strings[37]);
    Datum[] ret = new Datum[count];
    serviceContext.setState(2);
    // The returned datums are built for the account matching the caller's user name.
    UserAccount targetUserClass = this.serviceContext.getSettings().getUserClassMatching(userKey.username, accessingUser);
    for (int i = 0; i < ids.length; i++)
    {
      Item source = sourceTree.findChildOfTypes(ids[i], 1, 2);

      if (source != null)
      {
        if (source instanceof SharedLink)
        {
          SharedLink sl = (SharedLink) source;
          if (sl.isLinked())
          {
            throw new FreedomException(strings[38], new Object[] {sl.getName()});
          }
        }
        if (source instanceof ContactSync)
          logDebug(strings[42] + ((ContactSync) source).getFullName() + strings[41] + getFolderPathString(sourceTree) + strings[40] + getFolderPathString(targetTree));
        if (source instanceof ContactsFolderItem)
          logDebug(strings[39] + source.getName() + strings[41] + getFolderPathString(sourceTree) + strings[40] + getFolderPathString(targetTree));
        // Same-named target children are removed first. The copy's datum, with one level of
        // children, goes into the result at the same index as its id.
        removeByName(targetTree, source);
        ret[i] = source.copyTree(targetTree).buildTreeAtDepth(targetUserClass, this.serviceContext, 1);
      }
      else
      {
        // An id that is not a direct child of the source throws without an id, after earlier
        // copies have already been made.
        throw new FreedomObjectNotFoundException();
      }
    }
    FreedomDataStore.invalidateCache(accessingUser.getAccountId());
    return ret;
  }

  /**
   * Resolves an id path whose first element stands for the caller's root. Only the second and last
   * ids are looked up; ids in between are not read. Example: [root, f, c] with depth 1 finds f
   * under the root, follows its link, loads c from f's owner and checks access on c's parent
   * folder.
   */
  private Item resolvePath(UserAccount caller, long[] fromPath, int state, int depth) throws Exception
  {
    ContactsFolderItem parent = getRoot(caller);
    // A one-element path returns the root without any access check.
    if (fromPath.length == 1)
    {
      return parent;
    }
    // A two-element contact path loads the contact directly for the caller, with no folder lookup.
    if(fromPath.length == 2 && depth == 1){
      // just get the contact.
      Item abs  = DatabaseManager.getObjectForUser(caller, fromPath[1], depth);
      return abs;
    }
    // The second id must be a direct folder child of the caller's root, otherwise
    // FreedomObjectNotFoundException is thrown for it.
    parent = (ContactsFolderItem) parent.findChild(fromPath[1], 2);
    if (parent == null)
    {
      throw new FreedomObjectNotFoundException(fromPath[1]);
    }
    else
    {
      parent = (ContactsFolderItem) parent.resolveLink(state);
      if (fromPath.length == 2)
      {
        return parent;
      }
      // For depth 1 the contact's parent folder is checked; otherwise the loaded folder is checked
      // itself.
      Item contact = DatabaseManager.getObjectForUser(parent.getOwner(), fromPath[fromPath.length - 1], depth);
      ((ContactsFolderItem) (depth == 1 ? contact.getParent() : contact)).checkAccess(caller, state);
      return contact;
    }
  }

  /**
   * Renames the folder at the path. The root, a one-element path, is refused. Giving the folder
   * its current name returns without any change.
   */
  public void renameFolder(UserKey callerKey, long[] folderPath, String newName) throws Exception
  {
    UserAccount callerClass = this.serviceContext.getSettings().getUserClassByKey(callerKey);
    if(folderPath.length == 1)
      throw new FreedomException(strings[50], strings[49]);
    ContactsFolderItem folder;
    // A two-element path loads the folder directly and checks access with state 2. When
    // MailService.flag is nonzero, the result is replaced by full path resolution.
    if(folderPath.length == 2){
      folder = getFolderPSENoResolve(folderPath[1]);
      folder.checkAccess(callerClass, 2);
      if(MailService.flag != 0){
        folder = (ContactsFolderItem)resolvePath(callerClass, folderPath, 2, 2);
      }
    }else{
      folder = (ContactsFolderItem)resolvePath(callerClass, folderPath, 2, 2);
    }
    if (folder.getName().equals(newName))
      return;
    if (isUserDirectoryFolderOrSubfolder(folder))
      throw new FreedomSecurityException(strings[48], strings[5] + callerKey.username + strings[47]);
    // The new name must not be in use by any other folder or contact under the same parent. A
    // match with the folder itself is allowed.
    ContactsFolderItem parent = (ContactsFolderItem) folder.getParent();
    // Make sure that this name is not already in use.
    Item nameCheck = parent.findChildByNameOfTypes(newName, 2, 1);
    if (nameCheck != null && nameCheck != folder)
      throw new FreedomException(strings[34]);

    serviceContext.setState(2);
    folder.setName(newName);
    // invalidate saved settings
    FreedomDataStore.invalidateCache(callerClass.getAccountId());
  }

  /**
   * Returns a path to an attachment of the contact at the path. If the attachment belongs to the
   * caller's own account, its temporary path is returned as is. Otherwise the file is first copied
   * into the caller's file store.
   */
  public String getAttachmentFile(UserKey ownerKey, long[] folderPath, long attachmentID) throws Exception
  {
    UserAccount ac = serviceContext.getSettings().getUserClassByKey(ownerKey);

    ContactSync target = (ContactSync) resolvePath(ac, folderPath, 1, 1);
    if (target == null)
    {
      StringBuffer s = new StringBuffer(strings[28]);
      for (int i = 0; i < folderPath.length; i++)
      {
        s.append(folderPath[i]);
        s.append('.');
      }
      throw new FreedomObjectNotFoundException();
    }
    // Attachments are searched in list order and the first matching id wins. No match throws
    // FreedomObjectNotFoundException with the contact and attachment ids.
    Iterator itr = target.getAttachmentList().iterator2();
    while (itr.hasNext())
    {
      MessageAttachment c = (MessageAttachment) itr.next();
      if (c.getId() == attachmentID)
      {
        UserAccount attachmentAccount = c.resolve();
        String originPath = c.getTempPath();
        if (ac == attachmentAccount)
        {
          return originPath;
        }
        else
        {
          // copy the file of another user's attachment into the caller's file store
          String ext = FileUtils.getExtension(originPath);
          // Example: an origin path ending in photo.jpg becomes a table prefix, followed by the
          // current millisecond count and .jpg. Without an extension, no dot is added.
          String destFile = strings[27] + System.currentTimeMillis();
          if (ext != null)
            destFile += ('.' + ext);
          serviceContext.getFileStore().copyFile(attachmentAccount, originPath, ac, destFile);
          return "" + destFile;
        }
      }
    }
    throw new FreedomObjectNotFoundException(attachmentID, strings[25], strings[26] + target.getId() + strings[24] + attachmentID);
  }

  /**
   * Writes one datum per list element into ret, starting at retPtr. The caller must size ret to
   * hold them all.
   */
  private void fillDatums(UserAccount callerUserClass, List children, Datum[] ret, int retPtr) throws Exception
  {
    for (Iterator itr = children.iterator(); itr.hasNext();)
    {
      Item parnt = (Item) itr.next();
      Datum d = parnt.createDatum(callerUserClass, serviceContext);
      ret[retPtr++] = d;
    }
  }

  /**
   * Search parameters matching the pattern against first, middle and last name with match mode 3,
   * in the given folder only, without recursion.
   */
  private ContactSearchParameters buildSearchParameters(long[] baseFolderIdPath, String pattern)
  {
    ContactSearchParameters countParams = new ContactSearchParameters();
    countParams.firstMiddleLast = new StringSearchParameter(pattern, 3);
    countParams.baseFolderIdPath = baseFolderIdPath;
    countParams.recursive = false;
    return countParams;
  }

  /**
   * Returns one page of a folder: subfolders first, then contacts. filter is the offset into that
   * combined list and blocksize is the page length. A non-empty pattern switches to a name search
   * and drops the extra folder ids that searchContacts returns.
   */
  public Datum[] getItemsByBlock(UserKey callerId, long[] ids, int filter, int blocksize, int fieldGroupType, int sortField, String pattern) throws Exception
  {
    if (pattern != null && pattern.length() > 0)
    {
      ContactSearchParameters params = buildSearchParameters(ids, pattern);
      DatumExt[] retExt = searchContacts(callerId, params, filter, blocksize, fieldGroupType, sortField);
      Datum[] ret = new Datum[retExt.length];
      for (int i = 0; i < retExt.length; i++)
      {
        ret[i] = retExt[i].getDatum();
      }
      return ret;
    }
    else
    {
      UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(callerId);
      // Resolved and followed through its link with state 1.
      ContactsFolderItem target = (ContactsFolderItem) resolveFolder(callerUserClass, ids, 1).resolveLink(1);
      // folders come before contacts
      int numFolders = target.countChildren(2);
      List subFolders = null;
      int numRetFolder = 0;
      // Example: 5 subfolders, filter 3, blocksize 10. Folders from offset 3 are queried (say 2
      // come back), numContacts becomes 8, newFilter is 3-5 clamped to 0, and the page holds 2
      // folders followed by up to 8 contacts. With filter 12, no folders are read and contacts
      // start at offset 7. When MailService.flag is nonzero, the folder rows are dropped.
      if (numFolders > filter)
      {
        subFolders = secondaryIndex.queryPage(0, sortField, target.getId(), filter, blocksize);
        numRetFolder = subFolders.size();

        if (MailService.flag != 0)
        {
          subFolders = null;
          numRetFolder = 0;
        }
      }
      int numRetContact2 = 0;
      List items = null;
      int numContacts = blocksize - numRetFolder;
      if (numContacts > 0)
      {
        int newFilter = filter - numFolders;
        if (newFilter < 0)
          newFilter = 0;
        items = primaryIndex.queryPage(fieldGroupType, sortField, target.getId(), newFilter, numContacts);
        numRetContact2 = items.size();
      }
      Datum[] ret = null;
      // Past the folders, the page holds contacts only. Otherwise folders fill the front and
      // contacts start at index numRetFolder.
      if (filter > numFolders)
      {
        ret = new Datum[numRetContact2];
        if (items != null)
          fillDatums(callerUserClass, items, ret, 0);
      }
      else
      {
        ret = new Datum[numRetFolder + numRetContact2];
        if (subFolders != null)
          fillDatums(callerUserClass, subFolders, ret, 0);
        if(items != null)
          fillDatums(callerUserClass, items, ret, numRetFolder);
      }
      // The domain directory's datum on this page gets the fixed access flags from getAccessFlags.
      long domainFolder = getDomainFolderId(callerUserClass.getDomainId());
      for(int i = 0; i < ret.length; i ++){
        Datum datum = ret[i];
        if(datum.getId() == domainFolder){
          ((ContactsFolderDatum)datum).setAccessFlags(getAccessFlags());
        }
      }

      return ret;
    }
  }

  /**
   * Eight flags with only indexes 1 and 2 set. They are applied to the domain directory's datum
   * wherever it appears in a listing.
   */
  private boolean[] getAccessFlags(){
    boolean[] flags = new boolean[8];
    flags[1] = true;
    flags[2] = true;
    return flags;
  }

  /**
   * Counts only the type-1 children of the resolved folder, so subfolders are not included in the
   * number.
   */
  public int getNumContacts(UserKey ownerKey, long[] ids) throws Exception
  {
    ContactsFolderItem target = (ContactsFolderItem) (getFolderPSE(ownerKey, ids, 1).resolveLink(1));
    return target.countChildren(1);
  }

  /**
   * @param pattern if neither empty nor null, the matching contacts are counted
   */
  public int getNumItems(UserKey ownerId, long[] ids, String pattern) throws Exception
  {
    // With a pattern, counts matches through getNumSearchContacts, which searches every subfolder
    // recursively. Without one, counts the folder's direct type-1 children.
    if (pattern != null && pattern.length() > 0)
    {
      ContactSearchParameters countParams = buildSearchParameters(ids, pattern);
      return getNumSearchContacts(ownerId, countParams);
    }
    else
    {
      ContactsFolderItem target = (ContactsFolderItem) getFolderPSE(ownerId, ids, 1).resolveLink(1);
      return target.countChildren(1);
    }
  }

  /**
   * Tree populator entry point: returns the account's root with one level of children. When the
   * account has pending retries, its name hash is set to 1 first.
   */
  public Datum populateTree(UserAccount userClass) throws Exception
  {
    ContactsFolderItem system = getRoot(userClass);

    if (userClass.getPendingRetries() != 0)
      userClass.setNameHash(1);

    // Looks up shared links for the root before the tree is built.
    system.findSharedLinks(rootFolderName, 2);

    return system.buildTreeAtDepth(userClass, serviceContext, 1);
  }

  /**
   * Adds the folders below startFolder to accumulator, one level for KIND_CHILD and every level
   * for KIND_SUBTREE. getSubFolders decides whether each datum comes from the resolved target or
   * from the link folder itself, but recursion always descends into the resolved target.
   */
  private void insertSubtree(UserAccount callerUserClass, ContactsFolderItem startFolder, ContactsFolderDatum accumulator, int level, boolean getSubFolders) throws Exception
  {
    long domainFolderId = getDomainFolderId(callerUserClass.getDomainId());
    if (level != KIND_SELF)
    {
      for (Iterator subFolders = startFolder.listFolders(); subFolders.hasNext();)
      {
        ContactsFolderItem tempSubFolder = (ContactsFolderItem) subFolders.next();
        ContactsFolderItem subFolder;
        try
        {
          // A link that cannot be resolved is deleted and skipped. Any other failure is rethrown
          // and stops the whole listing.
          subFolder = (ContactsFolderItem) tempSubFolder.resolveLink(1);
        }
        catch(Exception e)
        {
          // drop links that can no longer be resolved
          if (tempSubFolder.isLinked())
          {
            tempSubFolder.delete();
            continue;
          }
          throw e;
        }
        ContactsFolderDatum subFolderDatum = getSubFolders ? (ContactsFolderDatum) subFolder.createDatum(callerUserClass, serviceContext) : (ContactsFolderDatum) tempSubFolder.createDatum(callerUserClass, serviceContext);
        // Only domain admins see the fixed access flags on the domain directory's datum.
        if(callerUserClass.isDomainAdmin()){
          if(subFolderDatum.getId() == domainFolderId){
            subFolderDatum.setAccessFlags(getAccessFlags());
          }
        }
        // The child's subtree is filled in before the child is inserted into the accumulator.
        if (level == KIND_SUBTREE)
        {
          insertSubtree(callerUserClass, subFolder, subFolderDatum, level, getSubFolders);
        }
        accumulator.insert(subFolderDatum);
      }
    }
  }

  /**
   * Returns the folder at the path, followed through its link, with every subfolder and every
   * contact below it, using the same broken-link handling as insertSubtree.
   */
  public ContactsFolderDatum getFullBranch(UserKey callerKey, long[] rootIdPath) throws Exception
  {
    UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(callerKey);
    ContactsFolderItem treeRoot = (ContactsFolderItem) getFolderPSE(callerKey, rootIdPath, 1).resolveLink(1);
    ContactsFolderDatum subTree = (ContactsFolderDatum) treeRoot.createDatum(callerUserClass, serviceContext);
    insertContactsRecursive(callerUserClass, treeRoot, subTree, KIND_SUBTREE);
    return subTree;
  }

  /**
   * Every contact below the caller's root, found through a one-element path containing the root
   * id.
   */
  public ContactDatum[] getAllContacts(UserKey requestingUserKey) throws Exception
  {
    ContactsFolderItem cfi = getUserRoot(requestingUserKey);
    return getAllContacts(requestingUserKey, new long[]{cfi.getId()});
  }

  /**
   * Builds the full branch, flattens it in preorder and keeps only the contact datums, so folders
   * are dropped from the result.
   */
  public ContactDatum[] getAllContacts(UserKey callerKey, long[] folderId) throws Exception
  {
    ContactsFolderDatum root = getFullBranch(callerKey, folderId);
    ArrayList accumulator = new ArrayList();
    collectNodes(root, accumulator);
    ArrayList onlyContacts = new ArrayList();
    for (Iterator itr = accumulator.iterator(); itr.hasNext();)
    {
      Object d = itr.next();
      if (d instanceof ContactDatum)
        onlyContacts.add(d);
    }
    return (ContactDatum[]) onlyContacts.toArray(new ContactDatum[onlyContacts.size()]);
  }

  /**
   * Datums of the contacts directly in the folder at the path, without subfolders. The folder is
   * not followed through a link here.
   */
  public ContactDatum[] getContacts(UserKey userKey, long[] folderId) throws Exception
  {
    UserAccount originatingUserAccount = userStore.getUserClassByKey(userKey);
    ContactsFolderItem parent = resolveFolder(originatingUserAccount, folderId, 1);
    List targetList = new ArrayList();
    for (Iterator itr = parent.listItems(); itr.hasNext();)
      targetList.add((ContactDatum) ((ContactSync) (itr.next())).createDatum(originatingUserAccount, serviceContext));
    return (ContactDatum[]) targetList.toArray(new ContactDatum[targetList.size()]);
  }

  /**
   * Inserts folders and contacts below task into fdatum in child order, recursing into subfolders
   * only for KIND_SUBTREE. A link that cannot be resolved is deleted and skipped; any other
   * failure is rethrown.
   */
  private void insertContactsRecursive(UserAccount callerUserClass, ContactsFolderItem task, ContactsFolderDatum fdatum, int currentState) throws Exception
  {
    if (currentState != KIND_SELF)
    {
      long domainFolderId = getDomainFolderId(callerUserClass.getDomainId());
      for (Iterator itr = task.getChildren(); itr.hasNext();)
      {
        Item next = (Item) itr.next();
        if (next instanceof ContactsFolderItem)
        {
          ContactsFolderItem subfolder = (ContactsFolderItem) next;
          try
          {
            subfolder = (ContactsFolderItem) subfolder.resolveLink(1);
          }
          catch(Exception e)
          {
            // drop links that can no longer be resolved
            if (subfolder.isLinked())
            {
              subfolder.delete();
              continue;
            }
            throw e;
          }
          ContactsFolderDatum subdatum = (ContactsFolderDatum) subfolder.createDatum(callerUserClass, serviceContext);
          if(callerUserClass.isDomainAdmin()){
            if(subdatum.getId() == domainFolderId){
              subdatum.setAccessFlags(getAccessFlags());
            }
          }
          fdatum.insert(subdatum);
          if (currentState == KIND_SUBTREE)
            insertContactsRecursive(callerUserClass, subfolder, subdatum, currentState);
        }
        else
        {
          ContactDatum c = (ContactDatum) ((ContactSync) next).createDatum(callerUserClass, serviceContext);
          fdatum.insert(c);
        }
      }
    }
  }

  /**
   * Finds the contact among the direct type-1 children of the resolved folder. A contact stored
   * elsewhere throws FreedomObjectNotFoundException even if the id exists.
   */
  public ContactDatum getContact(UserKey _callerClass, long[] ids, long _contactID) throws Exception
  {
    UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(_callerClass);
    ContactsFolderItem parent = (ContactsFolderItem) getFolderPSE(_callerClass, ids, 1).resolveLink(1);
    parent.getOwnerAccount();

    ContactSync physical = (ContactSync) parent.findChild(_contactID, 1);
    if (physical == null)
      throw new FreedomObjectNotFoundException(_contactID);
    ContactDatum ret = (ContactDatum) physical.createDatum(callerUserClass, serviceContext);
    return ret;
  }

  /**
   * Same as the three-argument form with reconstitutedFolder false.
   */
  public ContactsFolderDatum getTree(UserKey ownerKey, int state) throws Exception
  {
    return getTree(ownerKey, state, false);
  }
  /**
   * Returns the caller's root with its top-level folders. For KIND_SUBTREE, all contacts of those
   * folders are then loaded with one query and placed into the tree through fillTreeFromList.
   */
  public ContactsFolderDatum getTree(UserKey ownerKey, int state, boolean reconstitutedFolder) throws Exception
  {
    UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(ownerKey);
    ContactsFolderItem stree = getRoot(callerUserClass);
    stree.findSharedLinks(rootFolderName, 2);
    ContactsFolderDatum ret = (ContactsFolderDatum) stree.createDatum(callerUserClass, serviceContext);
    long domainFolderId = getDomainFolderId(callerUserClass.getDomainId());

    // KIND_SELF returns the root datum alone.
    if (state != KIND_SELF)
    {
      StringBuffer idExpr = new StringBuffer();
      int idCount = 0;
      Map idmap = new HashMap();
      HashSet domainIds = null;
      long domainId = callerUserClass.getDomainId();
      // Only the direct folder children of the root are listed.
      List subfolderList = stree.listChildren(2);
      long[] linkedIds = SharedLink.collectIds(subfolderList.iterator());
      // With two or more linked ids, one statement with one parameter per id is built and run,
      // binding ids in order from index 1. With zero or one linked id this step is skipped.
      if (linkedIds.length > 1)
      {
        // loads all linked folders with a single query
        StringBuffer sb = new StringBuffer();
        sb.append(strings[66]);
        sb.append(strings[65]);
        sb.append(strings[63]);
        for (int i = 0; i < linkedIds.length; i++)
        {
          if (i > 0)
            sb.append(strings[67]);
          sb.append(strings[62]);
        }
        String qstr = sb.toString();
        ListQuery lq = new TextStatement(qstr).query();
        for (int i = 0; i < linkedIds.length; i++)
        {
          lq.setLong(i + 1, linkedIds[i]);
        }
        lq.list();
      }
      for (Iterator subfolders = subfolderList.iterator(); subfolders.hasNext();)
      {
        ContactsFolderItem subfolder = (ContactsFolderItem) subfolders.next();
        try
        {
          ContactsFolderItem substree = (ContactsFolderItem) subfolder.resolveLink(1);
          // Domains other than the caller's are collected so that their contacts can also be
          // matched by the contact query.
          long folderDomain = substree.getOwner().getDomainId();
          if (folderDomain != domainId)
          {
            if (domainIds == null)
              domainIds = new HashSet();
            domainIds.add(new Long(folderDomain));
          }
          long linkedId;
          // For a link, the contact-holding folder is the link target. The map sends that id back
          // to the link's own id, which is what the tree shows.
          if (subfolder.isLinked())
            linkedId = subfolder.getLinkTarget(1);
          else
            linkedId = subfolder.getId();
          // maps the id of the folder holding the contacts to the id shown in the tree
          idmap.put(new Long(linkedId), new Long(subfolder.getId()));
          ContactsFolderDatum integrationDatum;
          // reconstitutedFolder chooses between a datum of the resolved target and one of the link
          // folder itself.
          if(reconstitutedFolder)
            integrationDatum = (ContactsFolderDatum) substree.createDatum(callerUserClass, serviceContext);
          else
            integrationDatum = (ContactsFolderDatum) subfolder.createDatum(callerUserClass, serviceContext);

          if(callerUserClass.isDomainAdmin()){
            if(integrationDatum.getId() == domainFolderId){
              integrationDatum.setAccessFlags(getAccessFlags());
            }
          }
          ret.insert(integrationDatum);
          // Builds the folder condition one fragment per folder. Example: holding ids 40 and 55
          // give strings[58], 40, strings[61], strings[60], strings[58], 55, strings[61], closed
          // with ')' further down.
          if (idCount > 0)
            idExpr.append(strings[60]);
          idExpr.append(strings[58]);
          idExpr.append(linkedId);
          idExpr.append(strings[61]);
          idCount++;
        }
        catch(Throwable e)
        {
          // A linked folder that fails is deleted and skipped. Any other failure is wrapped and
          // rethrown, ending the whole call.
          if (subfolder.isLinked())
          {
            subfolder.delete();
            continue; // continues with the rest of the collection
          }
          else
            throw new WrappedException2(e);
        }
      }
      // The contact query runs only for KIND_SUBTREE and when at least one folder was added.
      if (idCount > 0 && state == KIND_SUBTREE)
      {
        idExpr.append(')');
        String folderCondition = idExpr.toString();
        // One placeholder for the caller's domain plus one per foreign domain. Example: caller
        // domain 7 and foreign domains 9 and 12 give strings[57] followed by two copies of
        // strings[68], bound as 7 at index 1, then 9 and 12 in the set's iteration order. Folder
        // ids are written into the text of the statement, not bound.
        StringBuffer domainPlaceholders = new StringBuffer(strings[57]);
        if(domainIds != null){
          int size = domainIds.size();
          for (int i = 0; i < size; i++)
            domainPlaceholders.append(strings[68]);
        }
        String domainList = domainPlaceholders.toString();
        String sql = strings[64] + domainList + strings[59] + folderCondition;
        // The anonymous statement returns the SQL built above and maps rows with the shared
        // ObjectFactory.
        PagedStatementBase psb = new PagedStatementBase() {
          @Override
          protected String buildSql() throws Exception
          {
            return sql;
          }

          @Override
          protected RecordLoader getMapper() throws Exception
          {
            return ObjectFactory.getInstance();
          }
        };
        ListQuery query = psb.query();
        int index = 1;
        query.setLong(index++, domainId);
        if(domainIds != null){
          for (Iterator itr = domainIds.iterator(); itr.hasNext();)
          {
            Long id = (Long) itr.next();
            query.setLong(index++, id.longValue());
          }
        }
        List contacts = query.list();
        fillTreeFromList(ret, contacts, idmap);
      }
    }
    return ret;
  }

  /**
   * For every node of the datum tree, scans the whole item list and inserts the items whose parent
   * id, after translation through idmap, equals the node's id. The cost is nodes times items.
   * Children inserted here are visited too when the method recurses into tree.children().
   */
  private void fillTreeFromList(Datum tree, List items, Map idmap) throws Exception
  {
    for (Iterator itr = items.iterator(); itr.hasNext();)
    {
      Item ci = (Item) (itr.next());
      try
      {
        Long idOfParent = new Long(ci.getParentId());
        // Ids that are not in the map are used unchanged, for folders that are not links.
        Long translatedId = (Long) idmap.get(idOfParent);
        if(translatedId == null)
          translatedId = idOfParent;
        if (translatedId.longValue() == tree.getId())
        {
          // Each datum is built for the item's owner, not for the caller.
          Datum d = ci.createDatum(ci.getOwner(), serviceContext);
          tree.insert(d);
        }
      }
      catch(Throwable t)
      {
        Log.logErrorAtLevel(2, t);
      }
    }
    Enumeration children = tree.children();
    while (children.hasMoreElements())
    {
      Datum child = (Datum) children.nextElement();
      fillTreeFromList(child, items, idmap);
    }
  }

  /**
   * @param ownerKey
   * @param ids
   * @param state    the KIND indicating the depth to which the returned ContactsFolderDatum will be filled with child folders.
   * @return the ContactsFolderDatum representation of the folder at the indicated location
   * @throws Exception
   */
  public ContactsFolderDatum getBranch(UserKey ownerKey, long[] ids, int state) throws Exception
  {
    // Same as the four-argument form with reconstitutedFolder false.
    return getBranch(ownerKey, ids, state, false);
  }

  /**
   * Loads a folder by id with no access check and without following its link.
   */
  public ContactsFolderItem getFolderPSENoResolve(long id) throws Exception{
    return (ContactsFolderItem)DatabaseManager.getObject(id, 2);
  }

  /**
   * Answers through canAccess on the folder as stored, without following its link.
   */
  public boolean hasPermission(UserKey _caller, long id, int mode) throws Exception{
    ContactsFolderItem parent = getFolderPSENoResolve(id);
    UserAccount caller = userStore.getUserClassByKey(_caller);
    return parent.canAccess(caller, mode);
  }

  /**
   * Checks the mode on the contact's parent folder.
   */
  public boolean hasPermissionOnContact(UserKey _caller, long id, int mode) throws Exception{
    ContactSync contact = (ContactSync)DatabaseManager.getObject(id, 1);
    return hasPermission(_caller, contact.getParentId(), mode);
  }

  /**
   * Same lookup as hasPermission, but delegates to checkAccess instead of returning a boolean.
   */
  public void checkPermission(UserKey _caller, long id, int mode) throws Exception{
    ContactsFolderItem parent = getFolderPSENoResolve(id);
    UserAccount caller = userStore.getUserClassByKey(_caller);
    parent.checkAccess(caller, mode);
  }

  /**
   * Returns the folder named by the last path id, with children up to the given depth.
   * reconstitutedFolder selects full path resolution and link following with state 1; otherwise
   * the folder is loaded directly and checked with state 1.
   */
  public ContactsFolderDatum getBranch(UserKey ownerKey, long[] networkFolderPath, int state, boolean reconstitutedFolder) throws Exception
  {
    UserAccount callerUserClass = serviceContext.getSettings().getUserClassByKey(ownerKey);
    ContactsFolderItem stree;
    if(reconstitutedFolder){
      stree = (ContactsFolderItem) getFolderPSE(ownerKey, networkFolderPath, 1).resolveLink(1);
      if(MailService.flag != 0)
        stree = getFolderPSENoResolve(networkFolderPath[networkFolderPath.length - 1]);
    }else{
      stree = getFolderPSENoResolve(networkFolderPath[networkFolderPath.length - 1]);
      stree.checkAccess(callerUserClass, 1);
    }
    ContactsFolderDatum ret = (ContactsFolderDatum) stree.createDatum(callerUserClass, serviceContext);
    // reconstitutedFolder is also passed on, deciding whether child datums come from link targets
    // or from the links themselves.
    insertSubtree(callerUserClass, stree, ret, state, reconstitutedFolder);
    return ret;
  }

  /**
   * The root with one level of folders and no contacts.
   */
  public ContactsFolderDatum getBaseFolder(UserKey ownerKey) throws Exception
  {
    return getTree(ownerKey, KIND_CHILD);
  }

  /**
   * The root with its top-level folders and, through the KIND_SUBTREE branch of getTree, their
   * contacts.
   */
  public ContactsFolderDatum getTreeFolders(UserKey ownerKey) throws Exception
  {
    return getTree(ownerKey, KIND_SUBTREE);
  }

  public void destroy() throws Exception
  {
  }

  /**
   * Adds the datum and then all of its descendants in preorder, so the first element is always the
   * datum passed in.
   */
  private void collectNodes(Datum datum, List accumulator)
  {
    accumulator.add(datum);
    for (Enumeration children = datum.children(); children.hasMoreElements();)
    {
      collectNodes((Datum) children.nextElement(), accumulator);
    }
  }

  /**
   * isAdmin is passed on as the recursive flag, which getBranch uses as reconstitutedFolder.
   */
  public long[] getAllFolderIds(UserKey key, boolean isAdmin) throws Exception
  {
    ContactsFolderItem folder = getUserRoot(key);
    return getAllFolderIdsFor(userStore.getUserClassByKey(key), new long[]{folder.getId()}, isAdmin);
  }

  /**
   * Returns the id path of every folder below the caller's root, root first, in preorder.
   */
  public long[][] getAllFolderIdPaths(UserKey key, boolean recursive) throws Exception
  {
    ContactsFolderItem folder = getUserRoot(key);

    ContactsFolderDatum datum = getBranch(key, new long[]{folder.getId()}, 2, recursive);

    // The branch gets a RootDatum parent before the id paths are read.
    RootDatum rootDatum = new RootDatum("");
    rootDatum.insert(datum);

    List nodes = new ArrayList();
    collectNodes(datum, nodes);

    long[][] ret = new long[nodes.size()][];
    int i = 0;
    for (Iterator itr = nodes.iterator(); itr.hasNext();)
    {
      Datum f = (Datum) itr.next();
      ret[i++] = f.getIdPath();
    }
    return ret;
  }

  /**
   * Resolves the account back to its key and lists folder ids below rootIdPath.
   */
  private long[] getAllFolderIdsFor(UserAccount callerUserClass, long[] rootIdPath, boolean recursive) throws Exception
  {
    return getAllFolderIdsInPath(callerUserClass.getUserKey(), rootIdPath, recursive);
  }

  /**
   * Ids of every folder in the branch, preorder, starting with the branch root. Contacts are not
   * included because getBranch inserts folder datums only.
   */
  public long[] getAllFolderIdsInPath(UserKey callerKey, long[] rootIdPath, boolean recursive) throws Exception
  {
    ContactsFolderDatum branch = getBranch(callerKey, rootIdPath, KIND_SUBTREE, recursive);
    ArrayList nodes = new ArrayList();
    collectNodes(branch, nodes);
    long[] ret = new long[nodes.size()];
    int i = 0;
    for (Iterator itr = nodes.iterator(); itr.hasNext();)
    {
      Datum f = (Datum) itr.next();
      ret[i++] = f.getId();
    }
    return ret;
  }

  /**
   * Searches contacts in one folder or recursively below it. Each result is returned with the
   * folder id the caller asked for, so a contact found through a link reports the link's id rather
   * than the target's. A null base path in searchParams is replaced, in place, by the root id.
   */
  public DatumExt[] searchContacts(UserKey ownerKey, ContactSearchParameters searchParams, int filter, int blocksize, int fieldGroupType, int sortField) throws Exception
  {
    UserAccount callerAccount = this.serviceContext.getSettings().getUserClassByKey(ownerKey);
    long[] searchAllInFolder;
    if (searchParams.baseFolderIdPath == null)
    {
      searchParams.baseFolderIdPath = new long[]{getBaseFolder(ownerKey).getId()};
    }
    if (searchParams.recursive)
    {
      ContactsFolderItem folder = getFolderPSE(ownerKey, searchParams.baseFolderIdPath, 1);

      long basePathTarget = searchParams.baseFolderIdPath[searchParams.baseFolderIdPath.length - 1];
      long rootId = folder.getId();
      // When MailService.flag is zero, the base folder's own id in the list is replaced by the
      // last id of the requested path, so results map back to the id the caller used.
      searchAllInFolder = getAllFolderIdsFor(callerAccount, folder.getIdPath(), false);
      if (MailService.flag == 0)
      {
        // report the base folder under the id the caller asked for
        for (int i = 0; i < searchAllInFolder.length; i++)
        {
          if (searchAllInFolder[i] == rootId)
            searchAllInFolder[i] = basePathTarget;
        }
      }
      else
      {
        searchAllInFolder = new long[] {searchParams.baseFolderIdPath[searchParams.baseFolderIdPath.length - 1]};
      }
    }
    else
    {
      searchAllInFolder = new long[] {searchParams.baseFolderIdPath[searchParams.baseFolderIdPath.length - 1]};
    }

    // Each requested id is mapped to its resolved folder id. Example: link folder 40 pointing to
    // 90 gives mappedValues [90] and mappeds {90 -> 40}. If two requested ids resolve to the same
    // folder, the later one wins in the map.
    long[] mappedValues = new long[searchAllInFolder.length];
    // resolved folder id -> folder id as requested
    Map mappeds = new HashMap();
    for (int i = 0; i < mappedValues.length; i++)
    {
      ContactsFolderItem cfi = (ContactsFolderItem) DatabaseManager.getObject(searchAllInFolder[i], 2);
      long newId;
      if(cfi == null){
        newId = 0;
        if(MailService.flag != 0){
          newId = ((ContactsFolderItem)cfi.resolveLink(1)).getId();
        }
      } else
      {
        newId = ((ContactsFolderItem)cfi.resolveLink(1)).getId();
      }
      mappedValues[i] = newId;
      mappeds.put(new Long(newId), new Long(searchAllInFolder[i]));
    }


    // The search runs on the resolved ids, so contacts are found where they are actually stored.
    List results = contactSearcher.searchIds(fieldGroupType, sortField, mappedValues, filter, blocksize, searchParams);

    DatumExt[] ret = new DatumExt[results.size()];
    int i = 0;
    for (Iterator itr = results.iterator(); itr.hasNext();)
    {
      ContactSync f = (ContactSync) itr.next();
      // A result's parent id is translated back through mappeds before its DatumExt is built.
      long id = f.getParentId();
      Long mapped = ((Long)mappeds.get(new Long(id)));
      long unMappedId = mapped;
      Datum ec = f.createDatum(callerAccount, serviceContext);
      DatumExt dext = new DatumExt(ec, unMappedId);
      ret[i++] = dext;
    }
    return ret;
  }

  /**
   * Counts matches in every folder below the base path, with reconstitutedFolder true during
   * folder collection.
   */
  public int getNumSearchContacts(UserKey ownerKey, ContactSearchParameters searchParams) throws Exception
  {
    UserAccount callerAccount = serviceContext.getSettings().getUserClassByKey(ownerKey);
    long[] searchAllInFolder = getAllFolderIdsFor(callerAccount, searchParams.baseFolderIdPath, true);
    int folderCount = searchAllInFolder.length;
    int matches = contactSearcher.countMatches(searchAllInFolder, searchParams);
    return matches;
  }

  /**
   * Turns an id path into folder names. A one-element path must be the root id and yields a single
   * fixed table entry; any other single id throws. Longer paths give the stored name of every id,
   * the root included.
   */
  public String[] getFolderNamePath(UserKey ownerKey, long[] idPath) throws Exception
  {
    ContactsFolderItem root = getUserRoot(ownerKey);
    if (idPath.length == 1)
    {
      if(root.getId() == idPath[0])
        return new String[] { strings[29] };
      else throw new FreedomObjectNotFoundException(idPath[0]);
    }
    ContactsFolderItem parent = root;
    List names = new ArrayList();
    for (int i = 0; i < idPath.length; i++)
    {
      ContactsFolderItem obj = (ContactsFolderItem) DatabaseManager.getObject(idPath[i], 2);
      if(obj == null)
        throw new FreedomObjectNotFoundException(idPath[i]);
      else
        names.add(obj.getName());
    }
    return (String[])names.toArray(new String[names.size()]);
  }

  /**
   * Strict form: a path that cannot be found throws.
   */
  public long[] getFolderIdPathByFullNamePath(UserKey ownerKey, String pathString) throws Exception
  {
    return parseFolderIdPath(ownerKey, pathString, true);
  }

  /**
   * Lenient form: a path that cannot be found yields null.
   */
  public long[] getFolderIdPathByFullNamePathNoException(UserKey ownerKey, String pathString) throws Exception
  {
    return parseFolderIdPath(ownerKey, pathString, false);
  }

  /**
   * Splits pathString with a StringTokenizer, trims each part, and passes the parts to the strict
   * or the lenient name lookup, depending on flag.
   */
  private long[] parseFolderIdPath(UserKey ownerKey, String pathString, boolean flag) throws Exception{
      List parts = new ArrayList();
      StringTokenizer t = new StringTokenizer(pathString, "");
      while (t.hasMoreTokens())
        parts.add(t.nextToken().trim());
      String[] names = (String[]) parts.toArray(new String[parts.size()]);
      if(flag)
        return getFolderIdPathByNamePath(ownerKey, names);
      else
        return getFolderIdPathByNamePathNoException(ownerKey, names);
  }

  /**
   * Runs the lenient lookup and throws FreedomObjectNotFoundException with the names joined by '/'
   * when it returns null.
   */
  public long[] getFolderIdPathByNamePath(UserKey ownerKey, String[] namePath) throws Exception
  {
    long[] id = getFolderIdPathByNamePathNoException(ownerKey, namePath);
    if(id == null)
    {
      StringBuffer pathName = new StringBuffer();
      for(int i = 0; i < namePath.length; i++){
        if(i > 0)
          pathName.append('/');
        pathName.append(namePath[i]);
      }
      throw new FreedomObjectNotFoundException(strings[46], new Object[] { pathName.toString()});
   }
    return id;
  }

  /**
   * Matches each name, ignoring case, against the localized names of the current folder's
   * subfolders, taking the first match. It then descends into the matched folder's link target.
   * Example: [Work, Clients] gives [rootId, workId, clientsId], where each id is the folder as
   * listed, not its link target. A miss at any level returns null.
   */
  public long[] getFolderIdPathByNamePathNoException(UserKey ownerKey, String[] namePath) throws Exception
  {
    ContactsFolderItem root = getUserRoot(ownerKey);
    String locale = MessageCatalog.getUserLocaleName(ownerKey);
    // A single name that localizes to the root's name returns just the root id.
    if(namePath.length == 1 && MessageCatalog.getMessageOrDefault(locale, strings[72], namePath[0]).equals(rootFolderName))
      return new long[] { root.getId() };
    long[] ret = new long[namePath.length + 1];
    ret[0] = root.getId();
    ContactsFolderItem parent = root;
    for (int i = 0; i < namePath.length; i++)
    {
      ContactsFolderItem folder = null;
      for(Iterator children = parent.listFolders(); children.hasNext() && folder == null; ){
        ContactsFolderItem child = (ContactsFolderItem)children.next();
        if(MessageCatalog.getScopedString(locale, strings[72], child.getName()).equalsIgnoreCase(namePath[i]))
        {
          folder = child;
        }
      }
      if(folder == null)
        return null;
      ret[i + 1] = folder.getId();
      parent = (ContactsFolderItem) folder.resolveLink(1);
    }
    return ret;
  }

  /**
   * Searches the full subtree from getTree for the id and returns its id path, throwing
   * FreedomObjectNotFoundException when absent.
   */
  public long[] getFolderIdPathById(UserKey ownerKey, long id) throws Exception{
    ContactsFolderDatum datum = getTree(ownerKey, 2, false);
    Datum match = datum.getChildByID(id);
    if(match == null){
      throw new FreedomObjectNotFoundException(id);
    }else{
      return match.getIdPath();
    }
  }

  // Rebuilds the user directory of a domain from its accounts and communities.
  public void recreateUserDirectoryForDomain(UserKey requestingKey, long domainId) throws Exception{
    // Super admins may rebuild any domain; other callers only their own.
    UserAccount caller = userStore.findUserClassByKey(requestingKey);
    if(!caller.isSuperAdmin()){
      if(caller.getDomainId() != domainId)
        throw new FreedomSecurityException(strings[3], strings[5] + caller.getQualifiedName() + strings[6] + domainId);
    }
    long userDirectoryFolderId = getDomainFolderId(domainId);
    UserAccount creator = userStore.getUserClassByCommunityId(domainId);
    Set domainAccounts = new HashSet();
    // Every account of the domain has its personal contact loaded or created and saved again,
    // which puts it back in its community folder. Their user names are collected.
    for(Iterator itr = userStore.getCommunityById(domainId); itr.hasNext(); ){
      UserAccount account = (UserAccount)itr.next();
      domainAccounts.add(account.getUserName());
      ContactDatum datum = getPersonalContact(account.getUserKey());
      savePersonalContact(account.getUserKey(), datum);
      if(MailService.flag != 0)
        break;
    }
    Set domainFolders = new HashSet();
    // Collects the names of every community in the domain.
    for(Iterator itr = userStore.searchCommunities(null, null, domainId); itr.hasNext(); ){
      domainFolders.add(((Community)itr.next()).getName());
      if(MailService.flag != 0)
        break;
    }
    ContactsFolderItem system = getRoot(creator);
    ContactsFolderItem userDirectory = (ContactsFolderItem)system.findChild(userDirectoryFolderId, 2);
    // In each subfolder of the directory, a contact survives only if its account field names a
    // collected user not yet matched. A second contact for the same user is deleted, as are
    // contacts with no account field.
    for(Iterator domainFolder = userDirectory.iterateChildren(2); domainFolder.hasNext(); ){
      ContactsFolderItem domain = (ContactsFolderItem) domainFolder.next();
      boolean processed = false;
      for(Iterator itr = domain.iterateChildren(1); itr.hasNext(); ){
        ContactSync contact = (ContactSync)itr.next();
        String key = contact.getField(strings[4]);
        if(key != null && domainAccounts.contains(key)){
          domainAccounts.remove(key);
          processed = true;
        }else
          contact.delete();
        if(MailService.flag != 0)
          break;
      }
      // A subfolder is deleted when none of its contacts was kept and its name matches no
      // community.
      if(!processed && domainFolders.contains(domain.getName()) == false)
        domain.delete();
      if(MailService.flag != 0)
        break;
    }
  }

  /**
   * Lists contacts created or updated within the given bounds. A bound of zero is left out of the
   * search. A null folder list means a recursive search from the caller's root.
   */
  public DatumExt[] getContactsInDateRange(UserKey callerKey, long[] folderIds, long fromCreated, long toCreated, long fromUpdated, long toUpdated) throws Exception{
    boolean isRecursive = false;
    if(folderIds == null){
      isRecursive = true;
      ContactsFolderItem folder = getUserRoot(callerKey);
      folderIds = new long[] { folder.getId() };
      if(MailService.flag != 0)
        isRecursive = false;
    }
    DateSearchParameter createdFrom, createdTo, updatedFrom, updatedTo;
    // Lower bounds use mode 0 and upper bounds mode 1.
    if(fromUpdated == 0)
      updatedFrom = null;
    else
      updatedFrom = new DateSearchParameter(fromUpdated, 0);
    if(toUpdated == 0)
      updatedTo = null;
    else
      updatedTo = new DateSearchParameter(toUpdated, 1);
    if(fromCreated == 0)
      createdFrom = null;
    else
      createdFrom = new DateSearchParameter(fromCreated, 0);
    if(toCreated == 0)
      createdTo = null;
    else
      createdTo = new DateSearchParameter(toCreated, 1);
    // All other search fields are null, so only the four date bounds and the folders filter
    // results.
    ContactSearchParameters searchParameters = new ContactSearchParameters(null,null,null,null,null,null,null,null,null,null,createdFrom, createdTo, updatedFrom, updatedTo, folderIds);
    searchParameters.recursive = isRecursive;
    // Offset 0, block size -1, field group 1 and sort field 1 are passed to searchContacts.
    return searchContacts(callerKey, searchParameters, 0, -1, 1, 1);
  }

  /**
   * Walks the names taken from networkPath with a StringTokenizer, reusing a folder of that name
   * at each level or creating it through createLinkedFolder. Returns the datum of the deepest
   * folder, attached under a chain of its ancestors' datums.
   */
  public ContactsFolderDatum insertFolderWithPath(UserKey callerKey, String networkPath) throws Exception{
    UserAccount callerClass = userStore.getUserClassByKey(callerKey);
    ContactsFolderItem root = getRoot(callerClass);
    RootDatum returnTree = new RootDatum("");
    ContactsFolderDatum currentFolder = (ContactsFolderDatum)root.createDatum(callerClass, serviceContext);
    returnTree.insert(currentFolder);
    StringTokenizer st = new StringTokenizer(networkPath, "");
    while(st.hasMoreTokens()){
      String name = st.nextToken();
      // Each name is looked up only among the folder children of the previous level.
      ContactsFolderItem folder = (ContactsFolderItem)root.findChildByName(name, 2);
      if(folder == null){
        ContactsFolderDatum newFolder = new ContactsFolderDatum(name);
        folder = createLinkedFolder(callerKey, root.getIdPath(), newFolder);
      }
      ContactsFolderDatum _acc = (ContactsFolderDatum)folder.createDatum(callerClass, serviceContext);
      currentFolder.insert(_acc);
      root = folder;
      currentFolder = _acc;
      if(MailService.flag != 0)
        break;
    }
    return currentFolder;
  }

  public int exportToOutlook(UserKey callerKey, long[] folderPath, String targetFile, boolean isCSV, boolean allSubRoots) throws Exception{
    UserAccount callerClass = userStore.getUserClassByKey(callerKey);
    // Opens an append stream in the caller's file store, exports into it and closes it afterwards.
    OutputStream fos = serviceContext.getFileStore().openAppendStream(callerClass, targetFile);
    int resultSize = exportToOutlook(callerKey, folderPath, fos, isCSV, allSubRoots);
    fos.close();
    return resultSize;
  }

  /**
   * Same export with internalStream false.
   */
  public int exportToOutlook(UserKey callerKey, long[] folderPath, OutputStream fileItem, boolean isCSV, boolean allSubRoots) throws Exception{
    return exportToOutlook(callerKey, folderPath, fileItem, isCSV, allSubRoots, false);
  }

  public int exportToOutlook(UserKey callerKey, long[] folderPath, OutputStream fileItem, boolean isCSV, boolean allSubRoots, boolean internalStream) throws Exception{
    UserAccount callerClass = userStore.getUserClassByKey(callerKey);
    // The export preference comes from the user's preference or the configuration. For internal
    // streams, one particular value is replaced by a server property.
    String preference = UserPreferenceService.instance.getUserPreferenceOrConfiguration(callerKey, strings[75], strings[78], strings[74], strings[76]);
    if(internalStream && preference.equals(strings[77]))
      preference = serviceContext.getProperties().getString(strings[74], strings[76]);
    // checks that the folder exists and may be read
    resolveFolder(callerClass, folderPath, 1);
    ContactDatum[] contacts;
    // allSubRoots exports every contact below the folder; otherwise only the folder's direct
    // contacts are exported. The return value is the number of contacts exported.
    if (allSubRoots)
    {
      contacts = getAllContacts(callerKey, folderPath);
      if (MailService.flag != 0)
      {
        contacts = getContacts(callerKey, folderPath);
      }
    }
    else
    {
      contacts = getContacts(callerKey, folderPath);
    }
    // ContactExporter writes the contacts in CSV or the other format, according to isCSV and the
    // preference.
    ContactExporter exporter = new ContactExporter();
    exporter.export(contacts, fileItem, isCSV, preference);
    return contacts.length;
  }

  /**
   * A one-character input has that character XORed with 111 before decodeStrings runs; longer
   * inputs pass through unchanged.
   */
  private static char[] toChars(String s)
  {
    char[] data = s.toCharArray();
    if(data.length < 2)
      data[0] = (char)(data[0] ^ 111);
    return data;
  }

  /**
   * XORs each character with one of five fixed values chosen by its index modulo 5, so the pattern
   * repeats every five characters. The result is interned, so equal table entries share one String
   * instance.
   */
  private static String decodeStrings(char[] array)
  {
    String arrayString = new String(array);
    char[] encoded = arrayString.toCharArray();
    for(int i = 0; i < encoded.length; i ++){
      int x;
      switch(i % 5){
        case 3: x = 36; break;
        case 2: x = 24; break;
        case 1: x = 72; break;
        case 0: x = 114; break;
        case 4: x = 111; break;
        default: x = 111; break;
      }
      encoded[i] = (char)((int)encoded[i] ^ x);
    }
    return new String(encoded).intern();
  }

  /**
   * Populator registered in init for personal contacts. Accounts where isNotResource is false get
   * the placeholder datum; any other account gets the datum of its stored personal contact, built
   * for that account.
   */
  private class PersonalContactPopulator implements TreePopulator{
    public Datum populateTree(UserAccount userClass) throws Exception{
      Datum ret;
      if(userClass.isNotResource() == false)
        ret = buildPlaceholderContact(userClass);
      else
        ret = (findPersonalContact(userClass)).createDatum(userClass, serviceContext);
      return ret;
    }
  }
}
