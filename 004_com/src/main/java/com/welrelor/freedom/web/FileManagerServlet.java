/*
 * A web file manager: each request is handled by a fresh FileActionHandler whose dispatch reads an
 * action name and routes it to listing, deleting, copying, moving, trashing, restoring, locking,
 * renaming, editing, uploading or downloading files in the user's folders. The file operations
 * themselves go through serverContext.invoke, and the results are shown by forwarding to a view or
 * by a redirect. dispatch first handles the credentials action, then checks a permission, loads
 * the session id allocator and resolves the current and target folders from request ids. It then
 * reuses or rebuilds a FolderListing cached under the current folder's id. Actions on several
 * names build their paths through selectedPaths, while single-file actions first resolve fileDatum
 * and filePath from a path parameter, and most actions end by reloading the listing, adding a
 * message and listing the folder again.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;
import com.welrelor.util.Sorting;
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
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

/**
Web interface for managing files.
*/
public class FileManagerServlet extends BaseServlet
{
    /**
     * Each key constant is computed once at class initialization by passing a literal through this
     * outer class's toScrambledChars and then fromScrambledChars, so its value is fixed when the
     * class loads.
     */
    static          final String zcKey = fromScrambledChars(toScrambledChars(""));
    //this is the context name provided in web.xml
    public static String servletName;
    /**
     * Public key constants built the same way as zcKey; being public and static, other classes can
     * read them without an instance.
     */
    public static final String bdKey = fromScrambledChars(toScrambledChars(""));
    public static final String cdKey = fromScrambledChars(toScrambledChars(""));
    public static final String ddKey = fromScrambledChars(toScrambledChars(""));
    public static final String edKey = fromScrambledChars(toScrambledChars(""));

    public static final String fdKey = fromScrambledChars(toScrambledChars(""));

    public static final String gdKey = fromScrambledChars(toScrambledChars(""));
    public static final String hdKey = fromScrambledChars(toScrambledChars(""));

    public static final String idKey = fromScrambledChars(toScrambledChars(""));

    public static final String jdKey = fromScrambledChars(toScrambledChars(""));
    public static final String kdKey = fromScrambledChars(toScrambledChars(""));
    public static final String ldKey = fromScrambledChars(toScrambledChars(""));
    public static final String mdKey = fromScrambledChars(toScrambledChars(""));
    public static final String ndKey = fromScrambledChars(toScrambledChars(""));
    public static final String odKey = fromScrambledChars(toScrambledChars(""));
    public static final String pdKey = fromScrambledChars(toScrambledChars(""));
    public static final String qdKey = fromScrambledChars(toScrambledChars(""));
    public static final String rdKey = fromScrambledChars(toScrambledChars(""));
    public static final String sdKey = fromScrambledChars(toScrambledChars(""));
    public static final String tdKey = fromScrambledChars(toScrambledChars(""));
    
    /**
     * Holds the state of one handled action. dispatch fills currentFolder, currentPath, userKey,
     * selectedDatum and, where reached, folderCache, fileDatum and filePath before it calls any
     * private action method, and those methods read the fields rather than taking arguments.
     */
    class FileActionHandler extends BaseHandler
    {
        /**
         * File path of the current folder; selectedPaths joins names to it with a slash, and
         * lockFile and unlockFile compare against it to tell whether the folder itself was the
         * target.
         */
        private String currentPath;
        /**
         * File path of the single entry named by the path parameter, set in dispatch or
         * resolveSelectedPath and used by the single-file actions.
         */
        private String filePath;
        /**
         * Key of the acting user, passed to every serverContext.invoke call; authenticate sets it
         * from submitted credentials, and dispatch sets it from the current session key.
         */
        private UserKey userKey;
        //parent folder, selected folder
        private Datum currentFolder;
        /**
         * Target folder for paste and move, taken from an optional id parameter; a zero id falls
         * back to the root folder.
         */
        private Datum selectedDatum;
        /**
         * Entry of folderCache whose name matches the decoded path parameter.
         */
        private FileSystemDatum fileDatum;
        /**
         * Id of the current folder from the request; zero sends the request to the group view
         * instead.
         */
        private long folderId;
        private String requestedPath;

