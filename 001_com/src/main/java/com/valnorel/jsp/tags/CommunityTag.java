/*
 * Publishes the community folder found under the "Base_Folder" attribute to the page as scripting
 * variables named by CommunityTei, then builds a set of CommunityManagerServlet links for the tag
 * body to use. One WapUrlBuilder is reused for every link, so each URL is built from whatever
 * parameters are set on it at that moment. The order of the setParameter calls therefore decides
 * which IDFolder, IDItem and IDDomain each link holds. Any failure, including a missing or wrongly
 * typed folder, is logged and rethrown as a JspTagException; on success the tag body is evaluated.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CommunityTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            // findAttribute searches page, request, session and application scope in turn; a null
            // result makes the next line throw, which lands in the catch below.
            CommunityFolder folder = (CommunityFolder) pageContext.findAttribute("Base_Folder");
            pageContext.setAttribute(CommunityTei.ID, new Long(folder.getId()));
            // The displayed name depends on the bundle code taken from the session, so the same
            // folder can show a different name in different sessions.
            pageContext.setAttribute(CommunityTei.COMMUNITYNAME,folder.resolveName(BaseServlet.getBundleCode(pageContext.getSession())));
            // The description, diskquota, diskusage and manager variables are filled from
            // getUrl(), getJoined(), getCreated() and getDescription() respectively, and pages
            // reading them get exactly these values.
            pageContext.setAttribute(CommunityTei.COMMUNITYDESCRIPTION,TextUtil.normalize(folder.getUrl()));
            pageContext.setAttribute(CommunityTei.DISKQUOTA,new Long(folder.getJoined()));
            pageContext.setAttribute(CommunityTei.DISKUSAGE,new Long(folder.getCreated()));
            pageContext.setAttribute(CommunityTei.NUMUSERS,new Integer(folder.getMemberCount()));
            String manager = folder.getDescription();
            // A folder whose description is null is shown with the manager "admin".
            if(manager == null)
                manager ="admin";
            pageContext.setAttribute(CommunityTei.MANAGER,manager);
            // Folder id 0 marks a folder that has not been stored yet, so isnew is true only for
            // that id.
            Boolean isnew =new Boolean(folder.getId()==0);
            pageContext.setAttribute(CommunityTei.IS_NEW,isnew);
            pageContext.setAttribute(CommunityTei.IS_DEFAULT,new Boolean(folder.hidden));
            ServletUrlBuilder bldr = new WapUrlBuilder(this, pageContext);
            bldr.setServletName(CommunityManagerServlet.servletName);
            
            bldr.retainParameters(CommunityManagerServlet.listParams);
            // The domain attribute is cast to Session2 but used only as a TreeNode for its id;
            // when present, IDDomain is set once here, before any link is built.
            TreeNode domainFolder= (Session2)pageContext.findAttribute("UserManager_domain");
            if(domainFolder!=null){
            	bldr.setParameter("IDDomain",Long.toString(domainFolder.getId()));
            }
            
            // link to newCommunity
                bldr.setParameter("Action","EditFolder");
                // IDFolder 0 asks the editor for a new folder; it is replaced by the real id right
                // after, so only this first link carries 0.
                bldr.setParameter("IDFolder","0");
                pageContext.setAttribute(CommunityTei.LINK_NEW_COMMUNITY, bldr.buildUrl());
                
                // link to edit(rename) folder
                bldr.setParameter("IDFolder",Long.toString(folder.getId()));
                bldr.setParameter("Action","EditFolder");
                pageContext.setAttribute(CommunityTei.LINK_EDIT, bldr.buildUrl());
                // link to delete folder
                bldr.setParameter("Action","DeleteCommunity");
                pageContext.setAttribute(CommunityTei.LINK_DELETE, bldr.buildUrl());
                
                bldr.setParameter("Action","DeleteGroupUser");
                pageContext.setAttribute(CommunityTei.LINK_DELETE_SELECTED_USERS, bldr.buildUrl());
                
                bldr.setParameter("Action","MoveGroup");
                pageContext.setAttribute(CommunityTei.LINK_MOVE_SELECTED_USERS, bldr.buildUrl());
                
                bldr.setParameter("Action","DeleteGroupCommunity");
                pageContext.setAttribute(CommunityTei.LINK_DELETE_SELECTED_COMMUNITIES, bldr.buildUrl());
                
                // link to update community 
                bldr.setParameter("Action","UpdateCommunity");
                pageContext.setAttribute(CommunityTei.LINK_UPDATE_COMMUNITY, bldr.buildUrl());
                
                // link to just view folder
                bldr.setParameter("Action","ViewFolder");
                pageContext.setAttribute(CommunityTei.LINK_COMMUNITY, bldr.buildUrl());
                
                // link to edit item
                bldr.setParameter("Action","EditItem");
                // IDItem 0 requests a new user item inside this folder.
                bldr.setParameter("IDItem","0");
                pageContext.setAttribute(CommunityTei.LINK_NEW_USER, bldr.buildUrl());
                
                // link to change manager
                bldr.setParameter("IDItem",Long.toString(folder.getUpdated()));
                pageContext.setAttribute(CommunityTei.LINK_EDIT_MANAGER, bldr.buildUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch(Exception ex) {
            LeveledLogger.getInstance().log(0,ex);
            throw new JspTagException("CommunityTag: " + ex.getMessage());
        }
    }
}
