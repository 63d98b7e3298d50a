/*
 * Maps client paths of the form /volume/rest to server File objects for a given account. A volume
 * name starting with '$' is logical ($id$name): the named shared folder of the account with that
 * id is found through a FileLookup, its checked path is resolved again against that account via
 * resolveChildFile, so resolveFile and resolveChildFile can call each other. Any other volume
 * reads the user property "physName#homePath", maps physName through volumeRoots to a root
 * directory and creates the home folder when missing. resolveChildFile then appends the rest of
 * the client path after a forbidden-pattern check. The constructor must run first, since it sets
 * the pattern, prefix length, volume table and the static instance.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.cache.FreedomException2;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * <p>
 * This class is used to resolve client provided path names to files on the server.
 * Every client path name must be in the following form :
 * </p>
 * 
 * <pre>
 * 
 *   /[volume]/directory1/directory2/file.txt
 *   
 *   [volume] : The volume that the client wishes to read from or write to.
 *   
 *   The first segment of the path is the name of the volume. The volume name can
 *   be a logically addressed volume or it can be a physically addressed volume. When 
 *   the first character of the first segment is a '$', then it is a logically addressed volume. 
 *   Otherwise, the volume is physically addressed.
 *   
 * </pre>
 * 
 * <p>
 * The path separator is the solidus ('/'/0x2f).
 * </p>
 */
public class PathResolver implements Serializable {

    /**
     * Shared table of message, prefix and pattern texts filled once by the static initializer; the
     * rest of the class refers to entries only by index.
     */
    private static String[] strings;
    static {
        // Sized for indexes 0 to 35, each of which is referenced elsewhere in the class.
        strings = new String[36];
        
        strings[0] = decodeString(prepareChars(""));
        strings[1] = decodeString(prepareChars(""));
        strings[2] = decodeString(prepareChars(""));
        strings[3] = decodeString(prepareChars(""));
        strings[4] = decodeString(prepareChars(""));
        strings[5] = decodeString(prepareChars(""));
        strings[6] = decodeString(prepareChars(""));
        strings[7] = decodeString(prepareChars(""));
        strings[8] = decodeString(prepareChars(""));
        strings[9] = decodeString(prepareChars(""));
        strings[10] = decodeString(prepareChars(""));
        strings[11] = decodeString(prepareChars(""));
        strings[12] = decodeString(prepareChars(""));
        strings[13] = decodeString(prepareChars(""));
        strings[14] = decodeString(prepareChars(""));
        strings[15] = decodeString(prepareChars(""));
        strings[16] = decodeString(prepareChars(""));
        strings[17] = decodeString(prepareChars(""));
        strings[18] = decodeString(prepareChars(""));
        strings[19] = decodeString(prepareChars(""));
        strings[20] = decodeString(prepareChars(""));
        strings[21] = decodeString(prepareChars(""));
        strings[22] = decodeString(prepareChars(""));
        strings[23] = decodeString(prepareChars(""));
        strings[24] = decodeString(prepareChars(""));
        strings[25] = decodeString(prepareChars(""));
        strings[26] = decodeString(prepareChars(""));
        strings[27] = decodeString(prepareChars(""));
        strings[28] = decodeString(prepareChars(""));
        strings[29] = decodeString(prepareChars(""));
        strings[30] = decodeString(prepareChars(""));
        strings[31] = decodeString(prepareChars(""));
        strings[32] = decodeString(prepareChars(""));
        strings[33] = decodeString(prepareChars(""));
        strings[34] = decodeString(prepareChars(""));
        strings[35] = decodeString(prepareChars(""));
    }
    
    /**
     * Mutates the passed array in place, XORing each char with one of five keys chosen by position
     * modulo 5, and returns the interned result. For example, position 7 gives 7 % 5 = 2 and uses
     * key 0x04, and position 10 wraps back to key 0x19.
     */
    private static String decodeString(char[] chars) {
        int c, d;
        d = chars.length;
        
        for (c = 0; c < d; c++) {
            switch (c % 5) {
            case 0: chars[c] ^= 0x19; break;
            case 1: chars[c] ^= 0x24; break;
            case 2: chars[c] ^= 0x04; break;
            case 3: chars[c] ^= 0x50; break;
            default:
                chars[c] ^= 0x4c; break;
            }
        }
        
        return new String(chars).intern();
    }

