/*
 * Builds two URLs for the contact search pages and publishes them for the tag body. One opens the
 * search form through the home servlet; the other runs the search through ContactServlet.
 * Parameters are cleared before each link, so neither link carries parameters from the request or
 * from the other link.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactSearchTag extends TagSupport
{
    public int doStartTag() throws JspException {
        try {
            ServletUrlBuilder bldr = new WapUrlBuilder(this, pageContext);
            bldr.setServletName(HomeServlet.homePage);
            // link to new Search,default one
            // go to the search selection page
            bldr.clearParameters();
            bldr.setParameter("Action","ViewPage");
            bldr.setParameter("Page","ContactSearchForm.jsp");
            pageContext.setAttribute(ContactSearchTei.LINK_NEW_SEARCH, bldr.buildUrl());
            //clear to the new parameter
            bldr.clearParameters();
            // link to do search 
            bldr.setServletName(ContactServlet.servletName);
            // check if we have the base folder 
            TreeNode baseFolder=(TreeNode)pageContext.findAttribute("Base_Folder");
            long folderId=0;
            // The search is limited to the page's base folder only when that folder is a
            // ContactFolder. For example, a ContactFolder with id 17 gives SearchBaseFolderID=17;
            // anything else gives 0.
            if(baseFolder!=null && baseFolder instanceof ContactFolder){
            	folderId=baseFolder.getId();
            }
            bldr.setParameter("SearchBaseFolderID",Long.toString(folderId));
            // make this thing look differently 
            bldr.setParameter("IDFolder",Long.toString(System.currentTimeMillis()));
            bldr.setParameter("Action", "Search");
            bldr.setParameter("CustomPage","ContactSearchFolder.jsp");
            pageContext.setAttribute(ContactSearchTei.LINK_EXECUTE_SEARCH, bldr.buildUrl());
            // produce a body
            return EVAL_BODY_INCLUDE;
        }
        catch(Exception ex) {
            LeveledLogger.getInstance().log(0,ex);
            throw new JspTagException("ContactSearchTag: " + ex.getMessage());
        }
    }
}
