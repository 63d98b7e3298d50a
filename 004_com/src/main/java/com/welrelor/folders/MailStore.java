/*
 * Declares the storage behind the IMAP sessions, addressed by mailbox name. It covers folder
 * lookup and opening, mailbox creation, renaming and listing, and per-user access rights. It also
 * provides time zone and path lookups and lets ClientSession2 objects attach and detach. Most
 * calls that touch stored data throw a checked Exception, while mailboxExists and createMailbox
 * report only through a boolean.
 */
package com.welrelor.folders;

import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

/**
 * MailStore. Mailbox storage used by the IMAP sessions.
 */
public interface MailStore {
    String EMPTY = "";

    MailFolder lookupFolder(String mailbox, String folder) throws Exception;

    MailFolder openFolder(String mailbox, String folder) throws Exception;

    MailFolder openFolder2(String mailbox, String folder) throws Exception;

    String getMailboxPath(String mailbox);

    void attachSession(ClientSession2 session);

    void detachSession(ClientSession2 session) throws Exception;

    void setSelectedFolder(String mailbox, MailFolder folder);

    TimeZone getTimeZone(String mailbox) throws Exception;

    String formatResponse(String prefix, String code, List messages) throws Exception;

    boolean mailboxExists(String name);

    boolean createMailbox(String name);

    boolean renameMailbox(String oldName, String newName) throws Exception;

    boolean grantAccess(String mailbox, String user, String rights) throws Exception;

    boolean revokeAccess(String mailbox, String user) throws Exception;

    boolean hasAccess(String mailbox, String user) throws Exception;

    Collection listMailboxes(String root, String mailbox, String auth, boolean recursive)
        throws Exception;

    String getRealPath(String resource);

    String getQuotaRoot(String resource);

    /**
     * Property key naming the host, kept with the interface.
     */
    String HOST_PROPERTY = "IMAP_HOST";
}