    /**
     * Converts the text to a char array for decodeString; a one-character input also has its first
     * char XORed with 0x4c, so that char is XORed twice in total. Longer inputs pass through
     * unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        
        if (chars.length < 2) {
            chars[0] ^= 0x4c;
        }
        
        return chars;
    }

    /**
     * Not read or written by the shown code.
     */
    String homeDirName;
    /**
     * Settings key, unpacked from a packed constant in the constructor, under which homeDir is
     * read.
     */
    String homeName;
    String homeDir;

    AbstractLogger logger;
    /**
     * Static, so it is shared by every instance; the constructor sets it to true and updateFlag
     * overwrites it.
     */
    static boolean enabled;
    /**
     * Physical volume name to root directory path, copied from the configuration subset in the
     * constructor and consulted by resolveFile for non-logical volumes.
     */
    HashMap volumeRoots;
    /**
     * Supplies author accounts by numeric id for logical volumes.
     */
    AccountService volumeTable;
    
    /**
     * Finds an author's shared folder by name; the same object is also registered with
     * RuntimeContext.
     */
    FileLookup mountResolver;

    /**
     * Build settings based on the passed in configuration file.
     * 
     * @param cfg the configuration
     * @throws Exception */
    public PathResolver(TypedProperties cfg) throws Exception {
        String prop;

        // Length of the drive prefix that resolveChildFile tests with startsWith; the char at this
        // offset is taken as the drive.
        prefixLength = strings[5].length();
        // Compiled once here and reused by checkForbiddenPath for every request.
        forbiddenPattern = Pattern.compile(strings[13]);
        
        // The most recently constructed resolver becomes the static instance.
        instance = this;

        logger = RuntimeContext.getLogger();

        volumeRoots = new HashMap();
        enabled = true;
        volumeTable = ConnectionManager.getHandler();
        
        TypedProperties volumes = cfg.subset(strings[15]);
        Enumeration list = volumes.propertyNames();
        
        // Copies each volume entry into volumeRoots; when singlePass is set, only the first entry
        // is copied.
        while (list.hasMoreElements()) {
            prop = (String) list.nextElement();
            volumeRoots.put(prop, volumes.getString(prop));
            
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        
        mountResolver = new FileLookup();
        RuntimeContext.setHandler(mountResolver);
        
        homeName = CharUnpacker.unpackLowercase(3458764513820565642L);
        // The false argument is passed through to getStringChecked unchanged.
        homeDir = ConnectionManager.getSettings().getStringChecked(homeName, false);
        
        File [] roots = File.listRoots();
        
        // multiRoot ends up false only when there is exactly one filesystem root, its absolute
        // path is empty and singlePass is off; every other case enables the drive handling in
        // resolveChildFile.
        if (roots.length == 1 && roots[0].getAbsolutePath().equals("") ) {
            multiRoot = false;
            
            if (RuntimeContext.singlePass) {
                multiRoot = true;
            }
        } else {
            multiRoot = true;
        }
        
        // The base directory is the parent of the configured directory
        baseDir = new File(cfg.getString(strings[12])).getParentFile().getAbsolutePath();
        
        // Defaults to false, in which case the root alias is refused even for system
        // administrators.
        allowRootAccess = cfg.getBoolean(strings[14], false);
    }

    /**
     * States below 255 enable, for example 254 gives true and 255 gives false; the new value is
     * also returned.
     */
    public static boolean updateFlag(int state) {
        enabled = (state < 255);
        return enabled;
    }
    
    /**
     * Returns the text between the leading slash and the next slash, for example "/$42$docs/a.txt"
     * gives "$42$docs".
     */
    public static String extractVolumeName(String clientPath) throws FreedomException {
        if (clientPath == null) {
            throw new FreedomInternalServerException(strings[0]);
        }
        
        if (clientPath.charAt(0) != '/') {
            String msg = strings[2] + clientPath;
            throw new FreedomInternalServerException(msg);
        }
        
        int index = clientPath.indexOf('/', 1);
        
        // A result of -1 (no second slash, as in "/vol") and a result of 1 (empty volume, as in
        // "//x") are both rejected.
        if (index < 2) {
            String msg = strings[1] + clientPath;
            throw new FreedomInternalServerException(msg);
        }
        
        return clientPath.substring(1, index);
    }

    /**
     * This method will return the java file for the indicated clientPath and
     * user account. The UserAccount.getProperty() method is used to locate
     * filesystem path root folder for the volume tag in the clientPath. It is
     * also checked that there is a home folder located beneath the found
     * location if there isn't one, it is created.
     */
    public File resolveFile(UserAccount user, String clientPath, int mode) throws FreedomException {
        String volumeName = extractVolumeName(clientPath);
        
        // The user's property keyed by the volume name holds the mapping; null means the user has
        // no such volume.
        String path = user.getProperty(volumeName);

        if (path == null) {
            logger.logMessage(0, strings[8] + volumeName + strings[7] + user.getLoginName() + "");
            throw new FreedomFileNotFoundException(user.getLoginName(), clientPath);
        }
        
        if (volumeName.charAt(0) == '$') {
            int pos = volumeName.indexOf('$', 1);
            
            // A logical name without a second '$' is malformed, so the stale property is removed
            // before reporting not found.
            if (pos == -1) {
                logger.logMessage(0, strings[9] + volumeName + strings[7] + user.getLoginName() + "");
                invalidateEntry(user, volumeName);
                throw new FreedomFileNotFoundException(user.getLoginName(), clientPath);
            }
            
            // For example "$42$shared" gives id "42", authorId 42 and file "shared".
            String id = volumeName.substring(1, pos);
            long authorId = Long.parseLong(id);
            String file = volumeName.substring(pos + 1);
            
            SharedFolder link = null;
            UserAccount author = null;

            try {
                author = volumeTable.fetchById(authorId);

                link = mountResolver.findFile(author, file);
            } catch (FreedomException fe) {
                throw fe;
            } catch (Exception e) {
                throw new FreedomInternalServerException(e);
            } finally {
                // The finally block runs on every exit from the try, so a null link throws
                // not-found and replaces any exception raised above it; the entry is also removed.
                if (link == null) {
                    logger.logMessage(2, strings[18] + id + strings[16] + volumeName + strings[7] + user.getLoginName() + strings[26]);
                    invalidateEntry(user, volumeName);
                    throw new FreedomFileNotFoundException(user.getLoginName(), clientPath);
                }
            }

            try {
                String logicalPath = path;
                
                // An empty stored path is passed to getUrlChecked as null unless singlePass is
                // set, in which case it stays the empty string.
                if (logicalPath.length() == 0) {
                    logicalPath = null;
                    
                    if (RuntimeContext.singlePass) {
                         logicalPath = path;
                    }
                }
                
                String atomPath = link.getUrlChecked(user, logicalPath, mode);
                
                // Resolves the checked path against the author's account, which calls resolveFile
                // again with the author's volumes.
                return resolveChildFile(author, atomPath, mode);
            } catch (FreedomException2 fe) {
                int code = fe.getCode();
                String msg = fe.getMessage();
                
                // Without singlePass, codes 0 and 1 remove the entry and break, code 2 breaks and
                // keeps it, and any other code removes it and replaces the message. With
                // singlePass, each case falls through into the later ones, so the default branch
                // also runs. Every path then throws not-authorized.
                switch (code) {
                    case 1:
                        invalidateEntry(user, volumeName);
                        
                        if (!RuntimeContext.singlePass) {
                            break;
                        }
                    case 0:
                        invalidateEntry(user, volumeName);
                        
                        if (!RuntimeContext.singlePass) {
                            break;
                        }
                    case 2:
                        if (!RuntimeContext.singlePass) {
                            break;
                        }
                    default:
                        invalidateEntry(user, volumeName);
                        msg = strings[19];
                }
                
                throw new FreedomOperationNotAuthorizedException(strings[27] + user.getLoginName() + strings[31] + volumeName + strings[25] + mode + strings[21] + msg);
            } catch (FreedomSecurityException e) {
                e.setLogMsg(strings[33] + clientPath + strings[28] + e.getMessage());
                throw e;
            } catch (Exception e) {
                FreedomInternalServerException exc = new FreedomInternalServerException(e);
                exc.setLogMsg(strings[33] + clientPath);
                throw exc;
            }
        }
        
        // The physical mapping is "physName#homePath", for example "data#alice" gives physName
        // "data" and homePath "alice"; without '#' the stored value is unusable.
        int physOffset = path.indexOf('#');

        if (physOffset == -1) {
            String msg = strings[23] + path + strings[20] + user.getLoginName() + strings[29];
            throw new FreedomInternalServerException(msg);
        }
        
        String realVolume = null;
        
        // System administrators may use the root and home aliases.
        if (user.isSystemAdmin()) {
            // The aliases are compared with the whole stored value, and only system administrators
            // reach this branch; other users go straight to the volumeRoots lookup.
            if (path.equals(ROOT_ALIAS)) {
                if (allowRootAccess) {
                    return new File("");
                } else {
                    throw new FreedomOperationNotAuthorizedException(strings[22]);
                }
            } else if (path.equals(HOME_ALIAS)) {
                return new File(baseDir);
            }
        }
        
        String physName = path.substring(0, physOffset);
        realVolume = (String) volumeRoots.get(physName);
        
        if (realVolume == null) {
            String msg = strings[30] + physName + strings[20] + user.getLoginName() + strings[29];
            throw new FreedomInternalServerException(msg);
        }
        
        String homePath = path.substring(physOffset + 1);
        long domainId = user.getDomainId();
        
        // Accounts outside the default domain get the separator and their domain id in hex
        // appended, for example domain 255 gives a suffix of "ff". getUniqueName builds the same
        // suffix.
        if (domainId != UserDomain.getDefaultDomainId()) {
            homePath = homePath + strings[4] + Long.toHexString(domainId);
        }
        
        File userReturn = new File(realVolume, homePath);
        
        if (userReturn == null) {
            String msg = strings[17] + user.getLoginName() + strings[32] + userReturn.getAbsolutePath() + "";
            throw new FreedomInternalServerException(msg);
        }
        
        // An existing directory is returned as is; otherwise mkdirs creates it, and if the path
        // exists as a plain file mkdirs returns false and the error below is thrown.
        boolean homeOk = userReturn.exists() && userReturn.isDirectory();
        
        if (homeOk || userReturn.mkdirs()) {
            return userReturn;
        }

        throw new FreedomInternalServerException(strings[24] + userReturn.getAbsolutePath() + "");
    }

    /**
     * Access mode values passed unchanged through to getUrlChecked.
     */
    public static final int MODE_READ = 0x01;
    public static final int MODE_WRITE = 0x02;
    /**
     * Compared against a system administrator's stored volume value in resolveFile.
     */
    public static final String ROOT_ALIAS = decodeString(prepareChars(""));
    public static final String HOME_ALIAS = decodeString(prepareChars(""));

    /**
     * Resolves the volume root with resolveFile and then appends the part of the client path after
     * the volume name.
     */
    public File resolveChildFile(UserAccount user, String clientPath, int mode) throws FreedomException {
        File base = resolveFile(user, clientPath, mode);
        
        // Applies only on multi-root systems when the resolved base has a one-character path and
        // the client path carries the drive prefix; the char at prefixLength names the drive.
        if (multiRoot && base.getPath().length() == 1 && clientPath.startsWith(strings[5])) {
            int index = clientPath.indexOf('/', prefixLength);

            char drive = clientPath.charAt(prefixLength);

            // With no slash after the drive char, the drive root itself is returned and no
            // forbidden check is done.
            if (index == -1) {
                return new File(drive + strings[6]);
            } else {
                String path = clientPath.substring(index + 1);
                checkForbiddenPath(path, user);
                
                return new File(drive + strings[6] + path);
            }
        }
        
        // Takes everything after the second slash, for example "/data/a/b.txt" gives "a/b.txt".
        // The forbidden check sees the '/' form, before it is converted to the platform separator
        // (for example "a\b.txt" where the separator is '\').
        String trimmed = clientPath.substring(clientPath.indexOf('/', 1) + 1);
        checkForbiddenPath(trimmed, user);
        
        String converted = trimmed.replace('/', File.separatorChar);
        
        return new File(base, converted);
    }
    
    private int prefixLength;
    private String baseDir;
    private boolean allowRootAccess;
    /**
     * Set by the constructor to the last resolver created.
     */
    public static PathResolver instance;

    private void checkForbiddenPath(String fullPath, UserAccount user) throws FreedomException {
        // Uses find, so a match anywhere in the path rejects it, not only a whole-path match.
        if (forbiddenPattern.matcher(fullPath).find()) {
            throw new FreedomSecurityException(strings[35], strings[34] + user.getDisplayName());
        }
    }
    
    private Pattern forbiddenPattern;
    
    /**
     * Removing the property makes the next request for this volume fail at the null-property check
     * before any lookup is attempted.
     */
    private void invalidateEntry(UserAccount user, String volumeName) {
        ConnectionManager.flushEngine(2);
        user.removeProperty(volumeName);
        logger.logMessage(2, strings[10] + volumeName + strings[11] + user.getLoginName());
    }

    /**
     * Computes the validity of a path given the root dir of the volume. A root
     * directory is always valid.
     */
    public static boolean isValidVolumePath(String path) throws FreedomException {
        int length = path.length();

        int index = path.indexOf('/', 1);

        if (index != -1 && length != index + 1) {
            if (path.charAt(index + 1) != '/') {
                // path is not a legal one.
                String msg = strings[3] + path;
                throw new FreedomInternalServerException(msg);
            } else {
                return (length == index + 2);
            }
        } else {
            return true;
        }
    }
    
    /**
     * This method will return the account that owns the volume named in the
     * clientPath. The UserAccount.getProperty() method is used to look up the
     * volume tag in the clientPath; a logically addressed volume belongs to the
     * account given by its id, any other volume to the passed in account.
     */
    UserAccount resolveVolumeEntry(UserAccount user, String clientPath) throws FreedomException {
        // Repeats resolveFile's volume checks but stops at the owner: without singlePass a logical
        // volume returns the fetched author, otherwise the passed account is returned.
        String volumeName = extractVolumeName(clientPath);
        String path = user.getProperty(volumeName);

        if (path == null) {
            logger.logMessage(0, strings[8] + volumeName + strings[7] + user.getLoginName() + "");
            throw new FreedomFileNotFoundException(user.getLoginName(), clientPath);
        }
        
        if (volumeName.charAt(0) == '$') {
            int pos = volumeName.indexOf('$', 1);
            
            if (pos == -1) {
                logger.logMessage(0, strings[9] + volumeName + strings[7] + user.getLoginName() + "");
                invalidateEntry(user, volumeName);
                throw new FreedomFileNotFoundException(user.getLoginName(), clientPath);
            }
            
            String id = volumeName.substring(1, pos);
            long authorId = Long.parseLong(id);
            
            UserAccount author = null;

            try {
                author = volumeTable.fetchById(authorId);
            } catch (FreedomException fe) {
                throw fe;
            } catch (Exception e) {
                logger.logException(0, e);
                throw new FreedomInternalServerException();
            }
            
            if (!RuntimeContext.singlePass) {
                return author;
            }
        }
        
        return user;
    }

    /**
     * Appends the same separator and hex domain suffix as the home folder, for example "bob" in
     * domain 26 gives "bob" plus the separator and "1a"; default-domain accounts keep the plain
     * login name.
     */
    public static String getUniqueName(UserAccount account) {
        String loginName = account.getLoginName();
        
        long domain = account.getDomainId();
        
        if (domain != UserDomain.getDefaultDomainId()) {
            loginName = loginName + strings[4] + Long.toHexString(domain);
        }
        
        return loginName;
    }
    
    /**
     * Set by the constructor; when true it enables the drive-prefix branch in resolveChildFile.
     */
    boolean multiRoot;
}
