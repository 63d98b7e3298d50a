/*
 * Servlet for the file manager: init records the servlet name and takes the DomainDao from the
 * shared service locator, and getHandler gives each call a new FileActions bound to this servlet.
 * The constants name the request parameters, actions, request attributes and the FileSystemService
 * that FileActions uses.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.DomainDao;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class FileServlet extends BaseServlet
{

    public FileServlet()
    {
    }

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        // servletName is static, so the last instance initialized sets it for all of them.
        servletName = config.getServletName();
        storage = serviceLocator.getDomainDao();
    }

    /**
     * Returning a new handler each time keeps FileActions' per-request fields from being shared.
     */
    protected BasePage getHandler()
    {
        return new FileActions(this);
    }

	/**
	 * Gives FileActions access to the private storage set in init.
	 */
	static DomainDao storageOf(FileServlet fileServlet)
    {
        return fileServlet.storage;
    }

    private DomainDao storage;
    public static final String requestParams[] = {
        "IDFolder", "SortField", "SortDir", "BlockSize", "BlockStart", "AttachmentsKey"
    };
    /**
     * Equals 1048576, the same limit viewItem compares against.
     */
    public static final long MEGABYTE = 0x100000L;
    public static final String VIEW_CONTENT_PARAM = "ViewContent";
    public static final String FILE_CONTENT_PARAM = "FileContent";
    public static final String FILE_FULLNAME_PARAM = "file_fullname";
    public static final String ITEM_NAME_PARAM = "ItemName";
    public static final String MODIFIED_KEY = "modified";
    public static final String SIZE_KEY = "size";
    public static final String TYPE_KEY = "type";
    public static final String NAME_KEY = "name";
    public static final String FILE_CONTENT_ATTR = "File_Content";
    public static final String SAVE_CONTENT_ACTION = "SaveContent";
    public static final String UNLOCK_ACTION = "Unlock";
    public static final String LOCK_ACTION = "Lock";
    public static final String UNLOCK_GROUP_ACTION = "UnlockGroup";
    public static final String LOCK_GROUP_ACTION = "LockGroup";
    public static final String DO_UPLOAD_DIRECT_ACTION = "DoUploadDirect";
    public static final String DO_UPLOAD_ACTION = "DoUpload";
    public static final String UPLOAD_ACTION = "Upload";
    public static final String OPEN_ACTION = "Open";
    public static final String DOWNLOAD_ACTION = "Download";
    public static String servletName;
    /**
     * Package-private name under which FileActions calls the file-system service.
     */
    static final String SERVICE_NAME = "FileSystemService";


}
