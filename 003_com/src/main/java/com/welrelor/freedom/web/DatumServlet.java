/*
 * Handles web requests that create, rename, delete, link and share folder-like items of five
 * kinds, chosen by an integer type: 0 mail folders, 1 calendars, 2 message boards, 3 contact
 * folders and 4 file folders. The servlet hands each request to a DatumAction, whose dispatch
 * fills the user, type, object id, current item and share id fields in that order and then routes
 * the action string to one handler. Handlers call the matching service, update the item tree kept
 * in session attributes, refresh the application context and forward to a page or a rebuilt URL.
 * Share handlers edit the ShareData array held by Shareable items and write it back through
 * saveShares.
 */
package com.welrelor.freedom.web;

import com.welrelor.directory.DirectoryConfig;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MessageBoardService;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet whose request work is done by the inner DatumAction handler; the public static strings
 * are parameter, action, page and type names, computed once when the class loads.
 */
public class DatumServlet extends HandlerServlet {

    /**
     * Overwritten by every init call, so it holds the name from whichever ServletConfig
     * initialized an instance last.
     */
    public static String servletName;
    /**
     * Each constant below is built at class load by passing the literal through decodeString and
     * then decryptString.
     */
    public static final String actionParam = decryptString(
            decodeString(""));
    public static final String idParam = decryptString(
            decodeString(""));
    public static final String typeParam = decryptString(
            decodeString(""));
    public static final String folderParam = decryptString(
            decodeString(""));
    public static final String nameParam = decryptString(
            decodeString(""));
    public static final String shareParam = decryptString(
            decodeString(""));
    public static final String listAction = decryptString(
            decodeString(""));
    public static final String newAction = decryptString(
            decodeString(""));
    public static final String saveAction = decryptString(
            decodeString(""));
    public static final String deleteAction = decryptString(
            decodeString(""));
    public static final String editAction = decryptString(
            decodeString(""));
    public static final String viewAction = decryptString(
            decodeString(""));
    public static final String shareOption = decryptString(
            decodeString(""));
    public static final String shareAction = decryptString(
            decodeString(""));
    public static final String linkAction = decryptString(
            decodeString(""));
    public static final String updateAction = decryptString(
            decodeString(""));
    public static final String removeAction = decryptString(
            decodeString(""));
    public static final String addAction = decryptString(
            decodeString(""));
    public static final String showAction = decryptString(
            decodeString(""));
    public static final String browseAction = decryptString(
            decodeString(""));
    public static final String createAction = decryptString(
            decodeString(""));
    public static final String aclAction = decryptString(
            decodeString(""));
    public static final String permissionAction = decryptString(
            decodeString(""));
    public static final String folderType = decryptString(
            decodeString(""));
    public static final String editPage = decryptString(
            decodeString(""));
    public static final String listPage = decryptString(
            decodeString(""));
    public static final String sharePage = decryptString(
            decodeString(""));
    public static final String aclPage = decryptString(
            decodeString(""));
    public static final String linkPage = decryptString(
            decodeString(""));
    public static final String errorPage = decryptString(
            decodeString(""));
    public static final String successPage = decryptString(
            decodeString(""));
    /**
     * The third entry is the same value as shareOption, so code that tests against either name
     * sees one value.
     */
    public static final String[] optionNames = { decryptString(decodeString("")),
                                                 decryptString(decodeString("")),
                                                 shareOption,
                                                 decryptString(decodeString("")) };
    /**
     * The second entry is the same value as folderType.
     */
    public static final String[] typeNames = { decryptString(decodeString("")), folderType,
                                               decryptString(decodeString("")) };
    /**
     * The only request parameters that redirectToList keeps when it rebuilds the list URL.
     */
    private static String[] mailFolderAttrNames = { decryptString(decodeString("")) };
    /**
     * Obtained once at class load from DatabaseManager.getHandler() and shared by every instance
     * of this servlet.
     */
    private static com.welrelor.freedom.accounts.CommunityManager
            freedomService =
            com.welrelor.freedom.accounts.DatabaseManager.getHandler();

    /**
     * Returns a new DatumAction on each call, so the fields that dispatch fills are not shared
     * with handlers made by earlier calls.
     */
    @Override
    protected RequestHandler createHandler() {
        return new DatumAction();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The base class is initialized first, and only then is the name taken from the config.
        super.init(config);
        servletName = config.getServletName();
    }

    /**
     * Holds the state for one action. dispatch sets the fields, and each private handler reads
     * them. Most handlers need current to be non-null, which dispatch ensures only when the id
     * parameter is nonzero.
     */
    class DatumAction extends RequestHandler {

