/*
 * Manages a user's folder shares and links to shares owned by other users, and registers itself in
 * the ServerContext under its service name. init must run first: it wires in the account store,
 * the Exporter and the FileLookup taken from RuntimeContext, then publishes this object. Creating
 * a share goes through Exporter.shareFolder, and share lists come from FileLookup.findFiles. A
 * link is stored as an account property keyed by the creator's id plus the share name, with a
 * display property holding the link's name. Most public methods resolve the caller through
 * accountFor, which sets context state 2; getAccessibleShares sets state 1.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.cache.FreedomException2;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.policy.MailSpooler;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareService implements ServiceLifecycle {
    ServerContext context;
    AccountService accountStore;
    /**
     * Creates shares for setShare; assigned in init.
     */
    Exporter shareManager;
    /**
     * Lists and deletes shares; taken from RuntimeContext in init.
     */
    FileLookup fileLookup;
    /**
     * The most recently initialised service, readable through getInstance without a context
     * lookup; it stays null until init runs.
     */
    public static ShareService instance;
    private static String[] strings;

    /**
     * The same entry serves as the attribute name under which init registers the service.
     */
    public String getServiceName() {
        return strings[15];
    }

    /**
     * Sets every collaborator before storing this object as a context attribute and as the static
     * instance, so both routes expose a fully wired service.
     */
    public void init(ServerContext context) throws Exception {
        this.context = context;
        accountStore = context.getServerConfig();
        shareManager = RuntimeContext.getDispatcher();
        fileLookup = RuntimeContext.getHandler();
        context.setAttribute(strings[15], this);
        MailSpooler.LICENSEaddKey(strings[16]);
        instance = this;
    }

    static ShareService getInstance() {
        return instance;
    }

    /**
     * Returns the target user's folders that the caller can access, as ShareData, or an empty
     * array when none are accessible. Asking about oneself throws FreedomException.
     */
    public ShareData[] getAccessibleShares(UserKey owner, String targetUsername) throws Exception {
        context.setState(1);
        UserAccount user = accountStore.findByKey(owner);
        UserAccount target = accountStore.findByNameAndAccount(targetUsername, user);
        if (user.equals(target)) {
            throw new FreedomException(strings[4]);
        }

        List<ShareData> accessibleShares = new ArrayList<ShareData>();
        for (Iterator<SharedItem> shares = target.getFolders(strings[12]); shares.hasNext();) {
            SharedFolder share =  (SharedFolder)shares.next();
            if (share.isAccessible(user)) {
                accessibleShares.add(share.toShareData());
            }
            // With singlePass set, only the first of the target's folders is tested.
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        return accessibleShares.toArray(new ShareData[accessibleShares.size()]);
    }

    /**
     * Converts the exact-URL matches for groupName. The array is sized for all matches, so with
     * singlePass set only data[0] is filled and the remaining slots stay null.
     */
    private ShareData[] getShares(UserAccount user, String groupName) throws Exception {
        SharedFolder[] shares = fileLookup.findFiles(user, groupName);
        ShareData[] data = new ShareData[shares.length];
        for (int i = 0; i < shares.length; i++) {
            data[i] = shares[i].toShareData();
            if (RuntimeContext.singlePass) {
                break;
            }
        }
        return data;
    }

    /**
     * Checks the caller's permission, adjusts the share name through Messages with the submitted
     * name as the default, and creates the share. It then calls context.startup and returns the
     * group's updated share list.
     */
    public ShareData[] setShare(UserKey key, String groupName, ShareData data) throws Exception {
        UserAccount user = accountFor(key);
        user.checkPermission(strings[17]);
        data.shareName = Messages.getMessageWithDefault(Messages.getLocaleFor(key), strings[13], data.shareName);
        shareManager.shareFolder(user, groupName, data);
        context.startup();
        return getShares(user, groupName);
    }

    public ShareData[] removeShare(UserKey key, String shareName) throws Exception {
        UserAccount user = accountFor(key);
        // The group is read from the share before deleteFile runs, because it is needed afterwards
        // to build the returned list.
        SharedFolder share =  (SharedFolder)user.getFolderByName(strings[12], shareName, strings[13]);
        String groupName = share.getUrlChecked(user, null, 1);
        fileLookup.deleteFile(user, shareName);
        context.startup();
        return getShares(user, groupName);
    }

    /**
     * Every caller-facing method that resolves a UserKey through here sets context state 2 first.
     */
    private UserAccount accountFor(UserKey key) throws Exception {
        context.setState(2);
        return accountStore.findByKey(key);
    }

    /**
     * Links the caller to another user's share. Self-links, missing shares and failed access
     * checks are rejected; otherwise the link is recorded in the caller's account properties and a
     * datum describing it is returned.
     */
    public FileFolderDatum createLink(UserKey key, String folderName, LinkData accessData) throws Exception {
        String owner = accessData.shareOwner;
        String sharename = accessData.shareName;
        String linkpassword = accessData.linkPassword;
        String linkname = folderName;
        UserAccount user = accountFor(key);
        UserAccount sharecreator = accountStore.findByNameAndAccount(owner, user);
        if (sharecreator.equals(user)) {
            throw new FreedomException(strings[4]);
        }
        SharedFolder share = RuntimeContext.getHandler().findFile(sharecreator, sharename);
        // The second argument of the security exception records the caller, the owner and the
        // share name.
        if (share == null) {
            throw new FreedomSecurityException(strings[10], strings[5] + key.username + strings[11] + owner + strings[2] + sharename + strings[3]);
        }

        // A missing password is checked as an empty one, and that same value is stored with the
        // link.
        if (linkpassword == null) {
            linkpassword = "";
        }
        try {
            share.checkAccessAt(user, linkpassword,1);
        } catch (FreedomException2 e) {
            throw new FreedomSecurityException(strings[0] + e.getMessage(), strings[8] + key.username + strings[11] + owner + strings[2] + sharename + strings[9] + e.getMessage());
        }
        // The key is the creator's id followed by the share name, so id 42 and share docs give
        // 42docs.
        String linkStore = "" +  sharecreator.getId() + "" + sharename;
        // An existing property blocks a second link only when it also has a display name, and the
        // exception reports that name.
        if (user.getProperty(linkStore) != null) {
            String displayProperty = user.getDisplayProperty(linkStore);
            if (displayProperty != null) {
                throw new FreedomException(strings[7], new Object[] { displayProperty });
            }
        }

        // The password becomes the property value and the folder name becomes the display name,
        // which renameLink later requires to exist.
        user.putProperty(linkStore, linkpassword);
        user.setDisplayProperty(linkStore, linkname);
        DescriptedFileFolderDatum link = new DescriptedFileFolderDatum(linkname, "" + linkStore + "", System.currentTimeMillis());

        LinkData data = new LinkData();
        data.shareOwner = owner;
        data.shareName = sharename;
        link.getShareSettings().linkData = data;
        link.description = strings[1]  + owner + strings[6] + sharename + "";

        // The link's URL is set to the share's title.
        link.setUrl(share.getTitle());
        // Write access is checked with the same password at level 2, while access was checked at
        // level 1.
        boolean canEdit = share.isAllowed(user, linkpassword, 2);
        link.setWriteFlag(canEdit);
        RuntimeContext.getLocator().populateDatum(user, link, false);
        return link;
    }

    /**
     * Renaming works only for a volume name that already has a display property; otherwise
     * FreedomException is thrown.
     */
    public void renameLink(UserKey key, String linkUID, String linkName) throws Exception {
        UserAccount user = accountFor(key);
        linkUID = PathResolver.extractVolumeName(linkUID);
        if (user.getDisplayProperty(linkUID) == null) {
            throw new FreedomException(strings[18]);
        }
        user.setDisplayProperty(linkUID, linkName);
    }

    /**
     * True when the key starts with '$' (char 36); an empty key makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    boolean isInternalName(String linkKey) {
        return (linkKey.charAt(0) == 36);
    }

    /**
     * Internal keys have the form $userId$shareName, so $42$docs gives user 42 and share docs.
     * Removal is refused while that share is still accessible to the caller and its creator is
     * either a system user of the caller's domain or the caller's linked datum.
     */
    public void removeLink(UserKey key, String linkUID) throws Exception {
        UserAccount user = accountFor(key);
        linkUID = PathResolver.extractVolumeName(linkUID);

        if (isInternalName(linkUID)) {
            // The search starts at index 1 to skip the leading '$'. Without a second '$' it
            // returns -1 and substring throws; a non-numeric id makes parseLong throw
            // NumberFormatException.
            int idindex = linkUID.indexOf('$', 1);
            long targetUserId = Long.parseLong(linkUID.substring(1,idindex));
            String targetSharename = linkUID.substring(idindex + 1);
            UserAccount sharecreator = accountStore.loadById(targetUserId);
            if (sharecreator != null) {
                CommunityManager owner = user.getUserRecord();
                if ((sharecreator.isSystemUser() && sharecreator.getDomainId() == user.getDomainId()) || (owner.getLinkedDatum() != null && owner.getLinkedDatum().equals(sharecreator))) {
                    SharedItem share = sharecreator.getFolderByName(strings[12], targetSharename, strings[13]);
                    if (share != null && share.canAccess(user)) {
                        throw new FreedomException(strings[14]);
                    }
                }
            }
        }
        // Reached whenever the guard does not throw, including keys that do not start with '$' and
        // creators that cannot be loaded.
        user.removeProperty(linkUID);
    }

    /**
     * Holds no resources, so shutdown has nothing to release.
     */
    public void destroy() throws Exception { }

    /**
     * Copies s into a new char array and XORs the first char with 0x16 when the string has fewer
     * than two chars.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2){
            cs[0] ^= 0x16;
        }
        return cs;
    }

    /**
     * XORs each char in place with a five-position cycle (0x0B, 0x2C, 0x22, 0x36, 0x16), so index
     * 6 uses 6 % 5 = 1, which is 0x2C, then interns the result.
     */
    private static String decode(char[] cs){
        int len = cs.length;
        for (int i = 0; i < len; ++i){
            switch (i % 5) {
                case 0: cs[i] ^= 0x0B; break;
                case 1: cs[i] ^= 0x2C; break;
                case 2: cs[i] ^= 0x22; break;
                case 3: cs[i] ^= 0x36; break;
                default: cs[i] ^= 0x16; break;
            }
        }
        return new String(cs).intern();
    }

    static {
        // Fills all nineteen entries once at class load; the indices used above, up to 18, refer
        // to this table.
        strings = new String[] {decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars(""))};
    }
}
