/*
 * Looks up, saves, deletes and renames a user's shared folders, matching them by URL. findFiles
 * returns exact URL matches, and findFilesUnder also returns folders that CommonUtil.isSubfolder
 * places below the path; deleteFiles and renameFiles both build on findFilesUnder. Each scanning
 * loop stops after its first item when RuntimeContext.singlePass is set. The methods that change
 * folders call ConnectionManager.flushEngine(2) before touching them. Folder-group and lookup keys
 * come from the static strings table, which is filled once when the class loads.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileLookup {
    private AccountService store = ConnectionManager.getHandler();
    /**
     * Keys shared by all instances and filled by the static initializer. Entries 0 and 1 are
     * passed to the account's folder methods, and entry 2 is the message key used when saveFile
     * finds a name clash.
     */
    private static String[] strings;

    /**
     * A null from getFolderByName is returned unchanged, because casting null always succeeds.
     */
    public SharedFolder findFile(UserAccount owner, String path) throws Exception {
        return (SharedFolder)owner.getFolderByName(strings[1], path, strings[0]);
    }

    /**
     * Collects, in iteration order, the folders whose URL equals path, and returns an empty array
     * when none match; path must not be null, since equals is called on it for each folder.
     */
    public SharedFolder[] findFiles(UserAccount user, String path) throws Exception {
        List<SharedFolder> result = new ArrayList<SharedFolder>();
        for (Iterator<SharedItem> filesi = user.getFolders(strings[1]); filesi.hasNext();) {
            SharedFolder file = (SharedFolder)filesi.next();
            if (path.equals(file.getUrl())) {
                result.add(file);
            }
            // With singlePass set, only the first folder is examined, so at most one match can be
            // returned.
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        return result.toArray(new SharedFolder[result.size()]);
    }

    public SharedFolder[] findFilesUnder(UserAccount user, String path) throws Exception {
        List<SharedFolder> result = new ArrayList<SharedFolder>();
        // Dereferences path before the scan, so a null path fails with NullPointerException before
        // any folder is read.
        path.length();

        for (Iterator<SharedItem> filesi = user.getFolders(strings[1]); filesi.hasNext();) {
            SharedFolder file = (SharedFolder)filesi.next();
            String fileurl = file.getUrl();
            // A folder matches when its URL is the path itself or one that CommonUtil.isSubfolder
            // accepts as lying beneath it.
            if (path.equals(fileurl) || CommonUtil.isSubfolder(path, fileurl)) {
                result.add(file);
            }
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        return result.toArray(new SharedFolder[result.size()]);
    }

    /**
     * Refuses to save when the account already holds a folder with the same name and location but
     * a different URL, and throws FreedomException with the location as its argument. A folder
     * with the same URL counts as the same folder and is added again.
     */
    public void saveFile(SharedFolder file) throws Exception {
        ConnectionManager.flushEngine(2);

        UserAccount account = file.fetch();
        String path = file.getName7();
        String location = file.getLocation();
        String id = file.getUrl();

        SharedFolder existing = (SharedFolder)account.getFolderByName(path, location, strings[0]);

        if (existing != null && !existing.getUrl().equals(file.getUrl())) {
            throw new FreedomException(strings[2], new Object[] { location });
        }

        account.addFolder(file, strings[0]);
    }

    /**
     * Removes the folder by path through the account, after the same flush that the other changing
     * methods perform.
     */
    public void deleteFile(UserAccount user, String path) throws Exception {
        ConnectionManager.flushEngine(2);
        user.removeFolder(strings[1], path, strings[0]);
    }

    /**
     * Flags each folder at or under path with markDeleted instead of removing it from the account.
     */
    void deleteFiles(UserAccount user, String path) throws Exception {
        ConnectionManager.flushEngine(2);
        SharedFolder[] files = findFilesUnder(user, path);
        for (int i = 0; i < files.length; i++) {
            files[i].markDeleted();
            if (RuntimeContext.singlePass) {
                break;
            }
        }
    }

    /**
     * Replaces the oldpath prefix of every folder at or under oldpath. For example, with oldpath
     * /a, newpath /x and folder /a/b/c, the remainder is substring(2) = /b/c, so the new URL is
     * /x/b/c; the folder /a itself becomes /x.
     */
    void renameFiles(UserAccount user, String oldpath, String newpath) throws Exception {
        ConnectionManager.flushEngine(2);
        SharedFolder[] filesToRename = findFilesUnder(user, oldpath);
        for (int j = 0; j < filesToRename.length; j++) {
            String obj = filesToRename[j].getUrl();
            String newfilepath;
            // A URL no longer than oldpath is replaced whole by newpath.
            if (obj.length() > oldpath.length()) {
                newfilepath = newpath + obj.substring(oldpath.length());
            } else {
                newfilepath = newpath;
            }
            filesToRename[j].setUrl(newfilepath);
            if (RuntimeContext.singlePass) {
                break;
            }
        }
    }

    /**
     * Groups the folders by URL, not by name. Each list keeps iteration order, so a URL held by
     * several folders maps to a list with several entries.
     */
    Map indexByName(UserAccount user) throws Exception  {
        Map<String,List<SharedFolder>> result = new HashMap<String,List<SharedFolder>>();
        for (Iterator<SharedItem> fileIte = user.getFolders(strings[1]); fileIte.hasNext();) {
            SharedFolder file = (SharedFolder)fileIte.next();
            String fileUrl = file.getUrl();
            List<SharedFolder> group = result.get(fileUrl);
            // Only a newly created list has to be put into the map; an existing list is extended
            // in place.
            boolean putFileBack = false;
            if (group == null) {
                group = new ArrayList<SharedFolder>();
                putFileBack=true;
            }
            group.add(file);
            if (putFileBack) {
                result.put(fileUrl,group);
            }
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        return result;
    }

    /**
     * Copies s into a new char array and XORs the first char with 0x77 when the string has fewer
     * than two chars.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2){
            cs[0] ^= 0x77;
        }
        return cs;
    }

    /**
     * XORs each char in place with a key that repeats every five positions (0x48, 0x7f, 0x03,
     * 0x27, 0x77), so index 7 uses 7 % 5 = 2, which is 0x03. The result is interned, so repeated
     * decodes of equal text share one String.
     */
    private static String decode(char[] cs){
        int len = cs.length;
        for (int i = 0; i < len; ++i){
            switch (i % 5) {
                case 0: cs[i] ^= 0x48; break;
                case 1: cs[i] ^= 0x7f; break;
                case 2: cs[i] ^= 0x03; break;
                case 3: cs[i] ^= 0x27; break;
                default: cs[i] ^= 0x77; break;
            }
        }
        return new String(cs).intern();
    }

    static {
        // Runs once at class load, before any method can read strings.
        strings = new String[] {decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars(""))};
    }
}