        /**
         * The item being acted on. dispatch sets it through findCurrent, and prepareNew,
         * saveFolder and createLinkedItem replace it with a new or parent item.
         */
        private Datum current;
        /**
         * Type index returned by DatumFactory.indexOfType. Every switch below treats 0 as mail, 1
         * as calendar, 2 as message board, 3 as contacts and 4 as files, and throws strings[20]
         * for any other value.
         */
        private int actionType;
        /**
         * Zero means no existing item. saveFolder then takes its create branch instead of its
         * update branch.
         */
        private long objectId;
        /**
         * Zero means a share not yet saved. updateShare then builds fresh ShareData instead of
         * looking one up.
         */
        private long shareId;
        private com.welrelor.freedom.common.UserKey user;
        /**
         * Parameter, attribute, page and message names looked up by position. Inserting or
         * removing an entry shifts every strings[n] index used below.
         */
        private static String[] strings = new String[] {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };

        /**
         * Searches for objectId among the children of the root that getDatumKey returns for this
         * type. A calendar missing from that tree is fetched from CalendarService instead. If
         * neither finds it, the method throws, so callers never get null.
         */
        private Datum findCurrent() throws Exception {
            Datum retVal = getDatumKey(actionType)
                    .getChildByID(objectId);
            if ((retVal == null) && (actionType == 1)) {
                retVal = CalendarService.instance.getCalendar(user, objectId, 1);
            }
            if (retVal == null)
                throw new FreedomObjectNotFoundException(objectId);
            return retVal;
        }

        /**
         * Builds the URL for this type's alias page, keeping only the parameters that
         * DatumFactory.getPaths lists. The action parameter is set to strings[6], the same value
         * that dispatch routes to this method, and the id parameter is set to current's id, so
         * current must be non-null.
         */
        private void redirectSuccess() throws Exception {

            String baseUrl = DatumFactory.getAlias(actionType);

            QueryBuilder builder = new QueryBuilder(request);

            builder.setBaseUrl(baseUrl);

            // Read before retainParams so that the value can be put back even though retainParams
            // may drop that parameter.
            String filePath = builder.getParam(strings[5]);

            builder.retainParams(DatumFactory.getPaths(actionType));

            if (filePath != null)
                builder.setParam(strings[5], filePath);

            builder.setParam(strings[4], strings[6]);
            builder.setParam(strings[7],
                             Long.toString(current.getId()));

            // Concatenation with an empty literal turns the URL result into the String that
            // forward takes.
            forward("" + builder.toUrl());
        }

        /**
         * The share data array is exposed only when current is Shareable. Items of any other type
         * still reach the editor page with just the item attribute set.
         */
        private void showShareEditor() throws Exception {
            if (current instanceof Shareable) {
                Shareable shareable = (Shareable) current;
                request.setAttribute(strings[12],
                                        shareable.getShareSettings().shareData);
            }
            request.setAttribute(strings[8], current);
            forward(strings[16]);
        }

        /**
         * Builds a property map from the request. The title is stored under its own parameter
         * name, while the description is read from strings[72] but stored under strings[69]. A
         * null title or description leaves its key out. Each name listed in strings[74] maps to
         * strings[73] when share(name) is true and to strings[70] otherwise. For example, the
         * names a and b with only a passing give {a: strings[73], b: strings[70]}.
         */
        public Map buildFolderProperties() throws Exception {
            Map properties = new HashMap();
            String title =
                    getLocalizedString(strings[71],
                                                      false);
            if (title != null) {
                properties.put(strings[71], title);
            }
            String description =
                    getLocalizedString(strings[72],
                                                           false);
            if (description != null)
                properties.put(strings[69],
                               description);
            for (String attributeName : getParamValues(strings[74]))
                properties.put(attributeName, share(attributeName
                                                             ) ? strings[73]
                                                                  : strings[70]);
            return properties;
        }

