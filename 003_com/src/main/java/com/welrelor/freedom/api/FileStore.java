package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomFileEntry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import de.schlichtherle.util.zip.ZipOutputStream;

/**
 * The users' file storage as the services see it (ServerContext.getFileStore()); FreedomServlet
 * gives a context2.FileStore over the FileLocator. Paths are relative to the user's volume.
 * Written from the members that the callers use.
 */
public interface FileStore {
    public boolean exists(UserAccount user, String path) throws Exception;

    public boolean exists2(UserAccount user, String path) throws Exception;

    public boolean fileExists(UserAccount user, String path) throws Exception;

    public boolean hasFile(UserAccount user, String path) throws Exception;

    public boolean isValidPath(String path) throws Exception;

    public int getAttributes(UserAccount user, String path) throws Exception;

    public long getLength(UserAccount user, String path) throws Exception;

    public long getSize(UserAccount user, String path) throws Exception;

    public long getFileSize(UserAccount user, String path) throws Exception;

    public long getLastModified(UserAccount user, String path) throws Exception;

    public long computeDiskUsage(UserAccount user) throws Exception;

    public FileSystemDatum getDatum(UserAccount user, String path) throws Exception;

    public FreedomFileEntry[] listEntries(UserAccount user, String path) throws Exception;

    public String getHomePath(UserAccount user) throws Exception;

    public String getStoragePath(UserAccount user) throws Exception;

    public String getExportPath(UserAccount user) throws Exception;

    public String getSession(UserAccount user) throws Exception;

    public String newTempFile(UserAccount user) throws Exception;

    public String createTempFile(UserAccount user) throws Exception;

    public String createUploadName(UserAccount user) throws Exception;

    public String getRealPath(UserAccount user, String path) throws Exception;

    public String detectCharset(UserAccount user, String path) throws Exception;

    public File createFile(UserAccount user, String path, int mode) throws Exception;

    public InputStream openInput(UserAccount user, String path) throws Exception;

    public InputStream openInputStream(UserAccount user, String path) throws Exception;

    public InputStream openStream(UserAccount user, String path) throws Exception;

    public InputStream openFile(UserAccount user, String path) throws Exception;

    public Reader openReader(UserAccount user, String path, String encoding) throws Exception;

    public OutputStream openOutput(UserAccount user, String path) throws Exception;

    public OutputStream openOutputStream(UserAccount user, String path) throws Exception;

    public OutputStream openAppendStream(UserAccount user, String path) throws Exception;

    public Writer openWriter(UserAccount user, String path) throws Exception;

    public Writer openWriter(UserAccount user, String path, String encoding) throws Exception;

    public void writeContent(UserAccount user, String content, String path) throws Exception;

    public void addToZip(UserAccount user, String path, ZipOutputStream zipOut) throws Exception;

    public void createFolder(UserAccount user, String path) throws Exception;

    public void createDirectory(UserAccount user, String path) throws Exception;

    public void setWritable(UserAccount user, String path, boolean writable) throws Exception;

    public void setPermissions(UserAccount user, String path, boolean readable, boolean writable)
            throws Exception;

    public void copyFile(UserAccount from, String path, UserAccount to, String newPath) throws Exception;

    public void moveFileTo(UserAccount from, String path, UserAccount to, String newPath) throws Exception;

    public void moveFile(UserAccount user, String path, String newPath) throws Exception;

    public void renameFile(UserAccount user, String path, String newPath) throws Exception;

    public void deleteFile(UserAccount user, String path) throws Exception;

    public void deleteStoredFile(UserAccount user, String path) throws Exception;

    public void delete(UserAccount user, String path, boolean recursive) throws Exception;

    public void removeFile(UserAccount user, String path, boolean recursive) throws Exception;

    public void removeDirectory(UserAccount user, String path, boolean recursive) throws Exception;

    public void clearFolder(UserAccount user, String path, boolean recursive) throws Exception;

    public void releasePath(UserAccount user, String path, boolean recursive) throws Exception;

    public void releaseDir(UserAccount user, String path, boolean recursive) throws Exception;
}
