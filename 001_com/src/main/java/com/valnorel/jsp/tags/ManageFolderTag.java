/*
 * Exposes the folder node under Base_Folder to its view: its sharing state, its display and
 * original names, a set of BaseServlet2 links, and one view link aimed at the servlet for the
 * folder's content group. A single URL builder is reused, so the order of setParameter calls
 * decides which parameters each link carries.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder;
import com.welrelor.freedom.model.Shareable;
import com.welrelor.freedom.model.ShareRecord;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.BaseServlet2;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ManageFolderTag
    extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      // Obtain bean data.
      TreeNode node = (TreeNode) pageContext.findAttribute("Base_Folder");

      //links
      boolean isShared, isLinked, canShare;
      String originalName, owner, bundleCode;
      ShareRecord sn;

      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
      urlBuilder.setServletName(BaseServlet2.servletName);
      urlBuilder.retainParameters(BaseServlet2.requiredParams);
      urlBuilder.setParameter("IDFolder", Long.toString(
          node.getId()));

      final String groupName = (String)pageContext.findAttribute("Manage_GroupName");
      urlBuilder.setParameter("GroupName", groupName);

      //managed records can be shared
      if (node instanceof Shareable && ! (node instanceof FileFolder)) {
        // Only shareable nodes other than file folders reach this branch. A contact folder may be
        // shared only when it is owned, and any other shareable node only when it is not a link.
        Shareable si = (Shareable) node;
        sn = si.getSharing();
        isLinked = sn.hasLink();
        isShared = sn.hasShares();
        //guard against linking to shared content
        if (si instanceof ContactFolder )
          canShare = ( (ContactFolder) si).isOwned();
        else
          canShare = !isLinked;
      }
      else {
        // Every other node is treated as neither shared, linked nor shareable. Here sn stays null,
        // but the isLinked branch below is never entered for such nodes because isLinked is false.
        sn = null;
        isShared = false;
        isLinked = false;
        canShare = false;
      }

      bundleCode = BaseServlet.getBundleCode(pageContext.getSession());

      if (isLinked) {
        // The link record's key is shown as the owner and its value as the original name.
        owner = sn.link.key;
        originalName = sn.link.value;
        //groups have got their names translated - references must use
        //different bundle
        String res = com.welrelor.freedom.web.BaseServlet.getGroupType( (HttpServletRequest) pageContext.getRequest());
        // When the request maps to a group type, the original name is looked up in the bundle
        // under that type, with the stored name as the fallback.
        if (res != null)
          originalName = Messages.lookupOrDefault(bundleCode, res, originalName);
      }
      else {
        // Unlinked folders expose empty strings rather than null for both owner and original name.
        originalName = owner = "";
      }

      //expose properties
      pageContext.setAttribute(ManageFolderTei.VI_NAME, node.resolveName(bundleCode));
      pageContext.setAttribute(ManageFolderTei.VI_SHAREOWNER, owner);
      pageContext.setAttribute(ManageFolderTei.VI_SHARENAME, originalName);
      pageContext.setAttribute(ManageFolderTei.VI_IS_LINKED, new Boolean(isLinked));
      pageContext.setAttribute(ManageFolderTei.VI_IS_SHARED, new Boolean(isShared));
      pageContext.setAttribute(ManageFolderTei.VI_IS_NEW, new Boolean(node.getId() == 0));
      pageContext.setAttribute(ManageFolderTei.VI_CAN_SHARE, new Boolean(canShare));

      urlBuilder.setParameter("Action", "Delete");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_DELETE, urlBuilder.buildUrl());

      urlBuilder.setParameter("Action", "Update");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_UPDATE, urlBuilder.buildUrl());

      urlBuilder.setParameter("Action", "NewShare");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_ADDSHARE, urlBuilder.buildUrl());

      urlBuilder.setParameter("Action", "ViewBase");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_GROUP, urlBuilder.buildUrl());

      //edit actions aimed at entries
      urlBuilder.setParameter("Action", "NewFolder");
      // IDFolderDest is added only now, so the delete, update, share and group links lack it,
      // while the new, manage and view links carry it.
      urlBuilder.setParameter("IDFolderDest", Long.toString(node.
          getId()));
      pageContext.setAttribute(ManageFolderTei.VI_LINK_NEW, urlBuilder.buildUrl());

      urlBuilder.setParameter("Action", "EditFolder");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_MANAGE, urlBuilder.buildUrl());

      //access actions aimed at content
      final int groupIndex = ObjectGroupNames.indexOfGroupName(groupName);
      // The view link swaps the servlet name for the singular label of the folder's group and
      // keeps every parameter set so far.
      final String content = ObjectGroupNames.getSingularLabel(groupIndex);
      urlBuilder.setServletName(content);
      urlBuilder.setParameter("Action", "ViewFolder");
      pageContext.setAttribute(ManageFolderTei.VI_LINK_VIEW, urlBuilder.buildUrl());

    } catch (Throwable ex) {
      //log exception
      LeveledLogger.getInstance().log(0, ex);
      // Throwable is caught, so errors as well as exceptions are logged and surface as a
      // JspException holding only the message.
      throw new JspException(ex.getMessage());
    }

    //continue processing
    return (EVAL_BODY_INCLUDE);
  }
}