        /**
         * Creates the item when objectId is zero and renames or updates it otherwise. The backing
         * service is changed first and then the session tree, and the method ends with a context
         * refresh and a redirect.
         */
        private void saveFolder() throws Exception {
            String name =
                    getLocalizedString(strings[1]).trim();
            // A slash would be taken as a path separator; for example, the file rename below
            // splits the old path at its last '/'.
            if (name.indexOf('/') != -1)
                throw new FreedomException(strings[29],
                                           new Object[] {
                                               "" });
            if (objectId == 0L) {
                switch (actionType) {
                    // The new calendar, with its colour code, is created by the service and then
                    // inserted under the session calendar root in strings[23].
                    case 1: {
                        CalendarDatum cal = new CalendarDatum(name);
                        cal.setColorCode(
                                getLocalizedString(strings[32]));
                        current = CalendarService.instance.createCalendar(user,
                                                                          cal);
                        ((Datum) getSessionAttribute(strings[23])).insert(current);
                        break;
                    }
                    // A mail folder goes to the top level, with parent id 0 under the session mail
                    // root in strings[19], when no folder id is given, when the parent is not
                    // found or when the parent is a folder group. Otherwise it is created under
                    // folderID and inserted into that parent.
                    case 0: {
                        long folderID =
                                getOptionalLongParam(strings[9],
                                                         false);
                        Datum parent = findDatum(folderID,
                                                                     0);
                        Map properties = buildFolderProperties();
                        if ((folderID == 0L) ||
                            (parent == null) ||
                            (parent instanceof MailFolderGroupDatum)) {
                            current =
                                    MailService.instance.makeNewFolderObj(user,
                                                                          0L,
                                                                          name,
                                                                          null,
                                                                          true,
                                                                          false,
                                                                          properties);
                            ((Datum) getSessionAttribute(strings[19])).insert(current);
                        } else {
                            // Precondition: any other parent that findDatum returns for type 0
                            // must be a MailFolderDatum, or this cast throws ClassCastException.
                            MailFolderDatum parentb = (MailFolderDatum) parent;
                            current =
                                    MailService.instance.makeNewFolderObj(user,
                                                                          folderID,
                                                                          name,
                                                                          null,
                                                                          true,
                                                                          false,
                                                                          properties);
                            parentb.insert(current);
                        }
                        break;
                    }
                    case 2: {
                        MessageBoardDatum board = new MessageBoardDatum(name);
                        current =
                                MessageBoardService.instance.createMessageBoard(user,
                                                                                board);
                        ((Datum) getSessionAttribute(strings[27])).insert(current);
                        break;
                    }
                    // The parent id is required here. The id returned by insertFolder is set on
                    // the item before it joins the tree, so the tree holds the stored id.
                    case 3: {
                        Datum parent =
                                findDatum(getLongParam(strings[9]),
                                                         3);
                        current = new ContactsFolderDatum(name);
                        long id =
                                ContactService.instance.insertFolder(user,
                                                                     parent.getIdPath(),
                                                                     (ContactsFolderDatum) current);
                        current.setId(id);
                        parent.insert(current);
                        break;
                    }
                    // The parent is the session file root when folderID equals the root's id and a
                    // findDatum result otherwise. A sibling with the same name makes the method
                    // throw strings[30] before anything is created.
                    case 4: {
                        long folderID =
                                getOptionalLongParam(strings[9],
                                                         false);
                        FileFolderDatum folderb = null;
                        Datum parentFolder =
                                getDatumKey(4);
                        Datum parent =
                                folderID == parentFolder.getId() ? parentFolder
                                                                    : findDatum(folderID,
                                                                                       4);
                        if (parent.getChildByName(name) != null)
                            throw new FreedomException(strings[30]);
                        if (folderID == parentFolder.getId()) {
                            parent = parentFolder;
                            if (parent.getChildByName(name) != null)
                                throw new FreedomException(strings[30]);
                            // At the file root the service creates the folder. Deeper down, the
                            // would-be parent is set first so that getFilePath is resolved under
                            // the parent, and mkdirs returns the date stored on the folder.
                            folderb =
                                    FileSystemService.instance.createFolderInBase(user,
                                                                                  name);
                        } else {
                            folderb =
                                    new FileFolderDatum(name, 0L);
                            folderb.setWouldBeParent(parent);
                            folderb.setDate(
                                    FileSystemService.instance.mkdirs(user,
                                                                      folderb.getFilePath()));
                        }
                        // File folder ids come from the session SequenceIdAllocator, keyed by the
                        // folder's path, not from a service.
                        folderb.setId(((SequenceIdAllocator) getSessionAttribute(strings[26])).idFor(folderb.getFilePath()));
                        parent.insert(folderb);
                        current = folderb;
                        break;
                    }
                    default:
                        throw new Exception(strings[20]);
                }
                // The new name is passed as the message argument.
                addMessageWithArgs(strings[31],
                                 new Object[] {
                                     name });
            } else {
                switch (actionType) {
                    // The name and colour are saved, and the colour is copied into the in-memory
                    // calendar. The name is copied further down.
                    case 1:
                        String colorCode =
                                getLocalizedString(strings[32]);
                        CalendarService.instance.updateCalendar(user, objectId,
                                                                name, colorCode);
                        ((CalendarDatum) current).setColorCode(colorCode);
                        break;
                    case 0:
                        // The properties are rebuilt from the request, so any attribute missing
                        // from this submit is also missing from the map that replaces the item's
                        // properties.
                        Map properties = buildFolderProperties();
                        MailService.instance.updateFolder(user, objectId, name,
                                                          properties);
                        ((com.welrelor.freedom.common.MailFolderDatum) current).setProperties(properties);
                        break;
                    case 2:
                        MessageBoardService.instance.rename(user, objectId, name);
                        break;
                    case 3:
                        ContactService.instance.renameFolder(user,
                                                             current.getIdPath(),
                                                             name);
                        break;
                    case 4:
                        // A file folder is touched only when its name really changed. A top-level
                        // folder can be renamed only if isLinkedRecursive is true, which goes
                        // through renameLink; otherwise the method throws strings[28]. Deeper
                        // folders are moved on disk.
                        if (!current.getName().equals(name)) {
                            FileFolderDatum folder =
                                    (FileFolderDatum) current;
                            if (folder.isFileRoot()) {
                                if (!folder.isLinkedRecursive())
                                    throw new FreedomException(strings[28]);
                                com.welrelor.freedom.context2.ShareService.instance.renameLink(user,
                                                                                             folder.getFilePath(),
                                                                                             name);
                            } else {
                                String oldPath = folder.getFilePath();
                                int separator = oldPath.lastIndexOf('/');
                                // Keeps everything up to and including the last '/' and appends
                                // the new name: "/docs/old" has its separator at 5, giving
                                // "/docs/" + "new" = "/docs/new". With no '/', separator is -1 and
                                // the result is just the name.
                                String newPath =
                                        oldPath.substring(0, separator + 1) +
                                        name;
                                FileSystemService.instance.move(user, oldPath,
                                                                newPath);
                                ((FileFolderDatum) current).setFilePath(newPath);
                            }
                        }
                        break;
                    default:
                        throw new Exception(strings[20]);
                }
                // System mail folders keep their fixed names
                if ((!(current instanceof MailFolderDatum)) ||
                    (!((MailFolderDatum) current).getIsSystemFolder()))
                    current.setName(name);
                // Confirmation message for the update branch.
                addMessage(strings[33]);
            }
            // After a file change the context is refreshed and also set to mode 1. Other types get
            // only the refresh.
            if (actionType == 4) {
                ServerContext serverContext =
                        appContext;
                serverContext.refresh();
                appContext.setMode(1);
            } else {
                appContext.refresh();
            }
            // Rebuilt after the service and context changes so that the tree shows the new or
            // renamed item.
            refreshTree();

            // After an update the redirect target becomes the parent; a newly created item
            // redirects to itself.
            if (objectId != 0L)
                current = current.getParent();
            // A missing target, or a target whose parent is the root, goes to the list page
            // instead of redirectSuccess.
            if (current == null) {
                redirectToList();
                return;
            }
            if (current.getParent() instanceof RootDatum) {
                redirectToList();
                return;
            }
            redirectSuccess();
        }

