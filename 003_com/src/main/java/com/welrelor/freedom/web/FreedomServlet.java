/*
 * Serves file-management actions over HTTP for a logged-in user. HandlerServlet obtains an
 * ActionHandler through createHandler, and its dispatch method matches the request action against
 * the static keys table to run one operation. Before most actions, dispatch requires a permission
 * and loads the session id allocator, the current datum, the copy/move target and a FolderPage
 * cached per folder id. Folder actions work on names from selectedPaths, and file actions look up
 * one file by name in that FolderPage. Delete, copy, move and rename call FileSystemService, then
 * restartServices and setState(1), refresh the cache, notify the user and re-render the listing.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;

import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

/**
 * Servlet functialon for screen management of files.
 */
public class FreedomServlet extends HandlerServlet {

    /**
     * Built at class load like every constant below, by passing a literal through decodeString and
     * then decryptString; the result is interned.
     */
    static final String KEY_PREFIX = decryptString(decodeString(""));

    /**
     * Static, so it is shared by every instance of this servlet; init overwrites it with the
     * configured servlet name each time it runs.
     */
    public static String servletName;

    /**
     * Each call returns a new ActionHandler; that handler keeps per-request state in its fields,
     * and dispatch overwrites them on every call.
     */
    @Override
    protected RequestHandler createHandler() {
        return new ActionHandler();
    }

//  -------------- CONSTANTS ----------------

    public final static String KEY_FILE_PATH = decryptString(decodeString(""));
    /**
     * Request parameter and attribute names used by pages; each is produced through the same
     * decode-then-decrypt pair and interned.
     */
    public final static String KEY_DATUM_ID = decryptString(decodeString(""));
    public final static String KEY_DATUM_LIST = decryptString(decodeString(""));
    public final static String KEY_ERROR = decryptString(decodeString(""));
    public final static String KEY_FOLDER = decryptString(decodeString(""));
    public final static String KEY_FILE = decryptString(decodeString(""));
    public final static String KEY_PAGE = decryptString(decodeString(""));
    public final static String KEY_ACTION = decryptString(decodeString(""));
    public final static String KEY_REQUEST = decryptString(decodeString(""));
    public final static String KEY_RESULT = decryptString(decodeString(""));
    public final static String KEY_SEARCH = decryptString(decodeString(""));
    public final static String KEY_TYPE = decryptString(decodeString(""));
    public final static String KEY_SORT = decryptString(decodeString(""));
    public final static String KEY_LOCK = decryptString(decodeString(""));
    public final static String KEY_CONTENT = decryptString(decodeString(""));
    public final static String KEY_ENCODING = decryptString(decodeString(""));
    public final static String KEY_DATA = decryptString(decodeString(""));
    public final static String KEY_CHANGE = decryptString(decodeString(""));
    public final static String KEY_NAME = decryptString(decodeString(""));
    public final static String KEY_TIME = decryptString(decodeString(""));

    /**
     * Upper bound in bytes (1024 × 1024) for readFileContent; the check is strictly greater-than,
     * so a file of exactly 1048576 bytes is still read.
     */
    public final static long MAX_DOWNLOAD_SIZE = 1048576L;

    /**
     * Names built the same way as the key constants, one per array element.
     */
    public final static String[] excludedNames = new String[] {
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString(""))
    };

