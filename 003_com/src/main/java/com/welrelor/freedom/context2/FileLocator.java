package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServiceFault;
import com.welrelor.freedom.calendar.ical.LongText;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.share.FolderShare;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a volume pathname (e.g. /volume/foo/bar) to
 * the location of the actual disk file.
 */
public class FileLocator implements Serializable {

    String init;
    AbstractLogger logger;
    HashMap mounts;
    CommunityManager volumes;
    ShareStore resolver;
    static boolean initialized;
    String cacheRoot;
    String cacheKey;

    /**
     * Mode value for {@link #resolveFile resolveFile}.
     */
    public static final int MODE_CREATE = 1;

    /**
     * Mode value for {@link #resolveFile resolveFile}.
     */
    public static final int MODE_APPEND = 2;

    public static final String EMPTY_ROOT;
    //volume setting that requests the fileserver root (system accounts only)

    public static final String ROOT_KEY;
    //volume setting that maps to the parent directory (system accounts only)

    static {
        String[] strs = new String[37];

        strs[0] = decode(toCharBuffer(""));
        strs[1] = decode(toCharBuffer(""));
        strs[2] = decode(toCharBuffer(""));
        strs[3] = decode(toCharBuffer(""));
        strs[4] = decode(toCharBuffer(""));
        strs[5] = decode(toCharBuffer(""));

        EMPTY_ROOT = decode(toCharBuffer(""));
        ROOT_KEY = decode(toCharBuffer(""));
        strs[6] = decode(toCharBuffer(""));
        strs[7] = decode(toCharBuffer(""));
        strs[8] = decode(toCharBuffer(""));
        strs[9] = decode(toCharBuffer(""));
        strs[10] = decode(toCharBuffer(""));

        strs[11] = decode(toCharBuffer(""));
        strs[12] = decode(toCharBuffer(""));
        strs[13] = decode(toCharBuffer(""));

        strs[14] = decode(toCharBuffer(""));
        strs[15] = decode(toCharBuffer(""));
        strs[16] = decode(toCharBuffer(""));
        strs[17] = decode(toCharBuffer(""));
        strs[18] = decode(toCharBuffer(""));
        strs[19] = decode(toCharBuffer(""));
        strs[20] = decode(toCharBuffer(""));
        strs[21] = decode(toCharBuffer(""));
        strs[22] = decode(toCharBuffer(""));
        strs[23] = decode(toCharBuffer(""));
        strs[24] = decode(toCharBuffer(""));
        strs[25] = decode(toCharBuffer(""));
        strs[26] = decode(toCharBuffer(""));
        strs[27] = decode(toCharBuffer(""));
        strs[28] = decode(toCharBuffer(""));
        strs[29] = decode(toCharBuffer(""));
        strs[30] = decode(toCharBuffer(""));
        strs[31] = decode(toCharBuffer(""));
        strs[32] = decode(toCharBuffer(""));
        strs[33] = decode(toCharBuffer(""));
        strs[34] = decode(toCharBuffer(""));
        strs[35] = decode(toCharBuffer(""));
        strs[36] = decode(toCharBuffer(""));

        FileLocator.strings = strs;
    }

    /**
     *  Reads the volume mounts and settings from the given properties.
     */
    public FileLocator(TypedProperties properties) throws Exception {
        int intrFlg = RuntimeState.interruptFlag;

        drivePrefixLength = strings[3].length();

        //pattern that a relative path must not contain
        forbiddenPattern = Pattern.compile(strings[6]);

        instance = this;

        logger = RuntimeState.getSettings();

        mounts = new HashMap();

        initialized = true;

        volumes = DatabaseManager.getHandler();
        TypedProperties vols = properties.getSection(strings[4]);
        Enumeration e = vols.propertyNames();
        while (e.hasMoreElements()) {
            String p = (String) e.nextElement();
            String q = vols.getString(p);
            mounts.put(p,q);
            if (intrFlg != 0) break;
        }

        resolver = new ShareStore();
        RuntimeState.setSession(resolver);

        cacheKey = LongText.fromLongA(3458764513820565642L);
        cacheRoot = DatabaseManager.getSettings().getStringChecked(cacheKey,false);

        File[] roots = File.listRoots();
        if(roots.length == 1&&roots[0].getAbsolutePath().equals(""))
        {
            hasDriveRoots = false;
            if(intrFlg != 0) hasDriveRoots = true;
        }
        else hasDriveRoots = true;

        //parent directory of the file named in the properties
        File tmp = new File(properties.getString(strings[5]));
        parentDir = tmp.getParentFile().getAbsolutePath();

        allowRootAccess = properties.isTrueOrDefault(strings[7], false);
    }