        /**
         * Deletes through the service for this type, then removes the item from the session tree.
         * Contacts, files and the steps after the switch dereference current, so a nonzero
         * objectId is required.
         */
        private void deleteItem() throws Exception {
            switch (actionType) {
                case 1:
                    // Calendars also reload the calendar list.
                    CalendarService.instance.deleteCalendars(user, new long[] {
                        objectId });
                    refreshCalendars();
                    break;
                case 0:
                    MailService.instance.deleteFolders(user, new long[] {
                        objectId });
                    break;
                case 2:
                    MessageBoardService.instance.deleteMessageBoard(user,
                                                                    objectId);
                    break;
                case 3:
                    ContactService.instance.delete(user,
                                                   current.getParent().getIdPath(),
                                                   new long[] { objectId });
                    break;
                case 4:
                    // A top-level file folder is removed only as a link through removeLink; if it
                    // is not linked, the method throws strings[64]. Deeper folders are deleted by
                    // path.
                    FileFolderDatum folder = (FileFolderDatum) current;
                    if (folder.isFileRoot()) {
                        if (!folder.getShareSettings().isLinked())
                            throw new FreedomException(strings[64]);
                        com.welrelor.freedom.context2.ShareService.instance.removeLink(user,
                                                                                     folder.getFilePath());
                        break;
                    }
                    FileSystemService.instance.delete(user,
                                                      folder.getFilePath());
                    break;
                default:
                    throw new Exception(strings[20]);
            }
            if (actionType == 4) {
                ServerContext serverContext =
                        appContext;
                serverContext.refresh();
                appContext.setMode(1);
            } else {
                appContext.refresh();
            }
            // The link flag is read before the item is detached, and it chooses between the two
            // confirmation messages.
            boolean isLink = false;
            if (current instanceof Shareable) {
                isLink = ((Shareable) current).getShareSettings().isLinked();
            }
            if (current.getParent() != null) {
                current.getParent()
                        .remove(current);
            }
            refreshTree();
            if (isLink)
                addMessage(strings[65]);
            else {
                addMessage(strings[63]);
            }
            redirectToList();
        }

