/*
 * Declares per-account resource operations addressed by a path string: removal, character and byte
 * streams, metadata, existence checks, moves, copies and renames, sharing and access flags,
 * listing and folder creation. Each call takes the owning UserAccount first. The exceptions are
 * isValidPath, which checks a path alone, and readText, which takes only the account.
 */
package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.LocalizedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stores resources per account, identified by their path.
 */
public interface ResourceStore {
    void removeResource(UserAccount account, String path) throws Exception;

    /**
     * Takes only the account and no path, unlike every other per-account read here.
     */
    String readText(UserAccount account) throws Exception;

    Writer openWriter(UserAccount account, String path) throws Exception;

    /**
     * Declares LocalizedException rather than Exception, as do exists2 and isValidPath, so callers
     * of these three need only handle that checked type.
     */
    Reader openReaderWithEncoding(UserAccount account, String path, String toEncoding)
                                                                    throws LocalizedException;

    Reader openTextReader(UserAccount account, String path) throws Exception;

    OutputStream openOutputStream(UserAccount account, String path) throws Exception;

    InputStream openInputStream(UserAccount account, String path) throws Exception;

    FileNode getFileInfo(UserAccount account, String path) throws Exception;

    long getLength(UserAccount account, String path) throws Exception;

    long getLastModified(UserAccount account, String path) throws Exception;

    int getRevision(UserAccount account, String path) throws Exception;

    boolean exists2(UserAccount account, String path) throws LocalizedException;

    boolean isValidPath(String path) throws LocalizedException;

    /**
     * Source and target carry separate accounts, so one call can move a resource from one
     * account's store into another's. copyResource has the same shape.
     */
    public void moveResource(UserAccount sourceAccount, String source, UserAccount targetAccount, String target)
                              throws Exception;

    /**
     * The bulk forms take arrays. renameResources and moveResources pass one account for all
     * entries, unlike moveResource, which takes separate source and target accounts.
     */
    void renameResources(UserAccount account, String[] paths, String[] name) throws Exception;

    public void renameResource(UserAccount account, String path, String name) throws Exception;

    public void copyResource(UserAccount sourceAccount, String source, UserAccount targetAccount, String target)
                                                                                       throws Exception;

    void moveResources(UserAccount account, String[] items, String[] destinations) throws Exception;

    void setPermission(UserAccount account, String path, String id) throws Exception;

    void setSharedAll(UserAccount account, String[] paths, boolean isShared)
                                 throws Exception;

    void setAccess(UserAccount account, String path, boolean readable, boolean writable)
                                                    throws Exception;

    void setVisible(UserAccount account, String path, boolean visible) throws Exception;

    Lease[] listEntries(UserAccount account, String path) throws Exception;

    Lease getEntry(UserAccount account, String path) throws Exception;

    void createFolder(UserAccount account, String path) throws Exception;
}
