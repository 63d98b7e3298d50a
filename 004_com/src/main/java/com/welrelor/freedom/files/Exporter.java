/*
 * Maps each account's logical paths to local files through a PathResolver and runs file operations
 * on them: listing, copy, move, recursive deletion, chunked reads, staged writes, per-path lock
 * files and storage accounting. Nearly every public method resolves the path with resolveChild,
 * often insisting on existence through requireExisting, then calls lockOwnerOf before any change,
 * and charges size changes through adjustUsage or reserveSpace, which end in checkQuota. Staged
 * writes use FileRef: prepareWrite builds a dotted temp path and an empty marker file, writeStaged
 * appends bytes, commitStaged moves the temp file over the logical file through link, and
 * rollbackStaged deletes both. Deletion itself is handed to the current RuntimeContext as a task.
 * Many methods copy RuntimeContext.singlePass into a local pause; when it is true, loops stop
 * after their first element and the early exits from labeled blocks are not taken, so later
 * branches run as well.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FileChangedException;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileLockedException;
import com.welrelor.freedom.common.FileRead;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.FreedomIOException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.policy.MailSpooler;
import com.welrelor.freedom.query.MessageRecord;
import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.freedom.contactimport.ManagedInputStream;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Checksum;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedThrowable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.bouncycastle.crypto.Mac;

/**
 * Implements FileSystem on the local disk; an instance keeps the resolver, an account service for
 * lock owners, and the settings entries collected by the constructor, while the string constants,
 * suffixes and filter are static and shared by every instance.
 */
public class Exporter implements FileSystem
{
    /**
     * Turns logical paths into Files and supplies mountResolver, volumeTable, homeName,
     * homeDirName and multiRoot, all of which are read or changed here.
     */
    PathResolver registry;
    /**
     * Extension prefix of reserved names: listEntries hides files whose extension starts with it,
     * and openAppendStream, prepareWrite and checkExtensionMatch refuse such names as write or
     * copy targets.
     */
    static final String tempPrefix;
    /**
     * Names ending with this are left out of the totals of sizeOfDirectory.
     */
    static final String lockSuffix;
    static final String spareSuffix;
    /**
     * Appended to a file's absolute path, or used as a child name inside a folder, to form the
     * lock file of that file or folder in lockFileOf.
     */
    static final String lockFileSuffix;
    /**
     * checkQuota stops without charging usage as soon as a folder on the way up contains an entry
     * with this name.
     */
    static final String markerName;
    static final String spareSuffixB;
    static final String spareSuffixC;
    /**
     * End of every FileRef temp path; which of the two a path ends with tells deriveLogicalPath
     * whether the staged write was in write mode, and validateSuffix accepts only these two
     * endings.
     */
    static String writeSuffix, readSuffix;
    /**
     * Cached lengths of the two suffixes, so deriveLogicalPath can cut a suffix off without
     * measuring it again.
     */
    static int writeSuffixLength, readSuffixLength;
    private Random random;
    private static String rootPrefix;
    // the stored value that ConnectionManager reads from the settings or the state file
    public static String storedValue;

    // the expiry date of the stored state (storedValue, set by ConnectionManager.applyStoredState)
    public String getExpiryDate()
    {
        // Reads the static field, so every instance returns the same value, whatever
        // ConnectionManager last stored there.
        return storedValue;
    }
    /**
     * Loads accounts by the numeric id stored in lock files, for lookupLock and lockOwnerOf.
     */
    private AccountService accountService;
    private AbstractLogger logger;
    /**
     * Parallel to keyList: the value at index i belongs to the key at index i, and insertSorted
     * keeps both in ascending key order so buildRegistryPath concatenates the values in that
     * order.
     */
    private List valueList;
    private List keyList;
    /**
     * Last result written by computeChecksum through setChecksum; getChecksum returns it and it is
     * null until then.
     */
    private String lastChecksum;
    /**
     * Static and returned as is by getDefaultRoot; nothing in this class assigns it.
     */
    public static String defaultRoot;
    /**
     * Resolution kinds passed through to the registry; lockFileFor also uses KIND_DIR when the
     * lock file of a folder or its contents is wanted.
     */
    public static final int KIND_FILE = 1;
    public static final int KIND_DIR = 2;
    /**
     * Static, so each new Exporter replaces the filter used by moveEntry and sizeOfTree in every
     * instance; it leaves out names with any of its three endings.
     */
    private static ExportFilter exportFilter;
    /**
     * Used by writeStaged when contents is null, so such a write adds no bytes and charges no
     * usage.
     */
    private static byte[] emptyBytes;
    /**
     * Table of messages and path prefixes; the code refers to entries by fixed index, such as
     * strings[7] for the system prefix and strings[16] for the internal folder prefix.
     */
    private static String[] strings;

    /**
     * Runs once at class load and builds every constant before any instance exists; strings must
     * be filled before the try block, because rootPrefix is built from strings[7].
     */
    static
    {
        String[] table = new String[49];
        markerName = decode(toXorChars(""));
        spareSuffix = decode(toXorChars(""));
        lockFileSuffix = decode(toXorChars(""));
        tempPrefix = decode(toXorChars(""));
        spareSuffixC = decode(toXorChars(""));
        lockSuffix = decode(toXorChars(""));
        spareSuffixB = decode(toXorChars(""));
        table[0] = decode(toXorChars(""));
        table[1] = decode(toXorChars(""));
        table[2] = decode(toXorChars(""));
        table[3] = decode(toXorChars(""));
        table[4] = decode(toXorChars(""));
        table[5] = decode(toXorChars(""));
        table[6] = decode(toXorChars(""));
        table[7] = decode(toXorChars(""));
        table[8] = decode(toXorChars(""));
        table[9] = decode(toXorChars(""));
        table[10] = decode(toXorChars(""));
        table[11] = decode(toXorChars(""));
        table[12] = decode(toXorChars(""));
        table[13] = decode(toXorChars(""));
        table[14] = decode(toXorChars(""));
        table[15] = decode(toXorChars(""));
        table[16] = decode(toXorChars(""));
        table[17] = decode(toXorChars(""));
        table[18] = decode(toXorChars(""));
        table[19] = decode(toXorChars(""));
        table[20] = decode(toXorChars(""));
        table[21] = decode(toXorChars(""));
        table[22] = decode(toXorChars(""));
        table[23] = decode(toXorChars(""));
        table[24] = decode(toXorChars(""));
        table[25] = decode(toXorChars(""));
        table[26] = decode(toXorChars(""));
        table[27] = decode(toXorChars(""));
        table[28] = decode(toXorChars(""));
        table[29] = decode(toXorChars(""));
        table[30] = decode(toXorChars(""));
        table[31] = decode(toXorChars(""));
        table[32] = decode(toXorChars(""));
        table[33] = decode(toXorChars(""));
        table[34] = decode(toXorChars(""));
        table[35] = decode(toXorChars(""));
        table[36] = decode(toXorChars(""));
        table[37] = decode(toXorChars(""));
        table[38] = decode(toXorChars(""));
        table[39] = decode(toXorChars(""));
        table[40] = decode(toXorChars(""));
        table[41] = decode(toXorChars(""));
        table[42] = decode(toXorChars(""));
        table[43] = decode(toXorChars(""));
        table[44] = decode(toXorChars(""));
        table[45] = decode(toXorChars(""));
        table[46] = decode(toXorChars(""));
        table[47] = decode(toXorChars(""));
        table[48] = decode(toXorChars(""));
        strings = table;
        // A failure here is logged rather than stopping class loading, so the fields assigned
        // after the failing step keep their default values.
        try
        {
            writeSuffix = decode(toXorChars(""));
            readSuffix = decode(toXorChars(""));
            writeSuffixLength = writeSuffix.length();
            readSuffixLength = readSuffix.length();
            // Volume name of the system prefix followed by a slash.
            rootPrefix = "" + PathResolver.extractVolumeName(strings[7]) + '/';
        }
        catch (Exception e)
        {
            AbstractLogger.getInstance().logException(0, e);
        }
        emptyBytes = new byte[0];
    }