    public static boolean updateFlag(int intrLevel) {
        initialized = intrLevel<255;
        return initialized;
    }

    /**
     *  Get the Volume portion of a volume pathname.
     * e.g. volume name of "/home/abc" is "home".
     * @param path Pathname, e.g. "/home/abc", "/pub/foo", etc.
     * @return a String containing the name of the volume: "home", "usr", etc.
     */
    public static String getVolumeName(String path) throws FreedomException {
        if (path == null)
            throw new FreedomInternalServerException(strings[35]);
        if (path.charAt(0) != '/') {
            String msg = strings[34] + path;
            throw new FreedomInternalServerException(msg);
        }

        int i = path.indexOf('/', 1);

        if (i < 2) {
            String msg = strings[36] + path;
            throw new FreedomInternalServerException(msg);
        }
        return path.substring(1, i);
    }

    /**
     * Map a volume path name to the actual files path name.
     * For mounted volumes, creates the directory if it doesn't exist.
     * @param user UserAccount object for which the volume is to be derived.
     * @param path A volume path name, e.g. /home/newdir/
     * @return File object for the actual filename being referenced
     * by the Volume Pathname.
     */
    public File resolveFile(UserAccount user, String path, int mode)
            throws FreedomException
    {
        int intrFlg = RuntimeState.interruptFlag;

        String volume = getVolumeName(path);
        String srcbase = user.getSetting(volume);
        if (srcbase == null) {
            logger.logMessageAt(0, strings[12] + volume
                    + strings[13] + user.getUserName() + "");
            //volume not found
            throw new FreedomFileNotFoundException(user.getUserName(), path);
        }
        else if (volume.charAt(0) == '$') {
            int index = volume.indexOf('$', 1);
            if (index != -1) {
                String owner = volume.substring(1, index);
                long uid = Long.parseLong(owner);
                String shareName = volume.substring(index + 1);

                UserAccount target = null;
                FolderShare sharedFolder = null;
                try {
                    target = volumes.loadUserClassById(uid);
                    sharedFolder = resolver.findShare(target, shareName);
                }
                catch (FreedomException e) {
                    //if the UserAccount can't be loaded (e.g. doesn't exist),
                    // act as if we can't resolve the name.
                    throw e;
                }
                catch (Exception e) {
                    //but for any other exception, raise an internal error
                    throw new FreedomInternalServerException(e);
                }
                finally {
                    if (sharedFolder == null) {
                        String shareId = (target == null) ? owner :
                                target.getQualifiedName();
                        StringBuffer lmsg = new StringBuffer(strings[18]);
                        lmsg.append(user.getQualifiedName());
                        lmsg.append(strings[17]);
                        lmsg.append(shareId);
                        lmsg.append(strings[27]);
                        lmsg.append(shareName);
                        lmsg.append(strings[21]);

                        logger.logMessageAt(133, lmsg.toString());

                        //drop the stale volume setting
                        evictEntry(user, volume);

                        throw new FreedomFileNotFoundException(user.getUserName(), path);
                    }
                    //else fall through with Share found
                }
                try {
                    //an empty setting means no tag
                    String tag = null;
                    if (srcbase.length() != 0 || intrFlg != 0)
                        tag = srcbase;
                    String dirName = sharedFolder.checkAndGetTag(user, tag, mode);
                    File relative = resolveRelative(target, dirName, mode);
                    return relative;
                }
                catch (ServiceFault f) {
                    int kind = f.getKind();
                    String nuMsg = f.getMessage();
                    switch (kind) {
                        case 0:
                        case 1:
                            evictEntry(user, volume);
                            break;
                        case 2:
                            break;
                        default:
                            evictEntry(user, volume);
                            nuMsg = strings[19];
                            break;
                    }
                    StringBuffer report = new StringBuffer();
                    report.append(strings[15]);
                    report.append(user.getUserName());
                    report.append(strings[29]);
                    report.append(volume);
                    report.append(strings[32]);
                    report.append(mode);
                    report.append(strings[25]);
                    report.append(nuMsg);
                    throw new FreedomOperationNotAuthorizedException(report.toString());
                }
                catch (FreedomSecurityException e) {
                    e.setLogMsg(strings[31] + path + strings[16] + e.getMessage());
                    throw e;
                }
                catch (Exception e) {
                    FreedomInternalServerException failmsg =
                            new FreedomInternalServerException(e);
                    failmsg.setLogMsg(strings[31] + path);
                    throw failmsg;
                }
            } else {
                // malformed shared volume name
                String dbg0 = strings[11];
                String dbg1 = strings[13];
                logger.logMessageAt(0,dbg0+volume+dbg1+user.getUserName()+"");
                evictEntry(user, volume);
                throw new FreedomFileNotFoundException(user.getUserName(), path);
            }
        }
        int index = srcbase.indexOf('#');
        if (index == -1)            {
            throw new FreedomInternalServerException(strings[26] + srcbase + strings[22] + user.getUserName() + strings[30]);
        }
        if (user.isSystemAccount()) {
            if (srcbase.equals(EMPTY_ROOT)) {
                if (allowRootAccess) {
                    return new File("");
                } else {
                    //Root access disabled.
                    throw new FreedomOperationNotAuthorizedException(strings[33]);
                }
            } else if (srcbase.equals(ROOT_KEY)) {
                //links to the parent directory.
                return new File(parentDir);
            }
        }

        String pept = srcbase.substring(0, index);
        String basedir = (String) mounts.get(pept);
        if (basedir == null) {
            throw new FreedomInternalServerException(strings[24] + pept + strings[22] + user.getUserName() + strings[30]);
        }
        String remainder = srcbase.substring(index + 1);

        long domainId = user.getDomainId();
        if (domainId != Domain.getDefaultDomainId()) {
            remainder = remainder + strings[14] + Long.toHexString(domainId);
        }
        File actualDir = new File(basedir, remainder);
        if (actualDir != null) {
            if (!actualDir.exists() || !actualDir.isDirectory()) {
                //create the missing directory
                if (actualDir.mkdirs()) {
                    return actualDir;
                } else {
                    throw new FreedomInternalServerException(strings[20] + actualDir.getAbsolutePath() + "");
                }
            } else {
                return actualDir;
            }
        } else {
            String fmsg0 = strings[28] + user.getUserName() + strings[23];
            String fmsg1 = actualDir.getAbsolutePath() + "";
            throw new FreedomInternalServerException(fmsg0 + fmsg1);
        }
    }