        /**
         * Listing of the current folder, kept across requests in a cache keyed by folder id;
         * dispatch assigns it only when currentPath is longer than one character.
         */
        private FolderListing folderCache;

        /**
         * Session-held allocator that maps folder paths to numeric ids; createFolder uses it for
         * new folders and each new FolderListing receives it.
         */
        private KeyIdAllocator idGenerator;
        
        /**
         * Strings computed at class load by this inner class's toScrambledChars and
         * fromScrambledChars pair. Code below reads them only by fixed index, as invoke arguments,
         * attribute and parameter names, message keys, view paths, action names and the charset at
         * index 15, so inserting or removing an entry shifts the meaning of every later index.
         */
        private static String[] encodedStrings =
{
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")),
    fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars("")), fromScrambledChars(toScrambledChars(""))
};
         
        /**
         * Relies on BaseHandler's no-argument constructor; every field stays unset until dispatch
         * runs.
         */
        FileActionHandler()
        {
            super();
        }
    
        /**
         * Reloads folderCache from currentFolder so the listing shows changes made by earlier
         * invoke calls. The cast needs currentFolder to be a FileFolderDatum, which dispatch
         * ensures by sending group folders to loadGroupChildren before any other action runs.
         */
        private void refreshFolder() throws Exception 
        {
            folderCache.loadFolder((FileFolderDatum)currentFolder);
        }
        
        /**
         * Builds a new folder datum through serverContext.invoke, with the user key, the integer 1
         * and TRUE as arguments. It attaches the folder to the group held in the session, gives
         * ids to the folder and its folder children, publishes the folder as a request attribute
         * and signals the tree change.
         */
        private void createFolder() throws Exception
        {
            Datum newFolder = (Datum )(serverContext.invoke(encodedStrings[3],
                 encodedStrings[0],
                 userKey, new Integer(1), Boolean.TRUE));
            
            // The group comes from the session and must be present; inserting into it lets later
            // requests that read the same session attribute see the new folder.
            Datum group = (Datum)getSessionAttribute(encodedStrings[2]);
            group.insert(newFolder);
            
            //assign ids to the new folder and its child folders
            newFolder.setId(idGenerator.getOrCreateId(
                    newFolder.getPath()));            
            // Only direct children are walked, and only FileFolderDatum children get ids from
            // getOrCreateId keyed by their path; other entries keep whatever id they already had.
            Enumeration children = newFolder.children();
            while (children.hasMoreElements())
            {
                FileSystemDatum folder = (FileSystemDatum)children.nextElement();
                if (folder instanceof FileFolderDatum)
                {
                    folder.setId(idGenerator.getOrCreateId(folder.getPath()));
                }
            }  
            // Set after the ids are assigned, so the view receives the final ids.
            request.setAttribute(encodedStrings[1], newFolder);
            onFolderTreeChanged();            
        }
        
        /**
        Displays the children of the group folder.
        */
        private void loadGroupChildren() throws Exception
        {
            // Replaces currentFolder with the root folder fetched with argument 4, cast to the
            // group type; dispatch relies on this when the folder id is zero or names a group.
            currentFolder = (FileFolderGroupDatum)getRootFolder(4);
            request.setAttribute(encodedStrings[20], currentFolder);
            Datum[] datums = ((FileFolderGroupDatum)currentFolder).
                 getChildrenArray();
            // Sorted in place with sortComparator before being stored, so the view receives the
            // children already ordered.
            Sorting.sort(datums, sortComparator);
            request.setAttribute(encodedStrings[22], datums);
            request.setAttribute(encodedStrings[21], encodedStrings[23]);
            forward(encodedStrings[24]);
        }
    