        /**
         * Builds a blank item of this type with an empty name and shows it in the share editor.
         * Because && binds tighter than ||, type 4 always gets a would-be parent: with folderID 0
         * it uses findDatum(0, 4). Contacts get one only when folderID is nonzero.
         */
        private void prepareNew() throws Exception {
            current = DatumFactory.createDatum(actionType, "");

            long folderID =
                    getOptionalLongParam(strings[9],
                                             false);
            if ((folderID != 0L) && (actionType == 3) ||
                (actionType == 4)) {
                Datum folder = findDatum(folderID,
                                                         actionType);
                current.setWouldBeParent(folder);
            }
            request.setAttribute(strings[8], current);
            showShareEditor();
        }

        /**
         * Maps types 0 to 3 to permission names and throws strings[20] for any other value.
         * listAccessibleShares calls it only for types other than 4.
         */
        private String sharePermissionName(int permissionType) throws Exception {
            switch (permissionType) {
                case 0:
                    return strings[54];
                case 1:
                    return strings[56];
                case 2:
                    return strings[55];
                case 3:
                    return strings[53];
            }
            throw new Exception(strings[20]);
        }

        private void showList() throws Exception {
            forward(strings[57]);
        }

        /**
         * Throws strings[15] when the directory configuration is enabled. For files, shares are
         * fetched by owner name alone; for other types the type's permission name is passed too. A
         * null or empty result throws strings[14] instead of showing an empty page.
         */
        private void listAccessibleShares() throws Exception {
            if (DirectoryConfig.getInstance().isEnabled())
                throw new Exception(strings[15]);
            String username =
                    getLocalizedString(strings[13]);
            ShareData[] shares = null;
            if (actionType == 4) {
                shares =
                        com.welrelor.freedom.context2.ShareService.instance.getAccessibleShares(user,
                                                                                              username);
            } else {
                String permission = sharePermissionName(actionType);
                shares =
                        ShareService.instance.getAccessibleShares(user, username,
                                                                  permission);
            }
            if ((shares == null) || (shares.length == 0)) {
                throw new FreedomException(strings[14]);
            }
            request.setAttribute(strings[10], username);
            request.setAttribute(strings[12], shares);
            forward(strings[11]);
        }