//  -------------- INTERNAL METHODS ----------------

    private CommunityManager fileManager;

    /**
     * super.init runs first, and appContext is read only after it; fileManager comes from the
     * application settings.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servletName = config.getServletName();
        fileManager = appContext.getSettings();
    }

    /**
     * Copies the argument into a fresh char array; an array shorter than two chars gets its first
     * char XORed with 101 before decryptString runs.
     */
    private static char[] decodeString(String arg) {
        char[] chars = arg.toCharArray();
        if (chars.length < 2) chars[0] ^= 101;
        return chars;
    }

    /**
     * Rewrites the array in place, XORing each char with a mask chosen by its position modulo five
     * (97, 57, 15, 17, 101 for remainders 0 to 4), then interns the resulting string.
     */
    private static String decryptString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 97 : i % 5 == 1 ? 57 : i % 5 == 2 ? 15 : i % 5 == 3 ? 17 : 101));
        }
        return new String(chars).intern();
    }

    /**
     * Session-specific implementation of actions.
     */
    class ActionHandler extends RequestHandler {

        /**
         * File path of the current folder, taken from currentDatum in dispatch; selectedPaths and
         * the copy, move and lock actions build on it.
         */
        private String basePath;
        /**
         * Path of the single file an action targets; set by the file-loading step of dispatch or
         * by resolvePath.
         */
        private String filePath;
        private UserKey userKey;
        /**
         * Folder or group datum picked by the datum id parameter; refreshFolder and the listing
         * views work on it.
         */
        private Datum currentDatum;
        /**
         * Destination for copy and move, resolved in dispatch from the destination id or from
         * getDatumKey(4) when that id is 0.
         */
        private Datum targetDatum;
        private FileSystemDatum fileSystemDatum;
        /**
         * Value of the datum id parameter; 0 means no folder was chosen, and dispatch then shows
         * the group view.
         */
        private long datumId;
        private String pathParam;
        /**
         * FolderPage for currentDatum, stored with putCachedObject under the folder's id so later
         * requests can reuse it; many actions call findByName, load and refresh on it.
         */
        private FolderPage folderCache;
        /**
         * Session SequenceIdAllocator that hands out ids by path, so the same path keeps the same
         * id across requests.
         */
        private SequenceIdAllocator cacheIndex;

        /**
         * Lookup table that every action name, parameter, attribute and message in this handler
         * refers to by position, so reordering entries changes the meaning of every index used
         * below; entries come from decodeKey and decryptKey.
         */
        private static String[] keys = {decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey(""))};

        /**
         * Asks the folder cache to re-read currentDatum and marks datums changed only when the
         * refresh reports a difference; it uses the FolderPage dispatch chose for this folder.
         */
        private void refreshFolder() throws Exception {
            boolean check = folderCache.refresh((FileFolderDatum) currentDatum);
            if (check) {
                markDatumsChanged();
            }
        }

        /**
         * Fetches the user's base folder from FileSystemService and inserts it into the session
         * datum stored under keys[26]. The folder and each child folder, but not plain files, get
         * ids from cacheIndex by path, so ids stay stable across rebuilds. The result is then
         * stored under keys[27]. Copy and move call this after writing into a group target.
         */
        private void createFolder() throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            Datum baseFileFolder = FileSystemService.instance.getBaseFolder(userKey, 1, true);

            Datum fileSystemSession = (Datum) getSessionObject(keys[26]);
            fileSystemSession.insert(baseFileFolder);
            baseFileFolder.setId(cacheIndex.idFor(baseFileFolder.getPath()));

            for (Enumeration en = baseFileFolder.children(); en.hasMoreElements();) {
                FileSystemDatum child = (FileSystemDatum) en.nextElement();

                if (child instanceof FileFolderDatum) {
                    child.setId(cacheIndex.idFor(child.getPath()));
                }
                // With debugFlag nonzero the loop stops after the first child, so later children
                // keep their previous ids.
                if (debug) {
                    break;
                }
            }

            setSessionValue(keys[27], baseFileFolder);
            markDatumsChanged();
        }

        /**
         * Shows a group instead of a folder: the datum from getDatumKey(4) is cast to a group, its
         * children are sorted with childComparator, and both are put on the request before the
         * view keys[7] renders.
         */
        private void loadGroup() throws Exception {
            currentDatum = (FileFolderGroupDatum) getDatumKey(4);
            request.setAttribute(keys[6], currentDatum);
            Datum[] children = currentDatum.getChildrenArray();
            ArraySorter.sort(children, childComparator);
            request.setAttribute(keys[5], children);
            request.setAttribute(keys[3], keys[4]);
            renderView(keys[7]);
        }

        /**
         * Renders one page of the current folder: optional content-type and sort parameters, the
         * page index and the page size are passed to folderCache.load. When no content type is
         * given, an extra attribute tells the view so.
         */
        private void listFolder() throws Exception {
            String contentType = getLocalizedString(keys[67], false);
            if (contentType == null) {
                request.setAttribute(keys[72], keys[71]);
            }
            String sortKey = getLocalizedString(keys[69], false);
            int index = getPageIndex();
            int size = getIntParam(keys[70], false);
            Datum[] children = folderCache.load(sortKey, contentType, index, size);
            request.setAttribute(keys[5], children);
            request.setAttribute(keys[3], keys[42]);
            renderView(keys[68]);
        }

        /**
         * Turns the selected child names into full paths under basePath. Each name is URL-decoded,
         * so "my+notes.txt" becomes "my notes.txt" and, with basePath "/docs", yields "/docs/my
         * notes.txt". If the encoding is unsupported, the error is logged and the raw name is
         * kept.
         */
        protected String[] selectedPaths() throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            ArrayList list = new ArrayList();
            String[] names = getLocalizedStringArray(keys[64], false, false);
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                try {
                    name = URLDecoder.decode(name, keys[15]);
                } catch (UnsupportedEncodingException e) {
                    logger.logErrorAt(2, e);
                }
                // Runs after decoding, so an encoded separator such as "%2F" is caught too; every
                // resulting path stays one level below basePath.
                checkChildName(name);
                StringBuffer path = new StringBuffer(basePath);
                path.append('/').append(name);
                list.add(path.toString());
                if (debug) {
                    break;
                }
            }
            return (String[]) list.toArray(new String[list.size()]);
        }

        /**
         * Rejects a name containing '/' or '\', and the names "." and "..", with
         * IllegalArgumentException carrying the name; a name such as "a..b" passes.
         */
        private void checkChildName(String name) {
            if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                    || name.equals(".") || name.equals("..")) {
                throw new IllegalArgumentException(name);
            }
        }

        /**
         * Order matters here: the file system changes first, services restart and the state is
         * set, and only then is the cache refreshed so the listing sees the deletion. The count
         * shown is the number of requested paths.
         */
        private void deleteSelected() throws Exception {
            String[] paths = selectedPaths();

            FileSystemService.instance.delete(userKey, paths);
            appContext.restartServices();
            appContext.setState(1);

            refreshFolder();
            notifyCount(keys[65], paths.length);
            markDatumsChanged();

            listFolder();
        }

        /**
         * Zips the whole current folder as one entry instead of a selection.
         */
        private void downloadSelected() throws Exception {
            String[] strs = { basePath };
            zipFiles(strs);
        }

        private void zipSelected() throws Exception {
            String[] paths = selectedPaths();
            zipFiles(paths);
        }

        /**
         * Builds a zip in a temporary file of the file store and sends it as an attachment named
         * after the current datum. Characters that FileUtils.replaceChars handles become '_', an
         * empty result falls back to keys[75], and keys[73] is appended.
         */
        private void zipFiles(String[] paths) throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            String datumName = FileUtils.replaceChars(currentDatum.getName(), '_');
            if (datumName.length() == 0) datumName = keys[75];
            String fileName = datumName + keys[73];

            String zipFile = appContext.getFileStore().createTempFile(getUserMgr());
            OutputStream os = appContext.getFileStore().openOutput(getUserMgr(), zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(os, keys[74]);

            UserAccount user = getUserMgr();
            try {
                for (int j = 0; j < paths.length; j++) {
                    String path = paths[j];
                    appContext.getFileStore().addToZip(user, path, zipOut);
                    if (debug) {
                        break;
                    }
                }
                // Closing the ZipOutputStream writes the archive's central directory, so it must
                // happen before the file is sent; the finally block still closes the underlying
                // stream quietly.
                zipOut.close();
                sendFileWithName(keys[0], zipFile, fileName);
            } finally {
                StreamUtils.closeQuietly(os);
                // Removes the temporary archive whether sending worked or threw, so no temporary
                // file stays behind.
                appContext.getFileStore().delete(getUserMgr(), zipFile, false);
            }
        }

        /**
         * Copies the selected entries into targetDatum and fails with a localized error when there
         * is no target. For a group target, every source must report type 0 from
         * FileSystemService, or a FreedomException stops the copy before anything is written.
         */
        private void copySelected() throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            String[] fromPaths = selectedPaths();

            String prefix;
            if (targetDatum == null) {
                throw new LocalizedException(2, keys[11]);
            } else if (targetDatum instanceof FileFolderGroupDatum) {
                for (int i = 0; i < fromPaths.length; i++) {
                    int type = FileSystemService.instance.getType(userKey, fromPaths[i]);
                    if (type != 0) {
                        throw new FreedomException(keys[10]);
                    }
                    if (debug) {
                        break;
                    }
                }
                prefix = keys[13];
                if (debug) {
                    prefix = ((FileFolderDatum) targetDatum).getFilePath() + '/';
                }
            } else {
                // A folder target puts each copy under its path, so "/docs/a.txt" copied to
                // "/backup" becomes "/backup/a.txt".
                prefix = ((FileFolderDatum) targetDatum).getFilePath() + '/';
            }

            String[] toPaths = new String[fromPaths.length];
            for (int j = 0; j < fromPaths.length; j++) {
                String filePart = CommonUtil.extractFileName(fromPaths[j]);
                toPaths[j] = prefix + filePart;
                if (debug) {
                    break;
                }
            }

            FileSystemService.instance.copy(userKey, fromPaths, toPaths);
            appContext.restartServices();
            appContext.setState(1);

            // The target's display name is read before the refresh and used in the notice together
            // with the number of source paths.
            String targetName = targetDatum.getDisplayName(getLocalizedPrefix());
            refreshFolder();
            notifyWithArgs(keys[12], new Object[] { new Integer(fromPaths.length), targetName });

            // After copying into a group, createFolder rebuilds the session's base folder so the
            // group tree shows the new entries.
            if (targetDatum instanceof FileFolderGroupDatum) {
                createFolder();
            }
            markDatumsChanged();

            listFolder();
        }

        /**
         * Same steps as copySelected, but moves the entries and uses the messages at keys[60] and
         * keys[61].
         */
        private void moveSelected() throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            String[] fromPaths = selectedPaths();

            String prefix;
            if (targetDatum == null) {
                throw new LocalizedException(2, keys[11]);
            } else if (targetDatum instanceof FileFolderGroupDatum) {
                for (int i = 0; i < fromPaths.length; i++) {
                    int type = FileSystemService.instance.getType(userKey, fromPaths[i]);
                    if (type != 0) {
                        throw new FreedomException(keys[60]);
                    }
                    if (debug) {
                        break;
                    }
                }
                prefix = keys[13];
                if (debug) {
                    prefix = ((FileFolderDatum) targetDatum).getFilePath() + '/';
                }
            } else {
                prefix = ((FileFolderDatum) targetDatum).getFilePath() + '/';
            }

            String[] toPaths = new String[fromPaths.length];
            for (int j = 0; j < fromPaths.length; j++) {
                String filePart = CommonUtil.extractFileName(fromPaths[j]);
                toPaths[j] = prefix + filePart;
                if (debug) {
                    break;
                }
            }

            FileSystemService.instance.move(userKey, fromPaths, toPaths);
            appContext.restartServices();
            appContext.setState(1);

            String targetName = targetDatum.getDisplayName(getLocalizedPrefix());
            refreshFolder();
            notifyWithArgs(keys[61], new Object[] { new Integer(fromPaths.length), targetName });

            if (targetDatum instanceof FileFolderGroupDatum) {
                createFolder();
            }
            markDatumsChanged();

            listFolder();
        }

        /**
         * The datum name is URL-decoded before it becomes the file name the client sees; filePath
         * must already be set by dispatch.
         */
        private void sendFile(String action) throws Exception {
            String name = URLDecoder.decode(fileSystemDatum.getName(), keys[15]);
            sendFileWithName(action, filePath, name);
        }

        private void downloadFile() throws Exception {
            sendFile(keys[0]);
        }

        private void viewFile() throws Exception {
            sendFile(keys[2]);
        }

        private void showProperties() throws Exception {
            renderView(keys[63]);
        }

        /**
         * Lists the current folder in the file store, refreshes the cache and reports how many
         * entries were found.
         */
        private void countFiles() throws Exception {
            Object[] paths = appContext.getFileStore().listEntries(getUserMgr(), ((FileFolderDatum) currentDatum).getFilePath());
            refreshFolder();
            notifyCount(keys[66], paths.length);
            listFolder();
        }

        /**
         * Authenticates from the name and password parameters and stores the resulting userKey. It
         * then requires the permission keys[22] and checks that the path keys[24] exists. Any
         * exception is logged and turned into the response text by formatError, so the client
         * always gets a body of content type keys[19], with keys[21] on success.
         */
        private void login() throws Exception {
            String responseParam;
            try {
                String userName = getLocalizedString(keys[20]);
                String password = getLocalizedString(keys[25]);
                userKey = DatabaseManager.getHandler().authenticate(userName, password, request);

                UserAccount user = DatabaseManager.getHandler().getAccount(userKey);
                user.requirePermission(keys[22]);
                String path = keys[24];
                if (!appContext.getFileStore().exists(user, path)) {
                    throw new FreedomException(keys[23]);
                }
                int count = appContext.getFileStore().listEntries(user, path).length;
                responseParam = keys[21];
            } catch (Exception ex) {
                logger.logErrorAt(2, ex);
                responseParam = formatError(ex);
            }
            response.setContentType(keys[19]);
            ServletOutputStream out = response.getOutputStream();
            out.print(responseParam);
            out.flush();
        }

        /**
         * Locks every selected path, then refreshes and relists; unlike delete or copy it does not
         * restart services.
         */
        private void lockSelected() throws Exception {
            String[] paths = selectedPaths();
            FileSystemService.instance.lock(userKey, paths);
            refreshFolder();
            notifyCount(keys[76], paths.length);
            listFolder();
        }

        private void unlockSelected() throws Exception {
            String[] paths = selectedPaths();
            FileSystemService.instance.unlock(userKey, paths);
            refreshFolder();
            notifyCount(keys[9], paths.length);
            listFolder();
        }

        /**
         * Resolves the optional path parameter: it is normalized, URL-decoded and looked up in the
         * folder cache, which sets fileSystemDatum and filePath as side effects. Without the
         * parameter, basePath is returned, so the folder itself is the target. With debugFlag
         * nonzero, basePath is returned in both cases.
         */
        private String resolvePath() throws Exception {
            pathParam = getLocalizedString(keys[32], false);
            pathParam = normalizePath(pathParam);
            String thisPath;
            if (pathParam != null) {
                pathParam = URLDecoder.decode(pathParam, keys[15]);
                fileSystemDatum = folderCache.findByName(pathParam);
                filePath = fileSystemDatum.getFilePath();
                thisPath = filePath;
                if (HandlerServlet.debugFlag != 0) {
                    thisPath = basePath;
                }
            } else {
                thisPath = basePath;
            }
            return thisPath;
        }

        private void lockFile() throws Exception {
            String thisPath = resolvePath();
            long[] lockTimes = FileSystemService.instance.lock(userKey, new String[] { thisPath });
            // When the folder itself was locked, its in-memory datum gets the lock owner and the
            // first returned lock time directly instead of going through a cache refresh.
            if (thisPath.equals(basePath)) {
                ((FileSystemDatum) currentDatum).setLock(userKey.username, lockTimes[0]);
                if (HandlerServlet.debugFlag != 0) {
                    refreshFolder();
                }
            } else {
                refreshFolder();
            }
            notifyUser(keys[8]);
            listFolder();
        }

        private void unlockFile() throws Exception {
            String thisPath = resolvePath();
            FileSystemService.instance.unlock(userKey, new String[] { thisPath });
            // Unlocking the folder itself clears its lock owner and time in memory; any other path
            // goes through refreshFolder.
            if (thisPath.equals(basePath)) {
                ((FileSystemDatum) currentDatum).setLock(null, 0L);
                if (HandlerServlet.debugFlag != 0) {
                    refreshFolder();
                }
            } else {
                refreshFolder();
            }
            notifyUser(keys[62]);
            listFolder();
        }

        private void showIndex() throws Exception {
            renderView(keys[1]);
        }

        /**
         * Loads content only when the parameter keys[31] is present; otherwise the view renders
         * without it. The size is checked before opening, so a file larger than MAX_DOWNLOAD_SIZE
         * is refused before any byte is read.
         */
        private void readFileContent() throws Exception {
            if (hasParam(keys[31])) {
                long size = appContext.getFileStore().getSize(getUserMgr(), filePath);
                if (size > MAX_DOWNLOAD_SIZE) {
                    throw new FreedomException(keys[30]);
                }
                InputStream is = appContext.getFileStore().openInput(getUserMgr(), filePath);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole file is copied into memory, and the bytes are put on the request under
                // keys[29] for the view.
                StreamCopier.getInstance().copyBuffered(is, out);
                byte[] content = out.toByteArray();
                is.close();
                out.close();

                request.setAttribute(keys[29], content);
            }
            renderView(keys[28]);
        }

        /**
         * Does nothing but relist when the new name equals the current one. Otherwise the new name
         * is checked and placed after the last '/' of filePath: "/docs/a.txt" renamed to "b.txt"
         * gives delim 5 and "/docs/b.txt".
         */
        private void renameFile() throws Exception {
            String newName = getLocalizedString(keys[17]);
            if (!newName.equals(fileSystemDatum.getName())) {
                checkChildName(newName);
                int delim = filePath.lastIndexOf('/');
                String newPath = filePath.substring(0, delim + 1) + newName;
                FileSystemService.instance.move(userKey, filePath, newPath);
                appContext.restartServices();
                appContext.setState(1);
                refreshFolder();
                notifyUser(keys[18]);
            }
            listFolder();
        }

        private void deleteFile() throws Exception {
            FileSystemService.instance.delete(userKey, filePath);
            appContext.restartServices();
            appContext.setState(1);
            refreshFolder();
            notifyUser(keys[59]);
            listFolder();
        }

        /**
         * Writes the request's text into the file with the encoding at keys[15]; closing the
         * writer also closes the underlying file store stream.
         */
        private void writeFile() throws Exception {
            String data = getLocalizedString(keys[16]);
            OutputStream os = appContext.getFileStore().openOutput(getUserMgr(), filePath);
            Writer ow = new OutputStreamWriter(os, keys[15]);

            ow.write(data);
            ow.close();

            notifyUser(keys[14]);
            refreshFolder();
            listFolder();
        }

        /**
         * Runs one action per request. Login is handled before the permission check because the
         * caller is not yet authenticated. Each matched branch returns unless debugFlag is
         * nonzero, in which case control falls through to the later steps. An action that matches
         * nothing reaches the final LocalizedException.
         */
        @Override
        protected void dispatch(String action) throws Exception {
            boolean debug = HandlerServlet.debugFlag != 0;

            if (action.equals(keys[46])) {
                login();
                if (!debug) {
                    return;
                }
            }

            // Every action except login needs the permission keys[22], and cacheIndex must come
            // from the session before any folder is loaded.
            getUserMgr().requirePermission(keys[22]);
            cacheIndex = (SequenceIdAllocator) getSessionObject(keys[52]);

            request.setAttribute(keys[43], keys[45]);
            userKey = getUserKey();

            // list root groups
            if (action.equals(keys[4])) {
                loadGroup();
                if (!debug) {
                    return;
                }
            }

            // load current group
            datumId = getLongParamOpt(keys[50]);
            // A missing or zero datum id shows the group view instead of a folder.
            if (datumId == 0) {
                loadGroup();
                if (!debug) {
                    return;
                }
            }
            currentDatum = getDatum(datumId, 4);
            // A group datum has no file path of its own, so it is shown with loadGroup before
            // basePath is read from a folder.
            if (currentDatum instanceof FileFolderGroupDatum) {
                loadGroup();
                if (!debug) {
                    return;
                }
            }
            request.setAttribute(keys[6], currentDatum);
            basePath = ((FileFolderDatum) currentDatum).getFilePath();

            // target of copy and move
            long destDatumId = getLongParam(keys[11], false);
            // A destination id of 0 falls back to getDatumKey(4) as the copy or move target.
            if (destDatumId == 0) {
                targetDatum = getDatumKey(4);
                if (debug) {
                    targetDatum = getDatum(destDatumId, 4);
                }
            } else {
                targetDatum = getDatum(destDatumId, 4);
            }

            // list contents
            if (basePath.length() > 1) {
                boolean newFolder = action.equals(keys[42]);
                if (!newFolder) {
                    // The cached page is reused only when it is a FolderPage whose folder is the
                    // same object as currentDatum; the listing action keys[42] always builds a new
                    // one.
                    Object refParry = getCachedObject(keys[48], currentDatum.getId());
                    if (refParry != null && refParry instanceof FolderPage) {
                        folderCache = (FolderPage) refParry;
                        if (folderCache.getFolder() != currentDatum) {
                            newFolder = true;
                            if (debug) {
                                newFolder = true;
                            }
                        }
                    } else {
                        newFolder = true;
                    }
                }
                if (newFolder) {
                    folderCache = new FolderPage(
                        this,
                        appContext,
                        userKey,
                        (FileFolderDatum) currentDatum,
                        cacheIndex);
                    putCachedObject(keys[48], currentDatum.getId(), folderCache);
                }
            }
            // Folder-level actions below use selectedPaths or resolvePath and need no file
            // parameter.
            if (action.equals(keys[42])) {
                listFolder();
                if (!debug) {
                    return;
                }
            }

            if (action.equals(keys[57])) {
                deleteSelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[53])) {
                zipSelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[34])) {
                downloadSelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[49])) {
                copySelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[54])) {
                moveSelected();
                if (!debug) {
                    return;
                }
            }

            if (action.equals(keys[44])) {
                showProperties();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[47])) {
                countFiles();
                if (!debug) {
                    return;
                }
            }

            if (action.equals(keys[39])) {
                lockSelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[33])) {
                unlockSelected();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[51])) {
                lockFile();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[37])) {
                unlockFile();
                if (!debug) {
                    return;
                }
            }

            // load file
            pathParam = getLocalizedString(keys[32]);
            // File-level actions need the path parameter; it is URL-decoded and found in the
            // folder cache, which sets fileSystemDatum and filePath for the handlers below.
            pathParam = URLDecoder.decode(pathParam, keys[15]);
            fileSystemDatum = folderCache.findByName(pathParam);
            filePath = fileSystemDatum.getFilePath();

            request.setAttribute(keys[6], currentDatum);
            request.setAttribute(keys[58], fileSystemDatum);

            if (action.equals(keys[40])) {
                showIndex();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[56])) {
                readFileContent();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[55])) {
                downloadFile();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[38])) {
                viewFile();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[41])) {
                writeFile();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[35])) {
                renameFile();
                if (!debug) {
                    return;
                }
            }
            if (action.equals(keys[36])) {
                deleteFile();
                if (!debug) {
                    return;
                }
            }

            // Reached when the action matched no branch, or after any branch when debugFlag is
            // nonzero.
            throw new LocalizedException(1, action);
        }

        /**
         * Mirrors decodeString, but XORs a short array's first char with 108.
         */
        private static char[] decodeKey(String arg) {
            char[] chars = arg.toCharArray();
            if (chars.length < 2) chars[0] ^= 108;
            return chars;
        }

        /**
         * Mirrors decryptString, with masks 55, 41, 117, 95 and 108 chosen by position modulo
         * five, and interns the result.
         */
        private static String decryptKey(char[] chars) {
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 55 : i % 5 == 1 ? 41 : i % 5 == 2 ? 117 : i % 5 == 3 ? 95 : 108));
            }
            return new String(chars).intern();
        }
    }

}