    /**
     * Resolves the volume of the pathname and appends the rest of the
     * pathname to it.
     * */
    public File resolveRelative(UserAccount user, String pathname, int mode)
        throws FreedomException
    {
        File basedir = resolveFile(user, pathname, mode);
        if (hasDriveRoots && basedir.getPath().length() == 1
                && pathname.startsWith(strings[3]))
        {
            char driveLetter = pathname.charAt(drivePrefixLength);
            int index = pathname.indexOf('/', drivePrefixLength);
            if (index != -1) {
                pathname = pathname.substring(index + 1);
                StringBuffer pb = new StringBuffer();
                pb.append(driveLetter);
                pb.append(strings[8]);
                pb.append(pathname);
                return new File(pb.toString());
            } else {
                StringBuffer pb = new StringBuffer();
                pb.append(driveLetter);
                pb.append(strings[8]);
                return new File(pb.toString());
            }
        } else {
            int index = pathname.indexOf('/', 1);
            pathname = pathname.substring(index + 1);

            checkNoTraversal(pathname, user);
            char fsep = File.separatorChar;
            pathname = pathname.replace('/', fsep);

            return new File(basedir, pathname);
        }
    }

    private void checkNoTraversal(String path, UserAccount user)
        throws FreedomException
    {
        // reject relative paths that contain the forbidden pattern
        Matcher m = forbiddenPattern.matcher(path);
        if (m.find()) {
            throw new FreedomSecurityException(strings[9], strings[10] + user.getQualifiedName());
        }
    }