        /**
         * Creates a local item linked to another user's share, using link data made of owner,
         * share name and an optional password. Each type picks its session root as parent, and the
         * item is inserted there before the tree refresh and the redirect.
         */
        private void createLinkedItem() throws Exception {
            LinkData linkData = new LinkData();
            linkData.shareOwner =
                    getLocalizedString(strings[13]);
            linkData.shareName =
                    getLocalizedString(strings[22]);
            // The second argument false matches the form used in buildFolderProperties, where a
            // null result is handled.
            linkData.linkPassword =
                    getLocalizedString(strings[18], false);

            String name =
                    getLocalizedString(strings[17]);
            Datum parent = null;
            switch (actionType) {
                case 0:
                    // makeNewFolder returns only an id, so the tree node is built locally and
                    // given that id and the link data.
                    long id =
                            MailService.instance.makeNewFolder(user, 0L, name,
                                                               linkData, true,
                                                               false, null);
                    MailInFolderDatum link = new MailInFolderDatum(name);
                    link.setId(id);
                    link.getShareSettings().linkData = linkData;
                    current = link;

                    parent = (Datum) getSessionAttribute(strings[19]);
                    break;
                case 2:
                    MessageBoardDatum messageBoardLink =
                            new MessageBoardDatum(name);
                    messageBoardLink.getShareSettings().linkData = linkData;
                    current =
                            MessageBoardService.instance.createMessageBoard(user,
                                                                            messageBoardLink);

                    parent = (Datum) getSessionAttribute(strings[27]);
                    break;
                case 3:

                    ContactsFolderDatum linkedFolder =
                            new ContactsFolderDatum(name);
                    linkedFolder.getShareSettings().linkData = linkData;

                    // The contacts root is read before the service call because linkToFolder needs
                    // its id path.
                    parent = (Datum) getSessionAttribute(strings[21]);
                    current =
                            ContactService.instance.linkToFolder(user,
                                                                 parent.getIdPath(),
                                                                 linkedFolder);
                    break;
                case 1:
                    CalendarDatum calendarLink = new CalendarDatum(name);
                    calendarLink.getShareSettings().linkData = linkData;
                    current =
                            CalendarService.instance.createCalendar(user,
                                                                    calendarLink);

                    parent = (Datum) getSessionAttribute(strings[23]);
                    break;
                case 4:
                    parent = (Datum) getSessionAttribute(strings[25]);

                    current =
                            com.welrelor.freedom.context2.ShareService.instance.createLink(user,
                                                                                         name,
                                                                                         linkData);
                    SequenceIdAllocator idAllocator =
                            (SequenceIdAllocator) getSessionAttribute(strings[26]);
                    // The parent is attached before the path is read for idFor, in the same order
                    // used for new file folders in saveFolder.
                    current.setWouldBeParent(parent);
                    current.setId(idAllocator.idFor(current.getPath()));

                    break;
                default:
                    throw new Exception(strings[20]);
            }
            parent.insert(current);
            refreshTree();
            addMessage(strings[24]);
            redirectSuccess();
        }

        /**
         * Scans the current item's shares for ID == shareId and returns the first match. A null
         * array or no match throws FreedomObjectNotFoundException. current must be Shareable.
         */
        private ShareData findShareData() throws Exception {
            ShareData[] shares =
                    ((Shareable) current).getShareSettings().shareData;
            if (shares != null) {
                for (ShareData data : shares) {
                    if (data.ID == shareId)
                        return data;
                }
            }
            throw new FreedomObjectNotFoundException();
        }

        /**
         * Exposes the share and the item, then forwards to the share detail page in strings[68].
         */
        private void showShareData(ShareData shareData) throws Exception {
            request.setAttribute(strings[67], shareData);
            request.setAttribute(strings[8], current);
            forward(strings[68]);
        }

        /**
         * Shows one access type's ACL, with the type taken from strings[3]. A missing ACL raises
         * an error that names the share id and the type, followed by a closing ')'.
         */
        private void showAcl() throws Exception {
            ShareData shareData = findShareData();

            request.setAttribute(strings[62], shareData);
            request.setAttribute(strings[8], current);

            int type =
                    getIntParam(strings[3]);
            ACLDatum acl = shareData.getACL(type);

            if (acl == null)
                throw new Exception(strings[58] +
                                    shareData.ID +
                                    strings[60] + type + ')');

            request.setAttribute(strings[61], acl);
            forward(strings[59]);
        }

        /**
         * Builds a new ACL from the request and puts it in place of the share's ACL for the chosen
         * type, then saves and shows the saved share.
         */
        private void addAcl() throws Exception {
            ShareData shareData = findShareData();
            int type = getIntParam(strings[3]);
            ACLDatum acl = new ACLDatum();
            populateAcl(acl);
            shareData.setACL(type, acl);
            shareData = saveShares(shareData);
            showShareData(shareData);
        }

        /**
         * Builds one ACL from the request and merges it into the existing ACL of each type 0
         * through 7 whose flag passes share(). The flag's name is strings[2] with the type number
         * added, so type 3 is checked as strings[2] + "3".
         */
        private void addAclToAllTypes() throws Exception {
            ShareData shareData = findShareData();
            ACLDatum acl = new ACLDatum();
            populateAcl(acl);
            for (int i = 0; i < 8; ++i) {
                if (share(strings[2] + i)) {
                    ACLDatum onePerm = shareData.getACL(i);
                    onePerm.add(acl);
                }
            }
            shareData = saveShares(shareData);
            showShareData(shareData);
        }

