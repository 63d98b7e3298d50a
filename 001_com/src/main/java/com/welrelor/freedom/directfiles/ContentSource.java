package com.welrelor.freedom.directfiles;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.FileNode;

import java.io.InputStream;

/**
 * The file or folder that DirectFilesServlet serves: what its response headers say about it, and
 * its content, read from the servlet's resource store as the owner.
 */
class ContentSource
{
    boolean collection;
    String fileName;
    long lastModified;
    String lastModifiedHeader;
    /** Size in bytes; -1 for a folder. */
    long contentLength;
    private DirectFilesServlet servlet;
    private UserAccount user;
    private String path;

    ContentSource(DirectFilesServlet servlet, UserAccount user, FileNode resourceInfo)
    {
        this.servlet = servlet;
        this.user = user;
        this.path = resourceInfo.resolvePath();
        collection = resourceInfo instanceof FileFolder2;
        fileName = resourceInfo.getName2();
        lastModified = resourceInfo.getLastModified();
        synchronized (DirectFilesServlet.DATE_FORMATS)
        {
            lastModifiedHeader = DirectFilesServlet.DATE_FORMATS[0].format(new java.util.Date(lastModified));
        }
        contentLength = resourceInfo instanceof FileItem ? ((FileItem) resourceInfo).getSize() : -1;
    }

    InputStream openStream() throws Exception
    {
        return servlet.fileStore.openInputStream(user, path);
    }
}
