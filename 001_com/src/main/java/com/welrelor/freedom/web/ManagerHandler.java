/*
 * Handles the administration requests for domains, communities, users and user classes. runAction
 * first resolves IDDomain and IDFolder, falling back to the session user's own domain and
 * community, loads them into request attributes and then dispatches on the action name. Each
 * changing action calls CommunityManagerService through the service locator, commits, sets a
 * status message and renders a listing through one of the view methods. The fields set in
 * runAction are read by the action methods, so those methods work only after runAction. Listings
 * are block lists cached under "Base_BlockNav_Cache", and the edit methods reuse a cached list to
 * find the item being edited.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextBuilder;

import java.io.InputStream;
import java.util.Collection;

import javax.servlet.ServletRequest;

class ManagerHandler extends BasePage {

    /**
     * Loaded in runAction only for a nonzero folderId; viewFolder, setManager, loadSelectedUser
     * and createFolderBlockNav dereference it, so they need a community to have been resolved.
     */
    private CommunityFolder folder;
    /**
     * Set from IDItem in runAction for EditItem, UpdateUser and DeleteUser, and from the single
     * selection in setManager; 0 means a new user.
     */
    private long itemId;
    private UserEntry session;
    private long domainId;
    private long folderId;


    /**
     * SearchUser and ViewBase return before any domain or community is resolved, so they run with
     * domainId and folderId at 0 and folder null.
     */
    protected void runAction(String action) throws Exception {
        request.setAttribute("Manage_GroupName", "User");
        session = getUserKey();
        if (action.equals("SearchUser")) {
            searchUser();
            return;
        } else if (action.equals("ViewBase")) {
            viewBase();
            return;
        }
        domainId = getLongParam("IDDomain", false);
        // UpdateDomain and EditDomain keep a zero domainId, which those methods treat as creating
        // a new domain rather than defaulting to the user's own.
        if (domainId == 0 && !action.equals("UpdateDomain") && !action.equals("EditDomain")) {
            // default to the domain of the session's user
            domainId = BaseServlet.serviceLocator.getDomainDao().findUserByInfo(session).getDomainId();
        }
        if (domainId != 0) {
            Session2 d = (Session2) BaseServlet.serviceLocator.callService("CommunityManagerService", "getDomain",
                    session, new Long(domainId));
            request.setAttribute("UserManager_domain", d);
        }
        folderId = getLongParam("IDFolder", false);
        // Likewise, a zero folderId under UpdateCommunity and EditFolder means a new community.
        if (folderId == 0 && !action.equals("UpdateCommunity") && !action.equals("EditFolder")) {
            // default to the folder of the session's user
            folderId = BaseServlet.serviceLocator.getDomainDao().findUserByInfo(session).getCommunityId();
        }
        if (folderId != 0) {
            folder = (CommunityFolder) BaseServlet.serviceLocator.callService("CommunityManagerService", "getCommunity", session, new Long(folderId));
            request.setAttribute("Base_Folder", folder);
        }
        if (action.equals("ViewDomain")) {
            viewDomain();
        } else if (action.equals("ViewManagedCommunitites")) {
            viewManagedCommunities();
        } else if (action.equals("UpdateDomain")) {
            updateDomain();
        } else if (action.equals("EditDomain")) {
            editDomain();
        } else if (action.equals("DeleteDomain")) {
            deleteDomain();
        } else if (action.equals("BulkCreate")) {
            bulkCreateUsers();
        } else if (action.equals("ViewFolder")) {
            viewFolder();
        } else if (action.equals("DeleteGroupUser")) {
            deleteGroupUsers();
        } else if (action.equals("DeleteGroupCommunity")) {
            deleteGroupCommunities();
        } else if (action.equals("SetManager")) {
            setManager();
        } else if (action.equals("DeleteCommunity")) {
            deleteCommunity();
        } else if (action.equals("EditFolder")) {
            editFolder();
        } else if (action.equals("UpdateCommunity")) {
            updateCommunity();

        } else if (action.equals("MoveGroup")) {
            moveGroup();
        } else if (action.equals("EditUserClass")) {
            editUserClass();

        } else if (action.equals("ViewUserClass")) {
            viewUserClasses();
        } else if (action.equals("DeleteUserClass")) {
            deleteUserClass();

        } else if (action.equals("UpdateUserClass")) {
            updateUserClass();
        } else {
            // the remaining actions take an IDItem parameter
            itemId = getRequiredLongParam("IDItem");
            if (action.equals("EditItem")) {
                editItem();
            } else if (action.equals("UpdateUser")) {
                updateUser();
            } else if (action.equals("DeleteUser")) {
                deleteUser();
            } else {
                // An unrecognised action name ends in a ContactException carrying code 1 and the
                // name.
                throw new ContactException(1, action);
            }
        }
    }


    /**
     * The user-class actions are dispatched before IDItem is read into itemId, so each reads
     * IDItem itself; here the class is removed from the current domain and the list is shown
     * again.
     */
    private void deleteUserClass() throws Exception {
        long classId = getRequiredLongParam("IDItem");
        BaseServlet.serviceLocator.callService("CommunityManagerService", "removeUserClass",
                getUserKey(), new Long(domainId), new Long(classId));
        BaseServlet.serviceLocator.commit();
        viewUserClasses();
    }


    private void editUserClass() throws Exception {
        long classId = getRequiredLongParam("IDItem");
        UserPermissions item;
        // Class id 0 yields an empty UserPermissions for a new class; otherwise the class is
        // looked up within the current domain.
        if (classId == 0) {
            item = new UserPermissions("", "");
        } else {
            item = BaseServlet.serviceLocator.getDomainDao().findByCommunityAndId(domainId, classId);
        }
        request.setAttribute("Base_Item", item);
        forward2("/UserClassEdit.jsp");
    }


    private void updateUserClass() throws Exception {
        long classId = getRequiredLongParam("IDItem");
        // The names selected in the form are stored with the class, together with its id and the
        // required UserClassName.
        String[] methods = getSelectedNames(true);
        UserPermissions item = new UserPermissions(classId, getRequiredParam("UserClassName"), methods);
        BaseServlet.serviceLocator.callService("CommunityManagerService", "updateUserClass",
                getUserKey(), new Long(domainId), item);
        BaseServlet.serviceLocator.commit();
        showInfo("Object updated");
        viewUserClasses();
    }


    private void viewUserClasses() throws Exception {
        loadUserClasses();
        forward2("/UserClassList.jsp");
    }


    private void loadUserClasses() throws Exception {
        Collection classes =
                BaseServlet.serviceLocator.getDomainDao().findByCommunity(domainId);
        // A typed array is handed to the JSP; an empty result gives a zero-length array.
        UserPermissions[] array = (UserPermissions[]) classes.toArray(new UserPermissions[classes.size()]);
        request.setAttribute("UserManager_userclasses", array);
    }


    /**
     * Imports user accounts from uploaded text files. The uploads are saved into a temporary
     * folder named after the current time in milliseconds, and each file is read character by
     * character into records. Each record is handed to communityService, or skipped when a user of
     * that name already exists in the domain. Afterwards the temporary folder is removed, a count
     * message is shown and the domain is listed.
     */
    private void bulkCreateUsers() throws Exception {
      String tempPath = "/Temp//" + System.currentTimeMillis();
      BaseServlet.serviceLocator.callService("FileSystemService", "mkdirs",
              this.session, tempPath);
      String[] names = saveUploads(tempPath);

      // Counts records, not text lines: it starts at 1, rises after each complete record and is
      // not reset between files, so the error message points at the record that failed.
      int lineNumber  = 1;
      UserAccount currentFolder = getUserAccount();
      int newUsers = 0;
      int skippedUsers = 0;
      InputStream in = null;
      TextBuilder sb = new TextBuilder();
      DomainDao userDao = BaseServlet.serviceLocator.getDomainDao();
      // The record handler is a static field shared on CommunityManagerServlet, set to a
      // PersonalContactSaver on first use; its getCode gives the number of fields per record.
      if (CommunityManagerServlet.communityService == null) {
        CommunityManagerServlet.communityService = new PersonalContactSaver();
      }

      try {
        for (int index = 0; index < names.length; index++) {
          String fullName = tempPath + '/' + names[index];
          in = BaseServlet.serviceLocator.getResourceStore().openInputStream(
                currentFolder, fullName);

          int fieldCount = CommunityManagerServlet.communityService.getCode();
          int fields = 0;
          // A record is complete only when fieldCount fields are collected, regardless of line
          // breaks. With fieldCount 3, the text "a,b" followed by "c" on the next line forms one
          // record [a, b, c], and a longer line spills its extra fields into the next record.
          String[] item = new String[fieldCount];
          boolean atEnd = false;
          while (!atEnd) {
            int ch = in.read();
            if (ch == -1) {
              // When the file ends between records with nothing buffered, reading stops without
              // adding a field; otherwise the end of file acts as one more line break.
              if (fields == 0 && sb.length() == 0) {
                break;
              }
              // the last line has no line break, so the end of the file ends it
              atEnd = true;
              ch = '\n';
            }
            char schar = (char) ch;
            // fields are separated by ',', ';' or a line break
            if (schar == ',' || schar == ';' || schar == '\n') {
              item[fields++] = sb.toString();
              sb = TextBuilder.create();
              if (fields == fieldCount) {
                // The service locator is switched to state 2 for each record and flushed after it;
                // state 1 is restored once all files are read.
                BaseServlet.serviceLocator.setState(2);

                UserAccount user = userDao.findUserByNameAndCommunity(item[1], domainId);
                if (user == null) {
                  // The first field names the community and the second the user. A community name
                  // that matches the current community's name, ignoring case, takes that exact
                  // spelling; any other name is lowercased. If the current community is named
                  // "Main", "MAIN" becomes "Main" while "Sales" becomes "sales".
                  String domainName = item[0];
                  String profileName = Community.getCurrent().getName5();
                  if (domainName.toLowerCase().equals(profileName.toLowerCase())) {
                    domainName = profileName;
                  } else {
                    domainName = domainName.toLowerCase();
                  }
                  Community folder = userDao.findCommunityByNameAndDomain(domainName, domainId);
                  // Missing communities are created on demand with the domain's disk quota and the
                  // domain's administrator (manager 0) as manager. Later records naming the same
                  // community then find it.
                  if (folder == null) {
                    // create the missing community
                    folder = userDao.createCommunity(userDao.findUserDomainByKey(domainId),
                            domainName, "", 0L, userDao.findUserById(domainId).getDiskQuota(), -1L);
                  }
                  // The record, the found or new community and the request go to
                  // communityService.invoke, and the record is counted as a new user.
                  CommunityManagerServlet.communityService.invoke(userDao, folder, item, request, domainId);
                  newUsers++;
                } else {
                  LeveledLogger.getInstance().log(133, "Skipping creation of user " +
                          item[1] + " because already existing");
                  skippedUsers++;
                }
                BaseServlet.serviceLocator.flush();
                fields = 0;
                lineNumber++;
              }
            } else if (schar != '\r') {
              sb.append(schar);
            }
          }
          in.close();
        }
        BaseServlet.serviceLocator.setState(1);
        currentFolder = getUserAccount();
        BaseServlet.serviceLocator.getResourceStore().removeResource(currentFolder, tempPath);
        if (skippedUsers > 0) {
          showFormattedInfo("{0} new user accounts created, {1} skipped because already existed",
                  new Object[] { new Integer(newUsers), new Integer(skippedUsers) });
        } else {
          showMessageWithNumber("{0} new user accounts created", newUsers);
        }
        BaseServlet.serviceLocator.commit();
        viewDomain();
      } catch (Exception ex) {
        // Any failure is rethrown as a FormattedError naming the record number and the original
        // message, with the original exception kept as its cause.
        FormattedError e2 = new FormattedError("Error in line {0}: {1}",
                new Object[] { new Integer(lineNumber), ex.getMessage() });
        e2.initCause(ex);
        throw e2;
      } finally {
        // Cleanup runs on success and failure alike: the stream is closed, the state is set to 2
        // and the temporary folder is removed. Failures here are only logged, so they do not
        // replace the exception being thrown.
        try {
          if (in!= null) {
            in.close();
          }
          BaseServlet.serviceLocator.setState(2);
          BaseServlet.serviceLocator.getResourceStore().removeResource(currentFolder, tempPath);
        } catch (Exception ignore) {
          BaseServlet.logger.log(0, ignore);
        }
      }
    }


    /**
     * Deletes only the current domain, and removes the domain attribute set in runAction before
     * listing all domains.
     */
    private void deleteDomain() throws Exception {
      long[] domains = { domainId };
      BaseServlet.serviceLocator.callService("CommunityManagerService", "deleteDomains", session, domains);
      BaseServlet.serviceLocator.commit();
      showInfo("Domain deleted");
      request.removeAttribute("UserManager_domain");
      viewBase();
    }


    /**
     * Deletes the current community and lists the communities of its domain.
     */
    private void deleteCommunity() throws Exception {
      long[] domains = { folderId };
      BaseServlet.serviceLocator.callService("CommunityManagerService", "deleteCommunities", session, domains);
      BaseServlet.serviceLocator.commit();
      showInfo("Community deleted");
      viewDomain();
    }

    /**
     * Form fields go into a Session2: the disk quota via setEndTime and the description via
     * setTitle. A zero domainId means create, which also requires Password1 and Password2 to match
     * and passes that password to addDomain.
     */
    private void updateDomain() throws Exception {
      Session2 d = new Session2();
      d.setEndTime(getRequiredLongParam("DomainDiskQuota"));
      d.setNodeId(domainId);
      d.setTitle(getDecodedParam("DomainDescription"));
      d.setName(getRequiredParam("DomainName"));
      boolean create = domainId == 0;
      TreeNode savedDomain;
      if (create) {
        String pass = getRequiredParam("Password1");
        if (!pass.equals(getRequiredParam("Password2"))) {
          throw new LocalizedException("Passwords don't match");
        }
        savedDomain = (Session2)
                BaseServlet.serviceLocator.callService("CommunityManagerService", "addDomain", session, d, pass);
      } else {
        savedDomain = (Session2) BaseServlet.serviceLocator.callService(
              "CommunityManagerService", "updateDomain", session, d);
      }
      BaseServlet.serviceLocator.commit();
      // For a new domain, its id is read from the saved object into domainId, so viewDomain lists
      // the communities of that domain.
      if (domainId == 0) {
        showInfo("Domain created");
        domainId = savedDomain.getContent();
        request.setAttribute("UserManager_domain", savedDomain);
        viewDomain();
      } else {
        showInfo("Domain updated");
        request.removeAttribute("UserManager_domain");
        viewBase();
      }
    }


    /**
     * Form fields go into a CommunityFolder: the disk quota via setJoined, the owning domain via
     * setExpires and the description via setUrl. A zero folderId creates the community; otherwise
     * the manager name is set as well.
     */
    private void updateCommunity() throws Exception {
      CommunityFolder folder2 = new CommunityFolder();
      folder2.setJoined(getRequiredLongParam("CommunityDiskQuota"));
      folder2.setNodeId(folderId);
      folder2.setExpires(domainId);
      folder2.setUrl(getDecodedParam("CommunityDescription"));
      folder2.setName(getRequiredParam("CommunityName"));
      boolean create = folderId == 0;
      CommunityFolder db_folder;
      if (create) {
        db_folder = (CommunityFolder)
                BaseServlet.serviceLocator.callService("CommunityManagerService", "addCommunity", session, folder2);
      } else {
        String fullName = null;
        // The manager comes from IDManager when it is given, parsed as a number (a non-numeric
        // value throws NumberFormatException), and otherwise from the required ManagerName text.
        // The name ends up in setDescription, the same field setManager writes.
        String login = getParam("IDManager", false);
        if (login == null) {
          fullName = getRequiredParam("ManagerName");
        } else {
          long id = Long.parseLong(login);
          UserAccount user;
          if (id == 0) {
            // id 0 stands for the session's own user
            user = BaseServlet.serviceLocator.getDomainDao().findUserById(session.timestamp);
          } else {
            user = BaseServlet.serviceLocator.getDomainDao().findUserByKey(id);
          }
          fullName = user.getName();
        }
        folder2.setDescription(fullName);
        db_folder = (CommunityFolder) BaseServlet.serviceLocator.callService(
              "CommunityManagerService", "updateCommunity", session, folder2);
      }
      BaseServlet.serviceLocator.commit();
      // After a create, folderId and folder are switched to the saved community, so viewFolder
      // lists its users.
      if (folderId == 0) {
        showInfo("Community created");
        folderId = db_folder.getContent();
        folder = db_folder;
        request.setAttribute("Base_Folder", folder);
        viewFolder();
      } else {
        showInfo("Community updated");
        viewDomain();
      }
    }


    /**
     * Shows the community form. A zero folderId puts a fresh CommunityFolder in Base_Folder; for
     * an existing community the form reads the Base_Folder set in runAction. The lookup below
     * reuses the community list cached under "domain" plus domainId, or builds and caches a new
     * one.
     */
    private void editFolder() throws Exception {
        CommunityFolder f = null;
        if (folderId == 0) {
            f = new CommunityFolder();
            request.setAttribute("Base_Folder", f);
        } else {
            BlockList blockNavigator = (BlockList) getCachedObject("Base_BlockNav_Cache", (Object) ("domain" + domainId));
            BlockCache blockCache;
            if (blockNavigator instanceof OwnedCommunityList) {
                blockCache = (OwnedCommunityList) blockNavigator;
            } else {
                // A fresh list also replaces the cache entry, since createCommunityBlockNav stores
                // it.
                blockCache = createCommunityBlockNav(false);
                try {
                	// find item in cache
                	blockCache.ensureLoaded(folderId);
                } catch (ObjectNotFoundException ignore) {
                    // Item not in cache, try to load folder from server
                    f = (CommunityFolder) BaseServlet.serviceLocator.callService(
                          "CommunityManagerService", "getCommunity", session, new Long(folderId));
                }
            }
            // Unless fetched from the server, looked up in the block cache first. When it is
            // absent, that block is loaded and the lookup repeated.
            if (f == null) {
                f = (CommunityFolder) blockCache.findItem(folderId);
                if (f == null) {
                    blockCache.ensureLoaded(folderId);
                    f = (CommunityFolder) blockCache.findItem(folderId);
                }
            }
        }

        forward2("/CommunityEdit.jsp");
    }


    /**
     * Follows the same steps as editFolder, for domains, using the list cached under
     * "admindomains". A zero domainId puts an empty Session2 in Base_Folder; an existing domain is
     * already in UserManager_domain from runAction.
     */
    private void editDomain() throws Exception {
        Session2 f = null;
        if (domainId == 0) {
            f = new Session2();
            request.setAttribute("Base_Folder", f);
        } else {
          BlockList blockNavigator = (BlockList) getCachedObject("Base_BlockNav_Cache", (Object) "admindomains");
          BlockCache blockCache;
          if (blockNavigator instanceof DomainBlockLister) {
            blockCache = (DomainBlockLister) blockNavigator;
          } else {
            blockCache = createDomainBlockNav();
            try {
              // find item in cache
              blockCache.ensureLoaded(domainId);
            } catch (ObjectNotFoundException ignore) {
              // Item not in cache, try to load domain from server
              f = (Session2) BaseServlet.serviceLocator.callService(
                      "CommunityManagerService", "getDomain", session, new Long(domainId));
            }
          }
            // Unless fetched from the server, looked up in the block cache first. When it is
            // absent, that block is loaded and the lookup repeated.
            if (f == null) {
                f = (Session2) blockCache.findItem(domainId);
                if (f == null) {
                    blockCache.ensureLoaded(domainId);
                    f = (Session2) blockCache.findItem(domainId);
                }
            }
        }

        forward2("/DomainEdit.jsp");
    }


    /**
     * Deletes the user given by IDItem and lists the current community again.
     */
    private void deleteUser() throws Exception {
        long[] ids = { itemId };
        BaseServlet.serviceLocator.callService("CommunityManagerService", "deleteUsers", session, ids);
        BaseServlet.serviceLocator.commit();
        showInfo("User deleted");
        viewFolder();
    }


    /**
     * Form fields go into a Contact2: the checked password via setEmail, the disk quota via
     * setLastContact and the domain via setLastSeen. The record type is the id of the user class
     * named by UserClassId within the domain. The user name is read only when creating, so an
     * update keeps the existing name.
     */
    private void updateUser() throws Exception {
      Contact2 user = new Contact2();
      String pass = getRequiredParam("Password1");
      if (!pass.equals(getRequiredParam("Password2"))) {
        throw new LocalizedException("Passwords don't match");
      }
      user.setEmail(pass);
      user.setLastContact(getRequiredLongParam("UserDiskQuota"));
      user.setNodeId(itemId);
      user.setLastSeen(domainId);
      user.setRecordType(BaseServlet.serviceLocator.getDomainDao().findByCommunityAndName(domainId, getRequiredParam("UserClassId")).getContent());
      boolean create = itemId == 0;
      TreeNode user2;
      if (create) {
        user.setName(getRequiredParam("UserName"));
        // New users are added to the community in folderId.
        user2 = (Contact2)
            BaseServlet.serviceLocator.callService("CommunityManagerService", "addUser", session, user, new Long(folderId));
      } else {
        user2 = (Contact2) BaseServlet.serviceLocator.callService(
              "CommunityManagerService", "updateUser", session, user);
      }
      BaseServlet.serviceLocator.commit();
      // After the commit, the saved user's key is looked up so that user's personal contact can be
      // loaded and edited.
      UserEntry userkey =
        BaseServlet.serviceLocator.getDomainDao().findUserByKey(user2.getContent()).getUserEntry();
  
      Contact userContact = (Contact) BaseServlet.serviceLocator.callService(
            "ContactsService", "getPersonalContact", userkey);
      // Each of first, middle and last is written only when its parameter is present, so an absent
      // field leaves the stored value as it was.
      String value = getParam("first", false);
      if (value != null) {
        userContact.setAttribute("first", value);
      }
      value = getParam("middle", false);
      if (value != null) {
        userContact.setAttribute("middle", value);
      }
      value = getParam("last", false);
      if (value != null) {
        userContact.setAttribute("last", value);
      }
      BaseServlet.serviceLocator.callService("ContactsService",
            "savePersonalContact", userkey, userContact);
      if (itemId == 0) {
        showInfo("User created");
      } else {
        showInfo("User updated");
      }
      viewFolder();
    }


    /**
     * Exactly one user must be selected. The selection becomes itemId, and that user's name is
     * written into the community's description field, the field updateCommunity fills with the
     * manager name.
     */
    private void setManager() throws Exception {
        long[] set = getSelectedIds();
        if (set.length != 1) {
            throw new LocalizedException("A community can have only one manager");
        }
        itemId = set[0];
        TreeNode item;
        item = loadSelectedUser();

        folder.setDescription(item.getName2());
        BaseServlet.serviceLocator.callService(
                "CommunityManagerService", "updateCommunity", session, folder);
        BaseServlet.serviceLocator.commit();
        showFormattedMessage("Manager role assigned to user '{0}'", item.getName2());
        viewFolder();
    }


    /**
     * A zero itemId gives a blank Contact2 tied to the current domain. Otherwise the user is
     * loaded through the cached list and their personal contact is put in the request for the
     * form. The domain's user classes are loaded for the form in both cases.
     */
    private void editItem() throws Exception {
        Contact2 item;
        if (itemId == 0) {
            item = new Contact2(0L, "", "", "", 0L, -1L, 0L, 89L);
            item.setLastSeen(domainId);
        } else {
            item = loadSelectedUser();
            UserEntry userkey =
                BaseServlet.serviceLocator.getDomainDao().findUserByKey(item.getContent()).getUserEntry();
            Contact userContact = (Contact) BaseServlet.serviceLocator.callService(
                  "ContactsService", "getPersonalContact", userkey);
            request.setAttribute("UserManager_usercontact", userContact);
        }

        request.setAttribute("Base_Item", item);
        loadUserClasses();

        forward2("/UserEdit.jsp");
    }


    /**
     * Finds itemId in the user list cached under the community's id, the same key
     * createFolderBlockNav uses, so a list left by an earlier ViewFolder is reused. Without one, a
     * fresh list is built; if ensureLoaded reports the item missing, it is fetched from the
     * service instead.
     */
    private Contact2 loadSelectedUser() throws Exception {
        BlockList blockNavigator = (BlockList) getCachedObject("Base_BlockNav_Cache", folder.getContent());
        BlockCache blockCache;
        Contact2 item = null;
        if (blockNavigator instanceof UserBlockList) {
            blockCache = (UserBlockList) blockNavigator;
        } else {
            blockCache = createFolderBlockNav();
            try {
                // find item in cache
                blockCache.ensureLoaded(itemId);
            } catch (ObjectNotFoundException ignore) {
                // Item not in cache, try to load item from server
                item = (Contact2) BaseServlet.serviceLocator.callService(
                      "CommunityManagerService", "getUser", session, new Long(itemId));
            }
        }
        // When the service was not used, the item is looked up; if it is absent, its block is
        // loaded and the lookup repeated, and an ObjectNotFoundException at this point propagates.
        if (item == null) {
            item = (Contact2) blockCache.findItem(itemId);
            if (item == null) {
                blockCache.ensureLoaded(itemId);
                item = (Contact2) blockCache.findItem(itemId);
            }
        }
        return item;
    }


    private String emptyIfNull(String str) {
        return str == null ? "" : str;
    }


    /**
     * Moves the selected users to the community named by NameFolderDest; the reported count is the
     * number selected.
     */
    private void moveGroup() throws Exception {
        long[] set = getSelectedIds();
        String domain = getRequiredParam("NameFolderDest");
        BaseServlet.serviceLocator.callService("CommunityManagerService", "moveUsers", session, set, domain);
        BaseServlet.serviceLocator.commit();
        showFormattedInfo("{0} user(s) moved to community '{1}'",
                new Object[] { new Integer(set.length), domain });
        viewFolder();
    }


    private void deleteGroupCommunities() throws Exception {
        long[] set = getSelectedIds();
        BaseServlet.serviceLocator.callService("CommunityManagerService", "deleteCommunities", session, set);
        BaseServlet.serviceLocator.commit();
        // The message counts the ids sent, not a result returned by the service.
        showMessageWithNumber("{0} communities deleted", set.length);
        viewDomain();
    }


    private void deleteGroupUsers() throws Exception {
        long[] set = getSelectedIds();
        BaseServlet.serviceLocator.callService("CommunityManagerService", "deleteUsers", session, set);
        BaseServlet.serviceLocator.commit();
        showMessageWithNumber("{0} user(s) deleted", set.length);
        viewFolder();
    }


    /**
     * Lists only the communities the session user manages. It caches under the same "domain" plus
     * domainId key as the full domain list, so whichever list was built last occupies that entry.
     */
    private void viewManagedCommunities() throws Exception {
        CommunityList blockCache = createCommunityBlockNav(true);
        TreeNode[] entries = blockCache.getItems();
        request.setAttribute("Base_Objects", entries);
        request.setAttribute("Base_RepeatAction", "ViewDomain");
        forward2("/CommunityManagerBase.jsp");
    }


    private void viewDomain() throws Exception {
        UserAccount folder = getUserAccount();
        // Users who are not administrators see only the communities they manage.
        if (!folder.isAdmin()) {
            viewManagedCommunities();
            return;
        }
        BlockCache blockCache = createCommunityBlockNav(false);
        TreeNode[] entries = blockCache.getItems();
        request.setAttribute("Base_Objects", entries);
        request.setAttribute("Base_RepeatAction", "ViewDomain");
        forward2("/CommunityBase.jsp");
    }


    /**
     * Lists all domains; the listing's repeated action is ViewBase with folder id 0.
     */
    private void viewBase() throws Exception {

        BlockCache blockCache = createDomainBlockNav();
        TreeNode[] entries = blockCache.getItems();
        request.setAttribute("Base_Objects", entries);
        request.setAttribute("Base_RepeatAction", "ViewBase");
        request.setAttribute("Base_RepeatIdFolder", "0");

      forward2("/DomainBase.jsp");
    }


    private DomainBlockLister createDomainBlockNav() throws Exception {
        DomainBlockLister blockLister =
          new DomainBlockLister(this, BaseServlet.serviceLocator, session);

        // The lister is cached before loading, so editDomain can find it later.
        putCachedObject("Base_BlockNav_Cache", "admindomains", blockLister);

        // Without SortField, the JSP is told the default sort field is name and the null is passed
        // on to the lister; sort direction, block size and block start come from optional
        // parameters.
        String sortField = getParam("SortField", false);
        if (sortField == null) {
            request.setAttribute("Base_DefautSortField", "name");
        }
        blockLister.listDomains(getParam("SortDir", false),
                sortField, getIntParam("BlockSize", false),
                getIntParam("BlockStart", false));
        return blockLister;
    }


    private CommunityList createCommunityBlockNav(boolean onlyManagedByMe) throws Exception {
       CommunityList list;
        // True selects the communities the session user manages; false selects all communities of
        // domainId.
        if (onlyManagedByMe) {
            list = new ManagerCommunityList(this,
                    BaseServlet.serviceLocator, session);
        } else {
            list = new OwnedCommunityList(this,
                    BaseServlet.serviceLocator, session, domainId);
        }
        putCachedObject("Base_BlockNav_Cache", "domain" + domainId, list);
        String sortField = getParam("SortField", false);
        if (sortField == null) {
            request.setAttribute("Base_DefautSortField", "name");
        }
        list.loadSortedBlock(getParam("SortDir", false), sortField,
                getIntParam("BlockSize", false), getIntParam("BlockStart", false));
        return list;
    }


    private void viewFolder() throws Exception {
        BlockCache blockCache = createFolderBlockNav();
        TreeNode[] entries = blockCache.getItems();
        request.setAttribute("Base_Objects", entries);
        request.setAttribute("Base_RepeatAction", "ViewFolder");
        forward2("/CommunityView.jsp");
    }


    private void searchUser() throws Exception {
        throw new Exception("Not implemented yet");
    }


    /**
     * Builds the user list for folder, cached under the folder's id; the default sort field shown
     * is username.
     */
    private UserBlockList createFolderBlockNav() throws Exception {
        UserBlockList listNav = new UserBlockList(this, BaseServlet.serviceLocator,
                session, folder.getContent());
        putCachedObject("Base_BlockNav_Cache", folder.getContent(), listNav);
        String sortField = getParam("SortField", false);
        if (sortField == null) {
            request.setAttribute("Base_DefautSortField", "username");
        }
        listNav.getSortedUsers(getParam("SortDir", false), sortField,
                getIntParam("BlockSize", false), getIntParam("BlockStart", false));
        return listNav;
    }


  /**
   * Hands the servlet to BasePage.
   */
  ManagerHandler(CommunityManagerServlet servlet) {
        super(servlet);
  }
}