        private void listDirectory() throws Exception
        {
            // A missing match pattern is allowed; it only sets an extra request attribute for the
            // view and is still passed to folderCache.load as null.
            String matchPattern = getStringWithFlag(encodedStrings[72], false);
            if (matchPattern == null)
            {
                request.setAttribute(encodedStrings[71], encodedStrings[68]);
            }
            // The since-name, page size and first index are all passed to folderCache.load, which
            // returns the entries the view shows; the since-name and first index are optional
            // parameters.
            String sinceName = getStringWithFlag(encodedStrings[70], false);      
            int listingSize = getPageSize();
            int firstIndex = getIntWithFlag(encodedStrings[73], false);
            Datum[] datums = folderCache.load(sinceName, matchPattern, 
                listingSize, firstIndex);
            request.setAttribute(encodedStrings[22], datums);
            request.setAttribute(encodedStrings[21], encodedStrings[60]);
             
            // Forwards only after the entries and the action attribute are set, because the view
            // reads them.
            forward(encodedStrings[69]);
        }
        
        /**
         * Turns the multi-valued name parameter into full paths under currentPath: each value is
         * URL-decoded, checked with isPlainName and joined as currentPath + '/' + name. For
         * example, currentPath /docs with the values report.txt and notes give /docs/report.txt
         * and /docs/notes.
         */
        protected String[] selectedPaths() throws Exception
        {
            List<String> paths = new ArrayList<String>();
            String[] fileNames = getStringArrayWithFlags(encodedStrings[30], false, false);
            //decode each path from its encoded form as a request parameter
            for (int i = 0; i < fileNames.length; i++)
            {
                String fileName = fileNames[i];
                try
                {
                    fileName = URLDecoder.decode(fileName, encodedStrings[15]);
                }
                catch (UnsupportedEncodingException e)
                {
                    // An unsupported charset is only logged, and the value goes on to the name
                    // check undecoded.
                    logger.logException(2, e);
                }
                // Rejecting empty names, names with separators and dot entries keeps each path
                // exactly one level below currentPath; one bad name aborts the whole request
                // before any path is used.
                if (!isPlainName(fileName))
                {
                    throw new CodedException(2, encodedStrings[30]);
                }
                paths.add(currentPath + '/' + fileName);
            }
            //may be an empty array
            String[] filePaths = new String[paths.size()];
            paths.toArray(filePaths);
            return filePaths;
        }

        /**
         * True only for a non-empty name with no forward or back slash that is not . or ..; a.txt
         * passes, while a/b, ..\x and .. fail. Names such as ... or a single space still pass.
         */
        private boolean isPlainName(String name)
        {
            return name.length() > 0 && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && !name.equals(".")
                && !name.equals("..");
        }

        /**
         * Deletes the selected paths with one invoke call, then shuts down serverContext and sets
         * its state to 1 before reloading the listing. The message count is the number of paths
         * requested, since the invoke result is not read.
         */
        private void deleteFiles() throws Exception
        {
            String[] filePaths = selectedPaths();

            serverContext.invoke(encodedStrings[3],
                  encodedStrings[5], userKey, filePaths);
            serverContext.shutdown();
            serverContext.setState(1);
             
            refreshFolder();
             
            addMessage(encodedStrings[4], filePaths.length);
            onFolderTreeChanged();
            
            listDirectory();
                    
        }
        
        /**
         * Copies the selected paths into selectedDatum. For a group target, each path is first
         * checked by an invoke call that must return 0, the destination prefix is the fixed string
         * at index 10, and createFolder runs after the copy. For any other target the prefix is
         * the folder's file path plus '/'; for example /a/x.txt pasted into a folder at /b becomes
         * /b/x.txt.
         */
        private void pasteCopiedFiles() throws Exception
        {
            String[] filePaths = selectedPaths();                
            if (selectedDatum == null)
            {
                // Checked after selectedPaths, so an invalid name is reported before a missing
                // target.
                throw new CodedException(2, encodedStrings[9]);
            }
            String parentPath;
            if (selectedDatum instanceof FileFolderGroupDatum)
            {
                for (int i = 0; i < filePaths.length; i++)
                {
                    int result = ((Integer)serverContext.invoke(encodedStrings[3],
                        encodedStrings[6], userKey, filePaths[i])).intValue();
                    // The first nonzero result throws before the copy invoke below is reached, so
                    // nothing is copied in that case.
                    if (result != 0)
                    {
                        throw new FreedomException(encodedStrings[11]);
                    }                         
                }
                parentPath = encodedStrings[10];
            }
            else
            {
                parentPath = ((FileFolderDatum )selectedDatum).getFilePath() + '/';
            }
            String[] newPaths = new String[filePaths.length];
            for (int i = 0; i < filePaths.length; i++)
            {
                newPaths[i] = parentPath + CommonUtil.extractFileName(filePaths[i]);
            }
            serverContext.invoke(encodedStrings[3], encodedStrings[8],
                userKey, filePaths, newPaths);
            serverContext.shutdown();
            serverContext.setState(1);

            // The target's display name goes into the message after the copied count.
            String selectedName = selectedDatum.getDisplayName(getLocale());
            refreshFolder();
            //placed in second substitution parameter of message 
            addMessage(encodedStrings[7], new Object[]{new Integer(
               filePaths.length), selectedName});
            // For a group target, a folder is created after the copy; createFolder signals the
            // tree change itself, and the signal is sent again below.
            if (selectedDatum instanceof FileFolderGroupDatum)
            {
                createFolder();
            }
            onFolderTreeChanged();
            listDirectory();
        }
        
