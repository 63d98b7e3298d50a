/*
 * Publishes the contact folder stored under "Base_Folder" as page variables named by
 * ContactFolderTei: its id, localized name and path, permission flags and the current search
 * filter. It then builds ContactServlet links for viewing the folder and acting on selected
 * contacts. One WapUrlBuilder is reused, so IDFolder, once set, is carried on every link and only
 * Action changes between them, plus IDItem for the last link. Errors, including a missing folder,
 * are logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactFolderTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
        	ContactFolder folder= (ContactFolder) pageContext.findAttribute("Base_Folder");            
            pageContext.setAttribute(ContactFolderTei.ID, new Long(folder.getId()));            

            // The bundle code is read once and used for both the name and the path, so both are
            // resolved with the same code.
            String bundleCode = BaseServlet.getBundleCode(pageContext.getSession());
            
            pageContext.setAttribute(ContactFolderTei.NAME,folder.resolveName(bundleCode));
            pageContext.setAttribute(ContactFolderTei.PATHNAME,folder.getFolderPath(bundleCode));
            pageContext.setAttribute(ContactFolderTei.CAN_DELETE,new Boolean(folder.canDelete()));
            pageContext.setAttribute(ContactFolderTei.CAN_WRITE,new Boolean(folder.canWrite()));
            pageContext.setAttribute(ContactFolderTei.CAN_CREATE,new Boolean(folder.canCreate()));
            pageContext.setAttribute(ContactFolderTei.IS_BASE,new Boolean(folder.isBase()));
            ServletUrlBuilder bldr = new WapUrlBuilder(this, pageContext);
            bldr.setServletName(ContactServlet.servletName);
            // The filter is read before retainParameters and the link parameters are applied. A
            // missing filter is published as an empty string, so the page never sees null.
            String currentSearch=bldr.getParameter("SearchFilter");
            if(currentSearch==null){
                currentSearch="";
            }
            pageContext.setAttribute(ContactFolderTei.CURRENT_FILTER, currentSearch);
            bldr.retainParameters(ContactServlet.attributeKeys);
            // link to just view folder
            bldr.setParameter("IDFolder",Long.toString(folder.getId()));
            bldr.setParameter("Action","ViewFolder");
            pageContext.setAttribute(ContactFolderTei.LINK_FOLDER, bldr.buildUrl());
            // link to delete selected contacts
            bldr.setParameter("Action","DeleteGroup");
            pageContext.setAttribute(ContactFolderTei.LINK_DELETE_SELECTED, bldr.buildUrl());
            // link to copy selected contacts
            bldr.setParameter("Action","CopyGroup");
            pageContext.setAttribute(ContactFolderTei.LINK_COPY_SELECTED, bldr.buildUrl());
            // link to move selected        
            bldr.setParameter("Action","MoveGroup");
            pageContext.setAttribute(ContactFolderTei.LINK_MOVE_SELECTED, bldr.buildUrl());
            bldr.setParameter("Action","ImportOutlook");
            pageContext.setAttribute(ContactFolderTei.LINK_IMPORT_OUTLOOK, bldr.buildUrl());
            bldr.setParameter("Action","ComposeContact");
            // IDItem 0 is set only before the last link, so the compose link asks for a new
            // contact while the earlier links get no IDItem from this tag.
            bldr.setParameter("IDItem","0");
            pageContext.setAttribute(ContactFolderTei.LINK_COMPOSE, bldr.buildUrl());
            return(EVAL_BODY_INCLUDE);
        }
        catch(Exception ex) {
            LeveledLogger.getInstance().log(0,ex);
            throw new JspTagException("ContactFolderTag: " + ex.getMessage());
        }
    }
}