        /**
         * Files are saved by path through the file share service; other types by id, label and
         * loader type. The returned array replaces the item's shares. The entry whose shareName
         * equals the submitted one is returned, and if no entry matches the result is null.
         */
        private ShareData saveShares(ShareData shareData) throws Exception {
            Shareable shareable = (Shareable) current;

            ShareData[] shares = null;
            if (actionType == 4) {
                shares =
                        com.welrelor.freedom.context2.ShareService.instance.setShare(user,
                                                                                   ((FileFolderDatum) current).getFilePath(),
                                                                                   shareData);
            } else {
                String label = DatumFactory.getFolderLabel(actionType);
                shares =
                        ShareService.instance.setShare(user, current.getId(),
                                                       shareData, label,
                                                       shareable.getDatumLoaderType());
            }
            shareable.getShareSettings().shareData = shares;
            addMessage(strings[33]);

            ShareData newShareData = null;
            for (int i = 0;
                 (i < shares.length) && (newShareData == null);
                 i++) {
                ShareData share = shares[i];
                if (share.shareName.equals(shareData.shareName))
                    newShareData = share;
            }
            return newShareData;
        }

        private void showShare() throws Exception {
            ShareData shareData = findShareData();
            showShareData(shareData);
        }

        /**
         * Adds one empty ACL for each access type the item declares; access types {0, 2} give
         * empty ACLs at 0 and 2.
         */
        private ShareData newShareData() {
            ShareData shareData = new ShareData();
            int[] types = ((Shareable) current).getAccessTypes();
            for (int i = 0; i < types.length; ++i) {
                ACLDatum acl = new ACLDatum();
                shareData.setACL(types[i], acl);
            }
            return shareData;
        }

        /**
         * Nothing is saved here. The new share, named after the item, is only shown, and it is
         * saved later by updateShare with a share id of 0.
         */
        private void createShare() throws Exception {
            ShareData shareData = newShareData();
            shareData.shareName = current.getName();
            showShareData(shareData);
        }

        /**
         * Takes the share name from the same trimmed parameter that saveFolder uses for names. A
         * new share goes to the detail view with its saved data, while an existing one returns to
         * the share editor.
         */
        private void updateShare() throws Exception {
            ShareData shareData;
            if (shareId == 0L) {
                shareData = newShareData();
            } else {
                shareData = findShareData();
            }
            shareData.shareName =
                    getLocalizedString(strings[1]).trim();
            shareData = saveShares(shareData);
            if (shareId == 0L)
                showShareData(shareData);
            else
                showShareEditor();
        }

        /**
         * Looks the share up first, both to check that it exists and to get its name, since
         * removal works by name. The file service gets only the name; other types also pass the
         * item's id path and loader type.
         */
        private void removeShare() throws Exception {
            ShareData shareData = findShareData();
            Shareable shareable = (Shareable) current;
            ShareData[] shares = null;
            if (actionType == 4) {
                shares =
                        com.welrelor.freedom.context2.ShareService.instance.removeShare(user,
                                                                                      shareData.shareName);
            } else {
                long[] currentParent = current.getIdPath();
                shares =
                        ShareService.instance.removeShare(user, currentParent,
                                                          shareData.shareName,
                                                          shareable.getDatumLoaderType());
            }
            shareable.getShareSettings().shareData = shares;
            addMessageWithArg(strings[66],
                           shareData.shareName);
            showShareEditor();
        }

        /**
         * Splits the strings[0] parameter on '~' into an array; "a~b~c" gives ["a", "b", "c"].
         */
        private String[] splitPathList() throws Exception {
            List elements =
                    StringUtils.splitByChar(getLocalizedString(strings[0]), '~');
            int size = elements.size();
            String[] paths = new String[size];
            for (int i = 0; i < size; ++i) {
                paths[i] = ((String) elements.get(i));
            }
            return paths;
        }

        /**
         * Builds the list URL for this type, keeping only the mailFolderAttrNames parameters. The
         * action parameter is set to strings[39], the value dispatch routes to this method, and
         * the id parameter to the type root's id.
         */
        private void redirectToList() throws Exception {

            String baseUrl = DatumFactory.getAlias(actionType);

            QueryBuilder builder = new QueryBuilder(request);
            builder.setBaseUrl(baseUrl);
            builder.retainParams(mailFolderAttrNames);

            builder.setParam(strings[4], strings[39]);
            builder.setParam(strings[7],
                             Long.toString(getDatumKey(actionType).getId()));
            forward("" + builder.toUrl());
        }

