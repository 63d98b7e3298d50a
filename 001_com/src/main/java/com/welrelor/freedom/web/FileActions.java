/*
 * Handles the file-manager page actions. runAction reads the action name and resolves the current
 * folder, the optional destination folder and a per-folder block list, then dispatches to one
 * handler per action. Handlers that change storage call the FileSystemService through the shared
 * service locator, reload the block list with refreshBlockNav, and end by rendering the folder
 * through showFolder or by forwarding to a JSP. Handlers read instance fields that runAction sets
 * (folder, folderPath, destFolder, blockNav, item, itemPath), so each handler only works after
 * runAction has filled them. The direct upload path skips all of this and authenticates from
 * request parameters instead.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.FileFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.util.SortUtil;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * FileServlet.getHandler creates a new instance on each call, so the request fields below belong
 * to that one handler.
 */
class FileActions extends BasePage
{
	private final FileServlet servlet;
	/**
	 * Id source taken from the session, used by showHomeList to give refreshed folder nodes their
	 * ids.
	 */
	private IdSequence idProducer;
	/**
	 * Paged, sortable view of the current folder's children, cached per folder content and looked
	 * up only when folderPath is longer than one character.
	 */
	private FolderBlockList blockNav;
	private String itemName;
	private long folderId;
	private FileNode item;
	/**
	 * Target of copy and move; with no IDFolderDest it is getList(4), the same node showBase uses
	 * as the root.
	 */
	private TreeNode destFolder;
	private TreeNode folder;
	private UserEntry userContext;
	/**
	 * Storage path of the single item an item action works on, set from the block list before item
	 * handlers run.
	 */
	private String itemPath;
	private String folderPath;

	protected void runAction(String action) throws Exception 
    {
        // Every action, the direct upload included, first enables the use_files feature on the
        // account.
        getUserAccount().enableFeature("use_files");

        // Direct upload returns before any session attribute is required, since it logs in from
        // the username and password parameters itself.
        if (action.equals(FileServlet.DO_UPLOAD_DIRECT_ACTION)) 
        {
            uploadDirect();
            return;
        }

        // requireSessionAttribute makes every other action depend on the id producer being in the
        // session.
        idProducer = (IdSequence)requireSessionAttribute("Base_IDProducer");
        request.setAttribute("Manage_GroupName", "File");
        userContext = getUserKey();

        if (action.equals("ViewBase"))
        {
            showBase();
            return;
        }

        // All remaining actions need IDFolder; the resolved node is cast to FileFolder2 to get its
        // storage path.
        folderId = getRequiredLongParam("IDFolder");
        folder = getFolderList(folderId, 4);
        request.setAttribute("Base_Folder", folder);
        folderPath = ((FileFolder2)folder).resolvePath();

        // A value of 0 means no destination was given.
        long folderDestId = getLongParam("IDFolderDest", false);

        if (folderDestId == 0L){
            destFolder = getList(4);
        } else {
            destFolder = getFolderList(folderDestId, 4);
        }

        // For a folderPath of one character or less, no block list is looked up or built here.
        if (folderPath.length() > 1) {
            // ViewFolder always rebuilds the list so the listing reflects storage.
            boolean refresh = action.equals("ViewFolder");

            // Reuse the cached block list unless it belongs to another folder
            if (!refresh){
                // Cache entries live under the name Base_BlockNav_Cache, keyed by the folder's
                // content object.
                Object cachedBlockNav = getCachedObject("Base_BlockNav_Cache", folder.getContent());
                if ((cachedBlockNav != null) && ((cachedBlockNav instanceof FolderBlockList))){
                    blockNav = ((FolderBlockList)cachedBlockNav);

                    // This is a reference comparison, so a cached list for an equal but distinct
                    // folder node is rebuilt.
                    if (blockNav.getFolder() != folder)
                        refresh = true;
                } else {
                    refresh = true;
                }
            }
            if (refresh) {
                // The fresh list is stored back so later actions on this folder can reuse it.
                blockNav = new FolderBlockList(this, BaseServlet.serviceLocator, userContext, (FileFolder2)folder, idProducer);

                putCachedObject("Base_BlockNav_Cache", folder.getContent(), blockNav);
            }
        }

        // Folder-level actions work on the folder itself or on the selected items and need no
        // ItemName.
        if (action.equals("ViewFolder"))
            showFolder();
        else if (action.equals("DeleteGroup"))
            deleteGroup();
        else if (action.equals("CopyGroup"))
            copyGroup();
        else if (action.equals("MoveGroup"))
            moveGroup();
        else if (action.equals(FileServlet.UPLOAD_ACTION))
            showUploadPage();
        else if (action.equals(FileServlet.DO_UPLOAD_ACTION))
            doUpload();
        else if (action.equals(FileServlet.LOCK_GROUP_ACTION))
            lockGroup();
        else if (action.equals(FileServlet.UNLOCK_GROUP_ACTION))
            unlockGroup();
        else if (action.equals(FileServlet.LOCK_ACTION))
            lockItem();
        else if (action.equals(FileServlet.UNLOCK_ACTION)) {
            unlockItem();
        } else {
            // Every other action targets one item named by ItemName, looked up in the current
            // block list.
            itemName = getRequiredParam(FileServlet.ITEM_NAME_PARAM);
            item = blockNav.getItemByName(itemName);
            itemPath = item.resolvePath();
            request.setAttribute("Base_Folder", folder);
            request.setAttribute("Base_Item", item);

            // Unknown action names end in ContactException with code 1 and the action name.
            if (action.equals("EditItem"))
                editItem();
            else if (action.equals("ViewItem"))
                viewItem();
            else if (action.equals(FileServlet.DOWNLOAD_ACTION))
                downloadAttachment();
            else if (action.equals(FileServlet.OPEN_ACTION))
                openInline();
            else if (action.equals(FileServlet.SAVE_CONTENT_ACTION))
                saveContent();
            else if (action.equals("UpdateItem"))
                updateItem();
            else if (action.equals("DeleteItem"))
                deleteItem();
            else
                throw new ContactException(1, action);
        }
    }

