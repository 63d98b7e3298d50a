/*
 * Declares what IMAP commands need from one mail folder: its names and hierarchy, opening and
 * closing, the counts used in status replies, message access and copying, flag changes, expunge
 * and search. Many operations come in pairs, addressed either by message sequence number or by
 * UID, such as copyMessage and copyMessageByUid or fetchText and fetchTextByUid. MessageList holds
 * MessageEntry values, which is the type that getMessageFile, openBody and setMessageFlag take.
 * Most methods throw a checked Exception, so callers must handle storage failures.
 */
package com.welrelor.folders;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.mail.internet.InternetHeaders;

/**
 * MailFolder. A mail folder as seen by the IMAP commands.
 */
public interface MailFolder {
    /**
     * The five IMAP system flags in one space-separated string; RECENT_FLAG is kept apart from
     * them.
     */
    String SYSTEM_FLAGS = "\\Seen \\Answered \\Flagged \\Deleted \\Draft";
    String RECENT_FLAG = "\\Recent";

    String getName();

    String getFullName();

    String getParentName();

    String getDelimiter();

    int getType();

    long getUidValidity() throws Exception;

    boolean isOpen() throws Exception;

    boolean isSelectable() throws Exception;

    boolean hasChildren() throws Exception;

    int getMessageCount() throws Exception;

    int getRecentCount() throws Exception;

    void open() throws Exception;

    int getUnseenCount() throws Exception;

    int getFirstUnseen() throws Exception;

    boolean isClosed();

    void close() throws Exception;

    boolean appendMessage(File messageFile, MessageFlags flags, Date date)
        throws Exception;

    void copyMessage(int messageNum, MailFolder destination)
        throws Exception;

    void copyMessageByUid(long uid, MailFolder destination)
        throws Exception;

    File getMessageFile(MessageEntry m)
        throws Exception;

    MessageBody openBody(MessageEntry m)
        throws Exception;

    String fetchText(int num) throws Exception;

    boolean setMessageFlag(MessageEntry m, String flag)
        throws Exception;

    String fetchTextByUid(long uid) throws Exception;

    InternetHeaders fetchHeaders(int num)
        throws Exception;

    InternetHeaders fetchHeadersByUid(long uid)
        throws Exception;

    boolean checkAccess(ClientSession2 session)
        throws Exception;

    boolean hasSubfolder(String folderName) throws Exception;

    boolean needsSync() throws Exception;

    void setSubscribed(boolean notify);

    boolean isMarked();

    void markAllSeen() throws Exception;

    void expunge() throws Exception;

    void create() throws Exception;

    void setReadOnly(boolean readOnly);

    MessageList getMessageList()
        throws Exception;

    Date getInternalDateByUid(long uid)
        throws Exception;

    List search(List criteria)
        throws Exception;

    boolean isNoSelect();

    boolean isNoInferiors();

    boolean isUnmarked();

    boolean isHasChildren();

    boolean isSubscribedFolder();
}
