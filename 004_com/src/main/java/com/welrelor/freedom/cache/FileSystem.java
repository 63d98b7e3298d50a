/*
 * Declares access to the files of user accounts: most operations take the UserAccount whose files
 * they touch plus a path string, and cover directory creation and listing, permissions, renaming,
 * copying, linking and moving, flag, size and time queries, opening streams, readers and writers,
 * deletion, and getting a local File. The bulk forms setWritableAll, renameAll and linkAll take
 * arrays of paths instead of one path. createExportFile is built on getHomeDirectory, so an
 * implementation supplies only the abstract methods.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.user.UserAccount;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * The FileSystem interface defines all access to underlying file systems for an
 * account.
 */
public interface FileSystem
{
    public void createDirectory(UserAccount story, String path)
        throws Exception;

    public FreedomFileEntry getEntry(UserAccount story, String filespec)
        throws Exception;

    public FreedomFileEntry[] listEntries(UserAccount story, String path)
        throws Exception;

    public void setWritable(UserAccount story, String path, boolean writable)
        throws Exception;

    public void setPermissions(UserAccount story, String path, 
        boolean readable, boolean writable)
        throws Exception;

    public void setWritableAll(UserAccount story, String[] patharray, 
        boolean writable)
        throws Exception;

    public void rename(UserAccount story, String path, String newpath)
        throws Exception;

    public void renameAll(UserAccount story, String[] patharray, 
        String[] newpatharray)
        throws Exception;

    /**
     * copy and move take a second account, so the source and the target may belong to different
     * accounts, while rename and link use one account for both paths.
     */
    public void copy(UserAccount story, String path, 
        UserAccount newstory, String newpath)
        throws Exception;

    public void link(UserAccount story, 
        String path, String newpath)
        throws Exception;

    public void linkAll(UserAccount story, String[] patharray, 
        String[] newpatharray)
        throws Exception;

    public void move(UserAccount story, String path, 
        UserAccount newstory, String newpath)
        throws Exception;

    /**
     * isValidName, exists2, openStream, openReaderWithEncoding, openReaderAt, toLocalFile and
     * cacheLocalFile declare FreedomException rather than Exception, so a caller's throws clause
     * for them need not be wider than that type; every other abstract method here declares
     * Exception.
     */
    public boolean isValidName(String name)
        throws FreedomException;

    public boolean exists2(UserAccount story, String path)
		throws FreedomException;

	public int getFlags(UserAccount story, String path)
		throws Exception;

	public long getSize2(UserAccount story, String path)
		throws Exception;

    public long getLastModified(UserAccount story, String path) 
        throws Exception;

    public FileSystemDatum getMetadata(UserAccount story, String path) 
        throws Exception;

    public InputStream openInput(UserAccount story, String path) 
        throws Exception;

	public InputStream openStream(UserAccount story, String path)
		throws FreedomException;

    public OutputStream openOutput(UserAccount story, String path) 
        throws Exception;

    public OutputStream openAppendStream(UserAccount story, String path) 
        throws Exception;

    public Reader openReader(UserAccount story, String path) 
        throws Exception;

    public Reader openReaderWithEncoding(UserAccount story, String path, 
        String encoding)
		throws FreedomException;

	public Reader openReaderAt(UserAccount story, String path, 
		String position)
		throws FreedomException;

    public Writer openWriter(UserAccount story, String path) 
        throws Exception;

    public Writer openWriterWithEncoding(UserAccount story, String path, 
        String encoding)
        throws Exception;

    /**
     * The path of a new file in the user's home folder that an export is written to (then
     * offered for download), named after the time of the export.
     */
    public default String createExportFile(UserAccount story)
        throws Exception
    {
        // Builds a path string only, and no file is created here. The clock reading in
        // milliseconds follows a slash, so a home of /home/u and a reading of 12345 give
        // /home/u/12345. Two exports for the same account within one millisecond get the same
        // path, and a home that already ends in a slash yields a double slash.
        return getHomeDirectory(story) + '/' + System.currentTimeMillis();
    }

    public String getHomeDirectory(UserAccount story)
        throws Exception;

    public void delete(UserAccount story, String path)
        throws Exception;
    // the deletion (setWritable) under the form that some callers use
    public default void delete(UserAccount story, String path, boolean ignoreErrors)
        throws Exception
    {
        setWritable(story, path, ignoreErrors);
    }

	public File toLocalFile(UserAccount story, String path, int maxlength)
		throws FreedomException;

	public File cacheLocalFile(UserAccount story, 
		String path, int maxlength)
		throws FreedomException;

	public long getUsedSpace(UserAccount story)
		throws Exception;
}