    private void evictEntry(UserAccount targetUser, String volume) {
        DatabaseManager.flushQueue(2);
        targetUser.removeSetting(volume);
        int level = 2;
        logger.logMessageAt(level, strings[1] + volume + strings[0] + targetUser.getUserName());
    }

    /** Static method to allow an external caller to determine if
     * the pathname names only a volume root.
     * @param pathname pathname, e.g. "/" or "/home/"
     * @return boolean: true if it's a volume root, false otherwise.
     */
    public static boolean isRootPath(String pathname) throws FreedomException {
        int pl = pathname.length();
        int firstSlash = pathname.indexOf('/', 1);
        if (firstSlash == -1 || pl == firstSlash + 1) {
            return true;
        }
        char c = pathname.charAt(firstSlash + 1);
        // next char should be a /
        if (c != '/') {
            String msg = strings[2] + pathname;
            throw new FreedomInternalServerException(msg);
        }
        return pl == firstSlash + 2;
    }

    //returns the account that owns the volume of the given pathname
    UserAccount resolveVolume(UserAccount user, String pathname)
            throws FreedomException {
        UserAccount result = user;

        String volume = getVolumeName(pathname);

        String srcbase = user.getSetting(volume);
        if (srcbase == null) {
            logger.logMessageAt(0, strings[12] + volume
                    + strings[13] + user.getUserName() + "");
            // volume not found
            throw new FreedomFileNotFoundException(user.getUserName(), pathname);
        }

        else if (volume.charAt(0) == '$') {
            int index = volume.indexOf('$', 1);
            if (index != -1) {
                String owner = volume.substring(1, index);
                long uid = Long.parseLong(owner);
                try {
                    result = volumes.loadUserClassById(uid);
                }
                catch (FreedomException e) {
                    //if the UserAccount can't be loaded (e.g. doesn't exist),
                    // act as if we can't resolve the name.
                    throw e;
                }
                catch (Exception e) {
                    //but for any other exception, raise an internal error
                    logger.logErrorAt(0, e);
                    throw new FreedomInternalServerException();
                }
                if (RuntimeState.interruptFlag != 0)
                    result = user;
            } else {
                // malformed shared volume name
                String dbg0 = strings[11];
                String dbg1 = strings[13];
                logger.logMessageAt(0,dbg0+volume+dbg1+user.getUserName()+"");
                evictEntry(user, volume);
                throw new FreedomFileNotFoundException(user.getUserName(), pathname);
            }
        }
        return result;
    }

    public static String getUniqueKey(UserAccount user) {
        if (user.getDomainId() == Domain.getDefaultDomainId()) {
            return user.getUserName();
        } else {
            return user.getUserName() + strings[14]
                    + Long.toHexString(user.getDomainId());
        }
    }

    private static char[] toCharBuffer(String arg) {
        char[] arr = arg.toCharArray();
        if (arr.length < 2)
            arr[0] = (char)(arr[0]^0x04);
        return arr;
    }
    private static String decode(char[] c) {
        for(int i = 0, m=c.length; i < m; i++) {
            int toRet;
            switch (i % 5) {
                case 0: toRet = (int)'y'; break;
                case 1: toRet = (int)'\u0015'; break;
                case 2: toRet = (int)'B'; break;
                case 3: toRet = (int)'E'; break;
                default: toRet = (int)'\u0004'; break;
            }
            c[i] = (char)(c[i]^toRet);
        }
        String decoded = new String(c);
        return decoded.intern();
    }
    private boolean allowRootAccess;
    public static FileLocator instance;
    private String parentDir;
    boolean hasDriveRoots;
    private int drivePrefixLength;
    private Pattern forbiddenPattern;
    private static String[] strings;
}
