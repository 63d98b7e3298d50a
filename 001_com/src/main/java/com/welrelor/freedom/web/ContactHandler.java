/*
 * Serves the contact pages: runAction resolves the folder from the request, obtains a paged item
 * list and dispatches on the action name to a step that calls ContactsService, reloads the service
 * locator and forwards to a JSP. Paged lists are cached per folder under Base_BlockNav_Cache. When
 * the cached entry is a ContactSearchList whose folder id matches the request, the handler enters
 * search mode, which changes how folders, items and pages are resolved. The fields folder,
 * folderId, itemId, blockNav and inSearch are filled by runAction's early steps and read by the
 * action methods.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.support.ContactParser;

import java.io.InputStream;
import java.util.Hashtable;

class ContactHandler
  extends BasePage
{
  /**
   * Paged list for the current folder or search; it is set by loadBlockNav or prepareSearch, or
   * taken from the per-folder cache.
   */
  private ItemListBase blockNav;
  private UserEntry userKey;
  private ContactFolder folder;
  private long folderId;
  private long itemId;
  /**
   * Set by loadFolder when a cached search list matches the requested folder id; runAction clears
   * it before item actions run.
   */
  private boolean inSearch;
  
  protected void runAction(String action)
    throws Exception
  {
    getUserAccount().checkPermission("use_contacts");
    
    request.setAttribute("Manage_GroupName", "Contact");
    
    userKey = getUserKey();
    
    // EditPersonal and Search run before loadFolder because they do not use the folder field, and
    // Search builds its own result folder.
    if (action.equals(ContactServlet.editPersonalAction)) {
      editPersonal();
      return;
    }
    
    if (action.equals("Search")) {
      search();
      return;
    }
    
    // From here on folder and folderId are set. ViewBase, ViewFolder and ImportOutlook skip the
    // cache lookup below because showFolder rebuilds the list anyway.
    loadFolder();
    
    if (action.equals("ViewBase")) {
      viewBase();
      return;
    }
    
    if (action.equals("ViewFolder")) {
      viewFolder();
      return;
    }
    
    if (action.equals(ContactServlet.importOutlookAction)) {
      importOutlook();
      return;
    }
    
    // The cached list is keyed by the folder's content id and is rebuilt when it is absent, of
    // another type, or bound to a folder other than IDFolder.
    Object blockNavObject = getCachedNumber("Base_BlockNav_Cache", 
      folder.getContent());
    if ((blockNavObject == null) || 
      (!(blockNavObject instanceof ItemListBase))) {
      loadBlockNav();
    } else {
      blockNav = ((ItemListBase)blockNavObject);
      if (blockNav.getFolderId() != folderId)
      {
        loadBlockNav();
      }
    }
    if (action.equals("DeleteGroup")) {
      deleteGroup();
      return;
    }
    
    if (action.equals("CopyGroup")) {
      copyGroup();
      return;
    }
    
    if (action.equals("MoveGroup")) {
      moveGroup();
      return;
    }
    
    itemId = getLongParam("IDItem", false);
    
    // In search mode the shown folder is a temporary result folder, so item actions switch back to
    // a real folder: the root list when no item is given, otherwise the item's parent.
    if (inSearch) {
      if (itemId == 0L) {
        folder = ((ContactFolder)getList(3));
      } else {
        Contact c = getCurrentItem();
        folder = ((ContactFolder)c.getParent());
      }
      request.setAttribute("Base_Folder", folder);
      inSearch = false;
    }
    
    if (action.equals("ViewItem")) {
      viewItem();
    } else if (action.equals("EditItem")) {
      editItem();
    } else if (action.equals(ContactServlet.updateContactAction)) {
      updateContact();
    } else if (action.equals("DeleteItem")) {
      deleteItem();
    } else if (action.equals("ComposeContact")) {
      composeContact();
    } else {
      // Any unmatched action name ends here with an invalid-action error that carries the name.
      throw new ContactException(1, action);
    }
  }
  
  /**
   * Builds a temporary result folder under the root contact list, with its node id taken from
   * IDFolder. It then fills blockNav through prepareSearch and shows the search page with
   * ViewFolder as the repeat action.
   */
  private void search() throws Exception
  {
    ContactFolder tmpFolder = new ContactFolder("Search results");
    tmpFolder.setParent(getList(3));
    tmpFolder.setNodeId(getRequiredLongParam("IDFolder"));
    prepareSearch(tmpFolder);
    
    TreeNode[] items = blockNav.getItems();
    
    request.setAttribute("Base_Folder", tmpFolder);
    request.setAttribute("Base_Objects", items);
    
    request.setAttribute("Base_RepeatAction", "ViewFolder");
    
    forward2("/ContactSearch.jsp");
  }
  
  private void prepareSearch(ContactFolder folder)
    throws Exception
  {
    // SearchBaseFolderID is required; both 0 and an id that findFolderList cannot resolve fall
    // back to the root contact list as the base folder.
    long baseFolderId = getRequiredLongParam(ContactServlet.searchBaseFolderId);
    
    TreeNode baseFolder;
    
    if (baseFolderId == 0L) {
      baseFolder = (ContactFolder)getList(3);
    } else {
      baseFolder = (ContactFolder)findFolderList(baseFolderId, 3);
      if (baseFolder == null) {
        baseFolder = (ContactFolder)getList(3);
      }
    }
    
    // Each pair couples a contact field name with the request parameter holding its match text,
    // and the snapshot ends with the base folder's id path.
    NodeSnapshot snap = new NodeSnapshot(createItemRef(ContactServlet.first, ContactServlet.matchName), createItemRef(ContactServlet.company, ContactServlet.matchCompany), createItemRef("notes", ContactServlet.matchNotes), createItemRef("email", ContactServlet.matchEmail), createItemRef("address", ContactServlet.matchAddress), createItemRef("department", ContactServlet.matchDepartment), createItemRef("custom1", ContactServlet.matchCustom1), createItemRef("custom2", ContactServlet.matchCustom2), createItemRef("custom3", ContactServlet.matchCustom3), createItemRef("custom4", ContactServlet.matchCustom4), baseFolder.getIdPath());
    
    ContactSearchList cacheList = new ContactSearchList(this, BaseServlet.serviceLocator, userKey, folder, snap);
    blockNav = cacheList;
    
    String sortField = getParam("SortField", false);
    if (sortField == null) {
      request.setAttribute("Base_DefautSortField", ContactServlet.first);
      request.setAttribute("Base_DefautSortDir", "asc");
    }
    String sortDir = getParam("SortDir", false);
    int blockSize = getIntParam("BlockSize", false);
    int blockStart = getIntParam("BlockStart", false);
    cacheList.listItems(sortDir, sortField, blockSize, blockStart);
    
    // Caching the search list under the result folder's content id lets later requests reuse it
    // instead of rebuilding it.
    putCachedNumber("Base_BlockNav_Cache", folder.getContent(), cacheList);
  }
  
  private void importOutlook()
    throws Exception
  {
    // Uploads go into a new temporary folder named by the current time in milliseconds, which is
    // created through FileSystemService before saving.
    String destination = "/Temp//" + System.currentTimeMillis();
    
    BaseServlet.serviceLocator.invokeService("FileSystemService", "mkdirs", userKey, destination);
    UserAccount account = getUserAccount();
    
    int nrImported = 0;
    
    ContactFolder f = folder;
    // Every parsed contact is inserted at the current folder's id path, and nrImported counts each
    // insert for the final message.
    long[] folderPath = f.getIdPath();
    InputStream in = null; try {
      String[] fileNames = saveUploads(destination);
      for (int i = 0; i < fileNames.length; i++) {
        in = BaseServlet.serviceLocator.getResourceStore().openInputStream(account, destination + '/' + fileNames[i]);
        
        Contact[] contacts = new ContactParser().parse(in);
        
        for (int y = 0; y < contacts.length; y++) {
          BaseServlet.serviceLocator.invokeService("ContactsService", "insertContact", userKey, folderPath, contacts[y]);
          
          nrImported++;
        }
        in.close();
      }
      BaseServlet.serviceLocator.getResourceStore().removeResource(account, destination);
      showMessageWithNumber("{0} contacts imported", nrImported);
      
      BaseServlet.serviceLocator.reload();
      
      viewFolder();
    }
    catch (Exception e) {
      // Roll back and remove the temporary upload folder
      try {
        if (in != null) {
          in.close();
        }
        BaseServlet.serviceLocator.handleCode(2);
        BaseServlet.serviceLocator.getResourceStore().removeResource(account, destination);
      }
      catch (Exception ex2)
      {
        BaseServlet.logger.log(0, ex2);
      }
      // The original exception is rethrown after cleanup; a failure during cleanup is only logged,
      // so it does not replace the first error.
      throw e;
    }
  }
  
  private void deleteItem() throws Exception
  {
    long[] items = { itemId };
    
    BaseServlet.serviceLocator.invokeService("ContactsService", "delete", userKey, folder
      .getIdPath(), items);
    BaseServlet.serviceLocator.reload();
    showInfo("1 item deleted");
    viewFolder();
  }
  
  private void updateContact() throws Exception
  {
    // Copies every ContactFields name present in the request into the new contact; absent
    // parameters leave that attribute unset.
    Contact contact = new Contact();
    Hashtable table = contact.getAttributes();
    
    for (int i = 0; i < ContactFields.FIELD_NAMES.length; i++) {
      String param = getParam(ContactFields.FIELD_NAMES[i], false);
      if (param != null) {
        table.put(ContactFields.FIELD_NAMES[i], param);
      }
    }
    
    if (contact.getFullName().length() == 0) {
      throw new LocalizedException("Invalid name (empty)");
    }
    // complete marks the save as done. itemId 0 inserts a new contact into the current folder. An
    // id equal to the session's personal id saves personal details. Any other id updates the
    // existing contact at its own id path.
    boolean complete = itemId == 0L;
    boolean personal = false;
    
    if (complete)
    {
      contact = (Contact)BaseServlet.serviceLocator
        .invokeService("ContactsService", "insertContact", userKey, folder
        .getIdPath(), contact);
      showInfo("Contact added");
    }
    
    Long personalId;
    if (!complete) {
      // The personal id comes from the session, where editPersonal or ContactServlet.getPersonalId
      // stores it; without it every nonzero id is saved as an ordinary contact.
      personalId = (Long)getSessionAttribute(ContactServlet.personalIdKey, false);
      if ((personalId != null) && (itemId == personalId.longValue())) {
        contact = (Contact)
          BaseServlet.serviceLocator.invokeService("ContactsService", "savePersonalContact", userKey, contact);
        showInfo("Personal details updated");
        setSessionAttribute("Base_FullName", contact.getFullName());
        personal = true;
        complete = true;
      }
    }
    
    if (!complete) {
      long[] folderPath = getCurrentItem().getIdPath();
      contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "saveContact", userKey, contact, folderPath);
      
      showInfo("Contact saved");
    }
    
    BaseServlet.serviceLocator.reload();
    if (personal) {
      forward2("/Main.jsp");
    } else {
      viewFolder();
    }
  }
  
  private void moveGroup()
    throws Exception
  {
    // Moves the selected ids to IDFolderDest. It then reloads, rebuilds tree 3 and resolves the
    // current folder again by its content id, so viewFolder shows the updated contents; copyGroup
    // and deleteGroup follow the same sequence.
    long[] items = getSelectedIds();
    long destId = getRequiredLongParam("IDFolderDest");
    ContactFolder destFolder = (ContactFolder)getFolderList(destId, 3);
    
    BaseServlet.serviceLocator.invokeService("ContactsService", "move", userKey, 
      folder.getIdPath(), destFolder.getIdPath(), items);
    BaseServlet.serviceLocator.reload();
    loadTree(3);
    folder = ((ContactFolder)getFolderList(folder.getContent(), 3));
    showFormattedInfo("{0} item(s) moved to '{1}'", new Object[] {new Integer(items.length), destFolder
      .resolveName(getLocale()) });
    viewFolder();
  }
  
  private void copyGroup()
    throws Exception
  {
    long[] items = getSelectedIds();
    long destId = getRequiredLongParam("IDFolderDest");
    ContactFolder destFolder = (ContactFolder)getFolderList(destId, 3);
    
    BaseServlet.serviceLocator.invokeService("ContactsService", "copy", userKey, 
      folder.getIdPath(), destFolder.getIdPath(), items);
    BaseServlet.serviceLocator.reload();
    loadTree(3);
    folder = ((ContactFolder)getFolderList(folder.getContent(), 3));
    showFormattedInfo("{0} item(s) copied to '{1}'", new Object[] {new Integer(items.length), destFolder
      .resolveName(getLocale()) });
    viewFolder();
  }
  
  private void deleteGroup()
    throws Exception
  {
    long[] items = getSelectedIds();
    
    BaseServlet.serviceLocator.invokeService("ContactsService", "delete", userKey, folder
      .getIdPath(), items);
    BaseServlet.serviceLocator.reload();
    loadTree(3);
    folder = ((ContactFolder)getFolderList(folder.getContent(), 3));
    showMessageWithNumber("{0} item(s) deleted", items.length);
    viewFolder();
  }
  
  private void composeContact()
    throws Exception
  {
    // Prefills an unsaved contact from the request and attaches it to the current folder so the
    // edit page opens with those values; no service is called here.
    Contact contact = new Contact();
    Hashtable table = contact.getAttributes();
    
    for (int i = 0; i < ContactFields.FIELD_NAMES.length; i++) {
      String param = getParam(ContactFields.FIELD_NAMES[i], false);
      if (param != null) {
        table.put(ContactFields.FIELD_NAMES[i], param);
      }
    }
    contact.setParent(folder);
    request.setAttribute("Base_Item", contact);
    
    forward2("/ContactEdit.jsp");
  }
  
  private void editPersonal()
    throws Exception
  {
    Contact contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "getPersonalContact", userKey);
    // The personal contact's id goes into the session; updateContact compares IDItem against it to
    // choose the personal save.
    setSessionAttribute(ContactServlet.personalIdKey, new Long(contact.getContent()));
    request.setAttribute("Base_Item", contact);
    forward2("/PersonalInfoEdit.jsp");
  }
  
  private void editItem() throws Exception
  {
    TreeNode item = getCurrentItem();
    request.setAttribute("Base_Item", item);
    item.setParent(folder);
    forward2("/ContactEdit.jsp");
  }
  
  private void viewItem() throws Exception
  {
    TreeNode item = getCurrentItem();
    request.setAttribute("Base_Item", item);
    item.setParent(folder);
    forward2("/ContactView.jsp");
  }
  
  private Contact getCurrentItem() throws Exception {
    // If the item is not in the loaded block, ensureLoaded is asked to fetch it and the lookup is
    // retried; the result can still be null.
    Contact contact = (Contact)blockNav.findItem(itemId);
    
    if (contact == null) {
      blockNav.ensureLoaded(itemId);
      contact = (Contact)blockNav.findItem(itemId);
    }
    return contact;
  }
  
  private void showFolder(String req)
    throws Exception
  {
    loadBlockNav();
    
    TreeNode[] items = blockNav.getItems();
    request.setAttribute("Base_Objects", items);
    
    // The folder's children are replaced by the subfolders found among the listed items; contacts
    // reach the page only through Base_Objects.
    folder.removeAllChildren();
    for (int i = 0; i < items.length; i++) {
      TreeNode node = items[i];
      if ((node instanceof ContactFolder))
        folder.addChild(node);
    }
    request.setAttribute("Base_RepeatAction", req);
    
    if (inSearch) {
      forward2("/ContactSearchFolder.jsp");
    } else {
      forward2("/ContactFolder.jsp");
    }
  }
  
  private void viewFolder() throws Exception {
    showFolder("ViewFolder");
  }
  
  private void viewBase() throws Exception {
    showFolder("ViewBase");
  }
  
  private void loadBlockNav() throws Exception
  {
    String sortField = getParam("SortField", false);
    if (sortField == null) {
      request.setAttribute("Base_DefautSortField", ContactServlet.first);
    }
    String sortDir = getParam("SortDir", false);
    int blockSize = getIntParam("BlockSize", false);
    int blockStart = getIntParam("BlockStart", false);
    
    String searchFilter = getParam(ContactServlet.searchFilter, false);
    // In search mode the cached search list is reused as it is; otherwise a new ContactItemList,
    // filtered by the optional SearchFilter, replaces the cache entry.
    if (inSearch) {
      blockNav = ((ContactSearchList)getCachedNumber("Base_BlockNav_Cache", folder.getContent()));
    } else {
      blockNav = new ContactItemList(this, BaseServlet.serviceLocator, userKey, folder, searchFilter);
      putCachedNumber("Base_BlockNav_Cache", folder.getContent(), blockNav);
    }
    
    TreeNode[] nodes = blockNav.listItems(sortDir, sortField, blockSize, blockStart);
    // Only an ordinary listing reparents nodes to the folder; search results keep their own
    // parents, which runAction uses to find an item's real folder.
    if (!inSearch)
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].setParent(folder);
      }
  }
  
  private void loadFolder() throws Exception {
    folderId = getLongParam("IDFolder", false);
    if (folderId == 0L) {
      folder = ((ContactFolder)getList(3));
    } else {
      Object blockNavObject = getCachedNumber("Base_BlockNav_Cache", folderId);
      // A cached ContactSearchList for the same folder id means the request continues a search, so
      // its result folder is used and inSearch is set.
      if ((blockNavObject != null) && 
        ((blockNavObject instanceof ContactSearchList)) && 
        (((ContactSearchList)blockNavObject).getFolderId() == folderId))
      {
        folder = ((ContactSearchList)blockNavObject).getFolder();
        inSearch = true;
      } else {
        folder = ((ContactFolder)getFolderList(folderId, 3));
      }
    }
    request.setAttribute("Base_Folder", folder);
  }
  
  ContactHandler(ContactServlet servlet) {
    super(servlet);
  }
}