        /**
         * The user and type are set before any routing. Actions matched before the id is read run
         * without current being set from the request. The id and current are loaded before the
         * item actions, and the share id is read only for the share actions after them. An unknown
         * action throws LocalizedException with code 1.
         */
        @Override
        protected void dispatch(String action) throws Exception {
            this.user = getUserKey();

            String uniqueName =
                    getLocalizedString(strings[37]);
            this.actionType = DatumFactory.indexOfType(uniqueName);
            // Computed from the type and the localized prefix, and exposed with the type name for
            // the page.
            String iconName =
                    DatumFactory.encryptValue(this.actionType,
                                                 getLocalizedPrefix());
            request.setAttribute(strings[38], iconName);
            request.setAttribute(strings[45], uniqueName);

            if (action.equals(strings[39])) {
                redirectToList();
                return;
            }
            if (action.equals(strings[49])) {
                prepareNew();
                return;
            }
            if (action.equals(strings[52])) {
                showList();
                return;
            }
            if (action.equals(strings[47])) {
                listAccessibleShares();
                return;
            }
            if (action.equals(strings[46])) {
                createLinkedItem();
                return;
            }
            // The id parameter is required from here on; a value of 0 skips the lookup and leaves
            // current unset.
            this.objectId =
                    getLongParam(strings[7]);
            if (this.objectId != 0L) {
                this.current = findCurrent();
            }

            if (action.equals(strings[6])) {
                redirectSuccess();
                return;
            }
            if (action.equals(strings[44])) {
                showShareEditor();
                return;
            }
            if (action.equals(strings[36])) {
                saveFolder();
                return;
            }
            if (action.equals(strings[51])) {
                deleteItem();
                return;
            }
            if (action.equals(strings[48])) {
                createShare();
                return;
            }

            // Read only when the action is one of the share or ACL actions below.
            this.shareId =
                    getLongParam(strings[50]);

            if (action.equals(strings[35])) {
                removeShare();
                return;
            }
            if (action.equals(strings[41])) {
                showShare();
                return;
            }
            if (action.equals(strings[40])) {
                updateShare();
                return;
            }

            if (action.equals(strings[42])) {
                addAcl();
                return;
            }
            if (action.equals(strings[43])) {
                showAcl();
                return;
            }
            if (action.equals(strings[34])) {
                addAclToAllTypes();
                return;
            }

            throw new LocalizedException(1,
                                         action);
        }

        // Prepares an obfuscated string constant for xorDecode
        private static char[] toXorChars(String in) {
            // A one-character input is XORed with 31 here and then with the position-0 key 32 in
            // xorDecode, a net XOR of 63. Longer inputs pass through unchanged.
            char[] chars = in.toCharArray();
            if (chars.length < 2)
                chars[0] =
                        (char) (chars[0] ^ '\037');

            return chars;
        }

        // Decodes a string constant with a repeating five-value XOR key
        private static String xorDecode(char[] obfuscated) {
            char[] chars = obfuscated;
            int max = chars.length;

            // The key depends on the position i % 5: 0 gives 32, 1 gives 11, 2 gives 73, 3 gives
            // 101 and 4 gives 31; position 7, for example, uses 73. The array is changed in place,
            // but it is the copy made by toCharArray.
            for (int i = 0; i < max; ++i) {
                char c = chars[i];
                int bits;
                switch (i % 5) {
                    default:
                        bits = 31;
                        break;
                    case 0:
                        bits = 32;
                        break;
                    case 1:
                        bits = 11;
                        break;
                    case 2:
                        bits = 73;
                        break;
                    case 3:
                        bits = 101;
                }
                chars[i] = (char) (c ^ bits);
            }

            // Interned so that equal results share one String instance.
            return new String(chars).intern();
        }
    }

    // Prepares an obfuscated string constant for decryptString
    private static char[] decodeString(String input) {
        // A one-character input is XORed with 53 here and then with the position-0 key 115 in
        // decryptString. Longer inputs are returned unchanged.
        char[] chars = input.toCharArray();
        if (chars.length < 2)
            chars[0] = (char) (chars[0] ^ '5');

        return chars;
    }

    // Decodes a string constant with a repeating five-value XOR key
    private static String decryptString(char[] obfuscated) {
        char[] chars = obfuscated;
        int max = chars.length;

        // The key by position i % 5 is 115, 98, 6, 36, then 53 for position 4, so position 6 uses
        // 98. The XOR is applied in place on the array from toCharArray.
        for (int i = 0; i < max; ++i) {
            char c = chars[i];
            int bits;
            switch (i % 5) {
                default:
                    bits = 53;
                    break;
                case 0:
                    bits = 115;
                    break;
                case 1:
                    bits = 98;
                    break;
                case 2:
                    bits = 6;
                    break;
                case 3:
                    bits = 36;
            }
            chars[i] = (char) (c ^ bits);
        }

        return new String(chars).intern();
    }
}