        /**
         * Follows the same steps as pasteCopiedFiles, but the final invoke uses the name at index
         * 38, which renameFile also uses, and the failure and success messages come from indexes
         * 65 and 66.
         */
        private void moveFiles() throws Exception
        {
            String[] filePaths = selectedPaths();
            if (selectedDatum == null)
            {
                throw new CodedException(2, encodedStrings[9]);
            }
            String parentPath;
            if (selectedDatum instanceof FileFolderGroupDatum)
            {
                for (int i = 0; i < filePaths.length; i++)
                {
                    int result = ((Integer)serverContext.invoke(encodedStrings[3],
                        encodedStrings[6], userKey, filePaths[i])).intValue();
                    if (result != 0)
                    {
                        throw new FreedomException(encodedStrings[65]);
                    }                         
                }
                parentPath = encodedStrings[10];
            }
            else
            {
                parentPath = ((FileFolderDatum )selectedDatum).getFilePath() + '/';
            }
            String[] newPaths = new String[filePaths.length];
            for (int i = 0; i < filePaths.length; i++)
            {
                newPaths[i] = parentPath + CommonUtil.extractFileName(filePaths[i]);
            }
            serverContext.invoke(encodedStrings[3], encodedStrings[38],
                userKey, filePaths, newPaths);
            serverContext.shutdown();
            serverContext.setState(1);

            String selectedName = selectedDatum.getDisplayName(getLocale());
            refreshFolder();
            //placed in second substitution parameter of message 
            addMessage(encodedStrings[66], new Object[]{new Integer(
               filePaths.length), selectedName});
            if (selectedDatum instanceof FileFolderGroupDatum)
            {
                createFolder();
            }
            onFolderTreeChanged();
            listDirectory();
        }

        /**
         * Redirects to the file with the given access string, passing filePath and the URL-decoded
         * name of fileDatum as the name shown to the client.
         */
        private void sendFile(String access) throws Exception
        {           
            String friendlyName = URLDecoder.decode(fileDatum.getName(),
                encodedStrings[15]);    

            redirectWithName(access, filePath, friendlyName);
        }

        /**
         * Uses the access string at index 12; previewFile differs only in using index 35.
         */
        private void downloadFile() throws Exception
        {
            sendFile(encodedStrings[12]);                   
        }

        private void previewFile() throws Exception
        {
            sendFile(encodedStrings[35]);
        }

        /**
         * Only forwards; the current folder attribute set earlier in dispatch reaches the view.
         */
        private void openView() throws Exception
        {
            forward(encodedStrings[64]);
        }
        
        /**
         * Counts the child paths of the current folder, reloads the listing and reports that count
         * in the message.
         */
        private void countChildren() throws Exception            
        {
            String[] childPaths = listChildPaths(((FileFolderDatum)currentFolder).getFilePath());
            int actionParam = childPaths.length;
            refreshFolder();
            addMessage(encodedStrings[32], actionParam);
            listDirectory();
        }

