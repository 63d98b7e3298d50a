/*
 * Operations on the per-user folder store: attaching and detaching sessions, opening, finding,
 * renaming, deleting, storing and listing folders, and searching a folder. It also gives each
 * user's namespace, separator, owner and time zone, and the store's host. Most folder methods take
 * an owner and a folder name and can throw.
 */
package com.welrelor.mail.imap;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

public interface MailStore
{
	public static final String CLASS_NAME = "com.welrelor.mail.f.a.j";
	public static final String HOST_PROPERTY = "IMAP_HOST";

	public abstract void attachSession(ImapSession session);

    public abstract boolean rename(String owner, String folderName, String newName) throws Exception;

    public abstract Mailbox openFolderReadOnly(String owner, String folderName) throws Exception;

    public abstract boolean removeMailbox(String owner, String folderName) throws Exception;

    public abstract Mailbox findFolder(String owner, String folderName) throws Exception;

    public abstract Mailbox openFolder(String owner, String folderName) throws Exception;
    
    public abstract boolean deleteFolder(String owner, String folderName) throws Exception;
    
    public abstract boolean isOpen(String userId);
    
    public abstract boolean exists(String userId);
    
    public abstract boolean renameFolder(String owner, String folderName) throws Exception;
    
    public abstract String getNamespace(String owner);
    
    public abstract String getHost();

    /**
     * Returns a raw Collection; this interface does not fix its element type, so callers must
     * cast.
     */
    public abstract Collection listFolders(String userId, String folderName, String pattern, boolean wildCardBase) throws Exception;

    public abstract TimeZone getTimeZone(String userId) throws Exception;
    
    public abstract String getSeparator(String accountId);

    public abstract void putFolder(String userId, Mailbox folder);
    
    public abstract String getOwner(String userId);
    
    /**
     * The search terms come in as a raw List, and the result is a single String.
     */
    public abstract String searchFolder(String userId, String fileName, List search) throws Exception;
    
    public abstract void detachSession(ImapSession session) throws Exception;
}
