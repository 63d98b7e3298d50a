/*
 * Finds, lists, saves, deletes and retags the FolderShare entries stored on a UserAccount, using
 * findEntry, iterateEntries, putEntry and removeEntry with fixed keys from the strings table.
 * Entries are matched by their tag, which the methods compare with folder paths. Each method that
 * changes entries first calls DatabaseManager.flushQueue(2). Each loop over entries stops as soon
 * as RuntimeState.interruptFlag is nonzero, so lists, removals and retaggings can be partial.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.share.FolderShare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareStore {
    private CommunityManager store;

    /**
     * Entry keys built once when the class loads through toChars and decode. Index 0 selects the
     * share entries and index 1 is passed on each lookup, put and removal.
     */
    private static String[] strings = new String[] {
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars(""))
    };


    public ShareStore() {
        store = DatabaseManager.getHandler();
    }


    /**
     * Returns whatever findEntry yields for path, cast to FolderShare. createLink treats a null
     * result as a missing share.
     */
    public FolderShare findShare(UserAccount userClass, String path) throws Exception {
        return (FolderShare) userClass.findEntry(
            strings[0], path,
            strings[1]);
    }


    /**
     * Exact tag match only. Shares on subfolders of path are left out, unlike in findSharesUnder.
     */
    public FolderShare[] findSharesNamed(
        UserAccount userClass,
        String path) throws Exception {
        ArrayList ret = new ArrayList();

        for (Iterator i = userClass.iterateEntries(
                strings[0]);
                i.hasNext();) {
            FolderShare folderAccess = (FolderShare) i.next();

            if (path.equals(folderAccess.getTag())) {
                ret.add(folderAccess);
            }
            
            if (RuntimeState.interruptFlag!=0)
            	break;
        }

        return (FolderShare[]) ret.toArray(new FolderShare[ret.size()]);
    }


    /**
     * Matches shares whose tag equals path or lies in a subfolder of it, as CommonUtil.isSubfolder
     * reports.
     */
    public FolderShare[] findSharesUnder(
        UserAccount userClass,
        String path) throws Exception {
        ArrayList ret = new ArrayList();
        path.length();

        for (Iterator i = userClass.iterateEntries(
                strings[0]);
                i.hasNext();) {
            FolderShare folderAccess = (FolderShare) i.next();
            String fpath = folderAccess.getTag();
            if (path.equals(fpath) ||
                    CommonUtil.isSubfolder(path,fpath)) {
                ret.add(folderAccess);
            }
            
            if (RuntimeState.interruptFlag!=0)
            	break;
        }

        return (FolderShare[]) ret.toArray(new FolderShare[ret.size()]);
    }


    /**
     * Looks up an existing entry under the same share name and owner name. If one exists with a
     * different tag, the save fails with the owner name in the message, so a share name cannot be
     * moved to another folder by saving it again.
     */
    public void saveShare(FolderShare folderShare)
        throws Exception {
        DatabaseManager.flushQueue(2);
        UserAccount userClass = folderShare.resolve();
        String volumeName = folderShare.getShareName();
        String folder = folderShare.getOwnerName();
        folderShare.getTag();
        
        FolderShare old = (FolderShare)userClass.findEntry(
             volumeName, folder, strings[1]);
        if(old!=null && !old.getTag().equals(folderShare.getTag()))
        	throw new FreedomException(strings[2]
                                                  ,new Object[]{folder});
        
        userClass.putEntry(folderShare, strings[1]);
    }


    /**
     * Flushes queue 2 before removing the entry found under path.
     */
    public void deleteShare(
        UserAccount userClass,
        String path) throws Exception {
        DatabaseManager.flushQueue(2);
        userClass.removeEntry(
            strings[0], path, strings[1]);
    }


    /**
     * Removes each share on path or below it, one at a time, using that share's name and owner
     * name.
     */
    void deleteShares(UserAccount userClass, String path)
        throws Exception {
        DatabaseManager.flushQueue(2);
        FolderShare[] shares = findSharesUnder(userClass, path);
        for (int i = 0; i < shares.length; ++i) {
            FolderShare folderShare = shares[i];
            userClass.removeEntry(
                folderShare.getShareName(),
                folderShare.getOwnerName(), strings[1]);
            if (RuntimeState.interruptFlag != 0)
                break;
            
        }
    }




    /**
     * Swaps the oldpath prefix for newpath in each tag. With oldpath /a, newpath /b and tag /a/c,
     * the tag becomes /b/c; a tag equal to oldpath becomes newpath.
     */
    void renameShares(
        UserAccount userClass,
        String oldpath,
        String newpath) throws Exception {
        DatabaseManager.flushQueue(2);
        FolderShare[] shares = findSharesUnder(userClass, oldpath);
        for (int i = 0; i < shares.length; ++i) {
            String name = shares[i].getTag();
            if (name.length() > oldpath.length()) {
                name = newpath + name.substring(oldpath.length());
            } else {
                name = newpath;
            }
            shares[i].setTag(name);
            
            if (RuntimeState.interruptFlag!=0)
            	break;
        }
    }


    /**
     * Maps each tag to the list of shares that carry it, in iteration order. A new list enters the
     * map only after its first share is added.
     */
    Map groupByPath(UserAccount userClass)
        throws Exception {
        Map groups = new HashMap();
        for (Iterator i = userClass.iterateEntries(
                strings[0]);
                i.hasNext();) {
            FolderShare folderAccess = (FolderShare) i.next();
            String tag = folderAccess.getTag();
            List group = (List) groups.get(tag);
            boolean isnew = false;
            if (group == null) {
                group = new ArrayList();
                isnew = true;
            }
            group.add(folderAccess);
            if (isnew) {
                groups.put(tag, group);
            }
            
            if (RuntimeState.interruptFlag!=0)
            	break;
        }
        return groups;
    }


    private static char[] toChars(String s) {
		char[] c = s.toCharArray();
    	if(c.length<2)
    		c[0]^=0x4b;
    	return c;
    }
    /**
     * Uses the same position-modulo-5 XOR scheme as ShareService with different keys, and interns
     * the result.
     */
    private static String decode(char[] s) {
    	for(int i = 0,l=s.length;i<l;++i) {
    		int ach;
    		switch(i%5) {
    		case 0:
    			ach = 104;
    			break;
    		case 4:
    			ach = 75;
    			break;
    		case 1:
    			ach = 76;
    			break;
    		case 2:
    			ach = 11;
    			break;
    		default:
    			ach = 37;
    		}
    		s[i] = (char)(((int)s[i])^ach); 
    	}
    	return new String(s).intern();
    }
}