    /**
     * Sets up the account service, logger and filter, registers this instance with RuntimeContext
     * as its dispatcher, and then copies every settings entry except the home entry into the
     * sorted key and value lists.
     */
    public Exporter(PathResolver registry) throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        this.random = new Random();
        this.registry = registry;
        accountService = ConnectionManager.getHandler();
        RuntimeContext.setDispatcher(this);
        valueList = new ArrayList();
        keyList = new ArrayList();
        logger = RuntimeContext.getLogger();
        exportFilter = new ExportFilter();
        MailSpooler.LICENSEaddKey(86400);
        // Now build the list of shares.
        TypedProperties settings = ConnectionManager.getSettings();
        Enumeration enumeration = settings.keys();
        // Each key is looked up with getStringChecked, and the pair is placed by insertSorted, so
        // the final order depends on the keys and not on the enumeration order.
        while (enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            // The entry named by registry.homeName is left out of the lists, so buildRegistryPath
            // never appends its value.
            if (!key.equals(registry.homeName))
            {
                insertSorted(key, settings.getStringChecked(key, false));
            }
            if (pause)
            {
                break;
            }
        }
    }
    private File resolveFile(
        UserAccount fu,
        String filepath,
        int kind
    ) throws FreedomException
    {
        return registry.resolveFile(fu, filepath, kind);
    }
    /**
     * Every path lookup in this class goes through here; it does not check existence, so callers
     * decide whether a missing path is an error.
     */
    private File resolveChild(
        UserAccount fu,
        String candidatePath,
        int kind
    ) throws FreedomException
    {
        return registry.resolveChildFile(fu, candidatePath, kind);
    }
    /**
     * Resolves like resolveChild but throws FreedomFileNotFoundException, carrying the caller's
     * login name and the logical name, when nothing exists at the path.
     */
    private File requireExisting(
        UserAccount fu,
        String logicalName,
        int kind
    ) throws FreedomException
    {
        File candidateFile = resolveChild(fu, logicalName, kind);
        if (!candidateFile.exists())
        {
            throw new FreedomFileNotFoundException(
                fu.getLoginName(), logicalName);
        }
        return candidateFile;
    }
    /**
     * Accepts only an existing plain file; a folder at the path is reported as not found, the same
     * as a missing path.
     */
    public File toLocalFile(
        UserAccount fu,
        String path,
        int kind
    ) throws FreedomException
    {
        File candidateFile = requireExisting(fu, path, kind);
        if (!candidateFile.isFile())
        {
            throw new FreedomFileNotFoundException(fu.getLoginName(), path);
        }
        return candidateFile;
    }
    /**
     * The counterpart of toLocalFile for folders: an existing plain file is reported as not found,
     * so listEntries, shareFolder and getUsedSpace only work on folders.
     */
    public File cacheLocalFile(
        UserAccount fu,
        String path,
        int kind
    ) throws FreedomException
    {
        File candidateFile = requireExisting(fu, path, kind);
        if (!candidateFile.isDirectory())
        {
            throw new FreedomFileNotFoundException(fu.getLoginName(), path);
        }
        return candidateFile;
    }
    /**
     * Returns the path unchanged; callers still run every path through it before resolution, so
     * normalisation has one place to live.
     */
    public String normalizePath(String path)
    {
        return path;
    }
    /**
     * Creates the folder and any missing parents with mkdirs and returns the folder's modification
     * time; if something already exists at the path, even a plain file, nothing is created and its
     * time is returned.
     */
    public long ensureDirectory(final UserAccount fu, String path) throws Exception
    {
        final String fpath = normalizePath(path);
        File candidateFile = resolveChild(fu, fpath, KIND_DIR);
        if (!candidateFile.exists())
        {
            if (!candidateFile.mkdirs())
            {
                // mkdirs reports only true or false, so the message carries both the logical path
                // and the resolved absolute path.
                throw new FreedomIOException(
                    strings[33],
                    strings[31] + fpath
                    + strings[32] + candidateFile.getAbsolutePath() + ']');
            }
        }
        long lastModified = candidateFile.lastModified();
        return lastModified;
    }
    /**
     * Creates the named folder if not already existing and registers its
     * removal as an undo action of the current context.
     */
    public void createDirectory(final UserAccount fu, final String fpath) throws Exception
    {
        ensureDirectory(fu, fpath);
        RuntimeContext.getContext().registerUndo(1, new ThrowingRunnable() {
            public void run() throws Exception
            {
                // setWritable deletes the whole tree at fpath through setPermissions, with usage
                // accounting on and errors not ignored, so this undo also removes anything written
                // into the folder afterwards.
                setWritable(fu, fpath, false);
            }
        }, false);
    }
    /**
     * The entry type is 0 for a folder with size 0 and 1 for a plain file with its length; when
     * pause is set a folder is also reported as type 1 with its length.
     */
    public FreedomFileEntry getEntry(
        UserAccount fu,
        String filepath
    ) throws Exception
    {
        String path = normalizePath(filepath);
        File candidateFile = requireExisting(fu, path, KIND_FILE);
        int type;
        long size;
        if (candidateFile.isDirectory())
        {
            type = 0;
            size = 0;
            if (RuntimeContext.singlePass)
            {
                type = 1;
                size = candidateFile.length();
            }
        }
        else
        {
            type = 1;
            size = candidateFile.length();
        }
        FreedomFileEntry freedomFileEntry =
            new FreedomFileEntry(
                candidateFile.getName(),
                type,
                size,
                candidateFile.lastModified());
        return freedomFileEntry;
    }
    /**
     * Returns one entry per child, with type 0 for a folder, 1 for a plain file and 2 for anything
     * else, and a size only for plain files; a one-character directory path lists the file system
     * roots instead.
     */
    public FreedomFileEntry[] listEntries(UserAccount fu, String path) throws FreedomException
    {
        boolean pause = RuntimeContext.singlePass;
        String dirname = normalizePath(path);
        File queryDir = cacheLocalFile(fu, dirname, KIND_FILE);
        File[] queryFiles;
        listed:
        {
            // Special case of listing level one: the file system roots
            if (queryDir.getPath().length() == 1)
            {
                // Each root becomes an entry named by the first character of its path, so a root
                // whose path is C:\ is listed as C.
                queryFiles = File.listRoots();
                // A single unnamed root: list its content instead
                if (queryFiles.length == 1 && queryFiles[0].getAbsolutePath().equals(""))
                {
                    // The loop below this labeled block then lists the root's content; listFiles
                    // may return null, which ends in the null check below.
                    queryFiles = queryFiles[0].listFiles();
                    if (!pause)
                    {
                        break listed;
                    }
                }
                ArrayList retList = new ArrayList();
                for (int i=0; i<queryFiles.length; i++)
                {
                    String fname = queryFiles[i].getPath().substring(0, 1);
                    char schar = fname.charAt(0);
                    // Skip the disk entries A: and B:
                    if (schar != 'A' && schar != 'B')
                    {
                        boolean exists = false;
                        try
                        {
                            // exists can fail on an unavailable device, so any Throwable here
                            // counts as an absent root rather than ending the listing.
                            if (queryFiles[i].exists())
                            {
                                exists = true;
                            }
                        }
                        catch (Throwable e)
                        {
                        }
                        if (exists)
                        {
                            retList.add(new FreedomFileEntry(fname, 0, 0L, 0L));
                        }
                    }
                    if (pause)
                    {
                        break;
                    }
                }
                return (FreedomFileEntry[])retList.toArray(new FreedomFileEntry[retList.size()]);
            }
            queryFiles = queryDir.listFiles();
        }
        // listFiles returns null when the folder cannot be read, and that null is passed on to the
        // caller rather than an empty array.
        if (queryFiles == null)
        {
            return null;
        }
        int queryCount = queryFiles.length;
        ArrayList retList = new ArrayList();
        for (int i=0; i<queryCount; i++)
        {
            String fext = CommonUtil.extractFileExtension(queryFiles[i].getName());
            // Temporary files are hidden from the listing
            if (!fext.startsWith(tempPrefix) || pause)
            {
                long size = 0;
                int type = 2;
                File f = queryFiles[i];
                // A child that is neither a plain file nor a folder keeps type 2 and size 0.
                if (f.isFile())
                {
                    type = 1;
                    size = f.length();
                }
                if (f.isDirectory())
                {
                    type = 0;
                }
                long lastModified = f.lastModified();
                FreedomFileEntry freedomFileEntry =
                    new FreedomFileEntry(
                        queryFiles[i].getName(),
                        type,
                        size,
                        lastModified);
                retList.add(freedomFileEntry);
            }
            if (pause)
            {
                break;
            }
        }
        return (FreedomFileEntry[])
               retList.toArray(new FreedomFileEntry[retList.size()]);
    }
    /**
     * Deletes a file or a whole tree depth first, adding the size of every removed file and lock
     * file to stats.bytesFreed and clearing stats.success on any failure; path is the logical path
     * of file and grows by one segment per level.
     */
    private void deleteTree(final UserAccount fu, File file, String path, DeleteStats stats)
    throws Exception, SecurityException
    {
        boolean pause = RuntimeContext.singlePass;
        // A missing file marks the whole deletion as failed; without pause nothing else is tried
        // for it.
        if (!file.exists())
        {
            stats.success = false;
            if (!pause)
            {
                return;
            }
        }
        boolean success = true;
        // lockOwnerOf throws if another user locks this path or a parent, so the tree cannot be
        // removed from under someone else's lock; a nonzero id means the caller holds the lock,
        // which is removed first.
        if (lockOwnerOf(fu, path) != 0)
        {
            File lockFile = lockFileFor(fu, path, KIND_DIR);
            if (lockFile.exists())
            {
                // The length is read before the delete, because a deleted file reports length 0.
                long lockDilation = lockFile.length();
                success = lockFile.delete();
                if (success)
                {
                    stats.bytesFreed += lockDilation;
                }
            }
        }
        // Only when the lock file was removed or none had to be, is the entry itself deleted;
        // otherwise control reaches the failure at the end.
        if (success)
        {
            if (file.isFile())
            {
                // Record the size before deleting it.
                long storageDilation = file.length();
                boolean deleted = file.delete();
                if (deleted)
                {
                    stats.bytesFreed += storageDilation;
                }
                // Combines with &= so one failed file anywhere in the tree keeps success false for
                // the whole run.
                stats.success &= deleted;
                if (!pause)
                {
                    return;
                }
            }
            // An entry that is neither file nor folder returns without touching stats.
            if (!file.isDirectory())
            {
                return;
            }
            String[] list = file.list();
            if (list != null)
            {
                for (int i=0; i < list.length; i++)
                {
                    File fullname = new File(file, list[i]);
                    // The child's logical path is built with '/' so that the lock check in the
                    // recursive call sees the same path the user would give, such as /docs/a.txt
                    // for child a.txt of /docs.
                    deleteTree(fu, fullname, path + '/' + list[i], stats);
                    if (pause)
                    {
                        break;
                    }
                }
            }
            // The registry's mount entries for this folder are dropped before the folder itself is
            // deleted.
            registry.mountResolver.deleteFile(fu, path);
            // The folder delete only succeeds once all children are gone, so any child left behind
            // also clears success here.
            stats.success &= file.delete();
            if (!pause)
            {
                return;
            }
        }
        // Reached without pause only when an existing lock file could not be deleted.
        stats.success = false;
    }
    /**
     * Builds the text used in the audit log: the path without its volume part, then strings[20],
     * then the owner's display name; it returns null when the volume form is not recognised and
     * logs any Throwable at level 2 instead of throwing.
     */
    String formatDisplayPath(UserAccount fu, String logicalPath)
    {
        boolean pause = RuntimeContext.singlePass;
        try
        {
            String t1VolumeName = PathResolver.extractVolumeName(logicalPath);
            UserAccount optionalOwnerReference;
            resolved:
            {
                // For a volume name such as $42$docs, volsep is 3, the user id parsed from between
                // the dollar signs is 42 and the share name is docs.
                if (t1VolumeName.charAt(0) == '$')
                {
                    // A volume of another user: "$<userId>$<shareName>"
                    int volsep = t1VolumeName.indexOf('$', 1);
                    if (volsep == -1)
                    {
                        return null;
                    }
                    long userId = Long.parseLong(t1VolumeName.substring(1, volsep));
                    String shareName = t1VolumeName.substring(volsep + 1);
                    optionalOwnerReference = registry.volumeTable.findAccount(userId);
                    String logicalVolumeName =
                        registry.mountResolver.findFile(optionalOwnerReference, shareName).getUrl();
                    // Replace the volume portion of the path by the share's volume name.
                    String remainder = logicalPath.substring(logicalPath.indexOf('/', 1)+1);
                    // The rebuilt path starts with the share's URL, and its volume part is
                    // stripped again below before the owner's display name is appended.
                    logicalPath = logicalVolumeName + remainder;
                    if (!pause)
                    {
                        break resolved;
                    }
                }
                // A path in the caller's own volume must start with strings[19]; anything else
                // yields null.
                if (!logicalPath.startsWith(strings[19]))
                {
                    return null;
                }
                optionalOwnerReference = fu;
                if (pause)
                {
                    return null;
                }
            }
            // findAccount can return null for an unknown id, and no display name can be built
            // then.
            if (optionalOwnerReference == null)
            {
                return null;
            }
            // Remove the volume portion of the path
            String remainder = logicalPath.substring(logicalPath.indexOf('/', 1)+1);
            return "" + remainder + strings[20] + optionalOwnerReference.getDisplayName();
        }
        catch (Throwable t)
        {
            LogFacade.logError(2, t);
            return null;
        }
    }
    /**
     * Deletes the tree at partPath rather than changing permissions: accounting subtracts the
     * freed bytes from usage afterwards, and ignoreErrors logs failures instead of throwing them.
     */
    public void setPermissions(
        final UserAccount fu,
        String partPath,
        boolean accounting,
        boolean ignoreErrors
    ) throws Exception
    {
        final String fname = normalizePath(partPath);
        final boolean finalAccounting = accounting;
        final boolean finalDeleteOption = ignoreErrors;
        // A volume root is refused with an exception unless ignoreErrors is set; in that case only
        // the level-133 message is written and the deletion below still runs.
        if (PathResolver.isValidVolumePath(fname))
        {
            if (finalDeleteOption)
            {
                logger.logMessage(133, strings[1] + partPath + strings[0]);
            }
            if (!finalDeleteOption || RuntimeContext.singlePass)
            {
                throw new FreedomException(strings[2]);
            }
        }
        // The deletion runs as a task of the current RuntimeContext, so the values it needs are
        // copied into final locals first.
        RuntimeContext.getContext().runTask(1, new ThrowingRunnable() {
            // Message parts of the task, decoded with the task's own key table below.
            private static String[] strings = {
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
            };
            public void run() throws Exception
            {
                boolean pause = RuntimeContext.singlePass;
                File rootdir = null;
                DeleteStats stats = null;
                handled:
                {
                    try
                    {
                        rootdir = resolveChild(fu, fname, KIND_DIR);
                        // A path that resolves but does not exist is not an error: stats stays
                        // null and no usage is changed.
                        if (rootdir.exists())
                        {
                            stats = new DeleteStats();
                            deleteTree(fu, rootdir, fname, stats);
                            // Any partial failure becomes an exception that the Throwable handler
                            // below logs and either swallows or rethrows.
                            if (!stats.success)
                            {
                                throw new Exception(strings[4] + rootdir.getAbsolutePath());
                            }
                        }
                    }
                    catch (FreedomFileNotFoundException e)
                    {
                        if (finalDeleteOption)
                        {
                            logger.logMessage(0, strings[2] + fname + strings[6]
                                              + fu.getDisplayName() + strings[3]);
                            logger.logException(0, e);
                            if (!pause)
                            {
                                break handled;
                            }
                        }
                        logger.logMessage(0, strings[2] + fname + strings[6]
                                          + fu.getDisplayName() + '\'');
                        throw e;
                    }
                    catch (Throwable e)
                    {
                        if (finalDeleteOption)
                        {
                            if (rootdir != null)
                            {
                                logger.logMessage(0, strings[2] + rootdir.getAbsolutePath()
                                                  + strings[6] + fu.getDisplayName()
                                                  + strings[1]);
                            }
                            if (rootdir == null || pause)
                            {
                                logger.logMessage(0, strings[5]
                                                  + fname + strings[6] + fu.getDisplayName()
                                                  + strings[1]);
                            }
                            logger.logException(0, e);
                            if (!pause)
                            {
                                break handled;
                            }
                        }
                        if (rootdir != null)
                        {
                            logger.logMessage(0, strings[2] + rootdir.getAbsolutePath()
                                              + strings[6] + fu.getDisplayName() + '\'');
                        }
                        if (rootdir == null || pause)
                        {
                            logger.logMessage(0, strings[5] + fname
                                              + strings[6] + fu.getDisplayName() + '\'');
                        }
                        throw new WrappedThrowable(e);
                    }
                }
                // Runs also after an ignored failure, so bytes freed before the failure are still
                // subtracted; for example, a tree whose 300-byte file was deleted before a folder
                // delete failed lowers usage by 300.
                if (finalAccounting && (stats != null) && (stats.bytesFreed != 0))
                {
                    adjustUsage(fu, fname, -stats.bytesFreed);
                }
                // The audit line is written only at log level 33 and only when formatDisplayPath
                // can build a display path.
                if (LogFacade.isEnabled(33))
                {
                    String displayPath = formatDisplayPath(fu, fname);
                    if (displayPath != null)
                    {
                        LogFacade.log(33, strings[0] + displayPath);
                    }
                }
            }
            // A one-character string gets one extra XOR on its only character before decode runs.
            private static char[] toXorChars(String s)
            {
                char[] chars = s.toCharArray();
                if (chars.length < 2)
                {
                    chars[0] ^= 0x66;
                }
                return chars;
            }
            // XORs each character in place with one of five keys picked by its index modulo 5, so
            // index 7 takes the key of case 2; the result is interned.
            private static String decode(char[] carr)
            {
                int len = carr.length;
                for (int i=0; i<len; i++)
                {
                    int key;
                    switch (i%5)
                    {
                        case 0 :
                            key = 24;
                            break;
                        case 1 :
                            key = 102;
                            break;
                        case 2 :
                            key = 57;
                            break;
                        case 3 :
                            key = 5;
                            break;
                        default :
                            key = 102;
                            break;
                    }
                    carr[i] ^= key;
                }
                return new String(carr).intern();
            }
        });
    }
    /**
     * Sums plain file lengths below target recursively, leaving out names that end with
     * lockSuffix; folders add nothing of their own, and an unreadable folder adds 0.
     */
    private long sizeOfDirectory(File target)
    {
        boolean pause = RuntimeContext.singlePass;
        String[] list = target.list();
        long total = 0;
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                File fullname = new File(target, list[i]);
                counted:
                {
                    // A folder contributes only through the recursion; without pause the file test
                    // below is skipped for it.
                    if (fullname.isDirectory())
                    {
                        total += sizeOfDirectory(fullname);
                        if (!pause)
                        {
                            break counted;
                        }
                    }
                    // Lock files are not counted
                    if (fullname.isFile() && !hasLockSuffix(list[i]))
                    {
                        total += fullname.length();
                    }
                }
                if (pause)
                {
                    break;
                }
            }
        }
        return total;
    }
    private boolean hasLockSuffix(String fileName)
    {
        return fileName.endsWith(lockSuffix);
    }
    // FileSystem's name for isInternalFolder (a file of the internal folder is moved, not copied)
    public boolean isValidName(String name)
    {
        return isInternalFolder(name);
    }
    /**
     * A plain prefix test on the logical path, so any path beginning with the characters of
     * strings[16] counts as internal.
     */
    public boolean isInternalFolder(String logicalPath)
    {
        boolean internalNode = logicalPath.startsWith(strings[16]);
        return internalNode;
    }
    /**
     * Deletes the tree at partPath with usage accounting on; ignoreErrors decides whether failures
     * are logged or thrown.
     */
    public void setWritable(
        UserAccount fu,
        String partPath,
        boolean ignoreErrors
    ) throws Exception
    {
        setPermissions(fu, partPath, true, ignoreErrors);
    }
    // FileSystem's delete: the deletion above, its errors not ignored
    public void delete(UserAccount fu, String fpath) throws Exception
    {
        setWritable(fu, fpath, false);
    }
    /**
     * Deletes the paths in array order; the first failure that is thrown stops the remaining
     * paths, and those already deleted stay deleted.
     */
    public void setWritableAll(
        UserAccount fu,
        String[] pathArray,
        boolean ignoreErrors
    ) throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        for (int i=0; i< pathArray.length; i++)
        {
            setWritable(fu, pathArray[i], ignoreErrors);
            if (pause)
            {
                break;
            }
        }
    }
    private void throwReservedName() throws Exception
    {
        throw new FreedomException(strings[39]);
    }
    /**
     * Only a destination whose extension starts with tempPrefix is checked, and then the source
     * must have exactly the same extension: renaming a.txt onto a name with a reserved extension
     * throws, while moving one reserved-extension file to another path with the same extension
     * passes.
     */
    private void checkExtensionMatch(String src, String dest)
    throws Exception
    {
        String extension1 = CommonUtil.extractFileExtension(dest);
        if (extension1.startsWith(tempPrefix))
        {
            String extension0 = CommonUtil.extractFileExtension(src);
            if (!extension0.equals(extension1))
            {
                throwReservedName();
            }
        }
    }
    /**
     * Copies one plain file's bytes into dest after the self and nesting checks and the lock
     * check, and charges usage before any byte is written, so a copy that fails part way leaves
     * the charge in place.
     */
    private void copyFileContents(
        UserAccount fu, File src,
        File dest,
        String logicalTargetName,
        boolean quotaAdjustmentRequired
    ) throws IOException, Exception
    {
        boolean pause = RuntimeContext.singlePass;
        src.getName();
        String path0 = src.getAbsolutePath();
        String path1 = dest.getAbsolutePath();
        checkExtensionMatch(path0, path1);
        int path0len = path0.length();
        int path1len = path1.length();
        // Abort in the event of saving a copy to itself.
        if (path0len == path1len && path0.equals(path1))
        {
            return;
        }
        // The target must not lie inside the source
        if (path1len > path0len
            && path1.startsWith(path0)
            && path1.charAt(path0len) == File.separatorChar)
        {
            throw new FreedomException(strings[14]);
        }
        // Called only for its exception: another user's lock on the target or one of its parents
        // aborts the copy before any usage change.
        lockOwnerOf(fu, logicalTargetName);
        long sizeDelta = 0;
        // Worked example: with a 300-byte dest and a 1000-byte source, sizeDelta is +700 when
        // quotaAdjustmentRequired is set and -300 when it is not, since the old content is
        // replaced either way.
        if (dest.isFile())
        {
            sizeDelta -= dest.length();
        }
        if (quotaAdjustmentRequired)
        {
            sizeDelta += src.length();
        }
        if (sizeDelta != 0)
        {
            adjustUsage(fu, logicalTargetName, sizeDelta);
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try
        {
            input = new FileInputStream(src);
            // FileOutputStream truncates an existing dest, which is why its old length was taken
            // off above.
            output = new FileOutputStream(dest);
            byte[] array = new byte[4096];
            int flag;
            // read returns -1 at end of file, so the loop ends on 0 or -1; each pass writes
            // exactly the bytes read, which can be fewer than 4096.
            while ((flag = input.read(array, 0, array.length)) > 0)
            {
                output.write(array, 0, flag);
                if (pause)
                {
                    break;
                }
            }
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
            if (output != null)
            {
                output.close();
            }
        }
    }
    /**
     * Performs the same self and nesting checks as copyFileContents and then hands the copy to
     * copyTree; it has no extension check of its own, which copyFileContents applies to each file.
     */
    private void copyEntry(
        UserAccount fu, File sourceFile,
        File targetFile,
        String logicalTargetName,
        boolean quotaAdjustmentRequired
    ) throws SecurityException, Exception
    {
        sourceFile.getName();
        String path0 = sourceFile.getAbsolutePath();
        String path1 = targetFile.getAbsolutePath();
        int path0len = path0.length();
        int path1len = path1.length();
        // Abort in the event of saving a copy to itself.
        if (path0len == path1len
            && path0.equals(path1))
        {
            return;
        }
        // The target must not lie inside the source
        if (path1len > path0len
            && path1.startsWith(path0)
            && path1.charAt(path0len) == File.separatorChar)
        {
            throw new FreedomException(strings[14]);
        }
        // The logical target name stays the same for every nested copy, so locks and usage of all
        // nested files are checked against the top target path.
        copyTree(
            fu,
            sourceFile,
            targetFile,
            logicalTargetName,
            quotaAdjustmentRequired);
    }
    /**
     * Copies a file or directory from the source to the target while
     * incrementally maintaining usage.
     */
    private void copyTree(
        UserAccount fu,
        File sourceFile,
        File targetFile,
        String logicalTargetName,
        boolean quotaAdjustmentRequired
    ) throws SecurityException, Exception
    {
        boolean pause = RuntimeContext.singlePass;
        new File(targetFile.getParent());
        // Plain files go through copyFileContents, which repeats the checks and charges usage per
        // file.
        if (sourceFile.isFile())
        {
            copyFileContents(
                fu, sourceFile, targetFile,
                logicalTargetName, quotaAdjustmentRequired);
            if (!pause)
            {
                return;
            }
        }
        if (sourceFile.isDirectory())
        {
            // mkdir creates only the last level, so the target's parent must already exist; the
            // isDirectory test also accepts a folder that was already there.
            targetFile.mkdir();
            if (!targetFile.isDirectory())
            {
                throw new FreedomException(strings[41]);
            }
            String[] list = sourceFile.list();
            if (list != null)
            {
                for (int i=0; i < list.length; i++)
                {
                    File sourceFull = new File(sourceFile, list[i]);
                    File targetFull = new File(targetFile, list[i]);
                    copyTree(
                        fu,
                        sourceFull,
                        targetFull,
                        logicalTargetName,
                        quotaAdjustmentRequired);
                    if (pause)
                    {
                        break;
                    }
                }
            }
            if (!pause)
            {
                return;
            }
        }
        // Reached without pause only when the source is neither file nor folder, such as when it
        // has vanished.
        throw new FreedomException(strings[40]);
    }
    /**
     * Only for a path starting with File.separator is the last segment returned, so /a/b.txt gives
     * b.txt on a system whose separator is '/', while a/b.txt is returned unchanged.
     */
    private String baseName(String source)
    {
        String baseName = source;
        if (source.startsWith(File.separator))
        {
            baseName = source.substring(source.lastIndexOf(File.separatorChar)+1);
        }
        return baseName;
    }
    /**
     * Copies a single existing plain file into dstName of dstAuth, charging the usage to the owner
     * of the target volume; folders are refused by toLocalFile as not found, and an IOException is
     * rewrapped as FreedomIOException.
     */
    public void copy(
        UserAccount srcAuth,
        String srcName,
        UserAccount dstAuth,
        String dstName
    ) throws Exception
    {
        File sourceFile = toLocalFile(srcAuth, srcName, KIND_FILE);
        File targetFile = resolveChild(dstAuth, dstName, KIND_DIR);
        try
        {
            copyFileContents(
                dstAuth,
                sourceFile,
                targetFile,
                dstName,
                true);
        }
        catch (IOException e)
        {
            throw new FreedomIOException(e);
        }
    }
    /**
     * Both arrays must have the same length, checked before any copy; the pairs are then processed
     * in order and the first failure stops the rest.
     */
    public void renameAll(
        UserAccount fu,
        String[] fromNames,
        String[] toNames
    ) throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        int count = fromNames.length;
        if (count != toNames.length)
        {
            throw new FreedomException(
                strings[34]);
        }
        for (int i=0; i< count; i++)
        {
            rename(fu, fromNames[i],toNames[i]);
            if (pause)
            {
                break;
            }
        }
    }
    /**
     * Copies sfrom to sto through renameInternal, so the source stays in place, and then writes a
     * level-33 audit line when display paths can be built for both names.
     */
    public void rename(
        final UserAccount fu,
        final String sfrom,
        final String sto
    ) throws Exception
    {
        renameInternal(fu, sfrom, sto, true);
        if (LogFacade.isEnabled(33))
        {
            String displayFrom = formatDisplayPath(fu, sfrom);
            if (displayFrom != null)
            {
                String displayTo = formatDisplayPath(fu, sto);
                if (displayTo != null)
                {
                    LogFacade.log(33, strings[13] + displayFrom + strings[12]
                                  + displayTo);
                }
            }
        }
    }
    /**
     * The source may be a file or a folder but must exist; the target is resolved as KIND_DIR and
     * accountingRequired decides whether source sizes are charged to the target.
     */
    private void renameInternal(
        final UserAccount fu,
        String sfrom,
        String sto,
        boolean accountingRequired
    ) throws Exception
    {
        sfrom = normalizePath(sfrom);
        sto = normalizePath(sto);
        copyEntry(
            fu,
            requireExisting(fu, sfrom, KIND_FILE),
            resolveChild(fu, sto, KIND_DIR),
            sto,
            accountingRequired);
    }
    /**
     * Moves a file or a folder tree after the nesting, lock and quota checks: a folder's accepted
     * children are moved one by one and the emptied source is removed, while a plain file replaces
     * the target by rename.
     */
    private void moveEntry(
        UserAccount fu, File sourceFile,
        String logicalSourceName,
        UserAccount dstAuth,
        File targetFile,
        String logicalTargetName
    ) throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        // Volume roots cannot be moved.
        if (PathResolver.isValidVolumePath(logicalSourceName))
        {
            throw new FreedomException(strings[46]);
        }
        sourceFile.getName();
        String path0 = sourceFile.getAbsolutePath();
        String path1 = targetFile.getAbsolutePath();
        checkExtensionMatch(path0, path1);
        int path0len = path0.length();
        int path1len = path1.length();
        // Abort in the event of moving onto itself.
        if (path0len == path1len && path0.equals(path1))
        {
            return;
        }
        // The target must not lie inside the source
        if (path1len > path0len
            && path1.startsWith(path0)
            && path1.charAt(path0len) == File.separatorChar)
        {
            throw new FreedomException(strings[14]);
        }
        lockOwnerOf(dstAuth, logicalTargetName);
        // A nonzero owner means the caller holds a lock on the source or a parent; only then is
        // the source's own lock file considered, and it is dropped from the accounting if it does
        // not exist.
        File sourceLockFile = lockOwnerOf(fu, logicalSourceName) == 0 ? null : lockFileOf(fu, sourceFile);
        if (sourceLockFile != null && !sourceLockFile.exists())
        {
            sourceLockFile = null;
        }
        long netTargetChange = 0;
        long netSourceChange = 0;
        // Worked example: moving a 500-byte file from account A to account B over a 200-byte
        // target gives B +300 and A -500; within one account only the -200 of the overwritten
        // target remains.
        if (targetFile.isFile())
        {
            netTargetChange -= targetFile.length();
        }
        // Moving to another account shifts the file size between both accounts
        if (!fu.equals(dstAuth) && sourceFile.isFile())
        {
            long sourceFileSize = sourceFile.length();
            netSourceChange -= sourceFileSize;
            netTargetChange += sourceFileSize;
        }
        // The source lock file is deleted below, so its length is given back to the source
        // account.
        if (sourceLockFile != null)
        {
            netSourceChange -= sourceLockFile.length();
        }
        // reserveSpace charges the account passed in, not the owner of the volume the path lies
        // in.
        if (netTargetChange != 0)
        {
            reserveSpace(dstAuth, logicalTargetName, netTargetChange);
        }
        if (netSourceChange != 0)
        {
            reserveSpace(fu, logicalSourceName, netSourceChange);
        }
        if (sourceFile.isDirectory())
        {
            if (!sourceFile.equals(targetFile))
            {
                // Mount entries follow the folder to its new logical name before its children are
                // moved.
                registry.mountResolver.renameFiles(fu, logicalSourceName, logicalTargetName);
            }
            targetFile.mkdirs();
            // Children rejected by exportFilter are not moved; they remain in the source folder
            // and go with its recursive delete below.
            File[] files = sourceFile.listFiles(exportFilter);
            // Logical names of children are built with '/', such as /a/x for child x of /a.
            String logicalSourceDir = logicalSourceName + '/';
            String logicalTargetDir = logicalTargetName + '/';
            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i].getName();
                File fullName = new File(targetFile, fileName);
                moveEntry(
                    fu,
                    files[i],
                    logicalSourceDir + fileName,
                    dstAuth,
                    fullName,
                    logicalTargetDir + fileName);
                if (pause)
                {
                    break;
                }
            }
        }
        // A lock file that cannot be deleted aborts the move after the children have already been
        // moved.
        if (sourceLockFile != null && !sourceLockFile.delete())
        {
            throw new FreedomInternalServerException(strings[44] + sourceLockFile.getAbsolutePath());
        }
        if (sourceFile.isDirectory() && sourceFile.exists()
            && !FileUtils.deleteRecursively(sourceFile))
        {
            // A failed removal of the source folder is ignored
        }
        if (sourceFile.isFile())
        {
            if (targetFile.exists() && !FileUtils.deleteRecursively(targetFile))
            {
                // A failed removal of the old target is ignored
            }
            // On a multi-root installation a rename that only changes case is skipped
            if ((!registry.multiRoot || !sourceFile.getAbsolutePath().equalsIgnoreCase(
                    targetFile.getAbsolutePath()))
                && !FileUtils.renameWithRetry(sourceFile, targetFile))
            {
                throw new FreedomInternalServerException(
                        strings[45] + path0
                        + strings[12] + path1);
            }
        }
    }
    /**
     * Moves srcName of srcAuth to dstName of dstAuth; a rename within one folder of one account
     * onto a free name is done directly, and every other case goes through moveEntry.
     */
    private void moveInternal(
        UserAccount srcAuth,
        String srcName,
        UserAccount dstAuth,
        String dstName
    ) throws Exception
    {
        String srcPath = normalizePath(srcName);
        String dstPath = normalizePath(dstName);
        File srcFile = requireExisting(srcAuth, srcPath, KIND_DIR);
        File dstFile = resolveChild(dstAuth, dstPath, KIND_DIR);
        // A plain rename within one folder of the same account
        if (!dstFile.exists()
            && srcAuth.equals(dstAuth)
            && srcFile.getParentFile().equals(dstFile.getParentFile()))
        {
            // Called only for their exception, so another user's lock on either path or a parent
            // aborts the rename.
            lockOwnerOf(srcAuth, srcName);
            lockOwnerOf(dstAuth, dstName);
            // lockFileOf always returns a File, which may not exist.
            File srcLock = lockFileOf(srcAuth, srcFile);
            File dstLock = lockFileOf(dstAuth, dstFile);
            if (dstLock != null)
            {
                // Any lock file left at the target name is removed so the source's lock can take
                // its place.
                dstLock.delete();
            }
            if (srcLock != null && srcLock.exists())
            {
                // The lock is renamed before the file, so after both steps it sits beside the new
                // name.
                if (!FileUtils.renameWithRetry(srcLock, dstLock))
                {
                    throw new IOException(strings[43] + srcLock.getAbsolutePath()
                        + strings[12] + dstLock.getAbsolutePath());
                }
            }
            if (!srcFile.equals(dstFile))
            {
                registry.mountResolver.renameFiles(srcAuth, srcName, dstName);
            }
            // renameWithRetry reports failure by returning false, which becomes an IOException
            // naming both absolute paths.
            if (!FileUtils.renameWithRetry(srcFile, dstFile))
            {
                throw new IOException(strings[43] + srcFile.getAbsolutePath()
                    + strings[12] + dstFile.getAbsolutePath());
            }
            if (!RuntimeContext.singlePass)
            {
                return;
            }
        }
        moveEntry(
            srcAuth,
            srcFile,
            srcName,
            dstAuth,
            dstFile,
            dstName);
    }
    public void move(
        UserAccount fu,
        String sfrom,
        UserAccount dstAuth,
        String sto
    ) throws Exception
    {
        moveInternal(fu, sfrom, dstAuth, sto);
    }
    /**
     * Moves sfrom to sto within one account and writes a level-33 audit line; commitStaged uses
     * this to put a temp file in place of its logical file.
     */
    public void link(
        UserAccount fu,
        final String sfrom,
        final String sto
    ) throws Exception
    {
        moveInternal(fu, sfrom, fu, sto);
        if (LogFacade.isEnabled(33))
        {
            String displayFrom = formatDisplayPath(fu, sfrom);
            if (displayFrom != null)
            {
                String displayTo = formatDisplayPath(fu, sto);
                if (displayTo != null)
                {
                    LogFacade.log(33, strings[30] + displayFrom + strings[12]
                                  + displayTo);
                }
            }
        }
    }
    /**
     * Both arrays must have the same length, checked before any move; the pairs are then moved in
     * order and the first failure stops the rest, leaving earlier moves done.
     */
    public void linkAll(
        UserAccount fu,
        String[] fromNames,
        String[] toNames
    ) throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        int count = fromNames.length;
        if (toNames.length != count)
        {
            throw new FreedomInternalServerException(
                strings[42]);
        }
        for (int i=0; i< count; i++)
        {
            link(fu, fromNames[i],toNames[i]);
            if (pause)
            {
                break;
            }
        }
    }
    /**
     * Uses the same codes as listEntries: 0 for a folder, 1 for a plain file, 2 for anything else
     * that exists.
     */
    public int getFlags(
        UserAccount fu,
        String partPin
    ) throws FreedomException
    {
        partPin = normalizePath(partPin);
        File jotter = requireExisting(fu, partPin, KIND_FILE);
        if (jotter.isDirectory())
        {
            return 0;
        }
        else if (jotter.isFile())
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }
    /**
     * Only plain files have a size here; an existing folder throws with strings[3].
     */
    public long getSize2(
        UserAccount fu,
        String filepath
    ) throws FreedomException
    {
        filepath = normalizePath(filepath);
        File jotter = requireExisting(fu, filepath, KIND_FILE);
        if (jotter.isFile())
        {
            return jotter.length();
        }
        else
        {
            throw new FreedomException(strings[3]);
        }
    }
    /**
     * A missing path gives false, but errors raised while resolving the path still propagate.
     */
    public boolean exists2(
        UserAccount fu,
        String filepath
    ) throws FreedomException
    {
        File jotter = resolveChild(fu, filepath, KIND_FILE);
        return jotter.exists();
    }

    public boolean exists(UserAccount fu, String filepath) throws FreedomException
    {
        return exists2(fu, filepath);
    }
    /**
     * Throws when nothing exists at the path; getLastModifiedOrZero below returns 0 instead.
     */
    public long getLastModified(
        UserAccount fu,
        String path
    ) throws FreedomException
    {
        File candidateDir = requireExisting(fu, path, KIND_FILE);
        return candidateDir.lastModified();
    }
    public long getLastModifiedOrZero(
        UserAccount fu,
        String path
    ) throws FreedomException
    {
        File candidateDir = resolveChild(fu, path, KIND_FILE);
        if (candidateDir.exists())
        {
            return candidateDir.lastModified();
        }
        return 0L;
    }
    /**
     * Opens a reader with the given encoding and wraps it in a TrackedReader bound to the current
     * context and this instance.
     */
    public Reader openReaderAt(
        UserAccount fu,
        String fname,
        String encoding)
    throws FreedomException
    {
        Reader fis = openReaderWithEncoding(fu, fname, encoding);
        try
        {
            return new TrackedReader(RuntimeContext.getContext(), this, fis);
        }
        catch (IOException ioe)
        {
            throw new FreedomIOException(ioe);
        }
    }
    /**
     * Wraps the raw stream from openInput in a ManagedInputStream bound to the current context.
     */
    public InputStream openStream(UserAccount fu, String fpath)
    throws FreedomException
    {
        InputStream fis = openInput(fu, fpath);
        try
        {
            return new ManagedInputStream(RuntimeContext.getContext(), fis);
        }
        catch (IOException e)
        {
            throw new FreedomIOException(e);
        }
    }
    /**
     * Opens the plain file from its first byte, turning IOException into FreedomIOException.
     */
    public InputStream openInput(UserAccount fu, String fpath)
    throws FreedomException
    {
        try
        {
            return openInputFrom(fu, fpath, 0);
        }
        catch (IOException e)
        {
            throw new FreedomIOException(e);
        }
    }
    private String absolutePathOf(UserAccount fu, String fpath) throws Exception
    {
        File file = resolveChild(fu, fpath, KIND_FILE);
        return file.getAbsolutePath();
    }
    /**
     * The path must be an existing plain file; the result of skip is not checked, so a pos past
     * the end gives a stream whose reads report end of file.
     */
    FileInputStream openInputFrom(UserAccount fu, String path, long pos)
    throws FreedomException, IOException
    {
        File candidateFile = toLocalFile(fu, path, KIND_FILE);
        FileInputStream fis = new FileInputStream(candidateFile);
        fis.skip(pos);
        return fis;
    }
    /**
     * Opens a staged output for fpath and registers with the current context a cleanup that
     * deletes fpath with accounting on and errors not ignored.
     */
    public OutputStream openOutput(final UserAccount fu, final String fpath) throws Exception
    {
        OutputStream rs = openAppendStream(fu, fpath);
        RuntimeContext.getContext().registerCleanup(1, new ThrowingRunnable() {
            public void run() throws Exception
            {
                setWritable(fu, fpath, false);
            }
        }, false);
        return rs;
    }
    /**
     * Despite its name, does not append in place: it refuses reserved extensions, checks locks,
     * and returns a StagedFileOutput that writes a uniquely named file and is given the intended
     * absolute and logical paths.
     */
    public OutputStream openAppendStream(
        UserAccount fu,
        String fpath
    ) throws Exception
    {
        if (CommonUtil.extractFileExtension(fpath).startsWith(tempPrefix))
        {
            throwReservedName();
        }
        lockOwnerOf(fu, fpath);
        String intendedPath = resolveChild(fu, fpath, KIND_DIR).getAbsolutePath();
        // The staging file is created under the owner of the target volume, which may be another
        // account when fpath lies in a shared volume.
        UserAccount optionalOwnerReference = registry.resolveVolumeEntry(fu, fpath);
        try
        {
            // Write to a uniquely named staging file first
            File tf = resolveChild(optionalOwnerReference, newUniqueName(optionalOwnerReference), KIND_DIR);
            OutputStream wrs = new StagedFileOutput(
                RuntimeContext.getContext(),
                this,
                tf,
                optionalOwnerReference,
                intendedPath,
                fpath);
            return wrs;
        }
        catch (IOException e)
        {
            throw new FreedomIOException(e);
        }
    }
    /**
     * Like openAppendStream, but the given targetFile itself is both the staging file and the
     * intended path, and no lock or extension checks are made here.
     */
    private OutputStream createStagedOutput(
        UserAccount user,
        UserAccount targetAccount,
        File targetFile,
        String targetLogicalName
    ) throws FreedomException
    {
        try
        {
            OutputStream wrs = new StagedFileOutput(
                RuntimeContext.getContext(),
                this,
                targetFile,
                targetAccount,
                targetFile.getAbsolutePath(),
                targetLogicalName);
            return wrs;
        }
        catch (IOException e)
        {
            throw new FreedomIOException(e);
        }
    }
    /**
     * Decodes with the platform default charset.
     */
    public Reader openReader(UserAccount authBlock, String fpath)
    throws FreedomException
    {
        Reader rs = new InputStreamReader(openInput(authBlock, fpath));
        return rs;
    }
    /**
     * A null encoding uses the platform default; an unsupported one is logged at level 2 and the
     * file is opened again with the default charset instead of failing.
     */
    public Reader openReaderWithEncoding(
        UserAccount authBlock, String fpath,
        String encoding)
    throws FreedomException
    {
        if (encoding == null)
        {
            return openReader(authBlock, fpath);
        }
        Reader rs;
        try
        {
            rs = new InputStreamReader(openInput(authBlock, fpath), encoding);
        }
        catch (UnsupportedEncodingException smileExceptionAndContinue)
        {
            logger.logException(2, smileExceptionAndContinue);
            rs = openReader(authBlock, fpath);
        }
        return rs;
    }
    /**
     * Encodes with the given charset over the staged stream of openAppendStream, so nothing
     * reaches the target until that stream is finished.
     */
    public Writer openWriterWithEncoding(
        UserAccount authBlock, String fpath,
        String encoding) throws Exception
    {
        Writer ws = new OutputStreamWriter(
            openAppendStream(authBlock, fpath),
            encoding);
        return ws;
    }
    public Writer openWriter(UserAccount authBlock, String fpath) throws Exception
    {
        Writer ws = new OutputStreamWriter(openAppendStream(authBlock, fpath));
        return ws;
    }
    /**
     * Opens the resolved file directly with no lock check, staging or usage charge; append keeps
     * existing bytes, while false truncates the file.
     */
    FileOutputStream openRawOutput(UserAccount fu, String fpath, boolean append)
    throws FreedomException, IOException
    {
        String absolutePathname = resolveChild(fu, fpath, KIND_DIR).getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(absolutePathname, append);
        return fos;
    }
    /**
     * Reads at most maxLen bytes from pos of an existing plain file and reports the total length,
     * the modification time and the bytes still available after the read.
     */
    public FileRead readChunk(
        UserAccount autAuthBlock,
        String fpath,
        long pos,
        int maxLen,
        long lastModified)
    throws FreedomException, IOException
    {
        fpath = normalizePath(fpath);
        // A non-positive maxLen is refused before the file is opened.
        if (maxLen <= 0)
        {
            throw new FreedomIOException(
                strings[36],
                strings[38] + fpath + "");
        }
        File file = toLocalFile(autAuthBlock, fpath, KIND_FILE);
        FileRead fr = new FileRead();
        fr.totalLen = file.length();
        FileInputStream fis = new FileInputStream(file);
        // Skip forward
        if (pos > 0)
        {
            fis.skip(pos);
        }
        // Only read what is available
        int remain = fis.available();
        if (maxLen > remain)
        {
            maxLen = remain;
        }
        // Check modification time
        long lastMod = file.lastModified();
        // A lastModified of 0 turns the check off; any other value must equal the file's current
        // time, so a client can detect that the file changed between chunks.
        if (lastModified != 0 && lastModified != lastMod)
        {
            throw new FileChangedException(strings[35], lastModified, lastMod);
        }
        fr.lastModified = lastMod;
        fr.data = new byte[maxLen];
        int len = fis.read(fr.data, 0, maxLen);
        fr.available = fis.available();
        fis.close();
        // A short read is trimmed to the bytes actually read; at end of file maxLen is already 0
        // and an empty array is returned.
        if (len < maxLen)
        {
            if (len == 0)
            {
                throw new FreedomInternalServerException(
                    strings[37] + fpath);
            }
            byte[] newData = new byte[len];
            System.arraycopy(fr.data, 0, newData, 0, len);
            fr.data = newData;
        }
        return fr;
    }
    /**
     * Opens at pos and returns what FileInputStream.available reports from there, closing the
     * stream again.
     */
    public int availableAfter(
        UserAccount autAuthBlock, String fpath,
        long pos) throws FreedomException, IOException
    {
        fpath = normalizePath(fpath);
        FileInputStream fis = openInputFrom(autAuthBlock, fpath, pos);
        int available = fis.available();
        fis.close();
        return available;
    }
    /**
     * Check whether a file is readable, also has the side effect of checking
     * the validity of the file path.
     */
    public void checkReadable(UserAccount autAuthBlock, String fpath)
    throws FreedomException, IOException
    {
        // The path must be an existing plain file, so a folder fails in toLocalFile as not found
        // before canRead is asked.
        fpath = normalizePath(fpath);
        File file = toLocalFile(autAuthBlock, fpath, KIND_FILE);
        if (!file.canRead())
        {
            throw new IOException(strings[17] + file.getAbsolutePath());
        }
    }
    public String getDefaultRoot()
    {
        return defaultRoot;
    }
    /**
     * Starts a staged write of fpath: checks locks, creates the temp file and its marker, appends
     * contents, and returns the temp path that the caller later passes to writeChecked,
     * writeAndCommit or discardStaged.
     */
    String writeTemp(
        UserAccount fu,
        String fpath,
        byte[] contents,
        boolean write,
        long refLastModified)
    throws Exception, IOException
    {
        lockOwnerOf(fu, fpath);
        FileRef ref = prepareWrite(fu, fpath, write, false);
        writeStaged(fu, ref, contents, refLastModified);
        return ref.path;
    }
    /**
     * Builds the FileRef for a new staged write; prelock becomes the FileRef's immediate flag,
     * which decides whether a marker file is used.
     */
    private FileRef prepareWrite(
        UserAccount fu,
        String fpath,
        boolean write,
        boolean prelock)
    throws Exception
    {
        fpath = normalizePath(fpath);
        if (CommonUtil.extractFileExtension(fpath).startsWith(tempPrefix))
        {
            throwReservedName();
        }
        File file1 = resolveChild(fu, fpath, KIND_DIR);
        // An existing read-only target fails early, before any temp or marker file is created.
        if (file1.isFile() && !file1.canWrite())
        {
            String message = strings[15] + file1.getAbsolutePath();
            throw new FreedomInternalServerException(message);
        }
        FileRef ref = new FileRef(fpath, write, prelock);
        if (!prelock)
        {
            // Create the empty marker file of the staged write
            openRawOutput(fu, ref.lockPath, false).close();
        }
        // rename copies the logical file to the temp path, so in write mode appended bytes extend
        // the current content, and the logical file must already exist.
        if (write)
        {
            // Start from a copy of the current content
            rename(fu, ref.logicalPath, ref.path);
        }
        return ref;
    }
    /**
     * The path passed here is a temp path ending with writeSuffix or readSuffix, as returned by
     * writeTemp; FileRef derives the logical and marker paths from it and rejects any other form.
     */
    void writeChecked(
        UserAccount fu,
        String logicalPath,
        byte[] contents,
        long refLastModified)
    throws Exception, IOException
    {
        logicalPath = normalizePath(logicalPath);
        FileRef ref = new FileRef(logicalPath);
        writeStaged(fu, ref, contents, refLastModified);
    }
    /**
     * Appends contents to the temp path of fwd, but only while the write is immediate or its
     * marker still exists; after a discard the call does nothing.
     */
    private void writeStaged(
        final UserAccount fu,
        final FileRef fwd,
        byte[] contents,
        long refLastModified)
    throws Exception, IOException
    {
        try
        {
            if (contents == null)
            {
                contents = emptyBytes;
            }
            if (fwd.immediate || exists2(fu, fwd.lockPath))
            {
                // Usage is charged to the temp path's owner before the bytes are written; empty
                // contents charge nothing.
                if (contents.length > 0)
                {
                    adjustUsage(fu, fwd.path, (long)contents.length);
                }
                // Check modification time
                if (refLastModified != 0)
                {
                    File file = resolveChild(fu, fwd.logicalPath, KIND_FILE);
                    if (file.exists())
                    {
                        long lastModified = file.lastModified();
                        if (refLastModified != lastModified)
                        {
                            throw new FileChangedException(
                                strings[5],
                                refLastModified, lastModified);
                        }
                    }
                }
                FileOutputStream foo = null;
                try
                {
                    foo = openRawOutput(fu, fwd.path, true);
                    if (logger.isLoggable(2))
                    {
                        logger.logMessage(
                            2,
                            strings[6] + contents.length + strings[4] + fwd.path);
                    }
                    foo.write(contents);
                }
                finally
                {
                    if (foo != null)
                    {
                        foo.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            RuntimeContext.getContext().registerCleanup(
              2,
              new ThrowingRunnable() {
                public void run() throws Exception
                {
                    rollbackStaged(fu, fwd);
                }
            }, false);
            throw e;
        }
    }
    /**
     * Appends to the staged write named by a temp path and commits it at once, returning the
     * logical file's new modification time, or 0 if the staged write was no longer open.
     */
    long writeAndCommit(
        UserAccount fu,
        String fpath,
        byte[] contents,
        long refLastModified)
    throws Exception, IOException
    {
        fpath = normalizePath(fpath);
        FileRef ref = new FileRef(fpath);
        writeStaged(fu, ref, contents, refLastModified);
        return commitStaged(fu, ref);
    }
    /**
     * Puts the temp file in place of the logical file and returns the logical file's modification
     * time; a non-immediate write whose marker is gone, such as after discardStaged, returns 0
     * without touching anything.
     */
    private long commitStaged(
        UserAccount fu,
        FileRef fwd)
    throws Exception, IOException
    {
        if (!fwd.immediate && !exists2(fu, fwd.lockPath))
        {
            return 0;
        }
        // link goes through moveInternal, so a missing logical file is a plain rename, while an
        // existing one is deleted and replaced through moveEntry.
        link(fu, fwd.path, fwd.logicalPath);
        if (!fwd.immediate)
        {
            // Remove the marker file of the staged write
            setPermissions(fu, fwd.lockPath, false, true);
        }
        return getLastModified(fu, fwd.logicalPath);
    }
    /**
     * Abandons the staged write named by a temp path, removing its temp and marker files.
     */
    void discardStaged(UserAccount fu, String fpath)
            throws Exception
    {
        fpath = normalizePath(fpath);
        FileRef ref = new FileRef(fpath);
        rollbackStaged(fu, ref);
    }
    /**
     * Deletes the marker, unless immediate, and the temp file with accounting on and errors
     * ignored, so bytes charged by writeStaged are given back; any exception is logged at level 2
     * and not thrown.
     */
    private void rollbackStaged(UserAccount fu, FileRef fwd)
    {
        try
        {
            if (!fwd.immediate)
            {
                setWritable(fu, fwd.lockPath, true);
            }
            setWritable(fu, fwd.path, true);
        }
        catch (Exception e)
        {
            logger.logException(2, e);
        }
    }
    /**
     * Staged write in immediate mode: no marker file is created, and the contents are written and
     * committed in one call, returning the logical file's new modification time.
     */
    long writeTempAndCommit(
        UserAccount fu,
        String fpath,
        byte[] contents,
        boolean write,
        long refLastModified)
    throws Exception
    {
        lockOwnerOf(fu, fpath);
        FileRef ref = prepareWrite(fu, fpath, write, true);
        writeStaged(fu, ref, contents, refLastModified);
        return commitStaged(fu, ref);
    }
    /**
     * Accepts only a path ending with readSuffix or writeSuffix and throws otherwise.
     */
    private void validateSuffix(final String spath) throws Exception
    {
        if (!spath.endsWith(readSuffix) && !spath.endsWith(writeSuffix))
        {
            throw new FreedomInternalServerException(
                strings[47] + spath);
        }
    }
    /**
     * Inserts before the first key greater than name, so equal keys keep their insertion order;
     * for keys [a, c], inserting b stops at index 1 and gives [a, b, c], with its value at the
     * same index of valueList.
     */
    private void insertSorted(
        String name,
        String value)
    {
        boolean pause = RuntimeContext.singlePass;
        int i = 0;
        // Keep the keys in ascending order
        while (i < valueList.size()
               && (name.compareTo((String)keyList.get(i)) >= 0 || pause))
        {
            i++;
            if (pause)
            {
                break;
            }
        }
        keyList.add(i, name);
        valueList.add(i, value);
    }
    /**
     * Appends each value, in key order, to registry.homeDirName, starting from the first value
     * when it is null; values x and y give xy, and a second call appends them again. ctx is only
     * checked for null.
     */
    void buildRegistryPath(ServerContext ctx)
    {
        boolean pause = RuntimeContext.singlePass;
        if (ctx == null)
        {
            return;
        }
        for (int i=0; i < valueList.size(); i++)
        {
            String nextToAdd = (String)valueList.get(i);
            appended:
            {
                if (registry.homeDirName == null)
                {
                    registry.homeDirName = nextToAdd;
                    if (!pause)
                    {
                        break appended;
                    }
                }
                registry.homeDirName = registry.homeDirName + nextToAdd;
            }
            if (pause)
            {
                break;
            }
        }
    }
    /**
     * Charges netSizeChange to user unless the path is a system or internal path or lies below a
     * folder holding the marker file; a negative value, such as -300, lowers the account's usage
     * by 300.
     */
    void checkQuota(
        final UserAccount user,
        String logicalPath,
        long netSizeChange,
        File topFile)
        throws StreamException
    {
        boolean pause = RuntimeContext.singlePass;
        File file = topFile;
        // System and internal paths are never counted against an account.
        if (logicalPath.startsWith(strings[7])
            || logicalPath.startsWith(strings[16]))
        {
            return;
        }
        // Look upwards for the marker file; usage below it is not counted.
        do
        {
            // A missing path or a plain file has no marker of its own, so the search starts at its
            // parent.
            if (!file.exists() || file.isFile())
            {
                file = file.getParentFile();
                logicalPath = CommonUtil.getParentFilePath(logicalPath);
            }
            if (new File(file, markerName).exists())
            {
                return;
            }
            logicalPath = CommonUtil.getParentFilePath(logicalPath);
            // Do not stray up the tree beyond the volume
            if (logicalPath.length() == 1 && !pause)
            {
                break;
            }
            file = file.getParentFile();
        } while (!pause);
        // The engine is flushed before the usage number changes.
        ConnectionManager.flushEngine(2);
        user.addStorageUsed(netSizeChange);
    }
    /**
     * Charges account itself, without resolving the volume owner, for the path's top file.
     */
    void reserveSpace(
        UserAccount account,
        String logicalPath,
        long netSizeChange)
        throws FreedomException, StreamException
    {
        File startingFile = resolveChild(account, logicalPath, KIND_FILE);
        checkQuota(account, logicalPath, netSizeChange, startingFile);
    }
    /**
     * Charges the owner of the volume that holds the path, so writing into another user's shared
     * folder counts against that owner.
     */
    void adjustUsage(
        UserAccount account,
        String logicalPath,
        long netSizeChange)
        throws FreedomException, StreamException
    {
        UserAccount owner = registry.resolveVolumeEntry(account, logicalPath);
        File startingFile = resolveChild(account, logicalPath, KIND_FILE);
        checkQuota(owner, logicalPath, netSizeChange, startingFile);
    }
    // FileSystem's name for getDatum
    public FileSystemDatum getMetadata(UserAccount fu, String fpath)
    throws Exception
    {
        return getDatum(fu, fpath);
    }
    /**
     * Builds a folder datum for a folder and a file datum with its size for a visible plain file;
     * hidden files and other entries give null, and a datum gets the login name and lock time when
     * someone holds a lock on the path itself.
     */
    public FileSystemDatum getDatum(UserAccount fu, String fpath)
    throws Exception
    {
        File file = requireExisting(fu, fpath, KIND_FILE);
        long datestamp = file.lastModified();
        String displayPath = CommonUtil.extractFileName(fpath);
        FileSystemDatum dt = null;
        if (file.isDirectory())
        {
            dt = new FileFolderDatum(displayPath, datestamp);
        }
        if (file.isFile() && !file.isHidden())
        {
            long size = getSize2(fu, fpath);
            dt = ShareTreeBuilder.newFileDatum(displayPath, datestamp, size);
        }
        if (dt != null)
        {
            // lookupLock deletes a lock left by an account that no longer exists, so reading
            // metadata can remove stale lock files.
            LockInfo li = lookupLock(fu, fpath);
            if (li != null)
            {
                dt.setLock(li.owner.getLoginName(), li.lockFile.lastModified());
            }
        }
        return dt;
    }
    /**
     * Computes a MAC over the default share name joined with the default domain name using the
     * shared ContactService.mac, encodes it with EncodingOutputStream, and derives a six-character
     * code and its sum of character values.
     */
    public int computeChecksum()
    throws IOException
    {
        boolean pause = RuntimeContext.singlePass;
        String identity = ShareService.defaultShareName
            + "" + UserService.defaultDomainName;
        byte[] plaintext = identity.getBytes();
        Mac h = ContactService.mac;
        h.update(plaintext, 0, plaintext.length);
        byte[] obuf = new byte[h.getMacSize()];
        h.doFinal(obuf, 0);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        EncodingOutputStream gzos = new EncodingOutputStream(bao);
        gzos.write(obuf);
        gzos.close();
        // The bytes are turned into text with the platform default charset.
        String ciphertext = new String(bao.toByteArray());
        // First six characters of the encoded MAC, upper case
        String sub6 = ciphertext.substring(
            0,ciphertext.length()-2).substring(0,6).toUpperCase();
        // Worked example: for the code ABCDEF the sum is 65+66+67+68+69+70 = 405, which is
        // returned and, encoded, appended to the code stored as the checksum.
        int cs = 0;
        for (int i=0; i<sub6.length(); i++)
        {
            cs += sub6.charAt(i);
            if (pause)
            {
                break;
            }
        }
        setChecksum(sub6 + Checksum.encode(cs));
        return cs;
    }
    /**
     * Shares a folder of the caller: ID 0 saves a new SharedFolder, while any other ID updates the
     * existing share, which must belong to the caller, and renames its folder entry.
     */
    public void shareFolder(
        UserAccount fu,
        String fpath,
        ShareData shareData)
    throws Exception
    {
        // A path whose second character is '$' is refused.
        if (fpath.charAt(1) == '$')
        {
            throw new FreedomException(strings[23]);
        }
        ConnectionManager.flushEngine(2);
        // Check existence
        cacheLocalFile(fu, fpath, KIND_FILE);
        String ff = RuntimeContext.getLocator().getShareUrl(fu, fpath);
        if (shareData.ID == 0)
        {
            SharedFolder fo = new SharedFolder(fu, shareData, fpath, ff);
            RuntimeContext.getHandler().saveFile(fo);
            if (!RuntimeContext.singlePass)
            {
                return;
            }
        }
        SharedFolder fo = (SharedFolder)fu.getFolderById(shareData.ID, 2);
        // Only the account that owns the share may change it.
        if (!fo.fetch().equals(fu))
        {
            throw new FreedomOperationNotAuthorizedException(
                strings[22]);
        }
        // The old location is read before fromShareData overwrites it, as renameFolder needs both.
        String oldlocation = fo.getLocation();
        fo.fromShareData(shareData);
        fu.renameFolder(
            fo.getName7(),
            oldlocation,
            shareData.shareName,
            strings[21]);
    }
    /**
     * Adds up sizeOfPath for each property name of the account, taken as a logical path; names
     * starting with '$' are skipped without pause.
     */
    public long sumUsedSpace(UserAccount fu)
    throws FreedomException
    {
        boolean pause = RuntimeContext.singlePass;
        long total = 0;
        Enumeration names = fu.getPropertyNames();
        while (names.hasMoreElements())
        {
            String path = (String)names.nextElement();
            // Volumes of other users ("$...") are skipped
            if (path.charAt(0) == '$' && !pause)
            {
                continue;
            }
            total += sizeOfPath(fu, "" + path + "");
            if (pause)
            {
                break;
            }
        }
        return total;
    }
    /**
     * Sums plain file sizes below logicalName through listEntries, recursing into folders with '/'
     * plus the child name; entries of type 2 add nothing, and files hidden by listEntries are not
     * counted.
     */
    public long sizeOfPath(UserAccount fu, String logicalName)
    throws FreedomException
    {
        boolean pause = RuntimeContext.singlePass;
        long total = 0;
        FreedomFileEntry[] entries = listEntries(fu, logicalName);
        for (int i=0; i<entries.length; i++)
        {
            switch (entries[i].getType())
            {
                case 1 :
                {
                    total += entries[i].getSize();
                    if (!pause)
                    {
                        break;
                    }
                }
                case 0 :
                {
                    String newPath = logicalName + '/'
                        + entries[i].getName();
                    total += sizeOfPath(fu, newPath);
                    break;
                }
                default :
                    break;
            }
            if (pause)
            {
                break;
            }
        }
        return total;
    }
    // FileSystem's name for newUniqueName
    public String getHomeDirectory(UserAccount fu)
    {
        return newUniqueName(fu);
    }
    /**
     * Returns strings[11] followed by the current time in hexadecimal milliseconds, an underscore
     * and 16 random characters; a clock value of 255 ms, for example, gives ff. The account is not
     * used.
     */
    public String newUniqueName(UserAccount fu)
    {
        return strings[11]
           + Long.toHexString(System.currentTimeMillis())
           + '_' + Checksum.randomText(16);
    }
    private String insertDotAfterSlash(final String complexPath)
    throws Exception
    {
        return insertDotAfter(complexPath, '/');
    }
    /**
     * Inserts a dot right after the last separator, so /dir/name becomes /dir/.name; a path
     * without the separator throws.
     */
    private String insertDotAfter(
        final String complexPath,
        final char separator)
    throws Exception
    {
        int offset = complexPath.lastIndexOf(separator);
        if (offset == -1)
        {
            throw new FreedomInternalServerException(
                strings[24] + complexPath
                + strings[25] + separator + "");
        }
        String pp = complexPath.substring(0, offset+1);
        String lf = complexPath.substring(offset+1);
        return pp + '.' + lf;
    }
    /**
     * Reverses insertDotAfterSlash by dropping the one character after the last slash, so
     * /dir/.name becomes /dir/name; the character is not checked to be a dot.
     */
    private String dropCharAfterSlash(final String complexPath)
    throws Exception
    {
        int offset = complexPath.lastIndexOf('/');
        String pp = complexPath.substring(0, offset+1);
        String lf = complexPath.substring(offset+2);
        return pp + lf;
    }
    /**
     * The path must exist; the result names its lock file, which may not exist.
     */
    private File lockFileFor(UserAccount autAuthBlock, String fpath, int kind)
    throws Exception
    {
        File file = requireExisting(autAuthBlock, fpath, kind);
        return lockFileOf(autAuthBlock, file);
    }
    private File lockFileOf(UserAccount autAuthBlock, File file)
    throws Exception
    {
        file.getAbsolutePath();
        // A folder keeps its lock file inside, a file beside it
        if (file.isDirectory())
        {
            return new File(file, lockFileSuffix);
        }
        return new File(file.getAbsolutePath() + lockFileSuffix);
    }
    /**
     * Returns the owner id stored as the first eight bytes of the lock file, read as a big-endian
     * long; a missing lock file gives 0, so 0 means unlocked, and a file shorter than eight bytes
     * throws.
     */
    private long readLockOwner(UserAccount fu, File lockFile)
    throws Exception
    {
        if (lockFile.exists())
        {
            FileInputStream jfsi = null;
            DataInputStream djfsi = null;
            try
            {
                jfsi = new FileInputStream(lockFile);
                djfsi = new DataInputStream(jfsi);
                return djfsi.readLong();
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                // Closing the DataInputStream closes the file stream too, and the second close is
                // harmless.
                if (djfsi != null)
                {
                    djfsi.close();
                }
                if (jfsi != null)
                {
                    jfsi.close();
                }
            }
        }
        return 0;
    }
    /**
     * Returns the owner id from the path's own lock file, or 0 when there is none.
     */
    private long readOwnerId(UserAccount fu, String fpath)
    throws Exception
    {
        File lockFile = lockFileFor(fu, fpath, KIND_FILE);
        return readLockOwner(fu, lockFile);
    }
    /**
     * Checks only the lock file of the path itself, not of its parents as lockOwnerOf does, and
     * returns null when unlocked.
     */
    LockInfo lookupLock(
        UserAccount fu,
        final String fpath)
    throws Exception
    {
        File lockFile = lockFileFor(fu, fpath, KIND_FILE);
        long ownerId = readLockOwner(fu, lockFile);
        if (ownerId == 0)
        {
            return null;
        }
        UserAccount actualOwner = accountService.loadById(ownerId);
        if (actualOwner == null)
        {
            // Stale lock of a no longer existing user
            lockFile.delete();
            return null;
        }
        LockInfo li = new LockInfo();
        li.owner = actualOwner;
        li.lockFile = lockFile;
        return li;
    }
    /**
     * Returns the id of the caller if the path or one of its parents is locked
     * by the caller, 0 if none is locked, and throws if another user holds a lock.
     */
    private long lockOwnerOf(UserAccount fu, String fpath)
    throws Exception
    {
        // The walk starts at the path and moves up one parent per pass, checking the lock file of
        // each level that exists.
        File step = resolveChild(fu, fpath, KIND_FILE);
        do
        {
            if (step.exists())
            {
                File lockFile = lockFileOf(fu, step);
                long ownerId = readLockOwner(fu, lockFile);
                if (ownerId != 0)
                {
                    if (ownerId != fu.getUserId())
                    {
                        UserAccount lockingUser = accountService.loadById(ownerId);
                        // The exception carries the locking user's login name, or an empty name
                        // when that account no longer exists.
                        String title = lockingUser == null ? "" : lockingUser.getLoginName();
                        throw new FileLockedException(
                            title,
                            step.getName(),
                            lockFile.lastModified());
                    }
                    return ownerId;
                }
            }
            fpath = CommonUtil.getParentFilePath(fpath);
            // Once the logical parent path has one character the walk ends, so the root itself is
            // never checked for a lock.
            if (fpath.length() == 1)
            {
                return 0L;
            }
            step = step.getParentFile();
        } while (step != null);
        return 0L;
    }
    /**
     * Locks an existing path for the caller by writing its user id as an eight-byte long into the
     * lock file; if the caller already holds a lock on the path or a parent, nothing is written,
     * and another user's lock throws.
     */
    long acquireLock(
        UserAccount fu,
        final String fpath)
    throws Exception
    {
        String logicalPath = normalizePath(fpath);
        File lockFile = lockFileFor(fu, logicalPath, KIND_DIR);
        if (lockOwnerOf(fu, logicalPath) == 0)
        {
            OutputStream ls = null;
            DataOutputStream djfso = null;
            try
            {
                // The lock file goes through createStagedOutput, with the volume owner as its
                // account, like other staged writes.
                ls = createStagedOutput(fu, registry.resolveVolumeEntry(fu, logicalPath), lockFile, logicalPath);
                djfso = new DataOutputStream(ls);
                djfso.writeLong(fu.getUserId());
                djfso.flush();
            }
            catch (Exception e)
            {
                throw e;
            }
            finally
            {
                if (djfso != null)
                {
                    djfso.close();
                }
                if (ls != null)
                {
                    ls.close();
                }
            }
        }
        // Returns the lock file's time, or 0 from File.lastModified when the caller's lock is on a
        // parent and this path has no lock file.
        return lockFile.lastModified();
    }
    /**
     * Removes the path's own lock file, not a parent's, and gives its length back to usage; a path
     * without a lock returns quietly.
     */
    void releaseLock(UserAccount fu, final String fpath)
        throws Exception
    {
        File lockFile = lockFileFor(fu, fpath, KIND_DIR);
        UserAccount storeAccount = registry.resolveVolumeEntry(fu, fpath);
        long ownerId = readLockOwner(fu, lockFile);
        if (ownerId == 0)
        {
            // There was no lock
            return;
        }
        // Only the lock owner or the owner of the volume may release it
        if (
            fu.getUserId() != ownerId
            &&
            fu.getUserId() != storeAccount.getUserId())
        {
            throw new FreedomOperationNotAuthorizedException(
                strings[26]
                        + fu.getLoginName()
                        + strings[29] + fpath
                        + strings[28]);
        }
        // The length is read before deletion so the same number of bytes can be subtracted
        // afterwards.
        long lockDilation = lockFile.length();
        if (!lockFile.delete())
        {
            throw new Exception(strings[27] + lockFile.getAbsolutePath());
        }
        adjustUsage(fu, fpath, -lockDilation);
    }
    public String getChecksum()
    {
        return lastChecksum;
    }
    public void setChecksum(String checksum)
    {
        this.lastChecksum = checksum;
    }
    /**
     * Deletes the file and throws if the virus scanner reports it.
     */
    public void scanForVirus(
        UserAccount fu,
        String logicalPath)
    throws Exception
    {
        // Nothing is scanned unless the scanner is enabled; a non-null result from scan is the
        // scanner's error text and makes the file be deleted before the exception names it.
        if (VirusScanner.getInstance().isScanEnabled())
        {
            File toScan = toLocalFile(fu, logicalPath, KIND_FILE);
            String virusError =
                VirusScanner.getInstance().scan(toScan.getAbsolutePath());
            if (virusError != null)
            {
                toScan.delete();
                String fileName = CommonUtil.extractFileName(logicalPath);
                throw new FreedomSecurityException(
                    strings[10],
                    new Object[] { fileName },
                    strings[9] + fu.getDisplayName()
                    + strings[8] + fileName);
            }
        }
    }
    /**
     * A plain prefix test against strings[7], the same prefix for which checkQuota skips
     * accounting.
     */
    public boolean isSystemFolder(String logicalName)
    {
        return logicalName.startsWith(strings[7]);
    }
    public boolean isHiddenFolder(String logicalName)
    {
        return logicalName.startsWith(strings[48]);
    }
    /**
     * Sums the lengths of files accepted by exportFilter, recursing into accepted folders; a
     * folder adds nothing of its own unless pause is set.
     */
    private long sizeOfTree(File root)  throws Exception
    {
        boolean pause = RuntimeContext.singlePass;
        long totalSize = 0;
        File[] files = root.listFiles(exportFilter);
        for (int i=0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                totalSize += sizeOfTree(files[i]);
                if (pause)
                {
                    totalSize += files[i].length();
                }
            }
            else
            {
                totalSize += files[i].length();
            }
            if (pause)
            {
                break;
            }
        }
        return totalSize;
    }
    /**
     * Adds up four fixed trees of the account: those under strings[19], strings[16] and
     * strings[18], and the message storage path; each must exist as a folder, or cacheLocalFile
     * throws not found.
     */
    public long getUsedSpace(UserAccount account) throws Exception
    {
        long size = 0;
        size += sizeOfTree(
            cacheLocalFile(account, strings[19], KIND_FILE));
        size += sizeOfTree(
            cacheLocalFile(account, strings[16], KIND_FILE));
        size += sizeOfTree(
            cacheLocalFile(account, strings[18], KIND_FILE));
        size += sizeOfTree(
            cacheLocalFile(
            account, MessageRecord.storagePath, KIND_FILE));
        return size;
    }
    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        // A one-character string gets one extra XOR on its only character before decode runs.
        if (chars.length < 2)
        {
            chars[0] ^= 0x6c;
        }
        return chars;
    }
    /**
     * XORs each character in place with one of five keys picked by its index modulo 5, so index 7
     * takes the key of case 2; interning makes equal results share one String.
     */
    private static String decode(char[] carr)
    {
        int len = carr.length;
        for (int i=0; i<len; i++)
        {
            int key;
            switch (i%5)
            {
                case 0 :
                    key = 21;
                    break;
                case 1 :
                    key = 113;
                    break;
                case 2 :
                    key = 85;
                    break;
                case 3 :
                    key = 24;
                    break;
                default :
                    key = 108;
                    break;
            }
            carr[i] ^= key;
        }
        return new String(carr).intern();
    }
    /**
     * Result of lookupLock: the account whose id is in the lock file, and the lock file itself,
     * whose time getDatum reports as the lock time.
     */
    class LockInfo
    {
        UserAccount owner;
        File lockFile;
    }
    /**
     * Describes one staged write: path is the temp file, lockPath its marker, logicalPath the file
     * it will replace, writeMode whether it began from a copy of the current content, and
     * immediate whether it runs without a marker.
     */
    private class FileRef
    {
        String path;
        String lockPath;
        String logicalPath;
        boolean writeMode;
        boolean immediate;
        private static String[] strings = {
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
        };
        /**
         * Rebuilds a staged write from its temp path; immediate stays false, so the marker must
         * exist for the write to count as open.
         */
        FileRef(String path) throws Exception
        {
            this.path = path;
            this.logicalPath = deriveLogicalPath();
            this.lockPath = deriveLockPath();
        }
        FileRef(
            String logicalPath,
            boolean writeMode,
            boolean immediate)
            throws Exception
        {
            this.logicalPath = logicalPath;
            this.immediate = immediate;
            this.writeMode = writeMode;
            // The seed makes temp paths differ between staged writes of the same file; for
            // /docs/a.txt and seed 17 the path is /docs/.a.txt.17 followed by the suffix.
            long seed = RuntimeContext.getProvider().nextValue();
            String suffix = writeMode ? writeSuffix : readSuffix;
            // The path needs at least one slash, because the dot is inserted after the last one.
            if (logicalPath.lastIndexOf('/') == -1)
            {
                throw new FreedomInternalServerException(strings[1] + logicalPath);
            }
            // "<dir>/.<name>.<seed><suffix>"
            this.path =
                insertDotAfterSlash(logicalPath)
                + '.' + seed + suffix;
            this.lockPath = deriveLockPath();
        }
        /**
         * Inverts the naming above: /docs/.a.txt.17 with the suffix loses the suffix, then .17 at
         * the last dot, then the dot after the last slash, giving /docs/a.txt; writeSuffix is
         * tested first and also sets writeMode.
         */
        private String deriveLogicalPath() throws Exception
        {
            boolean pause = RuntimeContext.singlePass;
            int suffixLength;
            matched:
            {
                if (path.endsWith(writeSuffix))
                {
                    suffixLength = writeSuffixLength;
                    writeMode = true;
                    if (!pause)
                    {
                        break matched;
                    }
                }
                if (path.endsWith(readSuffix))
                {
                    suffixLength = readSuffixLength;
                    writeMode = false;
                    if (!pause)
                    {
                        break matched;
                    }
                }
                throw new FreedomInternalServerException(
                    strings[0] + path);
            }
            String withoutSuffix = path.substring(0, path.length() - suffixLength);
            // Strip the ".<seed>" part
            int dot = withoutSuffix.lastIndexOf('.');
            if (dot == -1)
            {
                throw new FreedomInternalServerException(
                    strings[0] + path);
            }
            return dropCharAfterSlash(withoutSuffix.substring(0, dot));
        }
        /**
         * The marker path is the temp path with one of the FileRef's own strings appended.
         */
        private String deriveLockPath() throws Exception
        {
            return path + strings[2];
        }
        private static char[] toXorChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length < 2)
            {
                chars[0] ^= 0x7c;
            }
            return chars;
        }
        private static String decode(char[] carr)
        {
            int len = carr.length;
            for (int i=0; i<len; i++)
            {
                int key;
                switch (i%5)
                {
                    case 0 :
                        key = 105;
                        break;
                    case 1 :
                        key = 76;
                        break;
                    case 2 :
                        key = 110;
                        break;
                    case 3 :
                        key = 29;
                        break;
                    default :
                        key = 124;
                        break;
                }
                carr[i] ^= key;
            }
            return new String(carr).intern();
        }
    }
    /**
     * Rejects names ending with any of its three strings, for moveEntry and sizeOfTree.
     */
    class ExportFilter implements FilenameFilter
    {
        private static String[] strings = {
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
        };
        public boolean accept(File dir, String name)
        {
            return !name.endsWith(strings[0])
                && !name.endsWith(strings[1])
                && !name.endsWith(strings[2]);
        }
        private static char[] toXorChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length < 2)
            {
                chars[0] ^= 5;
            }
            return chars;
        }
        private static String decode(char[] carr)
        {
            int len = carr.length;
            for (int i=0; i<len; i++)
            {
                int key;
                switch (i%5)
                {
                    case 0 :
                        key = 49;
                        break;
                    case 1 :
                        key = 45;
                        break;
                    case 2 :
                        key = 12;
                        break;
                    case 3 :
                        key = 113;
                        break;
                    default :
                        key = 5;
                        break;
                }
                carr[i] ^= key;
            }
            return new String(carr).intern();
        }
    }
    /**
     * Filled by deleteTree: bytesFreed adds up deleted file and lock file sizes, and success
     * starts true and is cleared by any failure anywhere in the tree.
     */
    private class DeleteStats
    {
        long bytesFreed = 0;
        boolean success = true;
    }
}