        /**
        Authenticates a user from request parameters and writes a status
        text to the response.
        */
        private void authenticate() throws Exception
        {
            // dispatch calls this before its own permission check, so the same permission is
            // checked here against the account resolved from the credentials. Any exception in the
            // block, including a missing permission or path, is logged and turned into a status
            // text by describeError, so these cases end in a written response rather than a thrown
            // exception.
            String statusCode;
            try
            {
                String username = getString(encodedStrings[74]);
                String password = getString(encodedStrings[76]);
                // userKey comes from the submitted credentials and the request rather than from
                // the session.
                userKey = ConnectionManager.getHandler().resolveKey(
                    username, password, request);
                UserAccount userAccount =
                   ConnectionManager.getHandler().getAccount(userKey);
                userAccount.checkPermission(encodedStrings[63]);
                String virtualPath = encodedStrings[78];
                if (!serverContext.getFileSystem().exists2(
                    userAccount, virtualPath))
                {
                    throw new FreedomException(encodedStrings[75]);
                }
                // getPermittedNames is still called, so an exception from it becomes an error
                // status.
                int groupCount = getPermittedNames(userAccount, 
                    virtualPath).length;
                statusCode = encodedStrings[79];
            }
            catch (Exception e)
            {
                logger.logException(2, e);
                statusCode = describeError(e);
            }

            // The content type is set before getOutputStream is called, and the status text is the
            // whole body.
            response.setContentType(encodedStrings[77]);
            ServletOutputStream output = response.getOutputStream();
      
            output.print(statusCode);
            output.flush();
        }

        /**
         * Unlike delete, paste and move, restore and trash neither shut down serverContext nor
         * signal a tree change; they only reload the listing. lockFile uses the same invoke name
         * at index 34 with a one-element array.
         */
        private void restoreFiles() throws Exception
        {
            String[] filePaths = selectedPaths();
            serverContext.invoke(encodedStrings[3],
                encodedStrings[34], userKey, filePaths);
            
            refreshFolder();
            addMessage(encodedStrings[33], filePaths.length);
            listDirectory();                                
        }

        /**
         * Uses the invoke name at index 18, the same one unlockFile passes with a one-element
         * array.
         */
        private void trashFiles() throws Exception
        {
            String[] filePaths = selectedPaths();
            serverContext.invoke(encodedStrings[3],
                encodedStrings[18], userKey, filePaths);
            refreshFolder();
            
            addMessage(encodedStrings[31], filePaths.length);
             
            listDirectory();            
        }
        
        /**
         * Returns the file path named by the optional path parameter, or currentPath when there is
         * none, so lock and unlock can act on the current folder itself. The dispatcher normalizes
         * the parameter before it is URL-decoded, and when an entry is found, fileDatum and
         * filePath are set as a side effect.
         */
        private String resolveSelectedPath() throws Exception
        {            
            requestedPath = getStringWithFlag(encodedStrings[16], false);
            requestedPath = com.welrelor.freedom.files.RuntimeContext.getDispatcher().normalizePath(requestedPath);
            //decode the parameter, which encodes path characters
            requestedPath = URLDecoder.decode(requestedPath, encodedStrings[15]);
            String selectedPath;
            if (requestedPath != null)
            {
                fileDatum = folderCache.getChild(requestedPath);
                filePath = fileDatum.getFilePath();
                selectedPath = filePath;
            }
            else
            {
                selectedPath = currentPath;
            }
            return selectedPath;        
        }

        /**
         * The invoke result is cast to a long array. When the target is the current folder, its
         * first element is stored with the user's name as the lock on currentFolder in place; any
         * other target reloads the listing instead.
         */
        private void lockFile() throws Exception
        {
            String filePath = resolveSelectedPath();
            long[] timeFreedom = (long[])serverContext.invoke(encodedStrings[3],
                encodedStrings[34], userKey, new String[]{filePath});
            if (filePath.equals(currentPath))                                
            {
                ((FileSystemDatum )currentFolder).setLock(userKey.username,
                    timeFreedom[0]);
            }
            else
            {
                refreshFolder();
            }
            addMessage(encodedStrings[67]);
            listDirectory();
        }

