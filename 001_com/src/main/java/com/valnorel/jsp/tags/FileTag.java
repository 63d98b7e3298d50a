/*
 * Exposes the file found under the Base_Item attribute to a JSP body: its full name, base name and
 * extension, size, modification date, an HTML flag, lock state, and links for file actions. Most
 * links go to FileServlet and identify the file by its parent folder id plus its name; the
 * download and open links go to DownloadServlet with the sanitized file name appended to the
 * servlet path. FileTei declares the matching nested variables, and doStartTag returns
 * EVAL_BODY_INCLUDE so the body sees them.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.web.DownloadServlet;
import com.welrelor.freedom.web.FileServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileTag extends TagSupport {
    public FileTag() {
        super();
    }

    /**
     * Invoked on the start of the tag
     */
    public int doStartTag() throws JspException {
        try {
            // With no Base_Item in any scope, item is null and getName2 throws; the catch below
            // turns this into a JspTagException.
            FileItem item = (FileItem) super.pageContext.findAttribute(
                "Base_Item");
            String name = item.getName2();
            super.pageContext.setAttribute(FileTei.FULLNAME, name);
            // NAME and EXTENSION are both derived through PathUtils from the same full name stored
            // as FULLNAME.
            super.pageContext.setAttribute(FileTei.NAME,
                                           PathUtils.getBaseName(name));
            String extension = PathUtils.getExtension(name);
            super.pageContext.setAttribute(FileTei.EXTENSION, extension);
            super.pageContext.setAttribute(FileTei.SIZE,
                                           new Long(item.getSize()));
            super.pageContext.setAttribute(FileTei.MODIFIED,
                                           new Date(item.getLastModified()));
            // The comparison ignores case, so an extension of "HTM" or "Html" also counts as HTML;
            // a null extension would throw here.
            boolean canEditHtml = extension.equalsIgnoreCase("html") ||
                extension.equalsIgnoreCase("htm");
            super.pageContext.setAttribute(FileTei.IS_HTML,
                                           new Boolean(canEditHtml));
            boolean isLocked = item.isLocked();
            super.pageContext.setAttribute(FileTei.IS_LOCKED,
                                           new Boolean(isLocked));
            // Stays false unless the item is locked and its owner equals the session's
            // Base_UserName ignoring case; no user in the session also gives false.
            boolean isLockedByThisUser = false;
            if (isLocked) {
                String lockowner = item.getLockOwner();
                String currentuser = (String) super.pageContext.getSession().
                    getAttribute("Base_UserName");
                isLockedByThisUser = ( (currentuser != null) &&
                                      lockowner.equalsIgnoreCase(currentuser));
                super.pageContext.setAttribute(FileTei.LOCK_OWNER, lockowner);
                super.pageContext.setAttribute(FileTei.LOCK_TIME,
                                               new Date(item.getLockTime()));
                // Unlock permission is judged on the parent folder's canRead, not on the item:
                // true when this user holds the lock or that call returns false. The cast requires
                // the parent to be a FileFolder2; any other node type throws ClassCastException,
                // which the catch rewraps.
                FileFolder2 folder = (FileFolder2) item.getParentNode();

                super.pageContext.setAttribute(FileTei.CAN_UNLOCK,
                                               new Boolean(isLockedByThisUser ||
                    !folder.canRead()));
            }
            super.pageContext.setAttribute(FileTei.IS_LOCKED_THIS_USER,
                                           new Boolean(isLockedByThisUser));

            // The builder is shared by all links, so order matters: IDFolder and ItemName are set
            // once for every link, while Action is set anew before each buildUrl.
            ServletUrlBuilder urlBuilder =
                new WapUrlBuilder(this, super.pageContext);
            urlBuilder.setServletName(FileServlet.servletName);
            urlBuilder.retainParameters(FileServlet.requestParams);
            long parentId = item.getParentNode().getId();
            urlBuilder.setParameter("IDFolder",
                                    Long.toString(parentId));
            urlBuilder.setParameter("ItemName",
                                    item.getName2());

            urlBuilder.setParameter("Action",
                                    "Lock");
            super.pageContext.setAttribute(FileTei.LINK_LOCK,
                                           urlBuilder.buildUrl());
            urlBuilder.setParameter("Action",
                                    "Unlock");
            super.pageContext.setAttribute(FileTei.LINK_UNLOCK,
                                           urlBuilder.buildUrl());
            urlBuilder.setParameter("Action",
                                    "EditItem");
            super.pageContext.setAttribute(FileTei.LINK_EDIT,
                                           urlBuilder.buildUrl());
            urlBuilder.setParameter("Action",
                                    "ViewItem");
            super.pageContext.setAttribute(FileTei.LINK_VIEW,
                                           urlBuilder.buildUrl());
            // ViewContent is added only for the content view link and removed right after, so the
            // update and delete links do not carry it.
            urlBuilder.setParameter("ViewContent", "true");
            super.pageContext.setAttribute(FileTei.LINK_VIEWWITHCONTENT,
                                           urlBuilder.buildUrl());
            urlBuilder.removeParameter("ViewContent");
            urlBuilder.setParameter("Action",
                                    "UpdateItem");
            super.pageContext.setAttribute(FileTei.LINK_UPDATE,
                                           urlBuilder.buildUrl());
            urlBuilder.setParameter("Action",
                                    "DeleteItem");
            super.pageContext.setAttribute(FileTei.LINK_DELETE,
                                           urlBuilder.buildUrl());

            // From here the links target DownloadServlet, with the file name, passed through
            // sanitizeQuery, appended to its path; DownloadType=File is set once for both
            // remaining links, which differ only in Action.
            urlBuilder.setServletName(DownloadServlet.servletName + '/' +
                                      DownloadServlet.sanitizeQuery(item.
                getName2()));
            urlBuilder.setParameter("DownloadType", "File");
            urlBuilder.setParameter("Action",
                                    "Download");
            super.pageContext.setAttribute(FileTei.LINK_DOWNLOAD,
                                           urlBuilder.buildUrl());
            urlBuilder.setParameter("Action",
                                    "Open");
            super.pageContext.setAttribute(FileTei.LINK_OPEN,
                                           urlBuilder.buildUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch (Throwable ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("FileTag: " + ex.getMessage());
        }
    }
}
