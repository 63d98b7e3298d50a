/*
 * Serves share and link requests for user accounts. It lists another account's folder shares that
 * the caller may access, creates and removes shares on the caller's own paths, and creates,
 * renames and removes links that point into someone else's share. Each share or link request first
 * gets the caller's UserAccount from its UserKey through the CommunityManager that the
 * ServerContext supplies. Share lookups and deletions go through the ShareStore, while new shares
 * are written through the FileStore, and calls that change shares then call context.startServices.
 * A link is kept on the caller's account as a pair of settings, both named by the same key built
 * from the owner id and the share path.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.ServiceFault;
import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.plugin.MailSpooler;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.FolderShare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ShareService
    implements Service {

    /**
     * These four references are set only in init, so every request method needs init to have run
     * first.
     */
    ServerContext context;
    CommunityManager userStore;
    FileStore shareWriter;
    ShareStore shareStore;

	/**
	 * Message texts, names and keys used across the class, built once when the class loads by
	 * passing each entry through toChars and decode. Indexes are fixed, and index 0 serves as both
	 * the service name and the handler key.
	 */
	private static String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
    };
    
    
    public String getServiceName() {
        return strings[0];
    }


    /**
     * The handler is registered only after the stores are in place, and instance is set last, so
     * getInstance returns null until init completes.
     */
    public void init(ServerContext context) throws Exception {
        this.context = context;
        userStore = context.getSettings();
        shareWriter = RuntimeState.getStore();
        shareStore = RuntimeState.getSession();
        context.registerHandler(strings[0],this);
        MailSpooler.LICENSEaddKey(strings[18]);
        instance = this;
    }

    public void destroy() throws Exception {
    }


    /**
     * Lists the shares of the account matched by userName that the caller can access, sorted by
     * share name. Asking about one's own account throws a FreedomException.
     */
    public ShareData[] getAccessibleShares(
        UserKey userKey,
        String userName) throws Exception {
        context.setState(1);
        UserAccount userClass = userStore.getUserClassByKey(userKey);
        UserAccount otherUserClass = userStore.getUserClassMatching(
            userName, userClass);
        
        if(userClass.equals(otherUserClass))
        	throw new FreedomException(strings[10]);
        
        ArrayList shares = new ArrayList();
        for (Iterator i = otherUserClass.iterateEntries(strings[14]);
                i.hasNext();) {
            FolderShare folderAccess = (FolderShare) i.next();
            if (folderAccess.hasAccess(userClass)) {
            	ShareData sd = folderAccess.toShareData();
                shares.add(sd);
            }
            
            // A nonzero interrupt flag ends the scan early, so the result may hold only the shares
            // seen so far, still sorted.
            if (RuntimeState.interruptFlag != 0)
                break;
        }

        // Case-insensitive order by share name, so for example "beta" sorts after "Alpha".
        Collections.sort(shares, new Comparator () {
            public int compare(Object so1, Object so2) {
                ShareData s1 = (ShareData)so1;
                ShareData s2 = (ShareData)so2;
                return s1.shareName.compareToIgnoreCase(s2.shareName);
            }
        });

        return (ShareData[]) shares.toArray(
            new ShareData[shares.size()]);
    }


    /**
     * Converts each share whose tag equals path to ShareData. The array is sized to all matches
     * before the loop, so if the interrupt flag stops it, the remaining slots stay null.
     */
    private ShareData[] getSharesIn(
        UserAccount userClass,
        String path) throws Exception {
        FolderShare[] shares = shareStore.findSharesNamed(userClass, path);
        ShareData[] ret = new ShareData[shares.length];
        for (int i = 0; i < shares.length; ++i) {
            ret[i] = shares[i].toShareData();
            
            if (RuntimeState.interruptFlag != 0)
                break;
        }
        return ret;
    }


    /**
     * Checks a permission on the caller's account, then sets the share name from the message
     * catalog for the caller's locale, falling back to the given name. It writes the share through
     * the FileStore, restarts services and returns the shares now on path.
     */
    public ShareData[] setShare(
        UserKey userKey,
        String path,
        ShareData share) throws Exception {
        UserAccount userClass = getUserRoot(userKey);
        userClass.requirePermission(strings[17]);
        share.shareName = MessageCatalog.getMessageOrDefault(
            MessageCatalog.getUserLocaleName(userKey),
            strings[15],
            share.shareName);
        shareWriter.shareFile(userClass, path, share);
        context.startServices();
        return getSharesIn(userClass, path);
    }


    public ShareData[] removeShare(
        UserKey userKey,
        String path) throws Exception {
        UserAccount userClass = getUserRoot(userKey);
        FolderShare folderAccess =
            (FolderShare)userClass.findEntry(
                strings[14],
                path,
                strings[15]);
        // The folder tag is read before the deletion, because the entry is no longer there
        // afterwards to return the remaining shares on that folder.
        String folderPath = folderAccess.checkAndGetTag(
            userClass, null, 1);
        shareStore.deleteShare(userClass, path);
        context.startServices();
        return getSharesIn(userClass, folderPath);
    }


    /**
     * Sets context state 2 before resolving the caller. Every request except getAccessibleShares
     * uses this; that method sets state 1 instead.
     */
    private UserAccount getUserRoot(UserKey userKey) throws Exception {
        context.setState(2);
        return userStore.getUserClassByKey(userKey);
    }
    
    /**
     * Gives the caller a link into a share owned by another account. The owner is matched from
     * linkData.shareOwner and the share from linkData.shareName, and access is checked at level 1
     * with the link password. A link to one's own account is refused.
     */
    public FileFolderDatum createLink(
        UserKey userKey,
        String file,
        LinkData linkData) throws Exception {

    	String folder = linkData.shareOwner;
    	String path = linkData.shareName;
    	String password = linkData.linkPassword;
    	
        UserAccount userClass = getUserRoot(userKey);
        UserAccount otherUserClass = userStore.getUserClassMatching(
            folder, userClass);
        if(otherUserClass.equals(userClass))
        	throw new FreedomException(strings[10]);
        
        FolderShare folderAccess = RuntimeState.getSession().findShare(
            otherUserClass, path);
        // A missing share is reported as a security failure that names the caller, the owner and
        // the path.
        if (folderAccess == null) {
            throw new FreedomSecurityException(
                strings[6],
                strings[1]+userKey.username +
                    strings[8]+folder + 
                    strings[5]+path+
                    strings[11]);
        }
        
        // A null password is checked as an empty one, and the empty string is also what gets
        // stored below.
        if(password==null)
        	password = "";
        try {
            folderAccess.requireAccess(
                userClass, password, 1);
        } catch (ServiceFault ex) {
            // An access refusal from requireAccess is rethrown as a FreedomSecurityException that
            // carries the original message in both texts.
            throw new FreedomSecurityException(
            	strings[9] + ex.getMessage(),
            	strings[7]+userKey.username +
                strings[8]+folder + 
                strings[5]+path+
                strings[3]+ex.getMessage());
        }
        
        // Joins the owner's account id and the share path, so id 42 and path docs give 42docs.
        // This is the setting name for both the password and the visible name.
        String internalName = ""+
        	otherUserClass.getAccountId()+
        	"" +
        	path;
        String virtualName = file;
        
        // A link counts as existing only when both the plain and the secret setting are present.
        // In that case creation fails, and the existing visible name is passed into the message.
        if (userClass.getSetting(internalName)!=null) {
            String vn = userClass.getSecretSetting(internalName);
            if(vn!=null)
            	throw new FreedomException(strings[4]
                        ,new Object[]{vn});
        }
        // The password goes into the plain setting and the caller-chosen name into the secret one,
        // which renameLink later changes.
        userClass.putSetting(internalName,password);
        userClass.putSecretSetting(internalName,virtualName);
        DescriptedFileFolderDatum ffd = new DescriptedFileFolderDatum(file, "" + internalName + "", System.currentTimeMillis() );
        // Record which share the link points to.
        LinkData ld = new LinkData();
        ld.shareOwner = folder;
        ld.shareName = path;
        ffd.getShareSettings().linkData = ld;
        ffd.description = strings[2]+folder + 
	    	strings[12]+path+
	    	 "";
	    ffd.setUrl(folderAccess.getComment());
	    // Write permission is tested at level 2 with the same password that passed the level 1
	    // check.
	    ffd.setWriteFlag(folderAccess.isAllowedAt(userClass,password,2));
	    RuntimeState.getIdentity().addEntriesRecursive(userClass, ffd,false);
        return ffd;
    }


    /**
     * Changes only the visible name of an existing link, keyed by the volume part of file. It
     * refuses when no secret setting exists under that key.
     */
    public void renameLink(
        UserKey userKey,
        String file,
        String newname) throws Exception {
        UserAccount userClass = getUserRoot(userKey);
        String key = FileLocator.getVolumeName(file);
        if (userClass.getSecretSetting(key)==null)
            throw new FreedomException(strings[13]);
        userClass.putSecretSetting(key, newname);
    }
    

    /**
     * The name must be non-empty, since its first character is read without a length check.
     */
    boolean isEncodedLink(String name) {
        return name.charAt(0)=='$';
    }


    /**
     * Removes the link setting named by the volume part of file. For a key like $42$docs, id 42
     * and share docs are parsed out first.
     */
    public void removeLink(
        UserKey userKey,
        String file) throws Exception {
        UserAccount userClass = getUserRoot(userKey);
        String key = FileLocator.getVolumeName(file);
        if (isEncodedLink(key)) {
            int i = key.indexOf('$', 1);
            long id = Long.parseLong(key.substring(1,i));
            String shareName = key.substring(i+1);
            UserAccount ucl = userStore.findUserClassById(id);
            if (ucl!=null) {
                Community userRecord = userClass.getUserRecord();
                // The access check applies only when the owner is a system user in the caller's
                // domain, or is the user class of the caller's own record. In that case removal is
                // refused while the caller still has access to the share.
                if ((ucl.isSystemUserName() &&
                        ucl.getDomainId()==userClass.getDomainId()) ||
                    (userRecord.getUserClass()!=null &&
                        userRecord.getUserClass().equals(ucl) )) {
                    AbstractShare fa = ucl.findEntry(strings[14], shareName, strings[15]);
                    if (fa!=null) {
                        if (fa.hasAccess(userClass))
                            throw new FreedomException(strings[16]);
                    }
                }
            }
        }
        // Reached whenever no refusal was thrown, including for keys that do not start with '$'.
        userClass.removeSetting(key);
    }
    
    
    static ShareService getInstance() {
        return instance;
    }
    
    
    /**
     * Set by init and read through getInstance.
     */
    public static ShareService instance;


    private static char[] toChars(String s) {
		char[] c = s.toCharArray();
    	if(c.length<2)
    		c[0]^=0x2c;
    	return c;
    }
    /**
     * XORs each character with a key chosen by its position modulo 5, so positions 0 and 5 use the
     * same key. The result is interned, so equal results share one String instance.
     */
    private static String decode(char[] s) {
    	for(int i = 0,l=s.length;i<l;++i) {
    		int ach;
    		switch(i%5) {
    		case 0:
    			ach = 70;
    			break;
    		case 4:
    			ach = 44;
    			break;
    		case 1:
    			ach = 5;
    			break;
    		case 2:
    			ach = 122;
    			break;
    		default:
    			ach = 41;
    		}
    		s[i] = (char)(((int)s[i])^ach); 
    	}
    	return new String(s).intern();
    }
}
