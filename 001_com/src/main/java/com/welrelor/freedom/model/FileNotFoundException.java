/*
 * Localized "file not found" error that takes the file as format argument {0}.
 */
package com.welrelor.freedom.model;

public class FileNotFoundException extends ResourceException
{
    public FileNotFoundException(String user, String path)
    {
        // Users see only the file name, while the details keep the user and the full path.
        super("File not found: {0}", new Object[]{PathUtils.getFileName(path)}, String.valueOf((new StringBuffer("File not found: (User='")).append(user).append("' , path='").append(path).append("')")));
    }

    public FileNotFoundException(String path)
    {
        super("File not found: {0}", new Object[]{path});
    }
}