        /**
         * Mirrors lockFile: for the current folder the lock is cleared in place with a null name
         * and 0, and any other target reloads the listing.
         */
        private void unlockFile() throws Exception
        {
            String filePath = resolveSelectedPath();
            serverContext.invoke(encodedStrings[3],
                encodedStrings[18], userKey, new String[]{filePath});
            if (filePath.equals(currentPath))                                
            {
                ((FileSystemDatum )currentFolder).setLock(null, 0);
            }
            else
            {
                refreshFolder();
            }
            addMessage(encodedStrings[19]);
            listDirectory();
        }

        /**
         * Forwards with the current folder and fileDatum already set as request attributes by
         * dispatch.
         */
        private void showUpload() throws Exception
        {
            forward(encodedStrings[17]);
        }
        
        /**
        load text file content into a request attribute for editing
        */
        private void loadFileContent() throws Exception
        {
            // Content is loaded only when the flag parameter is present; without it the edit view
            // is forwarded with no content attribute.
            if (hasParam(encodedStrings[26]))
            {  
                // Files larger than maxEditFileSize (1024 * 1024 = 1,048,576 bytes) are refused
                // before they are opened, which bounds the byte array built below.
                if (serverContext.getFileSystem().getSize2(
                    currentUser(), filePath) > maxEditFileSize)
                {
                    throw new FreedomException(encodedStrings[28]);
                }
                InputStream input = serverContext.getFileSystem().openInput(
                    currentUser(), filePath);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Copies the whole file into memory; the raw bytes, not decoded text, become the
                // request attribute.
                StreamCopier.getThreadInstance().copy(input, output);
                byte[] contentbyteBuffer = output.toByteArray();
                input.close();
                output.close();
                
                request.setAttribute(encodedStrings[29], contentbyteBuffer);
            }
            forward(encodedStrings[27]);
        }
        
        /**
         * Renames within the same parent: the new path keeps filePath up to and including its last
         * slash. For example, /docs/a.txt renamed to b.txt becomes /docs/b.txt; if filePath had no
         * slash, x is -1 and the new path is the bare new name.
         */
        private void renameFile() throws Exception
        {
            String displayName = getString(encodedStrings[36]);
            //nothing happens if name is unchanged
            if (!displayName.equals(fileDatum.getName()))
            {            
                // Validated only after the unchanged check, so resubmitting the current name skips
                // both validation and the invoke call.
                if (!isPlainName(displayName))
                {
                    throw new CodedException(2, encodedStrings[36]);
                }
                int x = filePath.lastIndexOf('/');
                String newPath = filePath.substring(0, x + 1) + displayName;
                serverContext.invoke(encodedStrings[3],
                    encodedStrings[38], userKey, filePath, newPath);
                serverContext.shutdown();
                serverContext.setState(1);
                refreshFolder();
                addMessage(encodedStrings[37]);
            }
            listDirectory();
        }
        
        /**
        delete a single file.
        */
        private void deleteFile() throws Exception
        {
            // Uses the same invoke name as deleteFiles (index 5) but passes one path string
            // instead of an array, then follows the same shutdown, state and reload steps.
            serverContext.invoke(encodedStrings[3],
                encodedStrings[5], userKey, filePath);
            serverContext.shutdown();
            serverContext.setState(1);
            refreshFolder();
            addMessage(encodedStrings[25]);
            listDirectory();
        }
        
        /**
         * Writes the text parameter to filePath in the charset at index 15; closing the writer
         * flushes the text and closes the output opened by the file system before the listing is
         * reloaded.
         */
        private void saveTextFile() throws Exception
        {
            String updatedContent = getString(encodedStrings[14]);
            OutputStream output = serverContext.getFileSystem().openOutput(
                currentUser(), filePath);
            Writer writer = new OutputStreamWriter(output, encodedStrings[15]);
            writer.write(updatedContent);
            writer.close();
            addMessage(encodedStrings[13]);            
            refreshFolder();        
            listDirectory();
        }

        
        