	/**
	 * Overwrites the item with the FileContent parameter encoded as UTF-8, then reloads the block
	 * list and shows the folder.
	 */
	private void saveContent() throws Exception
    {
        String content = getRequiredParam(FileServlet.FILE_CONTENT_PARAM);
        OutputStream outStream = BaseServlet.serviceLocator.getResourceStore().openOutputStream(getUserAccount(), itemPath);
        // The writer wraps the store's stream, so closing it in finally flushes the encoded text
        // and closes that stream even when write fails.
        Writer writer = new OutputStreamWriter(outStream, "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }

        showInfo("File saved");
        refreshBlockNav();
        showFolder();
    }

	private void deleteItem() throws Exception
    {
        // Each modifying call here is followed by flush and handleCode(1) before the view is
        // refreshed.
        Object[] serviceParams = { userContext, itemPath };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "delete", serviceParams);
        BaseServlet.serviceLocator.flush();
        BaseServlet.serviceLocator.handleCode(1);
        refreshBlockNav();
        showInfo("1 item deleted");
        showFolder();
    }

	private void updateItem() throws Exception
    {
        // checkFileName rejects ., .. and names containing a slash or backslash, so the new name
        // stays in the item's own folder.
        String name = checkFileName(getRequiredParam(FileServlet.FILE_FULLNAME_PARAM));

        if (!(name.equals(item.getName())))
        {
            // Renaming is a move within the same parent: for itemPath a/b/old.txt and name
            // new.txt, movePath is a/b/new.txt.
            int lastSlash = itemPath.lastIndexOf('/');
            String movePath = itemPath.substring(0, lastSlash + 1) + name;
            Object[] serviceParams = { userContext, itemPath, movePath };
            BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "move", serviceParams);
            BaseServlet.serviceLocator.flush();
            BaseServlet.serviceLocator.handleCode(1);
            refreshBlockNav();
            showInfo("1 item renamed");
        }
        showFolder();
    }

	private void viewItem() throws Exception {
        // Content is loaded only when ViewContent is true; otherwise FileView.jsp gets only the
        // folder and item attributes.
        if (getBooleanParam(FileServlet.VIEW_CONTENT_PARAM))
        {
            // The value getLastModified returns for the item is compared with 1048576
            // (FileServlet.MEGABYTE); a larger value stops loading with a LocalizedException.
            if (BaseServlet.serviceLocator.getResourceStore().getLastModified(getUserAccount(), itemPath) > 1048576L){
                throw new LocalizedException("File too big for editing");
            }
            // The whole file is copied into memory and handed to the JSP as a byte array under
            // File_Content.
            InputStream inStream = BaseServlet.serviceLocator.getResourceStore().openInputStream(getUserAccount(), itemPath);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                StreamCopier.getInstance().copy(inStream, outStream);
            } finally {
                inStream.close();
            }
            byte[] buffer = outStream.toByteArray();
            outStream.close();
            request.setAttribute(FileServlet.FILE_CONTENT_ATTR, buffer);
        }
        forward2("/FileView.jsp");
    }

	private void editItem() throws Exception {
        forward2("/FileEdit.jsp");
    }

	private void unlockItem() throws Exception
    {
        // resolveItemPath falls back to the folder itself when ItemName is absent.
        String pathToUnlock = resolveItemPath();
        Object[] serviceParams = { userContext, new String[] { pathToUnlock } };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "unlock", serviceParams);
        // When the folder itself was unlocked, its node's lock is cleared in place instead of
        // reloading the block list.
        boolean refreshAll = pathToUnlock.equals(folderPath);

        if (refreshAll){
            ((FileNode)this.folder).setLock(null, 0L);
        } else {
            refreshBlockNav();
        }

        showInfo("1 item unlocked");
        showFolder();
    }

	private void lockItem() throws Exception
    {
        boolean refreshAll;
        String pathToLock = resolveItemPath();
        Object[] serviceParams = { userContext, new String[] { pathToLock } };
        // The service returns one long per path; when the folder itself was locked, the first
        // value is stored on its node with the user's name.
        long[] timeBuffer = (long[])BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "lock", serviceParams);
        refreshAll = pathToLock.equals(folderPath);

        if (refreshAll){
            ((FileNode)folder).setLock(userContext.username, timeBuffer[0]);
        } else {
            refreshBlockNav();
        }
        showInfo("1 item locked");
        showFolder();
    }

	// Returns the path of the named item, or the current folder's path when no item is given
	private String resolveItemPath() throws Exception {
        itemName = getParam(FileServlet.ITEM_NAME_PARAM, false);

        if (itemName != null){
            item = blockNav.getItemByName(this.itemName);
            itemPath = item.resolvePath();
            return itemPath;
        }
        return folderPath;
    }

	private void unlockGroup() throws Exception
    {
        // All selected paths go in one call, and the message counts the selected paths rather than
        // a result from the service.
        String[] items = selectedPaths();
        Object[] serviceParams = { userContext, items };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "unlock", serviceParams);
        refreshBlockNav();
        showMessageWithNumber("{0} item(s) unlocked", items.length);
        showFolder();
    }

	private void lockGroup() throws Exception
    {
        String[] items = selectedPaths();
        Object[] serviceParams = { userContext, items };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "lock", serviceParams);
        refreshBlockNav();
        showMessageWithNumber("{0} item(s) locked", items.length);
        showFolder();
    }

	/**
	 * Logs in from request parameters, saves uploaded files into the user's My documents folder
	 * and writes a plain-text result instead of a page; a failure in the try block is logged and
	 * its message becomes the response text.
	 */
	private void uploadDirect() throws Exception
    {
        String msg;
        try {
            String login = getRequiredParam("username");
            String password = getRequiredParam("password");

            userContext = EmbeddedDatabase.getSessionManager().parseRequestInfo(login, password, request);
            UserAccount account = EmbeddedDatabase.getSessionManager().getAccount(userContext);

            // The path is /MyDocs// followed by the folder name, the same root prefix moveGroup
            // and copyGroup use.
            String path = "/MyDocs//" + "My documents";
            if (!(BaseServlet.serviceLocator.getResourceStore().exists2(account, path))){
                throw new LocalizedException("Folder 'My documents' not found");
            }
            int uploads = saveUploadedFiles(account, path).length;
            msg = "File uploaded to folder '" + "My documents" + "'.";
        } catch (Exception e) {
            BaseServlet.logger.log(2, e);
            msg = getSafeErrorMessage(e);
        }

        this.response.setContentType("text/plain");
        ServletOutputStream out = this.response.getOutputStream();
        out.print(msg);
        out.flush();
    }

	private void doUpload() throws Exception {
        // Uploads go into the current folder, and the count comes from the array saveUploads
        // returns.
        String folderPath = ((FileFolder2)folder).resolvePath();
        int nFiles = saveUploads(folderPath).length;
        refreshBlockNav();
        showMessageWithNumber("{0} files uploaded", nFiles);
        showFolder();
    }

	private void showUploadPage() throws Exception {
        forward2("/FileUpload.jsp");
    }

	private void openInline() throws Exception {
        sendFile("inline");
    }

	private void downloadAttachment() throws Exception {
        sendFile("attachment");
    }

	/**
	 * Streams the item with the given Content-Disposition type, inline or attachment.
	 */
	private void sendFile(String disp)
    throws Exception
    {
        ServletOutputStream outStream = this.response.getOutputStream();
        // The account comes from the servlet's DomainDao through FileServlet.storageOf, not from
        // getUserAccount.
        UserAccount account = FileServlet.storageOf(servlet).findUserByInfo(userContext);
        ResourceStore resStore = BaseServlet.serviceLocator.getResourceStore();
        // Content-Length is the long from getLastModified cast to int.
        int contentLength = (int)resStore.getLastModified(account, itemPath);
        this.response.setContentLength(contentLength);
        this.response.setContentType("application/octet-stream");
        // The file name is MIME-encoded as UTF-8 base64 text so that non-ASCII names fit in the
        // quoted header value.
        String encodedFileName = MimeUtility.encodeText(item.getName(), "UTF-8", "B");
        this.response.setHeader("Content-Disposition", disp + "; filename=\"" + encodedFileName + '"');

        // All headers are set before copying starts, because the body bytes follow them.
        InputStream inStream = resStore.openInputStream(account, itemPath);
        try {
            StreamCopier.getInstance().copy(inStream, outStream);
        } finally {
            inStream.close();
        }
    }

	private void moveGroup()
    throws Exception
    {
        String destinationParent;
        String[] filePaths = selectedPaths();

        // A null destFolder fails with ContactException code 2, naming IDFolderDest.
        if (destFolder == null) {
            throw new ContactException(2, "IDFolderDest");
        }

        // Only folders may be moved into the root folder
        if ((destFolder instanceof FileFolder)) {
            // getType is called once per path; any type other than 0 stops the whole move before
            // anything is changed.
            for (int j = 0; j < filePaths.length; j++){
                Object[] serviceParams = { userContext, filePaths[j] };
                int itemType = ((Integer)BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "getType", serviceParams)).intValue();
                if (itemType != 0){
                    throw new LocalizedException("You cannot move files to the root folder");
                }
            }
            destinationParent = "/MyDocs//";
        } else {
            // Each destination is this parent plus the source's file name as PathUtils.getFileName
            // returns it.
            destinationParent = ((FileFolder2)destFolder).resolvePath() + '/';
        }

        String[] destinationPaths = new String[filePaths.length];
        for (int j = 0; j < filePaths.length; j++) {
            destinationPaths[j] = (destinationParent + PathUtils.getFileName(filePaths[j]));
        }

        Object[] serviceParams = { userContext, filePaths, destinationPaths };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "move", serviceParams);
        BaseServlet.serviceLocator.flush();
        BaseServlet.serviceLocator.handleCode(1);
        String destFolderName = destFolder.resolveName(getLocale());
        refreshBlockNav();
        Object[] infoParams = { new Integer(filePaths.length), destFolderName };
        showFormattedInfo("{0} item(s) moved to '{1}'", infoParams);

        // A move into the root changes the top-level list, so the session home list is rebuilt as
        // well.
        if ((destFolder instanceof FileFolder)){
            showHomeList();
        }
        // markTreeChanged runs after every move, whether or not the destination is the root.
        markTreeChanged();
        showFolder();
    }

	private void copyGroup()
    throws Exception
    {
        String destinationParent;
        // Uses the same checks and path building as moveGroup, but the copy service call leaves
        // the sources in place.
        String[] filePaths = selectedPaths();

        if (destFolder == null) {
            throw new ContactException(2, "IDFolderDest");
        }

        // Only folders may be copied into the root folder
        if ((destFolder instanceof FileFolder)) {
            for (int j = 0; j < filePaths.length; j++){
                Object[] serviceParams = { userContext, filePaths[j] };
                int itemType = ((Integer)BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "getType", serviceParams)).intValue();
                if (itemType != 0){
                    throw new LocalizedException("You cannot copy files to the root folder");
                }
            }
            destinationParent = "/MyDocs//";
        } else {
            destinationParent = ((FileFolder2)destFolder).resolvePath() + '/';
        }

        String[] destinationPaths = new String[filePaths.length];
        for (int j = 0; j < filePaths.length; j++) {
            destinationPaths[j] = (destinationParent + PathUtils.getFileName(filePaths[j]));
        }

        Object[] serviceParams = { userContext, filePaths, destinationPaths };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "copy", serviceParams);
        BaseServlet.serviceLocator.flush();
        BaseServlet.serviceLocator.handleCode(1);
        String destFolderName = destFolder.resolveName(getLocale());
        refreshBlockNav();
        Object[] infoParams = { new Integer(filePaths.length), destFolderName };
        showFormattedInfo("{0} item(s) copied to '{1}'", infoParams);

        if ((destFolder instanceof FileFolder)){
            showHomeList();
        }
        markTreeChanged();
        showFolder();
    }

	private void deleteGroup()
    throws Exception
    {
        // All selected paths are deleted in one service call, and the message counts the selected
        // paths.
        String[] filePaths = selectedPaths();
        Object[] serviceParams = { userContext, filePaths };
        BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "delete", serviceParams);
        BaseServlet.serviceLocator.flush();
        BaseServlet.serviceLocator.handleCode(1);
        refreshBlockNav();
        showMessageWithNumber("{0} item(s) deleted", filePaths.length);
        markTreeChanged();
        showFolder();
    }

	// Selected items arrive as request parameters named "select_" followed by the URL-encoded item name
	protected String[] selectedPaths() throws Exception
    {
        // Paths come out in whatever order getParameterNames gives.
        ArrayList selectedPaths = new ArrayList();
        Enumeration params = request.getParameterNames();
        while (params.hasMoreElements())
        {
            String param = (String)params.nextElement();
            if (param.startsWith("select_"))
            {
                String filename = param.substring("select_".length());
                try
                {
                    // If UTF-8 decoding is unsupported, the name is logged and kept still encoded.
                    filename = URLDecoder.decode(filename, "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                    BaseServlet.logger.log(2, ex);
                }
                // Each name is checked before being joined to folderPath, so every path is a
                // direct child of the current folder; one bad name aborts the whole action.
                selectedPaths.add(this.folderPath + '/' + checkFileName(filename));
            }
        }

        return ((String[])selectedPaths.toArray(new String[selectedPaths.size()]));
    }

	// A file name must name an entry directly inside the current folder
	private static String checkFileName(String name) throws Exception
    {
        // Rejects exactly ., .., and any name containing / or \; every other name is returned
        // unchanged.
        if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new LocalizedException("Invalid file name");
        }
        return name;
    }

	private void showFolder() throws Exception
    {
        // With no SortField the JSP is told to default to name, while getSortedBlock still
        // receives null.
        String fieldToSort = getParam("SortField", false);

        if (fieldToSort == null){
            request.setAttribute("Base_DefautSortField", "name");
        }

        String sortDir = getParam("SortDir", false);
        int count = getIntParam("BlockSize", false);
        int first = getIntParam("BlockStart", false);

        // The block list does the sorting and slicing, using the direction, field, block size and
        // start from the request.
        TreeNode[] children = blockNav.getSortedBlock(sortDir, fieldToSort, count, first);
        request.setAttribute("Base_Objects", children);
        request.setAttribute("Base_RepeatAction", "ViewFolder");
        forward2("/FileFolder.jsp");
    }

	private void showBase() throws Exception
    {
        // The base view sorts getList(4)'s children with BaseServlet.helper and does not use the
        // block list.
        folder = ((FileFolder)getList(4));
        request.setAttribute("Base_Folder", folder);
        TreeNode[] childrenArray = folder.getChildren();
        SortUtil.sort(childrenArray, BaseServlet.helper);
        request.setAttribute("Base_Objects", childrenArray);
        request.setAttribute("Base_RepeatAction", "ViewBase");
        forward2("/FileBase.jsp");
    }

	// Reloads the base folder and refreshes the home list kept in the session
	private void showHomeList()
    throws Exception
    {
        // getBaseFolder is called with 1 and true; the returned tree replaces Base_Files in the
        // session.
        TreeNode newHomeList = (TreeNode)BaseServlet.serviceLocator.callService(FileServlet.SERVICE_NAME, "getBaseFolder", new Object[] { userContext, new Integer(1), Boolean.TRUE });

        // The old home list is attached under the new root through setParent before ids are
        // assigned.
        TreeNode oldHomeList = (TreeNode)requireSessionAttribute("Base_HomeList");
        oldHomeList.setParent(newHomeList);
        // Ids come from the id producer keyed by full path, for the new root and each direct child
        // that is a FileFolder2; other children get none here.
        newHomeList.setNodeId(idProducer.nextIdFor(newHomeList.getFullPath()));
        Enumeration children = newHomeList.children();
        while (children.hasMoreElements()) 
        {
            TreeNode child = (FileNode)children.nextElement();
            if ((child instanceof FileFolder2)) {
                child.setNodeId(idProducer.nextIdFor(child.getFullPath()));
            }
        }
        setSessionAttribute("Base_Files", newHomeList);
        markTreeChanged();
    }

	/**
	 * Reloads the cached list in place, so its cache entry reflects the change without being
	 * replaced.
	 */
	private void refreshBlockNav() throws Exception {
        blockNav.loadFolder((FileFolder2)folder);
    }

	/**
	 * The servlet is kept so that sendFile can reach its DomainDao.
	 */
	FileActions(FileServlet servlet) {
        super(servlet);
        this.servlet = servlet;
    }
}