        /**
         * Routes an action name to one handler method, and the order of checks matters.
         * Authentication runs before the permission check, and the group view is served before any
         * folder id is read. The folder listing is set up before the actions that use it, and
         * single-file actions come last, after fileDatum and filePath are resolved. A name
         * matching none of the actions is rejected with a CodedException with code 1.
         */
        protected void dispatch(String action) throws Exception
        {
            if (action.equals(encodedStrings[56]))
            {
                authenticate();
                return;
            }
            currentUser().checkPermission(encodedStrings[63]);
            idGenerator = (KeyIdAllocator)getSessionAttribute(encodedStrings[57]);
            request.setAttribute(encodedStrings[49], encodedStrings[39]);

            userKey = currentKey();
            if (action.equals(encodedStrings[23]))
            {
                loadGroupChildren();
                return;
            }
            // A folder id of zero, and an id that resolves to a group folder, both fall back to
            // the group view.
            folderId = getLong(encodedStrings[40]);
            
            if (folderId == 0L)
            {
                loadGroupChildren();
                return;
            }
            currentFolder = getFolder(folderId, 4);
            if (currentFolder instanceof FileFolderGroupDatum)
            {
                loadGroupChildren();
                return;
            }
            request.setAttribute(encodedStrings[20], currentFolder);
            currentPath = ((FileFolderDatum )currentFolder).getFilePath();
            
            // Optional target folder id for paste and move; zero selects the root folder.
            long selectedId =
                getLongWithFlag(encodedStrings[9], false);

            if (selectedId == 0L)
            {
                selectedDatum = getRootFolder(4);
            }
            else
            {
                selectedDatum = getFolder(selectedId, 4);
            }

            // Only folders whose path is longer than one character get a FolderListing, cached
            // under the folder's id.
            if (currentPath.length() > 1)
            {
                //reuse the cached listing unless a reload is requested or it
                //belongs to another folder instance
                boolean reload =
                    action.equals(encodedStrings[60]);
                if (!reload)
                {
                    Object possibleListing =
                        getCached(encodedStrings[59], currentFolder.getId());
                    if (possibleListing instanceof FolderListing)
                    {
                        folderCache = (FolderListing)possibleListing;
                        // Compared by identity, so a cached listing built for a different Datum
                        // instance with the same id is rebuilt.
                        if (folderCache.getFolder() != currentFolder)
                        {
                            reload = true;
                        }
                    }
                    else
                    {
                        reload = true;
                    }
                }
            
                if (reload)
                {
                    folderCache =
                        new FolderListing(this, serverContext, userKey,
                            (FileFolderDatum)currentFolder, idGenerator);
                    putCached(encodedStrings[59],
                        currentFolder.getId(), folderCache);
                }                                  
            }            
            // The listing action has already forced a fresh FolderListing above and now only lists
            // it.
            if (action.equals(encodedStrings[60]))
            {
                listDirectory();
                return;
            }
            if (action.equals(encodedStrings[51]))
            {
                deleteFiles();
                return;
            }
            if (action.equals(encodedStrings[54]))
            {
                pasteCopiedFiles();
                return;
            }
            if (action.equals(encodedStrings[47]))
            {
                moveFiles();
                return;
            }
            if (action.equals(encodedStrings[61]))
            {
                openView();
                return;
            }
            if (action.equals(encodedStrings[43]))
            {
                countChildren();
                return;
            }
            if (action.equals(encodedStrings[48]))
            {
                restoreFiles();
                return;
            }
            if (action.equals(encodedStrings[53]))
            {
                trashFiles();
                return;
            }
            if (action.equals(encodedStrings[41]))
            {
                lockFile();
                return;
            }
            if (action.equals(encodedStrings[58]))
            {
                unlockFile();
                return;
            }
            // From here on the path parameter is required, and the named entry must be found in
            // folderCache, because its file path is read right away.
            requestedPath =
                getString(encodedStrings[16]);
            //decode the parameter, which encodes path characters
            requestedPath = URLDecoder.decode(requestedPath,
                encodedStrings[15]);
            fileDatum = folderCache.getChild(requestedPath);
            filePath = fileDatum.getFilePath();
             
            request.setAttribute(encodedStrings[20],
                currentFolder);    
            //present one file as the currentRecord for display or editing                                     
            request.setAttribute(encodedStrings[42], fileDatum);
                                 
            if (action.equals(encodedStrings[45]))
            {
                showUpload();
                return;
            }
            if (action.equals(encodedStrings[55]))
            {
                loadFileContent();
                return;
            }
            if (action.equals(encodedStrings[62]))
            {
                downloadFile();
                return;
            }
            if (action.equals(encodedStrings[44]))
            {
                previewFile();
                return;
            }
            if (action.equals(encodedStrings[52]))
            {
                saveTextFile();
                return;
            }
            if (action.equals(encodedStrings[50]))
            {
                renameFile();
                return;
            }
            if (action.equals(encodedStrings[46]))
            {
                deleteFile();
                return;
            }
            throw new CodedException(1, action);
        }
        /**
         * Returns the characters of s; only an array shorter than two has its first char XORed
         * with a constant, and longer arrays come back unchanged.
         */
        private static char[] toScrambledChars(String s)
        {
            char[] c = s.toCharArray();
            if (c.length < 2)
            {
                c[0] ^= 'D';
            }
            return c;
        }
        /**
         * XORs each char in place with one of five constants picked by index mod 5, so the pattern
         * repeats every five chars, and returns the interned string. The input array is modified,
         * and running the same array through twice restores it.
         */
        private static String fromScrambledChars(char[] text)
        {
            int textLength = text.length;
            for (int index = 0; textLength > index; index++)
            {
                char myChar = text[index];
                int randomChar;
                switch (index % 5)
                {
                    case 0:
                        randomChar = 22;
                        break;
                    case 1:
                        randomChar = 16;
                        break;
                    case 2:
                        randomChar = 7;
                        break;
                    case 3:
                        randomChar = 40;
                        break;
                    default:
                        randomChar = 68;
                        break;
                }
                myChar ^= randomChar;
                text[index] = myChar;
            }
            return (new String(text)).intern();
        } 

    }
    /**
     * Returns a new handler on each call, so the state fields of FileActionHandler are not shared
     * between calls.
     */
    protected BaseHandler createHandler()
    {
        return new FileActionHandler();
    }
    
    //maximum size of a text file that can be loaded for editing
    public static final long maxEditFileSize = 1024 * 1024;

    /**
     * Six public strings built with the outer class's scrambling pair, whose constants differ from
     * the inner class's pair.
     */
    public static final String[] paramNames =
        new String[]{fromScrambledChars(toScrambledChars("")), 
                     fromScrambledChars(toScrambledChars("")), 
                     fromScrambledChars(toScrambledChars("")), 
                     fromScrambledChars(toScrambledChars("")), 
                     fromScrambledChars(toScrambledChars("")), 
                     fromScrambledChars(toScrambledChars(""))};


    /**
     * Set once in configure from serverContext's server config.
     */
    private AccountService freedomService;
    
    /**
     * Runs super.configure first and reads serverContext only after it. servletName is static, so
     * every instance sees the name from the most recent configure call.
     */
    public void configure(ServletConfig config) throws ServletException
    {
        super.configure(config);
        servletName = config.getServletName();
        freedomService = serverContext.getServerConfig();
    }
    /**
     * Outer-class counterpart of the inner toScrambledChars with its own constant: only an array
     * shorter than two has its first char changed.
     */
    private static char[] toScrambledChars(String s)
    {
        char[] c = s.toCharArray();
        if (c.length < 2)
        {
            c[0] ^= 't';
        }
        return c;
    }
    /**
     * Same in-place XOR by index mod 5 as the inner fromScrambledChars but with different
     * constants, so strings built by one pair cannot be passed through the other pair to get the
     * same result.
     */
    private static String fromScrambledChars(char[] text)
    {
        int textLength = text.length;
        for (int index = 0; textLength > index; index++)
        {
            char myChar = text[index];
            int randomChar;
            switch (index % 5)
            {
                case 0:
                    randomChar = 111;
                    break;
                case 1:
                    randomChar = 64;
                    break;
                case 2:
                    randomChar = 55;
                    break;
                case 3:
                    randomChar = 26;
                    break;
                default:
                    randomChar = 116;
                    break;
            }
            myChar ^= randomChar;
            text[index] = myChar;
        }
        return (new String(text)).intern();
    } 
}
